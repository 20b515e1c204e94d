/*
 * Keeps four switches and the article order of the POS settings in the RenraFenMovil preferences
 * and mirrors them into MainScreen statics. onCreate binds the views and loads the stored values.
 * onDestroy first writes the current state to the preferences, then copies it to MainScreen, so
 * the rest of the app uses the new values without reading the preferences again.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Settings tab "POS": sending documents automatically, the sync window, electronic invoicing
 * (CFE) and the order of the articles in a document (an articulos column). Loaded when the tab
 * opens, saved when it goes.
 */
public class Parametros_ConfiguracionPOS extends Activity {

    /**
     * These are the column names offered in the spinner. The chosen name is stored and published
     * as text, so each entry has to be an articulos column.
     */
    private static final String[] ORDENES = {"descripcion", "codigo"};

    CheckBox c_envioAutomatico, c_ventanaSincro, c_utilizaCFE, c_cfeLogico;
    Spinner s_ordenArticulos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the title feature to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_pos);

        c_envioAutomatico = (CheckBox) findViewById(R.id.p_p_envioautomatico);
        c_ventanaSincro = (CheckBox) findViewById(R.id.p_p_ventanasincro);
        c_utilizaCFE = (CheckBox) findViewById(R.id.p_p_utilizacfe);
        c_cfeLogico = (CheckBox) findViewById(R.id.p_p_cfelogico);
        s_ordenArticulos = (Spinner) findViewById(R.id.p_p_ordenarticulos);
        cargarConfiguracion();
    }

    public void cargarConfiguracion() {
        SharedPreferences prefs = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        c_envioAutomatico.setChecked(prefs.getBoolean("doc_envioautomatico", false));
        // With nothing stored, only the sync-window box starts checked.
        c_ventanaSincro.setChecked(prefs.getBoolean("mostrarVentanSincro", true));
        c_utilizaCFE.setChecked(prefs.getBoolean("UtilizaCFE", false));
        c_cfeLogico.setChecked(prefs.getBoolean("CFE_Logico", false));

        ArrayAdapter<String> ordenAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner, ORDENES);
        ordenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_ordenArticulos.setAdapter(ordenAdapter);
        // A stored order that is not in ORDENES makes getPosition return -1, and Math.max turns
        // that into position 0, descripcion.
        s_ordenArticulos.setSelection(Math.max(0, ordenAdapter.getPosition(prefs.getString("ordenArticulosDocumento", "descripcion"))));
    }

    @Override
    protected void onDestroy() {
        guardarconfiguracion();
        super.onDestroy();
    }

    private void guardarconfiguracion() {
        String orden = s_ordenArticulos.getSelectedItem().toString();
        SharedPreferences.Editor editor = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit();
        editor.putBoolean("doc_envioautomatico", c_envioAutomatico.isChecked());
        editor.putBoolean("mostrarVentanSincro", c_ventanaSincro.isChecked());
        editor.putBoolean("UtilizaCFE", c_utilizaCFE.isChecked());
        editor.putBoolean("CFE_Logico", c_cfeLogico.isChecked());
        editor.putString("ordenArticulosDocumento", orden);
        // commit writes to storage before returning, so the values are saved by the time onDestroy
        // ends.
        editor.commit();

        MainScreen.doc_envioautomatico = c_envioAutomatico.isChecked();
        MainScreen.mostrarVentanSincro = c_ventanaSincro.isChecked();
        MainScreen.UtilizaCFE = c_utilizaCFE.isChecked();
        MainScreen.CFE_Logico = c_cfeLogico.isChecked();
        MainScreen.ordenArticulosDocumento = orden;
    }
}
