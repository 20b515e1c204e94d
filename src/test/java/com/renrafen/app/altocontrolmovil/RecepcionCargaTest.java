/*
 * Checks the download of the load package from the local ServidorCentral. It is refused while a
 * document is still unsynced, accepted once DocumentoClass.sincronizar has sent it, and refused
 * again when the app's version is too old. With the first flag set, the package is written into
 * the database copy. iniciar loads the settings and points the app at a fresh server before each
 * test; detener stops it and restores versionName, which one test lowers.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroDocumento;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class RecepcionCargaTest {

    private final Context contexto = RuntimeEnvironment.getApplication();
    /**
     * The file the download leaves on external storage; its presence tells whether a package was
     * kept.
     */
    private final File paquete = new File(Environment.getExternalStorageDirectory(), "renrafen/PaqueteCargaCOMP.xml");
    /**
     * A single shared instance, so its result fields hold the outcome of the most recent call.
     */
    private final RecepcionCarga recepcion = RecepcionCarga.getInstancia();
    private ServidorCentral servidor;

    @Before
    public void iniciar() throws Exception {
        MainScreen.CargarConfiguracionesIniciales(contexto);
        servidor = Prueba.servidor();
        Prueba.conectar(servidor);
    }

    @After
    public void detener() {
        servidor.detener();
        MainScreen.versionName = BuildConfig.VERSION_NAME;
    }

    @Test
    public void recibeElStockSiLaCentralTieneLosDocumentosSincronizados() throws Exception {
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO facturas(empresa, correlativo, serie, numero, emitido) VALUES (1, 'FAC', 'A', 1201, 1)");
        // A synced-documents row in state 0 for the invoice just inserted is what makes the first
        // download refuse.
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado, emitido) VALUES (1, 'FAC', 'A', 1201, 0, 1)");
        recepcion.InciarProcesoDescargaPaqueteCargaSync(false, true, contexto);
        assertEquals("Hay documentos que no están sincronizados en Blue Host", recepcion.RespuestaBajadaPaqueteCarga);
        // After the refusal the document's sync state reads as NoExiste.
        assertEquals(DocumentoClass.EstadoSincro.NoExiste, InfoSincroDocumento.CargarElementos().get(0).getEstadoSincro());
        assertFalse(paquete.exists());

        // Sends the pending invoice; the server's log shows one document from seller 10.
        assertTrue(DocumentoClass.sincronizar(true, false, false, contexto));
        assertTrue(servidor.registro().contains("EnviarDocumentos vendedor=10 cfe=0 documentos=1 archivo=documentos-10-1.xml"));
        recepcion.InciarProcesoDescargaPaqueteCargaSync(false, true, contexto);
        assertEquals("", recepcion.RespuestaBajadaPaqueteCarga);
        // The version number and the tags below come from the server's sample data; this package
        // has articles but no clients.
        assertEquals(310310, recepcion.NumeroVersionCarga);
        assertEquals(1, recepcion.XMLWiz.XmlDocument.getElementsByTagName("articulos").getLength());
        assertEquals(0, recepcion.XMLWiz.XmlDocument.getElementsByTagName("clientes").getLength());
        assertTrue(paquete.exists());

        // Lower than the version the server reports, so the download asks for an update and keeps
        // no package.
        MainScreen.versionName = "3.10.30.9";
        recepcion.InciarProcesoDescargaPaqueteCargaSync(false, false, contexto);
        assertTrue(recepcion.ActualizarMovil);
        assertEquals("Se debe actualizar la versión de lógico móvil", recepcion.RespuestaBajadaPaqueteCarga);
        assertFalse(paquete.exists());
    }

    @Test
    public void laCargaCompletaQuedaEnLaCopiaDeLaBase() throws Exception {
        recepcion.InciarProcesoDescargaPaqueteCargaSync(true, false, contexto);
        assertEquals("", recepcion.RespuestaBajadaPaqueteCarga);
        // Read as text so the assertion can look for the XML pieces the copy holds.
        String copia = new String(Files.readAllBytes(new File(LocalDataBaseHelper.DB_PATH, "DbRenraFenCopia").toPath()), StandardCharsets.UTF_8);
        assertTrue(copia.contains("<clientes>") && copia.contains("VersionPcActualizaMovil=\"3.10.31.2\""));
    }
}
