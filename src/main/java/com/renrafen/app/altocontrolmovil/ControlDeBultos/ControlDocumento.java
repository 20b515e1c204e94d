/*
 * Lets the user tick, line by line, the packages of one invoice and stores the ticked lines as
 * marks. The invoice key comes from four string extras. CargarDocumento fills a header with the
 * key and the client, builds a multiple-choice list of the lines, and ticks each line that already
 * has a mark. The list of line numbers is kept in the same order as the list rows. Guardar maps
 * the ticked positions back to line numbers and rewrites the invoice's marks in one transaction.
 * The three protected fields let a subclass reuse the screen with another table, title and message
 * word.
 */
package com.renrafen.app.altocontrolmovil.ControlDeBultos;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The seller controls the packages of an issued invoice (empresa, correlativo, serie, numero):
 * the document and its lines, each line ticked once its package is checked. Saving stores the
 * ticked lines in cajascontroladas, as partial (parcial 1) while some line is left unticked.
 */
public class ControlDocumento extends Activity {

    /**
     * It is concatenated into the SQL of CargarDocumento and Guardar. A subclass must set it in
     * its constructor, which runs before onCreate.
     */
    protected String tabla = "cajascontroladas";
    protected int titulo = R.string.control_titulo;
    protected String marca = "controlado";

    String empresa, correlativo, serie, numero;
    /**
     * Position i of the list shows line renglones.get(i); Guardar depends on this to turn ticked
     * positions into line numbers.
     */
    ArrayList<Integer> renglones = new ArrayList<>();
    TextView tvTitulo, tvDocumento;
    ListView lvRenglones;
    Button btnGuardar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.controldocumento);

        Bundle extras = getIntent().getExtras();
        empresa = extras.getString("empresa");
        correlativo = extras.getString("correlativo");
        serie = extras.getString("serie");
        numero = extras.getString("numero");

        tvTitulo = (TextView) findViewById(R.id.txtControlTitulo);
        tvTitulo.setText(titulo);
        tvDocumento = (TextView) findViewById(R.id.txtControlDocumento);
        lvRenglones = (ListView) findViewById(R.id.listaControlRenglones);
        // Multiple choice is needed for getCheckedItemPositions in Guardar to report each ticked
        // row.
        lvRenglones.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        btnGuardar = (Button) findViewById(R.id.btnControlGuardar);
        btnGuardar.setOnClickListener(v -> Guardar());

        CargarDocumento();
    }

    private void CargarDocumento() {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        String[] clave = {empresa, correlativo, serie, numero};
        // With empresa "1", correlativo "FC", serie "A" and numero "125", the header starts "1 FC
        // A-125".
        String documento = empresa + " " + correlativo + " " + serie + "-" + numero;
        Cursor cursor = base.rawQuery("SELECT f.cliente, c.nombre FROM facturas f LEFT JOIN clientes c ON c.codigo = f.cliente"
                + " WHERE f.empresa = ? AND f.correlativo = ? AND f.serie = ? AND f.numero = ?", clave);
        if (cursor.moveToFirst()) {
            // The client line is added only when the invoice exists. A client missing from
            // clientes shows its code with an empty name.
            documento += "\n" + cursor.getString(0) + " " + (cursor.isNull(1) ? "" : cursor.getString(1));
        }
        cursor.close();
        tvDocumento.setText(documento);

        ArrayList<String> lineas = new ArrayList<>();
        // The EXISTS column is 1 for a line with any mark in the table, partial or whole, so
        // earlier saved work shows ticked.
        cursor = base.rawQuery("SELECT r.renglon, r.articulo, a.descripcion, r.cantidad,"
                + " EXISTS (SELECT 1 FROM " + tabla + " m WHERE m.empresa = r.empresa AND m.correlativo = r.correlativo"
                + " AND m.serie = r.serie AND m.numero = r.numero AND m.renglon = r.renglon)"
                + " FROM facturasrenglones r LEFT JOIN articulos a ON a.codigo = r.articulo"
                + " WHERE r.empresa = ? AND r.correlativo = ? AND r.serie = ? AND r.numero = ? ORDER BY r.renglon", clave);
        ArrayList<Boolean> marcados = new ArrayList<>();
        while (cursor.moveToNext()) {
            renglones.add(cursor.getInt(0));
            // A row reads, for example, "A12 Caja grande x 3"; an item missing from articulos
            // leaves the description empty.
            lineas.add(cursor.getString(1) + " " + (cursor.isNull(2) ? "" : cursor.getString(2)) + " x " + cursor.getString(3));
            marcados.add(cursor.getInt(4) == 1);
        }
        cursor.close();
        lvRenglones.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, lineas));
        // The ticks are set after the adapter, and by the same positions as the cursor order.
        for (int i = 0; i < marcados.size(); i++) {
            lvRenglones.setItemChecked(i, marcados.get(i));
        }
    }

    /**
     * The ticked lines replace the document's marks: whole when every line is ticked, partial
     * otherwise; none ticked leaves the document unmarked.
     */
    void Guardar() {
        SparseBooleanArray seleccion = lvRenglones.getCheckedItemPositions();
        ArrayList<Integer> marcados = new ArrayList<>();
        for (int i = 0; i < renglones.size(); i++) {
            if (seleccion.get(i)) marcados.add(renglones.get(i));
        }
        // With 3 of 5 lines ticked parcial is 1; with all 5 it is 0. With none ticked parcial is
        // 1, but nothing is inserted.
        int parcial = marcados.size() < renglones.size() ? 1 : 0;

        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        // The delete and the inserts commit together, so an exception between them leaves the
        // earlier marks in place.
        base.beginTransaction();
        try {
            base.execSQL("DELETE FROM " + tabla + " WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?",
                    new Object[]{empresa, correlativo, serie, numero});
            for (Integer renglon : marcados) {
                base.execSQL("INSERT INTO " + tabla + "(empresa, correlativo, serie, numero, renglon, parcial) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{empresa, correlativo, serie, numero, renglon, parcial});
            }
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }

        Toast.makeText(this, marcados.isEmpty() ? "Documento sin marcar"
                : "Documento " + marca + (parcial == 1 ? " en parte" : ""), Toast.LENGTH_LONG).show();
        finish();
    }

    /** After a load: the partial control marks go. */
    public static void BorrarDocumentosControladosParcial(Context contexto) {
        // The table is fixed here, so this clears the control marks even when called through a
        // subclass.
        getDB.getInstance().getAndroidApp().execSQL("DELETE FROM cajascontroladas WHERE parcial = 1");
    }
}
