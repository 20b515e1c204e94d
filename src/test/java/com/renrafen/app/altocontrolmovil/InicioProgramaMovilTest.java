/*
 * Exercises InicioProgramaMovil under Robolectric, running the main looper by hand after each
 * action. Each test seeds data: muestra reuses ClienteFichaTest's sample load, and
 * DocumentoClassTest.documentos adds documents. When a server is needed, conServidor starts a
 * ServidorCentral and saves its address in the "RenraFenMovil" preferences before the activity
 * opens. The test then drives the screen through list taps, context and option items, key events
 * and dialog buttons. Results are read back through aviso, which returns the newest toast or
 * dialog message, and abierta, which returns the next started screen or link. Both remember what
 * they already returned, so each check sees only the latest effect. preparar and cerrar reset the
 * static flags and the sync list that MainScreen and InfoSincroBase keep between tests.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorCentral;

/**
 * The main screen as the app starts it: what the other screens' tests don't cover (the list, the
 * load, the menus' routing and refusals, sync, visit banner, sync panel, scan, exit).
 */
@RunWith(RobolectricTestRunner.class)
public class InicioProgramaMovilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase base = getDB.getInstance().getAndroidApp();
    private ServidorCentral servidor;
    private InicioProgramaMovil pantalla;
    /**
     * The number of toasts aviso has already reported.
     */
    private int avisosVistos;
    /**
     * The last dialog aviso saw, so the same dialog is not reported twice.
     */
    private Dialog dialogoVisto;

    @Before
    public void preparar() {
        // Set before any activity is built and cleared in cerrar. filtraPorRutaBuscaYOrdena needs
        // the spinner's setSelection to reach the activity.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // These statics outlive a test, so a sync flag or sync entries left by an earlier test are
        // cleared first.
        MainScreen.ejecutosincro = false;
        InfoSincroBase.getListaElementosSincro().clear();
        // The phone is on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void cerrar() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // servidor is only set by conServidor, so tests that never start one skip this.
        if (servidor != null) servidor.detener();
        // Static fields outlive the test, so each is put back to its default here.
        InfoSincroBase.callback = null;
        InfoSincroBase.getListaElementosSincro().clear();
        MainScreen.usaWSAzure = false;
        MainScreen.doc_envioautomatico = false;
    }

    /** The sample load of seller 10, as ClienteFichaTest puts it. */
    private void muestra(String... sql) throws Exception {
        // cargarDatosDeMuestra is an instance method, hence the throwaway ClienteFichaTest. The
        // extra statements run afterwards so they can alter the sample rows.
        new ClienteFichaTest().cargarDatosDeMuestra();
        for (String s : sql) base.execSQL(s);
    }

    /** The settings Parametros saves, pointing at the server stand-in. */
    private void conServidor(boolean azure) throws Exception {
        servidor = Prueba.servidor();
        // commit writes synchronously, so the values are stored before the activity reads them at
        // start. azure chooses between the two transports that recibirCarga is run with.
        app.getSharedPreferences("RenraFenMovil", 0).edit().putString("vendedor", "10").putString("usuario", "vendedor10")
                .putString("clave", "clave10").putString("WsFijo", servidor.direccion()).putBoolean("usaWSAzure", azure).commit();
    }

    private InicioProgramaMovil abrir() {
        // setup takes the activity through create, start and resume. The idle then runs the work
        // it posted, so the list and footer are filled before any assertion.
        pantalla = Robolectric.buildActivity(InicioProgramaMovil.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pantalla;
    }

    private String texto(int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    private List<String> clientes() {
        ListView lista = pantalla.findViewById(R.id.list);
        List<String> codigos = new ArrayList<>();
        // Each list item is a HashMap whose "codeId" is the client code. The order returned is
        // what the ordering checks compare.
        for (int i = 0; i < lista.getCount(); i++) codigos.add(((HashMap<?, ?>) lista.getItemAtPosition(i)).get("codeId").toString());
        return codigos;
    }

    private void tocar(int fila) {
        ListView lista = pantalla.findViewById(R.id.list);
        // performItemClick needs a row view, so the adapter builds one for that position; the
        // position also serves as the id.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
    }

    /** The context menu of a view (of a list row when fila >= 0), filled as the app does. */
    private Menu contexto(int vista, int fila) {
        MenuContextual menu = new MenuContextual();
        // A negative fila passes no menu info, as for a header view. Otherwise the position goes
        // in as both the position and the id of an AdapterContextMenuInfo with no target view.
        pantalla.onCreateContextMenu(menu, pantalla.findViewById(vista), fila < 0 ? null : new AdapterView.AdapterContextMenuInfo(null, fila, fila));
        return menu;
    }

    private void elegir(int vista, int item) {
        // Used for the column headers' sort items and for the menu of R.id.mono.
        pantalla.onContextItemSelected(contexto(vista, -1).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A context item of the client's row, else the options item; the client is selected first. */
    private void item(int id, int fila) {
        // Tapping first sets the selected client before the item runs. An id that is not in the
        // row's context menu is clicked in the options menu instead.
        tocar(fila);
        MenuItem contextual = contexto(R.id.list, fila).findItem(id);
        if (contextual != null) pantalla.onContextItemSelected(contextual);
        else shadowOf(pantalla).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toast or dialog message shown since the last call, or null. */
    private String aviso() {
        String aviso = null;
        // Only a toast newer than the last count is read. A new dialog then takes precedence over
        // it, and a dialog without a message view yields "".
        if (shadowOf(app).getShownToasts().size() > avisosVistos) aviso = ShadowToast.getTextOfLatestToast();
        avisosVistos = shadowOf(app).getShownToasts().size();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo != dialogoVisto) {
            TextView mensaje = dialogo.findViewById(android.R.id.message);
            aviso = mensaje == null ? "" : mensaje.getText().toString();
        }
        dialogoVisto = dialogo;
        return aviso;
    }

    private void esperarDialogo(String mensaje) throws InterruptedException {
        // The dialog comes from work on other threads, so esperar polls with the main looper
        // running. The aviso call afterwards marks this dialog as seen, so the next aviso does not
        // return it again.
        MetodosRemotosTest.esperar(() -> {
            Dialog dialogo = ShadowDialog.getLatestDialog();
            TextView texto = dialogo == null ? null : dialogo.findViewById(android.R.id.message);
            return texto != null && mensaje.equals(texto.getText().toString());
        });
        aviso();
    }

    private void responder(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen or link started since the last call, with the extras that pick what it shows. */
    private String abierta() {
        // getNextStartedActivity consumes the intent, so each start is reported only once. An
        // intent without a component is reported by its data URI.
        Intent intent = shadowOf(pantalla).getNextStartedActivity();
        if (intent == null) return null;
        if (intent.getComponent() == null) return intent.getDataString();
        // Only the simple class name is kept, followed by the values of whichever listed extras
        // are present, in this fixed order. For example, tipo and clienteFiltro give
        // "ExploraDocumentos Emitidos 120-1".
        StringBuilder texto = new StringBuilder(intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        for (String extra : new String[]{"tipo", "Accion", "Cliente", "codigocliente", "codigo", "clienteInforme", "clienteFiltro",
                "empresa", "correlativo", "serie", "numero"}) {
            if (intent.hasExtra(extra)) texto.append(' ').append(intent.getStringExtra(extra));
        }
        return texto.toString();
    }

    @Test
    public void abreConVersionVendedorYLiquidacion() throws Exception {
        abrir();
        // With nothing loaded, the footer shows "No Cargado".
        assertEquals("No Cargado", texto(R.id.footerDoc));
        assertEquals("Lógico " + BuildConfig.VERSION_NAME, texto(R.id.versionLogico));
        // the automatic sync is scheduled at the start
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
        assertEquals(ServicioSincronizacionAutomatica.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
        // After the sample load, reopening shows the seller and settlement 1542 in the footer and
        // counts three clients.
        muestra();
        abrir();
        assertEquals("V:Juan Pérez-1542", texto(R.id.footerDoc));
        assertEquals("Clientes:3", texto(R.id.client));
    }

    /**
     * Shared by both load tests. The menu item asks first, the positive answer starts the
     * download, and the success dialog arrives from background work, hence esperarDialogo.
     * Afterwards the list holds the three sample clients and the route spinner has three entries.
     */
    private void recibirCarga(boolean azure) throws Exception {
        conServidor(azure);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abrir();
        shadowOf(pantalla).clickMenuItem(R.id.Cli_RecibeCarga);
        assertEquals(app.getString(R.string.recibir_carga), aviso());
        responder(AlertDialog.BUTTON_POSITIVE);
        esperarDialogo("La descarga se realizó con éxito");
        assertEquals("V:Juan Pérez-1542", texto(R.id.footerDoc));
        assertEquals(List.of("120-1", "121-1", "122-1"), clientes());
        assertEquals(3, ((Spinner) pantalla.findViewById(R.id.spiner1)).getCount());
    }

    @Test
    public void recibeLaCargaPorLineaDeComandos() throws Exception {
        recibirCarga(false);
        // The command-line route logs a confirmation call, while the REST route leaves the load
        // state "Finalizado" on the server.
        assertTrue(servidor.registro().contains("ConfirmarDescargaPaquete vendedor=10"));
    }

    @Test
    public void recibeLaCargaPorLaApiRest() throws Exception {
        recibirCarga(true);
        assertEquals("Finalizado", servidor.estadoCarga("10"));
    }

    @Test
    public void filtraPorRutaBuscaYOrdena() throws Exception {
        // These statements give the clients route orders 1 (121-1), 2 (122-1) and 3 (120-1), and
        // give 122-1 an address that sorts between the others.
        muestra("INSERT INTO clientesxruta VALUES ('122-1', 1, 2)", "UPDATE clientesxruta SET orden = 3 WHERE cliente = '120-1'",
                "UPDATE clientesxruta SET orden = 1 WHERE cliente = '121-1'", "UPDATE clientes SET direccion = 'Avenida Brasil 10' WHERE codigo = '122-1'");
        abrir();
        ((Spinner) pantalla.findViewById(R.id.spiner1)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("121-1", "122-1", "120-1"), clientes());
        ((EditText) pantalla.findViewById(R.id.SearchEdit)).setText("pepe");
        assertEquals(List.of("121-1"), clientes());
        assertEquals("Clientes:1", texto(R.id.client));
        // Notas of a client without notes leaves the search as it was.
        item(R.id.cm_notas, 0);
        assertEquals(List.of("121-1"), clientes());
        // Each sort item comes from a header view's context menu: by name, by address, and by
        // visit, which brings back the route order.
        elegir(R.id.list_heading2, R.id.ord_cli_nombre);
        assertEquals(List.of("120-1", "121-1", "122-1"), clientes());
        elegir(R.id.list_heading5, R.id.ord_cli_direccion);
        assertEquals(List.of("120-1", "122-1", "121-1"), clientes());
        elegir(R.id.list_heading0, R.id.ord_cli_visita);
        assertEquals(List.of("121-1", "122-1", "120-1"), clientes());
    }

    @Test
    public void elClienteElegidoMuestraSaldoUltimaVentaTelefonoYRut() throws Exception {
        muestra();
        abrir();
        tocar(0);
        // 120-1 carries its debts per currency, each followed by a space.
        assertEquals("Saldo: $1,500.5 U$S200 ", texto(R.id.cli_saldo));
        assertEquals("Ultima venta: 28/11/2026", texto(R.id.cli_ultimaventa));
        assertEquals("Telefono: 099123456", texto(R.id.cli_telefono));
        assertEquals("RUT: 211234560018", texto(R.id.cli_rut));
        tocar(1);
        assertEquals("Saldo: 0", texto(R.id.cli_saldo));
        assertEquals("Ultima venta: no tiene", texto(R.id.cli_ultimaventa));
        assertEquals("C.I.: 34567890", texto(R.id.cli_rut));
        tocar(2);
        // 122-1 has only cheques, so the currency part is empty, which explains the double space.
        assertEquals("Saldo:  Cheques sin cobrar: 3,200 ", texto(R.id.cli_saldo));
        // A debt in the cheques' currency is totalled apart from them.
        base.execSQL("INSERT INTO factxcliente (cliente, deuda, ccd, moneda) VALUES ('122-1', 100, 1, 1)");
        tocar(2);
        assertEquals("Saldo: $100  Cheques sin cobrar: 3,200 ", texto(R.id.cli_saldo));
    }

    @Test
    public void losItemsAbrenSuPantalla() throws Exception {
        // The coordinates let the navigation item build its geo link.
        muestra("UPDATE clientes SET latitud = '-34.9', longitud = '-56.1' WHERE codigo = '120-1'");
        abrir();
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/59899123456"));
        // A resolvable activity for the chat intent lets the message item open its link instead of
        // reporting that no app is installed.
        ResolveInfo mensajeria = new ResolveInfo();
        mensajeria.activityInfo = new ActivityInfo();
        mensajeria.activityInfo.applicationInfo = new ApplicationInfo();
        mensajeria.activityInfo.packageName = mensajeria.activityInfo.applicationInfo.packageName = "com.mensajeria";
        mensajeria.activityInfo.name = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(chat, mensajeria);
        // Each pair holds an item's resource id name and what abierta must report. The row at
        // position 0 is 120-1.
        String[][] casos = {
                {"Cli_Explorador", "ExploraDocumentos Pendientes"}, {"Cli_ExploraEmi", "ExploraDocumentos Emitidos"},
                {"Cli_ExploraCh", "ExploraDocumentos Cheques"}, {"Cli_MnuMovCaja", "MovCaja"}, {"Cli_MnuMovStock", "MovimientoStock"},
                {"Cli_MnuParametros", "Parametros"}, {"Cli_Modifica", "ClienteFicha modificar 120-1"},
                {"Cli_Mapa", "MapsActivity ubicar 120-1"}, {"Cli_VerMapa", "MapsActivity mostrar 120-1"},
                {"Cli_NaevgarEnMapa", "geo:-34.9,-56.1?q=-34.9,-56.1 (Almacén El Sol)"},
                {"venta", "ProductList 120-1"}, {"cobranza", "Pago 120-1"}, {"cm_cheque", "Cheque 120-1"}, {"visita", "Visitas 120-1"},
                {"cm_informacion", "ClientesInformacionAdicional 120-1"}, {"cm_notas", "NotasExplorador 120-1"},
                {"cm_informes", "InformeExplorador Cliente 120-1"}, {"cm_doc_a_firmar", "ExploraDocumentos Emitidos 120-1"},
                {"cm_enviar_mensaje", "https://wa.me/59899123456"}};
        for (String[] caso : casos) {
            // Ids are looked up by name at runtime because the table holds names. Every item must
            // open exactly its screen and show no toast or dialog.
            item(app.getResources().getIdentifier(caso[0], "id", app.getPackageName()), 0);
            assertEquals(caso[0], caso[1], abierta());
            assertNull(caso[0], aviso());
        }
        elegir(R.id.mono, R.id.Cli_MnuParametros);
        assertEquals("Parametros", abierta());
    }

    @Test
    public void losDemasItemsAvisanNieganOPreguntan() throws Exception {
        muestra();
        abrir();
        // Each case holds optional SQL to run first, the item id, the row it is used on, and the
        // expected message. The cases share one screen and run in order, so deletions stay in
        // effect for later cases. For example, after permisos is emptied, cobranza on row 0 says
        // "Sin permisos...".
        Object[][] casos = {
                {null, R.id.cm_informacion, 1, "El cliente seleccionado no contiene información adicional"},
                {null, R.id.cm_notas, 1, "El cliente seleccionado no contiene notas"},
                {null, R.id.cm_enviar_mensaje, 1, "El cliente no tiene un número correcto cargado"},
                {null, R.id.cm_enviar_mensaje, 0, "No se encontró Whatsapp instalado"},
                {null, R.id.venta, 2, "El cliente no posee permisos para facturar a casa central"},
                {null, R.id.cobranza, 2, "Usted no posee permisos para ver la deuda del cliente seleccionado."},
                {null, R.id.Cli_NaevgarEnMapa, 0, "El cliente no tiene cargada su ubicación"},
                {null, R.id.Cli_RecibeStock, 0, app.getString(R.string.recibir_carga_stock)},
                {null, R.id.Cli_DescargaDirecta, 0, "¿Generar descarga directa?"},
                {"DELETE FROM tiposvisita", R.id.iniciarVisita, 0, "No es posible iniciar la visita, no se tienen configuradas tipos de visitas temporizadas."},
                {"DELETE FROM documentos", R.id.cm_cheque, 0, "No es posible ingresar cheques, no tiene configurado este tipo de documento"},
                {null, R.id.Cli_MnuMovStock, 0, "No hay documentos precargados, no es posible la acción!."},
                {null, R.id.Cli_MnuMovCaja, 0, "No hay documentos precargados, no es posible la acción"},
                {"DELETE FROM rubroscaja", R.id.Cli_MnuMovCaja, 0, "No hay rubros precargados, no es posible la acción"},
                {"DELETE FROM permisos", R.id.cm_informes, 0, "No tiene permitido ver informes!"},
                {null, R.id.cobranza, 0, "Sin permisos..."},
                {null, R.id.Cli_Modifica, 0, "Sin permisos, no es posible la acción!."},
                {null, R.id.Cli_Mapa, 0, "Usted no posee permisos para modificar clientes."},
                {"INSERT INTO permisos VALUES ('SoloEmitePendientes', 1)", R.id.venta, 0, "Usted no posee permisos para crear nuevos documentos."}};
        for (Object[] caso : casos) {
            if (caso[0] != null) {
                base.execSQL((String) caso[0]);
                // Reloads the screen so the changed rows are seen.
                pantalla.actualizaVentana();
            }
            item((Integer) caso[1], (Integer) caso[2]);
            assertEquals(caso[3], aviso());
            // No refused or questioned item may start a screen.
            assertNull((String) caso[3], abierta());
        }
    }

    @Test
    public void elNumeroDeGuiaSeEditaEnSuDialogo() throws Exception {
        // The stored guide number must appear in the dialog, and the positive button writes the
        // edited value back.
        muestra("INSERT INTO parametros VALUES ('NumeroGuia', 'G-1')");
        abrir();
        shadowOf(pantalla).clickMenuItem(R.id.Cli_NumeroGuia);
        EditText valor = ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogValor);
        assertEquals("G-1", valor.getText().toString());
        valor.setText("G-2");
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("G-2", getDB.getInstance().doScalar("SELECT valor FROM parametros WHERE nombre = 'NumeroGuia'"));
    }

    @Test
    public void sincronizaYFuerzaLaSincronizacion() throws Exception {
        conServidor(false);
        DocumentoClassTest.documentos();
        abrir();
        shadowOf(pantalla).clickMenuItem(R.id.Cli_Recibe);
        assertEquals("Sincronización finalizada.", aviso());
        // With the flag off, the first sync goes through the command-line route and sends the
        // three documents as file 1.
        assertTrue(servidor.registro().contains("EnviarDocumentos vendedor=10 cfe=0 documentos=3 archivo=documentos-10-1.xml"));
        // The flag is static and read at the time of the call, so the forced sync, after its
        // question, goes over the REST API and sends two documents as file 2.
        MainScreen.usaWSAzure = true;
        shadowOf(pantalla).clickMenuItem(R.id.Cli_SincroForzada);
        assertEquals("Se volverán a sincronizar y controlar todos los documentos.\n¿Desea continuar?", aviso());
        responder(AlertDialog.BUTTON_POSITIVE);
        esperarDialogo("Sincronización finalizada.");
        assertTrue(servidor.registro().contains("api/documentos vendedor=10 cfe=0 documentos=2 archivo=documentos-10-2.xml"));
    }

    @Test
    public void elCartelDeVisitaCuentaElTiempo() throws Exception {
        muestra();
        abrir();
        assertEquals(View.GONE, pantalla.findViewById(R.id.notificacionVisita).getVisibility());
        // Starting a visit on row 2 shows the banner and hides the start item in another row's
        // menu.
        item(R.id.iniciarVisita, 2);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.notificacionVisita).getVisibility());
        assertFalse(contexto(R.id.list, 0).findItem(R.id.iniciarVisita).isVisible());
        // the visit began 1:02:05 ago; each second the banner shows the time since then
        pantalla.inicioFinVisita.fechaInicio = new Date(System.currentTimeMillis() - 3725000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The client name is cut after 14 characters and ends in "...".
        assertEquals("Supermercado O...", texto(R.id.lvVisitaProcesoCliente));
        assertEquals("01:02:05", texto(R.id.lvVisitaProcesoTiempo));
        pantalla.inicioFinVisita.fechaInicio = new Date(System.currentTimeMillis() - 3726000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("01:02:06", texto(R.id.lvVisitaProcesoTiempo));
    }

    @Test
    public void elPanelDeSincronizacionListaLosPendientes() throws Exception {
        // The preference is set before the screen opens, so the sync panel lists the three pending
        // documents. cerrar resets the static MainScreen.doc_envioautomatico afterwards.
        app.getSharedPreferences("RenraFenMovil", 0).edit().putBoolean("doc_envioautomatico", true).commit();
        DocumentoClassTest.documentos();
        abrir();
        assertEquals("3 elementos en sincronización", texto(R.id.textoResumenInfoSincronizacion));
        assertEquals(3, ((ViewGroup) pantalla.findViewById(R.id.contenedorInfoSincronizacion)).getChildCount());
        pantalla.findViewById(R.id.cabeceraInfoSincronizacion).performClick();
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.scrollInfoSincronizacion).getVisibility());
    }

    private void escanear(String codigo) {
        // Types the code as key events from the virtual keyboard map, then Enter closes the read,
        // as a scanner acting as a keyboard would.
        for (KeyEvent evento : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(codigo.toCharArray())) {
            pantalla.dispatchKeyEvent(evento);
        }
        pantalla.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void laLecturaDeUnaFacturaEnModo3AbreSuControl() throws Exception {
        // Read against the mask, "001FACA01201" splits into 001, FAC, A and 01201, which opens the
        // control of document 1 FAC A 1201.
        muestra("UPDATE vendedor SET modoventa = 3", "INSERT INTO parametros VALUES ('MascaraDocumento', 'EEECCCSNNNNN')");
        DocumentoClassTest.documentos();
        abrir();
        escanear("001FACA01201");
        assertEquals("ControlDocumento 1 FAC A 1201", abierta());
        escanear("001FACA01202");
        assertEquals("Documento no encontrado", aviso());
        // A code whose company part is not all digits is also reported as not found.
        escanear("0A1FACA01201");
        assertEquals("Documento no encontrado", aviso());
        // With the seller as supervisor, the same code opens SupervisarCajas instead.
        base.execSQL("UPDATE vendedor SET essupervisor = 1");
        pantalla.actualizaVentana();
        escanear("001FACA01201");
        assertEquals("SupervisarCajas 1 FAC A 1201", abierta());
    }

    @Test
    public void atrasPreguntaAntesDeSalir() throws Exception {
        DocumentoClassTest.documentos();
        abrir();
        pantalla.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // documentos leaves unsynced documents, so Back warns about them before asking to exit;
        // the positive answer finishes the activity.
        assertEquals("Tiene documentos sin sincronizar\n" + app.getString(R.string.salir_programa), aviso());
        responder(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pantalla.isFinishing());
    }

    /** A context menu the activity fills (RoboMenu with a header). */
    private class MenuContextual extends RoboMenu implements ContextMenu {
        /**
         * RoboMenu lacks ContextMenu's header methods, so the overrides below are no-ops that
         * return this, so that chained calls keep working.
         */
        MenuContextual() {
            super(app);
        }

        public ContextMenu setHeaderTitle(int titleRes) { return this; }

        public ContextMenu setHeaderTitle(CharSequence title) { return this; }

        public ContextMenu setHeaderIcon(int iconRes) { return this; }

        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }

        public ContextMenu setHeaderView(View view) { return this; }

        public void clearHeader() { }
    }
}
