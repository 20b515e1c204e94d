/*
 * Seven states of a location process, each with a Gson wire name from SerializedName and a spaced
 * label from toString. Gson matches the wire name exactly, so "EnProgreso" maps to EN_PROGRESO,
 * while EN_PROGRESO prints as "En progreso".
 */
package com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.Enumeradores;

import com.google.gson.annotations.SerializedName;

public enum EstadosUbicacion {
    @SerializedName("SinEvaluar")
    SIN_EVALUAR("Sin evaluar"),
    @SerializedName("SinUbicar")
    SIN_UBICAR("Sin ubicar"),
    @SerializedName("EnProgreso")
    EN_PROGRESO("En progreso"),
    @SerializedName("Ubicado")
    UBICADO("Ubicado"),
    @SerializedName("PendientePartidaDoble")
    PENDIENTE_PARTIDA_DOBLE("Pendiente partida doble"),
    @SerializedName("UbicadoConError")
    UBICADO_CON_ERROR("Ubicado con error"),
    @SerializedName("Confirmado")
    CONFIRMADO("Confirmado");

    private final String EstadoString;

    EstadosUbicacion(String _EstadoString) {
        this.EstadoString = _EstadoString;
    }

    @Override
    public String toString() {
        return this.EstadoString;
    }
}
