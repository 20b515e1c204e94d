/*
 * Tests CFE signing. Before each test, two BKS keystores with self-signed RSA certificates are
 * written to the renrafen folder and registered in CFECertificadoMovil. Company 1 gets a current
 * certificate; company 2 gets one that expired 35 days ago. The signing test verifies the XML
 * signature with the current certificate and checks the security code derived from the signature's
 * digest. The validity test covers a current, an expired and a missing certificate, plus the
 * per-company error map.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class CfeFirmaTest {

    /**
     * Milliseconds in a day, as a long so that products like 365 * DIA (31,536,000,000) do not
     * overflow int, whose maximum is 2,147,483,647.
     */
    private static final long DIA = 24L * 3600 * 1000;
    private X509Certificate certificadoVigente;

    @Before
    public void almacenesDeClaves() throws Exception {
        // BKS keystores need the BouncyCastle provider. The check adds it only when it is not
        // already registered in this process.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        certificadoVigente = almacen(1, "empresa1", new Date(System.currentTimeMillis() - DIA), new Date(System.currentTimeMillis() + 365 * DIA));
        // Company 2's certificate ran from 400 to 35 days before the test, so it is expired
        // whenever the test runs.
        almacen(2, "empresa2", new Date(System.currentTimeMillis() - 400 * DIA), new Date(System.currentTimeMillis() - 35 * DIA));
    }

    /** A BKS keystore in the renrafen folder with a self-signed RSA certificate, and its CFECertificadoMovil row. */
    private X509Certificate almacen(int empresa, String nombre, Date desde, Date hasta) throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        KeyPair claves = generador.generateKeyPair();
        // The certificate is self-signed: the same name is used as subject and issuer.
        X500Name titular = new X500Name("CN=Empresa " + empresa + ", O=Prueba, C=UY");
        // The serial number is 1000 plus the company number, so the two certificates have
        // different serials.
        X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(titular, BigInteger.valueOf(1000 + empresa), desde, hasta, titular, claves.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(claves.getPrivate())));
        KeyStore almacen = KeyStore.getInstance("BKS", "BC");
        // load(null, null) initialises an empty keystore, which must happen before any entry can
        // be set.
        almacen.load(null, null);
        // The key password, store password and alias written here are the same ones inserted into
        // the row below, so CfeFirma can open the store using only the database row.
        almacen.setKeyEntry("firma", claves.getPrivate(), "clavecert".toCharArray(), new X509Certificate[]{certificado});
        File carpeta = new File(Environment.getExternalStorageDirectory(), "renrafen");
        carpeta.mkdirs();
        try (FileOutputStream salida = new FileOutputStream(new File(carpeta, nombre + ".BKS"))) {
            almacen.store(salida, "claveal".toCharArray());
        }
        // The name is stored with a trailing space while the file name has none, so the code
        // reading this row has to cope with padded names.
        getDB.getInstance().getAndroidApp().execSQL(
                "INSERT INTO CFECertificadoMovil(empresa, nombre, claveAlmacen, claveCertificado, alias) VALUES (?, ?, 'claveal', 'clavecert', 'firma')",
                new Object[]{empresa, nombre + " "});
        return certificado;
    }

    @Test
    public void firmaElCfeConUnaFirmaQueVerificaYDejaElCodigoDeSeguridad() throws Exception {
        CfeFirma firma = new CfeFirma(1);
        String firmado = firma.firmar(CfeUtilidades.XmlDoc);

        Document documento = new WizardXML().stringToDomNS(firmado);
        // The lookup is by namespace, which only matches because stringToDomNS parses with
        // namespace awareness.
        Element elementoFirma = (Element) documento.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        XMLSignature firmaXml = new XMLSignature(elementoFirma, "");
        // The signature value is checked against the public key of company 1's current
        // certificate.
        assertTrue(firmaXml.checkSignatureValue(certificadoVigente));
        String digest = documento.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0).getTextContent();
        // The security code is the first DigestValue with each + escaped as %2B; for example, a
        // digest ab+c gives the code ab%2Bc.
        assertEquals(digest.replace("+", "%2B"), firma.CodigoSeguridadQR);
        assertFalse(firma.CodigoSeguridadQR.isEmpty());
    }

    @Test
    public void losCertificadosVencidosSeInformanPorEmpresa() throws Exception {
        // An empty string means the certificate is valid.
        assertEquals("", new CfeFirma(1).certificadoValido());
        assertTrue(new CfeFirma(2).certificadoValido().startsWith("certificado expirado el "));
        // Company 3 has neither a row nor a keystore, which gives the access error.
        assertEquals("no se pudo acceder al certificado", new CfeFirma(3).certificadoValido());

        Map<Integer, String> errores = new FacturaElectronica().verificarCertificados();
        // Only companies with a problem appear in the map. Company 1 is valid and company 3 has no
        // row, so only company 2 is listed.
        assertEquals(1, errores.size());
        assertTrue(errores.get(2).startsWith("certificado expirado el "));
    }
}
