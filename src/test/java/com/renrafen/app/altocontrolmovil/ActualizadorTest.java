/*
 * Robolectric tests of the Actualizador update screen against a local stub central server. Each
 * test opens the screen with a version and, optionally, a URL, then polls until the status text
 * stops showing the downloading message. It then checks the saved package file, the installer
 * intent the screen started and the server's request log. Setup clears FileProvider's cached roots
 * and connects a fresh stub server; teardown stops it.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    private ServidorCentral servidor;

    @Before
    public void iniciar() throws Exception {
        // FileProvider keeps each authority's folders for the life of the process; every test here
        // has another external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before its map can be
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each test gets its own server, created here and stopped in detener, so registro() shows
        // only that test's requests.
        servidor = Prueba.servidor();
        Prueba.conectar(servidor);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** As the command-line path opens it: only the version, so the package comes from the server. */
    @Test
    public void descargaLaVersionDelServidorYLaEntregaAlInstalador() throws Exception {
        Actualizador pantalla = abrir("3.10.31.2", null);
        // The package is expected in the renrafen folder of external storage, named after the
        // requested version.
        File paquete = new File(Environment.getExternalStorageDirectory(), "renrafen/altocontrolmovil-3.10.31.2.apk");
        try (ZipFile zip = new ZipFile(paquete)) {
            // Opening the file as a ZIP proves a whole archive was written. The 9-byte version.txt
            // entry has the length of the nine characters of 3.10.31.2.
            assertEquals(9, zip.getEntry("version.txt").getSize());
        }
        Intent instalador = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // The installer reads the package through a content URI, so the read-grant flag must be
        // set on the intent.
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI path carries only the part below external storage, not the absolute file path.
        assertEquals("/renrafen/altocontrolmovil-3.10.31.2.apk", instalador.getData().getPath());
        assertTrue(servidor.registro().contains("DescargarActualizacion version=3.10.31.2"));
    }

    /** The REST path gives the package's url; the server address of the settings is not used. */
    @Test
    public void conUrlDescargaDeEsaDireccion() {
        String url = servidor.direccion() + "/actualizacion/3.10.31.2";
        // With the fixed server address cleared, only the url extra can reach the stub, so a
        // started installer shows that extra was used.
        MainScreen.WsFijo = "";
        Actualizador pantalla = abrir("3.10.31.2", url);
        assertEquals(Intent.ACTION_VIEW, shadowOf(pantalla).getNextStartedActivity().getAction());
    }

    @Test
    public void unaVersionQueElServidorNoTieneNoSeInstala() {
        Actualizador pantalla = abrir("9.9.9.9", null);
        // A 404 from the server ends the download with this status text, and no installer is
        // started.
        assertEquals("No se pudo descargar la versión: el servidor respondió 404", pantalla.estado.getText().toString());
        assertNull(shadowOf(pantalla).getNextStartedActivity());
        // No partial package file is left behind after the failed download.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "renrafen/altocontrolmovil-9.9.9.9.apk").exists());
    }

    /** Opens the screen and waits for the download to end. */
    private Actualizador abrir(String version, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Actualizador.class).putExtra("version", version);
        if (url != null) intent.putExtra("url", url);
        Actualizador pantalla = Robolectric.buildActivity(Actualizador.class, intent).setup().get();
        TextView estado = pantalla.findViewById(R.id.ac_estado);
        // Polls up to 200 times, 50 ms apart (about 10 s in all). Each pass drains the main looper
        // so the screen's posted status updates run. The loop ends as soon as the text is no
        // longer the downloading message.
        for (int i = 0; i < 200 && estado.getText().toString().equals("Descargando..."); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // If the thread is interrupted, the helper stops waiting and returns the screen in
                // whatever state it has reached.
                break;
            }
        }
        return pantalla;
    }
}
