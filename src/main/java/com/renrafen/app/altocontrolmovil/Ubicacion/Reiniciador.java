package com.renrafen.app.altocontrolmovil.Ubicacion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renrafen.app.altocontrolmovil.InicioProgramaMovil;
import com.renrafen.app.altocontrolmovil.R;

import java.util.Objects;

/**
 * Posts a notification on every broadcast, then starts, restarts or stops ServicioUbicacion
 * depending on the action.
 */
public class Reiniciador extends BroadcastReceiver {
    // used to indicate which NotificationID must be shown
    public static final String TAG_NOTIFICATION = "NOTIFICATION_MESSAGE";

    // used to define the NotificationID
    public static final int NOTIFICATION_ID = 111111;

    // used to define the NotificationChannel (Android 8.0+ devices only)
    public static final String CHANNEL_ID = "canalubicacion";

    // only for logging purposes
    private static final String TAG = "Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notification appears for every action, including the one that stops the service.
        startActivityNotification(context, intent, NOTIFICATION_ID, "Acceso GPS", "Logico utiliza GPS.");
    }


    /**
     * Any class may call me by using:
     * <blockquote><pre>Reiniciador.startActivityNotification(context, intent, mNotificationID, mNotificationTittle, mNotificationMessage)</pre></blockquote><p>
     *
     * @param context the context
     * @param intent the intent
     * @param notificationID the notification ID
     * @param title the notification title
     * @param message the notification message
     */

    public static void startActivityNotification(Context context, Intent intent, int notificationID, String title, String message)
    {
        // gets a NotificationManager
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Creo el intent para cuando pulse sobre el acceso GPS osea sobre la notificacion
        // The tap opens the app's main screen.
        Intent ContentIntent = new Intent(context, InicioProgramaMovil.class);
        ContentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on each call.
        PendingIntent ContentPendingIntent = PendingIntent.getActivity(context, 0, ContentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Instances a notification in the device status bar using setSmallIcon
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_latest)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(context.getResources().getColor(R.color.bordeInferiorDetalles))
                .setAutoCancel(true)
                .setContentIntent(ContentPendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // if the device is running Android 8.0
        // you must provide a channel id for the Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Activity Opening Notification", NotificationManager.IMPORTANCE_MIN);
            // Channel settings apply only when the id is first created; later changes are ignored
            // by the system. The id is shared with ServicioUbicacion, so whichever registers
            // first fixes the importance.
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setDescription("Activity opening notification");

            // set its id
            mBuilder.setChannelId(CHANNEL_ID);

            // register its channel against the system
            Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);
        }

        // notifies the notification manager to start the notification using the provided id
        Objects.requireNonNull(mNotificationManager).notify(TAG_NOTIFICATION, notificationID, mBuilder.build());

        //Intent para iniciar, reiniciar o detener el servicio de ubicacion segun la accion recibida
        Intent intentServicio = new Intent(context, ServicioUbicacion.class);

        // Actions are compared ignoring case. A null or unknown action only shows the
        // notification.
        if("IniciarServicioUbicacion".equalsIgnoreCase(intent.getAction())) {

            Log.i("GPSLocation", "Servicio iniciado: " + intent.getAction());
            // The flag is set here so later restart broadcasts are honored; the stop branch clears
            // it.
            ServicioUbicacion.Companion.setVolverAIniciar(true);
            // From 8.0 a start from the background must use startForegroundService, and the
            // service must then call startForeground promptly.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intentServicio);
            else
                context.startService(intentServicio);
        }
        else if("ReiniciarServicioUbicacion".equalsIgnoreCase(intent.getAction())) {
            // Restarts only while the last command was a start, so a service stopped on purpose
            // stays stopped.
            if(ServicioUbicacion.Companion.getVolverAIniciar()){
                Log.i("GPSLocation", "Servicio reiniciado: " + intent.getAction());

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    context.startForegroundService(intentServicio);
                else
                    context.startService(intentServicio);
            }
        }
        else if("DetenerServicioUbicacion".equalsIgnoreCase(intent.getAction())) {
            Log.i("GPSLocation", "Servicio detenido: " + intent.getAction());
            ServicioUbicacion.Companion.setVolverAIniciar(false);
            context.stopService(intentServicio);
        }
    }

}
