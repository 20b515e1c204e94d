package com.renrafen.app.altocontrolmovil.stock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.MainScreen;

/**
 * Fired by a repeating alarm: downloads the seller's stock over the REST API and puts it in the
 * database, on its own thread.
 */
public class ServicioAlarmaDescargaStock extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intent) {
        String vendedor = intent.getStringExtra("vendedor");
        PendingResult pendiente = goAsync();
        new Thread(() -> {
            try {
                RecepcionCargaAzure.getInstancia().RecibirStock(vendedor);
            } finally {
                pendiente.finish();
            }
        }).start();
    }

    public static class ControladorTrabajosDescargaStock {

        /**
         * Every half hour, with the REST API and once a load brought the seller; otherwise the
         * alarm is cancelled.
         */
        public static void ConfigurarServicioAlarmaDescargaStock(Context contexto, String vendedor, SQLiteDatabase base) {
            AlarmManager alarmas = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(contexto, ServicioAlarmaDescargaStock.class).putExtra("vendedor", vendedor);
            PendingIntent pendiente = PendingIntent.getBroadcast(contexto, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (!MainScreen.usaWSAzure || vendedor == null
                    || DatabaseUtils.longForQuery(base, "SELECT COUNT(*) FROM vendedor WHERE codigo = ?", new String[]{vendedor.trim()}) == 0) {
                alarmas.cancel(pendiente);
                return;
            }
            alarmas.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                    AlarmManager.INTERVAL_HALF_HOUR, pendiente);
        }
    }
}
