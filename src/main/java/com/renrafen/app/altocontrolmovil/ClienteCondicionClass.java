/*
 * Holds a sale condition's code and trimmed description, loaded from condicionesventa through
 * BasedeDatos, which must be set first.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A sale condition (condicionesventa).
 */
public class ClienteCondicionClass {
    public SQLiteDatabase BasedeDatos;
    public int codigo;
    public String descripcion = "";

    public void load(int codigo) {
        // The code is kept even when no row matches, so the client keeps its condition code with
        // an empty description.
        this.codigo = codigo;
        Cursor cursor = BasedeDatos.rawQuery("SELECT descripcion FROM condicionesventa WHERE codigo = ?",
                new String[]{String.valueOf(codigo)});
        descripcion = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0).trim() : "";
        cursor.close();
    }

    /** The "codigo-descripcion" text the form's spinner shows for the condition. */
    public String obtenerDescripcion(int codigo) {
        // Does not use BasedeDatos or this object's fields. It queries the shared database for the
        // code it is given.
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "condicionesventa WHERE codigo = ?", String.valueOf(codigo));
    }
}
