/*
 * Shows a client's visits and records a new one. onCreate reads the client and the finalizavisita
 * flag from the extras, then fills the type spinner with only the timed types when closing a
 * visit, or only the untimed ones otherwise. guardarVisita either inserts a visit that is finished
 * at once, or closes the client's open rows; it then reloads the list or leaves the screen.
 * iniciarVisita writes the open row that a later finalizavisita launch of this screen closes.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.Date;

/**
 * A client's visits. Records a visit of a type (tiposvisita); with finalizavisita it closes the
 * client's open timed visit with a timed type instead, and returns.
 */
public class Visitas extends Activity {
    String nombreCliente, codigoCliente;
    boolean finalizaVisita;
    Spinner spTipo;
    /**
     * Runs parallel to the spinner's entries: spinner position i maps to type code
     * codigosTipo.get(i). It is filled once, in onCreate.
     */
    ArrayList<Integer> codigosTipo = new ArrayList<>();
    ArrayList<String> listaVisitas = new ArrayList<>();
    ArrayAdapter<String> adaptador;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visitas);

        Bundle extras = getIntent().getExtras();
        nombreCliente = extras.getString("username");
        codigoCliente = extras.getString("codigocliente");
        finalizaVisita = extras.getBoolean("finalizavisita", false);

        ((TextView) findViewById(R.id.tvVisitaCliente)).setText(codigoCliente + " - " + nombreCliente);
        if (finalizaVisita) {
            // visita is null when no row lacks fechafin. The screen still opens, and saving then
            // finds nothing to close.
            VisitaClass.InicioFinVisita visita = VisitaClass.obtenerInicioFinVisita(this, getDB.getInstance().getAndroidApp());
            ((TextView) findViewById(R.id.tvVisitaInicio)).setText(visita == null ? "No hay visita en curso."
                    : "Finalizar la visita iniciada el " + MainScreen.FormatoFecha.format(visita.fechaInicio));
        }

        ArrayList<String> tipos = new ArrayList<>();
        // IFNULL counts a null temporizada as untimed. The CAST is there because rawQuery binds
        // "1" or "0" as text, and it makes them compare as integers. For example, finalizaVisita
        // true binds "1" and lists only the types with temporizada = 1.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, descripcion FROM tiposvisita WHERE IFNULL(temporizada, 0) = CAST(? AS INTEGER) ORDER BY codigo",
                new String[]{finalizaVisita ? "1" : "0"});
        while (cursor.moveToNext()) {
            codigosTipo.add(cursor.getInt(0));
            tipos.add(cursor.getString(1));
        }
        cursor.close();
        ArrayAdapter<String> tiposAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipos);
        tiposAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipo = (Spinner) findViewById(R.id.spVisitaTipo);
        spTipo.setAdapter(tiposAdaptador);

        findViewById(R.id.btVisitaGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarVisita();
            }
        });

        adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaVisitas);
        ((ListView) findViewById(R.id.lvVisitas)).setAdapter(adaptador);
        cargarVisitas();
    }

    /**
     * Opens a timed visit to the client, from fechaInicio; its type is chosen when it is closed.
     */
    public static void iniciarVisita(Date fechaInicio, String codigoCliente, SQLiteDatabase base) {
        // No tipo and no fechafin: the null fechafin marks the row as open, for
        // obtenerInicioFinVisita and for the UPDATE in guardarVisita.
        base.execSQL("INSERT INTO visitas (cliente, fecha) VALUES (?, ?)", new Object[]{codigoCliente, MainScreen.FormatoFecha.format(fechaInicio)});
    }

    private void guardarVisita() {
        // A spinner with no entries reports position -1, which would make codigosTipo.get fail.
        if (spTipo.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "No hay tipos de visita.", Toast.LENGTH_LONG).show();
            return;
        }
        int tipo = codigosTipo.get(spTipo.getSelectedItemPosition());
        String ahora = MainScreen.FormatoFecha.format(new Date());
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        if (finalizaVisita) {
            // Sets the type and end on every open row of this client, not only the latest one.
            SQLiteStatement cierre = base.compileStatement("UPDATE visitas SET tipo = ?, fechafin = ? WHERE cliente = ? AND fechafin IS NULL");
            cierre.bindLong(1, tipo);
            cierre.bindString(2, ahora);
            cierre.bindString(3, codigoCliente);
            // executeUpdateDelete returns the number of rows changed, so 0 means the client had no
            // open visit.
            if (cierre.executeUpdateDelete() == 0) {
                Toast.makeText(this, "No hay visita en curso.", Toast.LENGTH_LONG).show();
                return;
            }
            InfoSincroBase.Notificar();
            Toast.makeText(this, "Visita finalizada.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // fecha and fechafin are both set to now, so an untimed visit is closed as it is created
        // and never lists as "En curso".
        base.execSQL("INSERT INTO visitas (cliente, tipo, fecha, fechafin) VALUES (?, ?, ?, ?)", new Object[]{codigoCliente, tipo, ahora, ahora});
        InfoSincroBase.Notificar();
        Toast.makeText(this, "Visita guardada.", Toast.LENGTH_SHORT).show();
        cargarVisitas();
    }

    private void cargarVisitas() {
        listaVisitas.clear();
        // The LEFT JOIN keeps open visits, which have no tipo yet. A row with a null fechafin then
        // shows, for example, "<fecha>  En curso" instead of a description.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT v.fecha, v.fechafin, t.descripcion FROM visitas v"
                + " LEFT JOIN tiposvisita t ON t.codigo = v.tipo WHERE v.cliente = ? ORDER BY v.id", new String[]{codigoCliente});
        while (cursor.moveToNext()) {
            listaVisitas.add(cursor.getString(0) + "  " + (cursor.isNull(1) ? "En curso" : cursor.getString(2)));
        }
        cursor.close();
        // listaVisitas backs the adapter, so clearing and refilling it only reaches the ListView
        // after this notify.
        adaptador.notifyDataSetChanged();
    }
}
