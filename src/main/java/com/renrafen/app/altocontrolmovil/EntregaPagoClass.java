/*
 * Holds one payment line of a delivery and either inserts it as a row in the pagosentregas table
 * or serializes it as an XML element. GuardoEntrega takes the shared database from a singleton and
 * replaces null codes and an empty date with defaults before a parameterized INSERT. ToXMLNode
 * reads the same fields, so calling GuardoEntrega first gives the XML the same defaulted codes and
 * date.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class EntregaPagoClass {

    //CLASE PARA LA TABLA pagosentregas

    public SQLiteDatabase BasedeDatos; //BASE DE DATOS
    public int Empresa;
    public String Correlativo;
    public String Serie;
    public Long Numero;
    public int Renglon;
    /**
     * Moneda starts at -1 and Tipo at EFECTIVO, and these go into the insert unchanged unless a
     * caller sets them.
     */
    public int Moneda = -1;
    public BigDecimal Total;
    public double Cotizacion;
    public BigDecimal MontoEq;
    public String tarjetaCodigo = "";
    public String bancoCodigo = "";
    public String cuentaCodigo = "";
    public Long NumeroMov;
    public String Fecha = "";
    public String Tipo = "EFECTIVO";
    public String MonedaDesc;


    public EntregaPagoClass() {
    }

    public void GuardoEntrega() throws Exception {
        try {

            // Stores the singleton database both here and in the global parameters, so code
            // reading MainScreen.ParametrosGeneralesSistema.BasedeDatos uses the same connection.
            BasedeDatos = MainScreen.ParametrosGeneralesSistema.BasedeDatos = getDB.getInstance().getAndroidApp();

            // Nulls become blank codes and a zero movement number because the insert calls trim()
            // on each code.
            if (tarjetaCodigo==null){tarjetaCodigo="";}
            if (bancoCodigo==null){bancoCodigo="";}
            if (cuentaCodigo==null){cuentaCodigo="";}
            if (NumeroMov==null){NumeroMov=0l;}
            // An empty date is filled with today's date as dd/MM/yyyy, e.g. day 5 of month 3
            // becomes 05/03 followed by the four-digit year.
            if ("".equals(Fecha)){
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                Fecha=currentDateandTime;
            }

            String SqlCabezal = "INSERT INTO pagosentregas(tipo,empresa,correlativo,serie,numero,renglon,moneda,total,cotizacion,tarjetacodigo,bancocodigo,cuentacodigo,numeromov,fecha)" +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
            // Correlativo, Serie, Tipo and Total get no defaults, so a null in any of them throws
            // here.
            BasedeDatos.execSQL(SqlCabezal, new Object[]{
                    this.Tipo.trim(), this.Empresa, this.Correlativo.trim(), this.Serie.trim(), this.Numero, Integer.toString(this.Renglon),
                    this.Moneda,
                    this.Total.toString(),
                    this.Cotizacion,
                    this.tarjetaCodigo.trim(), this.bancoCodigo.trim(), this.cuentaCodigo.trim(), this.NumeroMov, this.Fecha.trim()
            });


        } catch (Exception ex) {
            // Rewrapping keeps only the message text, and the original exception type and stack
            // trace are lost.
            throw new Exception(ex.getMessage());
        }
    }

    String XMLName = "EntregasMoviles";
    String XMLGroup = "Entregas"; //GRUPO

    public Element ToXMLNode(WizardXML XMLWiz, Object frm) {

        // CREO EL ENCABEZADO
        Element E_XML = XMLWiz.CrearElemento(XMLName);
        try {
            XMLWiz.AgregarAtributo(E_XML, "Renglon", Integer.toString(this.Renglon));
            XMLWiz.AgregarAtributo(E_XML, "Moneda", Integer.toString(this.Moneda));
            XMLWiz.AgregarAtributo(E_XML, "Total", this.Total.toString());
            XMLWiz.AgregarAtributo(E_XML, "Cotizacion", Double.toString(this.Cotizacion));
            XMLWiz.AgregarAtributo(E_XML, "Tipo", this.Tipo.trim());
            XMLWiz.AgregarAtributo(E_XML, "TarjetaCodigo", this.tarjetaCodigo);
            XMLWiz.AgregarAtributo(E_XML, "BancoCodigo", this.bancoCodigo);
            XMLWiz.AgregarAtributo(E_XML, "CuentaCodigo", this.cuentaCodigo);
            XMLWiz.AgregarAtributo(E_XML, "Fecha", this.Fecha);

        } catch (Exception ex) {
            // On failure frm must be a Context to show the alert, and the element is still
            // returned with only the attributes added before the error.
            new AlertDialog.Builder((Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc", null).show();
 }
        return E_XML;

    }

}
