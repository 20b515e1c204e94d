/*
 * Reads and writes single parameters by name in the parametros table, through the database given
 * to the constructor. Each call runs its own statement.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Named system parameters (recibirCarga, MascaraDocumento, NumeroGuia, ...) kept in the
 * parametros table.
 */
public class ParametrosGenerales {

    public SQLiteDatabase BasedeDatos;

    public ParametrosGenerales(SQLiteDatabase baseDatos) {
        BasedeDatos = baseDatos;
    }

    public static class ParametroItem {
        public String Nombre;
        public String Valor;
    }

    /**
     * A name not stored yet gives an item with Valor "".
     */
    public ParametroItem ObtengoParametro(String nombre) {
        ParametroItem item = new ParametroItem();
        item.Nombre = nombre;
        item.Valor = "";
        Cursor cursor = BasedeDatos.rawQuery("SELECT valor FROM parametros WHERE nombre = ?", new String[]{nombre});
        // A missing row and a NULL valor both leave Valor as the empty string.
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            item.Valor = cursor.getString(0);
        }
        cursor.close();
        return item;
    }

    public void ModificarParametroItem(ParametroItem item) {
        // Whether this replaces the earlier value or adds another row depends on a unique
        // constraint that covers nombre.
        BasedeDatos.execSQL("INSERT OR REPLACE INTO parametros(nombre, valor) VALUES (?, ?)",
                new Object[]{item.Nombre, item.Valor});
    }
}
