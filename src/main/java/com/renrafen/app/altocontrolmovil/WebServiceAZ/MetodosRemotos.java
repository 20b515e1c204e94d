package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.StockWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The client of the central server's REST API (singleton): each call POSTs a JSON object of
 * strings to {address}/api/{route} and gets a JSON object whose resultado (1 = success) and
 * mensaje fill a MensajeWS or one of its subclasses. The address is the one the settings give.
 * It logs in with the settings' user and password and keeps the token until limpiarToken, or
 * until the server no longer takes it (401), when it logs in again once.
 */
public class MetodosRemotos {

    public enum ModoSincronizacionDocumentos {SinSincronizar, ConCFE}

    public enum TipoCarga {CargaVendedor}

    /** The answer about documents: the keys accepted, those received with an error, those held. */
    static class DocumentosWS extends MensajeWS {
        List<String> aceptados = new ArrayList<>();
        List<String> conError = new ArrayList<>();
        List<String> documentos = new ArrayList<>();
    }

    private static MetodosRemotos instancia;
    private static final Gson gson = new Gson();
    private volatile String token;

    public static synchronized MetodosRemotos getInstancia() {
        if (instancia == null) instancia = new MetodosRemotos();
        return instancia;
    }

    /**
     * resultado 1 when the configured server answers with the seller's login.
     */
    public MensajeWS Ping() {
        return Pedir("ping", MensajeWS.class, "vendedor", MainScreen.s_vend);
    }

    /**
     * Sends the point-of-sale documents: the pending ones, or all again when not controlled.
     */
    public MensajeWS EnviarSincronizacionPDV(boolean sincroControlada) {
        return EnviarDocumentos(MainScreen.s_vend, MainScreen.numeroliquidacion, sincroControlada, new ArrayList<>());
    }

    public void limpiarToken() {
        token = null;
    }

    /**
     * Whether the phone has documents the central has not accepted: any of them (clients
     * included), or only the issued invoices that carry a CFE.
     */
    public boolean tengoDocumentosSinSincronizar(ModoSincronizacionDocumentos modo) {
        List<DocumentoClass.Enviado> pendientes = new ArrayList<>();
        DocumentoClass.GenerarXML(getDB.getInstance().getAndroidApp(), true, new ArrayList<>(), MainScreen.s_vend,
                String.valueOf(MainScreen.numeroliquidacion), pendientes, Logico.getAppContext());
        for (DocumentoClass.Enviado doc : pendientes) {
            if (modo == ModoSincronizacionDocumentos.SinSincronizar || esCFE(doc)) return true;
        }
        return false;
    }

    /**
     * Whether documents sent to the central still wait for its acceptance or were found missing
     * there; consultarCentral first asks the central which ones it holds.
     */
    public boolean tengoDocumentosSinControlar(boolean consultarCentral) {
        if (consultarCentral) ControlarDocumentosEnCentral(MainScreen.s_vend);
        return !ClavesEnEstado(DocumentoClass.EstadoSincro.Subido, DocumentoClass.EstadoSincro.NoExiste).isEmpty();
    }

    /**
     * Confirms to the central that the load was applied; then the last load counts as finished.
     */
    public MensajeWS MarcarCargaComoFinalizada(String vendedor, int numeroliquidacion, TipoCarga tipo) {
        MensajeWS respuesta = Pedir("carga/estado", MensajeWS.class, "vendedor", vendedor, "liquidacion", String.valueOf(numeroliquidacion),
                "tipo", tipo.name(), "estado", "Finalizado", "motivo", "");
        if (respuesta.resultado == 1) RecepcionCargaAzure.getInstancia().setearUltimaCargaSinFinalizar(false);
        return respuesta;
    }

    public MensajeWS ActualizarEstadoCarga(String vendedor, String estado, TipoCarga tipo, String motivo) {
        return Pedir("carga/estado", MensajeWS.class, "vendedor", vendedor, "tipo", tipo.name(), "estado", estado, "motivo", motivo);
    }

    /**
     * Tells the central that the documents it lacks (NoExiste) are kept in the backup sent.
     */
    public MensajeWS MarcarNoExistenComoRespaldados() {
        return Pedir("documentos/respaldados", MensajeWS.class, "vendedor", MainScreen.s_vend,
                "documentos", String.join(";", ClavesEnEstado(DocumentoClass.EstadoSincro.NoExiste)));
    }

    public String VersionActualizar(MensajeWS mensaje) {
        return mensaje instanceof VersionWS ? ((VersionWS) mensaje).version : "";
    }

    /**
     * The seller's load (or, with generar, a load the central generates first): a CargaWS, or a
     * VersionWS when the app's version is older than the load requires.
     */
    public MensajeWS ObtenerCarga(String vendedor, boolean generar) {
        try {
            JsonObject respuesta = Respuesta(generar ? "carga/generar" : "carga", "vendedor", vendedor, "version", MainScreen.versionName);
            return gson.fromJson(respuesta, respuesta.has("URLApk") ? VersionWS.class : CargaWS.class);
        } catch (Exception ex) {
            return Error(CargaWS.class, ex);
        }
    }

    public StockWS ObtenerCargaStock(String vendedor) {
        return Pedir("carga/stock", StockWS.class, "vendedor", vendedor);
    }

