/*
 * Checks that a UbicacionDeposito serialises to JSON with its constructor values under capitalised
 * field names. It also checks that the directed-storage Gson writes enum constants under their
 * serialised names rather than their Java constant names.
 */
package com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.Enumeradores.AfectacionDeposito;
import com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.Enumeradores.EstadosUbicacion;
import com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.GestionUbicaciones.UbicacionDeposito;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotosAlmacenamientoDirigido;

import org.junit.Test;

public class UbicacionDepositoTest {

    @Test
    public void elJsonDeLaUbicacionLlevaSusCamposYLosEnumsConSuNombreSerializado() {
        UbicacionDeposito ubicacion = new UbicacionDeposito(7, 2, "C1", "E3", "N2", 4, "UB-7", true, false, "frío");
        // Parsing the JSON back, instead of comparing raw text, keeps the test independent of
        // field order and spacing.
        JsonObject json = JsonParser.parseString(ubicacion.GetJsonDeposito()).getAsJsonObject();
        assertEquals(7, json.get("Id").getAsLong());
        assertEquals("E3", json.get("Estanteria").getAsString());
        assertEquals(false, json.get("HabilitadoEgreso").getAsBoolean());
        assertEquals("frío", json.get("Informacion").getAsString());

        // Gson writes an enum under its SerializedName when one is declared, otherwise under the
        // constant name. The expected strings differ from the constant names, so they must come
        // from the annotations.
        assertEquals("\"Ingreso\"", MetodosRemotosAlmacenamientoDirigido.ObtenerDeserilizadorGson().toJson(AfectacionDeposito.INGRESO));
        assertEquals("\"PendientePartidaDoble\"", MetodosRemotosAlmacenamientoDirigido.ObtenerDeserilizadorGson().toJson(EstadosUbicacion.PENDIENTE_PARTIDA_DOBLE));
    }
}
