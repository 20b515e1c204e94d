package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import android.os.Handler;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

/**
 * The two-way sync with the central (singleton): the phone's documents go up (only the pending
 * ones when controlled, all again otherwise) and the central's account of what it holds comes
 * back, marking what it lacks. It runs on its own thread; the listener hears its progress and its
 * end on the main thread.
 */
public class BackgroundSincronizacionBajada {

    private static BackgroundSincronizacionBajada instancia;
    private Thread tarea;

    public static synchronized BackgroundSincronizacionBajada getInstance() {
        if (instancia == null) instancia = new BackgroundSincronizacionBajada();
        return instancia;
    }

    public synchronized boolean TareaSincronizacionTermino() {
        return tarea == null || !tarea.isAlive();
    }

    /**
     * "" when the sync started, otherwise why not. The end gets resultado 1 when the central took
     * everything.
     */
    public synchronized String IniciarTareaSincronizacionBajadaMovil(String vendedor, int numeroLiquidacion, boolean sincroControlada,
                                                                     ListenerProcesoSincroBajada listener) {
        if (!TareaSincronizacionTermino()) {
            return "Se está procesando una sincronización de envío y recepción con la central, intente más tarde";
        }
        if (vendedor == null || vendedor.trim().isEmpty()) return "Sin vendedor configurado en parametros";
        Handler principal = new Handler(Looper.getMainLooper());
        tarea = new Thread(() -> {
            BackgroundSincroDocumentos.ResultadoSincroSubida subida = BackgroundSincroDocumentos.getInstance().SincronizarDocumentos(
                    vendedor.trim(), numeroLiquidacion, sincroControlada, mensaje -> principal.post(() -> listener.NotificarProgresoSincro(mensaje)));
            MensajeWS resultado = new MensajeWS();
            if (subida.TengoDocumentosSinSincronizarAzure || subida.TengoFirmasSinSincronizarAzure || subida.TengoClientesSinSincronizarAzure
                    || subida.TengoDocumentosConErrorAzure || subida.TengoDocumentosNoExisten) {
                resultado.mensaje = "Quedan documentos sin sincronizar con la central";
            } else {
                resultado.resultado = 1;
            }
            principal.post(() -> listener.TareasPostEjecucionSincroBajada(resultado));
        });
        tarea.start();
        return "";
    }
}
