/*
 * Builds queries for the departamentos and barrios tables by appending a table and a filter to
 * ClienteClass.SQL_DESCRIPCION. The filter values go separately to ClienteClass.consultarLista for
 * lists, or to consultarTexto for one description.
 */
package com.renrafen.app.altocontrolmovil;

/**
 * Departamentos of a country and barrios of a departamento, as "codigo-descripcion" items.
 */
public class DepartamentoClass {

    public String[] listaDeDepartamentos(String idPais) {
        // The arguments go in the same order as the "?" placeholders: country, then departamento,
        // then barrio.
        return ClienteClass.consultarLista(ClienteClass.SQL_DESCRIPCION + "departamentos WHERE pais = ? ORDER BY codigo", idPais);
    }

    public String[] listaDeBarrios(String idPais, String idDepartamento) {
        return ClienteClass.consultarLista(ClienteClass.SQL_DESCRIPCION + "barrios WHERE pais = ? AND departamento = ? ORDER BY codigo",
                idPais, idDepartamento);
    }

    public String obtenerDescripcionDepartamento(String idPais, String idDepartamento) {
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "departamentos WHERE pais = ? AND codigo = ?",
                idPais, idDepartamento);
    }

    public String obtenerDescripcionBarrio(String idPais, String idDepartamento, String idBarrio) {
        return ClienteClass.consultarTexto(ClienteClass.SQL_DESCRIPCION + "barrios WHERE pais = ? AND departamento = ? AND codigo = ?",
                idPais, idDepartamento, idBarrio);
    }
}
