/*
 * Applies a load package twice through the asynchronous download task and checks what it leaves in
 * the database and in MainScreen's static fields. The test writes the package to the external
 * storage folder and seeds documents and two rows. It then runs aplicar once keeping documents and
 * once without. Each run blocks on the task, drains the main looper and requires the task's static
 * instance to be cleared.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiDescargaAsincronaTest {

    /**
     * Filled by the callback handed to getInstance, one value per run; two runs must leave two
     * true values.
     */
    private final ArrayList<Boolean> resultados = new ArrayList<>();

    private void aplicar(boolean mantenerDocumentos) throws Exception {
        MiDescargaAsincrona descarga = MiDescargaAsincrona.getInstance(resultados::add);
        descarga.mantenerDocumentos = mantenerDocumentos;
        // get() waits for the background result; the main looper is then drained so work posted
        // there, such as the completion callback, runs before the check.
        descarga.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The next run calls getInstance again, so a finished task must have cleared this static
        // field.
        assertNull(MiDescargaAsincrona.instancia);
    }

    @Test
    public void aplicaElPaqueteConservandoONoLosDocumentos() throws Exception {
        MainScreen.ventanaActual = RuntimeEnvironment.getApplication();
        // The package also carries an extra attribute on the client row and an extra table; the
        // assertions on clients, seller and liquidation require the rest to load anyway.
        new ManejoXml().writeToFile(new File(Environment.getExternalStorageDirectory(), "renrafen").getPath(),
                "<Carga><Parametros VersionPcActualizaMovil=\"3.10.31.2\"/>"
                        + "<vendedor><fila codigo=\"10\" empresa=\"1\" deposito=\"2\" modoventa=\"3\" essupervisor=\"0\"/></vendedor>"
                        + "<liquidacion><fila numero=\"1543\" vendedor=\"10\"/></liquidacion>"
                        + "<clientes><fila codigo=\"300-1\" nombre=\"Bar Sur\" desconocida=\"x\"/></clientes>"
                        + "<tablainexistente><fila a=\"1\"/></tablainexistente></Carga>", "PaqueteCargaCOMP.xml");
        DocumentoClassTest.documentos();
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado) VALUES (1, 'FAC', 'A', 1201, 0)");
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO parametros(nombre, valor) VALUES ('recibirCarga', '1')");

        aplicar(true);
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM facturas"));
        assertEquals(2, DocumentoClassTest.contar("SELECT COUNT(*) FROM facturasrenglones"));
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM documentossincronizados"));
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM clientes WHERE codigo = '300-1' AND nombre = 'Bar Sur'"));
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM clientes"));
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM parametros"));
        // 1543 comes from the liquidacion row and 3 from the vendedor row's modoventa.
        assertEquals(1543, MainScreen.numeroliquidacion);
        assertEquals(3, MainScreen.miVendedor.modoVenta);

        // Without keeping documents, every table in TABLAS_DOCUMENTOS must end empty, while the
        // client loaded from the package stays.
        aplicar(false);
        for (String tabla : MiDescargaAsincrona.TABLAS_DOCUMENTOS) {
            assertEquals(tabla, 0, DocumentoClassTest.contar("SELECT COUNT(*) FROM " + tabla));
        }
        assertEquals(1, DocumentoClassTest.contar("SELECT COUNT(*) FROM clientes"));
        assertEquals(2, resultados.size());
        assertTrue(resultados.get(0) && resultados.get(1));
    }
}
