/*
 * Shows each pallet of the selected article's lots as a single TextView row built in code. Each
 * entry of the list is a map whose "lote" and "pallet" values are read as LoteClass and
 * PalletClass. The adapter keeps the caller's list rather than a copy, so changes to that list
 * need the usual notify calls. A tap passes the row's current position to the listener.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Lotes.LoteClass;
import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pallets of the selected article's lots, one row each (lot, pallet, depot, saldo and the
 * amount the document takes); a tap tells the listener the row.
 */
public class ProductListLotesAdapter extends RecyclerView.Adapter<ProductListLotesAdapter.FilaLote> {
    private final Context contexto;
    private final ArrayList<HashMap<String, Object>> lotes;
    private final ProductListRecyclerViewClickListenerLotes listener;

    public ProductListLotesAdapter(Context contexto, ArrayList<HashMap<String, Object>> lotes, ProductListRecyclerViewClickListenerLotes listener) {
        this.contexto = contexto;
        this.lotes = lotes;
        this.listener = listener;
    }

    static class FilaLote extends RecyclerView.ViewHolder {
        FilaLote(TextView texto) {
            super(texto);
        }
    }

    @Override
    public FilaLote onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is a bare TextView; its padding is given in pixels.
        TextView texto = new TextView(contexto);
        texto.setPadding(16, 16, 16, 16);
        FilaLote fila = new FilaLote(texto);
        // The listener is set once per holder. The position is read at tap time, so a recycled row
        // reports its current position, which can be NO_POSITION (-1) during a layout change.
        texto.setOnClickListener(v -> listener.recyclerViewListClickedLote(v, fila.getAdapterPosition()));
        return fila;
    }

    @Override
    public void onBindViewHolder(FilaLote fila, int position) {
        // Both values are cast, so every map must hold those types under these keys.
        LoteClass lote = (LoteClass) lotes.get(position).get("lote");
        PalletClass pallet = (PalletClass) lotes.get(position).get("pallet");
        ((TextView) fila.itemView).setText("Lote " + lote.get_codigo() + "  Pallet " + pallet.get_codigo() + "  Dep. " + pallet.get_deposito()
                + "  Saldo " + pallet.get_saldo() + "  Retira " + pallet.get_cantidadAVender());
    }

    @Override
    public int getItemCount() {
        return lotes.size();
    }
}
