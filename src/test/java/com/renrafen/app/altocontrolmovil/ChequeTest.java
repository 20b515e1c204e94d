/*
 * Tests the Cheque screen. The screen opens for one client and currency, lists that client's
 * cheques, and rejects a cheque whose date has an impossible day. A valid cheque is saved with the
 * next movement number of the cheque document, and the list refreshes. A second test covers
 * Cheque.isNumeric on digits, decimals, a letter, a lone point and a minus sign.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChequeTest {

    @Test
    public void guardaElChequeDelClienteEnSuMonedaYLoLista() {
        // Only one stored cheque belongs to client 120-1, so its list starts with a single entry;
        // the other belongs to client 121-1 in currency 1.
        for (String sql : new String[]{
                "INSERT INTO documentos (codigo, descripcion, tipo, empresa, serie, numero) VALUES ('CHE', 'Cheque', 'Cheque', 1, 'A', 40)",
                "INSERT INTO monedas VALUES (1, '$'), (2, 'U$S')",
                "INSERT INTO cheques (empresa, movi, seriemov, numeromov, cliente, numerocheque, banco, importe, moneda, fechacheque) VALUES"
                        + " (1, 'CHE', 'A', 39, '120-1', '555', 'BROU', '100', 2, '01/02/2026'), (1, 'CHE', 'A', 38, '121-1', '9', 'Itaú', '5', 1, '01/02/2026')"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Cheque.class)
                .putExtra("username", "Almacén El Sol").putExtra("codigocliente", "120-1").putExtra("Moneda", 2);
        Cheque pantalla = Robolectric.buildActivity(Cheque.class, intent).setup().get();
        ListView lista = pantalla.findViewById(R.id.lvCheques);
        // Currency 2 is shown by its symbol from the monedas table.
        assertEquals("Moneda: U$S", ((TextView) pantalla.findViewById(R.id.tvChequeMoneda)).getText().toString());
        assertEquals(1, lista.getCount());

        int[] avisos = Prueba.avisosSincro();
        // The date names a day past the end of its month, so the form is rejected with a toast,
        // nothing is saved and the list keeps one entry.
        escribir(pantalla, "1234", "Santander", "2500.50", "31/02/2026");
        assertEquals("Ingrese número, banco, importe y fecha (dd/mm/aaaa) del cheque.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lista.getCount());

        // avisos[0] stays 0 through the rejected save and becomes 1 only with the valid one.
        assertEquals(0, avisos[0]);
        escribir(pantalla, "1234", "Santander", "2500.50", "15/03/2026");
        assertEquals(1, avisos[0]);
        Cursor fila = getDB.getInstance().getAndroidApp().rawQuery("SELECT empresa, movi, seriemov, numeromov, numerocheque, banco, importe, moneda, fechacheque, fecha"
                + " FROM cheques WHERE cliente = '120-1' ORDER BY numeromov DESC", null);
        fila.moveToFirst();
        // The new cheque takes numeromov 41, one above the cheque document's numero 40. The amount
        // is kept as typed, and the currency is the one the screen was opened with.
        assertEquals("1|CHE|A|41|1234|Santander|2500.50|2|15/03/2026", fila.getString(0) + "|" + fila.getString(1) + "|" + fila.getString(2) + "|"
                + fila.getString(3) + "|" + fila.getString(4) + "|" + fila.getString(5) + "|" + fila.getString(6) + "|" + fila.getString(7) + "|" + fila.getString(8));
        // fecha is filled on save even though the form has no field for it.
        assertFalse(fila.isNull(9));
        assertEquals(2, fila.getCount());
        fila.close();
        assertEquals(2, lista.getCount());
        // The new cheque is the second list item. It shows number, bank, currency symbol, amount
        // and date, separated by the spacing shown.
        assertEquals("Nº 1234 Santander  U$S 2500.50  15/03/2026", lista.getAdapter().getItem(1));
    }

    /** The barcode parser keeps the characters that are not numeric. */
    @Test
    public void isNumericAceptaSoloDigitosConDecimales() {
        // Only unsigned digits with an optional decimal part pass; a letter, a lone point and a
        // minus sign all fail.
        assertTrue(Cheque.isNumeric("7"));
        assertTrue(Cheque.isNumeric("12.5"));
        assertFalse(Cheque.isNumeric("B"));
        assertFalse(Cheque.isNumeric("."));
        assertFalse(Cheque.isNumeric("-3"));
    }

    private void escribir(Cheque pantalla, String numero, String banco, String importe, String fecha) {
        ((EditText) pantalla.findViewById(R.id.etChequeNumero)).setText(numero);
        ((EditText) pantalla.findViewById(R.id.etChequeBanco)).setText(banco);
        ((EditText) pantalla.findViewById(R.id.etChequeImporte)).setText(importe);
        ((EditText) pantalla.findViewById(R.id.etChequeFecha)).setText(fecha);
        pantalla.findViewById(R.id.btChequeGuardar).performClick();
    }
}
