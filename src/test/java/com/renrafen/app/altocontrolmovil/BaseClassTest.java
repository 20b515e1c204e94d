/*
 * Tests BaseClass.respaldarBase. Each backup of the app database goes to the renrafen folder of
 * external storage as the given name plus .db, and each new backup pushes the previous two into
 * copies numbered 2 and 3. With sending turned on, the test expects the backup to be reported to
 * the stub central server as a zip named after the seller.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class BaseClassTest {

    private final File carpeta = new File(Environment.getExternalStorageDirectory(), "renrafen");

    private byte[] respaldo(String nombre) throws Exception {
        return Files.readAllBytes(new File(carpeta, nombre).toPath());
    }

    @Test
    public void respaldaLaBaseRotandoLasDosCopiasAnteriores() throws Exception {
        // The test creates the renrafen folder itself before the first backup is written there.
        carpeta.mkdirs();
        new BaseClass().respaldarBase("LogicoOld", false);
        byte[] primero = respaldo("LogicoOld.db");
        // The database changes between backups, so the three backup files hold different contents
        // and their order can be told apart.
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (1, 'Centro')");
        new BaseClass().respaldarBase("LogicoOld", false);
        byte[] segundo = respaldo("LogicoOld.db");
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (2, 'Cordón')");
        new BaseClass().respaldarBase("LogicoOld", false);

        // After three backups, the newest equals the live database file, the second has moved to
        // LogicoOld2 and the first to LogicoOld3. Each backup shifts the older copies down one
        // slot.
        assertArrayEquals(Files.readAllBytes(new File(Constantes.ubicacionBase).toPath()), respaldo("LogicoOld.db"));
        assertArrayEquals(segundo, respaldo("LogicoOld2.db"));
        assertArrayEquals(primero, respaldo("LogicoOld3.db"));
    }

    @Test
    public void conEnvioElRespaldoLlegaAlServidor() throws Exception {
        carpeta.mkdirs();
        ServidorCentral servidor = Prueba.servidor();
        try {
            Prueba.conectar(servidor);
            // Seller 10 reappears in the logged request and in the name of the sent zip,
            // envio_bd-10.zip.
            MainScreen.vendedor = "10";
            MainScreen.ventanaActual = RuntimeEnvironment.getApplication();
            new BaseClass().respaldarBase("LogicoOld", true);

            assertTrue(servidor.registro().contains("EnviarInfoDebug vendedor=10 tipo=envio_bd archivo=envio_bd-10.zip"));
        } finally {
            servidor.detener();
        }
    }
}
