package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * Messages to a client's mobile phone through WhatsApp.
 */
public class EnvioWhatsapp {

    /**
     * The link that opens a chat with the client's mobile (a Uruguayan 09X XXX XXX number, with or
     * without spaces, dashes or the 598 prefix); "" when the client has no such number.
     */
    public static String GenerarURLEnvio(String codigoCliente) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT telefono FROM clientes WHERE codigo = ?", new String[]{codigoCliente});
        String telefono = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        String digitos = telefono.replaceAll("[^0-9]", "");
        if (digitos.startsWith("598")) digitos = digitos.substring(3);
        if (digitos.startsWith("0")) digitos = digitos.substring(1);
        if (!digitos.matches("9[0-9]{7}")) return "";
        return "https://wa.me/598" + digitos;
    }
}
