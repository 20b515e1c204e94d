package com.renrafen.app.altocontrolmovil.Lotes;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A lot of an article and its pallets, from the lotes table (one row per pallet of a lot in a
 * depot).
 */
public class LoteClass {
    private String codigo;
    private ArrayList<PalletClass> pallets;
    private String articulo;
    private Date fecha;

    public LoteClass(String codigo, ArrayList<PalletClass> pallets, String articulo, Date fecha) {
        this.codigo = codigo;
        this.pallets = pallets;
        this.articulo = articulo;
        this.fecha = fecha;
    }

    public String get_codigo() { return codigo; }

    public void ReiniciarPalletCantidadAVender() {
        for (PalletClass pallet : pallets) {
            pallet.set_cantidadAVender(0);
        }
    }

    public void palletSaldoOriginal() {
        for (PalletClass pallet : pallets) {
            pallet.restaurarSaldo();
        }
    }

    /**
     * One entry per pallet of the article's lots in the depot (-1: every depot), each a map with
     * "lote" (the lot, shared by its pallets) and "pallet".
     */
    public static ArrayList<HashMap<String, Object>> ListarPalletDeArticulo(String codigoArticulo, int deposito) {
        ArrayList<HashMap<String, Object>> lista = new ArrayList<>();
        HashMap<String, LoteClass> lotes = new LinkedHashMap<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT codigo, pallet, deposito, saldo FROM lotes WHERE articulo = ? AND (? = '-1' OR deposito = ?) ORDER BY codigo, pallet",
                new String[]{codigoArticulo.trim(), String.valueOf(deposito), String.valueOf(deposito)});
        while (cursor.moveToNext()) {
            String codigo = cursor.getString(0);
            LoteClass lote = lotes.get(codigo);
            if (lote == null) {
                lote = new LoteClass(codigo, new ArrayList<>(), codigoArticulo.trim(), null);
                lotes.put(codigo, lote);
            }
            PalletClass pallet = new PalletClass(cursor.getString(1), cursor.getDouble(3), cursor.getInt(2), 0);
            lote.pallets.add(pallet);
            HashMap<String, Object> item = new HashMap<>();
            item.put("lote", lote);
            item.put("pallet", pallet);
            lista.add(item);
        }
        cursor.close();
        return lista;
    }
}
