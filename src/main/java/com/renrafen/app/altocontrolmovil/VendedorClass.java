package com.renrafen.app.altocontrolmovil;

/**
 * The seller of the current load, from the vendedor table.
 */
public class VendedorClass {
    public String codigo;
    public int empresa;
    public int deposito;
    public int modoVenta;
    public boolean esSupervisor;
}
