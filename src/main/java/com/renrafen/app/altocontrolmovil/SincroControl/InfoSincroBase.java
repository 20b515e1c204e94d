package com.renrafen.app.altocontrolmovil.SincroControl;

/**
 * Placeholder holding only the Notificar() that ClienteFicha calls, so that ClienteFicha compiles
 * before the sync classes land; their InfoSincroBase replaces this file.
 */
public class InfoSincroBase {

    public static void Notificar() {
    }
}
