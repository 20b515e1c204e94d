/*
 * Runs the app's main client-list screen. It loads the seller and settlement footer, a route
 * filter and the client list from the local SQLite database, narrows the list as the user types,
 * and shows the chosen client's balance, last sale and contact data. Options and context menus
 * open sales, payments, visits, cheques, reports and maps, and start document syncs and load
 * receptions, either on the remote path (MainScreen.usaWSAzure) or through
 * LineaComandosCargaDescarga. A load reception runs in TareaDescargaAsync, reports to
 * TareasPostEjecucionCarga and ends in MiDescargaAsincrona, whose callback rebuilds the screen.
 * Much state is shared through static fields of MainScreen, and two Handler loops refresh a visit
 * clock each second and a sync panel every ten seconds until onDestroy removes them.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrafen.app.altocontrolmovil.CFE.FacturaElectronica;
import com.renrafen.app.altocontrolmovil.Componentes.MaxHeightScrollView;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.MapsActivity;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Conecciones.Ubicacion;
import com.renrafen.app.altocontrolmovil.Configuraciones.DocumentoConfiguracion;
import com.renrafen.app.altocontrolmovil.ControlDeBultos.ControlCajas;
import com.renrafen.app.altocontrolmovil.ControlDeBultos.ControlDocumento;
import com.renrafen.app.altocontrolmovil.ControlDeBultos.SupervisarCajas;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.ListenerProgresoRecepcionCarga;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.TareaDescargaAsync;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.WorkerImagenes;
import com.renrafen.app.altocontrolmovil.ParametrosGenerales.ParametroItem;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Respaldo.GeneracionRespaldoYEnvioAsincrono;
import com.renrafen.app.altocontrolmovil.SincroControl.INotificarSincro;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroCheque;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroCliente;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroDocumento;
import com.renrafen.app.altocontrolmovil.Singletons.MetodosCompartidos;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Ubicacion.Reiniciador;
import com.renrafen.app.altocontrolmovil.Ubicacion.ServicioUbicacion;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.AzureRESTApi;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincronizacionBajada;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.StockWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ListenerProcesoSincroBajada;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ManejadorRespuesta;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.MovimientoStock;
import com.renrafen.app.altocontrolmovil.stock.ServicioAlarmaDescargaStock.ControladorTrabajosDescargaStock;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The same instance receives list taps, view clicks (which open a context menu), load-reception
 * progress and results, down-sync progress and results, and sync-status notices, so each listener
 * interface is implemented here rather than in separate objects.
 */
