package com.renrafen.app.altocontrolmovil;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;

public class ServicioUbicacion3 extends Service {
    /**
     * 120000 ms. It serves both as the handler repeat interval and as the minimum time gap between
     * accepted fixes.
     */
    public final int DOS_MINUTOS = 1000 * 60 * 2; // Milisegundos de 1000 es un segundo. Por el 60 * 2 porque es lo mismo 120000 es decir 2 minutos
    public final int VEINTE_MINUTOS = 1000 * 60 * 20; // 20 minutos;

    public LocationManager mLocationManager;
    public LocationUpdaterListener mLocationListener; // Definición de la clase.

    public Boolean estaCorriendo = false;

    public Location mejorUbicacionAnterior = null;

    // Varaibles para el Handler utilizado en esta clase
    Handler mHandler = new Handler();
    /**
     * Runs on the thread that created mHandler and re-posts itself every two minutes. It restarts
     * location listening if it was stopped after a fix.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            if (!estaCorriendo)
                // Arranca el thread si no está corriendo.
                comenzarListening();

            mHandler.postDelayed(mHandlerTask, DOS_MINUTOS);
        }};


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Definición del listener para escuchar los cambios en la locación y su respectivo uso.
        mLocationListener = new LocationUpdaterListener();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent  intent, int flags, int startId) {

        // Runs the task immediately instead of waiting two minutes. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        mHandlerTask.run();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Detener los threads. Agrego para prevenir posible fuga de memoria:
        pararListening();
        // removeCallbacks drops every pending post of the task, so no restart happens after
        // destruction.
        mHandler.removeCallbacks(mHandlerTask);
        super.onDestroy();
    }

    private void comenzarListening() {

        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            // Minimums of 0 for time and distance ask for updates as often as the provider
            // delivers them. The same listener serves both network and GPS.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }

        // Both network and GPS providers request updates.
        // Empecé a esuchar por el GPS
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0 ,mLocationListener);
        }

        estaCorriendo=true; // EStoy corriendo.
    }

    private void pararListening() {

        // Removes the listener from both providers at once.
        mLocationManager.removeUpdates(mLocationListener);
        estaCorriendo = false;
    }

    // Clase para hacer el tratamiento de los resultados..
    public class LocationUpdaterListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            // Only a fix more than two minutes newer than the last accepted one is handled. Others
            // are ignored and listening continues.
            if (esMejorUbicacion(location, mejorUbicacionAnterior)) {
                mejorUbicacionAnterior= location;
                // Listening is stopped in finally after every accepted fix, whatever happens
                // below, and the handler task restarts it. A latitude of exactly 0 is treated as
                // no fix.
                try {
                    //Si puedo obtener la latitud y longitud significa que estoy con red y puedo procesar la locacion obtenida.
                    if (location.getLatitude() != 0) {

                        Double latitud = location.getLatitude();
                        Double longitud = location.getLongitude();

                        Resultado resultadoLogueo = new Resultado();

                        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
                        try {
                            resultadoLogueo = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo,  null);
                        }
                         catch (Exception ex2) {
                             Log.e("LOGICO ubic NO SUBIDO ", String.valueOf(ex2.getMessage()));
                        }

                        if (resultadoLogueo != null) {
                            boolean activo = resultadoLogueo.StatusBoolean;
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally {
                    //  Paro la escucha de la locación
                    pararListening();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider stops updates from both providers until the next handler tick.
            pararListening();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Esta es la lógica para el nuevo listener..
     * @param location la locacion nueva obtenida
     * @param currentBestLocation la última mejor que se obtuvo
     */
    protected boolean esMejorUbicacion(Location location, Location currentBestLocation) {
        // The first fix is always accepted.
        if (currentBestLocation == null) {
            // Una nueva ubicación es siempre mejor que nada
            return true;
        }

        // Verifica si la locacion nueva es más nueva o antigua
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix 150000 ms after the last accepted one passes; one 90000 ms after does not.
        // Accuracy and provider are not compared.
        boolean esSignificativamenteMasNuevo = timeDelta > DOS_MINUTOS;

        // Solo es mejor si pasaron más de dos minutos desde la anterior.
        if (esSignificativamenteMasNuevo) {
            return true;
        }
        else  {
            return false;
        }
    }

    private boolean esElMismoProveedor(String proveedor1, String proveedor2) {
        // Null-safe equality: two nulls count as the same provider.
        if (proveedor1 == null) {
            return proveedor2 == null;
        }
        return proveedor1.equals(proveedor2);
    }

}
