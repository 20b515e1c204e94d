/*
 * Lists the clients whose estadosincro is 1 as panel items keyed "clientes|" plus the code. Their
 * date comes from fechamodificacion, and the state stays the default, so they show in grey.
 */
package com.renrafen.app.altocontrolmovil.SincroControl;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The clients created or changed on the phone that the server has not accepted yet.
 */
public class InfoSincroCliente extends InfoSincroBase {

    public static ArrayList<InfoSincroCliente> CargarElementos() {
        ArrayList<InfoSincroCliente> elementos = new ArrayList<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT codigo, nombre, fechamodificacion FROM clientes WHERE estadosincro = 1", null);
        while (cursor.moveToNext()) {
            InfoSincroCliente elemento = new InfoSincroCliente();
            elemento.clave = "clientes|" + cursor.getString(0);
            elemento.descripcion = "Cliente " + cursor.getString(0) + " " + cursor.getString(1);
            // No last attempt is set, so the panel's ordering uses this modification date.
            elemento.fechaElemento = leerFecha(cursor.getString(2));
            elementos.add(elemento);
        }
        cursor.close();
        return elementos;
    }
}
