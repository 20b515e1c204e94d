package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * A scanned code read through one of the document's barcode masks, set up in compxdocumento
 * (propiedad 'MascaraPallet' for a pallet label, 'MascaraCaja' for a box). In a mask, each A, L, P
 * and C marks a character of the article code, lot code, pallet code and quantity; any other
 * character must appear as it is, and the code must be as long as the mask.
 */
public class MascaraClassLotes {

    public enum tipoMascaraDef {Pallet, Caja}

    private String articuloCodigo = "";
    private String loteCodigo = "";
    private String palletCodigo = "";
    private double cantidad;
    private tipoMascaraDef tipoMascara;
    private boolean valida;

    public MascaraClassLotes(String codigoBarras, String codigoDocumento) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT propiedad, valor FROM compxdocumento WHERE documento = ? AND propiedad IN ('MascaraPallet', 'MascaraCaja')",
                new String[]{codigoDocumento.trim()});
        while (!valida && cursor.moveToNext()) {
            tipoMascara = cursor.getString(0).equals("MascaraPallet") ? tipoMascaraDef.Pallet : tipoMascaraDef.Caja;
            valida = leer(codigoBarras.trim(), cursor.getString(1).trim());
        }
        cursor.close();
    }

    public static boolean VerificarMascara(String codigoBarras, String codigoDocumento) {
        return new MascaraClassLotes(codigoBarras, codigoDocumento).valida;
    }

    private boolean leer(String codigo, String mascara) {
        if (codigo.length() != mascara.length()) return false;
        StringBuilder articulo = new StringBuilder(), lote = new StringBuilder(), pallet = new StringBuilder(), cant = new StringBuilder();
        for (int i = 0; i < mascara.length(); i++) {
            char c = codigo.charAt(i);
            switch (mascara.charAt(i)) {
                case 'A': articulo.append(c); break;
                case 'L': lote.append(c); break;
                case 'P': pallet.append(c); break;
                case 'C': cant.append(c); break;
                default: if (c != mascara.charAt(i)) return false;
            }
        }
        try {
            cantidad = Double.parseDouble(cant.toString());
        } catch (NumberFormatException e) {
            return false;
        }
        articuloCodigo = articulo.toString().trim();
        loteCodigo = lote.toString().trim();
        palletCodigo = pallet.toString().trim();
        return true;
    }

    public String get_articuloCodigo() { return articuloCodigo; }
    public String get_loteCodigo() { return loteCodigo; }
    public String get_palletCodigo() { return palletCodigo; }
    public double get_cantidad() { return cantidad; }
    public tipoMascaraDef get_tipoMascara() { return tipoMascara; }
}
