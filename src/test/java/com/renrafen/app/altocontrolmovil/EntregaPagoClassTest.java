/*
 * Saves one EntregaPagoClass through GuardoEntrega and checks both the stored pagosentregas row
 * and the element built by ToXMLNode. The row shows that, with no type assigned here, the stored
 * tipo reads "EFECTIVO". The trailing space of "REC " is dropped, a null bank code is stored as an
 * empty string, numeromov is 0, and fecha is today's date as dd/MM/yyyy.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class EntregaPagoClassTest {

    @Test
    public void guardaLaEntregaYLaEscribeComoNodoXml() throws Exception {
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        EntregaPagoClass entrega = new EntregaPagoClass();
        entrega.Empresa = 1;
        // The trailing space must be gone in the stored correlativo, which reads "REC".
        entrega.Correlativo = "REC ";
        entrega.Serie = "A";
        entrega.Numero = 311L;
        entrega.Renglon = 1;
        entrega.Moneda = 2;
        // The total is a BigDecimal with two decimals and must come back as exactly the text
        // "1250.75", both in the row and in the XML.
        entrega.Total = new BigDecimal("1250.75");
        entrega.Cotizacion = 39.5;
        entrega.bancoCodigo = null;
        entrega.GuardoEntrega();

        Cursor fila = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT tipo, correlativo, numero, renglon, moneda, total, bancocodigo, numeromov, fecha FROM pagosentregas", null);
        fila.moveToFirst();
        assertEquals("EFECTIVO", fila.getString(0));
        assertEquals("REC", fila.getString(1));
        assertEquals(311, fila.getLong(2));
        assertEquals(2, fila.getInt(4));
        assertEquals("1250.75", fila.getString(5));
        assertEquals("", fila.getString(6));
        assertEquals(0, fila.getLong(7));
        // The expected date is computed when the test runs, in the same dd/MM/yyyy pattern the row
        // uses.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), fila.getString(8));
        fila.close();

        Element nodo = entrega.ToXMLNode(new WizardXML(), RuntimeEnvironment.getApplication());
        assertEquals("EntregasMoviles", nodo.getTagName());
        assertEquals("1250.75", nodo.getAttribute("Total"));
        // Cotizacion is a double, and 39.5 must be written as "39.5".
        assertEquals("39.5", nodo.getAttribute("Cotizacion"));
        // The XML Fecha must equal the object's Fecha field after the save.
        assertEquals(entrega.Fecha, nodo.getAttribute("Fecha"));
    }
}
