/*
 * Drives the ExploraDocumentos activity under Robolectric against a seeded database and checks
 * which documents its list shows for each list type and filter. Before each test, datos writes one
 * client, four invoices, control and supervision rows, a cheque, a payment and sync records. abrir
 * builds a fresh activity from an intent that carries the list type and an optional client filter,
 * and returns the list rows as strings. numeros cuts those rows down to their document numbers, so
 * a test can compare a whole list as one string such as "1201 1202".
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploraDocumentosTest {

    private ExploraDocumentos explorador;

    /** Invoices 1201 (controlled, unsigned), 1202 (signed, controlled in part, supervised), 1203 of another client, 1204 not issued. */
    @Before
    public void datos() {
        // Every insert goes through getDB.getInstance(), the same accessor the other tests use to
        // reach the app's database.
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        base.execSQL("INSERT INTO clientes(codigo, nombre) VALUES ('120-1', 'Almacén El Sol')");
        // The four invoices differ in one way each: only 1202 has a security code, 1203 belongs to
        // client 121-1, and 1204 has emitido 0. These differences are what each filter in the
        // tests separates.
        base.execSQL("INSERT INTO facturas(empresa, correlativo, serie, numero, cliente, emitido, codigoseguridad) VALUES "
                + "(1, 'FAC', 'A', 1201, '120-1', 1, NULL), (1, 'FAC', 'A', 1202, '120-1', 1, 'k8Xq1'), "
                + "(1, 'FAC', 'A', 1203, '121-1', 1, NULL), (1, 'FAC', 'A', 1204, '120-1', 0, NULL)");
        // 1201 has a full control row (parcial 0), while 1202 is controlled only in part (parcial
        // 1).
        base.execSQL("INSERT INTO cajascontroladas(empresa, correlativo, serie, numero, renglon, parcial) VALUES (1, 'FAC', 'A', 1201, 1, 0), (1, 'FAC', 'A', 1202, 1, 1)");
        base.execSQL("INSERT INTO cajassupervisadas(empresa, correlativo, serie, numero, renglon, parcial) VALUES (1, 'FAC', 'A', 1202, 1, 0)");
        base.execSQL("INSERT INTO cheques(empresa, movi, seriemov, numeromov) VALUES (1, 'CHE', 'A', 41)");
        base.execSQL("INSERT INTO pagos(empresa, correlativo, serie, numero, cliente) VALUES (1, 'REC', 'A', 311, '120-1')");
        // Invoice 1201 has estado 0 here and payment 311 has estado 1. In
        // pendientesDeEnvioYCheques, 1201 is missing from the pending list, while 311 stays in it
        // marked as sent but not accepted.
        base.execSQL("INSERT INTO documentossincronizados(empresa, correlativo, serie, numero, estado, emitido) VALUES (1, 'FAC', 'A', 1201, 0, 1), (1, 'REC', 'A', 311, 1, NULL)");
    }

    /**
     * soloDocSin names at most one filter: "Firmar", "Controlar" or "Supervisar". The filter
     * extras are only added when cliente is non-null, so a null cliente opens the unfiltered list.
     * Each call builds a new activity and overwrites explorador, so a later title check reads the
     * screen opened last.
     */
    private ArrayList<String> abrir(String tipo, String cliente, String soloDocSin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploraDocumentos.class);
        intent.putExtra("tipo", tipo);
        if (cliente != null) {
            intent.putExtra("estoyFiltrando", true);
            intent.putExtra("soloDocSinFirmar", "Firmar".equals(soloDocSin));
            intent.putExtra("soloDocSinControlar", "Controlar".equals(soloDocSin));
            intent.putExtra("soloDocSinSupervisar", "Supervisar".equals(soloDocSin));
            intent.putExtra("clienteFiltro", cliente);
        }
        explorador = Robolectric.buildActivity(ExploraDocumentos.class, intent).setup().get();
        ListAdapter adaptador = ((ListView) explorador.findViewById(R.id.listaExplora)).getAdapter();
        ArrayList<String> filas = new ArrayList<>();
        // Each row is the adapter item's toString, which is the text that numeros and the prefix
        // checks parse.
        for (int i = 0; i < adaptador.getCount(); i++) filas.add(adaptador.getItem(i).toString());
        return filas;
    }

    private static String numeros(ArrayList<String> filas) {
        StringBuilder numeros = new StringBuilder();
        // The pattern skips the leading non-digits up to a hyphen and keeps the digits after it.
        // For example, "Pago REC A-311 - 120-1 ..." gives "311". (?s) lets the trailing .* cover
        // rows that span several lines. A row with no match is kept whole.
        for (String fila : filas) numeros.append(fila.replaceAll("(?s)^\\D*-(\\d+).*", "$1")).append(' ');
        return numeros.toString().trim();
    }

    @Test
    public void emitidosDelClienteSinLaMarcaPedida() {
        // 1203 belongs to another client and 1204 has emitido 0, so only 1201 and 1202 remain.
        assertEquals("1201 1202", numeros(abrir("Emitidos", "120-1", null)));
        String titulo = ((TextView) explorador.findViewById(R.id.txtExploraTitulo)).getText().toString();
        assertTrue(titulo, titulo.contains("120-1 Almacén El Sol"));
        // Only 1202 has a security code, so the unsigned filter keeps just 1201.
        assertEquals("1201", numeros(abrir("Emitidos", "120-1", "Firmar")));
        // A partial control still leaves the document to control.
        assertEquals("1202", numeros(abrir("Emitidos", "120-1", "Controlar")));
        // 1202 has a cajassupervisadas row, so only 1201 is left to supervise.
        assertEquals("1201", numeros(abrir("Emitidos", "120-1", "Supervisar")));
        // Without the client filter, 1203 appears; 1204 is still left out because it was not
        // issued.
        assertEquals("1201 1202 1203", numeros(abrir("Emitidos", null, null)));
    }

    @Test
    public void pendientesDeEnvioYCheques() {
        ArrayList<String> pendientes = abrir("Pendientes", null, null);
        // The order is invoices, then the payment, then the cheque. 1201 is absent because its
        // sync row has estado 0, and 1204 is listed even though it was not issued.
        assertEquals("1202 1203 1204 311 41", numeros(pendientes));
        assertTrue(pendientes.get(0), pendientes.get(0).endsWith("Pendiente de envío"));
        // Row 3 is payment 311, whose estado 1 sync row is shown as sent but not accepted.
        assertTrue(pendientes.get(3), pendientes.get(3).startsWith("Pago REC A-311 - 120-1 Almacén El Sol") && pendientes.get(3).endsWith("Enviado sin aceptar"));

        ArrayList<String> cheques = abrir("Cheques", null, null);
        assertEquals(1, cheques.size());
        // The Cheques list holds exactly the one cheque row, labelled by its movi, seriemov and
        // numeromov.
        assertTrue(cheques.get(0), cheques.get(0).startsWith("Cheque CHE A-41"));
    }
}