    /**
     * Sends the documents (only the pending ones with soloPendientes), filling enviados with what
     * went, and marks what the central accepted.
     */
    DocumentosWS EnviarDocumentos(String vendedor, int liquidacion, boolean soloPendientes, List<DocumentoClass.Enviado> enviados) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            WizardXML wiz = DocumentoClass.GenerarXML(base, soloPendientes, new ArrayList<>(), vendedor, String.valueOf(liquidacion),
                    enviados, Logico.getAppContext());
            if (enviados.isEmpty()) {
                DocumentosWS nada = new DocumentosWS();
                nada.resultado = 1;
                return nada;
            }
            DocumentosWS respuesta = Pedir("documentos", DocumentosWS.class, "vendedor", vendedor, "liquidacion", String.valueOf(liquidacion),
                    "cfe", MainScreen.CFE_Logico ? "1" : "0", "documentos", DocumentoClass.ATexto(wiz));
            if (respuesta.resultado == 1) DocumentoClass.MarcarEnviados(base, enviados, new HashSet<>(respuesta.aceptados));
            return respuesta;
        } catch (Exception ex) {
            return Error(DocumentosWS.class, ex);
        } finally {
            InfoSincroBase.Notificar();
        }
    }

    /**
     * Asks the central which of the seller's documents it holds and marks NoExiste those it lacks.
     * Returns how many.
     */
    int ControlarDocumentosEnCentral(String vendedor) {
        DocumentosWS respuesta = Pedir("documentos/consulta", DocumentosWS.class, "vendedor", vendedor);
        return respuesta.resultado == 1 ? DocumentoClass.MarcarFaltantes(new HashSet<>(respuesta.documentos)) : 0;
    }

    /** An issued invoice of an app that signs CFEs. */
    static boolean esCFE(DocumentoClass.Enviado doc) {
        return MainScreen.UtilizaCFE && doc.tabla.equals("facturas") && "1".equals(doc.emitido);
    }

    private static List<String> ClavesEnEstado(DocumentoClass.EstadoSincro... estados) {
        List<String> claves = new ArrayList<>();
        for (DocumentoClass.EstadoSincro estado : estados) {
            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT IFNULL(empresa, ''), IFNULL(correlativo, ''), IFNULL(serie, ''), "
                    + "IFNULL(numero, '') FROM documentossincronizados WHERE estado = ?", new String[]{String.valueOf(estado.estado)});
            while (cursor.moveToNext()) {
                claves.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
            }
            cursor.close();
        }
        return claves;
    }

    /**
     * Calls a route with its fields (name, value, name, value, ...). A failure to reach the server
     * gives resultado 0 and the reason.
     */
    public <T extends MensajeWS> T Pedir(String ruta, Class<T> tipo, String... campos) {
        try {
            return gson.fromJson(Respuesta(ruta, campos), tipo);
        } catch (Exception ex) {
            return Error(tipo, ex);
        }
    }

    private static <T extends MensajeWS> T Error(Class<T> tipo, Exception ex) {
        T error = gson.fromJson("{}", tipo);
        error.resultado = 0;
        error.mensaje = "No se pudo conectar al servidor: " + ex.getMessage();
        return error;
    }

    /**
     * The network can't be used on the UI thread, and the main screen calls some of these from
     * it: the exchange runs on its own thread and is waited for.
     */
    private JsonObject Respuesta(String ruta, String... campos) throws Exception {
        Map<String, String> cuerpo = new HashMap<>();
        for (int i = 0; i + 1 < campos.length; i += 2) {
            cuerpo.put(campos[i], campos[i + 1] == null ? "" : campos[i + 1]);
        }
        FutureTask<JsonObject> llamada = new FutureTask<>(() -> Llamar(ruta, cuerpo));
        new Thread(llamada).start();
        try {
            return llamada.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    /**
     * Logs in when there is no token; a refused login is the answer. A token the server no longer
     * takes is dropped and the login done again once.
     */
    private synchronized JsonObject Llamar(String ruta, Map<String, String> cuerpo) throws Exception {
        for (int intento = 0; intento < 2; intento++) {
            if (token == null) {
                Map<String, String> credenciales = new HashMap<>();
                credenciales.put("usuario", MainScreen.s_user.trim());
                credenciales.put("clave", MainScreen.s_pass.trim());
                JsonObject sesion = Http("login", credenciales);
                if (sesion.get("resultado").getAsInt() != 1) return sesion;
                token = sesion.get("token").getAsString();
            }
            JsonObject respuesta = Http(ruta, cuerpo);
            if (respuesta != null) return respuesta;
            token = null;
        }
        throw new Exception("El servidor no aceptó la sesión");
    }

    /** One POST; null when the server answers 401 (the token is not valid). */
    private JsonObject Http(String ruta, Map<String, String> cuerpo) throws Exception {
        String direccion = LineaComandosCargaDescarga.DireccionServidor(MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo);
        if (direccion.isEmpty()) throw new Exception("No está configurada la dirección del servidor");
        HttpURLConnection conexion = (HttpURLConnection) new URL(direccion + "/api/" + ruta).openConnection();
        try {
            conexion.setConnectTimeout(10000);
            conexion.setReadTimeout(60000);
            conexion.setDoOutput(true);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) conexion.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(gson.toJson(cuerpo).getBytes(StandardCharsets.UTF_8));
            }
            int codigo = conexion.getResponseCode();
            if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) return null;
            if (codigo != HttpURLConnection.HTTP_OK) throw new Exception("El servidor respondió " + codigo + " a " + ruta);
            ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
            try (InputStream entrada = conexion.getInputStream()) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = entrada.read(buffer)) != -1) respuesta.write(buffer, 0, leidos);
            }
            return JsonParser.parseString(new String(respuesta.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            conexion.disconnect();
        }
    }
}
