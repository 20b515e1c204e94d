/*
 * Builds a new sale for one client. onCreate reads the client's price list through ClienteClass,
 * and cargarArticulos then lists the articles priced in that list, with stock summed over the
 * seller's depot. The list is queried again on every change of the search text and after every
 * quantity entered. Chosen quantities live in cantidades and prices in precios, which the query
 * fills and which both the running total and facturar read. facturar writes the invoice header and
 * its lines in one transaction, then sets the sync flag and notifies the sync panel before closing
 * the screen.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A new sale for the client: the articles with the price of the client's price list and the stock
 * of the seller's depot, filtered by the search text. Tapping an article asks its quantity;
 * Facturar saves the quantities chosen as an invoice for the client (facturas, emitido 1, with its
 * facturasrenglones) under the next number of the Factura document, which the sync sends.
 */
public class ProductList extends Activity {

    /**
     * The shared database from getDB; all the queries and the invoice inserts on this screen go
     * through it.
     */
    SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    String codigoCliente, idModifica, esGeneracion;
    /**
     * The client's price list number; the query joins precios on it, so only articles with a price
     * in this list can be listed or sold.
     */
    int listaPrecios;
    /** The quantity chosen of each article, by code, in the order chosen. */
    final LinkedHashMap<String, Double> cantidades = new LinkedHashMap<>();
    /**
     * The price of every code any query has returned since the screen opened. It is never cleared,
     * so chosen articles hidden by a later search keep the price that the total and the invoice
     * lines read.
     */
    final HashMap<String, Double> precios = new HashMap<>();
    final ArrayList<HashMap<String, String>> articulos = new ArrayList<>();
    /**
     * Groups thousands and keeps at most two decimals; in an English locale 1234567.891 becomes
     * "1,234,567.89" and 45.0 becomes "45".
     */
    final DecimalFormat formato = new DecimalFormat("###,###,###.##");
    SimpleAdapter adaptador;
    EditText buscar;
    TextView total;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productlist);
        codigoCliente = getIntent().getStringExtra("codigocliente");
        idModifica = getIntent().getStringExtra("idmodifica");
        esGeneracion = getIntent().getStringExtra("esgeneracion");
        ((TextView) findViewById(R.id.pl_cliente)).setText(codigoCliente + " " + getIntent().getStringExtra("username"));

        ClienteClass cliente = new ClienteClass();
        cliente.BasedeDatos = BasedeDatos;
        // Load fills the client from its code; only its price list is used here.
        cliente.Load(codigoCliente);
        listaPrecios = cliente.lista;

        buscar = findViewById(R.id.pl_buscar);
        total = findViewById(R.id.pl_total);
        ListView lista = findViewById(R.id.pl_articulos);
        // The adapter holds the articulos list itself, so cargarArticulos refills that same list
        // and calls notifyDataSetChanged instead of building a new adapter.
        adaptador = new SimpleAdapter(this, articulos, R.layout.productlist_item,
                new String[]{"descripcion", "precio", "stock", "cantidad"},
                new int[]{R.id.pl_descripcion, R.id.pl_precio, R.id.pl_stock, R.id.pl_cantidad});
        lista.setAdapter(adaptador);
        // The position indexes articulos directly, because the adapter shows that list row for
        // row.
        lista.setOnItemClickListener((parent, view, position, id) -> pedirCantidad(articulos.get(position)));
        buscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit of the search text runs the query again.
            public void afterTextChanged(Editable s) {
                cargarArticulos();
            }
        });
        findViewById(R.id.pl_facturar).setOnClickListener(v -> facturar());
        // The first load has an empty search, so every priced article is listed.
        cargarArticulos();
    }

    /** The articles priced in the client's list whose code or description holds the search text. */
    void cargarArticulos() {
        // The text is wrapped in wildcards, so "tor" matches it anywhere in a code or description;
        // an empty search gives "%%", which matches any non-null value.
        String texto = "%" + buscar.getText().toString().trim() + "%";
        // Without a loaded seller the stock is read for depot 0.
        int deposito = MainScreen.miVendedor == null ? 0 : MainScreen.miVendedor.deposito;
        // The inner JOIN drops articles with no price in the list. The subquery sums the depot's
        // saldo and gives 0 when the article has no stock rows. The trimmed code is the key used
        // in cantidades, precios and the invoice lines.
        Cursor cursor = BasedeDatos.rawQuery("SELECT rtrim(a.codigo), a.descripcion, p.precio,"
                + " (SELECT IFNULL(SUM(s.saldo), 0) FROM stockdepositos s WHERE s.articulo = a.codigo AND s.deposito = ?)"
                + " FROM articulos a JOIN precios p ON p.articulo = a.codigo AND p.lista = ?"
                + " WHERE a.codigo LIKE ? OR a.descripcion LIKE ? ORDER BY a." + MainScreen.ordenArticulosDocumento.trim(),
                new String[]{String.valueOf(deposito), String.valueOf(listaPrecios), texto, texto});
        // The rows are rebuilt from scratch on each call.
        articulos.clear();
        while (cursor.moveToNext()) {
            String codigo = cursor.getString(0);
            precios.put(codigo, cursor.getDouble(2));
            HashMap<String, String> fila = new HashMap<>();
            fila.put("codigo", codigo);
            fila.put("descripcion", codigo + " - " + cursor.getString(1));
            fila.put("precio", formato.format(cursor.getDouble(2)));
            fila.put("stock", "Stock: " + formato.format(cursor.getDouble(3)));
            // A quantity already chosen is shown again after the list is filtered or reloaded.
            fila.put("cantidad", cantidades.containsKey(codigo) ? formato.format(cantidades.get(codigo)) : "");
            articulos.add(fila);
        }
        cursor.close();
        adaptador.notifyDataSetChanged();
        // The total covers every chosen article, visible or not; for example 3 × 12.50 plus 2 × 4
        // gives "Total: 45.5".
        double importe = 0;
        for (Map.Entry<String, Double> cantidad : cantidades.entrySet()) {
            importe += cantidad.getValue() * precios.get(cantidad.getKey());
        }
        total.setText("Total: " + formato.format(importe));
    }

    /** Asks the quantity of the article; 0 or nothing takes it out of the sale. */
    void pedirCantidad(HashMap<String, String> articulo) {
        // Shows the dialog; the quantity is only read when Aceptar is pressed.
        View vista = getLayoutInflater().inflate(R.layout.inputdialog, null);
        ((TextView) vista.findViewById(R.id.inputDialogTexto)).setText("Cantidad");
        EditText cantidad = vista.findViewById(R.id.inputDialogValor);
        // Numeric keyboard that allows a decimal point.
        cantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this).setTitle(articulo.get("descripcion")).setView(vista)
                .setPositiveButton("Aceptar", (dialogo, boton) -> {
                    String texto = cantidad.getText().toString().trim();
                    double valor;
                    try {
                        // Empty input counts as 0; "2.5" gives 2.5. Text that fails to parse shows
                        // a toast and leaves the earlier quantity unchanged.
                        valor = texto.isEmpty() ? 0 : Double.parseDouble(texto);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Cantidad no válida", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Any quantity of 0 or less removes the article from the sale rather than
                    // storing it.
                    if (valor > 0) {
                        cantidades.put(articulo.get("codigo"), valor);
                    } else {
                        cantidades.remove(articulo.get("codigo"));
                    }
                    // Refreshes the rows and the total after the change.
                    cargarArticulos();
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Needs at least one chosen article and a configured Factura document, and only the first of
     * those documents is used. The invoice is saved with emitido 1 and one line per article.
     */
    void facturar() {
        if (cantidades.isEmpty()) {
            Toast.makeText(this, "No eligió artículos para la venta", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Configuraciones.DocumentoConfiguracion> facturas =
                MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Factura);
        if (facturas.isEmpty()) {
            Toast.makeText(this, "No hay un documento de factura configurado", Toast.LENGTH_LONG).show();
            return;
        }
        Configuraciones.DocumentoConfiguracion documento = facturas.get(0);
        long numero;
        // The number, the header and every line commit together. If any step throws,
        // endTransaction runs without setTransactionSuccessful and rolls back, and the exception
        // skips the notification, the toast and finish.
        BasedeDatos.beginTransaction();
        try {
            // The numbering call gets the same database, so it runs inside the transaction.
            numero = documento.siguienteNumero(BasedeDatos);
            BasedeDatos.execSQL("INSERT INTO facturas (empresa, correlativo, serie, numero, cliente, emitido, fecha) VALUES (?, ?, ?, ?, ?, 1, ?)",
                    new Object[]{documento.empresa, documento.codigo, documento.serie, numero, codigoCliente, MainScreen.FormatoFecha.format(new Date())});
            // Lines are numbered from 1 in the order the articles were chosen, since cantidades is
            // a LinkedHashMap.
            int renglon = 0;
            for (Map.Entry<String, Double> cantidad : cantidades.entrySet()) {
                BasedeDatos.execSQL("INSERT INTO facturasrenglones (empresa, correlativo, serie, numero, renglon, articulo, cantidad, precio) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{documento.empresa, documento.codigo, documento.serie, numero, ++renglon, cantidad.getKey(),
                                cantidad.getValue(), precios.get(cantidad.getKey())});
            }
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
        // A sync is only flagged when automatic sending is configured; the panel is notified
        // either way.
        if (MainScreen.doc_envioautomatico) {
            MainScreen.ejecutosincro = true;
        }
        InfoSincroBase.Notificar();
        Toast.makeText(this, "Factura " + documento.codigo + " " + documento.serie + " " + numero + " guardada", Toast.LENGTH_LONG).show();
        // Closes the screen once the invoice is saved.
        finish();
    }
}
