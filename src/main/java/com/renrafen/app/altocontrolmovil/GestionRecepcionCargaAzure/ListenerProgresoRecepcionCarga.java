package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

/**
 * Who follows the load reception over the REST API: its progress and its answer, on the main
 * thread.
 */
public interface ListenerProgresoRecepcionCarga {

    void ActualizarMensajeProgreso(String mensaje);

    void TareasPostEjecucionCarga(MensajeWS resultadoasync);
}
