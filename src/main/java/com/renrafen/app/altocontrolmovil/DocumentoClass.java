package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A document of the phone (empresa, correlativo, serie, numero) and the sync that sends the
 * phone's documents to the central server over the command line. A document the server accepts
 * gets a row with estado 0 in documentossincronizados; a client it accepts gets estadosincro 0.
 */
public class DocumentoClass {

    /**
     * Sync state of a document: SinDescargar has no row in documentossincronizados, the others
     * keep their code in its estado column.
     */
    public enum EstadoSincro {
        SinDescargar(-1, "Pendiente de envío"),
        Sincronizado(0, "Sincronizado"),
        Subido(1, "Enviado sin aceptar"),
        NoExiste(2, "No existe en el servidor");

        public final int estado;
        private final String comentario;

        EstadoSincro(int estado, String comentario) {
            this.estado = estado;
            this.comentario = comentario;
        }

        public String comentario() {
            return comentario;
        }

        public static EstadoSincro deEstado(Integer estado) {
            for (EstadoSincro e : values()) {
                if (estado != null && e.estado == estado) return e;
            }
            return SinDescargar;
        }
    }

    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    public int Empresa;
    public String Correlativo = "";
    public String Serie = "";
    public int Numero;

    /**
     * The tables the sync sends: table, lines tables (comma-separated), filter, and the SQL of its
     * key (empresa, correlativo, serie, numero) and of its emitido.
     */
    public static final String[][] FUENTES = {
            {"facturas", "facturasrenglones", "1", "t.empresa", "t.correlativo", "t.serie", "t.numero", "t.emitido"},
            {"movstock", "movstockrenglones,movstocklotes", "t.emitido = 1", "t.empresa", "t.correlativo", "t.serie", "t.numero", "t.emitido"},
            {"pagos", "pagosentregas", "1", "t.empresa", "t.correlativo", "t.serie", "t.numero", "NULL"},
            {"movcaja", "", "1", "t.empresa", "t.correlativo", "t.serie", "t.numero", "NULL"},
            {"cheques", "", "1", "t.empresa", "t.movi", "t.seriemov", "t.numeromov", "NULL"},
            {"visitas", "", "t.fechafin IS NOT NULL", "0", "'VISITA'", "''", "t.id", "NULL"},
            {"clientes", "", "t.estadosincro = 1", "0", "'CLIENTE'", "''", "t.codigo", "NULL"}};

    /** One document put in the XML: its table, key (4 parts) and emitido. */
    public static class Enviado {
        public String tabla;
        public String[] clave;
        public String emitido;

        public String clave() {
            return String.join("|", clave);
        }
    }

    public boolean ExisteEmitido() {
        Cursor cursor = BasedeDatos.rawQuery("SELECT COUNT(*) FROM facturas WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = 1",
                new String[]{String.valueOf(Empresa), Correlativo, Serie, String.valueOf(Numero)});
        cursor.moveToFirst();
        boolean existe = cursor.getInt(0) > 0;
        cursor.close();
        return existe;
    }

    /**
     * Loads the stock movement with that row id.
     */
    public void LoadDocumento(String id, Object frm) {
        Cursor cursor = BasedeDatos.rawQuery("SELECT empresa, correlativo, serie, numero FROM movstock WHERE rowid = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            Empresa = cursor.getInt(0);
            Correlativo = cursor.getString(1);
            Serie = cursor.getString(2);
            Numero = cursor.getInt(3);
        }
        cursor.close();
    }

    /**
     * Deletes the loaded stock movement while it is still pending (not issued), with its lines.
     */
    public void BorraDocumentoPendiente(Object frm) {
        String[] clave = {String.valueOf(Empresa), Correlativo, Serie, String.valueOf(Numero)};
        String donde = " WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?";
        Cursor cursor = BasedeDatos.rawQuery("SELECT COUNT(*) FROM movstock" + donde + " AND IFNULL(emitido, 0) = 0", clave);
        cursor.moveToFirst();
        boolean pendiente = cursor.getInt(0) > 0;
        cursor.close();
        if (pendiente) {
            BasedeDatos.execSQL("DELETE FROM movstockrenglones" + donde, clave);
            BasedeDatos.execSQL("DELETE FROM movstock" + donde, clave);
        }
    }

