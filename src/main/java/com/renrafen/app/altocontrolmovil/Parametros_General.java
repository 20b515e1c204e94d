/*
 * Edits the seller, the central's user and password, how the web service address is chosen, and
 * the automatic sync period, all kept in the RenraFenMovil preferences. onCreate binds the views
 * and shows the stored values. onDestroy writes the fields back, then copies them into MainScreen
 * statics and into the sync service's frequency, so the running app uses them without a reload.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Settings tab "General": the seller, the user and password of the central and where it is, and
 * the period of the automatic sync. Loaded when the tab opens, saved when it goes.
 */
public class Parametros_General extends Activity {

    TextView t_vendedor, t_usuario, t_clave, t_wsDesdePc, t_wsFijo, t_minutosSincro;
    /**
     * The two boxes are saved as ingresarWsManual and usaWSAzure. The two address fields are saved
     * whatever the boxes' state.
     */
    CheckBox c_wsManual, c_wsAzure;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_general);

        t_vendedor = (TextView) findViewById(R.id.p_g_vendedor);
        t_usuario = (TextView) findViewById(R.id.p_g_usuario);
        t_clave = (TextView) findViewById(R.id.p_g_clave);
        c_wsManual = (CheckBox) findViewById(R.id.p_g_wsmanual);
        t_wsDesdePc = (TextView) findViewById(R.id.p_g_wsdesdepc);
        t_wsFijo = (TextView) findViewById(R.id.p_g_wsfijo);
        c_wsAzure = (CheckBox) findViewById(R.id.p_g_wsazure);
        t_minutosSincro = (TextView) findViewById(R.id.p_g_minutossincro);
        cargarConfiguracion();
    }

    public void cargarConfiguracion() {
        SharedPreferences prefs = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        t_vendedor.setText(prefs.getString("vendedor", ""));
        t_usuario.setText(prefs.getString("usuario", ""));
        t_clave.setText(prefs.getString("clave", ""));
        c_wsManual.setChecked(prefs.getBoolean("ingresarWsManual", false));
        t_wsDesdePc.setText(prefs.getString("WsDesdePc", ""));
        t_wsFijo.setText(prefs.getString("WsFijo", ""));
        c_wsAzure.setChecked(prefs.getBoolean("usaWSAzure", false));
        // The period is stored as text, and the field shows 5 minutes when nothing is stored.
        t_minutosSincro.setText(prefs.getString("minutosSincroAutomatica", "5"));
    }

    @Override
    protected void onDestroy() {
        guardarconfiguracion();
        super.onDestroy();
    }

    private void guardarconfiguracion() {
        // An empty period goes back to the default of 5 minutes.
        String minutos = t_minutosSincro.getText().toString().trim();
        // The text is parsed and stored again as a number, so "05" is saved as "5". Example: 5
        // minutes gives 5 × 60000 = 300000 ms for MainScreen and the sync service.
        long minutosSincro = minutos.equals("") ? 5 : Long.parseLong(minutos);

        SharedPreferences.Editor editor = this.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit();
        editor.putString("vendedor", t_vendedor.getText().toString().trim());
        editor.putString("usuario", t_usuario.getText().toString().trim());
        // The password is saved exactly as typed, without trim, unlike the other text fields.
        editor.putString("clave", t_clave.getText().toString());
        editor.putBoolean("ingresarWsManual", c_wsManual.isChecked());
        editor.putString("WsDesdePc", t_wsDesdePc.getText().toString().trim());
        editor.putString("WsFijo", t_wsFijo.getText().toString().trim());
        editor.putBoolean("usaWSAzure", c_wsAzure.isChecked());
        editor.putString("minutosSincroAutomatica", Long.toString(minutosSincro));
        editor.commit();

        MainScreen.s_vend = t_vendedor.getText().toString().trim();
        MainScreen.s_user = t_usuario.getText().toString().trim();
        MainScreen.s_pass = t_clave.getText().toString();
        MainScreen.ingresarWsManual = c_wsManual.isChecked();
        MainScreen.WsDesdePc = t_wsDesdePc.getText().toString().trim();
        MainScreen.WsFijo = t_wsFijo.getText().toString().trim();
        MainScreen.usaWSAzure = c_wsAzure.isChecked();
        // The mobile-mode flag is set to the same value as usaWSAzure every time this tab is
        // saved.
        MainScreen.usaWSAzureModoMovil = MainScreen.usaWSAzure;
        MainScreen.milisegundosSincroAutomatica = minutosSincro * 60000L;
        // The new period reaches ServicioSincronizacionAutomatica through its static frequencia
        // field, in milliseconds like milisegundosSincroAutomatica.
        ServicioSincronizacionAutomatica.frecuencia = MainScreen.milisegundosSincroAutomatica;
    }
}
