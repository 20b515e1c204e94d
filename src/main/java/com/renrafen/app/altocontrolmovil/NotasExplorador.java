/*
 * Shows, read only, the notes stored for one client. onCreate takes the client code and name from
 * the intent extras "Cliente" and "Nombre", shows both in the header, reads that client's
 * notasclientes rows into a list of maps and gives it to a two-line list view.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The notes of the client (notasclientes), each with its date. Read only.
 */
public class NotasExplorador extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notasexplorador);
        String cliente = getIntent().getStringExtra("Cliente");
        ((TextView) findViewById(R.id.ne_cliente)).setText(cliente + " " + getIntent().getStringExtra("Nombre"));

        // Each map holds the keys "fecha" and "nota", the names the adapter below binds to text2
        // and text1, so renaming either side breaks the binding.
        ArrayList<HashMap<String, String>> notas = new ArrayList<>();
        // ORDER BY rowid lists the notes in the order they were inserted.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT fecha, nota FROM notasclientes WHERE cliente = ? ORDER BY rowid",
                new String[]{cliente});
        while (cursor.moveToNext()) {
            HashMap<String, String> nota = new HashMap<>();
            nota.put("fecha", cursor.getString(0));
            nota.put("nota", cursor.getString(1));
            notas.add(nota);
        }
        cursor.close();
        ((ListView) findViewById(R.id.ne_notas)).setAdapter(new SimpleAdapter(this, notas, android.R.layout.simple_list_item_2,
                new String[]{"nota", "fecha"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
