package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Lotes.LoteClass;
import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A stock movement document: its lines and the depots it moves stock between. Saved, it is a
 * movstock row (emitido 1, so the sync sends it) with its movstockrenglones and movstocklotes, and
 * the stock of its depots changes. A double-stock document takes from Origen and puts into
 * Destino; otherwise stock 1 (entry) puts into and stock 2 (exit) takes from the seller's depot.
 */
public class MovimientoStockClass {
    public ArrayList<MovimientoStockRenglonClass> Renglones;
    public SQLiteDatabase BasedeDatos;
    public boolean documentoEnvase;
    public int Origen, Destino;
    public int dobleStock;
    public int Empresa;
    public String Respuesta = "";

    /** Loads the pending document with that movstock rowid and its lines. */
    public void LoadDocumentoCompleto(String idDocumento, Context contexto) {
        Cursor cursor = BasedeDatos.rawQuery("SELECT empresa, correlativo, serie, numero, origen, destino, doblestock, envase FROM movstock WHERE rowid = ?",
                new String[]{idDocumento.trim()});
        if (cursor.moveToFirst()) {
            Empresa = cursor.getInt(0);
            Origen = cursor.getInt(4);
            Destino = cursor.getInt(5);
            dobleStock = cursor.getInt(6);
            documentoEnvase = cursor.getInt(7) == 1;
            Cursor lineas = BasedeDatos.rawQuery("SELECT articulo, cantidad FROM movstockrenglones WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? ORDER BY renglon",
                    new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
            while (lineas.moveToNext()) {
                MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
                renglon.BasedeDatos = BasedeDatos;
                renglon.Articulo = new ArticuloClass();
                renglon.Articulo.BasedeDatos = BasedeDatos;
                renglon.Articulo.Load(lineas.getString(0));
                renglon.Cantidad = lineas.getDouble(1);
                Renglones.add(renglon);
            }
            lineas.close();
        }
        cursor.close();
    }

    /** The line of the article, or null. */
    public MovimientoStockRenglonClass RecuperarRenglon(String codigoArticulo, Context contexto) {
        for (MovimientoStockRenglonClass renglon : Renglones) {
            if (renglon.Articulo.codigo.trim().equalsIgnoreCase(codigoArticulo.trim())) {
                return renglon;
            }
        }
        return null;
    }

    /**
     * Puts the line in the document, in place of the article's earlier line if there is one; the
     * pallets of the earlier line stay in the new one.
     */
    public void AgregarRenglon(MovimientoStockRenglonClass renglon, Context contexto) {
        MovimientoStockRenglonClass anterior = RecuperarRenglon(renglon.Articulo.codigo, contexto);
        if (anterior == null) {
            Renglones.add(renglon);
        } else {
            for (HashMap<String, Object> item : anterior.listaLotes) {
                if (!renglon.listaLotes.contains(item)) renglon.listaLotes.add(item);
            }
            Renglones.set(Renglones.indexOf(anterior), renglon);
        }
    }

    public void QuitarRenglonArticulo(String codigoArticulo, Context contexto) {
        Renglones.removeIf(renglon -> renglon.Articulo.codigo.trim().equalsIgnoreCase(codigoArticulo.trim()));
    }

    /**
     * For a document that takes stock out of a depot, checks that the depot holds each line's
     * quantity (stockdepositos); if one does not, Respuesta says which and the result is false.
     */
    public boolean ControlStockenLinea(Object llamador, String codigoDocumento) {
        int origen = depositos(codigoDocumento)[0];
        if (origen == 0) return true;
        for (MovimientoStockRenglonClass renglon : Renglones) {
            Cursor cursor = BasedeDatos.rawQuery("SELECT IFNULL(SUM(saldo), 0) FROM stockdepositos WHERE articulo = ? AND deposito = ?",
                    new String[]{renglon.Articulo.codigo.trim(), String.valueOf(origen)});
            cursor.moveToFirst();
            double saldo = cursor.getDouble(0);
            cursor.close();
            if (saldo < renglon.Cantidad) {
                Respuesta = "Stock insuficiente de " + renglon.Articulo.descripcion.trim() + " en el depósito " + origen
                        + ": saldo " + saldo + ", cantidad " + renglon.Cantidad;
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the document under the next number of its type and moves the stock; false, with the
     * reason in Respuesta, when it could not be saved (nothing is then written).
     */
    public boolean GuardoDocumento(String codigoDocumento, Context contexto) {
        Configuraciones.DocumentoConfiguracion documento = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumento(codigoDocumento);
        int[] depositos = depositos(codigoDocumento);
        BasedeDatos.beginTransaction();
        try {
            long numero = documento.siguienteNumero(BasedeDatos);
            BasedeDatos.execSQL("INSERT INTO movstock (empresa, correlativo, serie, numero, emitido, fecha, origen, destino, doblestock, envase) VALUES (?, ?, ?, ?, 1, ?, ?, ?, ?, ?)",
                    new Object[]{Empresa, documento.codigo, documento.serie, numero, MainScreen.FormatoFecha.format(new Date()),
                            depositos[0], depositos[1], dobleStock, documentoEnvase ? 1 : 0});
            for (int i = 0; i < Renglones.size(); i++) {
                MovimientoStockRenglonClass renglon = Renglones.get(i);
                String articulo = renglon.Articulo.codigo.trim();
                BasedeDatos.execSQL("INSERT INTO movstockrenglones (empresa, correlativo, serie, numero, renglon, articulo, cantidad) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{Empresa, documento.codigo, documento.serie, numero, i + 1, articulo, renglon.Cantidad});
                for (int d = 0; d < 2; d++) {
                    double signo = d == 0 ? -1 : 1;
                    if (depositos[d] == 0) continue;
                    BasedeDatos.execSQL("INSERT INTO stockdepositos (articulo, deposito, saldo) SELECT ?, ?, 0 WHERE NOT EXISTS (SELECT 1 FROM stockdepositos WHERE articulo = ? AND deposito = ?)",
                            new Object[]{articulo, depositos[d], articulo, depositos[d]});
                    BasedeDatos.execSQL("UPDATE stockdepositos SET saldo = saldo + ? WHERE articulo = ? AND deposito = ?",
                            new Object[]{signo * renglon.Cantidad, articulo, depositos[d]});
                    // articulos.saldo is the seller's own depot, the stock the screen shows.
                    if (depositos[d] == MainScreen.miVendedor.deposito) {
                        BasedeDatos.execSQL("UPDATE articulos SET saldo = saldo + ? WHERE codigo = ?", new Object[]{signo * renglon.Cantidad, articulo});
                    }
                }
                for (HashMap<String, Object> item : renglon.listaLotes) {
                    LoteClass lote = (LoteClass) item.get("lote");
                    PalletClass pallet = (PalletClass) item.get("pallet");
                    BasedeDatos.execSQL("INSERT INTO movstocklotes (empresa, correlativo, serie, numero, renglon, lote, pallet, cantidad) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{Empresa, documento.codigo, documento.serie, numero, i + 1, lote.get_codigo(), pallet.get_codigo(), pallet.get_cantidadAVender()});
                    for (int d = 0; d < 2; d++) {
                        double signo = d == 0 ? -1 : 1;
                        if (depositos[d] == 0) continue;
                        BasedeDatos.execSQL("INSERT INTO lotes (articulo, codigo, pallet, deposito, saldo) SELECT ?, ?, ?, ?, 0 WHERE NOT EXISTS (SELECT 1 FROM lotes WHERE articulo = ? AND codigo = ? AND pallet = ? AND deposito = ?)",
                                new Object[]{articulo, lote.get_codigo(), pallet.get_codigo(), depositos[d], articulo, lote.get_codigo(), pallet.get_codigo(), depositos[d]});
                        BasedeDatos.execSQL("UPDATE lotes SET saldo = saldo + ? WHERE articulo = ? AND codigo = ? AND pallet = ? AND deposito = ?",
                                new Object[]{signo * pallet.get_cantidadAVender(), articulo, lote.get_codigo(), pallet.get_codigo(), depositos[d]});
                    }
                }
            }
            BasedeDatos.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            Respuesta = "No se pudo guardar el documento: " + ex.getMessage();
            return false;
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /** The depot the document takes from and the one it puts into; 0 is none. */
    private int[] depositos(String codigoDocumento) {
        if (dobleStock == 1) return new int[]{Origen, Destino};
        int stock = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumento(codigoDocumento).stock;
        int deposito = MainScreen.miVendedor.deposito;
        return new int[]{stock == 2 ? deposito : 0, stock == 1 ? deposito : 0};
    }
}
