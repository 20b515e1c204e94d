package com.renrafen.app.altocontrolmovil;

/**
 * Countries (paises), as "codigo-descripcion" items; the code is text.
 */
public class PaisClass {

    public String[] listaDePaises() {
        return ClienteClass.consultarLista(ClienteClass.SQL_DESCRIPCION + "paises ORDER BY codigo");
    }

    public String obtenerDescripcionPais(String idPais) {
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "paises WHERE codigo = ?", idPais);
    }
}
