/*
 * Exercises the stock-movement screen through Robolectric: document and depot choice, list clicks,
 * quantity buttons, lot and pallet picks, scanner input, saving and leaving. The @Before method
 * seeds a seller, an entry and a transfer document, two depots, three articles and one lot with
 * two pallets. It then loads configuration and opens the screen; abrirPantalla can reopen it after
 * a test adds rows. Tests act only through the helpers below. They read back the screen's document
 * model, its row lists and the database tables.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovimientoStockTest {

    /**
     * Replaced by abrirPantalla, so every helper acts on the latest opened screen.
     */
    private MovimientoStock pantalla;

    /** Entry document ENT (first, as the main menu opens it), transfer TRA; depots 1 (the seller's) and 200. */
    @Before
    public void abrir() {
        // A device tells a spinner's listener of a selection at layout, with the selected view;
        // Robolectric's default also calls it at once with no view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Positions relied on later: the document spinner has ENT at 0 and TRA at 1, the depot
        // spinners have depot 1 at 0 and 200 at 1, and list rows 0 to 2 are A100, B300 and C400.
        // C400 needs a lot; its pallets 001 and 002 in depot 1 hold 4 and 30.
        for (String sql : new String[]{
                "INSERT INTO vendedor (codigo, nombre, empresa, deposito) VALUES ('10', 'Juan', 1, 1)",
                "INSERT INTO documentos (codigo, descripcion, tipo, esdoblestock, stock, empresa, serie, numero) VALUES"
                        + " ('ENT', 'Ingreso', 'Stock', 0, 1, 1, 'A', 5), ('TRA', 'Transferencia', 'Stock', 1, 2, 1, 'A', 77)",
                "INSERT INTO compxdocumento VALUES ('TRA', 'ControlaEnvases', '1'), ('TRA', 'MascaraPallet', '91AAAALLLLLPPPCCCC'),"
                        + " ('TRA', 'MascaraCaja', '92AAAALLLLLCCCC')",
                "INSERT INTO empresas VALUES (1, 'Distribuidora')",
                "INSERT INTO depositos VALUES (1, 'Camioneta'), (200, 'Central')",
                "INSERT INTO lineas VALUES (1, 'Bebidas'), (2, 'Almacén')",
                "INSERT INTO articulos (codigo, descripcion, linea, exigelote, HabilitadoStock, saldo, unidadmin, codigobarras) VALUES"
                        + " ('A100', 'Agua', 1, 0, 1, 240, 1, '7730001000011'), ('B300', 'Arroz', 2, 0, 1, 80, 1, NULL),"
                        + " ('C400', 'Yerba', 2, 1, 1, 34, 1, NULL)",
                "INSERT INTO precios (articulo) VALUES ('A100'), ('B300'), ('C400')",
                "INSERT INTO stockdepositos VALUES ('A100', 1, 240), ('C400', 1, 34)",
                "INSERT INTO lotes VALUES ('C400', 'L2401', '001', 1, 4), ('C400', 'L2401', '002', 1, 30)"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        MainScreen.CargarConfiguracionStockLineaVendedor();
        abrirPantalla();
    }

    private void abrirPantalla() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovimientoStock.class)
                .putExtra("esDobleStock", 0).putExtra("idmodifica", "");
        pantalla = Robolectric.buildActivity(MovimientoStock.class, intent).setup().get();
        // Opening leaves spinner callbacks and dialog work posted; idling runs them before a test
        // acts.
        idle();
    }

    @After
    public void cerrar() {
        // Cleared so the property set in abrir does not reach later test classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void eligeLaTransferenciaYSusDepositos() {
        // Positions 0 and 1 pick depot 1 as origin and 200 as destination; the dialog closes only
        // when they differ.
        Dialog dialogo = transferir(0, 1);
        assertFalse(dialogo.isShowing());
        assertEquals("TRA", pantalla.codigodocumento);
        // dobleStock and documentoEnvase follow TRA's esdoblestock of 1 and its ControlaEnvases
        // setting of '1'.
        assertEquals(1, pantalla.MiDocumento.Origen);
        assertEquals(200, pantalla.MiDocumento.Destino);
        assertEquals(1, pantalla.MiDocumento.dobleStock);
        assertTrue(pantalla.MiDocumento.documentoEnvase);
    }

    @Test
    public void rechazaElOrigenIgualAlDestino() {
        Dialog dialogo = transferir(1, 1);
        // Both positions are depot 200: the dialog stays open and the document is not switched, so
        // dobleStock keeps ENT's 0.
        assertTrue(dialogo.isShowing());
        assertEquals("El origen no puede ser igual al destino.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pantalla.MiDocumento.dobleStock);
    }

    @Test
    public void cambiarDeDocumentoConLotesCargadosAvisaYLosQuita() {
        // The first row with a quantity has no lots; a later one has.
        clic(0);
        // etRecargoGlobal adds one unit to the selected row, so A100 reaches 1.
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        clic(2);
        // For C400, which needs a lot, the same button opens a lot-entry dialog, and the unit is
        // added only after a lot is typed and accepted.
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        idle();
        AlertDialog lote = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(lote).getView()).setText("L2401");
        lote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1.0, cantidad("C400"), 0);
        // Cancelling the next entry's lot takes back that entry only.
        pantalla.findViewById(R.id.exploradocpie).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1.0, cantidad("C400"), 0);
        // codeView shows the selected row's quantity with three decimals.
        assertEquals("1.000", pantalla.codeView.getText().toString());
        // The entry goes once, to the lot's first pallet.
        assertEquals(5.0, pallet(0).get_saldo(), 0);
        assertEquals(30.0, pallet(1).get_saldo(), 0);
        assertEquals(1, pantalla.MiDocumento.RecuperarRenglon("C400", pantalla).listaLotes.size());

        // Switching to TRA while a lot row has quantity raises a warning; accepting it drops that
        // row.
        elegir(R.id.ghost_view, 1);
        androidx.appcompat.app.AlertDialog aviso = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only A100 remains: C400 leaves Renglones, its list quantity reads 0.0, and pallet 001
        // returns to 4 with nothing to move.
        assertEquals(1, pantalla.MiDocumento.Renglones.size());
        assertEquals(1.0, cantidad("A100"), 0);
        assertEquals("0.0", pantalla.originalValues.get(2).get("quantity").toString());
        assertEquals(4.0, pallet(0).get_saldo(), 0);
        assertEquals(0.0, pallet(0).get_cantidadAVender(), 0);
    }

    @Test
    public void filtraEligeUnArticuloYSumaLasCantidadesDeLosBotones() {
        // Filter position 3 leaves two rows, B300 first.
        elegir(R.id.cobranza, 3);
        assertEquals(2, pantalla.searchResults.size());
        clic(0);
        // Selecting the row fills the header views with its code and saldo 80.
        assertEquals("B300", texto(R.id.btnCertificadoDGI));
        assertEquals("80", texto(R.id.mono));
        assertEquals("2", ((TextView) pantalla.findViewById(R.id.exploradocpie)).getText().toString());
        // The button labelled 2 adds 2 and the next one adds 5: 2 + 5 = 7.
        pantalla.findViewById(R.id.exploradocpie).performClick();
        pantalla.findViewById(R.id.exitUntilCollapsed).performClick();
        assertEquals(7.0, cantidad("B300"), 0);
        assertEquals("7.000", pantalla.codeView.getText().toString());
        // Par_MnuGuardar asks for a typed quantity; a lone '.' is refused with a toast and the row
        // keeps 7.
        pantalla.findViewById(R.id.Par_MnuGuardar).performClick();
        AlertDialog cantidad = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(cantidad).getView()).setText(".");
        cantidad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ingrese una cantidad valida.", ShadowToast.getTextOfLatestToast());
        assertEquals(7.0, cantidad("B300"), 0);

        // Position 1 narrows the list to B300 alone.
        elegir(R.id.cobranza, 1);
        assertEquals(1, pantalla.searchResults.size());
        assertEquals("B300", pantalla.searchResults.get(0).get("codigo"));

        // Line 1 and a search: the line's articles that match.
        elegir(R.id.cobranza, 2);
        ((EditText) pantalla.findViewById(R.id.lineadto)).setText("A");
        assertEquals(1, pantalla.searchResults.size());
        assertEquals("A100", pantalla.searchResults.get(0).get("codigo"));
    }

    @Test
    public void losCodigosDeBarrasAgreganElArticuloElPalletYLaCaja() {
        transferir(0, 1);
        escanear("7730001000011");
        escanear("7730001000011");
        assertEquals(2.0, cantidad("A100"), 0);

        // Read with TRA's mask 91AAAALLLLLPPPCCCC, this is article C400, lot L2401, pallet 001 and
        // count 0003, so 3 go to pallet 001.
        escanear("91C400L24010010003");
        assertEquals(3.0, cantidad("C400"), 0);
        assertEquals(3.0, pallet(0).get_cantidadAVender(), 0);
        // Three more would take six from pallet 001, which holds four.
        escanear("91C400L24010010003");
        assertTrue(ShadowToast.showedToast("El saldo del pallet es menor a la cantidad ingresada"));
        assertEquals(3.0, cantidad("C400"), 0);

        // The box goes to the first pallet of the lot in the origin with room: 001 (saldo 4) has none.
        escanear("92C400L24010006");
        assertEquals(9.0, cantidad("C400"), 0);
        assertEquals(3.0, pallet(0).get_cantidadAVender(), 0);
        assertEquals(6.0, pallet(1).get_cantidadAVender(), 0);
    }

    @Test
    public void emitirGuardaElMovimientoYMueveElStockDeAmbosDepositos() {
        transferir(0, 1);
        clic(0);
        pantalla.findViewById(R.id.exploradocpie).performClick();
        clic(2);
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        // Under TRA the lots show in this list. The first unit already went to pallet 001, and
        // picking row 1 sends the next 2 to pallet 002, so 1 + 2 = 3.
        RecyclerView lotes = pantalla.findViewById(R.id.layoutExterior);
        idle();
        lotes.findViewHolderForAdapterPosition(1).itemView.performClick();
        pantalla.findViewById(R.id.exploradocpie).performClick();
        assertEquals(3.0, cantidad("C400"), 0);

        // Depot 1 holds no rice: the stock check refuses before anything is written.
        clic(1);
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        emitir();
        assertEquals("Stock insuficiente de Arroz en el depósito 1: saldo 0.0, cantidad 1.0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", Prueba.consulta("SELECT * FROM movstock"));
        // After this click the saved lines hold only A100 and C400, so B300 is no longer among
        // them.
        pantalla.findViewById(R.id.etObservacion).performClick();

        // Saved while the filter hides the lot article (only line 1 shows).
        elegir(R.id.cobranza, 2);
        int[] avisos = Prueba.avisosSincro();
        emitir();
        assertTrue(pantalla.isFinishing());
        assertEquals(1, avisos[0]);
        // Number 78 follows TRA's 77; origin 1 and destination 200 come from the depot dialog, and
        // the last two flags come from TRA.
        assertEquals("1|TRA|A|78|1|1|200|1|1", Prueba.consulta("SELECT empresa, correlativo, serie, numero, emitido, origen, destino, doblestock, envase FROM movstock"));
        assertEquals("1|A100|2;2|C400|3", Prueba.consulta("SELECT renglon, articulo, cantidad FROM movstockrenglones WHERE numero = 78 ORDER BY renglon"));
        assertEquals("2|L2401|001|1;2|L2401|002|2", Prueba.consulta("SELECT renglon, lote, pallet, cantidad FROM movstocklotes ORDER BY pallet"));
        // Depot 1 loses what depot 200 gains: A100 240 − 2 = 238, C400 34 − 3 = 31.
        assertEquals("A100|1|238;A100|200|2;C400|1|31;C400|200|3", Prueba.consulta("SELECT * FROM stockdepositos ORDER BY articulo, deposito"));
        // Article saldo follows depot 1: 238, B300's untouched 80, and 31.
        assertEquals("238;80;31", Prueba.consulta("SELECT saldo FROM articulos ORDER BY codigo"));
        // Per pallet, 001 has 4 − 1 = 3 and 002 has 30 − 2 = 28 in depot 1, with 1 and 2 now in
        // depot 200.
        assertEquals("001|1|3;001|200|1;002|1|28;002|200|2", Prueba.consulta("SELECT pallet, deposito, saldo FROM lotes ORDER BY pallet, deposito"));
    }

    @Test
    public void losEscaneosYLosPalletsNoDependenDelFiltroNiDelArticuloAnterior() {
        for (String sql : new String[]{
                "INSERT INTO articulos (codigo, descripcion, linea, exigelote, HabilitadoStock, saldo, unidadmin) VALUES ('D500', 'Zumo', 1, 1, 1, 5, 1)",
                "INSERT INTO precios (articulo) VALUES ('D500')",
                "INSERT INTO lotes VALUES ('D500', 'L9', '001', 1, 5), ('A100', 'L1', '001', 1, 240)"}) {
            getDB.getInstance().getAndroidApp().execSQL(sql);
        }
        // Reopened so the screen's lists include D500, a line-1 article needing a lot with one
        // pallet, and the new lot row for A100.
        abrirPantalla();
        transferir(0, 1);
        // The second pallet picked for Yerba; Zumo, with one pallet, then starts from its first.
        clic(2);
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        idle();
        ((RecyclerView) pantalla.findViewById(R.id.layoutExterior)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // A second unit, now to pallet 002, leaves C400 at 2, one on each pallet.
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        clic(3);
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        // D500 takes its unit from its only pallet, not from index 1 picked for C400.
        assertEquals(1.0, cantidad("D500"), 0);

        // A plain barcode of an article with lot entries adds it.
        escanear("7730001000011");
        assertEquals(1.0, cantidad("A100"), 0);
        assertFalse(ShadowToast.showedToast("E:7730001000011 : No existe."));
        // With only Yerba shown, the same barcode and then a pallet of Yerba.
        elegir(R.id.cobranza, 3);
        ((EditText) pantalla.findViewById(R.id.lineadto)).setText("Yerba");
        escanear("7730001000011");
        assertEquals(2.0, cantidad("A100"), 0);
        // Pallet 002 with count 0002: C400 goes 2 + 2 = 4 and pallet 002 goes 1 + 2 = 3.
        escanear("91C400L24010020002");
        assertEquals(4.0, cantidad("C400"), 0);
        assertEquals(3.0, pallet(1).get_cantidadAVender(), 0);
    }

    @Test
    public void salirConRenglonesPreguntaAntes() {
        clic(0);
        pantalla.findViewById(R.id.etRecargoGlobal).performClick();
        // Back is sent straight to onKeyDown while a row holds a quantity, so the screen asks
        // before finishing.
        pantalla.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Está seguro?", shadowOf(dialogo).getMessage().toString());
        assertFalse(pantalla.isFinishing());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pantalla.isFinishing());
    }

    /**
     * Runs work posted to the main looper, such as spinner callbacks and dialog setup, before the
     * test goes on.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The selection's listener work is posted, so idling follows it.
     */
    private void elegir(int spinner, int posicion) {
        ((Spinner) pantalla.findViewById(spinner)).setSelection(posicion);
        idle();
    }

    /** Picks TRA and, in its depot dialog, the depots at these positions. */
    private Dialog transferir(int origen, int destino) {
        // Position 1 of the document spinner is TRA; the depot dialog it opens is then the latest
        // dialog.
        elegir(R.id.ghost_view, 1);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((Spinner) dialogo.findViewById(R.id.list_third)).setSelection(origen);
        ((Spinner) dialogo.findViewById(R.id.list_seventh)).setSelection(destino);
        // The origin-against-destination check runs on this click.
        dialogo.findViewById(R.id.MensajeProgreso).performClick();
        idle();
        return dialogo;
    }

    private void clic(int posicion) {
        ListView lista = pantalla.findViewById(R.id.getsign);
        // The row view comes from the adapter, so the item click carries a real view; the position
        // also serves as the id.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
    }

    private void emitir() {
        // The menu item asks for confirmation; its positive button starts the save, and idling
        // lets it finish.
        shadowOf(pantalla).clickMenuItem(R.id.IdContenedorExpanderUsuarioMovil);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the code as a keyboard-wedge scanner does, then Enter. */
    private void escanear(String codigo) {
        for (char c : codigo.toCharArray()) {
            boolean letra = Character.isLetter(c);
            // Only uppercase A–Z and digits map right: letters count from KEYCODE_A with shift on,
            // digits from KEYCODE_0, and any other character yields a wrong key code.
            int tecla = letra ? KeyEvent.KEYCODE_A + (c - 'A') : KeyEvent.KEYCODE_0 + (c - '0');
            pantalla.onKeyDown(tecla, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, tecla, 0, letra ? KeyEvent.META_SHIFT_ON : 0));
        }
        // Enter ends the typed characters so the screen handles them as one scan.
        pantalla.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String texto(int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    private double cantidad(String articulo) {
        return pantalla.MiDocumento.RecuperarRenglon(articulo, pantalla).Cantidad;
    }

    /**
     * Returns the PalletClass at this index of C400's lot list, 001 at 0 and 002 at 1, or null
     * when no C400 row is listed.
     */
    private PalletClass pallet(int posicion) {
        for (HashMap<String, Object> fila : pantalla.originalValues) {
            if (fila.get("codigo").equals("C400")) {
                return (PalletClass) ((ArrayList<HashMap<String, Object>>) fila.get("lotes")).get(posicion).get("pallet");
            }
        }
        return null;
    }

}
