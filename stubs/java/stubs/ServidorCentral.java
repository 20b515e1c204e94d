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
 * Stand-in for the central server, which cannot be had here. It serves the app's command line
 * (POST /lineacomandos/{command}, form fields in, one XML element out) on a port of this machine:
 * login, load packages, their confirmation, backups, and the phone's documents (kept per seller,
 * so it can answer which ones it holds); and the app's package of a version (GET
 * /actualizacion/{version}).
 * Its data are files in a folder (stubs/datos): servidor.properties (users, versions, stock
 * tables) and carga_{seller}.xml, each seller's load. Every answer is computed from them, and
 * what the app sends is kept in memory and written to a folder of received files.
 *
 * Run: java stubs.ServidorCentral [port] [data folder] [received folder]
 */
public class ServidorCentral {

    private final File datos;
    private final File recibidos;
    private final Properties propiedades = new Properties();
    private final Map<String, String> sesiones = new ConcurrentHashMap<>();
    private final Map<String, String> estadoCarga = new ConcurrentHashMap<>();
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
        responder(intercambio, xml.toString());
    }

    private Map<String, String> ejecutar(String comando, Map<String, String> campos) throws Exception {
        if (comando.equals("IniciarSesion")) {
            String usuario = campos.getOrDefault("usuario", "");
            String clave = propiedades.getProperty("usuario." + usuario);
            anotar(comando, "usuario", usuario);
            if (clave == null || !clave.equals(campos.get("clave"))) {
                return error("Usuario o contraseña incorrectos");
            }
            String sesion = UUID.randomUUID().toString();
            sesiones.put(sesion, usuario);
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
                anotar(comando, "vendedor", vendedor);
                File archivo = new File(datos, "carga_" + vendedor + ".xml");
                if (!archivo.exists()) {
                    return error("No hay cargas para el vendedor " + vendedor);
                }
                Map<String, String> ok = ok();
                ok.put("Estado", estadoCarga(vendedor));
                ok.put("Version", propiedades.getProperty("version"));
                ok.put("CargaXML", paquete(archivo, comando.endsWith("Stock")));
                estadoCarga.put(vendedor, "Descargado");
                return ok;
            }
            case "ConfirmarDescargaPaquete":
                anotar(comando, "vendedor", vendedor);
                estadoCarga.put(vendedor, "Finalizado");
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
                String xml = campos.getOrDefault("documentos", "");
                NodeList enviados = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Documento");
                Map<String, Element> delVendedor = documentos.computeIfAbsent(vendedor, v -> new ConcurrentHashMap<>());
                List<String> aceptados = new ArrayList<>();
                for (int i = 0; i < enviados.getLength(); i++) {
                    Element documento = (Element) enviados.item(i);
                    if (!documento.getAttribute("clave").isEmpty()) {
                        delVendedor.put(documento.getAttribute("clave"), documento);
                        aceptados.add(documento.getAttribute("clave"));
                    }
                }
                File archivo = new File(recibidos, "documentos-" + vendedor + "-" + envios.incrementAndGet() + ".xml");
                Files.write(archivo.toPath(), xml.getBytes(StandardCharsets.UTF_8));
                anotar(comando, "vendedor", vendedor, "cfe", campos.getOrDefault("cfe", ""), "documentos", String.valueOf(aceptados.size()),
                        "archivo", archivo.getName());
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

    private static void responder(HttpExchange intercambio, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(200, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
