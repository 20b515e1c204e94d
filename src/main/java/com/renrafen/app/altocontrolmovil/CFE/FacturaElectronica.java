package com.renrafen.app.altocontrolmovil.CFE;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.Map;
import java.util.TreeMap;

/**
 * Electronic invoicing (CFE) of the companies that have a certificate on the phone.
 */
public class FacturaElectronica {

    /**
     * Checks the certificate of each company in CFECertificadoMovil: company to error text, only
     * for the companies whose certificate cannot be used now.
     */
    public Map<Integer, String> verificarCertificados() {
        Map<Integer, String> errores = new TreeMap<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT DISTINCT empresa FROM CFECertificadoMovil", null);
        while (cursor.moveToNext()) {
            int empresa = cursor.getInt(0);
            String error = new CfeFirma(empresa).certificadoValido();
            if (!error.isEmpty()) errores.put(empresa, error);
        }
        cursor.close();
        return errores;
    }
}
