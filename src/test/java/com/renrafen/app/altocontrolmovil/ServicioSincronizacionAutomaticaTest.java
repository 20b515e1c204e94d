/*
 * Runs the automatic sync service one intent at a time against a local ServidorCentral and checks
 * four cases. A normal run sends the pending documents, stores the sync time and publishes
 * progress messages. A run while estoySincronizando is set sends nothing. With usaWSAzure on,
 * documents go to the REST route. With the server stopped, the run fails and keeps the previous
 * sync time. The flags and the observer are static, so the finally block puts them back whatever
 * the outcome.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class ServicioSincronizacionAutomaticaTest {

    @Test
    public void sincronizaAlRecibirUnIntentYNoMientrasOtroSincroniza() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        MainScreen.CargarConfiguracionesIniciales(contexto);
        MainScreen.ventanaActual = contexto;
        List<Object> mensajes = new ArrayList<>();
        // Records each message published through mensajesSincro; the asserts read them as lists
        // whose first item is a date text and second a status text.
        Observer observador = (o, mensaje) -> mensajes.add(mensaje);
        ServicioSincronizacionAutomatica.mensajesSincro.addObserver(observador);
        ServidorCentral servidor = Prueba.servidor();
        try {
            Prueba.conectar(servidor);
            // Seeds the pending documents that the first run uploads.
            DocumentoClassTest.documentos();
            Intent intent = new Intent(contexto, ServicioSincronizacionAutomatica.class);

            // handleIntent runs the service's work on the test thread, so it has finished when the
            // asserts start.
            Robolectric.buildIntentService(ServicioSincronizacionAutomatica.class, intent).create().handleIntent();

            assertEquals(1, servidor.registro().stream().filter(l -> l.startsWith("EnviarDocumentos")).count());
            // The stored preference and the in-memory time must agree to the second.
            assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ServicioSincronizacionAutomatica.ultimaSincro),
                    contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).getString("fechaHoraSincro", ""));
            // The second message carries "Sincronizando"; the last carries the sync time to the
            // minute and an age text starting "(hace ".
            assertEquals("Sincronizando", ((List<?>) mensajes.get(1)).get(1));
            List<?> ultimo = (List<?>) mensajes.get(mensajes.size() - 1);
            assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ServicioSincronizacionAutomatica.ultimaSincro), ultimo.get(0));
            assertTrue(((String) ultimo.get(1)).startsWith("(hace "));

            // A new cash movement gives the next run something to send, so a missing upload can
            // only come from the flag set next.
            getDB.getInstance().getAndroidApp().execSQL("INSERT INTO movcaja(empresa, correlativo, serie, numero) VALUES (1, 'CAJ', 'A', 16)");
            ServicioSincronizacionAutomatica.estoySincronizando = true;
            mensajes.clear();
            Robolectric.buildIntentService(ServicioSincronizacionAutomatica.class, intent).create().handleIntent();
            assertEquals(1, servidor.registro().stream().filter(l -> l.startsWith("EnviarDocumentos")).count());
            // Only one message is published when the run is skipped.
            assertEquals(1, mensajes.size());

            // With the REST API on, the pending documents go to its route.
            ServicioSincronizacionAutomatica.estoySincronizando = false;
            MainScreen.usaWSAzure = true;
            MainScreen.numeroliquidacion = 1542;
            // Clearing the token makes this run log in again before calling the REST route.
            MetodosRemotos.getInstancia().limpiarToken();
            Robolectric.buildIntentService(ServicioSincronizacionAutomatica.class, intent).create().handleIntent();
            assertTrue(servidor.registro().stream().anyMatch(l -> l.startsWith("api/documentos vendedor=10")));
            assertTrue(ServicioSincronizacionAutomatica.estadoUltimaSincro);

            // A document the central can't be reached to take is a failure, and no new sync time is kept.
            java.util.Date anterior = ServicioSincronizacionAutomatica.ultimaSincro;
            getDB.getInstance().getAndroidApp().execSQL("INSERT INTO movcaja(empresa, correlativo, serie, numero) VALUES (1, 'CAJ', 'A', 17)");
            servidor.detener();
            Robolectric.buildIntentService(ServicioSincronizacionAutomatica.class, intent).create().handleIntent();
            assertFalse(ServicioSincronizacionAutomatica.estadoUltimaSincro);
            // assertSame checks that the field still holds the same Date object, not just an equal
            // time.
            assertSame(anterior, ServicioSincronizacionAutomatica.ultimaSincro);
        } finally {
            MainScreen.usaWSAzure = false;
            ServicioSincronizacionAutomatica.estoySincronizando = false;
            ServicioSincronizacionAutomatica.mensajesSincro.deleteObserver(observador);
            // Also stops the server when an assertion fails before it is stopped above.
            servidor.detener();
        }
    }
}
