package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The system configuration the load brings: the document types the seller may issue, from the
 * documentos table.
 */
public class Configuraciones {

    public enum tipodocumento {Factura, Pago, Cheque, Caja, Stock}

    public SQLiteDatabase BasedeDatos;
    public ListadoDocumentos documentosListado;

    public Configuraciones(SQLiteDatabase baseDatos) {
        BasedeDatos = baseDatos;
        documentosListado = new ListadoDocumentos();
        Cursor cursor = baseDatos.rawQuery("SELECT codigo, descripcion, tipo, esdoblestock, stock, empresa, serie FROM documentos ORDER BY codigo", null);
        while (cursor.moveToNext()) {
            DocumentoConfiguracion documento = new DocumentoConfiguracion();
            documento.codigo = cursor.getString(0).trim();
            documento.descripcion = cursor.getString(1);
            documento.tipo = tipodocumento.valueOf(cursor.getString(2).trim());
            documento.esDobleStock = cursor.getInt(3);
            documento.stock = cursor.getInt(4);
            documento.empresa = cursor.getInt(5);
            documento.serie = cursor.getString(6);
            documentosListado.documentos.add(documento);
        }
        cursor.close();
    }

    /**
     * One document type: its code (the correlativo of the documents issued with it), company and
     * series. stock is 1 for an entry and 2 for an exit; esDobleStock 1 moves between two depots.
     */
    public static class DocumentoConfiguracion {
        public String codigo;
        public String descripcion;
        public tipodocumento tipo;
        public int esDobleStock;
        public int stock;
        public int empresa;
        public String serie;

        /**
         * Takes the next number of this document type and keeps it as the last one used.
         */
        public long siguienteNumero(SQLiteDatabase baseDatos) {
            baseDatos.execSQL("UPDATE documentos SET numero = IFNULL(numero, 0) + 1 WHERE codigo = ?", new Object[]{codigo});
            Cursor cursor = baseDatos.rawQuery("SELECT numero FROM documentos WHERE codigo = ?", new String[]{codigo});
            cursor.moveToFirst();
            long numero = cursor.getLong(0);
            cursor.close();
            return numero;
        }
    }

    public static class ListadoDocumentos {
        public final ArrayList<DocumentoConfiguracion> documentos = new ArrayList<>();

        public ArrayList<DocumentoConfiguracion> obtenerDocumentoPorTipo(tipodocumento tipo) {
            ArrayList<DocumentoConfiguracion> resultado = new ArrayList<>();
            for (DocumentoConfiguracion documento : documentos) {
                if (documento.tipo == tipo) resultado.add(documento);
            }
            return resultado;
        }

        public DocumentoConfiguracion obtenerDocumento(String codigo) {
            for (DocumentoConfiguracion documento : documentos) {
                if (documento.codigo.equalsIgnoreCase(codigo.trim())) return documento;
            }
            return null;
        }
    }
}
