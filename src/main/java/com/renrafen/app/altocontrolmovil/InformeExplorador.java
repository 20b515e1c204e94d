/*
 * Shows one client's balances from the local database: a title built from the intent extras and
 * the client's name, a list with one line per document and currency, and a line with the total per
 * currency. Both queries join factxcliente to monedas on the currency code and filter on the
 * trimmed client code. A balance whose currency has no monedas row appears in neither query.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The report of the client's account: its balances (factxcliente) per document (ccd; 4 is
 * uncashed cheques) and currency, and the total per currency. Read only.
 */
public class InformeExplorador extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informeexplorador);
        // The code is trimmed only for the queries; the title shows it as it came in the intent.
        String cliente = getIntent().getStringExtra("clienteInforme");
        ((TextView) findViewById(R.id.ie_titulo)).setText("Informe " + getIntent().getStringExtra("tipo") + " ("
                + getIntent().getStringExtra("origen") + "): " + cliente + " " + ClienteClass.obenerNombreCliente(cliente));

        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        // Rounds to at most two decimals and groups thousands by the default locale, e.g. 1234.567
        // shows as 1,234.57 under an English locale.
        DecimalFormat formato = new DecimalFormat("###,###,###.##");
        ArrayList<String> saldos = new ArrayList<>();
        // Grouping by ccd and moneda gives one line per document and currency, e.g. "Documento 2:
        // $ 1,500".
        Cursor cursor = base.rawQuery("SELECT CASE fac.ccd WHEN 4 THEN 'Cheques sin cobrar' ELSE 'Documento ' || fac.ccd END, mo.simbolo, SUM(fac.deuda)"
                + " FROM factxcliente fac JOIN monedas mo ON fac.moneda = mo.codigo WHERE fac.cliente = ?"
                + " GROUP BY fac.ccd, fac.moneda ORDER BY fac.ccd, fac.moneda", new String[]{cliente.trim()});
        while (cursor.moveToNext()) {
            saldos.add(cursor.getString(0) + ": " + cursor.getString(1) + " " + formato.format(cursor.getDouble(2)));
        }
        cursor.close();
        ((ListView) findViewById(R.id.ie_saldos)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, saldos));

        StringBuilder totales = new StringBuilder("Total:");
        cursor = base.rawQuery("SELECT mo.simbolo, SUM(fac.deuda) FROM factxcliente fac JOIN monedas mo ON fac.moneda = mo.codigo"
                + " WHERE fac.cliente = ? GROUP BY fac.moneda ORDER BY fac.moneda", new String[]{cliente.trim()});
        while (cursor.moveToNext()) {
            totales.append(' ').append(cursor.getString(0)).append(' ').append(formato.format(cursor.getDouble(1)));
        }
        // No rows means no balances in any currency, so the label reads "Total: 0" instead of a
        // bare "Total:".
        if (cursor.getCount() == 0) totales.append(" 0");
        cursor.close();
        ((TextView) findViewById(R.id.ie_totales)).setText(totales);
    }
}
