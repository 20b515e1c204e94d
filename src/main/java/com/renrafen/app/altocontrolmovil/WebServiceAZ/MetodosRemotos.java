package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

import java.util.ArrayList;

/**
 * The calls to the central server the automatic sync makes (singleton).
 */
public class MetodosRemotos {

    private static MetodosRemotos instancia;

    public static synchronized MetodosRemotos getInstancia() {
        if (instancia == null) instancia = new MetodosRemotos();
        return instancia;
    }

    /**
     * resultado 1 when the configured server answers with the seller's login.
     */
    public MensajeWS Ping() {
        MensajeWS mensaje = new MensajeWS();
        try {
            Resultado sesion = new LineaComandosCargaDescarga().IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(),
                    MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, null);
            mensaje.resultado = sesion.StatusBoolean ? 1 : 0;
            mensaje.mensaje = sesion.Detalle;
        } catch (Exception ex) {
            mensaje.mensaje = "No se pudo conectar al servidor: " + ex.getMessage();
        }
        return mensaje;
    }

    /**
     * Sends the point-of-sale documents: the pending ones, or all again when not controlled.
     */
    public MensajeWS EnviarSincronizacionPDV(boolean sincroControlada) {
        MensajeWS mensaje = new MensajeWS();
        mensaje.resultado = DocumentoClass.sincronizarUno(new ArrayList<>(), sincroControlada,
                LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, Logico.getAppContext()) ? 1 : 0;
        mensaje.mensaje = MainScreen.ErrorSincro;
        return mensaje;
    }
}
