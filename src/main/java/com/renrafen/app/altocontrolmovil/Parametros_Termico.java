/*
 * Shows seven stored settings in editable fields and a spinner, then writes them back when the
 * activity is destroyed. onCreate binds the views and calls cargarConfiguracion, which reads the
 * "RenraFenMovil" SharedPreferences file. onDestroy calls guardarconfiguracion, which turns each
 * field into an int and saves it as a string in the same file. It also copies the values into
 * static fields of MainScreen, so other code gets the new values without reading the preferences
 * again.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class Parametros_Termico extends Activity{

    /**
     * Bound in onCreate before cargarConfiguracion runs; guardarconfiguracion reads them back, so
     * both methods rely on this binding having happened.
     */
    TextView t_cantidad,t_cantidad2,t_avance,t_intensidad,lblTamano,t_tamQRImagen,t_tamContenedor;
    Spinner t_tamano;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this and the
        // fullscreen flags come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_termico);

        t_cantidad = (TextView) findViewById(R.id.p_t_tacoscantidad);
        t_cantidad2= (TextView) findViewById(R.id.p_t_tacoscantidad2);
        t_avance= (TextView) findViewById(R.id.p_t_tacosavance);
        t_intensidad= (TextView) findViewById(R.id.p_t_tacosintensidad);
        t_tamano= (Spinner) findViewById(R.id.p_t_tacostamano);

        lblTamano= (TextView) findViewById(R.id.txttacos5);
        t_tamQRImagen= (TextView) findViewById(R.id.p_t_tamanioQR);
        t_tamContenedor= (TextView) findViewById(R.id.p_t_tamaniocontenedor);

        // In the "Caja" version only the size label and spinner are hidden; the spinner is still
        // filled and its position is still saved.
        if (Constantes.version.equalsIgnoreCase("Caja")) {
            lblTamano.setVisibility(View.GONE);
            t_tamano.setVisibility(View.GONE);
        }
        cargarConfiguracion();
    }

    public void cargarConfiguracion() {

        SharedPreferences prefs =
                this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        // Each default applies only when the key is absent; on a fresh install the fields show 1,
        // 7, 80, 9, 350 and 250.
        t_cantidad.setText(prefs.getString("taco_cant","1"));
        t_cantidad2.setText(prefs.getString("taco_cant2","7"));
        t_avance.setText(prefs.getString("taco_avance","80"));
        t_intensidad.setText(prefs.getString("taco_intensidad","9"));
        t_tamQRImagen.setText(prefs.getString("tamanioQR","350"));
        t_tamContenedor.setText(prefs.getString("tamanioContenedor","250"));

        // Spinner position p holds the value p-1, so the 11 positions 0..10 cover -1..9. The
        // preference "taco_tamano" stores the position, not the value, so the default "0" selects
        // "-1".
        String[] tamanospinner = {"-1","0","1","2","3","4","5","6","7","8","9"};

        ArrayAdapter<String> tamanoadapter = new ArrayAdapter<String>(this, R.layout.item_spinner,tamanospinner);
        tamanoadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        t_tamano.setAdapter(tamanoadapter);
        String postamano = prefs.getString("taco_tamano", "0");
        // The stored string is used directly as a position index.
        t_tamano.setSelection(Integer.parseInt(postamano));
    }

    @Override
    protected void onDestroy()
    {
        guardarconfiguracion();
        super.onDestroy();
    }

    private void guardarconfiguracion() {
        int cantidadDeTacos, cantidadDeTacos2, avance,intensidad,TamanioQR,TamanioContenedor;
        // Each field follows the same rule: an empty field becomes 0, otherwise its text is
        // parsed. An emptied quantity field is therefore saved as "0", not as its default.
        if (t_cantidad.getText().toString().equals("")) {
            cantidadDeTacos = 0;
        } else {
            cantidadDeTacos = Integer.parseInt(t_cantidad.getText().toString());
        }
        if (t_cantidad2.getText().toString().equals("")) {
            cantidadDeTacos2 = 0;
        } else {
            cantidadDeTacos2 = Integer.parseInt(t_cantidad2.getText().toString());
        }
        if (t_avance.getText().toString().equals("")) {
            avance = 0;
        } else {
            avance = Integer.parseInt(t_avance.getText().toString());
        }
        if (t_intensidad.getText().toString().equals("")) {
            intensidad = 0;
        } else {
            intensidad = Integer.parseInt(t_intensidad.getText().toString());
        }
        if (t_tamQRImagen.getText().toString().equals("")) {
            TamanioQR = 0;
        } else {
            TamanioQR = Integer.parseInt(t_tamQRImagen.getText().toString());
        }
        if (t_tamContenedor.getText().toString().equals("")) {
            TamanioContenedor = 0;
        } else {
            TamanioContenedor = Integer.parseInt(t_tamContenedor.getText().toString());
        }

        SharedPreferences prefs=
                this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("taco_cant", Integer.toString(cantidadDeTacos));
        editor.putString("taco_cant2", Integer.toString(cantidadDeTacos2));
        editor.putString("taco_avance", Integer.toString(avance));
        editor.putString("taco_intensidad", Integer.toString(intensidad));
        // Saves the position as it is, which matches how cargarConfiguracion restores the
        // selection.
        editor.putString("taco_tamano", Integer.toString(t_tamano.getSelectedItemPosition()));
        editor.putString("tamanioQR", Integer.toString(TamanioQR));
        editor.putString("tamanioContenedor", Integer.toString(TamanioContenedor));
        // commit writes synchronously, so the values are on disk before the static copies below
        // are set.
        editor.commit();

        MainScreen.taco_cantidad =cantidadDeTacos;
        MainScreen.taco_cantidad2 =cantidadDeTacos2;
        MainScreen.TamanioQR =TamanioQR;
        MainScreen.TamanioContenedor =TamanioContenedor;
        MainScreen.taco_avance=avance;
        MainScreen.taco_intensidad=intensidad;
        // Converts position to value: position 3 gives 2, and position 0 gives -1.
        MainScreen.taco_tamano=t_tamano.getSelectedItemPosition()-1;
    }
}
