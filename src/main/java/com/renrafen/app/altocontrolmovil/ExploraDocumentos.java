/*
 * Lists documents from the local database on a read-only screen. onCreate reads the intent extras
 * into the fields, builds the title from them and fills the list with CargarDocumentos.
 * CargarDocumentos walks DocumentoClass.FUENTES, picks the sources and the SQL condition that
 * match the tipo, and hands each source to Listar. Listar runs one query per source, joined to
 * documentossincronizados, and turns each row into a text line that ends with its sync state. The
 * client filter is applied in Java, row by row.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Document explorer, read only. tipo "Cheques" lists the cheques, "Emitidos" the issued invoices
 * and "Pendientes" the documents the sync still has to send (DocumentoClass.FUENTES not accepted
 * by the server), each with its sync state. With estoyFiltrando only those of clienteFiltro; the
 * soloDocSin* flags keep the issued invoices without a CFE signature, without a whole control
 * (ControlDocumento) or without a whole supervision (SupervisarCajas).
 */
public class ExploraDocumentos extends Activity {

    /**
     * Filled from the intent extras in onCreate and read afterwards by CargarDocumentos and
     * Listar.
     */
    String tipo, clienteFiltro;
    boolean estoyFiltrando, soloDocSinFirmar, soloDocSinControlar, soloDocSinSupervisar;
    TextView tvTitulo;
    ListView lvDocumentos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exploradocumentos);

        Bundle extras = getIntent().getExtras();
        // Any tipo other than Cheques or Pendientes, including a missing extra, gets the issued
        // invoices view, both in the title and in CargarDocumentos.
        tipo = extras.getString("tipo", "Emitidos");
        estoyFiltrando = extras.getBoolean("estoyFiltrando", false);
        clienteFiltro = extras.getString("clienteFiltro", "");
        soloDocSinFirmar = extras.getBoolean("soloDocSinFirmar", false);
        soloDocSinControlar = extras.getBoolean("soloDocSinControlar", false);
        soloDocSinSupervisar = extras.getBoolean("soloDocSinSupervisar", false);

        String titulo = getString(tipo.equals("Cheques") ? R.string.explora_cheques
                : tipo.equals("Pendientes") ? R.string.explora_pendientes : R.string.explora_emitidos);
        // The title grows in a fixed order: the view name, then the client code and name, then one
        // suffix for each active flag. With a client filter and soloDocSinFirmar, for example, it
        // reads view, client, then the unsigned suffix.
        if (estoyFiltrando) {
            titulo += " - " + clienteFiltro + " " + ClienteClass.obenerNombreCliente(clienteFiltro);
        }
        if (soloDocSinFirmar) titulo += " - " + getString(R.string.explora_sin_firmar);
        if (soloDocSinControlar) titulo += " - " + getString(R.string.explora_sin_controlar);
        if (soloDocSinSupervisar) titulo += " - " + getString(R.string.explora_sin_supervisar);
        tvTitulo = (TextView) findViewById(R.id.txtExploraTitulo);
        tvTitulo.setText(titulo);

        lvDocumentos = (ListView) findViewById(R.id.listaExplora);
        // The empty view shows when no source yields any line.
        lvDocumentos.setEmptyView(findViewById(R.id.txtExploraVacio));
        lvDocumentos.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, CargarDocumentos()));
    }

    ArrayList<String> CargarDocumentos() {
        ArrayList<String> documentos = new ArrayList<>();
        // Cheques keeps only the cheques source, Pendientes takes every source except clientes,
        // and any other tipo keeps only facturas. The soloDocSin* flags add conditions only in
        // that last branch.
        for (String[] fuente : DocumentoClass.FUENTES) {
            String condicion;
            if (tipo.equals("Cheques")) {
                if (!fuente[0].equals("cheques")) continue;
                condicion = "";
            } else if (tipo.equals("Pendientes")) {
                if (fuente[0].equals("clientes")) continue;
                // A row with no documentossincronizados match has a NULL estado. IFNULL turns it
                // into -1, so documents that were never synced are listed along with those whose
                // state is not 0.
                condicion = " AND IFNULL(ds.estado, -1) <> 0";
            } else {
                if (!fuente[0].equals("facturas")) continue;
                condicion = " AND t.emitido = 1";
                // A NULL codigoseguridad and an empty one both count as unsigned.
                if (soloDocSinFirmar) condicion += " AND IFNULL(t.codigoseguridad, '') = ''";
                if (soloDocSinControlar) condicion += SinMarca("cajascontroladas");
                if (soloDocSinSupervisar) condicion += SinMarca("cajassupervisadas");
            }
            Listar(fuente, condicion, documentos);
        }
        return documentos;
    }

    /** Without a whole mark (parcial 0) in that table. */
    private static String SinMarca(String tabla) {
        // The subquery refers to the alias t, so the returned text only works inside the query
        // that Listar builds.
        return " AND NOT EXISTS (SELECT 1 FROM " + tabla + " m WHERE m.empresa = t.empresa AND m.correlativo = t.correlativo"
                + " AND m.serie = t.serie AND m.numero = t.numero AND m.parcial = 0)";
    }

    /**
     * One line per row of the source that meets the condition: kind, key, client and sync state;
     * a cheque adds its other columns.
     */
    private void Listar(String[] fuente, String condicion, ArrayList<String> documentos) {
        // fuente[3] to fuente[6] are the key expressions for empresa, correlativo, serie and
        // numero. IFNULL turns a NULL key into an empty string before the join compares it.
        String k0 = "IFNULL(" + fuente[3] + ", '')", k1 = "IFNULL(" + fuente[4] + ", '')", k2 = "IFNULL(" + fuente[5] + ", '')", k3 = "IFNULL(" + fuente[6] + ", '')";
        // Facturas also match on emitido, so an issued invoice and a non-issued one with the same
        // key join to separate sync rows.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT t.*, " + k1 + ", " + k2 + ", " + k3 + ", ds.estado FROM " + fuente[0]
                + " t LEFT JOIN documentossincronizados ds ON ds.empresa = " + k0 + " AND ds.correlativo = " + k1 + " AND ds.serie = " + k2
                + " AND ds.numero = " + k3 + (fuente[0].equals("facturas") ? " AND ds.emitido = t.emitido" : "")
                + " WHERE " + fuente[2] + condicion, null);
        // The query adds four columns after t.*: correlativo, serie, numero and estado, so k is
        // the index of the first of them. For a table with 10 columns the cursor has 14, k is 10
        // and estado sits at index 13.
        int k = cursor.getColumnCount() - 4;
        int columnaCliente = cursor.getColumnIndex("cliente");
        while (cursor.moveToNext()) {
            String cliente = columnaCliente >= 0 && !cursor.isNull(columnaCliente) ? cursor.getString(columnaCliente) : "";
            // A source without a cliente column yields an empty client, so its rows are skipped
            // whenever estoyFiltrando is set.
            if (estoyFiltrando && !cliente.equals(clienteFiltro)) continue;
            // Visits show only the numero. Other kinds show the correlativo, then serie-numero.
            String linea = Nombre(fuente[0]) + " " + (fuente[0].equals("visitas") ? "" : cursor.getString(k) + " " + cursor.getString(k + 1) + "-")
                    + cursor.getString(k + 2) + (cliente.isEmpty() ? "" : " - " + cliente + " " + ClienteClass.obenerNombreCliente(cliente));
            if (fuente[0].equals("cheques")) {
                // Only the t.* columns, the indexes below k, are scanned, so the added keys and
                // the state are left out.
                for (int i = 0; i < k; i++) {
                    if (!cursor.isNull(i) && !Arrays.asList("empresa", "movi", "seriemov", "numeromov", "cliente").contains(cursor.getColumnName(i))) {
                        linea += "\n" + cursor.getColumnName(i) + ": " + cursor.getString(i);
                    }
                }
            }
            // A NULL estado is passed to deEstado as null, not as 0.
            documentos.add(linea + "\n" + DocumentoClass.EstadoSincro.deEstado(cursor.isNull(k + 3) ? null : cursor.getInt(k + 3)).comentario());
        }
        cursor.close();
    }

    /**
     * Any table not listed here, visitas included, is labelled Visita.
     */
    private static String Nombre(String tabla) {
        switch (tabla) {
            case "facturas":
                return "Factura";
            case "movstock":
                return "Movimiento de stock";
            case "pagos":
                return "Pago";
            case "movcaja":
                return "Movimiento de caja";
            case "cheques":
                return "Cheque";
            default:
                return "Visita";
        }
    }
}
