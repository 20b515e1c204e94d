/*
 * Robolectric tests of the client form ClienteFicha and related client queries. Before each test,
 * the sample load of seller 10 is read from stubs/datos/carga_10.xml into the database. Helpers
 * open the form with route, position, action and client extras, type into fields, pick spinner
 * items, save through the options menu and flatten query results to text. Most steps drain the
 * main looper so posted UI work runs before the assertions. The tests cover creating and modifying
 * clients, defaults when the load lacks categories, validation messages, the country, department
 * and barrio cascade, the additional-information screen and ClienteClass lookups.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ClienteFichaTest {

    /** Puts the sample load of seller 10 (stubs/datos/carga_10.xml) into the database. */
    @Before
    public void cargarDatosDeMuestra() throws Exception {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        Element carga = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("stubs/datos/carga_10.xml")).getDocumentElement();
        // Each child element of the load's root is a table named by its tag. Parametros is
        // skipped, and so are text nodes between elements.
        for (Node tabla = carga.getFirstChild(); tabla != null; tabla = tabla.getNextSibling()) {
            if (!(tabla instanceof Element) || tabla.getNodeName().equals("Parametros")) {
                continue;
            }
            NodeList filas = ((Element) tabla).getElementsByTagName("fila");
            for (int i = 0; i < filas.getLength(); i++) {
                ContentValues valores = new ContentValues();
                NamedNodeMap columnas = filas.item(i).getAttributes();
                // Each attribute of a fila becomes a column with its text value, so every value is
                // inserted as a string.
                for (int j = 0; j < columnas.getLength(); j++) {
                    valores.put(columnas.item(j).getNodeName(), columnas.item(j).getNodeValue());
                }
                // insertOrThrow makes a sample row that does not fit its table fail the setup
                // instead of being dropped.
                base.insertOrThrow(tabla.getNodeName(), null, valores);
            }
        }
        // Seller 10 is set as both s_vend and vendedor; clients created in these tests get codes
        // that start with M10.
        MainScreen.s_vend = "10";
        MainScreen.vendedor = "10";
        // Reset so that the creation test's check that saving sets this flag to true means
        // something.
        MainScreen.CreaNuevoCliente = false;
        // Otherwise Robolectric's spinner calls its listener at once with no item view, which a
        // device never does (it selects after layout).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnersFalsos() {
        // Cleared so the real spinner selection mode does not carry over to other test classes in
        // the same process.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static ClienteFicha abrir(String accion, String cliente, String ruta, String posicion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClienteFicha.class)
                .putExtra("Ruta", ruta).putExtra("Posicion", posicion).putExtra("Accion", accion).putExtra("Cliente", cliente);
        ClienteFicha ficha = Robolectric.buildActivity(ClienteFicha.class, intent).setup().get();
        // Drains queued work, such as the spinner selections a real spinner makes after layout,
        // before the form is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ficha;
    }

    private static void escribir(ClienteFicha ficha, int id, String texto) {
        ((TextView) ficha.findViewById(id)).setText(texto);
    }

    private static Spinner spinner(ClienteFicha ficha, int id) {
        return (Spinner) ficha.findViewById(id);
    }

    private static void elegir(ClienteFicha ficha, int id, String item) {
        Spinner spinner = spinner(ficha, id);
        // The item must exist in the adapter; if it does not, the assertion message names the
        // missing item.
        int posicion = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
        assertTrue(item, posicion >= 0);
        spinner.setSelection(posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void guardar(ClienteFicha ficha) {
        // Saving goes through the form's options menu item, as on a device, and the looper is then
        // drained so dialogs, toasts and finishing take effect.
        shadowOf(ficha).clickMenuItem(R.id.Vis_MnuGuarda);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String consultar(String sql, String... argumentos) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, argumentos);
        StringBuilder filas = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined with | and rows with ;, so two rows of two columns read like
                // 1|2;3|4. An empty result gives an empty string.
                filas.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            filas.append(cursor.isLast() ? "" : ";");
        }
        cursor.close();
        return filas.toString();
    }

    @Test
    public void creaElClienteEnLaRutaDespuesDeLaPosicion() {
        // The main screen passes the selected client's orden + 1: 120-1 is first on route 1.
        ClienteFicha ficha = abrir("Crear", "", "1", "2");
        escribir(ficha, R.id.clf_nombre, "Bar La Esquina");
        escribir(ficha, R.id.clf_direccion, "Rivera 2100");
        guardar(ficha);

        assertTrue(ficha.isFinishing());
        assertTrue(MainScreen.CreaNuevoCliente);
        // Route 1 held 120-1 and 121-1. Creating at position 2 puts the new client between them,
        // giving three entries.
        String[] ruta = consultar("SELECT cliente FROM clientesxruta WHERE ruta = 1 ORDER BY orden").split(";");
        assertEquals(3, ruta.length);
        assertEquals("120-1", ruta[0]);
        assertEquals("121-1", ruta[2]);
        String codigo = ruta[1];
        // Generated codes are M, the seller 10, twelve digits and -1.
        assertTrue(codigo, codigo.matches("M10\\d{12}-1"));
        // The fechamodificacion condition checks that saving set a modification date.
        assertEquals("Bar La Esquina|Rivera 2100|1|1", consultar(
                "SELECT nombre, direccion, estadosincro, permitefactcentral FROM clientes WHERE codigo = ? AND fechamodificacion <> ''", codigo));
        assertEquals("Crea cliente " + codigo, consultar("SELECT mensaje FROM registros"));
    }

    @Test
    public void modificaElClienteYConservaLosCambios() {
        ClienteFicha ficha = abrir("modificar", "120-1", "", "");
        assertEquals("Almacén El Sol", ((TextView) ficha.findViewById(R.id.clf_nombre)).getText().toString());
        // Spinner items read code-description; the form opens with the client's stored codes
        // selected.
        assertEquals("2-Cordón", spinner(ficha, R.id.spinnerBarrio).getSelectedItem());
        assertEquals("2-Crédito 30 días", spinner(ficha, R.id.clf_condicionventa).getSelectedItem());
        assertEquals("2-Lista mayorista", spinner(ficha, R.id.clf_listaprecio).getSelectedItem());
        assertEquals("2-Autoservicio", spinner(ficha, R.id.clf_subcate1).getSelectedItem());

        // Back asks first; "No" keeps the form.
        ficha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ficha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("¿Seguro desea salir de la ficha del cliente?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Choosing No dismisses the question, and the form must stay open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ficha.isFinishing());

        escribir(ficha, R.id.clf_telefono, "099000111");
        elegir(ficha, R.id.clf_tipocliente, "1-Minorista");
        // Taken just before saving, so avisos[0] counts only this save's notification.
        int[] avisos = Prueba.avisosSincro();
        guardar(ficha);

        assertTrue(ficha.isFinishing());
        assertEquals(1, avisos[0]);
        // Only telefono and tipocliente were edited; the other columns keep the loaded values, and
        // estadosincro reads 1 after saving.
        assertEquals("Almacén El Sol|099000111|1|UY|1|2|2|2|compras@elsol.com.uy|1|2|1", consultar("SELECT nombre, telefono, tipocliente,"
                + " pais, departamento, barrio, lista, condicionventa, mail, estadosincro, subcate1, subcate2 FROM clientes WHERE codigo = '120-1'"));
        // Modifying a client leaves clientesxruta at the same three rows.
        assertEquals(3, consultar("SELECT cliente FROM clientesxruta").split(";").length);
        assertEquals("Modifica cliente 120-1", consultar("SELECT mensaje FROM registros"));
    }

    @Test
    public void clienteSinCategoriasYCategoriaSinSubcategorias() {
        // 121-1 comes in the load without categories, zones or sale condition: the form opens on
        // the first items, and saves them.
        ClienteFicha ficha = abrir("modificar", "121-1", "", "");
        escribir(ficha, R.id.clf_telefono, "24001133");
        guardar(ficha);
        assertTrue(ficha.isFinishing());
        // With no stored categories, subcategory or zone, the form's first items (code 1) are
        // selected and saved.
        assertEquals("24001133|1|1|1", consultar("SELECT telefono, cate1, subcate1, zonaventa FROM clientes WHERE codigo = '121-1'"));

        // A category without subcategories offers the placeholder, which saves as code 0.
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM subcatecli1 WHERE catecli1 = 2");
        ficha = abrir("Crear", "", "1", "2");
        escribir(ficha, R.id.clf_nombre, "Bar La Esquina");
        escribir(ficha, R.id.clf_direccion, "Rivera 2100");
        // Category 2 now has no subcategories, so the only item offered is the placeholder, which
        // is saved as subcate1 0.
        elegir(ficha, R.id.clf_cate1, "2-Supermercados");
        guardar(ficha);
        assertTrue(ficha.isFinishing());
        assertEquals("2|0", consultar("SELECT cate1, subcate1 FROM clientes WHERE nombre = 'Bar La Esquina'"));

        // Without client types or sale conditions those spinners are empty, and code 0 is saved.
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM tiposcliente");
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM condicionesventa");
        ficha = abrir("Crear", "", "1", "2");
        escribir(ficha, R.id.clf_nombre, "Bar Sin Tipo");
        escribir(ficha, R.id.clf_direccion, "Rivera 2200");
        guardar(ficha);
        assertTrue(ficha.isFinishing());
        // With those tables empty, their spinners have no items, and tipocliente and
        // condicionventa are saved as 0.
        assertEquals("0|0", consultar("SELECT tipocliente, condicionventa FROM clientes WHERE nombre = 'Bar Sin Tipo'"));
    }

    @Test
    public void rechazaLaFichaIncompleta() {
        ClienteFicha ficha = abrir("Crear", "", "1", "2");
        guardar(ficha);
        // Checks run in order: name, then address, then mail. Each save stops at the first
        // failure, so each fix reveals the next message.
        assertEquals("Nombre incorrecto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        escribir(ficha, R.id.clf_nombre, "Bar La Esquina");
        guardar(ficha);
        assertEquals("El campo Dirección no puede ser vacío", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        escribir(ficha, R.id.clf_direccion, "Rivera 2100");
        escribir(ficha, R.id.clf_mail, "bar.esquina");
        guardar(ficha);
        assertEquals("El mail bar.esquina no es válido.", ShadowToast.getTextOfLatestToast());

        assertFalse(ficha.isFinishing());
        // Only the three clients from the sample load remain; none of the rejected saves added a
        // row.
        assertEquals("3", consultar("SELECT COUNT(*) FROM clientes"));
    }

    @Test
    public void paisDepartamentoYBarrioEnCascada() {
        ClienteFicha ficha = abrir("Crear", "", "2", "2");
        // On route 2 the form starts on a country whose first department is Buenos Aires. Choosing
        // Uruguay reloads the department spinner with Uruguay's two departments.
        assertEquals("1-Buenos Aires", spinner(ficha, R.id.spinnerDepartamento).getSelectedItem());
        elegir(ficha, R.id.spinnerPais, "UY-Uruguay");
        assertEquals(2, spinner(ficha, R.id.spinnerDepartamento).getCount());
        elegir(ficha, R.id.spinnerDepartamento, "2-Canelones");
        // Changing the department reloads the barrio spinner and selects its first item.
        assertEquals("1-Las Piedras", spinner(ficha, R.id.spinnerBarrio).getSelectedItem());
        elegir(ficha, R.id.spinnerBarrio, "2-Pando");

        escribir(ficha, R.id.clf_nombre, "Kiosco Pando");
        ((RadioButton) ficha.findViewById(R.id.rdbContribuyenteConsumidorFinal)).setChecked(true);
        // Choosing final consumer relabels the RUT field as CI.
        assertEquals("CI", ((TextView) ficha.findViewById(R.id.titulo_clf_rut)).getText().toString());
        guardar(ficha);

        // The final-consumer choice is stored as tipocontribuyentecfe 1, with the chosen country,
        // department and barrio codes.
        assertEquals("Kiosco Pando|UY|2|2|1", consultar(
                "SELECT nombre, pais, departamento, barrio, tipocontribuyentecfe FROM clientes WHERE codigo LIKE 'M%'"));

        // Modifying it, the form opens on its departamento (not the first) and its barrio there.
        ficha = abrir("modificar", consultar("SELECT codigo FROM clientes WHERE codigo LIKE 'M%'"), "", "");
        // When modifying, the form restores the saved department and barrio rather than the first
        // items of each list.
        assertEquals("2-Canelones", spinner(ficha, R.id.spinnerDepartamento).getSelectedItem());
        assertEquals("2-Pando", spinner(ficha, R.id.spinnerBarrio).getSelectedItem());
    }

    @Test
    public void informacionAdicionalMuestraLosDatosYLasPoliticas() {
        ClientesInformacionAdicional info = Robolectric.buildActivity(ClientesInformacionAdicional.class,
                new Intent().putExtra("codigo", "120-1")).setup().get();
        // View ids and expected texts are paired by index, so both arrays must stay in the same
        // order.
        int[] campos = {R.id.txtAdicionalNombre, R.id.txtCedulaRut, R.id.txtAdicionalCategoria1, R.id.txtAdicionalSubCategoria1,
                R.id.txtAdicionalSubCategoria2, R.id.txtAdicionalTipoCliente, R.id.txtAdicionalPais, R.id.txtAdicionalDepartamento,
                R.id.txtAdicionalZonaReparto, R.id.txtAdicionalListaPrecios, R.id.txtAdicionalPoliticas, R.id.txtAdicionalDirecciónEntrega};
        // The client's policies are listed one per line, each as code-description.
        String[] textos = {"Almacén El Sol", "RUT:", "1-Almacenes", "2-Autoservicio", "1-Semanal", "2-Mayorista", "UY-Uruguay",
                "1-Montevideo", "1-Mañana", "2-Lista mayorista", "1-Descuento pronto pago\n2-Entrega sin cargo", "Río Negro 1020"};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(textos[i], ((TextView) info.findViewById(campos[i])).getText().toString());
        }

        // A client the load gave no additional data still opens, with empty texts.
        info = Robolectric.buildActivity(ClientesInformacionAdicional.class, new Intent().putExtra("codigo", "121-1")).setup().get();
        // Client 121-1 is labelled CI: rather than RUT:, and its category and policy texts are
        // empty.
        assertEquals("CI:", ((TextView) info.findViewById(R.id.txtCedulaRut)).getText().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.txtAdicionalCategoria1)).getText().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.txtAdicionalPoliticas)).getText().toString());
    }

    @Test
    public void consultasDeLaPantallaPrincipal() {
        // 120-1 has additional data and notes, 121-1 has no additional data, and 122-1 has no
        // notes and uses currency 2.
        assertTrue(ClienteClass.tieneInformacionAdicional("120-1"));
        assertFalse(ClienteClass.tieneInformacionAdicional("121-1"));
        assertTrue(ClienteClass.tieneNotas("120-1"));
        assertFalse(ClienteClass.tieneNotas("122-1"));
        assertEquals(2, ClienteClass.MonedaCliente("122-1"));
        assertEquals("Kiosco Don Pepe", ClienteClass.obenerNombreCliente("121-1"));
        // An unknown client gives an empty map, while a known client without coordinates gives
        // empty strings.
        assertTrue(ClienteClass.CoordenadasCliente("999-1").isEmpty());
        assertEquals("", ClienteClass.CoordenadasCliente("120-1").get("latitud"));

        ClienteClass cliente = new ClienteClass();
        // The instance is given the app database before Load reads the client.
        cliente.BasedeDatos = getDB.getInstance().getAndroidApp();
        cliente.Load("122-1");
        assertEquals(0, cliente.permiteFactCentral);
    }
}
