/*
 * Dialog button handler that finishes the activity it was given, which drops the screen and
 * anything entered on it.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.DialogInterface;

/** Closes the document screen without saving. */
public class CerrarDocumentoListener implements DialogInterface.OnClickListener {
    private final Activity pantalla;

    public CerrarDocumentoListener(Activity pantalla) {
        this.pantalla = pantalla;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pantalla.finish();
    }
}
