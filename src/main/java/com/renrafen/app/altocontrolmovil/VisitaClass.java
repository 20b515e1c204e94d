package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.Date;

/**
 * The visits to clients (visitas) and their types (tiposvisita). A timed visit is open from
 * Visitas.iniciarVisita until the visit screen closes it: till then its row has no fechafin, and
 * the sync leaves it out.
 */
public class VisitaClass {

    /** The visit in progress: when it started and the client's code. */
    public static class InicioFinVisita {
        public Date fechaInicio;
        public String cliente;
    }

    /** Whether any visit type is a timed one. */
    public static boolean TengoTipoVisitaTemporizada(SQLiteDatabase base) {
        Cursor cursor = base.rawQuery("SELECT COUNT(*) FROM tiposvisita WHERE temporizada = 1", null);
        cursor.moveToFirst();
        boolean tengo = cursor.getInt(0) > 0;
        cursor.close();
        return tengo;
    }

    /** The timed visit still open, or null when there is none. */
    public static InicioFinVisita obtenerInicioFinVisita(Context contexto, SQLiteDatabase base) {
        Cursor cursor = base.rawQuery("SELECT cliente, fecha FROM visitas WHERE fechafin IS NULL ORDER BY id DESC LIMIT 1", null);
        InicioFinVisita visita = null;
        if (cursor.moveToFirst()) {
            visita = new InicioFinVisita();
            visita.cliente = cursor.getString(0);
            try {
                visita.fechaInicio = MainScreen.FormatoFecha.parse(cursor.getString(1));
            } catch (ParseException e) {
                visita.fechaInicio = new Date();
            }
        }
        cursor.close();
        return visita;
    }
}
