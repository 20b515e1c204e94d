/*
 * Client for the central server's command endpoint. IniciarSesion fixes the server address and
 * stores the session value returned on a successful login. Every later command goes through
 * Ejecutar, which posts that session plus the given name/value pairs, parses the XML reply and
 * copies the root element's attributes into a Resultado. Address and session live in the instance,
 * so IniciarSesion must run first; before it, Ejecutar returns a Resultado saying no address is
 * configured. EjecutarSinExcepcion wraps Ejecutar for the package requests, turning exceptions
 * into a Resultado with a message.
 */
package com.renrafen.app.altocontrolmovil.Conecciones;

import android.content.Context;

import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The command line of the central server: each command is an HTTP POST of form fields to
 * {address}/lineacomandos/{command}, answered with one XML element whose attributes Status,
 * Detalle and the rest fill a Resultado. The address is the one the settings give.
 */
public class LineaComandosCargaDescarga {

    public enum DestinoDocumentos {ToCentral}

    /**
     * Empty until IniciarSesion sets it, and Ejecutar sends nothing while it is empty.
     */
    private String direccion = "";
    /**
     * Sent with every command. It is empty before login and after a failed one.
     */
    private String sesion = "";

    public LineaComandosCargaDescarga() {
    }

    /**
     * With ingresarWsManual the address typed for the PC's web service is used, otherwise the
     * fixed one.
     */
    public static String DireccionServidor(boolean ingresarWsManual, String wsDesdePc, String wsFijo) {
        String direccion = ingresarWsManual ? wsDesdePc : wsFijo;
        direccion = direccion == null ? "" : direccion.trim();
        if (direccion.endsWith("/")) direccion = direccion.substring(0, direccion.length() - 1);
        if (!direccion.isEmpty() && !direccion.contains("://")) direccion = "http://" + direccion;
        return direccion;
    }

    public Resultado IniciarSesion(String usuario, String clave, boolean ingresarWsManual, String wsDesdePc, String wsFijo, Context contexto) throws Exception {
        direccion = DireccionServidor(ingresarWsManual, wsDesdePc, wsFijo);
        Resultado resultado = Ejecutar("IniciarSesion", "usuario", usuario, "clave", clave);
        // A failed login clears any previous session, so later commands go out without one.
        sesion = resultado.StatusBoolean ? resultado.ObtenerAtributo("Sesion") : "";
        return resultado;
    }

    public Resultado obtenerPaqueteCargaVersionConId(String vendedor) {
        return EjecutarSinExcepcion("ObtenerPaqueteCarga", "vendedor", vendedor);
    }

    public Resultado obtenerPaqueteCargaStockVersionConId(String vendedor) {
        return EjecutarSinExcepcion("ObtenerPaqueteCargaStock", "vendedor", vendedor);
    }

    public Resultado ConfirmarDescargaPaquete(String vendedor, Context contexto) throws Exception {
        return Ejecutar("ConfirmarDescargaPaquete", "vendedor", vendedor);
    }

    public Resultado EnviarInfoDebug(String vendedor, String referencia, String datos, String descripcion, String tipo, Context contexto) throws Exception {
        return Ejecutar("EnviarInfoDebug", "vendedor", vendedor, "referencia", referencia, "datos", datos,
                "descripcion", descripcion, "tipo", tipo);
    }

    private Resultado EjecutarSinExcepcion(String comando, String... campos) {
        // Any exception, such as a timeout or an unreachable host, becomes a Resultado whose
        // Detalle carries the message, so callers need no try/catch.
        try {
            return Ejecutar(comando, campos);
        } catch (Exception ex) {
            Resultado resultado = new Resultado();
            resultado.Detalle = "No se pudo conectar al servidor: " + ex.getMessage();
            return resultado;
        }
    }

    /**
     * Sends a command with its fields (name, value, name, value, ...) and the session of the
     * login.
     */
    public Resultado Ejecutar(String comando, String... campos) throws Exception {
        Resultado resultado = new Resultado();
        if (direccion.isEmpty()) {
            resultado.Detalle = "No está configurada la dirección del servidor";
            return resultado;
        }
        // The body always starts with the sesion field, even when it is empty.
        StringBuilder cuerpo = new StringBuilder("sesion=").append(URLEncoder.encode(sesion, "UTF-8"));
        // Fields are read in pairs, and a trailing name without a value is skipped; ("a","1","b")
        // sends only a=1. Only values are URL-encoded, not names, and a null value is sent empty.
        for (int i = 0; i + 1 < campos.length; i += 2) {
            cuerpo.append('&').append(campos[i]).append('=')
                    .append(URLEncoder.encode(campos[i + 1] == null ? "" : campos[i + 1], "UTF-8"));
        }
        HttpURLConnection conexion = (HttpURLConnection) new URL(direccion + "/lineacomandos/" + comando).openConnection();
        try {
            conexion.setConnectTimeout(10000);
            conexion.setReadTimeout(60000);
            // Output and the POST method must be set before getOutputStream, which starts the
            // request.
            conexion.setDoOutput(true);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 reply does not throw. The Resultado carries the status code in Detalle.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                resultado.Detalle = "El servidor respondió " + conexion.getResponseCode() + " a " + comando;
                return resultado;
            }
            ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
            try (InputStream entrada = conexion.getInputStream()) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = entrada.read(buffer)) != -1) respuesta.write(buffer, 0, leidos);
            }
            // The whole reply is buffered and decoded as UTF-8 before it is parsed.
            Element raiz = WizardXML.stringToDom(new String(respuesta.toByteArray(), StandardCharsets.UTF_8)).getDocumentElement();
            NamedNodeMap atributos = raiz.getAttributes();
            for (int i = 0; i < atributos.getLength(); i++) {
                Node atributo = atributos.item(i);
                // Every root attribute is kept, so command-specific values such as Sesion can be
                // read later with ObtenerAtributo.
                resultado.Atributos.put(atributo.getNodeName(), atributo.getNodeValue());
            }
            // parseBoolean is true only for "true" in any case. "1", "true " with a space, or a
            // missing Status all count as false.
            resultado.StatusBoolean = Boolean.parseBoolean(resultado.ObtenerAtributo("Status"));
            resultado.Detalle = resultado.ObtenerAtributo("Detalle");
            return resultado;
        } finally {
            // Runs on every return path, including the non-200 one and exceptions.
            conexion.disconnect();
        }
    }
}
