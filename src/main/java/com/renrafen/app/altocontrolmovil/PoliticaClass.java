package com.renrafen.app.altocontrolmovil;

/**
 * One of a client's policies (politicas, assigned in politicasxcliente).
 */
public class PoliticaClass {
    public int codigo;
    public String descripcion = "";
}
