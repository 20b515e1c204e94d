/*
 * Opens the product list for one client over a seeded database and checks the rows shown, the
 * search filter, the running total and the invoice written when the sale is confirmed. abrir
 * inserts a seller, a document type, a client, articles, prices and stock, loads the settings,
 * then builds ProductList with the client's extras. cantidad enters a quantity through a row's
 * dialog. filas flattens the data in pantalla.articulos for comparison.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    private ProductList pantalla;

    /** Client 120-1 buys on list 2; the seller's depot is 1; yerba has no price on list 2. */
    @Before
    public void abrir() {
        // Each statement runs on the app's database through getDB, so ProductList reads these rows
        // when it is built below.
        for (String sql : new String[]{
                "INSERT INTO vendedor (codigo, nombre, empresa, deposito) VALUES ('10', 'Juan', 1, 1)",
                "INSERT INTO documentos (codigo, descripcion, tipo, esdoblestock, stock, empresa, serie, numero) VALUES ('FAC', 'Factura', 'Factura', 0, 2, 1, 'A', 1200)",
                "INSERT INTO clientes (codigo, nombre, lista) VALUES ('120-1', 'Almacén El Sol', 2)",
                "INSERT INTO articulos (codigo, descripcion) VALUES ('A100', 'Agua'), ('B300', 'Arroz'), ('C400', 'Yerba')",
                "INSERT INTO precios VALUES ('A100', 1, 95), ('A100', 2, 85), ('B300', 2, 55), ('C400', 1, 210)",
                "INSERT INTO stockdepositos VALUES ('A100', 1, 240), ('A100', 2, 1500), ('B300', 2, 80)"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        // These settings are loaded after the inserts and before the activity; the expected stock
        // of 240 is depot 1's row for A100, not the 1500 of depot 2.
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        MainScreen.CargarConfiguracionStockLineaVendedor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductList.class).putExtra("username", "Almacén El Sol")
                .putExtra("codigocliente", "120-1").putExtra("idmodifica", "").putExtra("esgeneracion", "false");
        // setup runs create through resume, so the list is filled before any test body runs.
        pantalla = Robolectric.buildActivity(ProductList.class, intent).setup().get();
    }

    @Test
    public void listaLosArticulosConElPrecioDeLaListaDelClienteYElStockDelDepositoYBusca() {
        assertEquals("120-1 Almacén El Sol", ((TextView) pantalla.findViewById(R.id.pl_cliente)).getText().toString());
        // Only articles with a price on list 2 are listed, so Yerba is missing; Arroz has stock
        // only in depot 2, so it shows 0 here.
        assertEquals("A100 - Agua|85|Stock: 240;B300 - Arroz|55|Stock: 0", filas());
        ((EditText) pantalla.findViewById(R.id.pl_buscar)).setText("arr");
        // Typing "arr" keeps only Arroz, so the lowercase text matches the capitalised
        // description.
        assertEquals("B300 - Arroz|55|Stock: 0", filas());
    }

    @Test
    public void lasCantidadesElegidasSeGuardanComoFacturaDelCliente() {
        cantidad(0, "2");
        cantidad(1, "3");
        // 2 × 85 for Agua plus 3 × 55 for Arroz gives 170 + 165 = 335.
        assertEquals("Total: 335", ((TextView) pantalla.findViewById(R.id.pl_total)).getText().toString());
        // Taken before the click so only the notices caused by invoicing are counted; one is
        // expected.
        int[] avisos = Prueba.avisosSincro();
        pantalla.findViewById(R.id.pl_facturar).performClick();
        assertTrue(pantalla.isFinishing());
        assertEquals(1, avisos[0]);
        // The FAC document's last number was 1200, so the new invoice takes 1201 and the counter
        // in documentos moves to it.
        assertEquals("1|FAC|A|1201|120-1|1", Prueba.consulta("SELECT empresa, correlativo, serie, numero, cliente, emitido FROM facturas"));
        assertEquals("1|A100|2|85;2|B300|3|55",
                Prueba.consulta("SELECT renglon, articulo, cantidad, precio FROM facturasrenglones WHERE numero = 1201 ORDER BY renglon"));
        assertEquals("1201", Prueba.consulta("SELECT numero FROM documentos"));
    }

    @Test
    public void unaCantidadCeroQuitaElArticuloYSinArticulosNoFactura() {
        cantidad(0, "2");
        // Entering 0 on a row already chosen removes it, leaving no lines and a total of 0.
        cantidad(0, "0");
        assertEquals("Total: 0", ((TextView) pantalla.findViewById(R.id.pl_total)).getText().toString());
        pantalla.findViewById(R.id.pl_facturar).performClick();
        assertEquals("No eligió artículos para la venta", ShadowToast.getTextOfLatestToast());
        // With nothing chosen the screen stays open and no invoice row is written.
        assertFalse(pantalla.isFinishing());
        assertEquals("", Prueba.consulta("SELECT * FROM facturas"));
    }

    private void cantidad(int posicion, String valor) {
        ListView lista = pantalla.findViewById(R.id.pl_articulos);
        // Clicks the row through Robolectric's shadow, which opens the quantity dialog fetched
        // next.
        shadowOf(lista).performItemClick(posicion);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.inputDialogValor)).setText(valor);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the list and total are updated before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String filas() {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < pantalla.articulos.size(); i++) {
            // Rows are joined by ";" and each row's description, price and stock by "|", the same
            // layout Prueba.consulta uses.
            texto.append(i == 0 ? "" : ";").append(pantalla.articulos.get(i).get("descripcion")).append('|')
                    .append(pantalla.articulos.get(i).get("precio")).append('|').append(pantalla.articulos.get(i).get("stock"));
        }
        return texto.toString();
    }

}
