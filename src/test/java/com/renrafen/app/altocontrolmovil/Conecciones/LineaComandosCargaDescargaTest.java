/*
 * Checks LineaComandosCargaDescarga against the ServidorCentral stub from Prueba.servidor(), which
 * is created before each test and stopped after it. A login with the right password gives a
 * session through which the package with id "10" can be read. A login with a wrong password leaves
 * its object without a session, so later package requests on that object fail. The second test
 * covers a login with no address and a server that stops after a login has succeeded.
 */
package com.renrafen.app.altocontrolmovil.Conecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrafen.app.altocontrolmovil.Prueba;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ServidorCentral;

public class LineaComandosCargaDescargaTest {

    private ServidorCentral servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Prueba.servidor();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    @Test
    public void elServidorAceptaLaClaveCorrectaYRechazaLaOtra() throws Exception {
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
        Resultado aceptado = linea.IniciarSesion("vendedor10", "clave10", false, "", servidor.direccion(), null);
        assertTrue(aceptado.StatusBoolean);
        // Once the session exists, the package with id "10" is read from the stub, and its Estado
        // attribute must be "Pendiente".
        assertEquals("Pendiente", linea.obtenerPaqueteCargaVersionConId("10").ObtenerAtributo("Estado"));

        LineaComandosCargaDescarga otra = new LineaComandosCargaDescarga();
        // This login uses the opposite flag and the opposite address slot from the accepted one.
        // The expected detail is a credential rejection, not a connection error.
        Resultado rechazado = otra.IniciarSesion("vendedor10", "otra", true, servidor.direccion(), "", null);
        assertFalse(rechazado.StatusBoolean);
        assertEquals("Usuario o contraseña incorrectos", rechazado.Detalle);
        // After the failed login this object has no session, so the request fails and its CargaXML
        // attribute must read as an empty string.
        Resultado sinSesion = otra.obtenerPaqueteCargaVersionConId("10");
        assertFalse(sinSesion.StatusBoolean);
        assertEquals("", sinSesion.ObtenerAtributo("CargaXML"));
    }

    @Test
    public void sinDireccionOSinServidorNoHayCarga() throws Exception {
        // With both address arguments empty, the login must fail.
        assertFalse(new LineaComandosCargaDescarga().IniciarSesion("vendedor10", "clave10", false, "", "", null).StatusBoolean);
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
        linea.IniciarSesion("vendedor10", "clave10", false, "", servidor.direccion(), null);
        // The stub is stopped after a successful login, so the stock package request must return a
        // Resultado whose Detalle reports the failed connection.
        servidor.detener();
        Resultado caido = linea.obtenerPaqueteCargaStockVersionConId("10");
        assertFalse(caido.StatusBoolean);
        assertTrue(caido.Detalle.startsWith("No se pudo conectar al servidor"));
        // Restarts the stub so that the detener call in the @After method runs against a started
        // server again.
        servidor.iniciar(0);
    }
}
