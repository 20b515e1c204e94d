package com.renrafen.app.altocontrolmovil.ControlDeBultos;

import android.content.Context;

import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The supervisor's check of an issued invoice's packages: the control screen, with its marks in
 * cajassupervisadas.
 */
public class SupervisarCajas extends ControlDocumento {

    public SupervisarCajas() {
        tabla = "cajassupervisadas";
        titulo = R.string.supervisar_titulo;
        marca = "supervisado";
    }

    /** After a load: the whole supervision marks go. */
    public static void BorrarCajasSupervisadas(Context contexto) {
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM cajassupervisadas WHERE parcial = 0");
    }

    /** After a load: the partial supervision marks go. */
    public static void BorrarCajasSupervisadasParcial(Context contexto) {
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM cajassupervisadas WHERE parcial = 1");
    }
}
