package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;

/**
 * Errors met around the central server, kept in the phone's activity log.
 */
public class ManejadorRespuesta {

    public static void registrarErrorLocal(String mensaje) {
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor,
                MainScreen.numeroliquidacion, mensaje);
    }
}
