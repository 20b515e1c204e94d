package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

/**
 * Who follows the two-way sync with the central: its progress and its end, on the main thread.
 */
public interface ListenerProcesoSincroBajada {

    void TareasPostEjecucionSincroBajada(MensajeWS resultadoasync);

    void NotificarProgresoSincro(String mensaje);
}
