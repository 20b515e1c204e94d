/*
 * Robolectric tests of recording client visits in the database shared through getDB. The third
 * column of tiposvisita marks a visit type as timed: TengoTipoVisitaTemporizada turns true once a
 * row with 1 there is added. One test opens a timed visit with iniciarVisita, then closes it from
 * the Visitas screen started with finalizavisita. It checks the stored row and that the visit
 * reaches the sync document only once it is closed. The other test saves a non-timed visit in one
 * step and checks that the screen's list holds only the current client's visits.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitasTest {

    private SQLiteDatabase base;

    @Before
    public void tipos() {
        base = getDB.getInstance().getAndroidApp();
        // Each test starts with two types whose timed flag is 0; the first test adds a timed one.
        base.execSQL("INSERT INTO tiposvisita VALUES (1, 'Sin pedido', 0), (2, 'Local cerrado', 0)");
    }

    @Test
    public void abreLaVisitaTemporizadaYLaPantallaLaCierraConUnTipoTemporizado() throws Exception {
        assertFalse(VisitaClass.TengoTipoVisitaTemporizada(base));
        base.execSQL("INSERT INTO tiposvisita VALUES (3, 'Visita comercial', 1)");
        assertTrue(VisitaClass.TengoTipoVisitaTemporizada(base));

        Date inicio = MainScreen.FormatoFecha.parse("05/03/2026 10:20:30");
        Visitas.iniciarVisita(inicio, "120-1", base);
        VisitaClass.InicioFinVisita visita = VisitaClass.obtenerInicioFinVisita(RuntimeEnvironment.getApplication(), base);
        assertEquals("120-1", visita.cliente);
        assertEquals(inicio, visita.fechaInicio);
        // A visit that is still open is not yet part of the sync document.
        assertEquals(0, enviadas());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Visitas.class)
                .putExtra("username", "Almacén El Sol").putExtra("codigocliente", "120-1").putExtra("finalizavisita", true);
        Visitas pantalla = Robolectric.buildActivity(Visitas.class, intent).setup().get();
        Spinner tipos = pantalla.findViewById(R.id.spVisitaTipo);
        // Closing a timed visit offers only the timed types: one of the three rows.
        assertEquals(1, tipos.getCount());
        assertEquals("Visita comercial", tipos.getSelectedItem());
        // Counter returned by the test helper; after one save it must read 1.
        int[] avisos = Prueba.avisosSincro();
        pantalla.findViewById(R.id.btVisitaGuardar).performClick();
        assertEquals(1, avisos[0]);

        // Closing a timed visit ends the screen and leaves no open visit behind.
        assertTrue(pantalla.isFinishing());
        assertNull(VisitaClass.obtenerInicioFinVisita(pantalla, base));
        Cursor fila = base.rawQuery("SELECT tipo, fecha, fechafin FROM visitas", null);
        fila.moveToFirst();
        assertEquals(3, fila.getInt(0));
        // fecha keeps the start time given to iniciarVisita, written in the same format, not the
        // time of the save.
        assertEquals("05/03/2026 10:20:30", fila.getString(1));
        assertFalse(fila.isNull(2));
        fila.close();
        assertEquals(1, enviadas());
    }

    @Test
    public void registraUnaVisitaDeTipoNoTemporizadoYListaLasDelCliente() {
        // A visit of another client, so that the empty list below shows only client 120-1's visits
        // are listed.
        base.execSQL("INSERT INTO visitas (cliente, tipo, fecha, fechafin) VALUES ('121-1', 1, '01/03/2026 09:00:00', '01/03/2026 09:00:00')");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Visitas.class)
                .putExtra("username", "Almacén El Sol").putExtra("codigocliente", "120-1");
        Visitas pantalla = Robolectric.buildActivity(Visitas.class, intent).setup().get();
        ListView lista = pantalla.findViewById(R.id.lvVisitas);
        assertEquals(0, lista.getCount());

        Spinner tipos = pantalla.findViewById(R.id.spVisitaTipo);
        // Without finalizavisita both non-timed types are offered. Position 1 is 'Local cerrado',
        // stored as tipo 2 as checked below.
        assertEquals(2, tipos.getCount());
        tipos.setSelection(1);
        int[] avisos = Prueba.avisosSincro();
        pantalla.findViewById(R.id.btVisitaGuardar).performClick();
        assertEquals(1, avisos[0]);

        // A non-timed save keeps the screen open and adds the visit to its list at once.
        assertFalse(pantalla.isFinishing());
        assertNull(VisitaClass.obtenerInicioFinVisita(pantalla, base));
        assertEquals(1, lista.getCount());
        // The row text ends with two spaces followed by the type name.
        assertTrue(lista.getAdapter().getItem(0).toString().endsWith("  Local cerrado"));
        // fecha equal to fechafin marks a visit recorded in one step, with no open period.
        Cursor fila = base.rawQuery("SELECT tipo FROM visitas WHERE cliente = '120-1' AND fecha = fechafin", null);
        assertTrue(fila.moveToFirst());
        assertEquals(2, fila.getInt(0));
        fila.close();
    }

    /** The visits the sync sends. */
    private int enviadas() {
        // The other arguments are the same on every call, so only the database rows change the
        // count.
        WizardXML xml = DocumentoClass.GenerarXML(base, true, new ArrayList<>(), "10", "1", new ArrayList<>(), RuntimeEnvironment.getApplication());
        return xml.XmlDocument.getElementsByTagName("visitas").getLength();
    }
}
