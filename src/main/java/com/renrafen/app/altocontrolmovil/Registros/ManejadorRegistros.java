package com.renrafen.app.altocontrolmovil.Registros;

import android.content.Context;
import android.os.Build;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.Date;

/**
 * The activity log of the phone, kept in the registros table.
 */
public class ManejadorRegistros {

    public enum TipoRegistro {Info, Error}

    public static void RegistrarActividad(TipoRegistro tipo, String vendedor, int numeroLiquidacion, String mensaje) {
        getDB.getInstance().getAndroidApp().execSQL(
                "INSERT INTO registros(fecha, tipo, vendedor, liquidacion, mensaje) VALUES (?, ?, ?, ?, ?)",
                new Object[]{MainScreen.FormatoFecha.format(new Date()), tipo.name(), vendedor, numeroLiquidacion, mensaje});
    }

    /**
     * Records the device the seller works on: maker, model, Android version and app version.
     */
    public static void GenerarDatosMovil(String vendedor, Context contexto) {
        RegistrarActividad(TipoRegistro.Info, vendedor, MainScreen.numeroliquidacion,
                "Datos movil: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + ", " + contexto.getPackageName() + " " + MainScreen.versionName);
    }
}
