/*
 * Records a cash payment from one client. onCreate reads the client from the extras
 * "codigocliente" and "username", lists the client's open balances by currency, and fills a
 * currency spinner whose positions match codigosMoneda index by index. The save button runs
 * guardarPago. It checks the amount, takes the first Pago document configuration, and inside one
 * transaction gets the next number, writes the pagos row and saves one entry line through
 * EntregaPagoClass. It notifies the sync and closes the screen only after the commit.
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
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Configuraciones.DocumentoConfiguracion;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Collection from a client: its open balances (factxcliente) and a payment in cash, saved as a
 * document of the Pago configuration (a pagos row with its pagosentregas line) the sync sends.
 */
public class Pago extends Activity {
    String nombreCliente, codigoCliente;
    Spinner spMoneda;
    EditText etImporte;
    /**
     * Currency codes in spinner order: position i shows the symbol for codigosMoneda.get(i), so
     * both lists are filled in the same loop.
     */
    ArrayList<Integer> codigosMoneda = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cobranza);

        Bundle extras = getIntent().getExtras();
        nombreCliente = extras.getString("username");
        codigoCliente = extras.getString("codigocliente");
        ((TextView) findViewById(R.id.tvPagoCliente)).setText(codigoCliente + " - " + nombreCliente);

        SQLiteDatabase base = getDB.getInstance().getAndroidApp();

        // Cheques not yet cashed (ccd 4) are shown apart from the debt.
        ArrayList<String> saldos = new ArrayList<>();
        // Rows are grouped by whether ccd is 4 and by currency, so each currency gives at most one
        // "Saldo" line and one cheque line. Ordering by ccd = 4 puts debt lines (false, 0) before
        // cheque lines. A currency missing from monedas shows its code. Example: deuda 200 and 100
        // in currency 1 with ccd 1, plus 50 with ccd 4, gives Saldo 300, then Cheques sin cobrar
        // 50.
        Cursor cursor = base.rawQuery("SELECT CASE f.ccd WHEN 4 THEN 'Cheques sin cobrar' ELSE 'Saldo' END, IFNULL(m.simbolo, f.moneda), SUM(f.deuda)"
                + " FROM factxcliente f LEFT JOIN monedas m ON m.codigo = f.moneda WHERE f.cliente = ? GROUP BY f.ccd = 4, f.moneda ORDER BY f.ccd = 4, f.moneda",
                new String[]{codigoCliente});
        while (cursor.moveToNext()) {
            saldos.add(cursor.getString(0) + ": " + cursor.getString(1) + " " + cursor.getString(2));
        }
        cursor.close();
        ((ListView) findViewById(R.id.lvPagoSaldos)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, saldos));

        ArrayList<String> simbolos = new ArrayList<>();
        cursor = base.rawQuery("SELECT codigo, simbolo FROM monedas ORDER BY codigo", null);
        while (cursor.moveToNext()) {
            codigosMoneda.add(cursor.getInt(0));
            simbolos.add(cursor.getString(1));
        }
        cursor.close();
        ArrayAdapter<String> monedasAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, simbolos);
        monedasAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMoneda = (Spinner) findViewById(R.id.spPagoMoneda);
        spMoneda.setAdapter(monedasAdaptador);
        // When the client's currency is not in monedas, indexOf gives -1 and the spinner keeps its
        // first item.
        int monedaCliente = codigosMoneda.indexOf(ClienteClass.MonedaCliente(codigoCliente));
        if (monedaCliente >= 0) spMoneda.setSelection(monedaCliente);

        etImporte = (EditText) findViewById(R.id.etPagoImporte);
        findViewById(R.id.btPagoGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPago();
            }
        });
    }

    private void guardarPago() {
        String importe = etImporte.getText().toString().trim();
        // Rejects non-numeric text, zero, a negative amount, and the case where no currency is
        // selected, as when monedas is empty.
        if (!Cheque.isNumeric(importe) || new BigDecimal(importe).signum() <= 0 || spMoneda.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "Ingrese el importe y la moneda del pago.", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<DocumentoConfiguracion> documentos = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Pago);
        if (documentos.isEmpty()) {
            Toast.makeText(this, "No hay documentos precargados, no es posible la acción", Toast.LENGTH_LONG).show();
            return;
        }
        // When several Pago configurations exist, the first in the list is used.
        DocumentoConfiguracion documento = documentos.get(0);

        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        // If any step below throws, endTransaction runs without setTransactionSuccessful, so
        // everything written on base in this transaction is rolled back, the pagos row included.
        base.beginTransaction();
        try {
            long numero = documento.siguienteNumero(base);
            base.execSQL("INSERT INTO pagos (empresa, correlativo, serie, numero, cliente, fecha) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{documento.empresa, documento.codigo, documento.serie, numero, codigoCliente, MainScreen.FormatoFecha.format(new Date())});
            EntregaPagoClass entrega = new EntregaPagoClass();
            entrega.Empresa = documento.empresa;
            entrega.Correlativo = documento.codigo;
            entrega.Serie = documento.serie;
            entrega.Numero = numero;
            // The payment gets a single entry line, numbered 1, under the same empresa,
            // correlativo, serie and numero as its pagos row.
            entrega.Renglon = 1;
            entrega.Moneda = codigosMoneda.get(spMoneda.getSelectedItemPosition());
            entrega.Total = new BigDecimal(importe);
            entrega.GuardoEntrega();
            base.setTransactionSuccessful();
        } catch (Exception ex) {
            Toast.makeText(this, "No se pudo guardar el pago: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } finally {
            base.endTransaction();
        }

        InfoSincroBase.Notificar();
        Toast.makeText(this, "Pago guardado.", Toast.LENGTH_SHORT).show();
        finish();
    }
}
