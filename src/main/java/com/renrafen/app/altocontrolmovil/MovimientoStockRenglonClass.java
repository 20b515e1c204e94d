package com.renrafen.app.altocontrolmovil;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One line of a stock movement: an article, its quantity and the lot pallets the quantity is taken
 * from or put into. Each pallet entry is a map with the keys "lote" (LoteClass) and "pallet"
 * (PalletClass); the pallet's cantidadAVender is the amount this document moves.
 */
public class MovimientoStockRenglonClass {
    public ArticuloClass Articulo;
    public double Cantidad = 0;
    public SQLiteDatabase BasedeDatos;
    public ArrayList<HashMap<String, Object>> listaLotes = new ArrayList<>();

    /**
     * Adds the amount to the pallet's pending quantity and records the pallet in the line once.
     */
    public void actualizarListaLotes(HashMap<String, Object> palletDatos, double cantidad) {
        PalletClass pallet = (PalletClass) palletDatos.get("pallet");
        pallet.set_cantidadAVender(pallet.get_cantidadAVender() + cantidad);
        if (!listaLotes.contains(palletDatos)) {
            listaLotes.add(palletDatos);
        }
    }
}
