/*
 * Holds the session as static fields shared by every screen. CargarConfiguracionesIniciales copies
 * the "RenraFenMovil" preferences into fields and then builds ParametrosGenerales and
 * Configuraciones from the database. CargarConfiguracionStockLineaVendedor fills miVendedor,
 * vendedor and numeroliquidacion. load runs both in that order, and MiDescargaAsincrona calls both
 * again after a load is applied. Both read the database through getDB, so getDB must be
 * initialised first, as Logico.onCreate does.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.zip.ZipOutputStream;

/**
 * The app-wide session: the current window, the seller and settlement, the settings of the
 * "RenraFenMovil" preferences and the configuration read from the database.
 */
public class MainScreen {

    /**
     * Used as the context for preferences when set; MiDescargaAsincrona shows its progress dialog
     * only when this is an Activity.
     */
    public static Context ventanaActual;
    public static String versionName = BuildConfig.VERSION_NAME;
    public static String IDDELDISPOSITIVO = "";

    //Vendedor y liquidación
    public static String vendedor;
    /**
     * Null after CargarConfiguracionStockLineaVendedor when the vendedor table has no rows.
     */
    public static VendedorClass miVendedor;
    public static int numeroliquidacion;

    //Conexión con la central
    public static String s_vend = "";
    public static String s_user = "";
    public static String s_pass = "";
    public static boolean ingresarWsManual;
    public static String WsDesdePc = "";
    public static String WsFijo = "";
    public static boolean usaWSAzure;
    public static boolean usaWSAzureModoMovil;

    //Sincronización
    public static long milisegundosSincroAutomatica;
    public static boolean doc_envioautomatico;
    public static boolean ejecutosincro;
    public static boolean mostrarVentanSincro;
    public static boolean UtilizaCFE;
    public static boolean CFE_Logico;
    public static String ErrorSincro = "";
    public static AsyncTask<?, ?, ?> tareasincroCFE;
    public static int estadoenvio;

    //Ventana principal
    public static int selectedPosition;
    public static String ClienteComodin = "";
    public static boolean CreaNuevoCliente;
    public static boolean regresodeventa;
    public static ProgressDialog pDialog;
    public static LocalDataBaseHelper myDbHelper;
    public static String unidadFacturacion = "1";
    public static String unidadBase = "1";

    //Documentos e impresión
    public static String ordenArticulosDocumento = "descripcion";
    public static int tamanofuente;
    public static double VBtn1, VBtn2, VBtn3, VBtn4, VBtn5, VBtn6, VBtn7;
    public static int taco_cantidad, taco_cantidad2, taco_avance, taco_intensidad, taco_tamano;
    public static int TamanioQR, TamanioContenedor;

    public static ParametrosGenerales ParametrosGeneralesSistema;
    public static Configuraciones ConfiguraciondelSistema;

    /**
     * Day/month/year with 24-hour time; MovCaja stores movcaja.fecha as text in this form.
     */
    public static SimpleDateFormat FormatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static ZipOutputStream zos;

    public void load() {
        // Falls back to the application context when no window has been set.
        CargarConfiguracionesIniciales(ventanaActual != null ? ventanaActual : Logico.getAppContext());
        CargarConfiguracionStockLineaVendedor();
    }

