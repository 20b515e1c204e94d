/*
 * Copies the database and uploads it on a worker thread. doInBackground makes the renrafen folder,
 * has BaseClass write the copy, reads the whole file into memory and sends it Base64-encoded to
 * the "respaldo" method with the seller, reference and description. The result is true only when
 * the answer's resultado is 1. onPostExecute then hands that result to the delegate on the UI
 * thread.
 */
package com.renrafen.app.altocontrolmovil.Respaldo;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import com.renrafen.app.altocontrolmovil.BaseClass;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Backs up the database (BaseClass, as <external storage>/renrafen/RespaldoCarga.db) and sends it
 * to the central over the REST API, then tells the delegate whether it got there.
 */
public class GeneracionRespaldoYEnvioAsincrono extends AsyncTask<Void, Void, Boolean> {

    public interface RespuestaCarga {
        void procesoTerminado(boolean resultado);
    }

    private static final String NOMBRE = "RespaldoCarga";
    private final String referencia;
    private final String descripcion;
    private final RespuestaCarga delegado;

    /**
     * Private, so tasks are only made through getInstancia.
     */
    private GeneracionRespaldoYEnvioAsincrono(String referencia, String descripcion, RespuestaCarga delegado) {
        this.referencia = referencia;
        this.descripcion = descripcion;
        this.delegado = delegado;
    }

    /** A task runs once: each backup gets a new one. */
    public static GeneracionRespaldoYEnvioAsincrono getInstancia(String referencia, String descripcion, RespuestaCarga delegado) {
        return new GeneracionRespaldoYEnvioAsincrono(referencia, descripcion, delegado);
    }

    @Override
    protected Boolean doInBackground(Void... parametros) {
        File carpeta = new File(Environment.getExternalStorageDirectory(), "renrafen");
        // Makes the folder the copy is expected in; mkdirs does nothing when the folder already
        // exists.
        carpeta.mkdirs();
        new BaseClass().respaldarBase(NOMBRE, false);
        // The file's existence is checked after the copy is made, so a failed copy returns false
        // without any request.
        File respaldo = new File(carpeta, NOMBRE + ".db");
        if (!respaldo.exists()) return false;
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources; a read error returns false.
        try (InputStream entrada = new FileInputStream(respaldo)) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(buffer)) != -1) datos.write(buffer, 0, leidos);
        } catch (IOException ex) {
            return false;
        }
        return MetodosRemotos.getInstancia().Pedir("respaldo", MensajeWS.class, "vendedor", MainScreen.s_vend, "referencia", referencia,
                "descripcion", descripcion, "datos", Base64.encodeToString(datos.toByteArray(), Base64.NO_WRAP)).resultado == 1;
    }

    @Override
    protected void onPostExecute(Boolean resultado) {
        // The delegate is optional.
        if (delegado != null) delegado.procesoTerminado(resultado);
    }
}
