package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Remote methods of directed storage (almacenamiento dirigido).
 */
public class MetodosRemotosAlmacenamientoDirigido {

    /**
     * The Gson that (de)serialises directed-storage objects; enums travel under their
     * SerializedName.
     */
    public static Gson ObtenerDeserilizadorGson() {
        return new GsonBuilder().create();
    }
}
