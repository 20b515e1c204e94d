package com.renrafen.app.altocontrolmovil;

/**
 * Client types (tiposcliente).
 */
public class TiposClientesClass {

    /** The "codigo-descripcion" text the form's spinner shows for the type. */
    public String obtenerDescripcion(int codigo) {
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "tiposcliente WHERE codigo = ?", String.valueOf(codigo));
    }
}
