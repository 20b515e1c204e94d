package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Uploads the phone's documents to the central over the REST API (singleton), the same documents
 * DocumentoClass sends over the command line, then asks the central which ones it holds.
 * ResultadoPaquetesSincroSubida keeps what the last upload left, for the load to check.
 */
public class BackgroundSincroDocumentos {

    /** What the central still lacks after an upload. */
    public static class ResultadoSincroSubida {
        /** Documents it did not take. */
        public boolean TengoDocumentosSinSincronizarAzure;
        /** Issued invoices with a CFE it did not take. */
        public boolean TengoFirmasSinSincronizarAzure;
        /** Documents the phone had as accepted and it no longer holds. */
        public boolean TengoDocumentosNoExisten;
        /** Clients created or changed on the phone it did not take. */
        public boolean TengoClientesSinSincronizarAzure;
        /** Documents it received and rejected with an error. */
        public boolean TengoDocumentosConErrorAzure;
    }

    private static BackgroundSincroDocumentos instancia;
    public ResultadoSincroSubida ResultadoPaquetesSincroSubida;
    private volatile boolean sincronizando;
    private volatile boolean subiendo;
    /** One upload at a time, without holding up estoySincronizando or Sincronizar. */
    private final Object envio = new Object();

    public static synchronized BackgroundSincroDocumentos getInstance() {
        if (instancia == null) instancia = new BackgroundSincroDocumentos();
        return instancia;
    }

    /** The background upload Sincronizar started is running. */
    public boolean estoySincronizando() {
        return sincronizando;
    }

    /** No upload to the central is running, whoever started it. */
    public boolean TareaSincroACentralTermino() {
        return !subiendo;
    }

    /**
     * Starts uploading the pending documents on its own thread, unless it is already doing so;
     * only with the REST API.
     */
    public synchronized void Sincronizar() {
        if (!MainScreen.usaWSAzure || sincronizando) return;
        sincronizando = true;
        new Thread(() -> {
            try {
                SincronizarDocumentos(MainScreen.s_vend, MainScreen.numeroliquidacion, true, mensaje -> {});
            } finally {
                sincronizando = false;
            }
        }).start();
    }

    /**
     * Sends the documents (only the pending ones with soloPendientes), then marks those the central
     * lacks. Tells each step to progreso.
     */
    public ResultadoSincroSubida SincronizarDocumentos(String vendedor, int liquidacion, boolean soloPendientes, Consumer<String> progreso) {
        synchronized (envio) {
            ResultadoSincroSubida resultado = new ResultadoSincroSubida();
            MetodosRemotos remotos = MetodosRemotos.getInstancia();
            List<DocumentoClass.Enviado> enviados = new ArrayList<>();
            subiendo = true;
            try {
                progreso.accept("Enviando documentos a la central...");
                MetodosRemotos.DocumentosWS respuesta = remotos.EnviarDocumentos(vendedor, liquidacion, soloPendientes, enviados);
                for (DocumentoClass.Enviado doc : enviados) {
                    if (respuesta.aceptados.contains(doc.clave())) continue;
                    if (respuesta.conError.contains(doc.clave())) {
                        resultado.TengoDocumentosConErrorAzure = true;
                    } else if (doc.tabla.equals("clientes")) {
                        resultado.TengoClientesSinSincronizarAzure = true;
                    } else if (MetodosRemotos.esCFE(doc)) {
                        resultado.TengoFirmasSinSincronizarAzure = true;
                    } else {
                        resultado.TengoDocumentosSinSincronizarAzure = true;
                    }
                }
                progreso.accept("Consultando los documentos de la central...");
                resultado.TengoDocumentosNoExisten = remotos.ControlarDocumentosEnCentral(vendedor) > 0;
            } finally {
                subiendo = false;
            }
            ResultadoPaquetesSincroSubida = resultado;
            return resultado;
        }
    }
}
