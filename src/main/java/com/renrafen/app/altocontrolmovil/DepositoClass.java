/*
 * Reads the depositos table into objects, in code order, and turns them into display strings.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * A depot (warehouse) of the depositos table.
 */
public class DepositoClass {
    private String codigo;
    private String descripcion;

    public String get_codigo() { return codigo; }

    public static ArrayList<DepositoClass> ListarDepositos() {
        ArrayList<DepositoClass> lista = new ArrayList<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, descripcion FROM depositos ORDER BY codigo", null);
        while (cursor.moveToNext()) {
            DepositoClass deposito = new DepositoClass();
            // The code is trimmed as it is read, so get_codigo and the display text carry no
            // padding.
            deposito.codigo = cursor.getString(0).trim();
            deposito.descripcion = cursor.getString(1);
            lista.add(deposito);
        }
        cursor.close();
        return lista;
    }

    /** "codigo-descripcion" for each depot, in the same order. */
    public static String[] ListarDepositosString(ArrayList<DepositoClass> depositos) {
        // The array has the list's size, so an empty list gives an empty array, and index i
        // matches depot i.
        String[] lista = new String[depositos.size()];
        for (int i = 0; i < lista.length; i++) {
            // A depot with code "01" and description "Central" gives "01-Central"; a null
            // description shows as "null".
            lista[i] = depositos.get(i).codigo + "-" + depositos.get(i).descripcion;
        }
        return lista;
    }
}