public class InicioProgramaMovil extends Activity implements
		AdapterView.OnItemClickListener, OnClickListener, ListenerProgresoRecepcionCarga, ListenerProcesoSincroBajada, INotificarSincro {
    TextView tvInicioFinVisitaCliente;
	TextView cl_saldo;
	TextView cl_uv;
	TextView cl_tel;
	TextView cl_rut;
	TextView versionLogico;
	/**
	 * Backs listView; it holds the currently filtered rows, and MainScreen.selectedPosition is an
	 * index into it, not into originalValues.
	 */
	CustomListViewAdapter adapter;
	/**
	 * Characters collected since the last Enter, appended one key at a time in dispatchKeyEvent
	 * and parsed as a document barcode when Enter arrives.
	 */
	String codigoBarra_recibido = "";
	/**
	 * Layout of a scanned document code: runs of E, C, S and N mark where the company,
	 * correlativo, serie and number sit. Empty means no mask, and an Enter scan then only shows an
	 * error.
	 */
	String mascaraDocumento = "";
	ImageView Icono;
	/**
	 * Route spinner entries: index 0 is TODAS, the rest are "codigo-descripcion" strings whose
	 * leading code becomes rutaactual.
	 */
	String[] filtrorutaspinner;
	/**
	 * General parameter recibirCarga read in onCreate; a Valor of 1 asks for a load reception at
	 * start-up, and it is set back to 0 once a load is started.
	 */
	ParametroItem parametroRecibirCarga;
    /**
     * Outputs of PaseControlResultadoSincronizacionSubida: whether the load may go ahead now, and
     * whether a backup must be uploaded before applying it.
     */
    private boolean ResultadoSincroSubida;
    private boolean DeboSubirRespaldo ;

	/**
	 * True only until onCreate finishes its setup; onResume reloads the client list only once it
	 * is false.
	 */
	private Boolean primerCarga = true;


    /**
     * Shared progress dialog for the async tasks, created on demand by
     * ActualizarMensajeProcesoAsincrono and set back to null by EliminarVentanaProgreso so the
     * next task gets a new one.
     */
    private ProgressDialog VentanaProgresoTareas;

	/**
	 * The single load-reception task; IniciarTareaAsyncCarga will not start another until this is
	 * null or FINISHED.
	 */
	private AsyncTask<TareaDescargaAsync.TareaRecepcionCargaEjecutar, String, MensajeWS> TareaAsyncRecepcionCarga;

	/**
	 * Request codes matched in onRequestPermissionsResult to resume the phone-data read or the
	 * stock load once the user answers.
	 */
	public final static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 42069;
	public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 69420;


	/**
	 * Route code chosen in the spinner; 0 means every route, and also switches cargarListaClientes
	 * to its query ordered by name.
	 */
	int rutaactual = 0;
	/**
	 * ORDER BY expression for a route-filtered list, concatenated into the SQL; in this class it
	 * is only assigned fixed column names from the sort menu.
	 */
	String ordenclientes = "r.orden ";

	EditText search;
	ListView listView;
	Spinner selectDaySpinner;
    /**
     * Row view last highlighted by onItemClick; set to null whenever the list is reloaded or
     * refiltered, because the rows are rebuilt.
     */
    View selectedView;
	TextView orden_Visita;
	TextView orden_Nombre;
	TextView orden_Direccion;
	ImageButton imagenCliente;

	MenuItem contextItemAFirmar;
	MenuItem contextItemAControlar;
	MenuItem contextItemASupervisar;

	/**
	 * originalValues keeps every row of the last query, so the search filter can rebuild the
	 * visible list from it without querying again.
	 */
	ArrayList<HashMap<String, Object>> searchResults;
	ArrayList<HashMap<String, Object>> originalValues;
	
	 LayoutInflater inflater;

	/**
	 * Sync-panel polling loop, started and stopped by iniciarDetenerInfoSincronizacion.
	 */
	private Handler mHandlerSincro = new Handler();
	private Runnable mUpdateSincro = new Runnable() {
		@Override
		public void run() {

			// Works on a copy of the shared status map. When the map is empty it is seeded from
			// documents, clients and cheques before drawing, so the panel has content before any
			// sync notice arrives; otherwise the map is drawn as it stands.
			ArrayList<InfoSincroBase> elementos = new ArrayList<>(InfoSincroBase.getListaElementosSincro().values());

			if (elementos.size() == 0) {

				ArrayList<InfoSincroDocumento> elementosDocumento = InfoSincroDocumento.CargarElementos();
				elementosDocumento.forEach(ele -> elementos.add(ele));

				ArrayList<InfoSincroCliente> elementosCliente = InfoSincroCliente.CargarElementos();
				elementosCliente.forEach(ele -> elementos.add(ele));

				ArrayList<InfoSincroCheque> elementosCheque = InfoSincroCheque.CargarElementos();
				elementosCheque.forEach(ele -> elementos.add(ele));

				InfoSincroBase.agregarSetearElementoSincroLista(elementos);
			}

			actualizarInfoSincronizacion();

			// Reposts itself every 10 s, so the loop runs until removeCallbacksAndMessages is
			// called on this handler.
			mHandlerSincro.postDelayed(this, 10000L);
		}
	};

	/**
	 * Visit clock: mUpdate redraws the elapsed time of the visit in progress.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			Date fechaHoraActual = new Date();
			// Elapsed whole seconds since the visit started; Math.abs keeps the value positive if
			// the device clock is behind the start. For 3725 s this gives 1 h, 2 min and 5 s.
			long segundosTotales = Math.abs(inicioFinVisita.fechaInicio.getTime() - fechaHoraActual.getTime()) / 1000;
			int segundos = (int) segundosTotales % 60;
			int minutos = (int) (segundosTotales / 60) % 60;
			// The hour count is also taken modulo 60, so it wraps after 59 hours.
			int horas = (int) (segundosTotales / 60 / 60) % 60;

			String textoHoras = "";
			// Each field is zero-padded to two digits, so 3725 s shows as 01:02:05.
			if (horas < 10) {
				textoHoras = "0" + horas;
			} else {
				textoHoras = String.valueOf(horas);
			}
			String textoMinutos = "";
			if (minutos < 10) {
				textoMinutos = "0" + minutos;
			} else {
				textoMinutos = String.valueOf(minutos);
			}
			String textoSegundos = "";
			if (segundos < 10) {
				textoSegundos = "0" + segundos;
			} else {
				textoSegundos = String.valueOf(segundos);
			}

			String nombreDeCliente;
			// Names longer than 15 characters are cut to the first 14 plus "...", so a
			// 20-character name shows as 17 characters.
			if (nombreClienteVisita.length() > 15) {
				nombreDeCliente = nombreClienteVisita.substring(0, 14) + "...";
			} else {
				nombreDeCliente = nombreClienteVisita;
			}

			tvInicioFinVisitaTiempo.setText(textoHoras + ":" + textoMinutos + ":" + textoSegundos);
			tvInicioFinVisitaCliente.setText(nombreDeCliente);

			// Runs again a second later; iniciarDetenerInicioFinVisita and onDestroy remove it.
			mHandler.postDelayed(mUpdate, 1000);
		}
	};
	TextView tvInicioFinVisitaTiempo;

	RelativeLayout layoutVisita;
	private MaxHeightScrollView scrollInfoSincronizacion;
	private LinearLayout infoSincronizacionBarraLay;
	private View infoSincronizacionBarra;
	private TextView iconoExpandirInfoSincronizacion;
	private TextView textoResumenInfoSincronizacion;
	private View cabeceraInfoSincronizacion;
	private LinearLayout contenedorInfoSincronizacion;

	/**
	 * Whether the sync detail list is open; only expandirContraerDatosSincro flips it, keeping the
	 * arrow and the scroll view's visibility in step.
	 */
	private boolean infoSincronizacionExpandida = false;
	String nombreClienteVisita;

	ArrayList<InfoSincroBase> informacionElementosSincro;

	/**
	 * Visit in progress or null; drives the visit banner, the clock and whether the context menu
	 * offers starting a visit.
	 */
	VisitaClass.InicioFinVisita inicioFinVisita;

	/**
	 * Builds the screen and runs the start-up checks in order: database load, layout and
	 * listeners, version record, first list load, certificate check, a pending load request,
	 * tracking, automatic sync, phone data, and an offer to retry an unfinished remote load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// ventanaActual points at this activity before load runs.
		MainScreen main = new MainScreen();
		MainScreen.ventanaActual = this;
		try {

			// Clears the flag that makes onResume and actualizaVentana skip reloading, in case an
			// earlier reception left it set; a failed load is only printed and the screen is still
			// built.
			RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);
			main.load();

		} catch (Exception e) {

			e.printStackTrace();
		}

		// Window features must be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.main);

		cl_saldo = findViewById(R.id.cli_saldo);
		cl_uv = findViewById(R.id.cli_ultimaventa);
		cl_tel = findViewById(R.id.cli_telefono);
		cl_rut = findViewById(R.id.cli_rut);
		imagenCliente = findViewById(R.id.addMember);
		 versionLogico = findViewById(R.id.versionLogico);

		contextItemAFirmar = findViewById(R.id.cm_doc_a_firmar);
		contextItemAControlar = findViewById(R.id.cm_doc_a_controlar);
		contextItemASupervisar = findViewById(R.id.cm_doc_a_supervisar);

		infoSincronizacionBarraLay = findViewById(R.id.infoSincronizacionBarraLay);
		infoSincronizacionBarra = findViewById(R.id.infoSincronizacionBarra);
		textoResumenInfoSincronizacion = findViewById(R.id.textoResumenInfoSincronizacion);
		iconoExpandirInfoSincronizacion = findViewById(R.id.iconoExpandirInfoSincronizacion);
		contenedorInfoSincronizacion = findViewById(R.id.contenedorInfoSincronizacion);

		// touchSlop is the platform distance in pixels a finger may move and still count as a tap.
		final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		scrollInfoSincronizacion = findViewById(R.id.scrollInfoSincronizacion);
		// Caps the open sync list at 100 dp, converted to pixels for this screen.
		scrollInfoSincronizacion.setMaxHeight(convertirDpAPixeles(100));
		// Tells a tap from a scroll: a tap toggles the panel, a drag beyond touchSlop in either
		// direction does not. Every branch returns false so the scroll view still receives the
		// gesture and scrolls.
		scrollInfoSincronizacion.setOnTouchListener(new View.OnTouchListener() {
			private float inicioX;
			private float inicioY;
			private boolean huboDesplazamiento;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						inicioX = event.getX();
						inicioY = event.getY();
						huboDesplazamiento = false;
						return false;

					case MotionEvent.ACTION_MOVE:
						float diferenciaX = Math.abs(event.getX() - inicioX);
						float diferenciaY = Math.abs(event.getY() - inicioY);
						if (diferenciaX > touchSlop || diferenciaY > touchSlop) {
							huboDesplazamiento = true;
						}
						return false;

					case MotionEvent.ACTION_UP:
						if (!huboDesplazamiento) {
							expandirContraerDatosSincro();
						}
						return false;

					// A cancelled gesture is marked as moved so it can never count as a tap.
					case MotionEvent.ACTION_CANCEL:
						huboDesplazamiento = true;
						return false;
				}
				return false;
			}
		});

		cabeceraInfoSincronizacion = findViewById(R.id.cabeceraInfoSincronizacion);
		cabeceraInfoSincronizacion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expandirContraerDatosSincro();
			}
		});

		tvInicioFinVisitaCliente = findViewById(R.id.lvVisitaProcesoCliente);
		tvInicioFinVisitaTiempo = findViewById(R.id.lvVisitaProcesoTiempo);
		layoutVisita = findViewById(R.id.notificacionVisita);
		// Any touch on the visit banner opens Visitas in finish mode for the visit in progress;
		// returning false leaves the event to other handlers.
		layoutVisita.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {

				Intent finalizarvisita = new Intent();
				finalizarvisita.setClass(InicioProgramaMovil.this, Visitas.class);
				finalizarvisita.putExtra("username", nombreClienteVisita);
				finalizarvisita.putExtra("codigocliente", inicioFinVisita.cliente);
				finalizarvisita.putExtra("finalizavisita", true);
				startActivity(finalizarvisita);

				return false;
			}
		});

        try {
            // Records installs and updates: when the version stored in preferences differs from
            // the installed one, the new name is saved and an info line is logged, an empty stored
            // value meaning a first install.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String nombreVersion = pinfo.versionName;
            MainScreen.versionName = nombreVersion;

            versionLogico.setText("Lógico "
                    + MainScreen.versionName.trim());

			String versionActual = ObtenerVersionAPK();

			if (!versionActual.equalsIgnoreCase(nombreVersion)){

				GuardarVersionAPK(nombreVersion);

				String mensajeGuardarAPK = "";

				if ("".equalsIgnoreCase(versionActual)){
					mensajeGuardarAPK = "Instala version " + nombreVersion;
				} else{
					mensajeGuardarAPK = "Actualiza version: " + versionActual + " -> "+ nombreVersion;
				}

				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info,
						(MainScreen.vendedor == null ? "1" : MainScreen.vendedor),
						MainScreen.numeroliquidacion,
						mensajeGuardarAPK);
			}

        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the version label is left blank.
            versionLogico.setText("");
            e.printStackTrace();
        }

		// primerCarga is cleared before the first actualizaVentana so later resumes reload the
		// list; selection starts at the first row with no client chosen.
		primerCarga = false;
		MainScreen.selectedPosition = 0;

		MainScreen.ClienteComodin = "";

		actualizaVentana();

		// With electronic invoicing on and permission to issue, each company's certificate is
		// checked and all failures are listed in one dialog, one line per company number.
		if (MainScreen.UtilizaCFE && Permisos.Companion.getPermiteEmitido()) {

			FacturaElectronica facturaElectronica = new FacturaElectronica();
			Map<Integer, String> certificadosConError = facturaElectronica.verificarCertificados();

			if (!certificadosConError.isEmpty()) {
				StringBuilder mensajeError = new StringBuilder("Ocurrió un error en las siguientes empresas: \n"); // Mensaje general
				for (Map.Entry<Integer, String> entry : certificadosConError.entrySet()) {
					mensajeError.append(" Empresa ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
				}

				// Mostrar todas las empresas en un solo AlertDialog
				new AlertDialog.Builder(MainScreen.ventanaActual)
						.setMessage(mensajeError.toString())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
		}

		// A stored recibirCarga of 1 is consumed: it is set to 0 and saved before the full load
		// starts, so the request triggers one reception.
		parametroRecibirCarga = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga");

		if (parametroRecibirCarga.Valor.equalsIgnoreCase("1")){

			parametroRecibirCarga.Valor = "0";
			MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(parametroRecibirCarga);
			controlesAntesDeProcesarCarga(true);
		}

		// The document mask is taken only when the parameter is non-empty, leaving
		// mascaraDocumento empty otherwise.
		ParametrosGenerales.ParametroItem parametroMascaraDocumento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MascaraDocumento");
		if (!parametroMascaraDocumento.Valor.equalsIgnoreCase("")){
			mascaraDocumento = parametroMascaraDocumento.Valor;
		}

		// The tracking type is set from permissions before automatic sync starts and before the
		// phone-state request.
		startStopTracking();
		iniciarSincroAutomatica();

		// Phone data is read now if READ_PHONE_STATE is already granted, otherwise after the user
		// answers in onRequestPermissionsResult.
		int tengoPermisoDatosTelefono = ContextCompat.checkSelfPermission( this, android.Manifest.permission.READ_PHONE_STATE);

        if (tengoPermisoDatosTelefono != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
        else
        {
        	cargarDatosTelefono();
        }

		// On the remote path a stored flag marks a load that did not finish; it is cleared before
		// asking, so the question appears once, and Aceptar starts a full load.
		if (MainScreen.usaWSAzure){
			boolean ultimaCargaNoFinalizo = obtenerUltimaCargaAzureSinFinalizar();

			if (ultimaCargaNoFinalizo){

				setearUltimaCargaAzureSinFinalizar(false);

				AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
				dialogo.setMessage("La última carga no finalizó correctamente.\n" +
						"¿Desea obtener una nueva carga?");
				dialogo.setCancelable(false);
				dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {

						controlesAntesDeProcesarCarga(true);
					}
				});
				dialogo.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
					}
				});
				dialogo.show();
			}
		}


	}


	/**
	 * Refreshes on every return to the screen: reports the app version, closes the sync panel,
	 * reloads clients, runs a pending document sync, sets tracking, the visit banner and the sync
	 * panel, starts a background sync when documents are pending, schedules the stock alarm and
	 * reapplies the search text.
	 */
	@Override
	public void onResume() {
		super.onResume();

		cargarVersionMovil();

		// Se contrae la información de sincronización si estaba expandida

		if (infoSincronizacionExpandida){
			expandirContraerDatosSincro();
		}

		// mira si venis de recibir carga para no cargar clientes que puede demorar y ya se carga en procesar alta de recepcion de carga
		if (RecepcionCargaAzure.getInstancia().getProcesandoBaseEnRecepcionCarga()) {
			// Tracking, the visit banner, the sync panel, the alarm and the search refresh below
			// are all skipped in that case as well.
			return;
		}
		
		// onCreate has already cleared primerCarga, so this reload runs on every resume that gets
		// this far.
		if (!primerCarga) {

			cargarListaClientes();

			// The sync is skipped once right after a client is created, and that flag is cleared
			// below.
			if (!MainScreen.CreaNuevoCliente) {

				MainScreen.ventanaActual = this;

				if (MainScreen.ejecutosincro){

					// On the remote path the sync runs in the background; otherwise
					// DocumentoClass.sincronizar runs it and the window is rebuilt when it returns
					// true.
					if (MainScreen.usaWSAzure){

						BackgroundSincroDocumentos.getInstance().Sincronizar();

					} else {

						if (DocumentoClass.sincronizar(true, MainScreen.CFE_Logico, true, this)){
							actualizaVentana();
						}
					}

				}
			}

			MainScreen.CreaNuevoCliente = false;
		}

		//Inicia la consulta de ubicacion del vendedor
		if (Ubicacion.TipoInstanciaCoordenadas.NoManda != ServicioUbicacion.Companion.getTipoServicio()) {
			// Any tracking type other than NoManda keeps the location service running while the
			// screen is shown.
			iniciarRastreo();
		}
		else {
			detenerRastreo();
		}

		iniciarDetenerInicioFinVisita();

		iniciarDetenerInfoSincronizacion();

		try {

			// A background sync starts only when none is running and there is work: unsent
			// documents first, and only if none, documents not yet controlled. With automatic
			// sending the unsent check uses SinSincronizar mode, otherwise ConCFE; a failure in
			// the check is ignored.
			if (!BackgroundSincroDocumentos.getInstance().estoySincronizando()) {

				MetodosRemotos.ModoSincronizacionDocumentos modoConsulta = MainScreen.doc_envioautomatico ? MetodosRemotos.ModoSincronizacionDocumentos.SinSincronizar :
						MetodosRemotos.ModoSincronizacionDocumentos.ConCFE;

				boolean tengoDocumentosSinSincronizar = MetodosRemotos.getInstancia().tengoDocumentosSinSincronizar(modoConsulta);

				boolean tengoDocumentosSinControlar =  false;

				// se verifica si hay documentos sin controlar
				if (!tengoDocumentosSinSincronizar){

					tengoDocumentosSinControlar = MetodosRemotos.getInstancia().tengoDocumentosSinControlar(false);
				}

				if (tengoDocumentosSinSincronizar || tengoDocumentosSinControlar){

					Log.i("grode sincro", "envia sincro por retomar ventana");

					BackgroundSincroDocumentos.getInstance().Sincronizar();
				}

			} else {

				Log.i("grode sincro", "omite porque ya estamos sincro");
			}

		} catch (Exception e) {
		}


		// configura el servicio de alarma para la descarga de stock
		ControladorTrabajosDescargaStock.ConfigurarServicioAlarmaDescargaStock(Logico.getAppContext(),
				MainScreen.vendedor,
				getDB.getInstance().getAndroidApp());
		
		// Setting the text to itself fires the TextWatcher, which refilters the list just reloaded
		// by cargarListaClientes with the current search; the cursor then goes to the end.
		search.requestFocus();
		search.setText(search.getText());
		search.setSelection(search.getText().length());
	}

	private void cargarVersionMovil() {
		int[] datosMandar = new int[]{0, 0, 0, 0};

		try {

			String[] partesMovil = MainScreen.versionName.split("\\.");

			for (int i = 0; i < partesMovil.length && i < datosMandar.length; i++) {
				datosMandar[i] = Integer.parseInt(partesMovil[i]);
			}
		} catch (Exception ignored) {}


		AzureRESTApi.actualizarVersion(datosMandar[0],datosMandar[1],datosMandar[2], datosMandar[3]);
	}


	/**
	 * Logs device data for the seller and stores a device id in MainScreen.IDDELDISPOSITIVO. A
	 * null id leaves the previous value in place.
	 */
	private void cargarDatosTelefono() {
		ManejadorRegistros.GenerarDatosMovil(MainScreen.s_vend, getApplicationContext());

		// obtiene el id del dispositivo
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String deviceId;
			// From Android 10 (Q) the telephony device id is not available to ordinary apps, so
			// the ANDROID_ID setting is used there instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				deviceId = tm.getDeviceId();
			}

			if (deviceId != null) {
				MainScreen.IDDELDISPOSITIVO = deviceId;
			}
		}

	}

	/**
	 * Loads the codes of the billing unit and the base unit into MainScreen. Each lookup is
	 * wrapped in IFNULL, so the query always returns one row, with '1' when no unit carries the
	 * flag; any error leaves the previous values.
	 */
	private void cargarUnidadFacturacion() {
		try {

			String consultaSQL = "SELECT IFNULL( (SELECT Codigo FROM unidadmedida WHERE EsFacturacion = 1) ,'1') AS CodigoBase ";

			Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(consultaSQL, null);

			if (cursor.moveToNext()) {
				MainScreen.unidadFacturacion = cursor.getString(cursor.getColumnIndex("CodigoBase"));
			}
			cursor.close();

			// CARGA LA UNIDAD BASE
			consultaSQL = "SELECT IFNULL( (SELECT Codigo FROM unidadmedida WHERE EsBase = 1) ,'1') AS CodigoBase ";

			cursor = getDB.getInstance().getAndroidApp().rawQuery(consultaSQL, null);

			if (cursor.moveToNext()) {
				MainScreen.unidadBase = cursor.getString(cursor.getColumnIndex("CodigoBase"));
			}
			cursor.close();
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * Each flag is set the first time this instance asks, so the permission request and the GPS
	 * prompt appear at most once per instance even though iniciarRastreo runs on every resume.
	 */
	private boolean pediPermisoGPS;
	private boolean pediPrenderGPS;
	/**
	 * Starts the location service for the current tracking type. Without permission it asks once
	 * and returns; a GPS that is off is prompted once but does not stop the start.
	 */
	private void iniciarRastreo(){
		Ubicacion ub = Ubicacion.getInstancia(ServicioUbicacion.Companion.getTipoServicio());

		if (!ub.tengoPermiso(this)){
			if (!pediPermisoGPS)
			{
				pediPermisoGPS = true;
				Ubicacion.solicitarPermisos(this, this);
			}
			return;
		}

		if (!ub.gpsActivo() && !pediPrenderGPS){
			pediPrenderGPS = true;
			Ubicacion.solicitarEncenderGPS(this);
		}

		// si el servicio no estaba corriendo lo prende
		if (!estaMiServicioCorriendo(ServicioUbicacion.class)){

			// The service is started by broadcast: first an implicit IniciarServicioUbicacion
			// intent that also reaches stopped packages, then, if the service is still not listed,
			// the same action sent explicitly to Reiniciador.
			Intent intent = new Intent();
			intent.setAction("IniciarServicioUbicacion");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(intent);

			if(!estaMiServicioCorriendo(ServicioUbicacion.class)) {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("IniciarServicioUbicacion");
				intentBroadcast.setClass(this, Reiniciador.class);
				sendBroadcast(intentBroadcast );
			}
		}

	}

	/**
	 * Sends the stop broadcast only when the service is listed as running, so the repeated calls
	 * from onPause and onStop send nothing once it has stopped.
	 */
	private void detenerRastreo(){
		// si el servicio esta corriendo lo apaga
		if (estaMiServicioCorriendo(ServicioUbicacion.class)){
			Intent intent = new Intent();
			intent.setAction("DetenerServicioUbicacion");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(intent);
		}
	}

	/**
	 * Schedules ServicioSincronizacionAutomatica with a repeating RTC_WAKEUP alarm that starts now
	 * and fires every 20000 ms (20 s); nothing is scheduled while the service is already running.
	 * The configured frequency reaches the service through a static field.
	 */
	private void iniciarSincroAutomatica() {
		if (estaMiServicioCorriendo(ServicioSincronizacionAutomatica.class)) {
			return;
		}

		Intent intentServicio = new Intent(MainScreen.ventanaActual, ServicioSincronizacionAutomatica.class);
		// The same intent and request code 0 identify the same PendingIntent each time, so
		// setRepeating replaces an earlier alarm for it rather than adding one.
		PendingIntent pIntent = PendingIntent.getService(MainScreen.ventanaActual, 0, intentServicio, 0);

		AlarmManager alarma = (AlarmManager) MainScreen.ventanaActual.getSystemService(Context.ALARM_SERVICE);
		Calendar calendario = Calendar.getInstance();
		calendario.setTimeInMillis(System.currentTimeMillis());

		ServicioSincronizacionAutomatica.frecuencia = MainScreen.milisegundosSincroAutomatica;

		alarma.setRepeating(AlarmManager.RTC_WAKEUP, calendario.getTimeInMillis(),
				20000,
				pIntent);
	}

	/**
	 * Resumes the action that needed each permission when the first requested permission was
	 * granted; a denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
			// permiso de ubicacion
			case Ubicacion.SOLICITUD_PERMISOS:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					iniciarRastreo();
				}
				return;

			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					cargarDatosTelefono();
				}

				return;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The write permission was requested from the load menu; on grant
					// controlesAntesDeProcesarCarga runs with false, the stock-only variant.
					controlesAntesDeProcesarCarga(false);
				}

				return;
	    }
	}


	/**
	 * Only the answer to the GPS-on request is handled; result code 1 restarts tracking and any
	 * other code leaves it stopped.
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        super.onActivityResult(requestCode, resultCode, data);          
        switch(requestCode) 
        { 
            // resultado de la solicitud de encender el GPS
            case(Ubicacion.SOLICITUD_ENCENDER_GPS): {
				if (resultCode == 1)
				{
					iniciarRastreo();
				}
			}break;


        } 
    }
	
	/**
	 * Recomputes the action code of the selected client and stores it in its row as accionId, then
	 * redraws the list.
	 */
	private void actualizaClienteSeleccionado() {

			if ((listView.getCount()) > 0 && (MainScreen.selectedPosition >=0) ) {


			    //actualizo Accion
                String codigoCliente = adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();
                // Gives 0 with nothing recorded, 1 with invoices but no payments, 2 with only a
                // visit, 3 with payments and no invoice (visits or not), 4 with invoices and
                // payments.
                String q = "SELECT (CASE WHEN fa.empresa IS NULL THEN " +
                        "(CASE WHEN pa.cliente IS NULL THEN(CASE WHEN vi.cliente IS NULL THEN 0 ELSE 2 END) ELSE 3 END) " +
                        "ELSE (CASE WHEN pa.cliente IS NULL THEN 1 ELSE 4 END) " +
                        "END)accion " +
                        "FROM clientes cl " +
                        "LEFT JOIN facturas fa ON fa.cliente = cl.codigo " +
                        "LEFT JOIN pagos pa ON pa.cliente = cl.codigo " +
                        "LEFT JOIN visitas vi ON vi.cliente = cl.codigo " +
                        "WHERE cl.codigo = ?";
                Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(q, new String[]{codigoCliente});
                cursor.moveToFirst();
                int accionCliente = Integer.parseInt(cursor.getString(0));
                // A 1 becomes 0 when the client's invoice count equals the count of its invoices
                // having a documentossincronizados row with estado 0; the compiled statement
                // returns that comparison as 1 or 0.
                if (accionCliente == 1) {
                    q = "SELECT (SELECT count(*) FROM facturas WHERE cliente = ?) = (SELECT count(*) FROM documentossincronizados ds " +
                        "JOIN facturas fa ON fa.empresa = ds.empresa AND fa.correlativo = ds.correlativo AND fa.serie = ds.serie AND fa.numero = ds.numero " +
                        "WHERE fa.cliente = ? AND ds.estado = 0) AS resultado";
                    SQLiteStatement statement = getDB.getInstance().getAndroidApp().compileStatement(q);
                    statement.bindString(1, codigoCliente);
                    statement.bindString(2, codigoCliente);
                    int resultadoComparacion = (int) statement.simpleQueryForLong();
                    if (resultadoComparacion == 1) {
                        accionCliente = 0;
                    }
                }
                adapter.getItem(MainScreen.selectedPosition).put("accionId", accionCliente);

				adapter.notifyDataSetChanged();

				cursor.close();
			}

	}

    /**
     * Fills the detail strip for the row at MainScreen.selectedPosition: balance, last sale date,
     * phone and tax id. Does nothing on an empty list.
     */
    private void cargarClienteDetalle(){
        if ((listView.getCount()) > 0 && (MainScreen.selectedPosition >=0) ) {

            HashMap clienteSeleccionado = adapter.getItem(MainScreen.selectedPosition);

            // The debt is totalled per currency symbol, and uncashed cheques (ccd 4) apart from it,
            // under their own label.
            String consultaSQL = "SELECT " +
                    "   SUM(fac.deuda) AS deuda, " +
                    "   CASE fac.ccd WHEN 4 THEN ' Cheques sin cobrar: ' ELSE mo.simbolo END AS simbolo " +
                    "FROM " +
                    "   factxcliente fac " +
                    "       JOIN monedas mo ON fac.moneda = mo.codigo " +
                    "WHERE " +
                    "   fac.cliente = ? " +
                    "GROUP BY " +
                    "   mo.simbolo, fac.ccd = 4 ";

            Cursor resultado = getDB.getInstance().getAndroidApp().rawQuery(consultaSQL,
                    new String[]{clienteSeleccionado.get("codeId").toString().trim()});

            // Every result row is appended as symbol and amount, so a client owing in two
            // currencies plus uncashed cheques gets three amounts on one line; no rows show
            // "Saldo: 0".
            if (resultado != null && resultado.getCount() > 0) {
                String mensajeSaldo = "Saldo: ";
                while(resultado.moveToNext()) {
                    String simbolo = resultado.getString(resultado.getColumnIndex("simbolo"));
                    String importe = String.valueOf(resultado.getDouble(resultado.getColumnIndex("deuda")));
                    // At most two decimals with grouping: 1234567.891 shows as 1,234,567.89 in the
                    // default locale's separators, and 12.0 as 12.
                    DecimalFormat df = new DecimalFormat("###,###,###.##");
                    mensajeSaldo = mensajeSaldo + simbolo + df.format(Double.parseDouble(importe)) + " ";
                }
                cl_saldo.setText(mensajeSaldo);
            }
            else
            {
                cl_saldo.setText("Saldo: 0");
            }
            resultado.close();

            // Dates are stored as MM/dd/yyyy; fechaString rebuilds them as yyyyMMdd so the
            // descending text sort puts the latest sale first, which is then shown as dd/MM/yyyy.
            String q = "SELECT fecha, SUBSTR(fecha,7)||SUBSTR(fecha,1,2)||SUBSTR(fecha,4,2) fechaString FROM ultimaventa WHERE cliente = ?"
                    + " ORDER BY fechaString DESC";
            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(q,
                    new String[]{clienteSeleccionado.get("codeId").toString()});

            String fecha = null;

            if (cursor.moveToFirst()) {
                try {

                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");

                    fecha = cursor.getString(cursor
                            .getColumnIndex("fecha"));
                    Date fechaFecha = inputFormat.parse(fecha);
                    fecha = outputFormat.format(fechaFecha);

                } catch (ParseException e) {
                    cl_uv.setText("Ultima venta: no tiene");
                }
                cl_uv.setText("Ultima venta: " + fecha);
            } else {
                cl_uv.setText("Ultima venta: no tiene");
            }

            cursor.close();

            cl_tel.setText("Telefono: "
                    + (clienteSeleccionado.get(
                    "phone").toString()));

            // tipoContribuyente 0 labels the id as RUT, any other value as C.I.
            int tipoContribuyente = (Integer) clienteSeleccionado.get("tipoContribuyente");

            String RutOCi = "";

            if (tipoContribuyente == 0) {
                RutOCi = "RUT: ";
            } else {
                RutOCi = "C.I.: ";
            }

            cl_rut.setText(RutOCi
                    + (clienteSeleccionado.get("rut").toString()));
        }
    }


	/**
	 * Rebuilds the whole screen from the database: configuration, footer with seller and
	 * settlement, route spinner, list headings, adapter, search filter and new-client button. Each
	 * call creates new lists and a new adapter and registers every listener again.
	 */
	public void actualizaVentana() {
		// mira si venis de recibir carga para no cargar clientes que puede demorar y ya se carga en procesar alta de recepcion de carga
		if (RecepcionCargaAzure.getInstancia().getProcesandoBaseEnRecepcionCarga()) {
			return;
		}

		MainScreen.CargarConfiguracionesIniciales(this);

		Cursor cursor = null;

		try {
				// The footer reads "V:" plus seller name and settlement number, or "No Cargado"
				// when the join finds nothing; numeroliquidacion then comes from the settlement
				// table. Any failure is only logged and keeps the previous number.
				String q = "SELECT (CASE WHEN " +
						"(SELECT 'V:'|| rtrim(v.nombre) ||'-'|| rtrim(l.numero) FROM vendedor v JOIN liquidacion l ON l.vendedor=v.codigo) " +
						"IS NULL THEN 'No Cargado' " +
						"ELSE (SELECT 'V:'|| rtrim(v.nombre) ||'-'|| rtrim(l.numero) FROM vendedor v JOIN liquidacion l ON l.vendedor=v.codigo) END)";
				cursor = getDB.getInstance().getAndroidApp().rawQuery(q, null);
				cursor.moveToFirst();
				TextView vendedornombre = findViewById(R.id.footerDoc);
				vendedornombre.setText(cursor.getString(0));

				cursor.close();

				MainScreen.CargarConfiguracionStockLineaVendedor();

				q = "SELECT numero from liquidacion";

				cursor = getDB.getInstance().getAndroidApp().rawQuery(q, null);
				cursor.moveToFirst();

				MainScreen.numeroliquidacion = cursor.getInt(0);

			} catch (Exception ex) {
				Log.i("Error en liquidacion", "Fallo la carga?");
			} finally {
				try {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		//Carga combobox de rutas
		String sqlfiltroruta = "SELECT DISTINCT trim(d.codigo) || '-' || trim(d.descripcion)ruta FROM rutas d  ";

        Cursor cursorfiltroruta = getDB.getInstance().getAndroidApp().rawQuery(sqlfiltroruta, null);

        cursorfiltroruta.moveToFirst();

        // One slot more than the routes, because index 0 holds TODAS.
        filtrorutaspinner = new String[cursorfiltroruta.getCount()+ 1];

        filtrorutaspinner[0] = "TODAS";

        if (cursorfiltroruta.moveToFirst()) {

            for (int indiceRuta = 0; indiceRuta < cursorfiltroruta.getCount(); indiceRuta++) {

                filtrorutaspinner[indiceRuta + 1] = cursorfiltroruta.getString(
	                cursorfiltroruta.getColumnIndex("ruta"));

                cursorfiltroruta.moveToNext();
            }
        }

        cursorfiltroruta.close();


        // Creo el adaptador para el combo.

        selectDaySpinner = findViewById(R.id.spiner1);

        ArrayAdapter<String> rutalistaadapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, filtrorutaspinner);

        rutalistaadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        selectDaySpinner.setAdapter(rutalistaadapter);

		//Fin del combobox de rutas.

		inflater = (LayoutInflater) this
	             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	     // spinner listener.


			selectDaySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	         // Choosing a route clears the search, moves the selection to the first row and
	         // reloads. The route code is the text before the first "-", so "12-Centro" gives 12
	         // and an entry without "-" is parsed whole; position 0 (TODAS) gives 0, every route.
	         public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {

			 	search.setText("");

			 	String Separa = "-";
			 	String Text = selectDaySpinner.getSelectedItem().toString();
			 	int SeparaPos = Text.indexOf(Separa);

			 	if (SeparaPos == -1) {
					SeparaPos = Text.length();
				}

				MainScreen.selectedPosition = 0;

	         	if (position == 0){
	         		rutaactual = 0;
				}
				else{
                    rutaactual = Integer.parseInt(Text.substring(0, SeparaPos));
                }

	     		cargarListaClientes();

	         }

	         public void onNothingSelected(AdapterView<?> arg0) {

	         }
	     });



		listView = (ListView) findViewById(R.id.list);
		registerForContextMenu(listView);
		// The icon opens the main menu as a context menu: onClick opens it on tap and
		// onCreateContextMenu picks the main menu for this view.
		registerForContextMenu(Icono = (ImageView) findViewById(R.id.mono));
		Icono.setOnClickListener(this);

		orden_Visita = (TextView) findViewById(R.id.list_heading0);
		orden_Nombre = (TextView) findViewById(R.id.list_heading2);
		orden_Direccion = (TextView) findViewById(R.id.list_heading5);

		// The three headings fall into the last branch of onCreateContextMenu, which shows the
		// sort menu.
		registerForContextMenu(orden_Visita);
		registerForContextMenu(orden_Nombre);
		registerForContextMenu(orden_Direccion);

        // Fresh lists and adapter on every rebuild; the adapter wraps searchResults and the search
        // filter draws from originalValues.
        originalValues = new ArrayList<>();
        searchResults = new ArrayList<>();
        adapter = new CustomListViewAdapter(this,
				R.layout.list_item, searchResults );


        cargarListaClientes();
		int noOfClientInList = adapter.getCount();
        String noOfclients = Integer.toString(noOfClientInList);
		TextView client = findViewById(R.id.client);
		client.setText("Clientes:" + noOfclients);

        listView.setAdapter(adapter);
		
		search = findViewById(R.id.SearchEdit);
		
		listView.setOnItemClickListener(this);
		
        listView.setTextFilterEnabled(true);
		
		/**
		 * Enabling Search Filter
		 * */
		search.addTextChangedListener(new TextWatcher() {

			// Refilters on every change. An empty trimmed text restores every row; otherwise a row
			// stays when its code, name, razon, phone, address or tax id contains the text
			// ignoring case, so "cen" keeps a client at "CENTRO 12".
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// When user changed the Text
				String searchString = search.getText().toString().trim();

				int textLength = searchString.length();

                adapter.clear();

				if (textLength == 0) {
                    searchResults.addAll(originalValues);
				} else {


                    // loop through the original values and add the matching ones
                    for (HashMap<String, Object> unCliente : originalValues) {

                    	if ((unCliente.get("codeId").toString()
								.toUpperCase().contains(searchString.toUpperCase()))
									|| (unCliente.get("name").toString()
											.toUpperCase().contains(searchString.toUpperCase()))
									|| (unCliente.get("region").toString()
											.toUpperCase().contains(searchString.toUpperCase()))
									|| (unCliente.get("phone").toString()
											.toUpperCase().contains(searchString.toUpperCase()))
									|| (unCliente.get("direction").toString()
											.toUpperCase().contains(searchString.toUpperCase()))
									|| (unCliente.get("rut").toString()
											.toUpperCase().contains(searchString.toUpperCase()))
						) {
                            adapter.add(unCliente);
						}
					}

				}

				// Rows are rebuilt, so the old highlighted view is dropped and the count label
				// shows the filtered count.
				selectedView = null;

				listView.invalidate();

				int noOfClientInList = adapter.getCount();

				String noOfclients = Integer.toString(noOfClientInList);

				TextView client = findViewById(R.id.client);
				client.setText("Clientes:" + noOfclients);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		
		

		 // Creating a client needs permission, a chosen route and a selected client. The new one
		 // is placed right after the selected client in the route order: a client at orden 7 gives
		 // Posicion 8, one not on this route gives 1. With no client selected nothing happens.
		 imagenCliente.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
			if (Permisos.Companion.getPermiteCrearCliente()){
				
				if (rutaactual == 0){
					 new AlertDialog.Builder(InicioProgramaMovil.this)
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setTitle("Nuevo cliente")
		                .setMessage("Debe seleccionar una ruta.")
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {

		                    }

		                })
		                 .show();
				}
				else {

					if (MainScreen.ClienteComodin.trim().length() > 0) {

						String SqlConsultaPosicion = "SELECT orden FROM clientesxruta WHERE cliente = ?"
								+ " AND ruta = "
								+ Integer.toString(rutaactual);

						int posicionClienteSeleccionado = 0;

						Cursor cursorPosicion = getDB.getInstance().getAndroidApp().rawQuery(SqlConsultaPosicion,
								new String[]{MainScreen.ClienteComodin.trim()});

						if (cursorPosicion.moveToFirst()) {
							posicionClienteSeleccionado = cursorPosicion.getInt(0);
						}

						cursorPosicion.close();

						Intent icliente = new Intent();
						icliente.setClass(InicioProgramaMovil.this, ClienteFicha.class);
						icliente.putExtra("Ruta", Integer.toString(rutaactual));
						icliente.putExtra("Posicion", Integer.toString(posicionClienteSeleccionado + 1));
						icliente.putExtra("Accion", "Crear");
						icliente.putExtra("Cliente", "");
						startActivity(icliente);
					}
				}
				}
				else
				{
					
					 new AlertDialog.Builder(InicioProgramaMovil.this)
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setTitle("Nuevo cliente")
		                .setMessage("No posee permisos, no es posible la acción!.")
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    }
		                })
		                 .show();
					
				}
			}
		});
		
        
	}

	/**
	 * Matches the class name against the running services. From Android 8 getRunningServices lists
	 * only the caller's own services, which are the only ones checked here.
	 */
	private boolean estaMiServicioCorriendo(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

    /**
     * Clearing the search first refilters the old rows, then the list is queried again with the
     * new order.
     */
    void cambiarOrden(){
        search.setText("");
        cargarListaClientes();
    }

	/**
	 * Fills originalValues and the adapter with one map per client on the chosen route, or on any
	 * route when rutaactual is 0. DISTINCT collapses the repeated rows that the joins produce for
	 * several invoices, visits or payments, and a client on several routes appears once in the
	 * all-routes list.
	 */
	private void cargarListaClientes() {

		Cursor cursor;

		String comandoPro = "";


		// With every route the order is always by name; ordenclientes is used only for a single
		// route.
		if (rutaactual == 0) {
				comandoPro = "SELECT DISTINCT codigo, nombre, razon, direccion, telefono, tipocontribuyentecfe," +
						"(CASE WHEN fa.empresa IS NULL THEN " +
						"(CASE WHEN pa.cliente IS NULL THEN(CASE WHEN vi.cliente IS NULL THEN 0 ELSE 2 END) ELSE 3 END) " +
						"ELSE (CASE WHEN pa.cliente IS NULL THEN 1 ELSE 4 END)" +
						"END)accion, " +
						"(cl.ruc)rutcliente " +
						"FROM clientes cl " +
						"JOIN clientesxruta r ON r.cliente = cl.codigo " +
						"LEFT JOIN facturas fa ON fa.cliente = cl.codigo " +
						"LEFT JOIN visitas vi ON vi.cliente = cl.codigo " +
						"LEFT JOIN pagos pa ON pa.cliente = cl.codigo " +
						"ORDER BY cl.nombre";
		} else {
				comandoPro = "SELECT DISTINCT codigo, nombre, razon, direccion, telefono, tipocontribuyentecfe," +
						"(CASE WHEN fa.empresa IS NULL THEN " +
						"(CASE WHEN pa.cliente IS NULL THEN(CASE WHEN vi.cliente IS NULL THEN 0 ELSE 2 END) ELSE 3 END) " +
						"ELSE (CASE WHEN pa.cliente IS NULL THEN 1 ELSE 4 END)" +
						"END)accion," +
						"(cl.ruc)rutcliente " +
						"FROM clientes cl " +
						"JOIN clientesxruta r ON r.cliente = cl.codigo " +
						"LEFT JOIN facturas fa on fa.cliente = cl.codigo " +
						"LEFT JOIN visitas vi on vi.cliente = cl.codigo " +
						"LEFT JOIN pagos pa ON pa.cliente = cl.codigo " +
						"WHERE r.ruta = " + rutaactual + " ORDER BY " + ordenclientes;

		}

		cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);

		originalValues.clear();
		adapter.clear();

		// accion uses the same codes as actualizaClienteSeleccionado, including turning 1 into 0
		// when every invoice of the client has a row with estado 0, at the cost of one extra query
		// per such client.
		while (cursor.moveToNext()) {
					String accionId = cursor.getString(cursor.getColumnIndex("accion"));//Accion
					String codeId = cursor.getString(cursor
							.getColumnIndex("codigo"));//cl.codigo
					if(accionId.equalsIgnoreCase("1")){
						String comandoPrro = "SELECT (SELECT count(*) FROM facturas WHERE cliente = ?) = (SELECT count(*) FROM documentossincronizados ds " +
								"JOIN facturas fa ON fa.empresa = ds.empresa AND fa.correlativo = ds.correlativo AND fa.serie = ds.serie AND fa.numero = ds.numero " +
								"WHERE fa.cliente = ? AND ds.estado = 0) AS resultado";
						SQLiteStatement statement = getDB.getInstance().getAndroidApp().compileStatement(comandoPrro);
						statement.bindString(1, codeId);
						statement.bindString(2, codeId);
						int resultadoComparacion = (int) statement.simpleQueryForLong();
						if(resultadoComparacion == 1){
							accionId = "0";
						}
					}
					String name = cursor.getString(cursor
							.getColumnIndex("nombre"));
					String region = cursor.getString(cursor
							.getColumnIndex("razon"));
					String phone = cursor.getString(cursor
							.getColumnIndex("telefono"));
					String direction = cursor.getString(cursor
							.getColumnIndex("direccion"));
					String rut = cursor.getString(cursor
							.getColumnIndex("rutcliente"));
					int tipoContribuyente = cursor.getInt(cursor.getColumnIndex("tipocontribuyentecfe"));

					// These keys are read by the search filter, the detail strip, the context menu
					// and onItemClick.
					HashMap<String, Object> temp = new HashMap<>();
					temp.put("accionId", accionId);
					temp.put("codeId", codeId);//cl.codigo
					temp.put("name", name);
					temp.put("region", region);
					temp.put("phone", phone);
					temp.put("direction", direction);
					temp.put("rut", rut);
					temp.put("tipoContribuyente", tipoContribuyente);

					originalValues.add(temp);

					adapter.add(temp);
				}

		cursor.close();

		selectedView = null;

		listView.invalidate();

		TextView client = findViewById(R.id.client);
		// Counts every loaded row; the search filter later replaces it with the filtered count.
		client.setText("Clientes:" + originalValues.size());


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		return true;
	}
	
	/**
	 * Event: Options Menu Selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuclick(item);
		return false;
	}
	
	/**
	 * Handles the main menu both from the options menu and from the context menu of the mono icon,
	 * which reaches it through the default branch of onContextItemSelected.
	 */
	private void menuclick(MenuItem item){
		int itemId = item.getItemId();
		switch (itemId) {
		// After confirmation, logs the action and writes a discharge XML for the seller and
		// settlement through CargayDescarga, then reports the end.
		case R.id.Cli_DescargaDirecta: {

			androidx.appcompat.app.AlertDialog.Builder dialogoDD = new androidx.appcompat.app.AlertDialog.Builder(this);
			dialogoDD.setMessage("¿Generar descarga directa?");
			dialogoDD.setCancelable(false);

			dialogoDD.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogoDD, int id) {

					ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
							MainScreen.numeroliquidacion,
							"Descarga directa");

					MainScreen.pDialog = new ProgressDialog(InicioProgramaMovil.this);
					MainScreen.pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					MainScreen.pDialog.setMessage("Procesando...");
					MainScreen.pDialog.setCancelable(true);
					MainScreen.pDialog.setMax(100);

					// pDialog is prepared and ventanaActual switched to the base context before
					// the generation call.
					MainScreen.ventanaActual = getBaseContext();

					CargayDescarga cargador = new CargayDescarga();
					cargador.BasedeDatos = getDB.getInstance().getAndroidApp();
					cargador.GenerarDescargaXML(InicioProgramaMovil.this,
							MainScreen.myDbHelper, MainScreen.vendedor,
							Integer.toString(MainScreen.numeroliquidacion));

					AlertDialog alertDialog = new AlertDialog.Builder(InicioProgramaMovil.this).setMessage("Generación finalizada.")
							.setPositiveButton("OK", null).show();
				}
			});

			dialogoDD.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogoDD, int id) {
					// no hacemos nada
				}
			});

			dialogoDD.show();
		}
		break;

		case R.id.Cli_ExploraCh:

			Intent icheques = new Intent();
			icheques.setClass(this, ExploraDocumentos.class);
			icheques.putExtra("tipo","Cheques");
			startActivity(icheques);
			break;
		
		case R.id.Cli_ExploraEmi:

			Intent i = new Intent();
			i.setClass(this, ExploraDocumentos.class);
			i.putExtra("tipo","Emitidos");
			startActivity(i);
			break;
		
		case R.id.Cli_Explorador:

			Intent ipendientes = new Intent();
			ipendientes.setClass(this, ExploraDocumentos.class);
			ipendientes.putExtra("tipo","Pendientes");
			startActivity(ipendientes);
			break;		
		
		case R.id.Cli_Mapa:
		// Needs a selected client (ClienteComodin not empty) and permission to modify clients;
		// MapsActivity opens in "ubicar" mode for that client.
		if (MainScreen.ClienteComodin.trim().length() > 0) {
			 
			if (Permisos.Companion.getPermiteModificarCliente()){
				Intent imod = new Intent();
				
				imod.setClass(this, MapsActivity.class);
				imod.putExtra("Accion", "ubicar");
				imod.putExtra("Cliente", MainScreen.ClienteComodin);
				startActivity(imod);
			}
			else{
				
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("Usted no posee permisos para modificar clientes.")
						.setPositiveButton("OK", null).show();
				
			}
		}
		break;	
		case R.id.Cli_MnuMovCaja: {

			// Cash movements need at least one cash item in rubroscaja and a configured Caja
			// document type; each missing one has its own message.
			SQLiteStatement ResultadoSqlSimple= getDB.getInstance().getAndroidApp().compileStatement("select count(codigo) as countValue from rubroscaja");
			int cantidadRubros=(int) ResultadoSqlSimple.simpleQueryForLong();
			if (cantidadRubros>0){

				ArrayList<DocumentoConfiguracion> ObtenerDocumentoxTipo = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Caja);

				if (ObtenerDocumentoxTipo.size() > 0) {
					Intent icaja = new Intent();
					icaja.setClass(this, MovCaja.class);
					startActivity(icaja);
				}
				else {
					 new AlertDialog.Builder(InicioProgramaMovil.this)
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setTitle("Movimiento de Caja")
		                .setMessage("No hay documentos precargados, no es posible la acción")
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    }
		                })
		                 .show();
				}
				
			}
			else{
				

				 new AlertDialog.Builder(InicioProgramaMovil.this)
	               .setIcon(android.R.drawable.ic_dialog_alert)
	               .setTitle("Movimiento de Caja")
	               .setMessage("No hay rubros precargados, no es posible la acción")
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) 
	                   {

	                   }
	               })
	                .show();				
			}



		}
		break;
		case R.id.Cli_MnuMovStock: {


			// Uses the first configured Stock document and passes whether it is double-stock; an
			// empty idmodifica opens a new movement.
			ArrayList<DocumentoConfiguracion> ObtenerDocumentoxTipo = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);

			if (ObtenerDocumentoxTipo.size() > 0) {
				DocumentoConfiguracion unDocumentoConfiguracion = ObtenerDocumentoxTipo.get(0);

				Intent ist = new Intent();
				ist.setClass(this, MovimientoStock.class);
				ist.putExtra("esDobleStock",unDocumentoConfiguracion.esDobleStock);
				ist.putExtra("idmodifica","");
				startActivity(ist);
			}
			else {

				AlertDialog alertDialog = new AlertDialog.Builder(InicioProgramaMovil.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Movimiento de Stock").
						setMessage("No hay documentos precargados, no es posible la acción!.").
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
			}
			
		}	
		break;
		case R.id.Cli_MnuParametros:

			Intent intentParametros = new Intent();
			intentParametros.setClass(this, Parametros.class);
			startActivity(intentParametros);
			break;
		case R.id.Cli_Modifica:
		if (MainScreen.ClienteComodin.trim().length() > 0) {

			if (Permisos.Companion.getPermiteModificarCliente()){

				Intent imod = new Intent();
				imod.setClass(this, ClienteFicha.class);
				imod.putExtra("Accion", "modificar");
				imod.putExtra("Cliente", MainScreen.ClienteComodin);
				imod.putExtra("Ruta", "");
				imod.putExtra("Posicion", "");
				startActivity(imod);
			}
			else{
				 new AlertDialog.Builder(InicioProgramaMovil.this)
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setTitle("Modifica cliente")
		                .setMessage("Sin permisos, no es posible la acción!.")
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    }
		                })
		                 .show();
			}
		}
		
		break;
		case R.id.Cli_NaevgarEnMapa:

			// Needs a selected client; an empty coordinate map means no location is stored.
			if (MainScreen.ClienteComodin.trim().length() > 0) {

				HashMap<String, String> mapaDatos = ClienteClass.CoordenadasCliente(MainScreen.ClienteComodin);

				if (mapaDatos.size() > 0) {

					String latitud = mapaDatos.get("latitud");
					String longitud = mapaDatos.get("longitud");
					String nombre = mapaDatos.get("nombre");

					// "0.0" or an empty value in either coordinate counts as no location.
					if ("0.0".equalsIgnoreCase(latitud) || "0.0".equalsIgnoreCase(longitud)
							|| "".equalsIgnoreCase(latitud) || "".equalsIgnoreCase(longitud)) {

						Toast.makeText(this, "El cliente no tiene cargada su ubicación", Toast.LENGTH_SHORT).show();

					} else {

						// Builds a geo: URI with the name as label, for example
						// geo:1.5,2.5?q=1.5,2.5 (Nombre), for whatever map app handles it.
						String uriMapa = String.format("geo:%s,%s?q=%s,%s (%s)", latitud, longitud, latitud, longitud, nombre);
						Intent intentMapa = new Intent(Intent.ACTION_VIEW);
						intentMapa.setData(Uri.parse(uriMapa));
						startActivity(intentMapa);
					}

				} else {
					Toast.makeText(this, "El cliente no tiene cargada su ubicación", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.Cli_NumeroGuia: {
			// Edits the NumeroGuia parameter in a one-field dialog filled with the trimmed current
			// value; OK logs the new value and saves it after pointing
			// ParametrosGeneralesSistema.BasedeDatos at the current database.
			final ParametroItem Parametro = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("NumeroGuia");

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			LayoutInflater li = LayoutInflater.from(this);
			View promptsView = li.inflate(R.layout.inputdialog, null);

			alertDialogBuilder.setView(promptsView);



				final EditText userInput = promptsView
						.findViewById(R.id.inputDialogValor);

				userInput.setText(Parametro.Valor.trim());

				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										Parametro.Valor = userInput.getText().toString();

										ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
												MainScreen.numeroliquidacion,
												"Carga numero de guia " + Parametro.Valor);

										MainScreen.ParametrosGeneralesSistema.BasedeDatos = getDB.getInstance().getAndroidApp();
										MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(Parametro);

									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				// create alert dialog
				final AlertDialog alertDialog = alertDialogBuilder.create();

				// The keyboard is requested once the dialog is on screen, and the cursor is moved
				// to the end of the value.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);
							userInput.setSelection(userInput.length());
						}
					}
				});

				// show it
				alertDialog.show();
		}
		break;
		// On-demand document sync. It is refused with no network, no working connection, or while
		// the CFE sync task has not FINISHED.
		case R.id.Cli_Recibe:

			if (!MetodosCompartidos.getInstance().isNetworkAvailable(InicioProgramaMovil.this)) {
				mostrarMensaje("No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.");
				return;
			}

			if (!MetodosCompartidos.getInstance().verificarConeccion()) {
				mostrarMensaje("No hay conexión a internet, verifique su cobertura.");
				return;
			}

			// The task status is compared by name, so a task that is PENDING or RUNNING blocks the
			// sync.
			if (MainScreen.tareasincroCFE != null){
				if(!MainScreen.tareasincroCFE.getStatus().toString().equalsIgnoreCase("FINISHED")){
					mostrarMensaje("Se estan procesando documentos intente mas tarde");
					return;
				}
			}

			if (MainScreen.usaWSAzure){

				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
						MainScreen.numeroliquidacion,
						"Solicita sincronizacion");

				boolean estoyEnSincro = BackgroundSincroDocumentos.getInstance().estoySincronizando();

				if (estoyEnSincro) {
					mostrarMensaje("Se estan procesando documentos intente mas tarde");
					return;
				}

				// A slow connection asks first and logs the choice; both branches request a
				// controlled sync (true).
				boolean hayBuenaConexion = Connectivity.isConnectedFast(this);

				if (hayBuenaConexion){
					sincronizacionAzure(true);
				}
				else{

					AlertDialog.Builder dialogSincroLenta = new AlertDialog.Builder(this)
							.setTitle("Sincronizacion")
							.setMessage("Se detectó una conexión a internet lenta y el proceso puede demorar\n" +
									"¿Desea continuar?")
							.setPositiveButton("Si", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {

									ManejadorRespuesta.registrarErrorLocal("Sincro con conexion lenta");

									sincronizacionAzure(true);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
					dialogSincroLenta.show();
				}

			}
			else{
			    if (DocumentoClass.sincronizar(true, false, true, this)){
					actualizaVentana();
				}
			}
			break;

		case R.id.Cli_RecibeCarga:

			// File-write permission comes first: the request returns here and the grant continues
			// in onRequestPermissionsResult.
			boolean necesitoPermiso = MetodosCompartidos.getInstance().necesitoPermisosEscrituraArchivos(this);

			if (necesitoPermiso) {
				MetodosCompartidos.getInstance().solicitarPermisoEscrituraCarpeta(this, this);
				return;
			}

			if (!MetodosCompartidos.getInstance().isNetworkAvailable(InicioProgramaMovil.this)) {
				mostrarMensaje("No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.");
				if (MainScreen.usaWSAzure){
					ManejadorRespuesta.registrarErrorLocal("Sin conexion a internet");
				}
				return;
			}

			if (!MetodosCompartidos.getInstance().verificarConeccion()) {
				mostrarMensaje("No hay conexión a internet, verifique su cobertura.");
				if (MainScreen.usaWSAzure){
					ManejadorRespuesta.registrarErrorLocal("Sin conexion a internet");
				}
				return;
			}

			// Pide confirmacion para recibir la carga
			String mensajeCargar = (Connectivity.isConnectedFast(this)
					? ""
					: "Se detectó una conexión a internet lenta y el proceso puede demorar\n") + getResources().getString(R.string.recibir_carga);

			// On a slow connection the confirmation text starts with a warning line.
			AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
			dialogo.setMessage(mensajeCargar);
			dialogo.setCancelable(false);

			dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

						// Network and connection are checked again on confirmation, since the
						// dialog may have stayed open.
						if (!MetodosCompartidos.getInstance().isNetworkAvailable(InicioProgramaMovil.this)) {
							mostrarMensaje("No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.");
							if (MainScreen.usaWSAzure){
								ManejadorRespuesta.registrarErrorLocal("Sin conexion a internet");
							}
							return;
						}

						if (!MetodosCompartidos.getInstance().verificarConeccion()) {
							mostrarMensaje("No hay conexión a internet, verifique su cobertura.");
							return;
						}

						ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
								MainScreen.numeroliquidacion,
								"Recibe carga");

						// A local backup with Constantes.NombreBaseSQLRespaldo is made before any
						// sync or load.
						BaseClass respaldo = new BaseClass();
						respaldo.respaldarBase(Constantes.NombreBaseSQLRespaldo, false);

						// ErrorSincro is cleared before the sync so a failure it records can be
						// tested below.
						MainScreen.ErrorSincro = "";
						MainScreen.ejecutosincro = true;

						// With a seller loaded, the legacy path syncs documents first; the remote
						// path refuses while a sync runs and pings the server, stopping with the
						// server's message or a default one when the ping result is 0, while a
						// slow link is only logged.
						if (MainScreen.miVendedor != null) {

							if (MainScreen.tareasincroCFE != null) {
								if (!MainScreen.tareasincroCFE.getStatus().toString().equalsIgnoreCase("FINISHED")) {
									mostrarMensaje("Se están procesando documentos intente en unos minutos.");
									return;
								}
							}

							if (!MainScreen.usaWSAzure) {

								DocumentoClass.sincronizar(true, false, false, InicioProgramaMovil.this);

								if (MainScreen.ErrorSincro.isEmpty()) {
									actualizaVentana();
								}
							} else {
								boolean estoyEnSincro = BackgroundSincroDocumentos.getInstance().estoySincronizando();

								if (estoyEnSincro) {
									mostrarMensaje("Se estan procesando documentos intente mas tarde");
									return;
								}

								MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
								MensajeWS resultadoPing = metodosRemotos.Ping();

								if (resultadoPing.resultado == 0) {

									String mensajeError;

									if ("".equalsIgnoreCase(resultadoPing.mensaje)){

										mensajeError = "No se pudo conectar al servidor";

									}else{

										mensajeError = resultadoPing.mensaje;
									}

									mostrarMensaje(mensajeError);
									return;
								} else{

									boolean hayBuenaConexion = Connectivity.isConnectedFast(InicioProgramaMovil.this);
									if (!hayBuenaConexion) {
										ManejadorRespuesta.registrarErrorLocal("Carga con conexion lenta");
									}
								}
							}
						}

						dialog.dismiss();

						// The load starts only if no sync error was recorded.
						if (MainScreen.ErrorSincro.isEmpty()) {
							controlesAntesDeProcesarCarga(true);
						} else {
							mostrarMensaje("Falla al recibir carga, intente nuevamente.");
						}
					}
				});

			dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			dialogo.show();

			// This runs as soon as the dialog is shown, not after the user answers.
			actualizaVentana();
			break;
		// Stock-only load: after confirmation and the network checks it logs, makes a backup and
		// calls controlesAntesDeProcesarCarga(false).
		case R.id.Cli_RecibeStock:


            AlertDialog.Builder dialogoStock = new AlertDialog.Builder(this);
            dialogoStock.setMessage(R.string.recibir_carga_stock);
            dialogoStock.setCancelable(false);

            dialogoStock.setPositiveButton("Si", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogo, int id) {


                    if (!MetodosCompartidos.getInstance().isNetworkAvailable(InicioProgramaMovil.this)) {
                        mostrarMensaje("No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.");
                    }
                    else {


                        if (!MetodosCompartidos.getInstance().verificarConeccion()) {
                            mostrarMensaje("No hay conexión a internet, verifique su cobertura.");
                            return;
                        }

						ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
								MainScreen.numeroliquidacion,
								"Recibe carga stock");

                        BaseClass respaldo = new BaseClass();
                        respaldo.respaldarBase(Constantes.NombreBaseSQLRespaldo, false);

                        controlesAntesDeProcesarCarga(false);
                    }

                }
            });

            dialogoStock.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialogoStock.show();

			break;
		// Forced sync, in which every document is sent and controlled again; on a slow connection
		// the text opens with a warning.
		case R.id.Cli_SincroForzada:

			String mensajeMostrar = "Se volverán a sincronizar y controlar todos los documentos.";

			boolean hayBuenaConexion = Connectivity.isConnectedFast(this);
			if (!hayBuenaConexion){
				mensajeMostrar = "Se detectó una conexión a internet lenta y el proceso puede demorar\n" +
						mensajeMostrar;
			}

			mensajeMostrar = mensajeMostrar + "\n¿Desea continuar?";

			AlertDialog.Builder dialogoSincroForzada = new AlertDialog.Builder(this);
			dialogoSincroForzada.setTitle("Sincronización forzada");
			dialogoSincroForzada.setMessage(mensajeMostrar);

			dialogoSincroForzada.setPositiveButton("Si",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {

							if (!MetodosCompartidos.getInstance().isNetworkAvailable(InicioProgramaMovil.this))
							{
								mostrarMensaje("No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.");
								return;
							}

							if (!MetodosCompartidos.getInstance().verificarConeccion()) {
								mostrarMensaje("No hay conexión a internet, verifique su cobertura.");
								return;
							}

							ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
									MainScreen.numeroliquidacion,
									"Solicita sincronizacion forzada");

							// The legacy path passes false as the first argument to sincronizar;
							// the remote path asks for an uncontrolled down-sync.
							if (!MainScreen.usaWSAzure){

								if (DocumentoClass.sincronizar(false, false, true, InicioProgramaMovil.this)){
									actualizaVentana();
								}

							}else{
								sincronizacionAzure(false);
							}

						}
					});

			dialogoSincroForzada.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {

							dialog.dismiss();
						}
					});

			dialogoSincroForzada.show();

			break;
		case R.id.Cli_VerMapa:
		if (MainScreen.ClienteComodin.trim().length() > 0) {
 
			Intent imod = new Intent();
			imod.setClass(this, MapsActivity.class);
			imod.putExtra("Accion", "mostrar");
			imod.putExtra("Cliente", MainScreen.ClienteComodin);
			startActivity(imod);

		}
		break;

		default:
			
			break;
		}
	}

	/**
	 * Starts the remote down-sync for the seller and settlement, refusing while an earlier one has
	 * not finished. A non-empty return from the starter is a message for the user; progress and
	 * the end arrive through NotificarProgresoSincro and TareasPostEjecucionSincroBajada.
	 * Exceptions are ignored.
	 */
	private void sincronizacionAzure(boolean SincroControlada) {

		try {
			boolean TerminoEnSincroBajadaDePC = BackgroundSincronizacionBajada.getInstance().TareaSincronizacionTermino();
			if (!TerminoEnSincroBajadaDePC) {
				mostrarMensaje("Se está procesando una sincronización de envío y recepción con la central, intente más tarde");
				return;
			}

			String MensajeInicioTarea = BackgroundSincronizacionBajada.getInstance()
					.IniciarTareaSincronizacionBajadaMovil(MainScreen.vendedor, MainScreen.numeroliquidacion, SincroControlada, this);

			if (!"".equals(MensajeInicioTarea)) {
				mostrarMensaje(MensajeInicioTarea);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Local check done before applying a load: true as soon as any invoice, issued stock movement,
	 * payment, cash movement, cheque or visit has no matching row in documentossincronizados.
	 * Tables are queried in that order and the first hit returns.
	 */
	private boolean tengoDocumentosSinSincronizar() {

		String comandoPro = "SELECT COUNT(*) FROM facturas fa WHERE NOT exists\n" +
				"(SELECT * FROM documentossincronizados ds \n" +
				"WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)";

		SQLiteStatement resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		long simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		if (simpleQueryForLong > 0) {
			return true;
		}

		comandoPro = "SELECT COUNT(*) FROM movstock mc WHERE mc.emitido = 1 AND NOT exists\n" +
				"(SELECT * FROM documentossincronizados ds \n" +
				"WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)";

		resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		if (simpleQueryForLong > 0) {
			return true;
		}

		comandoPro = "SELECT COUNT(*) FROM pagos fa WHERE NOT exists\n" +
				"(SELECT * FROM documentossincronizados ds \n" +
				"WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)";

		resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		if (simpleQueryForLong > 0) {
			return true;
		}

		comandoPro = "SELECT COUNT(*) FROM movcaja mc WHERE NOT exists\n" +
				"(SELECT * FROM documentossincronizados ds \n" +
				"WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)";

		resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		if (simpleQueryForLong > 0) {
			return true;
		}

		comandoPro = "SELECT COUNT(*) FROM cheques c WHERE NOT exists\n" +
				"(SELECT * FROM documentossincronizados ds \n" +
				"WHERE ds.empresa = c.empresa AND ds.correlativo = c.movi AND ds.serie = c.seriemov AND ds.numero = c.numeromov)";

		resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		if (simpleQueryForLong > 0) {
			return true;
		}

		// Invoices also match on emitido and cheques through movi, seriemov and numeromov, while
		// visits only compare numero with the visit id.
		comandoPro = "SELECT COUNT(*) FROM visitas vi WHERE NOT EXISTS\n" +
				"(SELECT * FROM documentossincronizados ds WHERE ds.numero = vi.id)";

		resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		simpleQueryForLong = resultadoSqlSimple.simpleQueryForLong();

		return simpleQueryForLong > 0;
	}

	/**
	 * Shows every refusal and failure message of this screen; the title is always "Error".
	 */
	public void mostrarMensaje(String mensaje) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(mensaje);
		alertDialog.setIcon(R.drawable.cancelysincrocentral);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}


	/**
	 * Picks the menu by the view pressed: the client list gets the client menu and records the
	 * long-pressed row in MainScreen.selectedPosition, the icon gets the main menu, and any other
	 * registered view, the three headings, gets the sort menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v.getId() == R.id.list) {
			inflater.inflate(R.menu.contextmenu, menu);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			MainScreen.selectedPosition = info.position;
			menu.setHeaderTitle(adapter.getItem(MainScreen.selectedPosition).get("name").toString());

			// Starting a visit is hidden while a visit is in progress.
			if (inicioFinVisita != null) {
				MenuItem itemInciarVisita = menu.findItem(R.id.iniciarVisita);
				itemInciarVisita.setVisible(false);
			}

			// In modoVenta 3 a supervisor sees the supervise entry, anyone else the control entry,
			// and the sign entry is hidden for both.
			if(MainScreen.miVendedor != null){
				if(MainScreen.miVendedor.modoVenta == 3){

					contextItemAControlar = menu.findItem(R.id.cm_doc_a_controlar);
					contextItemAControlar.setVisible(!MainScreen.miVendedor.esSupervisor);

					contextItemASupervisar = menu.findItem(R.id.cm_doc_a_supervisar);
					contextItemASupervisar.setVisible(MainScreen.miVendedor.esSupervisor);

					contextItemAFirmar = menu.findItem(R.id.cm_doc_a_firmar);
					contextItemAFirmar.setVisible(false);
				}
			}
		} else if (v.getId() == R.id.mono) {
			menu.setHeaderTitle("Menu:");
			inflater.inflate(R.menu.main, menu);
		} else {
			menu.setHeaderTitle("Ordenar por:");
			inflater.inflate(R.menu.contextclientes, menu);
		}

	}


	/**
	 * Acts on the client at MainScreen.selectedPosition.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// A seller limited to pending documents is refused a new sale before any other check.
		if (Permisos.Companion.getPermisoSoloEmitePendientes() && item.getItemId() == R.id.venta) {
			
			new AlertDialog.Builder(this).setMessage(
					"Usted no posee permisos para crear nuevos documentos.").setPositiveButton("OK", null).show();
			
			
			return false;
		}
		
		switch (item.getItemId()) {
		// Needs a Cheque document type configured; the client's currency is passed to the cheque
		// screen.
		case R.id.cm_cheque: {

            boolean tengoConfigurado = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Cheque).size() > 0;

            if (tengoConfigurado) {

				Intent icheque = new Intent();
				icheque.setClass(this, Cheque.class);
				icheque.putExtra("username", adapter.getItem(MainScreen.selectedPosition).get("name").toString());
				icheque.putExtra("codigocliente", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
				icheque.putExtra("Moneda", ClienteClass.MonedaCliente(adapter.getItem(MainScreen.selectedPosition).get("codeId").toString()));
				startActivity(icheque);
            }
            else {
                Toast.makeText(this,"No es posible ingresar cheques, no tiene configurado este tipo de documento", Toast.LENGTH_LONG).show();
            }

            return true;
		}

		// These three share one branch: the Emitidos explorer filtered to the client, with exactly
		// one of the three flags true according to the item chosen.
		case R.id.cm_doc_a_controlar:
		case R.id.cm_doc_a_supervisar:
		case R.id.cm_doc_a_firmar:
			{
				//filtrar explorador emitidos con cliente seleccionado
				Intent intent = new Intent();
				intent.setClass(this, ExploraDocumentos.class);
				intent.putExtra("tipo", "Emitidos");
				intent.putExtra("estoyFiltrando", true);

				intent.putExtra("soloDocSinFirmar", item.getItemId() == R.id.cm_doc_a_firmar);
				intent.putExtra("soloDocSinControlar", item.getItemId() == R.id.cm_doc_a_controlar);
				intent.putExtra("soloDocSinSupervisar", item.getItemId() == R.id.cm_doc_a_supervisar);

				intent.putExtra("clienteFiltro", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
				startActivity(intent);
				return true;
			}
		// An empty URL from EnvioWhatsapp.GenerarURLEnvio means the client has no valid number.
		// The view intent starts only when an installed app resolves it, and each outcome is
		// logged.
		case R.id.cm_enviar_mensaje: {

			String codigoCliente = adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();

			String url = EnvioWhatsapp.GenerarURLEnvio(codigoCliente);

			if ("".equalsIgnoreCase(url)){

				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
						MainScreen.numeroliquidacion,
						"Intenta enviar Whatsapp a " + codigoCliente + " pero no tiene numero correcto cargado");

				Toast.makeText(this,"El cliente no tiene un número correcto cargado", Toast.LENGTH_SHORT).show();
				return true;
			}

			Intent intentW = new Intent(Intent.ACTION_VIEW);
			intentW.setData(Uri.parse(url));

			// Verificar si hay una aplicación que pueda abrir el enlace
			PackageManager packageManager = getPackageManager();
			if (intentW.resolveActivity(packageManager) != null) {

				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
						MainScreen.numeroliquidacion,
						"Envia Whatsapp a " + codigoCliente);

				startActivity(intentW);

			} else {
				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
						MainScreen.numeroliquidacion,
						"Intenta enviar Whatsapp a " + codigoCliente + " pero no lo tiene instalado");
				Toast.makeText(this,"No se encontró Whatsapp instalado", Toast.LENGTH_SHORT).show();
			}


			return true;
		}

		case R.id.cm_informacion:

			Intent informacionAdicional = new Intent();
			informacionAdicional.setClass(this, ClientesInformacionAdicional.class);

			HashMap mapa = adapter.getItem(MainScreen.selectedPosition);

			if (mapa != null){

				// Opens the extra-information screen only when the client has some; otherwise a
				// toast says so.
				if (ClienteClass.tieneInformacionAdicional(mapa.get("codeId").toString())){

					informacionAdicional.putExtra("codigo", mapa.get("codeId").toString());
					startActivity(informacionAdicional);
					return true;

				} else {
					Toast.makeText(this,"El cliente seleccionado no contiene información adicional", Toast.LENGTH_LONG).show();
					return true;
				}
			}

		case R.id.cm_notas:

			Intent notasexplorador = new Intent();
			notasexplorador.setClass(this, NotasExplorador.class);

			HashMap clinota = adapter.getItem(MainScreen.selectedPosition);

			if (clinota != null){

				// Opens the notes explorer only when the client has notes, passing code and name.
				if (ClienteClass.tieneNotas(clinota.get("codeId").toString())){

					notasexplorador.putExtra("Cliente", clinota.get("codeId").toString());
					notasexplorador.putExtra("Nombre", ClienteClass.obenerNombreCliente(clinota.get("codeId").toString()));
					startActivity(notasexplorador);
					return true;

				} else {
					Toast.makeText(this,"El cliente seleccionado no contiene notas", Toast.LENGTH_LONG).show();
					return true;
				}
			}

            ordenclientes = "r.orden";
			cambiarOrden();
			return true;

		case R.id.cm_informes:

			// Reports need permission; the explorer opens filtered to the selected client with
			// Cliente type and Clientes as origin.
			if (Permisos.Companion.getPermiteInformes()){

				Intent inf = new Intent();
				inf.setClass(this, InformeExplorador.class);
				String tipotmp="Cliente";
				inf.putExtra("tipo", tipotmp);
				String exploradorOrigen="Clientes";
				inf.putExtra("origen", exploradorOrigen);
                inf.putExtra("clienteInforme", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
				startActivity(inf);

			}
			else{


				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
						"No tiene permitido ver informes!").setPositiveButton("OK", null).show();


			}

			return true;

		// Payment needs collection permission and is refused when the client's debt is blocked
		// from view.
		case R.id.cobranza:

			if (!Permisos.Companion.getPermiteCobranza()){

				Toast.makeText(this,"Sin permisos...", Toast.LENGTH_SHORT).show();

				return true;
			}

			String cliente = adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();
			String[] parts = cliente.split("-");
			String codigoCliente = parts[0];

			// The SQL removes the suffix from "-" on: for "123-1", replace(codigo,'-','') is
			// "1231", Ltrim by those characters leaves "-1", and removing "-1" gives "123",
			// compared with the part before "-" taken in Java. Any match flagged bloquearverdeuda
			// blocks it.
			SQLiteStatement consultaBloqueoDeuda = getDB.getInstance().getAndroidApp().compileStatement("SELECT COUNT(*) FROM clientes WHERE replace(codigo, Ltrim(codigo, replace(codigo, '-', '' ) ), '') = ?  AND bloquearverdeuda=1");
			consultaBloqueoDeuda.bindString(1, codigoCliente);
			String res = consultaBloqueoDeuda.simpleQueryForString();
			if (Integer.parseInt(res) > 0){

				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
						"Usted no posee permisos para ver la deuda del cliente seleccionado.").setPositiveButton("OK", null).show();

                return false;
			}


			Intent icobranza = new Intent();
			icobranza.setClass(this, Pago.class);
			icobranza.putExtra("username", adapter.getItem(MainScreen.selectedPosition).get("name").toString());
			icobranza.putExtra("codigocliente", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
			startActivity(icobranza);

			return true;

		case R.id.visita:
			Intent ivisita = new Intent();
			ivisita.setClass(this, Visitas.class);
			ivisita.putExtra("username", adapter.getItem(MainScreen.selectedPosition).get("name").toString());
			ivisita.putExtra("codigocliente", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
			startActivity(ivisita);
			return true;

		// Starts a timed visit only when a timed visit type is configured; the start is stored and
		// iniciarDetenerInicioFinVisita shows the banner and starts the clock.
		case R.id.iniciarVisita:

			boolean tengoVisitaTemporizada = VisitaClass.TengoTipoVisitaTemporizada(getDB.getInstance().getAndroidApp());

			if (tengoVisitaTemporizada){
				Date fechaInicio = new Date();
				String clienteInicio = adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();

				SQLiteDatabase base = MainScreen.ConfiguraciondelSistema.BasedeDatos;

				Visitas.iniciarVisita(fechaInicio, clienteInicio, base);

				iniciarDetenerInicioFinVisita();

			}else{
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
						"No es posible iniciar la visita, no se tienen configuradas tipos de visitas temporizadas.").setPositiveButton("OK", null).show();
			}

			return true;

		// The client code must contain "-", since the part after it is read as the branch.
		case R.id.venta:

			ClienteClass clienteTmp = new ClienteClass();
			clienteTmp.BasedeDatos = getDB.getInstance().getAndroidApp();
			clienteTmp.Load(adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());

			String codigoClienteTmp = adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();
			String[] partes = codigoClienteTmp.split("-");
			String sucursalTmp = partes[1];

			// Branch "1" is refused when permiteFactCentral is 0: "123-1" is blocked for such a
			// client, "123-2" is not.
			if (clienteTmp.permiteFactCentral == 0 && sucursalTmp.equalsIgnoreCase("1")){

				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("El cliente no posee permisos para facturar a casa central").setPositiveButton("OK", null).show();
				return false;
			}

			Intent iventa = new Intent();
			iventa.setClass(this, ProductList.class);
			iventa.putExtra("username", adapter.getItem(MainScreen.selectedPosition).get("name").toString());
			iventa.putExtra("codigocliente", adapter.getItem(MainScreen.selectedPosition).get("codeId").toString());
			iventa.putExtra("idmodifica", "");
			iventa.putExtra("esgeneracion", "false");
			startActivity(iventa);
			return true;

		// Sort entries set ordenclientes and reload; the order takes effect only with a single
		// route chosen.
		case R.id.ord_cli_direccion:

            ordenclientes = "cl.direccion";
			cambiarOrden();

			return true;
		case R.id.ord_cli_nombre:

            ordenclientes = "cl.nombre";
			cambiarOrden();

			return true;
		case R.id.ord_cli_visita:

            ordenclientes = "r.orden";
			cambiarOrden();
			return true;
		// Any other item comes from the main menu shown on the icon and goes to menuclick.
		default:
			
			menuclick(item);
			
			return super.onContextItemSelected(item);
			
		}

	}



    /**
     * Selects a row: clears the highlight on every visible row, records position and client code
     * in MainScreen, where ClienteComodin feeds the map, modify and new-client actions, highlights
     * this row and fills the detail strip.
     */
    @Override 
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    view.setSelected(true);

	for (int i = 0; i < parent.getChildCount(); i++) {
		parent.getChildAt(i).setBackgroundResource(R.color.light);
	}

	MainScreen.selectedPosition = position;

    String cliente=adapter.getItem(MainScreen.selectedPosition).get("codeId").toString();
    MainScreen.ClienteComodin = cliente;
	// change the background color

	if (selectedView != null)
	{
	    selectedView.setSelected(false);
	}

	this.selectedView = view;

	view.setBackgroundResource(R.color.fondo_celeste_renrafen_claro_1);

    cargarClienteDetalle();
}


/**
 * The menu key registers the focused view for a context menu with this activity as its creator.
 */
@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
	
	if (keyCode == KeyEvent.KEYCODE_MENU) {
		// open the menu
		registerForContextMenu(getCurrentFocus());
		getCurrentFocus().setOnCreateContextMenuListener(this);

	}
	
	return super.onKeyDown(keyCode, event);
}

