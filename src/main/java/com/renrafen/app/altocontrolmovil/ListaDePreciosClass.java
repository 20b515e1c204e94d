/*
 * Builds both queries by appending the table and clause to ClienteClass.SQL_DESCRIPCION and leaves
 * running them to ClienteClass helpers.
 */
package com.renrafen.app.altocontrolmovil;

/**
 * Price lists (listasprecios), as "codigo-descripcion" items.
 */
public class ListaDePreciosClass {

    public String[] listaDePrecios() {
        return ClienteClass.consultarLista(ClienteClass.SQL_DESCRIPCION + "listasprecios ORDER BY codigo");
    }

    public String obtenerDescripcion(int codigo) {
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "listasprecios WHERE codigo = ?", String.valueOf(codigo));
    }
}
