package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the central server, which cannot be had here. It serves the app's two clients on
 * a port of this machine: the command line (POST /lineacomandos/{command}, form fields in, one
 * XML element out) and the REST API (POST /api/{route}, a JSON object of strings in, a JSON
 * object with resultado and mensaje out, a token from /api/login in the Authorization header):
 * login, load packages and their state, stock, backups, the app's version, article images, and
 * the phone's documents (kept per seller, so it can answer which ones it holds); and the app's
 * package of a version (GET /actualizacion/{version}).
 * Its data are files in a folder (stubs/datos): servidor.properties (users, versions, APK URL,
 * stock tables), carga_{seller}.xml, each seller's load, and imagenes/, the article images. Every
 * answer is computed from them, and what the app sends is kept in memory and written to a folder
 * of received files.
 *
 * Run: java stubs.ServidorCentral [port] [data folder] [received folder]
 */
public class ServidorCentral {

    private final File datos;
    private final File recibidos;
    private final Properties propiedades = new Properties();
    private final Map<String, String> sesiones = new ConcurrentHashMap<>();
    private final Map<String, String> estadoCarga = new ConcurrentHashMap<>();
    /** The last package each seller was given over the command line (its command), which a confirmation confirms. */
    private final Map<String, String> paqueteDado = new ConcurrentHashMap<>();
    private final List<String> registro = new ArrayList<>();
    /** The documents each seller sent, by their key (empresa|correlativo|serie|numero). */
    private final Map<String, Map<String, Element>> documentos = new ConcurrentHashMap<>();
    private final AtomicInteger envios = new AtomicInteger();
    private HttpServer servidor;

    public ServidorCentral(File datos, File recibidos) throws IOException {
        this.datos = datos;
        this.recibidos = recibidos;
        recibidos.mkdirs();
        try (InputStream entrada = new FileInputStream(new File(datos, "servidor.properties"))) {
            propiedades.load(entrada);
        }
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        File datos = new File(args.length > 1 ? args[1] : "stubs/datos");
        File recibidos = new File(args.length > 2 ? args[2] : "target/recibidos");
        ServidorCentral central = new ServidorCentral(datos, recibidos);
        central.iniciar(puerto);
        System.out.println("Servidor central en " + central.direccion() + ", datos en " + datos + ", recibidos en " + recibidos);
    }

