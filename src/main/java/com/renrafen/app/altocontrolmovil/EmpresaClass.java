package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The companies of the system, from the empresas table, as "codigo-nombre" entries.
 */
public class EmpresaClass {

    public static String[] ReturnListaEmpresasSistema() {
        ArrayList<String> lista = new ArrayList<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, nombre FROM empresas ORDER BY codigo", null);
        while (cursor.moveToNext()) {
            lista.add(cursor.getInt(0) + "-" + cursor.getString(1));
        }
        cursor.close();
        return lista.toArray(new String[0]);
    }

    /** The list entry of the company, or "" when it is not in the list. */
    public static String ReturnNombreEmpresa(int codigoEmpresa) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT nombre FROM empresas WHERE codigo = ?",
                new String[]{String.valueOf(codigoEmpresa)});
        String nombre = cursor.moveToFirst() ? codigoEmpresa + "-" + cursor.getString(0) : "";
        cursor.close();
        return nombre;
    }
}
