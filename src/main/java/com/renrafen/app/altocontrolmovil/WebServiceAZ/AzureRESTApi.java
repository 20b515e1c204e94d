package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

/**
 * Reports to the central server's REST API.
 */
public class AzureRESTApi {

    /**
     * Tells the central which version of the app the seller runs. The main screen calls it on
     * every resume from the UI thread, so it goes on its own thread; only with the REST API.
     */
    public static void actualizarVersion(int mayor, int menor, int revision, int compilacion) {
        if (!MainScreen.usaWSAzure) return;
        String version = mayor + "." + menor + "." + revision + "." + compilacion;
        new Thread(() -> MetodosRemotos.getInstancia().Pedir("version", MensajeWS.class,
                "vendedor", MainScreen.s_vend, "version", version)).start();
    }
}
