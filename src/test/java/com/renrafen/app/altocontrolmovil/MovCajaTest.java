/*
 * Drives the cash-movement screen: a seeded document, currencies, categories and one movement
 * appear in its list. A new movement chosen through the spinners and amount field is then saved by
 * a click. The test checks the stored row, the sync notice count and that the list grows to two
 * entries.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovCajaTest {

    @Test
    public void guardaElMovimientoDelRubroConElDocumentoDeCajaYLoLista() {
        for (String sql : new String[]{
                "INSERT INTO documentos (codigo, descripcion, tipo, empresa, serie, numero) VALUES ('CAJ', 'Caja', 'Caja', 1, 'A', 15)",
                "INSERT INTO monedas VALUES (1, '$'), (2, 'U$S')",
                "INSERT INTO rubroscaja VALUES (1, 'Combustible'), (2, 'Viáticos')",
                "INSERT INTO movcaja VALUES (1, 'CAJ', 'A', 15, '01/03/2026 09:00:00', 1, 1, '800')"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        MovCaja pantalla = Robolectric.buildActivity(MovCaja.class).setup().get();
        ListView lista = pantalla.findViewById(R.id.lvCaja);
        // Each line joins document code and number, date, category name, currency symbol and
        // amount; here category 1 is Combustible and currency 1 is $.
        assertEquals("CAJ 15  01/03/2026 09:00:00  Combustible  $ 800", lista.getAdapter().getItem(0));

        ((Spinner) pantalla.findViewById(R.id.spCajaRubro)).setSelection(1);
        ((Spinner) pantalla.findViewById(R.id.spCajaMoneda)).setSelection(1);
        ((EditText) pantalla.findViewById(R.id.etCajaImporte)).setText("120.5");
        // Taken just before the click, so the count in avisos[0] reflects only this save.
        int[] avisos = Prueba.avisosSincro();
        pantalla.findViewById(R.id.btCajaGuardar).performClick();
        assertEquals(1, avisos[0]);

        // The new movement takes the number after the document's 15, so 16.
        Cursor fila = getDB.getInstance().getAndroidApp().rawQuery("SELECT empresa, correlativo, serie, numero, rubro, moneda, importe FROM movcaja WHERE numero = 16", null);
        fila.moveToFirst();
        // Position 1 in both spinners is the second entry, so rubro 2 and moneda 2 are stored with
        // the amount 120.5.
        assertEquals("1|CAJ|A|16|2|2|120.5", fila.getString(0) + "|" + fila.getString(1) + "|" + fila.getString(2) + "|" + fila.getString(3)
                + "|" + fila.getString(4) + "|" + fila.getString(5) + "|" + fila.getString(6));
        fila.close();
        assertEquals(2, lista.getCount());
    }
}
