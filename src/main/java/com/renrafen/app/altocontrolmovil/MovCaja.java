/*
 * onCreate fills the rubro and currency spinners, each with a list of codes in the same order as
 * its items, and lists the movements already saved. Saving validates the input and takes the first
 * Caja document configuration. It gets the next number and inserts the movcaja row in one
 * transaction, then notifies the sync and reloads the list from the table.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Configuraciones.DocumentoConfiguracion;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Cash movements of the seller: an amount of a rubro (rubroscaja), saved as a document of the
 * first Caja configuration (a movcaja row the sync sends). Lists the movements on the phone.
 */
public class MovCaja extends Activity {
    Spinner spRubro, spMoneda;
    EditText etImporte;
    /**
     * Index i holds the code of spinner item i, so the selected position picks the code to store.
     */
    ArrayList<Integer> codigosRubro = new ArrayList<>();
    ArrayList<Integer> codigosMoneda = new ArrayList<>();
    ArrayList<String> listaMovimientos = new ArrayList<>();
    ArrayAdapter<String> adaptador;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movcaja);

        spRubro = (Spinner) findViewById(R.id.spCajaRubro);
        spRubro.setAdapter(adaptadorTabla("SELECT codigo, descripcion FROM rubroscaja ORDER BY codigo", codigosRubro));
        spMoneda = (Spinner) findViewById(R.id.spCajaMoneda);
        spMoneda.setAdapter(adaptadorTabla("SELECT codigo, simbolo FROM monedas ORDER BY codigo", codigosMoneda));
        etImporte = (EditText) findViewById(R.id.etCajaImporte);

        findViewById(R.id.btCajaGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarMovimiento();
            }
        });

        // The adapter wraps listaMovimientos itself, so cargarMovimientos refills that list in
        // place and then notifies the adapter.
        adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaMovimientos);
        ((ListView) findViewById(R.id.lvCaja)).setAdapter(adaptador);
        cargarMovimientos();
    }

    /** The descriptions of the rows of the query (codigo, descripcion); their codes go in codigos. */
    private ArrayAdapter<String> adaptadorTabla(String consulta, ArrayList<Integer> codigos) {
        ArrayList<String> descripciones = new ArrayList<>();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(consulta, null);
        while (cursor.moveToNext()) {
            codigos.add(cursor.getInt(0));
            descripciones.add(cursor.getString(1));
        }
        cursor.close();
        ArrayAdapter<String> adaptadorSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, descripciones);
        adaptadorSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adaptadorSpinner;
    }

    private void guardarMovimiento() {
        String importe = etImporte.getText().toString().trim();
        // The amount must pass Cheque.isNumeric before BigDecimal parses it, and must be above
        // zero ("0" and "-5" are rejected). A position below zero means an empty spinner with
        // nothing selected.
        if (!Cheque.isNumeric(importe) || new BigDecimal(importe).signum() <= 0 || spRubro.getSelectedItemPosition() < 0 || spMoneda.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "Ingrese el rubro, la moneda y el importe del movimiento.", Toast.LENGTH_LONG).show();
            return;
        }
        DocumentoConfiguracion documento = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Caja).get(0);
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        base.beginTransaction();
        try {
            // The number is taken inside the same transaction as the insert, so a failing insert
            // also rolls back whatever siguienteNumero changed through base.
            long numero = documento.siguienteNumero(base);
            base.execSQL("INSERT INTO movcaja (empresa, correlativo, serie, numero, fecha, rubro, moneda, importe) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{documento.empresa, documento.codigo, documento.serie, numero, MainScreen.FormatoFecha.format(new Date()),
                            codigosRubro.get(spRubro.getSelectedItemPosition()), codigosMoneda.get(spMoneda.getSelectedItemPosition()),
                            new BigDecimal(importe).toString()});
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }

        // Notified only after the commit, so the sync sees the new row.
        InfoSincroBase.Notificar();
        Toast.makeText(this, "Movimiento de caja guardado.", Toast.LENGTH_SHORT).show();
        etImporte.setText("");
        cargarMovimientos();
    }

    private void cargarMovimientos() {
        listaMovimientos.clear();
        // The LEFT JOINs with IFNULL show the stored code when a rubro or currency is missing from
        // its table.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT mc.correlativo, mc.numero, mc.fecha, IFNULL(r.descripcion, mc.rubro),"
                + " IFNULL(m.simbolo, mc.moneda), mc.importe FROM movcaja mc LEFT JOIN rubroscaja r ON r.codigo = mc.rubro"
                + " LEFT JOIN monedas m ON m.codigo = mc.moneda ORDER BY mc.correlativo, mc.numero", null);
        while (cursor.moveToNext()) {
            listaMovimientos.add(cursor.getString(0) + " " + cursor.getString(1) + "  " + cursor.getString(2) + "  " + cursor.getString(3)
                    + "  " + cursor.getString(4) + " " + cursor.getString(5));
        }
        cursor.close();
        // The list was changed in place, so the adapter must be told to redraw.
        adaptador.notifyDataSetChanged();
    }
}
