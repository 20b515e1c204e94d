package com.renrafen.app.altocontrolmovil;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;

import java.util.ArrayList;

/**
 * The cash movements of the phone (movcaja).
 */
public class MovCajaClass {

    /**
     * Sends the point-of-sale cash movements still pending, with the other pending documents.
     */
    public static boolean sincronizarDocumentosCajaPDV() {
        return DocumentoClass.sincronizarUno(new ArrayList<>(), true, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, Logico.getAppContext());
    }
}
