/*
 * Answers whether the seller may do each action, from the permisos table, with one query per call.
 * Each Companion getter passes a fixed action name to permitido. Nothing is cached, so a change to
 * the table shows on the next call.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The seller's permissions, from the permisos table (accion, permiso): an action is allowed when
 * its row holds permiso 1. Callers reach them as Permisos.Companion.getX().
 */
public class Permisos {

    private static boolean permitido(String accion) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        Cursor cursor = base.rawQuery("SELECT permiso FROM permisos WHERE accion = ?", new String[]{accion});
        // A missing row, a NULL permiso or any value other than 1 gives false.
        boolean permitido = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return permitido;
    }

    /**
     * This nested static class gives callers the Permisos.Companion.getX() form, the way a Kotlin
     * companion object is reached from Java.
     */
    public static final class Companion {
        public static boolean getPermiteEmitido() { return permitido("PermiteEmitido"); }
        public static boolean getPermiteCrearCliente() { return permitido("PermiteCrearCliente"); }
        public static boolean getPermiteModificarCliente() { return permitido("PermiteModificarCliente"); }
        /**
         * The action name stored for this getter is SoloEmitePendientes, without the Permiso
         * prefix in the getter's name.
         */
        public static boolean getPermisoSoloEmitePendientes() { return permitido("SoloEmitePendientes"); }
        public static boolean getPermiteInformes() { return permitido("PermiteInformes"); }
        public static boolean getPermiteCobranza() { return permitido("PermiteCobranza"); }
        public static boolean getFuerzaDescargaStockSinControlDocumentos() { return permitido("FuerzaDescargaStockSinControlDocumentos"); }
        public static boolean getEnviaUbicacionVendedor() { return permitido("EnviaUbicacionVendedor"); }
        public static boolean getEnviaUbicacionDocumento() { return permitido("EnviaUbicacionDocumento"); }
        public static boolean getDatosExtrasCliente() { return permitido("DatosExtrasCliente"); }
        public static boolean getUnidadCombinada() { return permitido("UnidadCombinada"); }
        public static boolean getMultiUnidad() { return permitido("MultiUnidad"); }
    }
}
