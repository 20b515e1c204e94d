package com.renrafen.app.altocontrolmovil;

import android.app.Application;
import android.content.Context;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The Application: keeps the application context and opens the database when the app starts.
 */
public class Logico extends Application {

    private static Context contexto;

    @Override
    public void onCreate() {
        super.onCreate();
        contexto = getApplicationContext();
        getDB.getInstance().initDB(contexto);
    }

    public static Context getAppContext() {
        return contexto;
    }
}
