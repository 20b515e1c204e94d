package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MiDescargaAsincrona;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.StockWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The state of the load reception over the REST API (singleton): whether it is processing the
 * database (the main screen then leaves its client list alone), and what went wrong saving the
 * downloaded load ("" when nothing did).
 */
public class RecepcionCargaAzure {

    private static RecepcionCargaAzure instancia;
    private volatile boolean procesandoBaseEnRecepcionCarga;
    volatile String respuestaBajadaCarga = "";

    public static synchronized RecepcionCargaAzure getInstancia() {
        if (instancia == null) instancia = new RecepcionCargaAzure();
        return instancia;
    }

    public boolean getProcesandoBaseEnRecepcionCarga() {
        return procesandoBaseEnRecepcionCarga;
    }

    public void setProcesandoBaseEnRecepcionCarga(boolean procesando) {
        procesandoBaseEnRecepcionCarga = procesando;
    }

    public String getRespuestaBajadaCarga() {
        return respuestaBajadaCarga;
    }

    /**
     * A downloaded load stays "not finished" until the central confirms it; the main screen offers
     * a new load on its next start otherwise.
     */
    public void setearUltimaCargaSinFinalizar(boolean sinFinalizar) {
        Logico.getAppContext().getSharedPreferences("ErrorCargaAzure", Context.MODE_PRIVATE).edit()
                .putBoolean("PreferenciasCargaAzure", sinFinalizar).commit();
    }

    /**
     * Downloads the seller's stock and puts each table of the stock package in place of the
     * phone's, in one transaction.
     */
    public StockWS RecibirStock(String vendedor) {
        StockWS stock = MetodosRemotos.getInstancia().ObtenerCargaStock(vendedor);
        if (stock.resultado != 1) return stock;
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            Element raiz = WizardXML.stringToDom(new WizardXML().DescomprimirXML(stock.cargaXML)).getDocumentElement();
            base.beginTransaction();
            try {
                for (Node tabla = raiz.getFirstChild(); tabla != null; tabla = tabla.getNextSibling()) {
                    if (tabla.getNodeType() == Node.ELEMENT_NODE && !tabla.getNodeName().equals("Parametros")) {
                        MiDescargaAsincrona.CargarTabla(base, (Element) tabla);
                    }
                }
                base.setTransactionSuccessful();
            } finally {
                base.endTransaction();
            }
            stock.mensaje = "Stock actualizado.";
        } catch (Exception ex) {
            stock.resultado = 0;
            stock.mensaje = "No se pudo actualizar el stock: " + ex.getMessage();
        }
        return stock;
    }
}
