package com.renrafen.app.altocontrolmovil.Conecciones;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a command sent to the central server: a status, a detail text and named
 * attributes.
 */
public class Resultado {

    public boolean StatusBoolean;
    public String Detalle = "";
    final Map<String, String> Atributos = new HashMap<>();

    public Resultado() {
    }

    /**
     * "" when the server did not send the attribute.
     */
    public String ObtenerAtributo(String nombre) {
        String valor = Atributos.get(nombre);
        return valor == null ? "" : valor;
    }
}