    /**
     * SincroControlada sends only the documents the server has not accepted yet; false sends all of
     * them again. cfe asks the central to generate the electronic invoices of the invoices sent.
     * With mostrarMensajes the outcome is shown on the window. MainScreen.ErrorSincro is "" on
     * success, the reason otherwise.
     */
    public static boolean sincronizar(boolean SincroControlada, boolean cfe, boolean mostrarMensajes, Context contexto) {
        final boolean[] resultado = {false};
        // The network can't be used on the UI thread: the sync runs on its own and is waited for.
        Thread hilo = new Thread(() -> resultado[0] = enviarDocumentos(new ArrayList<>(), SincroControlada, cfe, contexto));
        hilo.start();
        try {
            hilo.join();
        } catch (InterruptedException e) {
            MainScreen.ErrorSincro = "Sincronización interrumpida";
        }
        // A sync done answers the request the main screen keeps in ejecutosincro.
        if (resultado[0]) MainScreen.ejecutosincro = false;
        if (mostrarMensajes && contexto instanceof Activity) {
            new AlertDialog.Builder(contexto)
                    .setMessage(MainScreen.ErrorSincro.isEmpty() ? "Sincronización finalizada." : MainScreen.ErrorSincro)
                    .setPositiveButton("OK", null).show();
        }
        return resultado[0];
    }

    /**
     * Sends the pending documents whose keys (empresa|correlativo|serie|numero) are listed, or all
     * of them when the list is empty.
     */
    public static boolean sincronizarUno(ArrayList<String> claves, boolean SincroControlada, LineaComandosCargaDescarga.DestinoDocumentos destino, Context contexto) {
        return enviarDocumentos(claves, SincroControlada, false, contexto);
    }

    public static boolean sincronizarDocumentosPDV() {
        return sincronizarUno(new ArrayList<>(), true, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, Logico.getAppContext());
    }

