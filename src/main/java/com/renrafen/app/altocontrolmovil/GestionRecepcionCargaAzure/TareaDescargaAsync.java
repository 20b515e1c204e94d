/*
 * Runs the load reception off the main thread. onPreExecute sets the shared processing flag of
 * RecepcionCargaAzure, and onPostExecute or onCancelled clears it, so the flag covers the whole
 * run. doInBackground uses only the first mode passed to execute and returns the server's answer.
 * It reports each step through publishProgress to whichever listener is set when the message
 * reaches the main thread.
 */
package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import android.os.AsyncTask;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ManejoXml;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.File;

/**
 * Receives the seller's load over the REST API. A load (CargaAzureMovilPrimeraVez), or one the
 * central generates first (CargaAzureMovilGenerarCarga), comes after uploading the pending
 * documents; a downloaded one is written to <external storage>/renrafen/PaqueteCargaCOMP.xml for
 * MiDescargaAsincrona. CargaAzureMovilRecepcionStock only updates the stock. The answer (CargaWS,
 * VersionWS or StockWS) and the progress go to the listener.
 */
public class TareaDescargaAsync extends AsyncTask<TareaDescargaAsync.TareaRecepcionCargaEjecutar, String, MensajeWS> {

    public enum TareaRecepcionCargaEjecutar {CargaAzureMovilPrimeraVez, CargaAzureMovilRecepcionStock, CargaAzureMovilGenerarCarga}

    /**
     * Volatile and replaceable through setListenerMensajesUsuario, so progress and the final
     * answer go to whichever listener is current. A null listener just drops them.
     */
    private volatile ListenerProgresoRecepcionCarga listener;

    public TareaDescargaAsync(ListenerProgresoRecepcionCarga listener) {
        this.listener = listener;
    }

    public void setListenerMensajesUsuario(ListenerProgresoRecepcionCarga listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(true);
    }

    @Override
    protected MensajeWS doInBackground(TareaRecepcionCargaEjecutar... modos) {
        RecepcionCargaAzure recepcion = RecepcionCargaAzure.getInstancia();
        // Cleared on every run, so a save error from an earlier run is not reported again.
        recepcion.respuestaBajadaCarga = "";
        if (modos[0] == TareaRecepcionCargaEjecutar.CargaAzureMovilRecepcionStock) {
            publishProgress("Recibiendo stock...");
            return recepcion.RecibirStock(MainScreen.s_vend);
        }
        // Pending documents are uploaded before any load is requested. Passing publishProgress as
        // the callback sends the sync's own messages to the listener.
        BackgroundSincroDocumentos.getInstance().SincronizarDocumentos(MainScreen.s_vend, MainScreen.numeroliquidacion, true, this::publishProgress);
        boolean generar = modos[0] == TareaRecepcionCargaEjecutar.CargaAzureMovilGenerarCarga;
        publishProgress(generar ? "Generando carga..." : "Descargando carga...");
        MensajeWS respuesta = MetodosRemotos.getInstancia().ObtenerCarga(MainScreen.s_vend, generar);
        // Only a CargaWS with resultado 1 is saved. Any other answer is returned untouched.
        if (respuesta instanceof CargaWS && respuesta.resultado == 1) {
            publishProgress("Guardando carga...");
            try {
                String xml = new WizardXML().DescomprimirXML(((CargaWS) respuesta).cargaXML);
                new ManejoXml().writeToFile(new File(Environment.getExternalStorageDirectory(), "renrafen").getPath(), xml, "PaqueteCargaCOMP.xml");
                // Set only after the file has been written, so a failed write never marks a load
                // as unfinished.
                recepcion.setearUltimaCargaSinFinalizar(true);
            } catch (Exception ex) {
                // The answer keeps resultado 1 even when saving fails, so the listener must also
                // check getRespuestaBajadaCarga.
                recepcion.respuestaBajadaCarga = "No se pudo guardar la carga recibida: " + ex.getMessage();
            }
        }
        return respuesta;
    }

    @Override
    protected void onProgressUpdate(String... mensajes) {
        // Read once into a local, so a listener swapped to null between the check and the call
        // cannot cause a failure.
        ListenerProgresoRecepcionCarga actual = listener;
        if (actual != null) actual.ActualizarMensajeProgreso(mensajes[0]);
    }

    @Override
    protected void onPostExecute(MensajeWS respuesta) {
        RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);
        ListenerProgresoRecepcionCarga actual = listener;
        if (actual != null) actual.TareasPostEjecucionCarga(respuesta);
    }

    @Override
    protected void onCancelled(MensajeWS respuesta) {
        // No listener is called on cancel; only the flag is cleared.
        RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);
    }
}
