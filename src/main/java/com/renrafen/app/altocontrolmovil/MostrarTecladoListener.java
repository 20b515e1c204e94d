/*
 * Opens the soft keyboard on the given field each time the dialog is shown.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** When the quantity dialog shows, opens the keyboard on its field with the cursor at the end. */
public class MostrarTecladoListener implements DialogInterface.OnShowListener {
    private final Context contexto;
    private final EditText input;

    public MostrarTecladoListener(Context contexto, EditText input) {
        this.contexto = contexto;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            // Puts the cursor after the existing text so typing adds to the shown amount; this
            // runs only when the input method service was found.
            input.setSelection(input.length());
        }
    }
}
