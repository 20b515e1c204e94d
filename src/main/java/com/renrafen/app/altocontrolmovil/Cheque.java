/*
 * Screen for recording a client's cheques. onCreate reads the client and currency from the extras,
 * fills the header, defaults the cheque date to today and binds the list view to listaCheques.
 * guardarCheque validates the fields and inserts one cheques row inside a transaction, numbered by
 * a Cheque document configuration. It then notifies the sync and reloads the list. cargarCheques
 * rebuilds listaCheques from the database and refreshes the adapter, so both depend on the adapter
 * and the list being the same instance.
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
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Configuraciones.DocumentoConfiguracion;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Cheques received from a client, in the client's currency (extra Moneda). Each cheque is a
 * document of the Cheque configuration: a cheques row the sync sends.
 */
public class Cheque extends Activity {
    String nombreCliente, codigoCliente;
    int moneda;
    EditText etNumero, etBanco, etImporte, etFecha;
    /**
     * Backs adaptador. It is cleared and refilled in place, never replaced, so the adapter keeps
     * seeing its contents.
     */
    ArrayList<String> listaCheques = new ArrayList<>();
    ArrayAdapter<String> adaptador;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cheque);

        Bundle extras = getIntent().getExtras();
        nombreCliente = extras.getString("username");
        codigoCliente = extras.getString("codigocliente");
        // Bundle.getInt yields 0 when the Moneda extra is absent.
        moneda = extras.getInt("Moneda");

        ((TextView) findViewById(R.id.tvChequeCliente)).setText(codigoCliente + " - " + nombreCliente);
        ((TextView) findViewById(R.id.tvChequeMoneda)).setText("Moneda: " + simboloMoneda(moneda));
        etNumero = (EditText) findViewById(R.id.etChequeNumero);
        etBanco = (EditText) findViewById(R.id.etChequeBanco);
        etImporte = (EditText) findViewById(R.id.etChequeImporte);
        etFecha = (EditText) findViewById(R.id.etChequeFecha);
        // The default date uses the same dd/MM/yyyy pattern that guardarCheque validates.
        etFecha.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

        findViewById(R.id.btChequeGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarCheque();
            }
        });

        adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaCheques);
        ((ListView) findViewById(R.id.lvCheques)).setAdapter(adaptador);
        cargarCheques();
    }

    /**
     * Whether the text is digits, with decimals after a point.
     */
    public static boolean isNumeric(String texto) {
        // Accepts "1500" and "1500.50", and rejects "", "-5", "1,5" and ".5".
        return texto != null && texto.matches("\\d+(\\.\\d+)?");
    }

    private String simboloMoneda(int codigo) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT simbolo FROM monedas WHERE codigo = ?",
                new String[]{String.valueOf(codigo)});
        // Falls back to the code as text, so 2 shows as "2" when monedas has no row for it.
        String simbolo = cursor.moveToFirst() ? cursor.getString(0) : String.valueOf(codigo);
        cursor.close();
        return simbolo;
    }

    private void guardarCheque() {
        String numero = etNumero.getText().toString().trim();
        String banco = etBanco.getText().toString().trim();
        String importe = etImporte.getText().toString().trim();
        String fecha = etFecha.getText().toString().trim();

        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        // Non-lenient parsing rejects impossible dates, such as day 31 of February, instead of
        // rolling them into the next month.
        formato.setLenient(false);
        // The regex requires a two-digit day and month and a four-digit year. parse alone would
        // accept a single-digit day and ignore trailing text.
        boolean fechaValida = fecha.matches("\\d{2}/\\d{2}/\\d{4}");
        try {
            formato.parse(fecha);
        } catch (ParseException e) {
            fechaValida = false;
        }
        // The order of these checks matters. isNumeric(importe) is evaluated before new
        // BigDecimal(importe), so the constructor never sees non-numeric text. signum then rejects
        // zero amounts such as "0.00".
        if (!isNumeric(numero) || banco.isEmpty() || !isNumeric(importe) || new BigDecimal(importe).signum() <= 0 || !fechaValida) {
            Toast.makeText(this, "Ingrese número, banco, importe y fecha (dd/mm/aaaa) del cheque.", Toast.LENGTH_LONG).show();
            return;
        }

        // Uses the first document configuration returned for the Cheque type to supply company,
        // movement code, series and numbering.
        DocumentoConfiguracion documento = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Cheque).get(0);
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        // Number allocation and the insert commit together or not at all. An exception from either
        // propagates after endTransaction rolls back.
        base.beginTransaction();
        try {
            long numeroMov = documento.siguienteNumero(base);
            // fecha is the entry date in the app's FormatoFecha, while fechacheque stores the
            // typed dd/MM/yyyy text as it stands. importe passes through BigDecimal, so it is
            // stored as plain decimal text.
            base.execSQL("INSERT INTO cheques (empresa, movi, seriemov, numeromov, cliente, fecha, numerocheque, banco, importe, moneda, fechacheque)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{documento.empresa, documento.codigo, documento.serie, numeroMov, codigoCliente, MainScreen.FormatoFecha.format(new Date()),
                            numero, banco, new BigDecimal(importe).toString(), moneda, fecha});
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }

        // Reached only after a commit, since an exception above skips these lines.
        InfoSincroBase.Notificar();
        Toast.makeText(this, "Cheque guardado.", Toast.LENGTH_SHORT).show();
        // The date field is not cleared, so several cheques with the same date need not retype it.
        etNumero.setText("");
        etBanco.setText("");
        etImporte.setText("");
        cargarCheques();
    }

    private void cargarCheques() {
        listaCheques.clear();
        // The LEFT JOIN keeps cheques whose currency has no monedas row, and IFNULL shows their
        // numeric code instead of a symbol.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT c.numerocheque, c.banco, IFNULL(m.simbolo, c.moneda), c.importe, c.fechacheque"
                + " FROM cheques c LEFT JOIN monedas m ON m.codigo = c.moneda WHERE c.cliente = ? ORDER BY c.numeromov", new String[]{codigoCliente});
        while (cursor.moveToNext()) {
            listaCheques.add("Nº " + cursor.getString(0) + " " + cursor.getString(1) + "  " + cursor.getString(2) + " " + cursor.getString(3)
                    + "  " + cursor.getString(4));
        }
        cursor.close();
        // Needed because listaCheques was changed without the adapter knowing.
        adaptador.notifyDataSetChanged();
    }
}
