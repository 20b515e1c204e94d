/*
 * Tests the remote-call layer (MetodosRemotos, AzureRESTApi, BackgroundSincroDocumentos and
 * BackgroundSincronizacionBajada) against a ServidorCentral that conectar starts before each test.
 * Results are checked through the server's log lines from registro, the load states it keeps, and
 * the objects the calls return. esperar bridges the calls that finish on other threads by polling
 * while the main looper runs. esperar and conectar are package-level so InicioProgramaMovilTest
 * can reuse them.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.AzureRESTApi;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincronizacionBajada;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ListenerProcesoSincroBajada;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class MetodosRemotosTest {

    private ServidorCentral servidor;
    private final MetodosRemotos remotos = MetodosRemotos.getInstancia();

    /** Waits (up to 10 s) for what runs on other threads, letting the main looper run meanwhile. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // 500 tries of 20 ms each come to about 10 s. The final idle and assert run whether the
        // condition held or time ran out, so a timeout fails the test.
        for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condicion.getAsBoolean());
    }

    /** Starts the stand-in for seller 10 with the REST API on; the token of another test is dropped. */
    static ServidorCentral conectar() throws Exception {
        // Settlement 1542 is the one the later calls send. The token is cleared because the
        // MetodosRemotos instance is shared and would otherwise keep one from an earlier test.
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        ServidorCentral servidor = Prueba.servidor();
        Prueba.conectar(servidor);
        MainScreen.usaWSAzure = true;
        MainScreen.numeroliquidacion = 1542;
        MetodosRemotos.getInstancia().limpiarToken();
        return servidor;
    }

    @Before
    public void iniciar() throws Exception {
        servidor = conectar();
    }

    @After
    public void detener() {
        servidor.detener();
        // usaWSAzure is static, so it is put back for the next test.
        MainScreen.usaWSAzure = false;
    }

    private long lineas(String comienzo) {
        // Counts the log lines that start with the prefix; here it counts logins.
        return servidor.registro().stream().filter(l -> l.startsWith(comienzo)).count();
    }

    @Test
    public void pingConLaCentralArribaYAbajoGuardandoElToken() throws Exception {
        assertEquals(1, remotos.Ping().resultado);
        assertEquals(1, remotos.Ping().resultado);
        // Two pings produce one login, because the token from the first is reused.
        assertEquals(1, lineas("api/login"));
        remotos.limpiarToken();
        assertEquals(1, remotos.Ping().resultado);
        assertEquals(2, lineas("api/login"));

        // The static password is changed and the token dropped, so the next login is refused with
        // a message.
        MainScreen.s_pass = "otra";
        remotos.limpiarToken();
        MensajeWS rechazado = remotos.Ping();
        assertEquals(0, rechazado.resultado);
        assertEquals("Usuario o contraseña incorrectos", rechazado.mensaje);

        // With the server stopped, the ping fails to connect. The server is restarted so the
        // @After detener has one to stop.
        servidor.detener();
        MensajeWS caido = remotos.Ping();
        assertEquals(0, caido.resultado);
        assertTrue(caido.mensaje.startsWith("No se pudo conectar al servidor"));
        servidor.iniciar(0);
    }

    @Test
    public void marcaLaCargaFinalizadaYRechazada() {
        Context contexto = RuntimeEnvironment.getApplication();
        // The error flag is set true first. getBoolean below defaults to true, so reading false
        // proves the flag was written as false.
        contexto.getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE).edit().putBoolean("PreferenciasCargaAzure", true).commit();

        remotos.ActualizarEstadoCarga("10", "SinProcesar", MetodosRemotos.TipoCarga.CargaVendedor, "Recepcion rechazada de forma manual");
        assertEquals("SinProcesar", servidor.estadoCarga("10"));
        // liquidacion is empty in the log because this call takes no settlement number.
        assertTrue(servidor.registro().contains("api/carga/estado vendedor=10 liquidacion= tipo=CargaVendedor estado=SinProcesar motivo=Recepcion rechazada de forma manual"));

        assertEquals(1, remotos.MarcarCargaComoFinalizada("10", 1542, MetodosRemotos.TipoCarga.CargaVendedor).resultado);
        assertEquals("Finalizado", servidor.estadoCarga("10"));
        assertFalse(contexto.getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE).getBoolean("PreferenciasCargaAzure", true));
    }

    @Test
    public void reportaLaVersionDeLaApp() throws Exception {
        AzureRESTApi.actualizarVersion(3, 10, 31, 2);
        // actualizarVersion returns before the server is reached, so the log is polled.
        esperar(() -> servidor.registro().contains("api/version vendedor=10 version=3.10.31.2"));
    }

    @Test
    public void laSubidaEnSegundoPlanMarcaLoQueLaCentralNoTieneOTomoConError() throws Exception {
        DocumentoClassTest.documentos();
        // a document the phone has as accepted, that this central never got
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado, emitido) VALUES (1, 'FAC', 'A', 1200, 0, 1)");
        assertTrue(remotos.tengoDocumentosSinSincronizar(MetodosRemotos.ModoSincronizacionDocumentos.SinSincronizar));
        // ConCFE mode finds nothing until UtilizaCFE is set true.
        assertFalse(remotos.tengoDocumentosSinSincronizar(MetodosRemotos.ModoSincronizacionDocumentos.ConCFE));
        MainScreen.UtilizaCFE = true;
        assertTrue(remotos.tengoDocumentosSinSincronizar(MetodosRemotos.ModoSincronizacionDocumentos.ConCFE));
        assertFalse(remotos.tengoDocumentosSinControlar(false));

        BackgroundSincroDocumentos sincro = BackgroundSincroDocumentos.getInstance();
        sincro.Sincronizar();
        // Sincronizar runs in the background; estoySincronizando turns false when the run ends.
        esperar(() -> !sincro.estoySincronizando());

        BackgroundSincroDocumentos.ResultadoSincroSubida resultado = sincro.ResultadoPaquetesSincroSubida;
        assertTrue(resultado.TengoDocumentosNoExisten);
        assertFalse(resultado.TengoDocumentosSinSincronizarAzure || resultado.TengoFirmasSinSincronizarAzure
                || resultado.TengoClientesSinSincronizarAzure || resultado.TengoDocumentosConErrorAzure);
        assertTrue(servidor.registro().contains("api/documentos vendedor=10 cfe=0 documentos=3 archivo=documentos-10-1.xml"));
        assertFalse(remotos.tengoDocumentosSinSincronizar(MetodosRemotos.ModoSincronizacionDocumentos.ConCFE));
        assertTrue(remotos.tengoDocumentosSinControlar(false));
        remotos.MarcarNoExistenComoRespaldados();
        // The one missing document is reported as empresa|correlativo|serie|numero.
        assertTrue(servidor.registro().contains("api/documentos/respaldados vendedor=10 documentos=1|FAC|A|1200"));

        // documents of a settlement the central no longer has open come back with an error
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO movcaja(empresa, correlativo, serie, numero) VALUES (1, 'CAJ', 'A', 16)");
        // 1541 is not the settlement 1542 the central has open, so the movement comes back with an
        // error and its sync row gets estado 1.
        resultado = sincro.SincronizarDocumentos("10", 1541, true, m -> {});
        assertTrue(resultado.TengoDocumentosConErrorAzure);
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM documentossincronizados WHERE correlativo = 'CAJ' AND estado = 1"));
    }

    @Test
    public void laSincronizacionDeEnvioYRecepcionAvisaSuProgresoYTermina() throws Exception {
        DocumentoClassTest.documentos();
        List<String> progreso = new ArrayList<>();
        List<MensajeWS> finales = new ArrayList<>();
        ListenerProcesoSincroBajada listener = new ListenerProcesoSincroBajada() {
            public void TareasPostEjecucionSincroBajada(MensajeWS resultadoasync) {
                finales.add(resultadoasync);
            }

            public void NotificarProgresoSincro(String mensaje) {
                progreso.add(mensaje);
            }
        };
        BackgroundSincronizacionBajada bajada = BackgroundSincronizacionBajada.getInstance();

        // An empty string means the task was started.
        assertEquals("", bajada.IniciarTareaSincronizacionBajadaMovil("10", 1542, true, listener));
        esperar(() -> finales.size() == 1);
        assertTrue(bajada.TareaSincronizacionTermino());
        assertEquals(1, finales.get(0).resultado);
        // Progress messages arrive in this order, and the final result arrives once.
        assertEquals(List.of("Enviando documentos a la central...", "Consultando los documentos de la central..."), progreso);
        assertTrue(servidor.registro().contains("api/documentos vendedor=10 cfe=0 documentos=3 archivo=documentos-10-1.xml"));

        // not controlled: what the central has is sent again
        assertEquals("", bajada.IniciarTareaSincronizacionBajadaMovil("10", 1542, false, listener));
        esperar(() -> finales.size() == 2);
        // The second run sends two documents as file 2.
        assertTrue(servidor.registro().contains("api/documentos vendedor=10 cfe=0 documentos=2 archivo=documentos-10-2.xml"));
    }
}
