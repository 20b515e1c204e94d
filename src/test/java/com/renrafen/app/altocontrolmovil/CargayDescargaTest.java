/*
 * Checks that GenerarDescargaXML writes the liquidation's download file,
 * Descarga_<seller>_<liquidation>.xml, in the renrafen folder. The input is the documents prepared
 * by DocumentoClassTest plus one visit, one synchronised document and stock movements with lots.
 * The test then counts the elements each table produced, including that lots are written only for
 * an issued movement.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class CargayDescargaTest {

    @Test
    public void laDescargaDirectaEscribeLosDocumentosDeLaLiquidacion() throws Exception {
        // Reuses the document fixture of DocumentoClassTest, so the counts below include its
        // documents and their lines.
        DocumentoClassTest.documentos();
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO visitas(cliente, fecha, fechafin) VALUES ('121-1', '01/03/2026 09:00:00', '01/03/2026 09:05:00')");
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado, emitido) VALUES (1, 'FAC', 'A', 1201, 0, 1)");
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO movstock(empresa, correlativo, serie, numero, emitido) VALUES (1, 'TRA', 'A', 79, 1)");
        // Two lot rows: one for issued movement 79, and one for movement 78, which has no movstock
        // row of its own.
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO movstocklotes VALUES (1, 'TRA', 'A', 79, 1, 'L2401', '002', 3), (1, 'TRA', 'A', 78, 1, 'L2401', '001', 1)");
        CargayDescarga cargador = new CargayDescarga();
        // The generator is given the app's database through this field before generating.
        cargador.BasedeDatos = getDB.getInstance().getAndroidApp();
        cargador.GenerarDescargaXML(RuntimeEnvironment.getApplication(), null, "10", "1542");

        // The file is read back as UTF-8 and parsed with namespace awareness.
        Document descarga = new WizardXML().stringToDomNS(new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "renrafen/Descarga_10_1542.xml").toPath()), "UTF-8"));
        assertEquals("1542", descarga.getDocumentElement().getAttribute("liquidacion"));
        assertEquals(5, descarga.getElementsByTagName("Documento").getLength());
        assertEquals(2, descarga.getElementsByTagName("facturasrenglones").getLength());
        assertEquals(1, descarga.getElementsByTagName("EntregasMoviles").getLength());
        // the issued movement goes with its lots, the pending one (78) not at all
        assertEquals(1, descarga.getElementsByTagName("movstock").getLength());
        assertEquals(1, descarga.getElementsByTagName("movstocklotes").getLength());
    }
}
