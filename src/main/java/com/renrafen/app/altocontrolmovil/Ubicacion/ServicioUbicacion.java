/*
 * Runs a foreground service that logs the seller in once per start command and then, every 30
 * seconds, asks the enabled GPS and network providers for location updates.
 * LocationUpdaterListener keeps a fix only if esMejorUbicacion prefers it over the last kept one,
 * logs its coordinates, and removes the updates until the next tick registers them again.
 * Companion's static flags are shared with Reiniciador. On destroy the service stops updates,
 * cancels the timer and sends a broadcast to Reiniciador. Reiniciador starts the service again
 * only while volverAIniciar is still true.
 */
package com.renrafen.app.altocontrolmovil.Ubicacion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Conecciones.Ubicacion;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.util.List;

public class ServicioUbicacion extends Service {

    /**
     * volverAIniciar: whether Reiniciador honours a restart (set by a start, cleared by a stop).
     * tipoServicio: what the seller's location is tracked for; NoManda means no tracking.
     */
    public static final class Companion {
        private static boolean volverAIniciar;
        private static Ubicacion.TipoInstanciaCoordenadas tipoServicio = Ubicacion.TipoInstanciaCoordenadas.NoManda;

        public static boolean getVolverAIniciar() { return volverAIniciar; }
        public static void setVolverAIniciar(boolean valor) { volverAIniciar = valor; }
        public static Ubicacion.TipoInstanciaCoordenadas getTipoServicio() { return tipoServicio; }
        public static void setTipoServicio(Ubicacion.TipoInstanciaCoordenadas valor) { tipoServicio = valor; }
    }

    private LocationManager mLocationManager;
    private LocationUpdaterListener mLocationListener;

    private List<Location> listaUbicaciones;
    private SharedPreferences sharedPreferences;
    private Location mejorUbicacionAnterior = null;

    private LineaComandosCargaDescarga linea;
    private Resultado resultadoLogueo;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8.0 a foreground notification needs a channel, so foregroundPropio builds
        // one. Older versions go foreground with an empty Notification under id 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            foregroundPropio();
        else
            startForeground(1,new Notification());

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mLocationListener = new LocationUpdaterListener();
    }

    private void foregroundPropio(){
            String CHANNEL_ID = "canalubicacion";
            // Reiniciador uses the same channel id, so whichever call registers the channel first
            // fixes its importance.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    "Servicio ubicacion", NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                throw new AssertionError();
            }
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setContentTitle("Logico ubicacion")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // The service must call startForeground soon after a startForegroundService call,
            // which is why this runs from onCreate.
            startForeground(2, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        comenzar();
        // With START_STICKY the system recreates a killed service, and every start command, a
        // sticky restart included, runs comenzar again.
        return Service.START_STICKY;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        detener();
        // Removing the pending callback ends the 30-second repost loop, so no ticks run after
        // destroy.
        mHandler.removeCallbacks(mHandlerTask);

        //Aviso al broadcast receiver Reiniciador que el servicio se detuvo
        Intent intentBroadcast = new Intent();
        // Reiniciador compares this action case-insensitively with "ReiniciarServicioUbicacion".
        // It restarts the service only if volverAIniciar is true, and its stop action clears that
        // flag before stopping the service.
        intentBroadcast.setAction("reiniciarservicioubicacion");
        intentBroadcast.setClass(this,Reiniciador.class);
        sendBroadcast(intentBroadcast);

    }


    public void comenzar()
    {
        // The default object gives the StatusBoolean check below something to read when
        // IniciarSesion throws. A failed login is only logged, and tracking starts anyway.
        resultadoLogueo = new Resultado();
        linea = new LineaComandosCargaDescarga();

        try{
            //iniciar sesión
            resultadoLogueo = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(),
                    MainScreen.ingresarWsManual,MainScreen.WsDesdePc,MainScreen.WsFijo, null);
        }catch(Exception ex)
        {
            Log.e("Ubicacion","Error al iniciar sesion");
        }

        if(!resultadoLogueo.StatusBoolean)
        {
            Log.e("Ubicacion","Error al iniciar sesion 2");
        }

        //iniciar la obtencion periodica de coordenadas
        mHandlerTask.run();

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     */
    Handler mHandler = new Handler();
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The first call runs the task at once, and each run posts the next one 30000 ms
            // later.
            obtenerCoordenadas();
            mHandler.postDelayed(mHandlerTask, 30000);
        }
    };
    private void obtenerCoordenadas() {

        List<String> proveedores;
        // Passing true limits the list to enabled providers, so with both GPS and network disabled
        // this tick requests nothing.
        proveedores = mLocationManager.getProviders(true);

        if(proveedores.contains(LocationManager.GPS_PROVIDER)) {

            // Both providers share one listener, with a minimum time of 30000 ms and a minimum
            // distance of 0.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, mLocationListener);
        }

        if (proveedores.contains(LocationManager.NETWORK_PROVIDER)) {

            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, mLocationListener);
        }
    }

    public void detener()
    {
        mLocationManager.removeUpdates(mLocationListener);

    }

    private void limpiarLista()
    {
        listaUbicaciones.clear();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("Ubicaciones");
        editor.commit();
    }

    public class LocationUpdaterListener implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {

            // Each fix is compared with the last accepted fix, not with the last one received.
            if (esMejorUbicacion(location, mejorUbicacionAnterior)) {
                mejorUbicacionAnterior = location;

                try
                {
                    // Only the logging is skipped when latitude is exactly zero. The fix itself is
                    // still kept as mejorUbicacionAnterior.
                    if(location.getLatitude()!=0)
                    {
                        Log.i("Coordenadas", "Latitud - " + Double.toString(location.getLatitude()) + " - Longitud - " + Double.toString(location.getLongitude()));
                    }
                } catch ( Exception ex) {
                    ex.printStackTrace();
                }finally {
                    // After an accepted fix, all updates are removed, so each tick yields at most
                    // one accepted location. A rejected fix leaves the updates active.
                    detener();
                }
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

    }

    /**
     * The first fix and any GPS fix are always accepted. A fix from another provider is accepted
     * only if its time is at least 30000 ms after the current best. For example, with the best at
     * 100000, a network fix at 125000 differs by 25000 and is rejected, while one at 130000 is
     * accepted.
     */
    protected boolean esMejorUbicacion(Location nuevaUbicacion, Location mejorUbicacionActual)
    {
        if(mejorUbicacionActual == null){
            return  true;
        }

        if(nuevaUbicacion.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER))
        {
            return true;
        }

        long tiempoDiferencia = nuevaUbicacion.getTime() - mejorUbicacionActual.getTime(); //Tiempo de diferencia (ms) entre las 2 ubicaciones
        boolean nuevaUbicacionMasNueva = tiempoDiferencia >= 30000; //Compruebo si la nueva ubicacion es mucho más nueva que la anterior

        return nuevaUbicacionMasNueva;
    }

    private boolean esElMismoProveedor(String proveedor1, String proveedor2)
    {
        if(proveedor1 == null)
        {
            return  proveedor2 == null;
        }
        return proveedor1.equals(proveedor2);
    }
}
