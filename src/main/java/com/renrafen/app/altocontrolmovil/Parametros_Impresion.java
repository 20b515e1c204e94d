/*
 * Edits the font size and the amounts of the seven quick-quantity buttons, which are stored as
 * text in the RenraFenMovil preferences. BOTONES, BOTONES_DEFECTO and t_botones run in parallel by
 * index, and button i maps to MainScreen.VBtn(i+1). onDestroy saves the fields, then copies the
 * numbers into MainScreen statics.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Settings tab "Impresión": the font size and the quantities of the seven quick-quantity buttons.
 * Loaded when the tab opens, saved when it goes.
 */
public class Parametros_Impresion extends Activity {

    private static final String[] BOTONES = {"VBtn1", "VBtn2", "VBtn3", "VBtn4", "VBtn5", "VBtn6", "VBtn7"};
    /**
     * These are each button's default amount when nothing is stored, matched to BOTONES by index.
     * The font size defaults to 0.
     */
    private static final String[] BOTONES_DEFECTO = {"1", "2", "3", "5", "6", "10", "12"};

    TextView t_tamanofuente;
    TextView[] t_botones;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_impresion);

        t_tamanofuente = (TextView) findViewById(R.id.p_i_tamanofuente);
        // The views are listed in button order, 1 to 7, so t_botones[i] goes with BOTONES[i].
        t_botones = new TextView[]{(TextView) findViewById(R.id.p_i_vbtn1), (TextView) findViewById(R.id.p_i_vbtn2),
                (TextView) findViewById(R.id.p_i_vbtn3), (TextView) findViewById(R.id.p_i_vbtn4),
                (TextView) findViewById(R.id.p_i_vbtn5), (TextView) findViewById(R.id.p_i_vbtn6),
                (TextView) findViewById(R.id.p_i_vbtn7)};
        cargarConfiguracion();
    }

    public void cargarConfiguracion() {
        SharedPreferences prefs = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        t_tamanofuente.setText(prefs.getString("tamanofuente", "0"));
        for (int i = 0; i < BOTONES.length; i++) {
            t_botones[i].setText(prefs.getString(BOTONES[i], BOTONES_DEFECTO[i]));
        }
    }

    @Override
    protected void onDestroy() {
        guardarconfiguracion();
        super.onDestroy();
    }

    private void guardarconfiguracion() {
        // As in the thermal tab, an empty field is saved as 0.
        String tamano = t_tamanofuente.getText().toString().trim();
        // An empty field gives 0, and any other text is parsed as an int.
        int tamanofuente = tamano.equals("") ? 0 : Integer.parseInt(tamano);
        String[] textos = new String[BOTONES.length];
        double[] cantidades = new double[BOTONES.length];
        // Each button's trimmed text is kept for the preferences, and its parsed double goes to
        // MainScreen. Example: "2.50" is saved as "2.50" and VBtn gets 2.5, while an empty field
        // is saved as "0" and gives 0.0.
        for (int i = 0; i < BOTONES.length; i++) {
            textos[i] = t_botones[i].getText().toString().trim();
            if (textos[i].equals("")) {
                textos[i] = "0";
            }
            cantidades[i] = Double.parseDouble(textos[i]);
        }

        SharedPreferences.Editor editor = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit();
        // The font size is stored as the parsed int, so "08" is saved as "8".
        editor.putString("tamanofuente", Integer.toString(tamanofuente));
        for (int i = 0; i < BOTONES.length; i++) {
            editor.putString(BOTONES[i], textos[i]);
        }
        editor.commit();

        MainScreen.tamanofuente = tamanofuente;
        MainScreen.VBtn1 = cantidades[0];
        MainScreen.VBtn2 = cantidades[1];
        MainScreen.VBtn3 = cantidades[2];
        MainScreen.VBtn4 = cantidades[3];
        MainScreen.VBtn5 = cantidades[4];
        MainScreen.VBtn6 = cantidades[5];
        MainScreen.VBtn7 = cantidades[6];
    }
}