/**
 * Back asks before closing, first warning about unsent documents or, if none, documents not
 * controlled; a failed check gives the plain question.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {

        String mensajeCerrar = "";

        try {

            boolean tengoDocumentosSinSincronizar = MetodosRemotos.getInstancia().tengoDocumentosSinSincronizar(MetodosRemotos.ModoSincronizacionDocumentos.SinSincronizar);

            boolean tengoDocumentosSinControlar =  false;

            // se verifica si hay documentos sin controlar
            if (!tengoDocumentosSinSincronizar){

                tengoDocumentosSinControlar = MetodosRemotos.getInstancia().tengoDocumentosSinControlar(false);
            }

            if (tengoDocumentosSinSincronizar){
                mensajeCerrar = "Tiene documentos sin sincronizar\n";
            }
            else if (tengoDocumentosSinControlar){
                mensajeCerrar = "Tiene documentos sin controlar\n";
            }
        } catch (Exception ignored) {
        }

        mensajeCerrar = mensajeCerrar + getString(R.string.salir_programa);

        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setMessage(mensajeCerrar);
        dialogo.setCancelable(false);
        // Yes stops tracking unless the type is NoManda, clears the remote token and closes the
        // screen.
        dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogo, int id) {
                if (Ubicacion.TipoInstanciaCoordenadas.NoManda != ServicioUbicacion.Companion.getTipoServicio()) {
                    detenerRastreo();
                }

                MetodosRemotos.getInstancia().limpiarToken();
                Log.i("grode", "limpia token por cerrar");
                cerrarFormularios();
            }
        });

        dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialogo.show();

    }
    return super.onKeyDown(keyCode, event);
}

	/**
	 * finishActivity(0) closes an activity started from here for result with request code 0, then
	 * this one finishes.
	 */
	private void cerrarFormularios()
	{
		finishActivity(0);
		finish();
	}
	 
	/**
	 * Click handler of the mono icon: a tap opens its context menu.
	 */
	@Override
	public void onClick(View v) {
		
		this.openContextMenu(v);
		
	}

	/**
	 * Entry point for every load reception; hacerTodaCarga true asks for the full load, false for
	 * stock only. A seller code is required first.
	 */
	private void controlesAntesDeProcesarCarga(boolean hacerTodaCarga) {

		MainScreen.LogActividad("Proceso recepción carga", "Iniciando función controlesAntesDeProcesarCarga");

		if (MainScreen.s_vend.isEmpty()) {

			new AlertDialog.Builder(this).setMessage("Sin vendedor configurado en parametros")
					.setPositiveButton("OK", null).show();

			return;
		}

		// On the remote path the stock-only task runs only when
		// FuerzaDescargaStockSinControlDocumentos is granted, and the full load otherwise; the
		// other path passes the flag to ObtenerCargaBlueHost.
		if (MainScreen.usaWSAzure) {

			if (!hacerTodaCarga && Permisos.Companion.getFuerzaDescargaStockSinControlDocumentos()){
				this.ObtenerCargaStockAzure();
			}else{

				this.ObtenerCargaAzure();
			}

		} else {

			this.ObtenerCargaBlueHost(hacerTodaCarga);
		}
	}




	/**
	 * Runs one TareaDescargaAsync in the given mode, with this activity receiving progress and
	 * result. A task still running is refused with a message.
	 */
	private void IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar ModoInicio){

		if (!TareaAsyncCargaCompletada()){

			new AlertDialog.Builder(this).setMessage("En este momento se está ejecutando una carga, aguarde a que finalice")
				   .setPositiveButton("OK", null).show();

			return;
		}

		// A finished task is detached before the new one replaces it.
		LiberarReferenciasTarea();

		TareaAsyncRecepcionCarga = new TareaDescargaAsync(this);
		TareaAsyncRecepcionCarga.execute(ModoInicio);
	}

	private boolean TareaAsyncCargaCompletada(){
		return (TareaAsyncRecepcionCarga == null || TareaAsyncRecepcionCarga.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Clears the task's message listener so a finished task no longer calls into this activity,
	 * then drops the reference.
	 */
	private void LiberarReferenciasTarea(){

		try
		{
			if (TareaAsyncRecepcionCarga != null)
			{
				 ((TareaDescargaAsync) TareaAsyncRecepcionCarga).setListenerMensajesUsuario(null);
				 TareaAsyncRecepcionCarga = null;
			}

		} catch (Exception ignored){}

	}
	/**
	 * Stock-only remote load. Unless the force permission is granted, it is refused while a
	 * document sync runs or the upload to the central has not finished.
	 */
	private void ObtenerCargaStockAzure() {

		MainScreen.LogActividad("Proceso recepción stock Azure", "Iniciando función ObtenerCargaStockAzure");

		if (!Permisos.Companion.getFuerzaDescargaStockSinControlDocumentos()){
			boolean estoyEnSincro = BackgroundSincroDocumentos.getInstance().estoySincronizando();
			if (estoyEnSincro) {
				mostrarMensaje("Se estan procesando documentos, intente mas tarde");
				return;
			}

			boolean SincronizacionSubidaTermino = BackgroundSincroDocumentos.getInstance().TareaSincroACentralTermino();

			if (!SincronizacionSubidaTermino) {
				mostrarMensaje("Se está sincronizando datos con la central, intente más tarde");
				return;
			}
		}

		IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzureMovilRecepcionStock);
	}

	/**
	 * Full remote load in CargaAzureMovilPrimeraVez mode, refused while a document sync runs or
	 * the upload to the central has not finished; the result arrives in TareasPostEjecucionCarga.
	 */
	private void ObtenerCargaAzure() {

		MainScreen.LogActividad("Proceso recepción carga", "Iniciando función ObtenerCargaAzure");

		boolean estoyEnSincro = BackgroundSincroDocumentos.getInstance().estoySincronizando();
		if (estoyEnSincro) {
			mostrarMensaje("Se estan procesando documentos, intente mas tarde");
			return;
		}

		boolean SincronizacionSubidaTermino = BackgroundSincroDocumentos.getInstance().TareaSincroACentralTermino();

		if (!SincronizacionSubidaTermino) {
			mostrarMensaje("Se está sincronizando datos con la central, intente más tarde");
			return;
		}

		IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzureMovilPrimeraVez);
	}

	/**
	 * Runs the backup-and-upload task with empty arguments and calls procesarCargaAzure from its
	 * callback.
	 */
	private void generarRespaldoYRecibirCarga(){

		// genera un respaldo de los datos del movil y luego procesa la carga

		GeneracionRespaldoYEnvioAsincrono.RespuestaCarga delegadoGeneracion = resultado -> {

			// The outcome of the backup does not stop the load.
			this.procesarCargaAzure();
		};

		GeneracionRespaldoYEnvioAsincrono generacion = GeneracionRespaldoYEnvioAsincrono.getInstancia("", "", delegadoGeneracion);
		generacion.execute();
	}

	/**
	 * Applies a downloaded remote load through MiDescargaAsincrona. The work goes through
	 * runOnUiThread because it shows dialogs and can be reached from the backup task's callback.
	 */
	private void procesarCargaAzure() {
		
		MainScreen.LogActividad("Proceso recepción carga", "Iniciando función procesarCargaAzure");
		
		MetodosRemotos instancia = MetodosRemotos.getInstancia();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Todo lo que necesitas hacer en el hilo principal



				MiDescargaAsincrona miDescarga = MiDescargaAsincrona.getInstance(new MiDescargaAsincrona.RespuestaAsync() {

					@Override
					public void processFinish(Boolean resultado) {

						// On success it clears box supervision and control data and partial
						// document control, rebuilds the window, reloads the mask in modoVenta 3,
						// starts the image worker and confirms the load to the server; the message
						// says whether that confirmation returned 1, and tracking is reset from
						// the new permissions.
						if (resultado) {

							SupervisarCajas.BorrarCajasSupervisadas(InicioProgramaMovil.this);
							SupervisarCajas.BorrarCajasSupervisadasParcial(InicioProgramaMovil.this);
							ControlCajas.BorrarCajasYaControladas(InicioProgramaMovil.this);

							ControlDocumento.BorrarDocumentosControladosParcial(InicioProgramaMovil.this);

							InicioProgramaMovil.this.actualizaVentana();

							ParametroItem parametroMascaraDocumento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MascaraDocumento");
							if (MainScreen.miVendedor.modoVenta == 3
									&& !parametroMascaraDocumento.Valor.equalsIgnoreCase("")){
								mascaraDocumento = parametroMascaraDocumento.Valor;
							}

							WorkerImagenes.IniciarWorker(InicioProgramaMovil.this);

							String mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";

							try {
								MensajeWS respuestaConfirmacion = instancia.MarcarCargaComoFinalizada(MainScreen.s_vend,
										MainScreen.numeroliquidacion, MetodosRemotos.TipoCarga.CargaVendedor);
								
								if (respuestaConfirmacion.resultado == 1) {

									mensajeCarga = "La descarga se realizó con éxito";

								} else {
									mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
								}

							} catch (Exception ignored) {
							}

							AlertDialog alertDialog = new AlertDialog.Builder(InicioProgramaMovil.this).setMessage(mensajeCarga)
									.setPositiveButton("OK", null).show();

							InicioProgramaMovil.this.startStopTracking();
						}

					}
				});

				// liquidacionAnterior keeps the settlement number from before the load.
				miDescarga.liquidacionAnterior = MainScreen.numeroliquidacion;

				// The mandocm permission is read in two queries; && skips the second when there is
				// no row, so the permiso value is read only when the row exists.
				boolean tengoConfiguradoDeMandarDocumentosPendientes = Integer.parseInt(getDB.getInstance().doScalar("SELECT COUNT(*) FROM permisos WHERE accion = 'mandocm'")) > 0
						&& Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'mandocm'")) == 1;

				// With that permission the download keeps existing documents, and it is refused
				// while any document is still unsent.
				if (tengoConfiguradoDeMandarDocumentosPendientes) {

					miDescarga.mantenerDocumentos = true;

					boolean aunTengoDocumentosSinSincronizar = InicioProgramaMovil.this.tengoDocumentosSinSincronizar();

					if (aunTengoDocumentosSinSincronizar) {

						new AlertDialog.Builder(InicioProgramaMovil.this).setMessage(
								"Todos los documentos deben estar sincronizados para recibir carga.").setPositiveButton("OK", null).show();

						return;
					}
				}

				// The progress dialog closes before the download starts.
				InicioProgramaMovil.this.EliminarVentanaProgreso();
				miDescarga.execute();

				// recibirCarga is cleared once the download has been started.
				ParametroItem parametroRecibirCarga = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga");
				parametroRecibirCarga.Valor = "0";
				MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(parametroRecibirCarga);

			}
		});
	}



	/**
	 * Load through LineaComandosCargaDescarga: logs in with the stored user and web-service
	 * settings, then fetches the full or the stock package.
	 */
	private void ObtenerCargaBlueHost(boolean hacerTodaCarga) {
		
		MainScreen.LogActividad("Proceso recepción carga", "Ejecutando función ObtenerCargaBlueHost");


		Resultado resultadoLogueoMovil = new Resultado();
		LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
		
		try {
			
				resultadoLogueoMovil = linea.IniciarSesion(MainScreen.s_user,
						MainScreen.s_pass, MainScreen.ingresarWsManual,
						MainScreen.WsDesdePc, MainScreen.WsFijo, this);
			
		} catch (Exception ex) {
			
			new AlertDialog.Builder(this).setMessage(ex.getMessage())
					.setPositiveButton("OK", null).show();
		}
		
		if (!resultadoLogueoMovil.StatusBoolean) {
			
			new AlertDialog.Builder(this)
					.setMessage(resultadoLogueoMovil.Detalle)
					.setPositiveButton("OK", null).show();

			return;
		} 
		else {

				Resultado resultadoDescarga;

				if (hacerTodaCarga){

					resultadoDescarga = linea.obtenerPaqueteCargaVersionConId(MainScreen.s_vend);

				}else{

					resultadoDescarga = linea.obtenerPaqueteCargaStockVersionConId(MainScreen.s_vend);
				}

			// Unless recibirCarga is 1, the package state decides: "Descargado" asks whether to
			// retry, "Finalizado" means nothing new; any other state goes on to
			// procesarCargaBlueHost.
			if(!parametroRecibirCarga.Valor.equalsIgnoreCase("1"))
			{
				String estadoPaquete = resultadoDescarga.ObtenerAtributo("Estado");
				
				if (estadoPaquete.equalsIgnoreCase("Descargado")) {
					
					

					AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

					dialogo
							.setMessage("La última carga no fue completada con exito, ¿Desea volver a intentarlo?");
					dialogo.setCancelable(false);


					dialogo.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo,
											int id) {
										
										procesarCargaBlueHost(linea, resultadoDescarga);

									}
								});
					

					dialogo.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogo,
										int id) {
									// no se hace nada
								}
							});

					dialogo.show();
					
				
					return;
				}
				if (estadoPaquete.equalsIgnoreCase("Finalizado")) {
					
					
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setMessage(
									"No hay cargas para obtener que no hayan sido descargadas y finalizadas.")
							.setPositiveButton("OK", null).show();

					return;
				}
			}

			procesarCargaBlueHost(linea, resultadoDescarga);


			
		}
	}



	/**
	 * Decompresses the package, checks the app version against it and the minimum it demands,
	 * writes the XML to external storage and runs MiDescargaAsincrona on that file.
	 */
	public void procesarCargaBlueHost(final LineaComandosCargaDescarga linea, Resultado resultadoDescarga)
	{
		
		MainScreen.LogActividad("Proceso recepción carga", "Iniciando función  procesarCargaBlueHost");


		// The package is written under the renrafen folder of external storage. This needs the
		// write permission requested from the load menu.
		String rutaPaqueteComprimido = Environment.getExternalStorageDirectory()
				.getAbsolutePath().trim() + "/renrafen" ;
		
		File Ffichero = new File(rutaPaqueteComprimido
				+ "/PaqueteCargaCOMP.xml");

		// The old package file is deleted so the existence check below only sees a file written by
		// this run.
		if (Ffichero.exists()) {
			Ffichero.delete();
		}

		try {

			String paqueteXMLComprimido = resultadoDescarga
					.ObtenerAtributo("CargaXML");

			// An empty CargaXML means there is no load.
			if (paqueteXMLComprimido.length() == 0) {
				new AlertDialog.Builder(this)
						.setMessage("No hay cargas para obtener")
						.setPositiveButton("OK", null).show();

				return;
			}

			String versionCarga = resultadoDescarga.ObtenerAtributo("Version");
			String[] partes = versionCarga.split("\\.");
			String subRevision = "0";
			// The package version's first three parts are joined with a trailing 0, so "3.7.2"
			// gives 3720.
			int nroVersion = Integer.parseInt(partes[0]+partes[1]+partes[2]+subRevision);
			
			WizardXML wiz = new WizardXML();
			String contenidoDescomprimido = wiz.DescomprimirXML(paqueteXMLComprimido);
			
			Document auxDoc = WizardXML.stringToDom(contenidoDescomprimido);

			// VERIFICO SI TENGO QUE ACTUALIZAR A UNA NUEVA VERSION
			String ultVersionActualizaMovil = "";

			// The minimum app version is the VersionPcActualizaMovil attribute of the first
			// Parametros element; an exception while reading it gives the default below, and with
			// no element or no attributes it stays empty.
			NodeList param = auxDoc
					.getElementsByTagName("Parametros");

			try{

				if (param.getLength() > 0) {

					if (param.item(0).hasAttributes()) {

						ultVersionActualizaMovil = param.item(0).getAttributes()
								.getNamedItem("VersionPcActualizaMovil").getNodeValue();
					}
				}
			}
			catch (Exception ignorada) {
				// sin el atributo se toma la version por defecto
				ultVersionActualizaMovil = "3.7.2.0";
			}

			String[] partesUltVer = ultVersionActualizaMovil.split("\\.");
			if (partesUltVer.length > 2) {
				Integer.parseInt(partesUltVer[0]+partesUltVer[1]+partesUltVer[2]+"0");
			}

			String subRevisionMovil = "0";
			String[] partesMovil = MainScreen.versionName.split("\\.");

			// The app version is joined the same way, so only its first three parts are compared
			// with the package's.
			int nroVersionMovil =  Integer.parseInt(partesMovil[0]+partesMovil[1]+partesMovil[2]+subRevisionMovil);
			// Si no coincide la version del WS con la version movil

			if (nroVersionMovil != nroVersion) {
				boolean deboActualziar; 

				int versionPrincipal = Integer.parseInt(partesMovil[0]); 
				int subVersionPrincipal = Integer.parseInt(partesMovil[1]); 
				int revisionPrincipal = Integer.parseInt(partesMovil[2]); 
				int cantidadRevisionPrincipal = Integer.parseInt(partesMovil[3]); 
				
				int versionActualizaPrincipal = Integer.parseInt(partesUltVer[0]); 
				int subVersionActualizaPrincipal = Integer.parseInt(partesUltVer[1]); 
				int revisionActualizaPrincipal = Integer.parseInt(partesUltVer[2]); 
				int cantidadRevisionActualizaPrincipal = Integer.parseInt(partesUltVer[3]); 
				
				// primero comprueba ultimo nivel de versionado, si es superior debo actualizar
				// si es igual, compara nivel de revision, si es superior debo actualizar.
				// si es igual, compara nivel de sub revision, si es superior debo actualizar.
				// si es inferior, ya fue actualizado el ultimo nivel de revision, aun puedo seguir usando el sistema
				
				if( (versionPrincipal >=  versionActualizaPrincipal)
						&& 
					( (versionPrincipal !=  versionActualizaPrincipal) || subVersionPrincipal >= subVersionActualizaPrincipal) 
						&&
					(
						 (versionPrincipal !=  versionActualizaPrincipal)
						 ||  (subVersionPrincipal != subVersionActualizaPrincipal)
						 || (revisionPrincipal >=  revisionActualizaPrincipal)
						 ) )
				{
					if(versionPrincipal ==   versionActualizaPrincipal 
							&& subVersionPrincipal ==  subVersionActualizaPrincipal 
							&& revisionPrincipal ==  revisionActualizaPrincipal)
					{
						if(cantidadRevisionPrincipal < cantidadRevisionActualizaPrincipal)
						{
							deboActualziar =  true;
						}
						else
						{
							deboActualziar =  false;
						}
					}
					else
					{
						deboActualziar =  false;	
					}
				}
				else
				{
					deboActualziar = true; 				
				}
				

				// When an update is due the load stops here, and Continuar opens Actualizador with
				// the minimum version.
				if (deboActualziar) {

					AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
					dialogo.setMessage("La versión que está utilizando debe ser actualizada");
					dialogo.setCancelable(false);
					
					final String finalUltVersionActualizaMovil = ultVersionActualizaMovil;

					dialogo.setPositiveButton("Continuar",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(
										android.content.DialogInterface dialogo,
										int id) {


									Intent intent = new Intent();
									intent.setClass(MainScreen.ventanaActual,
											Actualizador.class);
									intent.putExtra("version", finalUltVersionActualizaMovil);
									startActivity(intent);
								}
							});
					
					dialogo.setNegativeButton("Cancelar",
							new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});


					dialogo.show();



					return;
				}
			}

			ManejoXml generador = new ManejoXml();
			generador.writeToFile(rutaPaqueteComprimido, contenidoDescomprimido, "PaqueteCargaCOMP.xml");
			
		} catch (Exception e) {
			
			new AlertDialog.Builder(this)
			.setMessage(e.getMessage())
			.setPositiveButton("OK", null).show();
		}
		
		// The download runs only if the file exists, so a failure above that kept it from being
		// written ends here after its message.
		File Ffichero1 = new File(rutaPaqueteComprimido + "/PaqueteCargaCOMP.xml");
		if (Ffichero1.exists()) 
		{

			MiDescargaAsincrona miDescarga = MiDescargaAsincrona.getInstance(new MiDescargaAsincrona.RespuestaAsync() {
				
				@Override
				public void processFinish(Boolean resultado) {

					// Besides the steps of the remote path, this one restarts the visit banner and
					// sync panel and reloads the billing and base units; confirmation goes through
					// ConfirmarDescargaPaquete.
					MainScreen.LogActividad("Proceso recepción carga", "Iniciando función processFinish");
				
					if (resultado)
				    {
						
						SupervisarCajas.BorrarCajasSupervisadas(getBaseContext());
						SupervisarCajas.BorrarCajasSupervisadasParcial(getBaseContext());
						ControlCajas.BorrarCajasYaControladas(getBaseContext());

						ControlDocumento.BorrarDocumentosControladosParcial(getBaseContext());

						actualizaVentana();

						iniciarDetenerInicioFinVisita();
						iniciarDetenerInfoSincronizacion();

						cargarUnidadFacturacion();

						ParametroItem parametroMascaraDocumento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MascaraDocumento");
						if (MainScreen.miVendedor.modoVenta == 3
								  && !parametroMascaraDocumento.Valor.equalsIgnoreCase("")){
							mascaraDocumento = parametroMascaraDocumento.Valor;
						}

						String mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";

						try {
							Resultado resultadoConfirmacionDescarga = linea.ConfirmarDescargaPaquete(MainScreen.s_vend, InicioProgramaMovil.this);
							if (!resultadoConfirmacionDescarga.StatusBoolean) {

								mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";

							}else{

								mensajeCarga = "La descarga se realizó con éxito";
							}
						} catch (Exception ignorada) {}

						AlertDialog alertDialog = new AlertDialog.Builder(InicioProgramaMovil.this).setMessage(mensajeCarga)
								.setPositiveButton("OK", null).show();

						InicioProgramaMovil.this.startStopTracking();
				    }
					
				}
			});

			// liquidacionAnterior keeps the settlement number from before the load; the mandocm
			// check below works as in procesarCargaAzure.
			miDescarga.liquidacionAnterior = MainScreen.numeroliquidacion;

			boolean tengoConfiguradoDeMandarDocumentosPendientes = Integer.parseInt(getDB.getInstance().doScalar("SELECT COUNT(*) FROM permisos WHERE accion = 'mandocm'")) > 0
					&& Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'mandocm'")) == 1;

			if (tengoConfiguradoDeMandarDocumentosPendientes) {
				miDescarga.mantenerDocumentos = true;

				boolean aunTengoDocumentosSinSincronizar = tengoDocumentosSinSincronizar();

				if (aunTengoDocumentosSinSincronizar) {
					mostrarMensaje( "Todos los documentos deben estar sincronizados para recibir carga.");
					return;
				}

			}

			miDescarga.execute();
			
			// The field read in onCreate is set to 0 and saved after the download starts.
			parametroRecibirCarga.Valor = "0";
			MainScreen.ParametrosGeneralesSistema
					.ModificarParametroItem(parametroRecibirCarga);
		}
	}

	/**
	 * Chooses the tracking type by permission, seller location first, then document location,
	 * otherwise none, and starts or stops the service to match. The type is stored in
	 * ServicioUbicacion, where onResume, onPause, onStop and the back dialog read it.
	 */
	private  void startStopTracking(){

		if (Permisos.Companion.getEnviaUbicacionVendedor()){

			ServicioUbicacion.Companion.setTipoServicio(Ubicacion.TipoInstanciaCoordenadas.Vendedor);
			this.iniciarRastreo();
		}
		else if (Permisos.Companion.getEnviaUbicacionDocumento()){

			ServicioUbicacion.Companion.setTipoServicio(Ubicacion.TipoInstanciaCoordenadas.Documentos);
			this.iniciarRastreo();
		}
		else {

			ServicioUbicacion.Companion.setTipoServicio(Ubicacion.TipoInstanciaCoordenadas.NoManda);
			this.detenerRastreo();
		}
	}

	/**
	 * Seller tracking keeps running when the screen is no longer visible; other types stop with
	 * it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// si es vendedor lo dejo postear en segundo plano

		if (Ubicacion.TipoInstanciaCoordenadas.Vendedor != ServicioUbicacion.Companion.getTipoServicio()){
			detenerRastreo();
		}
	}

	/**
	 * Same rule as onStop: only seller tracking survives the pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// si es vendedor lo dejo postear en segundo plano

		if (Ubicacion.TipoInstanciaCoordenadas.Vendedor != ServicioUbicacion.Companion.getTipoServicio()){
			detenerRastreo();
		}
	}

	/**
	 * Tears down what this screen started, including any running download.
	 */
	@Override
	protected void onDestroy()	{
		super.onDestroy();

		// The visit clock and the sync panel's refresh stop with the screen, which no longer
		// takes the sync notices.
		mHandler.removeCallbacks(mUpdate);
		mHandlerSincro.removeCallbacksAndMessages(null);
		// Another screen may have registered itself since, so only this instance's registration is
		// cleared.
		if (InfoSincroBase.callback == this) {
			InfoSincroBase.callback = null;
		}

		try{
			// A running download is cancelled and awaited for up to six times 250 ms, 1.5 s in
			// all, for MiDescargaAsincrona.instancia to become null; the database helper is then
			// closed. These steps run only when a download existed.
			if (MiDescargaAsincrona.instancia != null){

				MiDescargaAsincrona.instancia.cancel(true);

				int contador = 0;
				while (MiDescargaAsincrona.instancia != null && contador <= 5) {
					Thread.sleep(250);
					contador++;
				}

				if (MainScreen.myDbHelper != null){
					MainScreen.myDbHelper.close();
				}
			}
		}
		catch (Exception ignored){}
	}


	/**
	 * Turns key events into a barcode reader for modoVenta 3: each key-down other than Back and
	 * Enter appends its character to codigoBarra_recibido and is passed on, so it also types into
	 * the focused view. Enter parses the collected code against mascaraDocumento and opens control
	 * or supervision of that document.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int keyCode = event.getKeyCode();

	    if (event.getAction() == KeyEvent.ACTION_DOWN) {  

			switch (keyCode) {
	         case KeyEvent.KEYCODE_BACK:
	            return super.dispatchKeyEvent(event);
	         default:
	        	 // Outside modoVenta 3, or with no seller loaded, Enter falls through and is
	        	 // appended and dispatched like any other key.
	        	 if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER && MainScreen.miVendedor != null && MainScreen.miVendedor.modoVenta == 3 ){
					 // si no tengo configurada la máscara tiro error
					 if (mascaraDocumento.equalsIgnoreCase("")){

						 // With no mask nothing can be parsed, so an error is shown and the search
						 // box cleared.
						 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						 alertDialog.setTitle("Error");
						 alertDialog.setMessage("Se debe configurar máscara del documento en parametros generales de PC");
						 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {	}
						 });

						 alertDialog.show();
						 search.setText("");
						 return true;

					 }

					 // Enter with nothing collected is consumed and does nothing else.
					 if (!codigoBarra_recibido.equalsIgnoreCase("")){

						 String codigoDeBarraDoc = "";
						 // getUnicodeChar gives 0 for keys with no character, such as Shift, so
						 // those zeros are dropped before the length check.
						 for (char caracter: codigoBarra_recibido.toCharArray()
								  ) {
							 if (caracter != 0)
							 {
								 codigoDeBarraDoc = codigoDeBarraDoc + caracter;
							 }
						 }

						 // The cleaned scan must be exactly as long as the mask.
						 if (codigoDeBarraDoc.length() != mascaraDocumento.length()){

							 search.setText("");

							 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
							 alertDialog.setTitle("Error");
							 alertDialog.setMessage("Documento no encontrado");
							 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {	}
							 });

							 codigoBarra_recibido = "";

							 alertDialog.show();
							 return true;
						 }

						 // Each field spans from the first to the last position of its letter in
						 // the mask, in either case. With mask EECCSSNNNN and scan 01AB0X0042 this
						 // gives company "01", correlativo "AB", serie "0X" and number "0042".
						 Integer inicioNroEmp = mascaraDocumento.toUpperCase().indexOf("E");
						 Integer finNroEmp = mascaraDocumento.toUpperCase().lastIndexOf("E");

						 Integer inicioCodCorrelativo = mascaraDocumento.toUpperCase().indexOf("C");
						 Integer finCodCorrelativo = mascaraDocumento.toUpperCase().lastIndexOf("C");

						 Integer inicioCodSerie = mascaraDocumento.toUpperCase().indexOf("S");
						 Integer finCodSerie = mascaraDocumento.toUpperCase().lastIndexOf("S");

						 Integer inicioNroDoc = mascaraDocumento.toUpperCase().indexOf("N");
						 Integer finNroDoc = mascaraDocumento.toUpperCase().lastIndexOf("N");

						 String emp = codigoDeBarraDoc.substring(inicioNroEmp, finNroEmp + 1);
						 String corr = codigoDeBarraDoc.substring(inicioCodCorrelativo, finCodCorrelativo + 1);
						 String ser = codigoDeBarraDoc.substring(inicioCodSerie, finCodSerie + 1);
						 String nro = codigoDeBarraDoc.substring(inicioNroDoc, finNroDoc + 1);

						 String correlativo = "";

						 // solo se conservan los caracteres no numericos del correlativo
						 for (char caracter: corr.toCharArray()
						  ) {
							 if (!Cheque.isNumeric(Character.toString(caracter))) {
								 correlativo = correlativo + caracter;
							 }
						  }

						 String serie = "";

						 // Serie is reduced the same way, so "0X" becomes "X"; the example then
						 // looks up company 1, correlativo AB, serie X, number 42.
						 for (char caracter: ser.toCharArray()
						  ) {
							 if (!Cheque.isNumeric(Character.toString(caracter))) {
								 serie = serie + caracter;
							 }
						  }

						 DocumentoClass doc = new DocumentoClass();
						 // A scan with other than digits where the mask has E or N finds no document.
						 boolean existe = emp.matches("\\d+") && nro.matches("\\d+");
						 // The lookup runs only on digit-only company and number fields, and the
						 // document must exist as issued.
						 if (existe) {
							 doc.Empresa = Integer.valueOf(emp);
							 doc.Correlativo = correlativo;
							 doc.Serie = serie;
							 doc.Numero= Integer.valueOf(nro);

							 existe = doc.ExisteEmitido();
						 }

						 if (!existe){

							 search.setText("");

							 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
							 alertDialog.setTitle("Error");
							 alertDialog.setMessage("Documento no encontrado");
							 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {	}
							 });

							 codigoBarra_recibido = "";

							 alertDialog.show();
							 return true;
						 }

						 search.setText("");

						 // Supervisors go to SupervisarCajas, everyone else to ControlDocumento,
						 // each receiving the four key fields as strings.
						 if (MainScreen.miVendedor.esSupervisor){

							 Intent intentSupervisar = new Intent();
							 intentSupervisar.setClass(this, com.renrafen.app.altocontrolmovil.ControlDeBultos.SupervisarCajas.class);
							 intentSupervisar.putExtra("empresa", String.valueOf(doc.Empresa));
							 intentSupervisar.putExtra("correlativo", correlativo);
							 intentSupervisar.putExtra("serie",serie);
							 intentSupervisar.putExtra("numero", String.valueOf(doc.Numero));

							 startActivity(intentSupervisar);

						 }
						 else{

							 Intent intentControlar = new Intent();
							 intentControlar.setClass(this, com.renrafen.app.altocontrolmovil.ControlDeBultos.ControlDocumento.class);
							 intentControlar.putExtra("empresa", String.valueOf(doc.Empresa));
							 intentControlar.putExtra("correlativo", correlativo);
							 intentControlar.putExtra("serie",serie);
							 intentControlar.putExtra("numero", String.valueOf(doc.Numero));

							 startActivity(intentControlar);
						 }

						 codigoBarra_recibido = "";

					 }
					 return true;
				 }
	        	 
	        	// Each other key-down adds its character and continues normally.
	        	String newC = Character.toString( (char) event.getUnicodeChar());
				codigoBarra_recibido = codigoBarra_recibido + newC;
	           	return super.dispatchKeyEvent(event);
	        }
	    }
	    
	    return false;
	}

	/**
	 * Switches the sync panel to match MainScreen.mostrarVentanSincro. Pending polls are removed
	 * first so a second call never leaves two loops. Off hides the bar, empties the shared status
	 * map and drops the callback; on shows the bar, registers this activity for notices and polls
	 * at once.
	 */
	private void iniciarDetenerInfoSincronizacion() {

		mHandlerSincro.removeCallbacksAndMessages(null);

		boolean cargarInfo = MainScreen.mostrarVentanSincro;

		if (!cargarInfo) {

			infoSincronizacionBarra.setVisibility(View.GONE);
			InfoSincroBase.getListaElementosSincro().clear();
            InfoSincroBase.callback = null;

		} else {

			try {
				infoSincronizacionBarra.setVisibility(View.VISIBLE);
			} catch (Exception ignored) {
			}

			InfoSincroBase.callback = this;

			mHandlerSincro.post(mUpdateSincro);
		}
	}

	/**
	 * Redraws the panel from a copy of the shared status map, one row per element with
	 * description, coloured state and last attempt.
	 */
	private void actualizarInfoSincronizacion() {

		ArrayList<InfoSincroBase> elementos = new ArrayList<>(InfoSincroBase.getListaElementosSincro().values());

		// With automatic sending, elements in SinDescargar, NoExiste or Subido are shown; without
		// it only NoExiste and Subido.
		if (MainScreen.doc_envioautomatico) {

			elementos.removeIf(ele -> (ele.getEstadoSincro() != DocumentoClass.EstadoSincro.SinDescargar && ele.getEstadoSincro() != DocumentoClass.EstadoSincro.NoExiste && ele.getEstadoSincro() != DocumentoClass.EstadoSincro.Subido ));

		} else {

			elementos.removeIf(ele -> (ele.getEstadoSincro() != DocumentoClass.EstadoSincro.NoExiste && ele.getEstadoSincro() != DocumentoClass.EstadoSincro.Subido ));

		}

		// Oldest first by getFechaElemento.
		elementos.sort(Comparator.comparing(InfoSincroBase::getFechaElemento));

		ArrayList<View> listaTextAgregar = new ArrayList<>();

		for (InfoSincroBase elemento : elementos) {

			// Contenedor vertical por elemento
			LinearLayout filaElemento = new LinearLayout(this);
			filaElemento.setOrientation(LinearLayout.VERTICAL);
			filaElemento.setPadding(convertirDpAPixeles(12), convertirDpAPixeles(8), convertirDpAPixeles(12), convertirDpAPixeles(8));

			// Descripción
			TextView textoDescripcion = new TextView(this);
			textoDescripcion.setText(elemento.getDescripcion());
			textoDescripcion.setTextColor(Color.DKGRAY);
			textoDescripcion.setTextSize(13);
			textoDescripcion.setTypeface(textoDescripcion.getTypeface(), android.graphics.Typeface.BOLD);

			// Horizontal layout para estado + fecha
			LinearLayout filaEstado = new LinearLayout(this);
			filaEstado.setOrientation(LinearLayout.HORIZONTAL);

			// Estado sincro
			TextView textoEstado = new TextView(this);
			textoEstado.setText(elemento.getEstadoSincro().comentario());
			textoEstado.setTextColor(elemento.getColor());
			textoEstado.setTextSize(13);
			textoEstado.setTypeface(textoEstado.getTypeface(), android.graphics.Typeface.BOLD);

			// Fecha último intento
			TextView textoUltimoIntento = new TextView(this);
			textoUltimoIntento.setText(" - Último intento: " + elemento.fechaFormateada() + " " + InfoSincroBase.textoDiferencia(elemento.getFechaUltimoIntento()));
			textoUltimoIntento.setTextColor(Color.DKGRAY);
			textoUltimoIntento.setTextSize(13);

			// Agregar todo al layout
			filaElemento.addView(textoDescripcion);
			filaEstado.addView(textoEstado);
			filaEstado.addView(textoUltimoIntento);
			filaElemento.addView(filaEstado);

			listaTextAgregar.add(filaElemento);

		}

		// The container and summary are replaced inside runOnUiThread; errors while doing so are
		// ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					contenedorInfoSincronizacion.removeAllViews();

					if (listaTextAgregar.isEmpty()) {

						textoResumenInfoSincronizacion.setText("Sin elementos en sincronización");
						textoResumenInfoSincronizacion.setTextColor(Color.DKGRAY);
						textoResumenInfoSincronizacion.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

					} else {

						// The summary pluralizes, so 1 gives "1 elemento en sincronización" and 3
						// gives "3 elementos en sincronización", and it turns red and bold
						// whenever any element is listed.
						int cantidad = elementos.size();
						String agregarS = (cantidad == 1) ? "" : "s";

						textoResumenInfoSincronizacion.setText(cantidad + " elemento" + agregarS + " en sincronización");
						textoResumenInfoSincronizacion.setTextColor(Color.RED);
						textoResumenInfoSincronizacion.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

						for (View text : listaTextAgregar) {
							contenedorInfoSincronizacion.addView(text);
						}
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Toggles the panel; the arrow shows ▲ when open and ▼ when closed.
	 */
	private void expandirContraerDatosSincro() {

		infoSincronizacionExpandida = !infoSincronizacionExpandida;
		scrollInfoSincronizacion.setVisibility(infoSincronizacionExpandida ? View.VISIBLE : View.GONE);
		iconoExpandirInfoSincronizacion.setText(infoSincronizacionExpandida ? "▲" : "▼");

	}

	/**
	 * Rounds dp times the screen density: 100 dp at density 2.0 is 200 px, 12 dp at 1.5 is 18 px.
	 */
	private int convertirDpAPixeles(int dp) {

		float densidad = getResources().getDisplayMetrics().density;
		return Math.round(dp * densidad);

	}

	/**
	 * Sync-notice callback: rebuilds the shared status list from documents, clients and cheques,
	 * in that order; the panel shows it at its next poll.
	 */
	@Override
	public void Notificar() {

		ArrayList<InfoSincroBase> elementos = new ArrayList<>();

		ArrayList<InfoSincroDocumento> elementosDocumento = InfoSincroDocumento.CargarElementos();
		elementosDocumento.forEach(ele -> elementos.add(ele));

		ArrayList<InfoSincroCliente> elementosCliente = InfoSincroCliente.CargarElementos();
		elementosCliente.forEach(ele -> elementos.add(ele));

		ArrayList<InfoSincroCheque> elementosCheque = InfoSincroCheque.CargarElementos();
		elementosCheque.forEach(ele -> elementos.add(ele));

		InfoSincroBase.agregarSetearElementoSincroLista(elementos);

	}

	/**
	 * Reads the visit in progress and shows the banner with the client's name and a running clock,
	 * or hides the banner and stops the clock when there is none.
	 */
	private void iniciarDetenerInicioFinVisita() {

		VisitaClass.InicioFinVisita visita = VisitaClass.obtenerInicioFinVisita(this, getDB.getInstance().getAndroidApp());

		inicioFinVisita = visita;

		if (visita != null) {

			nombreClienteVisita = ClienteClass.obenerNombreCliente(visita.cliente);

			layoutVisita.setVisibility(View.VISIBLE);

			// The first tick comes after one second; mUpdate then reposts itself each second.
			mHandler.postDelayed(mUpdate, 1000L);

		} else {

			layoutVisita.setVisibility(View.GONE);

			mHandler.removeCallbacks(mUpdate);
		}
	}

	/**
	 * Stores in the ErrorCargaAzure preferences whether the last remote load was left unfinished;
	 * commit writes it before returning.
	 */
	private void setearUltimaCargaAzureSinFinalizar(boolean sinFinalizar) {
		try {
			SharedPreferences preferencias = getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE);
			preferencias.edit().remove("PreferenciaCargaAzure").commit();
			preferencias.edit().putBoolean("PreferenciasCargaAzure", sinFinalizar).commit();
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * Reads that flag; false when absent or on error.
	 */
	private boolean obtenerUltimaCargaAzureSinFinalizar() {
		boolean respuesta = false;

		try {

			SharedPreferences preferencias = getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE);
			respuesta = preferencias.getBoolean("PreferenciasCargaAzure", false);

		} catch (Exception ex) {

			ex.getMessage();
		}

		return respuesta;
	}

	/**
	 * Decides whether a remote load may be applied after the upload result, returning
	 * ResultadoSincroSubida and setting DeboSubirRespaldo. No stored result lets it through
	 * without a backup.
	 */
	private boolean PaseControlResultadoSincronizacionSubida() {

		ResultadoSincroSubida = true;
		DeboSubirRespaldo = false;
		try
		{
			BackgroundSincroDocumentos.ResultadoSincroSubida RespuestaPaquetesSubida = BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida;
			if (RespuestaPaquetesSubida != null)
			{
				// With no unsent documents or signatures: not-existing documents let it through
				// with a backup; unsynced clients or documents in error return false and ask,
				// where Yes calls procesarCargaAzure directly and No marks the load SinProcesar;
				// otherwise it goes through with no backup.
				if (!RespuestaPaquetesSubida.TengoDocumentosSinSincronizarAzure && !RespuestaPaquetesSubida.TengoFirmasSinSincronizarAzure)
				{
					if (RespuestaPaquetesSubida.TengoDocumentosNoExisten) {
						DeboSubirRespaldo = true;
						ResultadoSincroSubida = true;
					}
					else if (RespuestaPaquetesSubida.TengoClientesSinSincronizarAzure || RespuestaPaquetesSubida.TengoDocumentosConErrorAzure)
					{
						// se pide confirmacion al usuario antes de procesar la carga
						DeboSubirRespaldo = false;
						ResultadoSincroSubida = false;
						String mensajeError = "";

						if (RespuestaPaquetesSubida.TengoClientesSinSincronizarAzure)
						{
							mensajeError = "Tiene clientes que no fueron sincronizados con la central, si confirma la carga los mismos se perderán. \n";
						}

						if (RespuestaPaquetesSubida.TengoDocumentosConErrorAzure)
						{
							mensajeError += "Existen documentos sin confirmar descarga, avisar a administración. \n";
						}

						mensajeError += "¿Desea continuar?";

						AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
						dialogo.setMessage(mensajeError);
						dialogo.setCancelable(false);
						dialogo.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo,
														int id) {
										procesarCargaAzure();
									}
								});
						dialogo.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo, int id)
									{
										// Se cancela por motivos de imposibilidad de carga porque se tienen documentos en error.
										MetodosRemotos.getInstancia().ActualizarEstadoCarga(MainScreen.s_vend,
												"SinProcesar",
												MetodosRemotos.TipoCarga.CargaVendedor,
												"Recepcion rechazada de forma manual");

										ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
												MainScreen.numeroliquidacion,
												"Rechaza recepcion de carga");
										ResultadoSincroSubida = false;

									}
								});

						dialogo.show();
					}
				}
				else {
					ResultadoSincroSubida = false;
					DeboSubirRespaldo = false;
					new AlertDialog.Builder(this)
							.setMessage("No es posible recibir la carga, hay documentos sin sincronizar con la central")
							.setPositiveButton("OK", null).show();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The stored result is cleared in every case, so one upload result serves one decision
			// only.
			BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida = null;
		}
		return  ResultadoSincroSubida;
	}


	/**
	 * Dismisses the progress dialog if it is showing and forgets it; errors are only printed.
	 */
	private void EliminarVentanaProgreso(){

		try
		{
			if (this.VentanaProgresoTareas != null)
			{
				if (VentanaProgresoTareas.isShowing()) {
					VentanaProgresoTareas.dismiss();
				}

				VentanaProgresoTareas = null;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the indeterminate, non-cancelable dialog on first use and reuses it, replacing the
	 * message and showing it again if hidden.
	 */
	private void ActualizarMensajeProcesoAsincrono(String mensaje){

		if (VentanaProgresoTareas == null) {

			VentanaProgresoTareas = new ProgressDialog(this);
			VentanaProgresoTareas.setTitle("Espere");
			VentanaProgresoTareas.setIndeterminate(true);
			VentanaProgresoTareas.setCancelable(false);
		}

		VentanaProgresoTareas.setMessage(mensaje);

		if (!VentanaProgresoTareas.isShowing())
		{
			VentanaProgresoTareas.show();
		}
	}

	/**
	 * Progress callback from the load task; failures to show the dialog are printed and ignored.
	 */
	@Override
	public void ActualizarMensajeProgreso(String mensaje) {

		try{
			this.ActualizarMensajeProcesoAsincrono(mensaje);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	/**
	 * Final step of a load task: closes the progress dialog, detaches the task, then acts on the
	 * result type. CargaWS with resultado 1 and an empty download answer goes through
	 * PaseControlResultadoSincronizacionSubida to procesarCargaAzure, asking first about a backup;
	 * a CargaWS that can generate a load offers CargaAzureMovilGenerarCarga; a VersionWS with
	 * resultado 1 offers Actualizador; anything else shows its message.
	 */
	@Override
	public void TareasPostEjecucionCarga(MensajeWS resultadoasync) {
		try{
			EliminarVentanaProgreso();
			LiberarReferenciasTarea();


			MainScreen.LogActividad("Proceso recepción carga", "Iniciando función TareasPostEjecucionCarga");

			if (resultadoasync instanceof CargaWS) {

				CargaWS mensajeCarga = (CargaWS)resultadoasync;

				if (mensajeCarga.resultado == 1) {
					if ("".equals(RecepcionCargaAzure.getInstancia().getRespuestaBajadaCarga())) {
						// procesa las cargas
						if (PaseControlResultadoSincronizacionSubida()) {
							if (DeboSubirRespaldo) {

								AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
								dialogo.setMessage("Existen documentos sin confirmar la descarga y se subirá un respaldo a la nube. \n" +
										"Esto puede demorar varios minutos. \n" +
										"¿Desea recibir carga de todas maneras?");
								dialogo.setCancelable(false);
								// Yes marks the not-existing documents as backed up on the server,
								// logs it and runs the backup before applying the load; No marks
								// the load SinProcesar.
								dialogo.setPositiveButton("Si",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogo,
																int id) {
												// Indica al servidor que los documentos no existentes quedan respaldados
												MetodosRemotos.getInstancia().MarcarNoExistenComoRespaldados();

												ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
														MainScreen.numeroliquidacion,
														"Crea respaldo al recibir carga");

												InicioProgramaMovil.this.generarRespaldoYRecibirCarga();
											}
										});
								dialogo.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogo, int id) {
												try{
													MetodosRemotos.getInstancia().ActualizarEstadoCarga(MainScreen.s_vend,
															"SinProcesar",
															MetodosRemotos.TipoCarga.CargaVendedor,
															"Recepcion rechazada de forma manual");

													ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,
															MainScreen.numeroliquidacion,
															"Rechaza recepcion de carga");

												}catch (Exception ignored){}

											}
										});

								dialogo.show();
							} else {
								procesarCargaAzure();
							}
						}

					} else {
						new AlertDialog.Builder(this).setMessage(RecepcionCargaAzure.getInstancia().getRespuestaBajadaCarga())
								.setPositiveButton("OK", null).show();
					}

				}else if(mensajeCarga.GeneraCarga()){

					// The server's message is shown with an offer to generate a new load, started
					// in CargaAzureMovilGenerarCarga mode.
					AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
					dialogo.setMessage(mensajeCarga.mensaje + "\n" + "¿Desea generar una carga?");
					dialogo.setCancelable(false);
					dialogo.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogo, int id) {
									IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzureMovilGenerarCarga);

								}
							});
					dialogo.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogo, int id) {
								}
							});

					dialogo.show();


				} else {
					new AlertDialog.Builder(this).setMessage(resultadoasync.mensaje)
							.setPositiveButton("OK", null).show();
				}

			} else if(resultadoasync instanceof VersionWS) {

					// The version to install and the APK URL from the VersionWS are passed to
					// Actualizador.
					if (resultadoasync.resultado == 1) {
						MetodosRemotos instancia = MetodosRemotos.getInstancia();

						String ultVersionActualizaMovil = instancia.VersionActualizar(resultadoasync);

						AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
						dialogo.setMessage("La versión que está utilizando debe ser actualizada");
						dialogo.setCancelable(false);


						dialogo.setPositiveButton("Continuar",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											android.content.DialogInterface dialogo,
											int id) {


										Intent intent = new Intent();
										intent.setClass(MainScreen.ventanaActual,
												Actualizador.class);
										intent.putExtra("version", ultVersionActualizaMovil);
										intent.putExtra("url",((VersionWS) resultadoasync).URLApk);
										startActivity(intent);
									}
								});

						dialogo.setNegativeButton("Cancelar",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});


						dialogo.show();
					} else {
						AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
						dialogo.setMessage("La versión que está utilizando debe ser actualizada pero la misma no pudo ser descargada.\nComuniquese con soporte.");
						dialogo.setCancelable(false);
						dialogo.setPositiveButton("Continuar",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						dialogo.show();
					}
			}
			else if (resultadoasync instanceof StockWS)
			{
				new AlertDialog.Builder(this).setMessage(resultadoasync.mensaje)
						.setPositiveButton("OK", null).show();
			}
			else
			{
				new AlertDialog.Builder(this).setMessage(resultadoasync.mensaje)
						.setPositiveButton("OK", null).show();
			}
		}
		catch (Exception errorRecepcion)
		{
			new AlertDialog.Builder(this).setMessage("Ocurrió un problema relacionado a la recepción de la carga, comuníquese con soporte.")
					.setPositiveButton("OK", null).show();
		}

	}

	/**
	 * End of a down-sync: closes the progress dialog, rebuilds the window and reports completion
	 * whatever the result.
	 */
	@Override
	public void TareasPostEjecucionSincroBajada(MensajeWS resultadoasync) {
		try{
			EliminarVentanaProgreso();

			actualizaVentana();

			new AlertDialog.Builder(this).setMessage("Sincronización finalizada.").setPositiveButton("OK", null).show();

		} catch (Exception ignored){}

	}

	/**
	 * Down-sync progress shown in the shared progress dialog; errors are ignored.
	 */
	@Override
	public void NotificarProgresoSincro(String mensaje) {
		try{

			this.ActualizarMensajeProcesoAsincrono(mensaje);

		}catch (Exception ignored){}
	}

	/**
	 * Last version name saved by GuardarVersionAPK, or empty when none is stored or on error,
	 * which onCreate takes as a first install.
	 */
	public String ObtenerVersionAPK(){

		String respuesta = "";
		try {

			SharedPreferences prefs = Logico.getAppContext().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
			respuesta = prefs.getString("VersionLogicoAPK", "");

		} catch (Exception ignored){}

		return respuesta;
	}

	/**
	 * apply writes the preference in the background, but the new value is visible to
	 * ObtenerVersionAPK at once.
	 */
	public void GuardarVersionAPK(String versionGuardar){

		SharedPreferences prefs = Logico.getAppContext().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("VersionLogicoAPK", versionGuardar);
		editor.apply();

	}

}
