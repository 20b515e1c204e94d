/*
 * A lazily made singleton, guarded by the synchronized getInstance, holding the checks done before
 * talking to the central server. isNetworkAvailable asks ConnectivityManager for an active
 * connected network. verificarConeccion makes an HTTP request to the configured server address.
 * The last two methods check and request the storage write permission.
 */
package com.renrafen.app.altocontrolmovil.Singletons;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.InicioProgramaMovil;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the screens share before talking to the central server (singleton).
 */
public class MetodosCompartidos {

    private static MetodosCompartidos instancia;

    public static synchronized MetodosCompartidos getInstance() {
        if (instancia == null) instancia = new MetodosCompartidos();
        return instancia;
    }

    public boolean isNetworkAvailable(Context contexto) {
        // With no active network the info is null, which gives false.
        NetworkInfo red = ((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    /**
     * Whether the configured central server answers. The callers are on the UI thread, where the
     * network can't be used, so the check runs on its own thread and is waited for.
     */
    public boolean verificarConeccion() {
        // A one-element array, so the lambda can write the result the caller reads after join.
        final boolean[] responde = {false};
        Thread prueba = new Thread(() -> {
            try {
                String direccion = LineaComandosCargaDescarga.DireccionServidor(MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo);
                // Any HTTP status counts as an answer; only an exception, such as a bad address,
                // no route or a timeout, leaves false.
                HttpURLConnection conexion = (HttpURLConnection) new URL(direccion + "/").openConnection();
                // Five seconds to connect plus five to read, so the caller can be blocked for
                // about ten seconds.
                conexion.setConnectTimeout(5000);
                conexion.setReadTimeout(5000);
                conexion.getResponseCode();
                conexion.disconnect();
                responde[0] = true;
            } catch (Exception ignorada) {
            }
        });
        prueba.start();
        try {
            // join blocks the caller until the probe ends; when the wait is interrupted, whatever
            // the flag holds at that moment is returned.
            prueba.join();
        } catch (InterruptedException ignorada) {
        }
        return responde[0];
    }

    public boolean necesitoPermisosEscrituraArchivos(Context contexto) {
        // True means the permission still has to be asked for.
        return ContextCompat.checkSelfPermission(contexto, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes to InicioProgramaMovil under MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    public void solicitarPermisoEscrituraCarpeta(Activity actividad, Context contexto) {
        ActivityCompat.requestPermissions(actividad, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, InicioProgramaMovil.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
