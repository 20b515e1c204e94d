package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The client list of the main screen, over the very list it is given: one row per client with
 * its action of the day (0 nothing, 1 invoice, 2 visit, 3 payment, 4 invoice and payment).
 */
public class CustomListViewAdapter extends ArrayAdapter<HashMap<String, Object>> {

    private static final int[] COLORES_ACCION = {R.color.accion_0, R.color.accion_1, R.color.accion_2, R.color.accion_3, R.color.accion_4};
    private final int layoutFila;

    public CustomListViewAdapter(Context context, int layoutFila, ArrayList<HashMap<String, Object>> clientes) {
        super(context, layoutFila, clientes);
        this.layoutFila = layoutFila;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutFila, parent, false);
        HashMap<String, Object> cliente = getItem(position);
        // accionId is a String from the list query and an Integer once the selected row is refreshed.
        int accion = Integer.parseInt(cliente.get("accionId").toString());
        TextView textoAccion = fila.findViewById(R.id.item_accion);
        textoAccion.setText(String.valueOf(accion));
        textoAccion.setBackgroundResource(COLORES_ACCION[accion]);
        ((TextView) fila.findViewById(R.id.item_nombre)).setText(String.valueOf(cliente.get("name")));
        ((TextView) fila.findViewById(R.id.item_codigo)).setText(String.valueOf(cliente.get("codeId")));
        ((TextView) fila.findViewById(R.id.item_direccion)).setText(String.valueOf(cliente.get("direction")));
        return fila;
    }
}
