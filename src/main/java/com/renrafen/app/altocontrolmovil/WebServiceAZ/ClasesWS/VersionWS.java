package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The answer to the load request when the app must be updated first: the version the central
 * requires and, with resultado 1, where to download it.
 */
public class VersionWS extends MensajeWS {
    public String URLApk = "";
    public String version = "";
}
