package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The answer to the load request: resultado 1 brings the seller's load package (cargaXML: XML,
 * gzipped, then Base64); otherwise generaCarga tells whether the central can generate one.
 */
public class CargaWS extends MensajeWS {
    public String cargaXML = "";
    private boolean generaCarga;

    public boolean GeneraCarga() {
        return generaCarga;
    }
}
