/*
 * Handles the OK button of the quantity dialog on the stock movement screen. It parses the typed
 * text and rejects zero or unparsable input with a toast. Under MultiUnidad it may scale the
 * quantity by the article's unidadmin, and it then clears the current row and recomputes it
 * through the screen's totalCalculation.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;

/**
 * Puts the typed quantity on the selected row in place of the one it had. Under MultiUnidad with
 * 'suni2click' 0 the quantity is typed in units of the article's unidadmin.
 */
public class AceptarCantidadListener implements DialogInterface.OnClickListener {
    private final MovimientoStock pantalla;
    private final EditText input;

    public AceptarCantidadListener(MovimientoStock pantalla, EditText input) {
        this.pantalla = pantalla;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        double cantidad;
        try {
            cantidad = Double.parseDouble(input.getText().toString());
        } catch (NumberFormatException e) {
            // Unparsable text falls to 0, so the single check below rejects it together with a
            // typed zero. Negative values pass.
            cantidad = 0;
        }
        if (cantidad == 0) {
            Toast.makeText(pantalla, "Ingrese una cantidad valida.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The quantity is scaled only when MultiUnidad is on and the suni2click permission row
        // holds 0. For example, 3 typed with unidadmin 12 becomes 36. An article that is not found
        // keeps unidadmin 1, so the quantity stays the same.
        if (Permisos.Companion.getMultiUnidad() && Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'suni2click'")) == 0) {
            ArticuloClass articulo = new ArticuloClass();
            articulo.BasedeDatos = getDB.getInstance().getAndroidApp();
            articulo.Load(pantalla.code);
            cantidad = cantidad * articulo.unidadmin;
        }
        // The row is cleared first. totalCalculation then gets a BigDecimal built from the double,
        // which carries the double's exact binary value, so 0.1 becomes 0.1000000000000000055...
        pantalla.limpiarRenglon();
        pantalla.totalCalculation(new BigDecimal(cantidad));
    }
}
