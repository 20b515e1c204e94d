/*
 * Static XML helpers for CFE work: writing a DOM to a file, parsing a file namespace-aware,
 * building elements with optional text, and producing two sample documents. createSampleDocument
 * builds a small non-namespaced persona document by hand, while createSampleDocument2 parses the
 * fixed XmlDoc string, a complete CFE e-ticket, into a DOM that can be signed. The only shared
 * state is the public XmlDoc field and the library-wide ignoreLineBreaks flag set by
 * createSampleDocument2.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilidades XML para CFE.
 */
public class CfeUtilidades {

    /**
     * Output doc to file.
     *
     * @param doc the document
     * @param file the file
     * @throws Exception the exception
     */
    public static void outputDocToFile(Document doc, File file)
            throws Exception{

        // The stream is opened before the try so finally can close it even when the factory or
        // transform throws; a failure to open propagates before any file handle exists.
        FileOutputStream f = new FileOutputStream(file);
        try {
            // A new factory and transformer are made on each call, so calls share no transformer
            // state.
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer =  factory.newTransformer();
            // The written file starts at the root element with no XML declaration, and the default
            // identity transform copies the DOM as it is.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform (new DOMSource(doc), new StreamResult(f));
        } finally {
            f.close();
        }
    }

    /**
     * Load document from file.
     *
     * @param file the file
     * @throws Exception the exception
     */
    public static Document loadDocumentFromFile(File file)
            throws Exception{

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixed names such as ns0:CFE bound to their URIs, which
        // signature processing relies on.
        factory.setNamespaceAware(true);
        // Parse errors and unreadable files surface as exceptions to the caller.
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * Creates the node.
     *
     * @param document the document
     * @param tag the tag
     * @param value the value
     * @return the element
     */
    public static Element createNode(Document document, String tag, String value){
        // The element has no namespace, and a null value leaves it with no child node.
        Element node = document.createElement(tag);
        if (value != null)
            node.appendChild(document.createTextNode(value));
        return node;
    }

    /**
     * Creates the sample document.
     *
     * @return the document
     * @throws Exception the exception
     */
    public static Document createSampleDocument() throws Exception{
        // The factory is left non-namespace-aware, unlike the one in loadDocumentFromFile; the
        // sample uses only unprefixed names.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        Element person = document.createElement("persona");
        // The id is a plain attribute set with setAttribute, so it carries no namespace and is not
        // registered as an ID type for getElementById.
        person.setAttribute("id", "468300000");
        person.appendChild(createNode(document, "nombre", "Juan"));
        person.appendChild(createNode(document, "apellidos", "Gómez Ruiz"));
        person.appendChild(createNode(document, "email", "juan.gomez@correo.example"));

        // Appending the persona element makes it the document's only root; a DOM document accepts
        // a single element child, so a second append of an element would fail.
        document.appendChild(person);
        return document;
    }

    /**
     * Compact CFE e-ticket with every element in the ns0 namespace and no whitespace between tags;
     * a signed copy of it therefore keeps the child positions that firmar navigates, since eTck is
     * the root's only child. Its totals agree: four items of 1.000 at 50.00 give
     * MntNetoIVATasaBasica 200.00, 22% basic VAT on that is 44.00, and 200.00 + 44.00 = 244.00 for
     * MntTotal and MntPagar, with CantLinDet 4 matching the four Item elements.
     */
    public static String XmlDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<ns0:CFE version=\"1.0\" xmlns:ns0=\"http://cfe.dgi.gub.uy\">" +
            "<ns0:eTck>" +
            "<ns0:TmstFirma>2017-10-31T10:02:00-03:00</ns0:TmstFirma>" +
            "<ns0:Encabezado>" +
            "<ns0:IdDoc>" +
            "<ns0:TipoCFE>101</ns0:TipoCFE>" +
            "<ns0:Serie>A</ns0:Serie>" +
            "<ns0:Nro>409</ns0:Nro>" +
            "<ns0:FchEmis>2017-10-31</ns0:FchEmis>" +
            "<ns0:FmaPago>1</ns0:FmaPago>" +
            "</ns0:IdDoc>" +
            "<ns0:Emisor>" +
            "<ns0:RUCEmisor>215254530010</ns0:RUCEmisor>" +
            "<ns0:RznSoc>Fernandez Lopez Ana Laura</ns0:RznSoc>" +
            "<ns0:NomComercial>Don Quijote</ns0:NomComercial>" +
            "<ns0:Telefono>12345</ns0:Telefono>" +
            "<ns0:CorreoEmisor>mail1</ns0:CorreoEmisor>" +
            "<ns0:EmiSucursal>Casa Central</ns0:EmiSucursal>" +
            "<ns0:CdgDGISucur>2</ns0:CdgDGISucur>" +
            "<ns0:DomFiscal>Direcc</ns0:DomFiscal>" +
            "<ns0:Ciudad>Maldonado</ns0:Ciudad>" +
            "<ns0:Departamento>Maldonado</ns0:Departamento>" +
            "</ns0:Emisor>" +
            "<ns0:Totales>" +
            "<ns0:TpoMoneda>UYU</ns0:TpoMoneda>" +
            "<ns0:MntNoGrv>0</ns0:MntNoGrv>" +
            "<ns0:MntNetoIVATasaBasica>200.00</ns0:MntNetoIVATasaBasica>" +
            "<ns0:IVATasaMin>10.00</ns0:IVATasaMin>" +
            "<ns0:IVATasaBasica>22.00</ns0:IVATasaBasica>" +
            "<ns0:MntIVATasaBasica>44.00</ns0:MntIVATasaBasica>" +
            "<ns0:MntTotal>244.00</ns0:MntTotal>" +
            "<ns0:CantLinDet>4</ns0:CantLinDet>" +
            "<ns0:MontoNF>0</ns0:MontoNF>" +
            "<ns0:MntPagar>244.00</ns0:MntPagar>" +
            "</ns0:Totales>" +
            "</ns0:Encabezado>" +
            "<ns0:Detalle>" +
            "<ns0:Item>" +
            "<ns0:NroLinDet>1</ns0:NroLinDet>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>INT1</ns0:TpoCod>" +
            "<ns0:Cod>100</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>EAN</ns0:TpoCod>" +
            "<ns0:Cod>7897073042661</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:IndFact>3</ns0:IndFact>" +
            "<ns0:NomItem>Grampas</ns0:NomItem>" +
            "<ns0:Cantidad>1.000</ns0:Cantidad>" +
            "<ns0:UniMed>KGM</ns0:UniMed>" +
            "<ns0:PrecioUnitario>50.00</ns0:PrecioUnitario>" +
            "<ns0:DescuentoPct>0.00</ns0:DescuentoPct>" +
            "<ns0:DescuentoMonto>0.00</ns0:DescuentoMonto>" +
            "<ns0:MontoItem>50.00</ns0:MontoItem>" +
            "</ns0:Item>" +
            "<ns0:Item>" +
            "<ns0:NroLinDet>2</ns0:NroLinDet>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>INT1</ns0:TpoCod>" +
            "<ns0:Cod>100</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>EAN</ns0:TpoCod>" +
            "<ns0:Cod>7897073042661</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:IndFact>3</ns0:IndFact>" +
            "<ns0:NomItem>Grampas</ns0:NomItem>" +
            "<ns0:Cantidad>1.000</ns0:Cantidad>" +
            "<ns0:UniMed>KGM</ns0:UniMed>" +
            "<ns0:PrecioUnitario>50.00</ns0:PrecioUnitario>" +
            "<ns0:DescuentoPct>0.00</ns0:DescuentoPct>" +
            "<ns0:DescuentoMonto>0.00</ns0:DescuentoMonto>" +
            "<ns0:MontoItem>50.00</ns0:MontoItem>" +
            "</ns0:Item>" +
            "<ns0:Item>" +
            "<ns0:NroLinDet>3</ns0:NroLinDet>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>INT1</ns0:TpoCod>" +
            "<ns0:Cod>100</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>EAN</ns0:TpoCod>" +
            "<ns0:Cod>7897073042661</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:IndFact>3</ns0:IndFact>" +
            "<ns0:NomItem>Grampas</ns0:NomItem>" +
            "<ns0:Cantidad>1.000</ns0:Cantidad>" +
            "<ns0:UniMed>KGM</ns0:UniMed>" +
            "<ns0:PrecioUnitario>50.00</ns0:PrecioUnitario>" +
            "<ns0:DescuentoPct>0.00</ns0:DescuentoPct>" +
            "<ns0:DescuentoMonto>0.00</ns0:DescuentoMonto>" +
            "<ns0:MontoItem>50.00</ns0:MontoItem>" +
            "</ns0:Item>" +
            "<ns0:Item>" +
            "<ns0:NroLinDet>4</ns0:NroLinDet>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>INT1</ns0:TpoCod>" +
            "<ns0:Cod>100</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:CodItem>" +
            "<ns0:TpoCod>EAN</ns0:TpoCod>" +
            "<ns0:Cod>7897073042661</ns0:Cod>" +
            "</ns0:CodItem>" +
            "<ns0:IndFact>3</ns0:IndFact>" +
            "<ns0:NomItem>Grampas</ns0:NomItem>" +
            "<ns0:Cantidad>1.000</ns0:Cantidad>" +
            "<ns0:UniMed>KGM</ns0:UniMed>" +
            "<ns0:PrecioUnitario>50.00</ns0:PrecioUnitario>" +
            "<ns0:DescuentoPct>0.00</ns0:DescuentoPct>" +
            "<ns0:DescuentoMonto>0.00</ns0:DescuentoMonto>" +
            "<ns0:MontoItem>50.00</ns0:MontoItem>" +
            "</ns0:Item>" +
            "</ns0:Detalle>" +
            "<ns0:CAEData>" +
            "<ns0:CAE_ID>101</ns0:CAE_ID>" +
            "<ns0:DNro>1</ns0:DNro>" +
            "<ns0:HNro>1000</ns0:HNro>" +
            "<ns0:FecVenc>2019-10-25</ns0:FecVenc>" +
            "</ns0:CAEData>" +
            "</ns0:eTck>" +
            "</ns0:CFE>";


    /**
     * Creates the sample document.
     *
     * @return the document
     * @throws Exception the exception
     */
    public static Document createSampleDocument2() throws Exception{

        // A fresh WizardXML instance parses the string. Its XmlDocument and ElementoActual fields
        // are left unset here, unlike in firmar.
        WizardXML XMLWiz = new WizardXML();

        // Sets the same process-wide ignoreLineBreaks flag as firmar; once set, it affects every
        // later use of the library in the process.
        Field f = XMLUtils.class.getDeclaredField("ignoreLineBreaks");
        f.setAccessible(true);
        f.set(null,Boolean.TRUE);

        Document doc = XMLWiz.stringToDomNS(XmlDoc);

        return doc;
    }
}
