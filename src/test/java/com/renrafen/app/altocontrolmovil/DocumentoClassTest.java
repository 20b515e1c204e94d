/*
 * Checks DocumentoClass.sincronizar against the ServidorCentral stub. Before each test the
 * configuration is loaded, a session is opened through Prueba.conectar, numeroliquidacion is set
 * to 1542, and the documentos fixture is inserted. The first test follows a normal send, a repeat
 * that uploads nothing, and a forced resend. The second test covers a rejected login, a vendor the
 * server refuses, and a stopped server. Each of these returns false, sets MainScreen.ErrorSincro,
 * and leaves no document recorded and the client still flagged.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroCliente;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroDocumento;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import stubs.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class DocumentoClassTest {

    private ServidorCentral servidor;

    /** An issued invoice with two lines, a payment with one delivery, a client changed on the phone and a stock movement not issued. */
    static void documentos() throws Exception {
        // The fixture inserts an issued invoice with two lines, a payment with one cash delivery
        // of total "1500.50", a client with estadosincro 1, and a stock movement with emitido 0.
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        base.execSQL("INSERT INTO facturas(empresa, correlativo, serie, numero, cliente, emitido) VALUES (1, 'FAC', 'A', 1201, '120-1', 1)");
        base.execSQL("INSERT INTO facturasrenglones(empresa, correlativo, serie, numero, renglon) VALUES (1, 'FAC', 'A', 1201, 1), (1, 'FAC', 'A', 1201, 2)");
        base.execSQL("INSERT INTO pagos(empresa, correlativo, serie, numero, cliente) VALUES (1, 'REC', 'A', 311, '120-1')");
        base.execSQL("INSERT INTO pagosentregas(tipo, empresa, correlativo, serie, numero, renglon, moneda, total, cotizacion, fecha) "
                + "VALUES ('EFECTIVO', 1, 'REC', 'A', 311, 1, 1, '1500.50', 1, '02/12/2026')");
        base.execSQL("INSERT INTO clientes(codigo, nombre, estadosincro) VALUES ('200-1', 'Nuevo', 1)");
        base.execSQL("INSERT INTO movstock(empresa, correlativo, serie, numero, emitido) VALUES (1, 'TRA', 'A', 78, 0)");
    }

    static long contar(String sql) {
        // Returns the first column of the first row as a long, so it serves both for COUNT queries
        // and for reading a single value such as estadosincro.
        return getDB.getInstance().getAndroidApp().compileStatement(sql).simpleQueryForLong();
    }

    @Before
    public void iniciar() throws Exception {
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        servidor = Prueba.servidor();
        Prueba.conectar(servidor);
        MainScreen.numeroliquidacion = 1542;
        documentos();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    private int envios() {
        // Counts the stub log lines that start with EnviarDocumentos, that is, the upload calls
        // that reached the server.
        return (int) servidor.registro().stream().filter(l -> l.startsWith("EnviarDocumentos")).count();
    }

    @Test
    public void sincronizaLosPendientesUnaVezYLaForzadaLosReenvia() throws Exception {
        // Before any sync, the first document reads SinDescargar and exactly one client is
        // pending.
        assertEquals(DocumentoClass.EstadoSincro.SinDescargar, InfoSincroDocumento.CargarElementos().get(0).getEstadoSincro());
        assertEquals(1, InfoSincroCliente.CargarElementos().size());

        assertTrue(DocumentoClass.sincronizar(true, false, false, RuntimeEnvironment.getApplication()));

        assertEquals("", MainScreen.ErrorSincro);
        // The first send logs vendor 10, cfe=0, three documents and file counter 1 in the file
        // name.
        assertTrue(servidor.registro().contains("EnviarDocumentos vendedor=10 cfe=0 documentos=3 archivo=documentos-10-1.xml"));
        // The stub keeps uploads by vendor and a pipe-joined key of empresa, correlativo, serie
        // and numero. The invoice must carry both lines and its client.
        Element factura = servidor.documento("10", "1|FAC|A|1201");
        assertEquals(2, factura.getElementsByTagName("facturasrenglones").getLength());
        assertEquals("120-1", ((Element) factura.getElementsByTagName("facturas").item(0)).getAttribute("cliente"));
        // The delivery travels as an EntregasMoviles element whose Total keeps the stored text
        // "1500.50" with its trailing zero.
        assertEquals("1500.50", ((Element) servidor.documento("10", "1|REC|A|311").getElementsByTagName("EntregasMoviles").item(0)).getAttribute("Total"));
        // the main screen shows an invoice-only client as done when its invoices have estado 0
        assertEquals(1, contar("SELECT COUNT(*) FROM documentossincronizados WHERE correlativo = 'FAC' AND estado = 0 AND emitido = 1"));
        // Two local rows end with estado 0, even though the log reported three documents sent.
        assertEquals(2, contar("SELECT COUNT(*) FROM documentossincronizados WHERE estado = 0"));
        // The client's estadosincro drops from 1 to 0, and it no longer appears in
        // InfoSincroCliente.
        assertEquals(0, contar("SELECT estadosincro FROM clientes WHERE codigo = '200-1'"));
        assertEquals(DocumentoClass.EstadoSincro.Sincronizado, InfoSincroDocumento.CargarElementos().get(0).getEstadoSincro());
        assertEquals(0, InfoSincroCliente.CargarElementos().size());

        // A second non-forced sync still returns true but uploads nothing, so the upload count
        // stays at 1.
        assertTrue(DocumentoClass.sincronizar(true, false, false, RuntimeEnvironment.getApplication()));
        assertEquals(1, envios());

        // With the second flag set, both documents are sent again with cfe=1 and file counter 2.
        // The table still holds only two rows, so the resend adds none.
        assertTrue(DocumentoClass.sincronizar(false, true, false, RuntimeEnvironment.getApplication()));
        assertTrue(servidor.registro().contains("EnviarDocumentos vendedor=10 cfe=1 documentos=2 archivo=documentos-10-2.xml"));
        assertEquals(2, contar("SELECT COUNT(*) FROM documentossincronizados"));
    }

    @Test
    public void unServidorQueRechazaONoRespondeNoMarcaNada() throws Exception {
        // A wrong password makes the login fail, and the server's message follows the login prefix
        // in ErrorSincro.
        MainScreen.s_pass = "otra";
        assertFalse(DocumentoClass.sincronizar(true, false, false, RuntimeEnvironment.getApplication()));
        assertEquals("No se pudo iniciar sesión con el servidor: Usuario o contraseña incorrectos", MainScreen.ErrorSincro);

        // Logs in again so that the next step starts from an accepted session; the rejection that
        // follows therefore comes from the upload, not the login.
        Prueba.conectar(servidor);
        MainScreen.s_vend = "99";
        assertFalse(DocumentoClass.sincronizar(true, false, false, RuntimeEnvironment.getApplication()));
        // Vendor "99" is refused at upload, and the stub's detail is appended after "El servidor
        // no aceptó los documentos: ".
        assertEquals("El servidor no aceptó los documentos: Vendedor desconocido: 99", MainScreen.ErrorSincro);

        MainScreen.s_vend = "10";
        // With the stub stopped, only the prefix of the error is fixed, because the rest depends
        // on the connection failure.
        servidor.detener();
        assertFalse(DocumentoClass.sincronizar(true, false, false, RuntimeEnvironment.getApplication()));
        assertTrue(MainScreen.ErrorSincro.startsWith("No se pudo sincronizar con el servidor"));

        // None of the three failures records a document or clears the client's flag.
        assertEquals(0, contar("SELECT COUNT(*) FROM documentossincronizados"));
        assertEquals(1, contar("SELECT estadosincro FROM clientes WHERE codigo = '200-1'"));
        // Restarts the stub so that the @After stop has a running server.
        servidor.iniciar(0);
    }
}
