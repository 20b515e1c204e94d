/*
 * Opens the payment screen for a client with seeded balances, checks the balance lines and default
 * currency, saves a payment, and then builds the sync XML to find it. Data goes from the
 * factxcliente rows to the list, and from the amount field to pagos and pagosentregas. From those
 * rows it goes to the Documento element.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class PagoTest {

    @Test
    public void muestraLosSaldosYGuardaElPagoConSuEntregaQueLaSincroEnvia() throws Exception {
        for (String sql : new String[]{
                "INSERT INTO documentos (codigo, descripcion, tipo, empresa, serie, numero) VALUES ('REC', 'Recibo', 'Pago', 1, 'A', 310)",
                "INSERT INTO monedas VALUES (1, '$'), (2, 'U$S')",
                "INSERT INTO clientes (codigo, nombre, moneda) VALUES ('120-1', 'Almacén El Sol', 2)",
                "INSERT INTO factxcliente VALUES ('120-1', 1000, 1, 1), ('120-1', 500.5, 1, 1), ('120-1', 200, 1, 2), ('120-1', 300, 4, 1), ('121-1', 9, 1, 1)"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pago.class)
                .putExtra("username", "Almacén El Sol").putExtra("codigocliente", "120-1");
        Pago pantalla = Robolectric.buildActivity(Pago.class, intent).setup().get();

        ListView saldos = pantalla.findViewById(R.id.lvPagoSaldos);
        assertEquals(3, saldos.getCount());
        // 1500.5 sums the two currency-1 rows of 1000 and 500.5; the row with 4 in third place
        // shows instead as uncashed cheques of 300.
        assertEquals("Saldo: $ 1500.5", saldos.getAdapter().getItem(0));
        assertEquals("Saldo: U$S 200", saldos.getAdapter().getItem(1));
        assertEquals("Cheques sin cobrar: $ 300", saldos.getAdapter().getItem(2));
        // Position 1 is U$S, the client's currency 2.
        assertEquals(1, ((Spinner) pantalla.findViewById(R.id.spPagoMoneda)).getSelectedItemPosition());

        ((EditText) pantalla.findViewById(R.id.etPagoImporte)).setText("150.25");
        int[] avisos = Prueba.avisosSincro();
        pantalla.findViewById(R.id.btPagoGuardar).performClick();
        assertTrue(pantalla.isFinishing());
        assertEquals(1, avisos[0]);

        Cursor fila = getDB.getInstance().getAndroidApp().rawQuery("SELECT p.empresa, p.correlativo, p.serie, p.numero, p.cliente, e.renglon, e.moneda, e.total"
                + " FROM pagos p JOIN pagosentregas e ON e.empresa = p.empresa AND e.correlativo = p.correlativo AND e.serie = p.serie AND e.numero = p.numero", null);
        assertEquals(1, fila.getCount());
        fila.moveToFirst();
        assertEquals("1|REC|A|311|120-1|1|2|150.25", fila.getString(0) + "|" + fila.getString(1) + "|" + fila.getString(2) + "|" + fila.getString(3)
                + "|" + fila.getString(4) + "|" + fila.getString(5) + "|" + fila.getString(6) + "|" + fila.getString(7));
        fila.close();

        // The XML is built from the open database, so the saved payment appears with key
        // 1|REC|A|311 and its entry total.
        WizardXML xml = DocumentoClass.GenerarXML(getDB.getInstance().getAndroidApp(), true, new ArrayList<>(), "10", "1", new ArrayList<>(), pantalla);
        Element documento = (Element) xml.XmlDocument.getElementsByTagName("Documento").item(0);
        assertEquals("1|REC|A|311", documento.getAttribute("clave"));
        assertEquals("150.25", ((Element) documento.getElementsByTagName("EntregasMoviles").item(0)).getAttribute("Total"));
    }
}