    /**
     * Reads the settings the Parametros tabs edit and the configuration that a load may change.
     */
    public static void CargarConfiguracionesIniciales(Context contexto) {
        SharedPreferences prefs = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        s_vend = prefs.getString("vendedor", "");
        s_user = prefs.getString("usuario", "");
        s_pass = prefs.getString("clave", "");
        ingresarWsManual = prefs.getBoolean("ingresarWsManual", false);
        WsDesdePc = prefs.getString("WsDesdePc", "");
        WsFijo = prefs.getString("WsFijo", "");
        usaWSAzure = prefs.getBoolean("usaWSAzure", false);
        // Reset to the preference value on every load, discarding any change made to it since.
        usaWSAzureModoMovil = usaWSAzure;
        // The preference holds minutes as text, e.g. "5" gives 5 * 60000 = 300000 ms; text that is
        // not a number makes parseLong throw out of this method.
        milisegundosSincroAutomatica = Long.parseLong(prefs.getString("minutosSincroAutomatica", "5")) * 60000L;
        doc_envioautomatico = prefs.getBoolean("doc_envioautomatico", false);
        mostrarVentanSincro = prefs.getBoolean("mostrarVentanSincro", true);
        UtilizaCFE = prefs.getBoolean("UtilizaCFE", false);
        CFE_Logico = prefs.getBoolean("CFE_Logico", false);
        ordenArticulosDocumento = prefs.getString("ordenArticulosDocumento", "descripcion");
        // The numeric settings are stored as strings, so each is parsed here and a non-numeric
        // value throws NumberFormatException.
        tamanofuente = Integer.parseInt(prefs.getString("tamanofuente", "0"));
        VBtn1 = Double.parseDouble(prefs.getString("VBtn1", "1"));
        VBtn2 = Double.parseDouble(prefs.getString("VBtn2", "2"));
        VBtn3 = Double.parseDouble(prefs.getString("VBtn3", "3"));
        VBtn4 = Double.parseDouble(prefs.getString("VBtn4", "5"));
        VBtn5 = Double.parseDouble(prefs.getString("VBtn5", "6"));
        VBtn6 = Double.parseDouble(prefs.getString("VBtn6", "10"));
        VBtn7 = Double.parseDouble(prefs.getString("VBtn7", "12"));
        taco_cantidad = Integer.parseInt(prefs.getString("taco_cant", "1"));
        taco_cantidad2 = Integer.parseInt(prefs.getString("taco_cant2", "7"));
        taco_avance = Integer.parseInt(prefs.getString("taco_avance", "80"));
        taco_intensidad = Integer.parseInt(prefs.getString("taco_intensidad", "9"));
        TamanioQR = Integer.parseInt(prefs.getString("tamanioQR", "350"));
        TamanioContenedor = Integer.parseInt(prefs.getString("tamanioContenedor", "250"));
        // The stored value is shifted down by one, so the default "0" gives -1.
        taco_tamano = Integer.parseInt(prefs.getString("taco_tamano", "0")) - 1;

        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        // Built after the preferences, from the current database contents, so calling this again
        // after a load picks up the new rows.
        ParametrosGeneralesSistema = new ParametrosGenerales(base);
        ConfiguraciondelSistema = new Configuraciones(base);
    }

    /**
     * Loads the seller of the current load (company, depot, sale mode, supervisor) and its
     * settlement. Without a load there is no seller.
     */
    public static void CargarConfiguracionStockLineaVendedor() {
        // The LEFT JOIN keeps the seller even without a settlement row; only the first row is read
        // if several match.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT v.codigo, v.empresa, v.deposito, v.modoventa, v.essupervisor, l.numero " +
                "FROM vendedor v LEFT JOIN liquidacion l ON l.vendedor = v.codigo", null);
        try {
            if (cursor.moveToFirst()) {
                miVendedor = new VendedorClass();
                miVendedor.codigo = cursor.getString(0).trim();
                miVendedor.empresa = cursor.getInt(1);
                miVendedor.deposito = cursor.getInt(2);
                miVendedor.modoVenta = cursor.getInt(3);
                miVendedor.esSupervisor = cursor.getInt(4) == 1;
                vendedor = miVendedor.codigo;
                // Read from the joined column, which is null when the seller has no settlement
                // row.
                numeroliquidacion = cursor.getInt(5);
            } else {
                miVendedor = null;
            }
        } finally {
            // Closes the cursor even when reading a column throws.
            cursor.close();
        }
    }

    public static void LogActividad(String proceso, String mensaje) {
        Log.i(proceso, mensaje);
    }

    /**
     * Returns the full printed stack trace, including its causes, as one string.
     */
    public static String StackExcepcionCompleto(Exception e) {
        StringWriter texto = new StringWriter();
        e.printStackTrace(new PrintWriter(texto));
        return texto.toString();
    }
}
