/*
 * Drives the settings screen's tabs under Robolectric and checks each tab in both directions.
 * Values seeded in the "RenraFenMovil" preferences must appear in the tab's views. Values typed
 * into the views must, once the screen is torn down, be found in those preferences and in the
 * static fields of MainScreen and ServicioSincronizacionAutomatica. pestana builds the whole
 * Parametros activity and returns one tab's child activity, and cerrar ends that same activity.
 * Each test therefore calls pestana before cerrar and checks saved values only after cerrar.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Pestanas;

/**
 * The settings screen with its real tabs (stubs.Pestanas lets the framework's tab code run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pestanas.TabActivityReal.class, Pestanas.TabHostReal.class,
        Pestanas.TabSpecReal.class, Pestanas.SinSandbox.class})
public class ParametrosTest {

    // Set by pestana and used by cerrar; each call to pestana replaces it with a fresh activity,
    // which is how the Termico test reopens the screen.
    private ActivityController<Parametros> parametros;

    // Builds and fully sets up Parametros, selects the tab by its tag and fetches that tab's own
    // activity from the LocalActivityManager, because each tab's views live in its child activity
    // and not in Parametros.
    private Activity pestana(String tag) {
        parametros = Robolectric.buildActivity(Parametros.class).setup();
        parametros.get().getTabHost().setCurrentTabByTag(tag);
        return parametros.get().getLocalActivityManager().getActivity(tag);
    }

    private void cerrar() {
        // Runs the remaining lifecycle steps; the tests expect the typed values to be stored by
        // the time this returns.
        parametros.pause().stop().destroy();
    }

    private static SharedPreferences prefs() {
        // The same preferences file the screen reads, so values put here before pestana show up in
        // the views.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
    }

    private static TextView campo(Activity pestana, int id) {
        return (TextView) pestana.findViewById(id);
    }

    @Test
    public void generalMuestraLaConexionYGuardaLaDireccion() {
        // commit writes synchronously, so the values are stored before the activity is built on
        // the next line.
        prefs().edit().putString("vendedor", "10").putString("usuario", "vendedor10").putBoolean("ingresarWsManual", true)
                .putString("WsDesdePc", "http://10.0.0.5:8095").putString("minutosSincroAutomatica", "7").commit();
        Activity general = pestana("General");
        assertEquals("vendedor10", campo(general, R.id.p_g_usuario).getText().toString());
        assertEquals("http://10.0.0.5:8095", campo(general, R.id.p_g_wsdesdepc).getText().toString());
        assertEquals("7", campo(general, R.id.p_g_minutossincro).getText().toString());

        ((CheckBox) general.findViewById(R.id.p_g_wsmanual)).setChecked(false);
        // Unticking manual entry and filling the fixed address is the case the asserts check:
        // WsFijo is saved and ingresarWsManual becomes false.
        campo(general, R.id.p_g_wsfijo).setText("http://127.0.0.1:8095");
        campo(general, R.id.p_g_minutossincro).setText("3");
        cerrar();

        assertEquals("http://127.0.0.1:8095", prefs().getString("WsFijo", ""));
        assertFalse(prefs().getBoolean("ingresarWsManual", true));
        assertEquals("3", prefs().getString("minutosSincroAutomatica", ""));
        assertEquals("http://127.0.0.1:8095", MainScreen.WsFijo);
        assertFalse(MainScreen.ingresarWsManual);
        // s_vend was never typed; it comes from the seeded "vendedor" preference.
        assertEquals("10", MainScreen.s_vend);
        // Three minutes are kept as milliseconds, 3 × 60 × 1000 = 180000, and the sync service's
        // frequency takes the same value.
        assertEquals(180000L, MainScreen.milisegundosSincroAutomatica);
        assertEquals(180000L, ServicioSincronizacionAutomatica.frecuencia);
    }

    @Test
    public void impresionMuestraLosBotonesYGuardaLasCantidades() {
        prefs().edit().putString("tamanofuente", "2").putString("VBtn3", "4.5").commit();
        Activity impresion = pestana("Impresión");
        assertEquals("2", campo(impresion, R.id.p_i_tamanofuente).getText().toString());
        assertEquals("4.5", campo(impresion, R.id.p_i_vbtn3).getText().toString());
        // VBtn1 was not seeded, so the field shows "1" when nothing is stored.
        assertEquals("1", campo(impresion, R.id.p_i_vbtn1).getText().toString());

        campo(impresion, R.id.p_i_vbtn7).setText("24");
        campo(impresion, R.id.p_i_vbtn2).setText("");
        cerrar();

        assertEquals("24", prefs().getString("VBtn7", ""));
        // A field left empty is stored as "0" and read into MainScreen.VBtn2 as 0.0.
        assertEquals("0", prefs().getString("VBtn2", ""));
        assertEquals(24.0, MainScreen.VBtn7, 0);
        assertEquals(4.5, MainScreen.VBtn3, 0);
        assertEquals(0.0, MainScreen.VBtn2, 0);
        assertEquals(2, MainScreen.tamanofuente);
    }

    @Test
    public void posMuestraLosIndicadoresYGuardaElOrden() {
        prefs().edit().putBoolean("UtilizaCFE", true).putString("ordenArticulosDocumento", "codigo").commit();
        Activity pos = pestana("POS");
        Spinner orden = (Spinner) pos.findViewById(R.id.p_p_ordenarticulos);
        assertTrue(((CheckBox) pos.findViewById(R.id.p_p_utilizacfe)).isChecked());
        // ventanasincro was not seeded and still shows checked.
        assertTrue(((CheckBox) pos.findViewById(R.id.p_p_ventanasincro)).isChecked());
        assertEquals("codigo", orden.getSelectedItem());

        ((CheckBox) pos.findViewById(R.id.p_p_envioautomatico)).setChecked(true);
        // Position 0 of the order spinner is the value "descripcion", as the asserts after closing
        // show.
        orden.setSelection(0);
        cerrar();

        assertTrue(prefs().getBoolean("doc_envioautomatico", false));
        assertEquals("descripcion", prefs().getString("ordenArticulosDocumento", ""));
        assertTrue(MainScreen.doc_envioautomatico);
        // UtilizaCFE was only seeded, not changed, yet is still true in MainScreen after closing.
        assertTrue(MainScreen.UtilizaCFE);
        assertEquals("descripcion", MainScreen.ordenArticulosDocumento);
    }

    @Test
    public void termicoConservaLosSeisValores() {
        Activity termico = pestana("Termico");
        int[] campos = {R.id.p_t_tacoscantidad, R.id.p_t_tacoscantidad2, R.id.p_t_tacosavance,
                R.id.p_t_tacosintensidad, R.id.p_t_tamanioQR, R.id.p_t_tamaniocontenedor};
        // Values in the same order as campos, so index i pairs a field with its text.
        String[] valores = {"2", "5", "60", "7", "410", "300"};
        for (int i = 0; i < campos.length; i++) {
            campo(termico, campos[i]).setText(valores[i]);
        }
        ((Spinner) termico.findViewById(R.id.p_t_tacostamano)).setSelection(3);
        cerrar();
        assertEquals(410, MainScreen.TamanioQR);
        assertEquals(2, MainScreen.taco_tamano);

        // Opening the screen a second time reads the stored values back, so matching texts show
        // that the six fields and the spinner survive a save and reload.
        termico = pestana("Termico");
        for (int i = 0; i < campos.length; i++) {
            assertEquals(valores[i], campo(termico, campos[i]).getText().toString());
        }
        assertEquals(3, ((Spinner) termico.findViewById(R.id.p_t_tacostamano)).getSelectedItemPosition());
    }
}
