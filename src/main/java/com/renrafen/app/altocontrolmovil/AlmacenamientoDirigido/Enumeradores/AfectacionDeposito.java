/*
 * Three ways a movement can affect a deposit's stock. Gson reads and writes the SerializedName
 * values, while toString returns the spaced display text, such as "No afecta".
 */
package com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.Enumeradores;

import com.google.gson.annotations.SerializedName;

public enum AfectacionDeposito {
    @SerializedName("NoAfecta")
    NO_AFECTA("No afecta"),
    @SerializedName("Ingreso")
    INGRESO("Ingreso"),
    @SerializedName("Salida")
    SALIDA("Salida");

    private final String AfectacionStock;

    AfectacionDeposito(String _AfectacionStock) {
        this.AfectacionStock = _AfectacionStock;
    }

    @Override
    public String toString() {
        return this.AfectacionStock;
    }
}
