package com.renrafen.app.altocontrolmovil.ControlDeBultos;

import android.content.Context;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The packages the seller controlled (cajascontroladas, written by ControlDocumento).
 */
public class ControlCajas {

    /** After a load: the whole control marks go. */
    public static void BorrarCajasYaControladas(Context contexto) {
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM cajascontroladas WHERE parcial = 0");
    }
}
