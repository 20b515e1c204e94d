/*
 * Signs CFE XML documents with an RSA key kept in a BKS keystore on external storage, and reports
 * whether that certificate is currently valid. The constructor reads the file name, passwords and
 * alias for one company from the CFECertificadoMovil table, and both certificadoValido and firmar
 * depend on those values. firmar parses the plain XML, appends an enveloped signature and returns
 * the serialized result; as a side effect it stores the digest in CodigoSeguridadQR for building a
 * QR code.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import android.database.Cursor;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CfeFirma {
    /**
     * Bouncy Castle keystore format expected for the file named in KEYSTORE_FILE.
     */
    private static final String KEYSTORE_TYPE = "BKS";
    private String KEYSTORE_FILE;
    private String KEYSTORE_PASSWORD;
    private String PRIVATE_KEY_ALIAS;
    private String PRIVATE_KEY_PASSWORD;
    /**
     * Empty until firmar succeeds; it then holds the digest value with each "+" written as "%2B".
     */
    public String CodigoSeguridadQR = "";
    private int empresa;

    //region Constructor
    public CfeFirma(int codigoEmpresa){
        String comandoPro = "SELECT * FROM CFECertificadoMovil WHERE empresa = " + codigoEmpresa;
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);

        // With no matching row every keystore field stays null. certificadoValido then returns its
        // access-failure message, and firmar fails while building the path.
        if (cursor.moveToFirst()) {
            this.empresa = codigoEmpresa;
            final String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
            // The keystore file is the trimmed nombre plus ".BKS", looked up in the renrafen
            // folder of external storage.
            this.KEYSTORE_FILE = nombre.trim() + ".BKS";
            this.KEYSTORE_PASSWORD = cursor.getString(cursor.getColumnIndex("claveAlmacen"));
            this.PRIVATE_KEY_PASSWORD = cursor.getString(cursor.getColumnIndex("claveCertificado"));
            this.PRIVATE_KEY_ALIAS = cursor.getString(cursor.getColumnIndex("alias"));
        }

        cursor.close();
    }

    //endregion

    //region Certificado
    public String certificadoValido()
    {
        // Returns an empty string when the certificate is usable now, and otherwise a Spanish
        // message for the caller to show. Checked and runtime exceptions all end in a message.
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            String ubicacionBk = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/";
            String filePath = ubicacionBk + KEYSTORE_FILE.trim();

            try (java.io.FileInputStream fis = new java.io.FileInputStream(filePath)) {
                ks.load(fis, KEYSTORE_PASSWORD.toCharArray());
            }

            X509Certificate cert = (X509Certificate) ks.getCertificate(PRIVATE_KEY_ALIAS);
            if (cert == null)
                return "no se encontró el certificado";

            SimpleDateFormat fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            try {
                // Compares the current time with the certificate's notBefore and notAfter dates.
                // Each failure is reported with the relevant date formatted as dd/MM/yyyy
                // HH:mm:ss.
                cert.checkValidity();
                return "";
            }
            catch (java.security.cert.CertificateExpiredException vencido){
                return "certificado expirado el " + fecha.format(cert.getNotAfter());
            }
            catch (java.security.cert.CertificateNotYetValidException nv){
                return "certificado no válido hasta " + fecha.format(cert.getNotBefore());
            }
        } catch (Exception ex) {
           return "no se pudo acceder al certificado";
        }
    }
    //endregion

    //region Firmar

    public String firmar (String XMLDocumentoPlano) throws Exception
    {
        //region Cargar el certificado.
        Init.init();
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        String UbicacionBk = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/";
        String filepath = UbicacionBk + KEYSTORE_FILE.trim();
        ks.load(new java.io.FileInputStream(filepath), KEYSTORE_PASSWORD.toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate(PRIVATE_KEY_ALIAS);

        // Any validity failure, expired or not yet valid, is replaced by one generic exception, so
        // the dates are lost; certificadoValido gives the detailed reason.
        try {
            cert.checkValidity();
        }
        catch (Exception ex){
            throw new Exception("El certificado de la empresa no es válido");
        }

        PrivateKey pKey = (PrivateKey) ks.getKey(PRIVATE_KEY_ALIAS, PRIVATE_KEY_PASSWORD.toCharArray());
        //endregion

        //region Cargar documento a firmar
        Document doc = null;
        InputStream is = new ByteArrayInputStream(XMLDocumentoPlano.getBytes(Charset.forName("utf-8")));
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);

        // Sets the library's static ignoreLineBreaks flag through reflection, so the Base64 values
        // it writes, such as the signature value and certificate, are not split by line breaks.
        // The flag is process-wide and stays set after this call.
        Field f = XMLUtils.class.getDeclaredField("ignoreLineBreaks");
        f.setAccessible(true);
        f.set(null, Boolean.TRUE);

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            doc = documentBuilder.parse(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        //endregion

        //region Crear firma
        Element root = doc.getDocumentElement();
        // SignedInfo is canonicalized with inclusive C14N without comments and signed with
        // RSA-SHA1.
        Element canonElem = XMLUtils.createElementInSignatureSpace(doc, "CanonicalizationMethod");
        canonElem.setAttributeNS(null, "Algorithm", Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(doc, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
        XMLSignature sig = new XMLSignature(doc, null, signatureAlgorithm.getElement(), canonElem);
        root.appendChild(sig.getElement());

        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        // The empty URI references the whole document, and the enveloped transform drops the
        // Signature element before the SHA-1 digest is taken.
        sig.addDocument("", transforms, Constants.ALGO_ID_DIGEST_SHA1);

        X509Data x509data = new X509Data(doc);
        // KeyInfo carries the issuer name with the serial number, the full certificate, and the
        // serial number in decimal as the KeyName.
        x509data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
        x509data.addCertificate(cert);

        sig.getKeyInfo().addKeyName(cert.getSerialNumber().toString());
        sig.getKeyInfo().add(x509data);
        // Computes the reference digest, then the signature value over SignedInfo with the private
        // key.
        sig.sign(pKey);
        //endregion

        //region Genera string resultado
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLUtils.outputDOMc14nWithComments(doc, bos);
        String Resultado = new String(bos.toByteArray(),"utf-8");
        //endregion

        //region Obtiene códigos QR
        WizardXML XMLWiz = new WizardXML();

        Field field = XMLUtils.class.getDeclaredField("ignoreLineBreaks");
        field.setAccessible(true);
        field.set(null,Boolean.TRUE);

        Document docqr = XMLWiz.stringToDomNS(Resultado);
        XMLWiz.XmlDocument = docqr;
        XMLWiz.ElementoActual = docqr.getDocumentElement();

        // The digest is found by fixed child positions, which only holds when there are no
        // whitespace text nodes and the root holds one content element. Root item(1) is then the
        // appended Signature, SignedInfo item(2) is Reference after CanonicalizationMethod and
        // SignatureMethod, and Reference item(2) is DigestValue after Transforms and DigestMethod.
        Node NodoRaiz = XMLWiz.XmlDocument.getFirstChild();
        Node NodoSignature = NodoRaiz.getChildNodes().item(1);
        Node NodoSignedInfo = NodoSignature.getChildNodes().item(0);
        Node NodoReference = NodoSignedInfo.getChildNodes().item(2);
        Node NodoDigestValue = NodoReference.getChildNodes().item(2);

        String CodigoSeguridad = NodoDigestValue.getTextContent();

        // Only "+" is percent-encoded, so a digest like "ab+c/d=" becomes "ab%2Bc/d=".
        CodigoSeguridad = CodigoSeguridad.replace("+", "%2B");

        this.CodigoSeguridadQR = CodigoSeguridad;
        //endregion

        return  Resultado;
    }

    //endregion
}
