package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A document of the phone, identified by company, correlativo, series and number.
 */
public class DocumentoClass {
    public SQLiteDatabase BasedeDatos;
    public int Empresa;
    public String Correlativo;
    public String Serie;
    public long Numero;

    /** Loads the pending stock movement with that movstock rowid, the id the stock screen edits. */
    public void LoadDocumento(String id, Object llamador) {
        Cursor cursor = BasedeDatos.rawQuery("SELECT empresa, correlativo, serie, numero FROM movstock WHERE rowid = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            Empresa = cursor.getInt(0);
            Correlativo = cursor.getString(1);
            Serie = cursor.getString(2);
            Numero = cursor.getLong(3);
        }
        cursor.close();
    }

    /** Deletes the loaded pending document with its lines. */
    public void BorraDocumentoPendiente(Object llamador) {
        Object[] clave = {Empresa, Correlativo, Serie, Numero};
        for (String tabla : new String[]{"movstocklotes", "movstockrenglones", "movstock"}) {
            BasedeDatos.execSQL("DELETE FROM " + tabla + " WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
        }
    }
}