    private static synchronized boolean enviarDocumentos(ArrayList<String> claves, boolean SincroControlada, boolean cfe, Context contexto) {
        MainScreen.ErrorSincro = "";
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            List<Enviado> enviados = new ArrayList<>();
            WizardXML wiz = GenerarXML(base, SincroControlada, claves, MainScreen.s_vend, String.valueOf(MainScreen.numeroliquidacion), enviados, contexto);
            if (enviados.isEmpty()) return true;

            LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
            Resultado sesion = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual,
                    MainScreen.WsDesdePc, MainScreen.WsFijo, contexto);
            if (!sesion.StatusBoolean) {
                MainScreen.ErrorSincro = "No se pudo iniciar sesión con el servidor: " + sesion.Detalle;
                return false;
            }
            Resultado respuesta = linea.Ejecutar("EnviarDocumentos", "vendedor", MainScreen.s_vend, "liquidacion",
                    String.valueOf(MainScreen.numeroliquidacion), "cfe", cfe ? "1" : "0", "documentos", ATexto(wiz));
            if (!respuesta.StatusBoolean) {
                MainScreen.ErrorSincro = "El servidor no aceptó los documentos: " + respuesta.Detalle;
                return false;
            }
            Set<String> aceptados = new HashSet<>(Arrays.asList(respuesta.ObtenerAtributo("Aceptados").split(";")));
            int rechazados = MarcarEnviados(base, enviados, aceptados);
            if (rechazados > 0) {
                MainScreen.ErrorSincro = "El servidor no aceptó " + rechazados + " documento(s): " + respuesta.Detalle;
            }
        } catch (Exception ex) {
            MainScreen.ErrorSincro = "No se pudo sincronizar con el servidor: " + ex.getMessage();
        } finally {
            InfoSincroBase.Notificar();
        }
        return MainScreen.ErrorSincro.isEmpty();
    }

    /**
     * Marks what was sent: an accepted document Sincronizado, another Subido; an accepted client
     * back in sync. Returns how many the server did not accept.
     */
    public static int MarcarEnviados(SQLiteDatabase base, List<Enviado> enviados, Set<String> aceptados) {
        int rechazados = 0;
        base.beginTransaction();
        try {
            for (Enviado doc : enviados) {
                boolean aceptado = aceptados.contains(doc.clave());
                if (!aceptado) rechazados++;
                if (doc.tabla.equals("clientes")) {
                    if (aceptado) base.execSQL("UPDATE clientes SET estadosincro = 0 WHERE codigo = ?", new Object[]{doc.clave[3]});
                } else {
                    Marcar(base, doc.clave, doc.emitido, aceptado ? EstadoSincro.Sincronizado : EstadoSincro.Subido);
                }
            }
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }
        return rechazados;
    }

    private static void Marcar(SQLiteDatabase base, String[] clave, String emitido, EstadoSincro estado) {
        base.execSQL("DELETE FROM documentossincronizados WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
        base.execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado, emitido, fechaintento) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{clave[0], clave[1], clave[2], clave[3], estado.estado, emitido, MainScreen.FormatoFecha.format(new Date())});
    }

    /**
     * The documents as XML: a Documentos root (vendedor, liquidacion) with one Documento (tipo,
     * clave) per document holding its row and its lines, each with its columns as attributes.
     * soloPendientes leaves out what the server already accepted; clients go only while changed.
     */
    public static WizardXML GenerarXML(SQLiteDatabase base, boolean soloPendientes, List<String> claves, String vendedor, String liquidacion,
                                List<Enviado> enviados, Context contexto) {
        WizardXML wiz = new WizardXML();
        Element raiz = wiz.CrearElemento("Documentos");
        wiz.XmlDocument.appendChild(raiz);
        wiz.AgregarAtributo(raiz, "vendedor", vendedor == null ? "" : vendedor.trim());
        wiz.AgregarAtributo(raiz, "liquidacion", liquidacion);
        for (String[] fuente : FUENTES) {
            String k0 = "IFNULL(" + fuente[3] + ", '')", k1 = "IFNULL(" + fuente[4] + ", '')", k2 = "IFNULL(" + fuente[5] + ", '')", k3 = "IFNULL(" + fuente[6] + ", '')";
            String sql = "SELECT t.*, " + k0 + ", " + k1 + ", " + k2 + ", " + k3 + ", " + fuente[7] + " FROM " + fuente[0] + " t WHERE " + fuente[2];
            if (soloPendientes && !fuente[0].equals("clientes")) {
                sql += " AND NOT EXISTS (SELECT 1 FROM documentossincronizados ds WHERE ds.estado = 0 AND ds.empresa = " + k0
                        + " AND ds.correlativo = " + k1 + " AND ds.serie = " + k2 + " AND ds.numero = " + k3
                        + (fuente[0].equals("facturas") ? " AND ds.emitido = t.emitido" : "") + ")";
            }
            Cursor cursor = base.rawQuery(sql, null);
            int columnas = cursor.getColumnCount() - 5;
            while (cursor.moveToNext()) {
                Enviado doc = new Enviado();
                doc.tabla = fuente[0];
                doc.clave = new String[]{cursor.getString(columnas), cursor.getString(columnas + 1), cursor.getString(columnas + 2), cursor.getString(columnas + 3)};
                doc.emitido = cursor.getString(columnas + 4);
                if (!claves.isEmpty() && !claves.contains(doc.clave())) continue;
                enviados.add(doc);
                Element documento = wiz.CrearElemento("Documento");
                raiz.appendChild(documento);
                wiz.AgregarAtributo(documento, "tipo", fuente[0]);
                wiz.AgregarAtributo(documento, "clave", doc.clave());
                documento.appendChild(Fila(wiz, fuente[0], cursor, columnas));
                if (fuente[1].isEmpty()) continue;
                for (String lineas : fuente[1].split(",")) {
                    Cursor renglones = base.rawQuery("SELECT * FROM " + lineas + " WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? ORDER BY renglon", doc.clave);
                    while (renglones.moveToNext()) {
                        documento.appendChild(lineas.equals("pagosentregas") ? Entrega(renglones).ToXMLNode(wiz, contexto)
                                : Fila(wiz, lineas, renglones, renglones.getColumnCount()));
                    }
                    renglones.close();
                }
            }
            cursor.close();
        }
        return wiz;
    }

    private static Element Fila(WizardXML wiz, String nombre, Cursor cursor, int columnas) {
        Element fila = wiz.CrearElemento(nombre);
        for (int i = 0; i < columnas; i++) {
            if (!cursor.isNull(i)) wiz.AgregarAtributo(fila, cursor.getColumnName(i), cursor.getString(i));
        }
        return fila;
    }

    private static EntregaPagoClass Entrega(Cursor cursor) {
        EntregaPagoClass entrega = new EntregaPagoClass();
        entrega.Renglon = cursor.getInt(cursor.getColumnIndexOrThrow("renglon"));
        entrega.Moneda = cursor.getInt(cursor.getColumnIndexOrThrow("moneda"));
        String total = cursor.getString(cursor.getColumnIndexOrThrow("total"));
        entrega.Total = new BigDecimal(total == null ? "0" : total);
        entrega.Cotizacion = cursor.getDouble(cursor.getColumnIndexOrThrow("cotizacion"));
        entrega.Tipo = Texto(cursor, "tipo");
        entrega.tarjetaCodigo = Texto(cursor, "tarjetacodigo");
        entrega.bancoCodigo = Texto(cursor, "bancocodigo");
        entrega.cuentaCodigo = Texto(cursor, "cuentacodigo");
        entrega.Fecha = Texto(cursor, "fecha");
        return entrega;
    }

    private static String Texto(Cursor cursor, String columna) {
        String valor = cursor.getString(cursor.getColumnIndexOrThrow(columna));
        return valor == null ? "" : valor;
    }

    public static String ATexto(WizardXML wiz) throws Exception {
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(wiz.XmlDocument), new StreamResult(xml));
        return xml.toString();
    }

    /**
     * Asks the server which of the seller's documents it holds. A document the phone has as
     * accepted (or found missing before) and the server lacks is marked NoExiste, so the next sync
     * sends it again; then the answer is false.
     */
    public static boolean ExistenDocumentosBlueHost(Context contexto, LineaComandosCargaDescarga linea) throws Exception {
        Resultado respuesta = linea.Ejecutar("ConsultarDocumentos", "vendedor", MainScreen.s_vend);
        if (!respuesta.StatusBoolean) throw new Exception(respuesta.Detalle);
        return MarcarFaltantes(new HashSet<>(Arrays.asList(respuesta.ObtenerAtributo("Documentos").split(";")))) == 0;
    }

    /**
     * Marks NoExiste each document the phone has as accepted (or found missing before) that the
     * server, holding the keys given, lacks. Returns how many.
     */
    public static int MarcarFaltantes(Set<String> enServidor) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        List<String[]> faltan = new ArrayList<>();
        Cursor cursor = base.rawQuery("SELECT IFNULL(empresa, ''), IFNULL(correlativo, ''), IFNULL(serie, ''), IFNULL(numero, ''), emitido FROM documentossincronizados WHERE estado IN (0, 2)", null);
        while (cursor.moveToNext()) {
            String[] clave = {cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
            if (!enServidor.contains(String.join("|", Arrays.copyOf(clave, 4)))) faltan.add(clave);
        }
        cursor.close();
        for (String[] clave : faltan) {
            Marcar(base, Arrays.copyOf(clave, 4), clave[4], EstadoSincro.NoExiste);
        }
        return faltan.size();
    }
}
