/*
 * Exercises the two control screens, ControlDocumento and SupervisarCajas, and the static Borrar
 * methods that clear the tables they write. Each test starts from one issued invoice, FAC A-1201,
 * with two lines. The marcar helper opens a screen with the invoice key as extras, records which
 * lines opened ticked, ticks the given lines, saves, and requires the screen to finish. The marcas
 * helper reads one table back as renglon numbers, with "p" on partial rows. The tests show that
 * partial and full saves are stored differently, that the two screens write separate tables, and
 * that each Borrar method removes only full rows or only partial rows.
 */
package com.renrafen.app.altocontrolmovil.ControlDeBultos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlDocumentoTest {

    /**
     * The shared database from getDB, assigned in datos before each test and used by both helpers.
     */
    private SQLiteDatabase base;

    /** Issued invoice FAC A-1201 of client 120-1 with two lines. */
    @Before
    public void datos() {
        base = getDB.getInstance().getAndroidApp();
        base.execSQL("INSERT INTO clientes(codigo, nombre) VALUES ('120-1', 'Almacén El Sol')");
        base.execSQL("INSERT INTO articulos(codigo, descripcion) VALUES ('A100', 'Yerba 1 kg'), ('A200', 'Azúcar 1 kg')");
        base.execSQL("INSERT INTO facturas(empresa, correlativo, serie, numero, cliente, emitido) VALUES (1, 'FAC', 'A', 1201, '120-1', 1)");
        base.execSQL("INSERT INTO facturasrenglones(empresa, correlativo, serie, numero, renglon, articulo, cantidad) VALUES "
                + "(1, 'FAC', 'A', 1201, 1, 'A100', 10), (1, 'FAC', 'A', 1201, 2, 'A200', 5)");
    }

    private String marcas(String tabla) {
        StringBuilder marcas = new StringBuilder();
        // Only rows of invoice 1 FAC A 1201 are read, ordered by renglon so the string is stable.
        Cursor cursor = base.rawQuery("SELECT renglon, parcial FROM " + tabla + " WHERE empresa = 1 AND correlativo = 'FAC' AND serie = 'A' AND numero = 1201 ORDER BY renglon", null);
        while (cursor.moveToNext()) marcas.append(cursor.getInt(0)).append(cursor.getInt(1) == 1 ? "p " : " ");
        cursor.close();
        return marcas.toString().trim();
    }

    /** Opens the screen as the barcode scan does, ticks the lines given and saves; returns the lines as they opened, ticked ones with "+". */
    private String marcar(Class<? extends Activity> pantalla, boolean... renglones) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pantalla);
        intent.putExtra("empresa", "1");
        intent.putExtra("correlativo", "FAC");
        intent.putExtra("serie", "A");
        intent.putExtra("numero", "1201");
        Activity actividad = Robolectric.buildActivity(pantalla, intent).setup().get();
        String documento = ((TextView) actividad.findViewById(R.id.txtControlDocumento)).getText().toString();
        // The header must show the document as "FAC A-1201" together with the client code and
        // name, which are found from the invoice's cliente column.
        assertTrue(documento, documento.contains("FAC A-1201") && documento.contains("120-1 Almacén El Sol"));
        ListView lista = actividad.findViewById(R.id.listaControlRenglones);
        StringBuilder abierta = new StringBuilder();
        // The list is read before anything is ticked, so the returned string shows what an earlier
        // save left marked, with "+" before each ticked line.
        for (int i = 0; i < lista.getCount(); i++) abierta.append(lista.isItemChecked(i) ? "+" : "").append(lista.getItemAtPosition(i)).append("; ");
        // Only the first renglones.length rows are set; any further rows keep the state they
        // opened with.
        for (int i = 0; i < renglones.length; i++) lista.setItemChecked(i, renglones[i]);
        actividad.findViewById(R.id.btnControlGuardar).performClick();
        assertTrue(actividad.isFinishing());
        return abierta.toString();
    }

    @Test
    public void elVendedorControlaEnParteYDespuesEntero() {
        assertEquals("A100 Yerba 1 kg x 10; A200 Azúcar 1 kg x 5; ", marcar(ControlDocumento.class, true, false));
        assertEquals("1p", marcas("cajascontroladas"));

        assertEquals("+A100 Yerba 1 kg x 10; A200 Azúcar 1 kg x 5; ", marcar(ControlDocumento.class, true, true));
        assertEquals("1 2", marcas("cajascontroladas"));
        // Control saves never write to the supervision table.
        assertEquals("", marcas("cajassupervisadas"));
    }

    @Test
    public void elSupervisorSupervisaAparte() {
        base.execSQL("INSERT INTO cajascontroladas(empresa, correlativo, serie, numero, renglon, parcial) VALUES (1, 'FAC', 'A', 1201, 1, 0), (1, 'FAC', 'A', 1201, 2, 0)");
        assertEquals("A100 Yerba 1 kg x 10; A200 Azúcar 1 kg x 5; ", marcar(SupervisarCajas.class, false, true));
        assertEquals("2p", marcas("cajassupervisadas"));
        assertEquals("1 2", marcas("cajascontroladas"));
    }

    @Test
    public void laCargaBorraCadaMarcaConSuMetodo() {
        String[] tablas = {"cajascontroladas", "cajassupervisadas"};
        for (String tabla : tablas) {
            base.execSQL("INSERT INTO " + tabla + "(empresa, correlativo, serie, numero, renglon, parcial) VALUES (1, 'FAC', 'A', 1201, 1, 0), (1, 'FAC', 'A', 1201, 2, 1)");
        }
        // BorrarCajasYaControladas removes only the full row, so the partial "2p" stays until
        // BorrarDocumentosControladosParcial removes it. The same split is checked next for the
        // supervision table.
        ControlCajas.BorrarCajasYaControladas(RuntimeEnvironment.getApplication());
        assertEquals("2p", marcas("cajascontroladas"));
        ControlDocumento.BorrarDocumentosControladosParcial(RuntimeEnvironment.getApplication());
        assertEquals("", marcas("cajascontroladas"));
        SupervisarCajas.BorrarCajasSupervisadas(RuntimeEnvironment.getApplication());
        assertEquals("2p", marcas("cajassupervisadas"));
        SupervisarCajas.BorrarCajasSupervisadasParcial(RuntimeEnvironment.getApplication());
        assertEquals("", marcas("cajassupervisadas"));
    }
}
