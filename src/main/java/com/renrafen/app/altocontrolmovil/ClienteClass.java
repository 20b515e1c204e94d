/*
 * Reads and writes one row of clientes together with its policies, and offers static lookups for
 * the client screens. Load fills the public fields in COLUMNAS_FICHA order and loads the sale
 * condition and the policies. Guardar writes the same fields back through valoresFicha in one
 * transaction, inserting under a generated code with a route slot or updating the existing row.
 * The static helpers run single queries on getDB's shared database through consultarTexto and
 * consultarLista, which turn nulls and missing rows into empty text. BasedeDatos must be set
 * before Load or Guardar.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One client branch of the clientes table. Its code is "base-sucursal" (for example "120-3"); the
 * branch "1" is the head office. Clients created on the phone and changes made here are marked
 * with estadosincro 1 and fechamodificacion until the central accepts them.
 */
public class ClienteClass {

    /** Columns the form edits, in the order of valoresFicha(). */
    private static final String[] COLUMNAS_FICHA = {"nombre", "razon", "direccion", "telefono", "ruc", "mail",
            "tipocontribuyentecfe", "pais", "departamento", "barrio", "lista", "tipocliente", "condicionventa",
            "cate1", "subcate1", "cate2", "subcate2", "direccionentrega", "contacto", "horario", "aviso",
            "zonaventa", "zonareparto"};

    /**
     * Database used by Load and Guardar. The static helpers use getDB's shared database instead.
     */
    public SQLiteDatabase BasedeDatos;

    public String codigo = "";
    public int sucursal;
    public String nombre = "", razon = "", direccion = "", telefono = "", ruc = "", mail = "";
    public int tipoContribuyenteCFE;
    public String pais = "";
    public int departamento, barrio, lista, tipoCliente;
    public ClienteCondicionClass condicionVenta = new ClienteCondicionClass();
    public int cate1, subcate1, cate2, subcate2;
    public String direccionEntrega = "", contacto = "", horario = "", aviso = "";
    public int zonaventa, zonareparto;
    public int permiteFactCentral;
    /**
     * Load replaces this list rather than clearing it, so a list taken earlier keeps the old
     * policies.
     */
    public List<PoliticaClass> Politicas = new ArrayList<PoliticaClass>();

    public void Load(String codigoCliente) {
        // Column 0 is codigo, the 23 form columns follow at indexes 1 to 23 in COLUMNAS_FICHA
        // order, and permitefactcentral is at 24. The getters below depend on this layout.
        Cursor cursor = BasedeDatos.rawQuery("SELECT codigo, " + TextUtils.join(", ", COLUMNAS_FICHA)
                + ", permitefactcentral FROM clientes WHERE codigo = ?", new String[]{codigoCliente});
        // When no row matches, every field keeps its value, yet the policy query below still runs.
        if (cursor.moveToFirst()) {
            codigo = texto(cursor, 0);
            nombre = texto(cursor, 1);
            razon = texto(cursor, 2);
            direccion = texto(cursor, 3);
            telefono = texto(cursor, 4);
            ruc = texto(cursor, 5);
            mail = texto(cursor, 6);
            tipoContribuyenteCFE = cursor.getInt(7);
            pais = texto(cursor, 8);
            departamento = cursor.getInt(9);
            barrio = cursor.getInt(10);
            lista = cursor.getInt(11);
            tipoCliente = cursor.getInt(12);
            // A fresh condition object, so an earlier reference to the old one is not changed. It
            // needs BasedeDatos before load.
            condicionVenta = new ClienteCondicionClass();
            condicionVenta.BasedeDatos = BasedeDatos;
            condicionVenta.load(cursor.getInt(13));
            cate1 = cursor.getInt(14);
            subcate1 = cursor.getInt(15);
            cate2 = cursor.getInt(16);
            subcate2 = cursor.getInt(17);
            direccionEntrega = texto(cursor, 18);
            contacto = texto(cursor, 19);
            horario = texto(cursor, 20);
            aviso = texto(cursor, 21);
            zonaventa = cursor.getInt(22);
            zonareparto = cursor.getInt(23);
            permiteFactCentral = cursor.getInt(24);
        }
        cursor.close();

        Politicas = new ArrayList<PoliticaClass>();
        // Policies come through the politicasxcliente link table, ordered by policy code.
        cursor = BasedeDatos.rawQuery("SELECT p.codigo, p.descripcion FROM politicasxcliente x"
                + " JOIN politicas p ON p.codigo = x.politica WHERE x.cliente = ? ORDER BY p.codigo", new String[]{codigoCliente});
        while (cursor.moveToNext()) {
            PoliticaClass politica = new PoliticaClass();
            politica.codigo = cursor.getInt(0);
            politica.descripcion = texto(cursor, 1);
            Politicas.add(politica);
        }
        cursor.close();
    }

