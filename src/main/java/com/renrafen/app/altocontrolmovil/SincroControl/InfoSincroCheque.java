package com.renrafen.app.altocontrolmovil.SincroControl;

import java.util.ArrayList;

/**
 * The cheques received on the phone in the sync panel, by the movement they belong to.
 */
public class InfoSincroCheque extends InfoSincroBase {

    public static ArrayList<InfoSincroCheque> CargarElementos() {
        return cargarDocumentos(InfoSincroCheque::new, "Cheque", "cheques");
    }
}
