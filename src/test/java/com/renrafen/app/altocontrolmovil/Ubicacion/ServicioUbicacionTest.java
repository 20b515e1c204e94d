/*
 * Robolectric tests of the location service. Three of them send the start, stop and restart
 * actions as broadcasts and read back, through the shadow Application, the service starts and
 * stops those actions cause. The fourth feeds network fixes to a started instance and counts the
 * lines it logs under the tag "Coordenadas". Each broadcast is followed by an idle of the main
 * looper. Each call to the started-service helper consumes one recorded start, so tests call it
 * once to drain a start before checking for the next one.
 */
package com.renrafen.app.altocontrolmovil.Ubicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.InicioProgramaMovil;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicioUbicacionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void difundir(String accion) {
        app.sendBroadcast(new Intent(accion));
        // Without this idle the broadcast would still wait on the paused main looper, and no start
        // or stop would be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String servicioIniciado() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Null when no start was recorded since the last call; otherwise the class name of the
        // next started component.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void iniciarYDetenerPorBroadcast() {
        difundir("IniciarServicioUbicacion");
        assertEquals(ServicioUbicacion.class.getName(), servicioIniciado());
        // Its notification opens the main screen when touched.
        PendingIntent toque = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent;
        // Touching the notification must launch an activity, not send a broadcast or start a
        // service.
        assertTrue(shadowOf(toque).isActivityIntent());
        assertEquals(InicioProgramaMovil.class.getName(), shadowOf(toque).getSavedIntent().getComponent().getClassName());

        difundir("DetenerServicioUbicacion");
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reiniciarSoloDespuesDeIniciar() {
        difundir("DetenerServicioUbicacion");
        difundir("ReiniciarServicioUbicacion");
        // A restart request while the service is not running (never started, or stopped just
        // before) starts nothing.
        assertNull(servicioIniciado());

        difundir("IniciarServicioUbicacion");
        // Drains the start caused by Iniciar, so the next check sees only the start the restart
        // caused.
        servicioIniciado();
        difundir("ReiniciarServicioUbicacion");
        assertEquals(ServicioUbicacion.class.getName(), servicioIniciado());
    }

    @Test
    public void alDestruirseElServicioIniciadoSeReinicia() {
        difundir("IniciarServicioUbicacion");
        servicioIniciado();

        // A fresh instance is created and destroyed without a start command. After the earlier
        // start broadcast, its destruction alone must produce a new start request.
        Robolectric.buildService(ServicioUbicacion.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ServicioUbicacion.class.getName(), servicioIniciado());
    }

    private Location fijo(long tiempo) {
        Location ubicacion = new Location(LocationManager.NETWORK_PROVIDER);
        ubicacion.setLatitude(-34.9);
        ubicacion.setLongitude(-56.16);
        ubicacion.setTime(tiempo);
        return ubicacion;
    }

    @Test
    public void aceptaUnFijoDeRedSoloTreintaSegundosMasNuevoQueElAnterior() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainScreen.ingresarWsManual = false;
        MainScreen.WsFijo = "";
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServiceController<ServicioUbicacion> servicio = Robolectric.buildService(ServicioUbicacion.class).create().startCommand(0, 1);
        // Drops earlier log lines, so the counts below include only lines produced by the fixes
        // fed in the loop.
        ShadowLog.clear();

        long[] tiempos = {100000, 129999, 130000};
        // Expected log counts after each fix. 100000 is the first fix and is logged. 129999 comes
        // only 29999 ms later and is dropped. 130000 is logged, being exactly 30000 ms after
        // 100000. Since 130000 is only 1 ms after the dropped 129999, the gap is measured from the
        // last accepted fix, and a gap of exactly 30000 ms is enough.
        int[] aceptados = {1, 1, 2};
        for (int i = 0; i < tiempos.length; i++) {
            shadowOf(manager).simulateLocation(fijo(tiempos[i]));
            // Moves the main looper's clock 30 s, so work that the fix posts runs before the count
            // is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(aceptados[i], ShadowLog.getLogsForTag("Coordenadas").size());
        }
        servicio.destroy();
    }
}