    /**
     * With an empty code, creates the client under a new code and places it on the route at
     * "posicion", moving the later clients of the route down one place. With a code, updates that
     * client. A new client is its own head office and may be invoiced there. A failure is shown on
     * the screen and gives false.
     */
    public boolean Guardar(String codigoCliente, String ruta, String posicion, Context contexto) {
        // A blank code such as "  " also counts as new because of the trim.
        boolean esNuevo = codigoCliente.trim().length() == 0;
        BasedeDatos.beginTransaction();
        try {
            // codigo is set before valoresFicha is called, so the new or given code becomes the
            // last bound parameter of either statement.
            codigo = esNuevo ? codigoNuevo() : codigoCliente;
            // valores holds the 23 form values, then fechamodificacion, then codigo: 25
            // parameters. That matches the INSERT column list and also the UPDATE's SET list plus
            // its WHERE.
            ArrayList<Object> valores = valoresFicha();
            valores.add(MainScreen.FormatoFecha.format(new Date()));
            valores.add(codigo);
            if (esNuevo) {
                // Builds COLUMNAS_FICHA.length + 2 placeholders (25), followed by literal 1 for
                // estadosincro and 1 for permitefactcentral.
                BasedeDatos.execSQL("INSERT INTO clientes (" + TextUtils.join(", ", COLUMNAS_FICHA)
                        + ", fechamodificacion, codigo, estadosincro, permitefactcentral) VALUES ("
                        + TextUtils.join(", ", Collections.nCopies(COLUMNAS_FICHA.length + 2, "?")) + ", 1, 1)", valores.toArray());
                // If ruta or posicion is not numeric, parseInt throws. The catch then shows a
                // toast and returns false, and the client insert is rolled back.
                int orden = Integer.parseInt(posicion);
                // Opens the slot before the insert. For example, inserting at 3 on a route with
                // orders 1 to 5 moves 3, 4 and 5 to 4, 5 and 6, and the new client takes 3.
                BasedeDatos.execSQL("UPDATE clientesxruta SET orden = orden + 1 WHERE ruta = ? AND orden >= ?",
                        new Object[]{Integer.parseInt(ruta), orden});
                BasedeDatos.execSQL("INSERT INTO clientesxruta (cliente, ruta, orden) VALUES (?, ?, ?)",
                        new Object[]{codigo, Integer.parseInt(ruta), orden});
            } else {
                // Joining with " = ?, " and appending " = ?" gives "nombre = ?, razon = ?, ...,
                // zonareparto = ?". An update leaves route order and permitefactcentral untouched.
                BasedeDatos.execSQL("UPDATE clientes SET " + TextUtils.join(" = ?, ", COLUMNAS_FICHA)
                        + " = ?, fechamodificacion = ?, estadosincro = 1 WHERE codigo = ?", valores.toArray());
            }
            BasedeDatos.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            Toast.makeText(contexto, "No se pudo guardar el cliente: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /**
     * The values must stay in exactly the order of COLUMNAS_FICHA. condicionVenta contributes only
     * its code.
     */
    private ArrayList<Object> valoresFicha() {
        ArrayList<Object> valores = new ArrayList<Object>();
        valores.add(nombre);
        valores.add(razon);
        valores.add(direccion);
        valores.add(telefono);
        valores.add(ruc);
        valores.add(mail);
        valores.add(tipoContribuyenteCFE);
        valores.add(pais);
        valores.add(departamento);
        valores.add(barrio);
        valores.add(lista);
        valores.add(tipoCliente);
        valores.add(condicionVenta.codigo);
        valores.add(cate1);
        valores.add(subcate1);
        valores.add(cate2);
        valores.add(subcate2);
        valores.add(direccionEntrega);
        valores.add(contacto);
        valores.add(horario);
        valores.add(aviso);
        valores.add(zonaventa);
        valores.add(zonareparto);
        return valores;
    }

    /**
     * Codes made on the phone start with "M", which the central's numeric codes never do, then
     * the seller and the time; the new client is its own head office, branch 1.
     */
    private String codigoNuevo() {
        // For example, seller "7" gives "M7", then the 12-digit yyMMddHHmmss time, then "-1".
        return "M" + MainScreen.s_vend.trim() + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + "-1";
    }

    public String getCodigoCliente() {
        return codigo;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setRazon(String razon) {
        this.razon = razon;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) throws Exception {
        // Empty text is accepted and clears the mail. Any other text must match Android's
        // EMAIL_ADDRESS pattern, and a mismatch throws and keeps the old value.
        if (mail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            throw new Exception("El mail " + mail + " no es válido.");
        }
        this.mail = mail;
    }

    /** Client-level data for the information screen, as "codigo-descripcion" ("" when missing). */
    public HashMap<String, String> informacionAdicionalCliente() {
        HashMap<String, String> mapa = new HashMap<String, String>();
        mapa.put("categoria1", descripcion("catecli1", cate1));
        // A subcategory is matched on both its own code and its category code, so the same
        // subcategory number under another category is not picked.
        mapa.put("subCategoria1", consultarTexto(SQL_DESCRIPCION + "subcatecli1 WHERE codigo = ? AND catecli1 = ?",
                String.valueOf(subcate1), String.valueOf(cate1)));
        mapa.put("categoria2", descripcion("catecli2", cate2));
        mapa.put("subCategoria2", consultarTexto(SQL_DESCRIPCION + "subcatecli2 WHERE codigo = ? AND catecli2 = ?",
                String.valueOf(subcate2), String.valueOf(cate2)));
        mapa.put("tipoCliente", new TiposClientesClass().obtenerDescripcion(tipoCliente));
        return mapa;
    }

    /** Branch-level data for the information screen, as "codigo-descripcion" ("" when missing). */
    public HashMap<String, String> informacionAdicionalSucursal() {
        HashMap<String, String> mapa = new HashMap<String, String>();
        mapa.put("pais", new PaisClass().obtenerDescripcionPais(pais));
        mapa.put("departamento", new DepartamentoClass().obtenerDescripcionDepartamento(pais, String.valueOf(departamento)));
        mapa.put("zonaVenta", descripcion("zonasventa", zonaventa));
        mapa.put("zonaReparto", descripcion("zonasreparto", zonareparto));
        mapa.put("listaPrecios", new ListaDePreciosClass().obtenerDescripcion(lista));
        return mapa;
    }

    /** latitud, longitud and nombre of the client; empty when there is no such client. */
    public static HashMap<String, String> CoordenadasCliente(String codigoCliente) {
        // Values are trimmed text, with "" for null columns. An unknown client leaves the map
        // without keys.
        HashMap<String, String> mapa = new HashMap<String, String>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT latitud, longitud, nombre FROM clientes WHERE codigo = ?", new String[]{codigoCliente});
        if (cursor.moveToFirst()) {
            mapa.put("latitud", texto(cursor, 0));
            mapa.put("longitud", texto(cursor, 1));
            mapa.put("nombre", texto(cursor, 2));
        }
        cursor.close();
        return mapa;
    }

    /** The client's currency code; 1, the local currency, when it has none. */
    public static int MonedaCliente(String codigoCliente) {
        // The IS NOT NULL filter makes a null currency look like a missing row, so both give ""
        // and then 1.
        String moneda = consultarTexto("SELECT moneda FROM clientes WHERE codigo = ? AND moneda IS NOT NULL", codigoCliente);
        return moneda.length() > 0 ? Integer.parseInt(moneda) : 1;
    }

    /** Whether the load brought the client's type, categories, zones or price list. */
    public static boolean tieneInformacionAdicional(String codigoCliente) {
        // IFNULL treats null like 0, so a field counts only when it holds a nonzero value, and any
        // one such field is enough.
        return consultarTexto("SELECT codigo FROM clientes WHERE codigo = ? AND (IFNULL(tipocliente, 0) <> 0"
                + " OR IFNULL(cate1, 0) <> 0 OR IFNULL(cate2, 0) <> 0 OR IFNULL(zonaventa, 0) <> 0"
                + " OR IFNULL(zonareparto, 0) <> 0 OR IFNULL(lista, 0) <> 0)", codigoCliente).length() > 0;
    }

    public static boolean tieneNotas(String codigoCliente) {
        // True when at least one note row exists for the client.
        return consultarTexto("SELECT cliente FROM notasclientes WHERE cliente = ?", codigoCliente).length() > 0;
    }

    public static String obenerNombreCliente(String codigoCliente) {
        // Returns "" for an unknown client, never null.
        return consultarTexto("SELECT nombre FROM clientes WHERE codigo = ?", codigoCliente);
    }

    /**
     * Builds "codigo-descripcion" with both parts trimmed, and callers append the table and WHERE
     * clause. In SQLite a null descripcion makes the whole concatenation null, which
     * consultarTexto turns into "".
     */
    static final String SQL_DESCRIPCION = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) FROM ";

    private static String descripcion(String tabla, int codigo) {
        // For example, descripcion("zonasventa", 4) looks up code 4 in zonasventa and gives "4-"
        // plus its description, or "" when there is none.
        return consultarTexto(SQL_DESCRIPCION + tabla + " WHERE codigo = ?", String.valueOf(codigo));
    }

    /** The first column of the first row, trimmed; "" when there is no row or it is null. */
    static String consultarTexto(String sql, String... argumentos) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, argumentos);
        String texto = cursor.moveToFirst() ? texto(cursor, 0) : "";
        cursor.close();
        return texto;
    }

    /** The first column of every row. */
    static String[] consultarLista(String sql, String... argumentos) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, argumentos);
        // The array is sized from getCount before iterating, so it holds one entry per row. Unlike
        // consultarTexto, entries are untrimmed and may be null.
        String[] lista = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            lista[i] = cursor.getString(0);
        }
        cursor.close();
        return lista;
    }

    private static String texto(Cursor cursor, int columna) {
        // Null columns become "", so callers never get null, and other values are trimmed.
        return cursor.isNull(columna) ? "" : cursor.getString(columna).trim();
    }
}
