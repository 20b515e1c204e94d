/*
 * Runs TareaDescargaAsync in each of its modes against the server returned by
 * MetodosRemotosTest.conectar and checks what comes back. The cases are a full load, the offer to
 * generate one when none is pending, an update request for an old app and a stock-only refresh.
 * Further tests cover the half-hourly stock alarm and the database backup upload. The test class
 * is itself the task's listener, so progress texts and final results collect in progreso and
 * respuestas, and recibir returns the newest result.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.ListenerProgresoRecepcionCarga;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.TareaDescargaAsync;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.TareaDescargaAsync.TareaRecepcionCargaEjecutar;
import com.renrafen.app.altocontrolmovil.Respaldo.GeneracionRespaldoYEnvioAsincrono;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.StockWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.stock.ServicioAlarmaDescargaStock.ControladorTrabajosDescargaStock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class TareaDescargaAsyncTest implements ListenerProgresoRecepcionCarga {

    private final Context contexto = RuntimeEnvironment.getApplication();
    private final File paquete = new File(Environment.getExternalStorageDirectory(), "renrafen/PaqueteCargaCOMP.xml");
    /**
     * Filled by ActualizarMensajeProgreso in the order the task reports progress.
     */
    private final List<String> progreso = new ArrayList<>();
    /**
     * One entry per finished task, added by TareasPostEjecucionCarga.
     */
    private final List<MensajeWS> respuestas = new ArrayList<>();
    private ServidorCentral servidor;

    @Override
    public void ActualizarMensajeProgreso(String mensaje) {
        progreso.add(mensaje);
    }

    @Override
    public void TareasPostEjecucionCarga(MensajeWS resultadoasync) {
        respuestas.add(resultadoasync);
    }

    @Before
    public void iniciar() throws Exception {
        servidor = MetodosRemotosTest.conectar();
    }

    @After
    public void detener() {
        // Restores usaWSAzure and versionName, which some tests change, for the next test.
        servidor.detener();
        MainScreen.usaWSAzure = false;
        MainScreen.versionName = BuildConfig.VERSION_NAME;
    }

    private MensajeWS recibir(TareaRecepcionCargaEjecutar modo) throws Exception {
        // get blocks until the background work ends, and idling the main looper then delivers the
        // post-execution callback that adds the result.
        new TareaDescargaAsync(this).execute(modo).get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the callback the processing flag must be clear again.
        assertFalse(RecepcionCargaAzure.getInstancia().getProcesandoBaseEnRecepcionCarga());
        return respuestas.get(respuestas.size() - 1);
    }

    private static long saldo() {
        // A100's balance, read with the counting helper the document tests use.
        return DocumentoClassTest.contar("SELECT saldo FROM articulos WHERE codigo = 'A100'");
    }

    @Test
    public void recibeLaCargaYSinCargaOfreceGenerarla() throws Exception {
        // Cleared first so the non-null check below proves this reception filled it.
        BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida = null;
        MensajeWS carga = recibir(TareaRecepcionCargaEjecutar.CargaAzureMovilPrimeraVez);
        assertTrue(carga instanceof CargaWS);
        assertEquals(1, carga.resultado);
        assertEquals("", RecepcionCargaAzure.getInstancia().getRespuestaBajadaCarga());
        assertNotNull(BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida);
        assertTrue(progreso.contains("Descargando carga..."));
        // The reception records a true flag in the "ErrorCargaAzure" preferences.
        assertTrue(contexto.getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE).getBoolean("PreferenciasCargaAzure", false));
        // the package is the one MiDescargaAsincrona applies
        MainScreen.ventanaActual = contexto;
        // Applying the downloaded package loads the server's sample clients, three of them.
        MiDescargaAsincrona.getInstance(resultado -> {}).execute().get();
        assertEquals(3, DocumentoClassTest.contar("SELECT COUNT(*) FROM clientes"));
        Prueba.conectar(servidor); // the load reloaded the settings

        // delete returns true only if the package was there, which proves the first reception
        // saved it.
        assertTrue(paquete.delete());
        CargaWS sinCarga = (CargaWS) recibir(TareaRecepcionCargaEjecutar.CargaAzureMovilPrimeraVez);
        assertEquals(0, sinCarga.resultado);
        assertTrue(sinCarga.GeneraCarga());
        // With no pending load the server answers resultado 0 and offers to generate one, and no
        // file is written.
        assertEquals("No hay una carga pendiente para el vendedor 10 (Descargado)", sinCarga.mensaje);
        assertFalse(paquete.exists());

        // The generate mode asks the server for a new load, sending the app's version, and the
        // package written contains a clientesxruta element.
        assertEquals(1, recibir(TareaRecepcionCargaEjecutar.CargaAzureMovilGenerarCarga).resultado);
        assertTrue(servidor.registro().contains("api/carga/generar vendedor=10 version=3.10.31.2"));
        assertTrue(new String(Files.readAllBytes(paquete.toPath()), StandardCharsets.UTF_8).contains("<clientesxruta>"));
    }

    @Test
    public void unaAppMasViejaQueLaCargaDebeActualizarse() throws Exception {
        // Older than the load's version, so the reception returns a VersionWS pointing at the
        // server's update route instead of a package.
        MainScreen.versionName = "3.9.0.0";
        paquete.delete();
        VersionWS version = (VersionWS) recibir(TareaRecepcionCargaEjecutar.CargaAzureMovilPrimeraVez);
        assertEquals(1, version.resultado);
        assertEquals(servidor.direccion() + "/actualizacion/3.10.31.2", version.URLApk);
        assertEquals("3.10.31.2", MetodosRemotos.getInstancia().VersionActualizar(version));
        assertFalse(paquete.exists());
    }

    @Test
    public void soloStockActualizaElStockSinSubirDocumentos() throws Exception {
        // A100 starts with a balance of 5, so the change to 240 shows the stock was applied.
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO articulos(codigo, descripcion, saldo) VALUES ('A100', 'Agua mineral 2L', 5)");
        StockWS stock = (StockWS) recibir(TareaRecepcionCargaEjecutar.CargaAzureMovilRecepcionStock);
        assertEquals(1, stock.resultado);
        assertEquals("Stock actualizado.", stock.mensaje);
        assertEquals(240, saldo());
        assertEquals(List.of("Recibiendo stock..."), progreso);
        // The server's whole log is a login and one stock call, so no documents were uploaded.
        assertEquals(List.of("api/login usuario=vendedor10", "api/carga/stock vendedor=10"), servidor.registro());
    }

    @Test
    public void laAlarmaDeStockSeProgramaYAlSonarActualizaElStock() throws Exception {
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO vendedor(codigo, empresa, deposito) VALUES ('10', 1, 1)");
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO articulos(codigo, saldo) VALUES ('A100', 5)");
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE));

        // Configured while usaWSAzure is on, which schedules one repeating alarm every half hour.
        ControladorTrabajosDescargaStock.ConfigurarServicioAlarmaDescargaStock(contexto, "10", getDB.getInstance().getAndroidApp());
        assertEquals(1, alarmas.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarmas.getScheduledAlarms().get(0).getIntervalMs());
        alarmas.fireAlarm(alarmas.getScheduledAlarms().get(0));
        // The stock update is awaited by polling until the balance reaches 240.
        MetodosRemotosTest.esperar(() -> saldo() == 240);

        MainScreen.usaWSAzure = false;
        // Reconfiguring with usaWSAzure off cancels the alarm, leaving none scheduled.
        ControladorTrabajosDescargaStock.ConfigurarServicioAlarmaDescargaStock(contexto, "10", getDB.getInstance().getAndroidApp());
        assertEquals(0, alarmas.getScheduledAlarms().size());
    }

    @Test
    public void elRespaldoDeLaBaseLlegaALaCentral() throws Exception {
        List<Boolean> resultados = new ArrayList<>();
        // The listener collects the single result, which must be true.
        GeneracionRespaldoYEnvioAsincrono.getInstancia("", "", resultados::add).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), resultados);
        long bytes = new File(Environment.getExternalStorageDirectory(), "renrafen/RespaldoCarga.db").length();
        assertTrue(bytes > 0);
        // The server logs the same byte count as the backup file left on external storage.
        assertTrue(servidor.registro().contains("api/respaldo vendedor=10 archivo=respaldo-10.db bytes=" + bytes));
    }
}
