/*
 * Loads one row of articulos into public fields, matching on the trimmed code or barcode through
 * one shared query. When no row matches, the fields keep their previous values and unidadmin keeps
 * its default of 1.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An article of the articulos table, read by code or by barcode. codigo stays null when none is
 * found.
 */
public class ArticuloClass {
    public SQLiteDatabase BasedeDatos;
    public String _id;
    public String codigo;
    public String descripcion;
    /**
     * Defaults to 1, so a caller that multiplies by it gets the quantity unchanged when no article
     * was loaded.
     */
    public double unidadmin = 1;

    public void Load(String codigo) {
        cargar("trim(codigo) = ?", codigo);
    }

    public void LoadCodigoBarras(String codigoBarras, Context contexto) {
        cargar("trim(codigobarras) = ?", codigoBarras);
    }

    private void cargar(String condicion, String valor) {
        // Only the first matching row is read. The value is trimmed and bound as a parameter,
        // while the condition text is one of the two fixed strings from Load and LoadCodigoBarras.
        Cursor cursor = BasedeDatos.rawQuery("SELECT _id, rtrim(codigo), descripcion, unidadmin FROM articulos WHERE " + condicion,
                new String[]{valor.trim()});
        if (cursor.moveToFirst()) {
            _id = cursor.getString(0);
            codigo = cursor.getString(1);
            descripcion = cursor.getString(2);
            unidadmin = cursor.getDouble(3);
        }
        cursor.close();
    }
}
