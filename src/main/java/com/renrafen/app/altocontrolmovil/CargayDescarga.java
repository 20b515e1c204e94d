package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The "descarga directa": the seller's settlement documents written as an XML file in the
 * renrafen folder, to be taken to the central without the server.
 */
public class CargayDescarga {

    public SQLiteDatabase BasedeDatos;

    /**
     * Writes renrafen/Descarga_{vendedor}_{liquidacion}.xml with every document of the phone, in
     * the XML the sync sends. Returns false when it could not be written.
     */
    public boolean GenerarDescargaXML(Context contexto, LocalDataBaseHelper ayudante, String vendedor, String liquidacion) {
        try {
            if (BasedeDatos == null) BasedeDatos = ayudante != null ? ayudante.getWritableDatabase() : getDB.getInstance().getAndroidApp();
            WizardXML wiz = DocumentoClass.GenerarXML(BasedeDatos, false, new ArrayList<>(), vendedor, liquidacion, new ArrayList<>(), contexto);
            new ManejoXml().writeToFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/renrafen",
                    DocumentoClass.ATexto(wiz), "Descarga_" + vendedor.trim() + "_" + liquidacion + ".xml");
            return true;
        } catch (Exception ex) {
            Log.e("Descarga", "No se pudo generar la descarga directa", ex);
            return false;
        }
    }
}
