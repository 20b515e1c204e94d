/*
 * Opens NotasExplorador and InformeExplorador with the extras the main screen's context menu
 * passes, over rows written straight to the database through ejecutar. Each test reads back a
 * title TextView and the items of the screen's ListView adapter. Both tests include rows for
 * client 121-1 to prove that only the requested client's data appears.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's notes and account report, as the main screen's context menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class ExploradoresClienteTest {

    @Test
    public void lasNotasSonLasDelCliente() {
        // Two notes belong to 120-1 and one to 121-1; the 121-1 note must not be listed.
        ejecutar("INSERT INTO notasclientes VALUES ('120-1', '02/03/2026 10:15:00', 'Cobrar el saldo'),"
                + " ('121-1', '03/03/2026 09:00:00', 'Otra'), ('120-1', '05/03/2026 11:00:00', 'Entregar por atrás')");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotasExplorador.class)
                .putExtra("Cliente", "120-1").putExtra("Nombre", "Almacén El Sol");
        NotasExplorador pantalla = Robolectric.buildActivity(NotasExplorador.class, intent).setup().get();
        assertEquals("120-1 Almacén El Sol", ((TextView) pantalla.findViewById(R.id.ne_cliente)).getText().toString());
        ListAdapter notas = ((ListView) pantalla.findViewById(R.id.ne_notas)).getAdapter();
        assertEquals(2, notas.getCount());
        // Note items are maps keyed "nota" and "fecha". Item 0 is checked by its text and item 1
        // by its fecha.
        assertEquals("Cobrar el saldo", ((Map<?, ?>) notas.getItem(0)).get("nota"));
        assertEquals("05/03/2026 11:00:00", ((Map<?, ?>) notas.getItem(1)).get("fecha"));
    }

    @Test
    public void elInformeDaLosSaldosPorDocumentoYMonedaConSusTotales() {
        ejecutar("INSERT INTO clientes (codigo, nombre) VALUES ('120-1', 'Almacén El Sol')");
        ejecutar("INSERT INTO monedas VALUES (1, '$'), (2, 'U$S')");
        // The columns are cliente, deuda, ccd and moneda. 1000 + 500.5 under ccd 1 and currency 1
        // add up to 1,500.5. The 200 in currency 2 forms its own row, the 300 under ccd 4 shows as
        // uncollected cheques, and the 999 of 121-1 is ignored.
        ejecutar("INSERT INTO factxcliente VALUES ('120-1', 1000, 1, 1), ('120-1', 500.5, 1, 1), ('120-1', 200, 1, 2),"
                + " ('120-1', 300, 4, 1), ('121-1', 999, 1, 1)");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformeExplorador.class)
                .putExtra("tipo", "Cliente").putExtra("origen", "Clientes").putExtra("clienteInforme", "120-1");
        InformeExplorador pantalla = Robolectric.buildActivity(InformeExplorador.class, intent).setup().get();
        assertEquals("Informe Cliente (Clientes): 120-1 Almacén El Sol", texto(pantalla, R.id.ie_titulo));
        ListAdapter saldos = ((ListView) pantalla.findViewById(R.id.ie_saldos)).getAdapter();
        // The three items are one per document and currency pair, plus the cheques line.
        assertEquals(3, saldos.getCount());
        assertEquals("Documento 1: $ 1,500.5", saldos.getItem(0));
        assertEquals("Documento 1: U$S 200", saldos.getItem(1));
        assertEquals("Cheques sin cobrar: $ 300", saldos.getItem(2));
        // Totals are per currency across all items: $ 1,500.5 + 300 = 1,800.5, and U$S stays at
        // 200.
        assertEquals("Total: $ 1,800.5 U$S 200", texto(pantalla, R.id.ie_totales));
    }

    /**
     * Writes straight to the database the screens read.
     */
    private static void ejecutar(String sql) {
        getDB.getInstance().getAndroidApp().execSQL(sql);
    }

    private static String texto(InformeExplorador pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
