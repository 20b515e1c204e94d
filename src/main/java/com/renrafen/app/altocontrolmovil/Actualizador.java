/*
 * Downloads an app package and hands it to the system installer. onCreate reads the version and
 * url extras, falling back to the server address from MainScreen's settings plus
 * /actualizacion/{version}. It then starts a background thread that runs descargar into
 * renrafen/altocontrolmovil-{version}.apk on external storage. That thread posts back to the UI
 * thread, which either shows the error in estado or calls instalar. instalar exposes the file
 * through a FileProvider and starts an ACTION_VIEW intent. estado is used on both paths, so it is
 * assigned before the thread starts.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Updates the app to the given version: downloads its package from the url given, or from the
 * central server (GET {address}/actualizacion/{version}) when there is none, into the renrafen
 * folder of external storage and hands it to the system installer.
 */
public class Actualizador extends Activity {

    /**
     * MIME type set on the installer intent so the system routes the file to the package
     * installer.
     */
    static final String TIPO_APK = "application/vnd.android.package-archive";

    /**
     * Status line, written only on the UI thread, either directly in onCreate or through
     * runOnUiThread from the download thread.
     */
    TextView estado;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actualizador);
        String version = getIntent().getStringExtra("version");
        String url = getIntent().getStringExtra("url");
        // A missing or blank url extra selects the server route; for example, version 2.5 gives
        // {address}/actualizacion/2.5. If the settings give an empty address, the url has no
        // protocol, and new URL fails inside descargar, which reports the error.
        if (url == null || url.trim().isEmpty()) {
            url = LineaComandosCargaDescarga.DireccionServidor(MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo)
                    + "/actualizacion/" + version;
        }
        ((TextView) findViewById(R.id.ac_version)).setText("Actualizar a la versión " + version);
        estado = findViewById(R.id.ac_estado);
        estado.setText("Descargando...");
        File carpeta = new File(Environment.getExternalStorageDirectory(), "renrafen");
        // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream fails later
        // and descargar returns the reason.
        carpeta.mkdirs();
        File paquete = new File(carpeta, "altocontrolmovil-" + version + ".apk");
        // Copied into a final local because the lambda can only capture effectively final
        // variables, and url is reassigned above.
        final String direccion = url.trim();
        // The network can't be used on the UI thread.
        new Thread(() -> {
            String error = descargar(direccion, paquete);
            // Views may only be touched on the UI thread, so the outcome is handled there.
            runOnUiThread(() -> {
                if (error == null) {
                    instalar(paquete);
                } else {
                    estado.setText(error);
                }
            });
        }).start();
    }

    /** Writes the package to the file; the reason when it could not, null otherwise. */
    static String descargar(String direccion, File paquete) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(direccion).openConnection();
            try {
                conexion.setConnectTimeout(10000);
                conexion.setReadTimeout(60000);
                // Any status other than 200 returns the code as text, without opening the file.
                if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "No se pudo descargar la versión: el servidor respondió " + conexion.getResponseCode();
                }
                // Copies in 8 KB chunks. try-with-resources closes both streams before success is
                // returned.
                try (InputStream entrada = conexion.getInputStream(); OutputStream salida = new FileOutputStream(paquete)) {
                    byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = entrada.read(buffer)) != -1) salida.write(buffer, 0, leidos);
                }
                return null;
            } finally {
                conexion.disconnect();
            }
        } catch (Exception ex) {
            // Any exception, including one in the middle of the copy, deletes the file so no
            // truncated package stays on disk.
            paquete.delete();
            return "No se pudo descargar la versión: " + ex.getMessage();
        }
    }

    void instalar(File paquete) {
        // The authority is the package name plus ".archivos". It must match a FileProvider
        // declared for the app with a path covering the renrafen folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".archivos", paquete);
        Intent instalador = new Intent(Intent.ACTION_VIEW);
        instalador.setDataAndType(uri, TIPO_APK);
        // The read grant lets the installer open the content uri, and NEW_TASK starts it as its
        // own task.
        instalador.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        estado.setText("Versión descargada");
        startActivity(instalador);
    }
}