    /** Starts on the port (0 picks a free one) and returns the port. */
    public int iniciar(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/lineacomandos/", this::lineaComandos);
        servidor.createContext("/actualizacion/", this::actualizacion);
        servidor.createContext("/api/", this::api);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    public String direccion() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** What the app sent: one line per command received, "command field=value ...". */
    public synchronized List<String> registro() {
        return new ArrayList<>(registro);
    }

    /** A document the seller sent, by its key; null when it was not received. */
    public Element documento(String vendedor, String clave) {
        return documentos.getOrDefault(vendedor, new HashMap<>()).get(clave);
    }

    public String estadoCarga(String vendedor) {
        return estadoCarga.getOrDefault(vendedor, "Pendiente");
    }

    // ---- command line ----

    private void lineaComandos(HttpExchange intercambio) throws IOException {
        String comando = intercambio.getRequestURI().getPath().substring("/lineacomandos/".length());
        Map<String, String> campos = leerCampos(intercambio);
        Map<String, String> respuesta;
        try {
            respuesta = ejecutar(comando, campos);
        } catch (Exception e) {
            respuesta = error("Error en el servidor: " + e);
        }
        StringBuilder xml = new StringBuilder("<Resultado");
        for (Map.Entry<String, String> atributo : respuesta.entrySet()) {
            xml.append(' ').append(atributo.getKey()).append("=\"").append(escapar(atributo.getValue())).append('"');
        }
        xml.append("/>");
        responder(intercambio, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private Map<String, String> ejecutar(String comando, Map<String, String> campos) throws Exception {
        if (comando.equals("IniciarSesion")) {
            anotar(comando, "usuario", campos.getOrDefault("usuario", ""));
            String sesion = sesion(campos);
            if (sesion == null) {
                return error("Usuario o contraseña incorrectos");
            }
            Map<String, String> ok = ok();
            ok.put("Sesion", sesion);
            return ok;
        }
        if (!sesiones.containsKey(campos.getOrDefault("sesion", ""))) {
            return error("Sesión no iniciada");
        }
        String vendedor = campos.getOrDefault("vendedor", "").trim();
        switch (comando) {
            case "ObtenerPaqueteCarga":
            case "ObtenerPaqueteCargaStock": {
                // A stock package is made fresh on each request, so it is always Pendiente; the
                // confirmation that follows is its own and leaves the load's state alone.
                anotar(comando, "vendedor", vendedor);
                File archivo = new File(datos, "carga_" + vendedor + ".xml");
                if (!archivo.exists()) {
                    return error("No hay cargas para el vendedor " + vendedor);
                }
                boolean stock = comando.endsWith("Stock");
                Map<String, String> ok = ok();
                ok.put("Estado", stock ? "Pendiente" : estadoCarga(vendedor));
                ok.put("Version", propiedades.getProperty("version"));
                ok.put("CargaXML", paquete(archivo, stock));
                if (!stock) {
                    estadoCarga.put(vendedor, "Descargado");
                }
                paqueteDado.put(vendedor, comando);
                return ok;
            }
            case "ConfirmarDescargaPaquete":
                anotar(comando, "vendedor", vendedor);
                if ("ObtenerPaqueteCarga".equals(paqueteDado.get(vendedor))) {
                    estadoCarga.put(vendedor, "Finalizado");
                }
                return ok();
            case "EnviarInfoDebug": {
                String tipo = campos.getOrDefault("tipo", "");
                File archivo = new File(recibidos, tipo + "-" + vendedor + ".zip");
                Files.write(archivo.toPath(), Base64.getDecoder().decode(campos.getOrDefault("datos", "")));
                anotar(comando, "vendedor", vendedor, "tipo", tipo, "archivo", archivo.getName());
                return ok();
            }
            case "EnviarDocumentos": {
                // Keeps each Documento under its key and answers the keys it accepted.
                if (!new File(datos, "carga_" + vendedor + ".xml").exists()) {
                    return error("Vendedor desconocido: " + vendedor);
                }
                List<String> aceptados = new ArrayList<>();
                String archivo = recibirDocumentos(vendedor, campos.getOrDefault("documentos", ""), true, aceptados);
                anotar(comando, "vendedor", vendedor, "cfe", campos.getOrDefault("cfe", ""), "documentos", String.valueOf(aceptados.size()),
                        "archivo", archivo);
                Map<String, String> ok = ok();
                ok.put("Aceptados", String.join(";", aceptados));
                return ok;
            }
            case "ConsultarDocumentos": {
                anotar(comando, "vendedor", vendedor);
                Map<String, String> ok = ok();
                ok.put("Documentos", String.join(";", documentos.getOrDefault(vendedor, new HashMap<>()).keySet()));
                return ok;
            }
            default:
                return error("Comando desconocido: " + comando);
        }
    }

    /**
     * The app's package of a version (GET /actualizacion/{version}): only the version the loads
     * ask for (versionActualizaMovil) is served, as a small zip made here holding that version.
     */
    private void actualizacion(HttpExchange intercambio) throws IOException {
        String version = intercambio.getRequestURI().getPath().substring("/actualizacion/".length());
        anotar("DescargarActualizacion", "version", version);
        if (!version.equals(propiedades.getProperty("versionActualizaMovil"))) {
            intercambio.sendResponseHeaders(404, -1);
            intercambio.close();
            return;
        }
        ByteArrayOutputStream paquete = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(paquete)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
        }
        intercambio.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        intercambio.sendResponseHeaders(200, paquete.size());
        try (OutputStream salida = intercambio.getResponseBody()) {
            paquete.writeTo(salida);
        }
    }

    /**
     * Reads the Documentos sent and adds each one's key to claves, keeping the document with
     * guardar. The XML goes to a file of the received folder, whose name it returns.
     */
    private String recibirDocumentos(String vendedor, String xml, boolean guardar, List<String> claves) throws Exception {
        NodeList enviados = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Documento");
        Map<String, Element> delVendedor = documentos.computeIfAbsent(vendedor, v -> new ConcurrentHashMap<>());
        for (int i = 0; i < enviados.getLength(); i++) {
            Element documento = (Element) enviados.item(i);
            if (!documento.getAttribute("clave").isEmpty()) {
                if (guardar) delVendedor.put(documento.getAttribute("clave"), documento);
                claves.add(documento.getAttribute("clave"));
            }
        }
        File archivo = new File(recibidos, "documentos-" + vendedor + "-" + envios.incrementAndGet() + ".xml");
        Files.write(archivo.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return archivo.getName();
    }

    /** A new session for the user and password given, or null when they don't match. */
    private String sesion(Map<String, String> campos) {
        String clave = propiedades.getProperty("usuario." + campos.getOrDefault("usuario", ""));
        if (clave == null || !clave.equals(campos.get("clave"))) {
            return null;
        }
        String sesion = UUID.randomUUID().toString();
        sesiones.put(sesion, campos.get("usuario"));
        return sesion;
    }

    // ---- REST API ----

    private void api(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> campos = leerJson(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String autorizacion = intercambio.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> respuesta;
        int codigo = 200;
        try {
            if (ruta.equals("login")) {
                anotar("api/login", "usuario", campos.getOrDefault("usuario", ""));
                String sesion = sesion(campos);
                respuesta = mensaje(sesion == null ? 0 : 1, sesion == null ? "Usuario o contraseña incorrectos" : "");
                respuesta.put("token", sesion == null ? "" : sesion);
            } else if (autorizacion == null || !sesiones.containsKey(autorizacion.replace("Bearer ", ""))) {
                codigo = 401;
                respuesta = mensaje(0, "Sesión no iniciada");
            } else {
                respuesta = rest(ruta, campos);
            }
        } catch (Exception e) {
            respuesta = mensaje(0, "Error en el servidor: " + e);
        }
        responder(intercambio, codigo, "application/json; charset=utf-8", json(respuesta));
    }

    private Map<String, Object> rest(String ruta, Map<String, String> campos) throws Exception {
        String vendedor = campos.getOrDefault("vendedor", "").trim();
        File carga = new File(datos, "carga_" + vendedor + ".xml");
        switch (ruta) {
            case "ping":
                anotar("api/ping", "vendedor", vendedor);
                return mensaje(1, "");
            case "version":
                anotar("api/version", "vendedor", vendedor, "version", campos.get("version"));
                return mensaje(1, "");
            case "carga":
            case "carga/generar": {
                // An app older than the loads accept must update first: the answer carries the
                // version and URLApk (resultado 0 when there is no URL to give). A load is given
                // once while Pendiente (or SinProcesar, rejected on the phone); then a new one
                // can be generated.
                String version = campos.getOrDefault("version", "");
                anotar("api/" + ruta, "vendedor", vendedor, "version", version);
                String requerida = propiedades.getProperty("versionActualizaMovil");
                if (anterior(version, requerida)) {
                    String url = propiedades.getProperty("urlApk", "");
                    if (url.startsWith("/")) url = direccion() + url;
                    Map<String, Object> actualizar = mensaje(url.isEmpty() ? 0 : 1, "La versión " + version + " debe actualizarse a " + requerida);
                    actualizar.put("version", requerida);
                    actualizar.put("URLApk", url);
                    return actualizar;
                }
                if (!carga.exists()) {
                    return mensaje(0, "No hay cargas para el vendedor " + vendedor);
                }
                if (ruta.equals("carga/generar")) {
                    estadoCarga.put(vendedor, "Pendiente");
                }
                String estado = estadoCarga(vendedor);
                if (!estado.equals("Pendiente") && !estado.equals("SinProcesar")) {
                    Map<String, Object> sinCarga = mensaje(0, "No hay una carga pendiente para el vendedor " + vendedor + " (" + estado + ")");
                    sinCarga.put("generaCarga", true);
                    return sinCarga;
                }
                Map<String, Object> ok = mensaje(1, "");
                ok.put("cargaXML", paquete(carga, false));
                estadoCarga.put(vendedor, "Descargado");
                return ok;
            }
            case "carga/stock": {
                anotar("api/carga/stock", "vendedor", vendedor);
                if (!carga.exists()) {
                    return mensaje(0, "No hay cargas para el vendedor " + vendedor);
                }
                Map<String, Object> ok = mensaje(1, "");
                ok.put("cargaXML", paquete(carga, true));
                return ok;
            }
            case "carga/estado":
                anotar("api/carga/estado", "vendedor", vendedor, "liquidacion", campos.getOrDefault("liquidacion", ""),
                        "tipo", campos.get("tipo"), "estado", campos.get("estado"), "motivo", campos.get("motivo"));
                estadoCarga.put(vendedor, campos.getOrDefault("estado", ""));
                return mensaje(1, "");
            case "documentos": {
                // Documents of another settlement than the seller's current one are received with
                // an error and not kept.
                if (!carga.exists()) {
                    return mensaje(0, "Vendedor desconocido: " + vendedor);
                }
                boolean deLaLiquidacion = liquidacion(carga).equals(campos.get("liquidacion"));
                List<String> claves = new ArrayList<>();
                String archivo = recibirDocumentos(vendedor, campos.getOrDefault("documentos", ""), deLaLiquidacion, claves);
                anotar("api/documentos", "vendedor", vendedor, "cfe", campos.get("cfe"), "documentos", String.valueOf(claves.size()),
                        "archivo", archivo);
                Map<String, Object> ok = mensaje(1, deLaLiquidacion ? "" : "Documentos de otra liquidación");
                ok.put("aceptados", deLaLiquidacion ? claves : new ArrayList<>());
                ok.put("conError", deLaLiquidacion ? new ArrayList<>() : claves);
                return ok;
            }
            case "documentos/consulta": {
                anotar("api/documentos/consulta", "vendedor", vendedor);
                Map<String, Object> ok = mensaje(1, "");
                ok.put("documentos", new ArrayList<>(documentos.getOrDefault(vendedor, new HashMap<>()).keySet()));
                return ok;
            }
            case "documentos/respaldados":
                anotar("api/documentos/respaldados", "vendedor", vendedor, "documentos", campos.get("documentos"));
                return mensaje(1, "");
            case "respaldo": {
                byte[] base = Base64.getDecoder().decode(campos.getOrDefault("datos", ""));
                File archivo = new File(recibidos, "respaldo-" + vendedor + ".db");
                Files.write(archivo.toPath(), base);
                anotar("api/respaldo", "vendedor", vendedor, "archivo", archivo.getName(), "bytes", String.valueOf(base.length));
                return mensaje(1, "");
            }
            case "imagenes": {
                anotar("api/imagenes", "vendedor", vendedor);
                List<Object> imagenes = new ArrayList<>();
                File[] archivos = new File(datos, "imagenes").listFiles();
                for (File archivo : archivos == null ? new File[0] : archivos) {
                    Map<String, Object> imagen = new HashMap<>();
                    imagen.put("nombre", archivo.getName());
                    imagen.put("datos", Base64.getEncoder().encodeToString(Files.readAllBytes(archivo.toPath())));
                    imagenes.add(imagen);
                }
                Map<String, Object> ok = mensaje(1, "");
                ok.put("imagenes", imagenes);
                return ok;
            }
            default:
                return mensaje(0, "Ruta desconocida: " + ruta);
        }
    }

    /** The seller's current settlement: the numero of the load's liquidacion row. */
    private static String liquidacion(File carga) throws Exception {
        NodeList filas = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(carga).getElementsByTagName("liquidacion");
        return filas.getLength() == 0 ? "" : ((Element) ((Element) filas.item(0)).getElementsByTagName("fila").item(0)).getAttribute("numero");
    }

    /** Whether the dotted version is older than the other, part by part. */
    private static boolean anterior(String version, String otra) {
        String[] a = version.split("\\."), b = otra.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diferencia = numero(a, i) - numero(b, i);
            if (diferencia != 0) {
                return diferencia < 0;
            }
        }
        return false;
    }

    private static int numero(String[] partes, int i) {
        try {
            return i < partes.length ? Integer.parseInt(partes[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> mensaje(int resultado, String mensaje) {
        Map<String, Object> respuesta = new HashMap<>();
        respuesta.put("resultado", resultado);
        respuesta.put("mensaje", mensaje);
        return respuesta;
    }

    /**
     * The request's JSON object as the app sends it: names and string values only, so its
     * strings alternate name and value.
     */
    private static Map<String, String> leerJson(String texto) {
        List<String> cadenas = new ArrayList<>();
        StringBuilder actual = null;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (actual == null) {
                if (c == '"') {
                    actual = new StringBuilder();
                }
            } else if (c == '"') {
                cadenas.add(actual.toString());
                actual = null;
            } else if (c != '\\') {
                actual.append(c);
            } else {
                char e = texto.charAt(++i);
                if (e == 'u') {
                    actual.append((char) Integer.parseInt(texto.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    actual.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
        }
        Map<String, String> campos = new HashMap<>();
        for (int i = 0; i + 1 < cadenas.size(); i += 2) {
            campos.put(cadenas.get(i), cadenas.get(i + 1));
        }
        return campos;
    }

    /** JSON of maps, lists, strings, numbers and booleans. */
    private static String json(Object valor) {
        StringBuilder texto = new StringBuilder();
        if (valor instanceof Map) {
            texto.append('{');
            for (Map.Entry<?, ?> par : ((Map<?, ?>) valor).entrySet()) {
                texto.append(texto.length() > 1 ? "," : "").append(json(par.getKey())).append(':').append(json(par.getValue()));
            }
            return texto.append('}').toString();
        }
        if (valor instanceof List) {
            texto.append('[');
            for (Object elemento : (List<?>) valor) {
                texto.append(texto.length() > 1 ? "," : "").append(json(elemento));
            }
            return texto.append(']').toString();
        }
        if (!(valor instanceof String)) {
            return String.valueOf(valor);
        }
        texto.append('"');
        for (char c : ((String) valor).toCharArray()) {
            if (c == '"' || c == '\\') {
                texto.append('\\').append(c);
            } else if (c < 0x20) {
                texto.append(String.format("\\u%04x", (int) c));
            } else {
                texto.append(c);
            }
        }
        return texto.append('"').toString();
    }

    /**
     * The seller's load as the app receives it: XML, gzipped, then Base64. The Parametros element
     * carries the lowest app version the load accepts; a stock package keeps only the stock tables.
     */
    private String paquete(File archivo, boolean soloStock) throws Exception {
        Document carga = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo);
        Element raiz = carga.getDocumentElement();
        List<String> tablasStock = Arrays.asList(propiedades.getProperty("tablasStock", "").split(","));
        for (Node tabla = raiz.getFirstChild(); tabla != null; ) {
            Node siguiente = tabla.getNextSibling();
            if (tabla.getNodeType() == Node.ELEMENT_NODE && tabla.getNodeName().equals("Parametros")) {
                ((Element) tabla).setAttribute("VersionPcActualizaMovil", propiedades.getProperty("versionActualizaMovil"));
            } else if (soloStock && (tabla.getNodeType() != Node.ELEMENT_NODE || !tablasStock.contains(tabla.getNodeName()))) {
                raiz.removeChild(tabla);
            }
            tabla = siguiente;
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(carga), new StreamResult(xml));
        ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(comprimido)) {
            gzip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(comprimido.toByteArray());
    }

    // ---- helpers ----

    private synchronized void anotar(String comando, String... campos) throws IOException {
        StringBuilder linea = new StringBuilder(comando);
        for (int i = 0; i + 1 < campos.length; i += 2) {
            linea.append(' ').append(campos[i]).append('=').append(campos[i + 1]);
        }
        registro.add(linea.toString());
        Files.write(new File(recibidos, "registro.txt").toPath(), (linea + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> ok() {
        Map<String, String> respuesta = new HashMap<>();
        respuesta.put("Status", "true");
        respuesta.put("Detalle", "");
        return respuesta;
    }

    private static Map<String, String> error(String detalle) {
        Map<String, String> respuesta = new HashMap<>();
        respuesta.put("Status", "false");
        respuesta.put("Detalle", detalle);
        return respuesta;
    }

    private static Map<String, String> leerCampos(HttpExchange intercambio) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        return campos;
    }

    private static void responder(HttpExchange intercambio, int codigo, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
