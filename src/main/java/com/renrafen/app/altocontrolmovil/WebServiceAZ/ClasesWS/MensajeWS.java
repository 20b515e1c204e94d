package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The answer of a call to the server: resultado 1 is success, mensaje tells why not.
 */
public class MensajeWS {
    public int resultado;
    public String mensaje = "";
}
