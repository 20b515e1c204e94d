package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The answer to the stock request: with resultado 1, the stock package (cargaXML, packed like a
 * load) holding the stock tables.
 */
public class StockWS extends MensajeWS {
    public String cargaXML = "";
}
