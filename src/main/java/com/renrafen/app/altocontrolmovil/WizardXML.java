/*
 * Parses XML from strings or streams into DOM documents, with or without namespace awareness, and
 * turns Base64-encoded gzip text back into a UTF-8 string. It also creates elements and attributes
 * in a document held on the instance. crearWizCompleto and CrearElemento both fill the shared
 * XmlDocument field. CrearElemento creates an empty document only when none is held yet, so
 * elements made after a load belong to the loaded document.
 */
package com.renrafen.app.altocontrolmovil;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM helper: parses XML text and load packages, and builds the XML of the documents sent to the
 * central server.
 */
public class WizardXML {

    public Document XmlDocument;
    public Element ElementoActual;

    public WizardXML() {
    }

    /**
     * Every parse goes through here. With namespaces off, prefixed names stay plain tag names, and
     * getElementsByTagNameNS lookups then need the namespace-aware variant.
     */
    private static Document parsear(InputStream entrada, boolean conNamespaces) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(conNamespaces);
        return fabrica.newDocumentBuilder().parse(entrada);
    }

    public static Document stringToDom(String xml) throws Exception {
        return parsear(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
    }

    public Document stringToDomNS(String xml) throws Exception {
        return parsear(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
    }

    /**
     * Loads a whole load package into the wizard.
     */
    public void crearWizCompleto(InputStream entrada) throws Exception {
        XmlDocument = parsear(entrada, false);
        ElementoActual = XmlDocument.getDocumentElement();
    }

    /**
     * A load package travels as XML, gzipped, then Base64.
     */
    public String DescomprimirXML(String comprimido) throws Exception {
        // Decodes the Base64 first, then gunzips in 8 KB chunks until read returns -1. The bytes
        // become text only after the whole stream is read, so a multibyte UTF-8 character split
        // across two chunks is not broken.
        byte[] datos = Base64.decode(comprimido, Base64.DEFAULT);
        try (GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(datos))) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = gzin.read(buffer)) != -1) {
                salida.write(buffer, 0, leidos);
            }
            return new String(salida.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public Element CrearElemento(String nombre) {
        // The empty document is created lazily. The new element is not appended anywhere; the
        // caller decides where it goes.
        if (XmlDocument == null) {
            try {
                XmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return XmlDocument.createElement(nombre);
    }

    public void AgregarAtributo(Element elemento, String nombre, String valor) {
        elemento.setAttribute(nombre, valor);
    }
}
