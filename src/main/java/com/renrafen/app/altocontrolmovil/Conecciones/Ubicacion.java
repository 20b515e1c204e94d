package com.renrafen.app.altocontrolmovil.Conecciones;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrafen.app.altocontrolmovil.MainScreen;

import java.util.EnumMap;

/**
 * The device's location: one instance per tracking type, the location permission (asked with
 * request code 1232) and the GPS switch (its settings opened for result with request code 1233).
 */
public class Ubicacion {

    public enum TipoInstanciaCoordenadas {NoManda, Vendedor, Documentos}

    public static final int SOLICITUD_PERMISOS = 1232;
    public static final int SOLICITUD_ENCENDER_GPS = 1233;

    private static final String[] PERMISOS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final EnumMap<TipoInstanciaCoordenadas, Ubicacion> instancias = new EnumMap<>(TipoInstanciaCoordenadas.class);

    private final TipoInstanciaCoordenadas tipo;

    private Ubicacion(TipoInstanciaCoordenadas tipo) {
        this.tipo = tipo;
    }

    public static synchronized Ubicacion getInstancia(TipoInstanciaCoordenadas tipo) {
        Ubicacion instancia = instancias.get(tipo);
        if (instancia == null) {
            instancia = new Ubicacion(tipo);
            instancias.put(tipo, instancia);
        }
        return instancia;
    }

    public boolean tengoPermiso(Context contexto) {
        return ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the GPS provider is on, asked of the current screen's context.
     */
    public boolean gpsActivo() {
        LocationManager manager = (LocationManager) MainScreen.ventanaActual.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The answer arrives in actividad.onRequestPermissionsResult with request code 1232.
     */
    public static void solicitarPermisos(Activity actividad, Context contexto) {
        ActivityCompat.requestPermissions(actividad, PERMISOS, SOLICITUD_PERMISOS);
    }

    public static void solicitarEncenderGPS(Activity actividad) {
        actividad.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SOLICITUD_ENCENDER_GPS);
    }
}
