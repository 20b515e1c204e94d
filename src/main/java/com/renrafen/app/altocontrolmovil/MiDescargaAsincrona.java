/*
 * getInstance hands back the task that is still running, or a new one, and sets the caller's
 * delegate on it. doInBackground parses the package with WizardXML before opening the transaction.
 * It then walks the children of wiz.ElementoActual, replacing each table through CargarTabla, and
 * reloads MainScreen only after the commit. onPostExecute and onCancelled both call terminar,
 * which clears the shared instance and closes the dialog; only onPostExecute reports to the
 * delegate.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Applies the load package written to <external storage>/renrafen/PaqueteCargaCOMP.xml to the
 * database in one transaction: each table of the package is replaced by its rows. The phone's
 * documents are emptied, or kept with mantenerDocumentos. Then MainScreen reloads its
 * configuration and seller, and processFinish gets the outcome on the UI thread.
 */
public class MiDescargaAsincrona extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the UI thread with true only when the package was read, committed and the
     * configuration reloaded.
     */
    public interface RespuestaAsync {
        void processFinish(Boolean resultado);
    }

    /** The phone's documents, their lines and their sync record. */
    static final List<String> TABLAS_DOCUMENTOS = Arrays.asList("facturas", "facturasrenglones", "pagos", "pagosentregas",
            "movstock", "movstockrenglones", "movstocklotes", "movcaja", "cheques", "visitas", "documentossincronizados");

    public static MiDescargaAsincrona instancia;
    public RespuestaAsync delegate;
    public int liquidacionAnterior;
    public boolean mantenerDocumentos;
    private ProgressDialog progreso;

    public static synchronized MiDescargaAsincrona getInstance(RespuestaAsync delegate) {
        // An AsyncTask runs only once, so a pending or finished task is replaced; a running one is
        // reused, and only the last delegate set gets processFinish.
        if (instancia == null || instancia.getStatus() != Status.RUNNING) instancia = new MiDescargaAsincrona();
        instancia.delegate = delegate;
        return instancia;
    }

    @Override
    protected void onPreExecute() {
        // An application context cannot host a dialog, so without an Activity the work runs with
        // no progress shown.
        if (MainScreen.ventanaActual instanceof Activity) {
            progreso = ProgressDialog.show(MainScreen.ventanaActual, "", "Procesando carga...", true, false);
        }
    }

    @Override
    protected Boolean doInBackground(Void... parametros) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            WizardXML wiz = new WizardXML();
            // Parsed before the transaction opens, so a missing or malformed file returns false
            // with the database untouched.
            try (FileInputStream entrada = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "renrafen/PaqueteCargaCOMP.xml"))) {
                wiz.crearWizCompleto(entrada);
            }
            base.beginTransaction();
            try {
                // Emptied inside the same transaction, so a failure later in the load restores the
                // documents.
                if (!mantenerDocumentos) {
                    for (String tabla : TABLAS_DOCUMENTOS) base.delete(tabla, null, null);
                }
                for (Node tabla = wiz.ElementoActual.getFirstChild(); tabla != null && !isCancelled(); tabla = tabla.getNextSibling()) {
                    // Skips whitespace text nodes, the Parametros element and, when documents are
                    // kept, their tables; the node name is lowercased because TABLAS_DOCUMENTOS
                    // holds lowercase names.
                    if (tabla.getNodeType() != Node.ELEMENT_NODE || tabla.getNodeName().equals("Parametros")
                            || (mantenerDocumentos && TABLAS_DOCUMENTOS.contains(tabla.getNodeName().toLowerCase()))) continue;
                    CargarTabla(base, (Element) tabla);
                }
                // Returning before setTransactionSuccessful makes endTransaction roll back every
                // table, and AsyncTask then calls onCancelled instead of onPostExecute.
                if (isCancelled()) return false;
                base.setTransactionSuccessful();
            } finally {
                base.endTransaction();
            }
            // Runs after the commit so the configuration and seller are read from the new rows;
            // the activity record below uses the new seller and settlement.
            MainScreen.CargarConfiguracionesIniciales(MainScreen.ventanaActual != null ? MainScreen.ventanaActual : Logico.getAppContext());
            MainScreen.CargarConfiguracionStockLineaVendedor();
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion,
                    "Carga recibida, liquidación anterior " + liquidacionAnterior);
            return true;
        } catch (Exception ex) {
            Log.e("Carga", "No se pudo procesar la carga", ex);
            return false;
        }
    }

    /**
     * Replaces the rows of the table the element names with its fila children, taking only the
     * attributes that are columns of the table. A table the schema lacks is skipped.
     */
    public static void CargarTabla(SQLiteDatabase base, Element tabla) {
        String nombre = tabla.getNodeName();
        Set<String> columnas = new HashSet<>();
        // Column 1 of table_info is the column name; double quotes are removed from the element
        // name so it cannot end the quoted identifier.
        try (Cursor cursor = base.rawQuery("PRAGMA table_info(\"" + nombre.replace("\"", "") + "\")", null)) {
            while (cursor.moveToNext()) columnas.add(cursor.getString(1).toLowerCase());
        }
        // table_info returns no rows for an unknown table, so the element is ignored and no rows
        // are removed.
        if (columnas.isEmpty()) return;
        // Every existing row goes, even when the element has no fila children, which leaves the
        // table empty.
        base.delete(nombre, null, null);
        for (Node fila = tabla.getFirstChild(); fila != null; fila = fila.getNextSibling()) {
            if (fila.getNodeType() != Node.ELEMENT_NODE) continue;
            ContentValues valores = new ContentValues();
            NamedNodeMap atributos = fila.getAttributes();
            for (int i = 0; i < atributos.getLength(); i++) {
                Node atributo = atributos.item(i);
                // Matched case-insensitively, e.g. attribute Codigo="7" fills column codigo;
                // values go in as text and SQLite applies the column's type affinity.
                if (columnas.contains(atributo.getNodeName().toLowerCase())) valores.put(atributo.getNodeName(), atributo.getNodeValue());
            }
            // A row with no known column is skipped; insert returns -1 on a constraint failure
            // instead of throwing, so one bad row does not abort the load.
            if (valores.size() > 0) base.insert(nombre, null, valores);
        }
    }

    @Override
    protected void onPostExecute(Boolean resultado) {
        terminar();
        if (delegate != null) delegate.processFinish(resultado);
    }

    @Override
    protected void onCancelled(Boolean resultado) {
        terminar();
    }

    private void terminar() {
        // Clearing the shared instance lets the next getInstance build a new task.
        instancia = null;
        if (progreso != null && progreso.isShowing()) progreso.dismiss();
    }
}
