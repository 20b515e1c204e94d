/*
 * Serializable record of one storage location inside a deposit, identified by an id and a barcode
 * and placed by street, shelving, level and order, with separate flags for whether goods may enter
 * or leave. Instances are filled through the full constructor or the setters, and turned into JSON
 * with the shared Gson instance of the remote-methods class.
 */
package com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.GestionUbicaciones;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotosAlmacenamientoDirigido;

import java.io.Serializable;

public class UbicacionDeposito implements Serializable {
    private long Id;
    private long Deposito;
    private String Calle;
    private String Estanteria;
    private String Nivel;
    private int Orden;
    private String CodigoBarras;
    private boolean HabilitadoIngreso;
    private boolean HabilitadoEgreso;
    private String Informacion;

    /**
     * Leaves every field at its default (0, false or null), for callers that fill the object
     * through the setters.
     */
    public UbicacionDeposito() {
    }

    /**
     * Assigns each argument through its setter in declaration order. No value is checked, so null
     * strings and any numbers are stored as given.
     */
    public UbicacionDeposito(long _Id, long _Deposito, String _Calle, String _Estanteria, String _Nivel, int _Orden, String _CodigoBarras, boolean _HabilitadoIngreso, boolean _HabilitadoEgreso, String _Informacion) {
        this.setId(_Id);
        this.setDeposito(_Deposito);
        this.setCalle(_Calle);
        this.setEstanteria(_Estanteria);
        this.setNivel(_Nivel);
        this.setOrden(_Orden);
        this.setCodigoBarras(_CodigoBarras);
        this.setHabilitadoIngreso(_HabilitadoIngreso);
        this.setHabilitadoEgreso(_HabilitadoEgreso);
        this.setInformacion(_Informacion);
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getDeposito() {
        return Deposito;
    }

    public void setDeposito(long deposito) {
        Deposito = deposito;
    }

    public String getCalle() {
        return Calle;
    }

    public void setCalle(String calle) {
        Calle = calle;
    }

    public String getEstanteria() {
        return Estanteria;
    }

    public void setEstanteria(String estanteria) {
        Estanteria = estanteria;
    }

    public String getNivel() {
        return Nivel;
    }

    public void setNivel(String nivel) {
        Nivel = nivel;
    }

    public int getOrden() {
        return Orden;
    }

    public void setOrden(int orden) {
        Orden = orden;
    }

    public String getCodigoBarras() {
        return CodigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        CodigoBarras = codigoBarras;
    }

    public boolean isHabilitadoIngreso() {
        return HabilitadoIngreso;
    }

    public void setHabilitadoIngreso(boolean habilitadoIngreso) {
        HabilitadoIngreso = habilitadoIngreso;
    }

    public boolean isHabilitadoEgreso() {
        return HabilitadoEgreso;
    }

    public void setHabilitadoEgreso(boolean habilitadoEgreso) {
        HabilitadoEgreso = habilitadoEgreso;
    }

    public String getInformacion() {
        return Informacion;
    }

    public void setInformacion(String informacion) {
        Informacion = informacion;
    }

    /**
     * Serializes this whole object with the Gson returned by ObtenerDeserilizadorGson, so the JSON
     * keys and null handling follow that instance's configuration.
     */
    public String GetJsonDeposito() {
        return MetodosRemotosAlmacenamientoDirigido.ObtenerDeserilizadorGson().toJson(this);
    }
}
