/*
 * Items of the sync panel and the shared map of them. Subclasses build items, by cargarDocumentos
 * for document tables or by their own query. agregarSetearElementoSincroLista replaces the map's
 * contents, keyed by clave, and Notificar tells the registered callback to redraw. Dates are read
 * with leerFecha, and the sync state sets each item's color.
 */
package com.renrafen.app.altocontrolmovil.SincroControl;

import android.database.Cursor;
import android.graphics.Color;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * One item of the sync panel (a document, client or cheque) with its state, and the shared list
 * of items the panel shows.
 */
public abstract class InfoSincroBase {

    /**
     * Keyed by clave, so of two items with the same key only the last one put stays.
     */
    private static final Map<String, InfoSincroBase> listaElementosSincro = new ConcurrentHashMap<>();
    public static INotificarSincro callback;

    protected String clave;
    protected String descripcion;
    protected DocumentoClass.EstadoSincro estadoSincro = DocumentoClass.EstadoSincro.SinDescargar;
    protected Date fechaElemento;
    protected Date fechaUltimoIntento;

    public static Map<String, InfoSincroBase> getListaElementosSincro() {
        return listaElementosSincro;
    }

    /**
     * The list becomes the items given, each under its key.
     */
    public static void agregarSetearElementoSincroLista(ArrayList<InfoSincroBase> elementos) {
        listaElementosSincro.clear();
        for (InfoSincroBase elemento : elementos) {
            // The map is cleared first, so items missing from the new list disappear from the
            // panel.
            listaElementosSincro.put(elemento.clave, elemento);
        }
    }

    public static void Notificar() {
        // The callback is read once into a local, so clearing it between the null check and the
        // call does no harm.
        INotificarSincro notificar = callback;
        if (notificar != null) notificar.Notificar();
    }

    /**
     * "(hace 1 dia , 2 horas y 5 minutos)"; "" without a date.
     */
    public static String textoDiferencia(Date fecha) {
        if (fecha == null) return "";
        // A date in the future counts as 0. Example: 93,900,000 ms gives 1 day, 26 % 24 = 2 hours
        // and 1565 % 60 = 5 minutes, which is the text above. With no days and no hours only the
        // minutes show, as in "(hace 0 minutos)".
        long diferencia = Math.max(0, new Date().getTime() - fecha.getTime());
        long dias = TimeUnit.MILLISECONDS.toDays(diferencia);
        long horas = TimeUnit.MILLISECONDS.toHours(diferencia) % 24;
        long minutos = TimeUnit.MILLISECONDS.toMinutes(diferencia) % 60;
        return "(hace " + (dias > 0 ? dias + " dia" + (dias == 1 ? "" : "s") + " , " : "")
                + (horas > 0 ? horas + " hora" + (horas == 1 ? "" : "s") + " y " : "")
                + minutos + " minuto" + (minutos == 1 ? "" : "s") + ")";
    }

    /**
     * A date of the phone, "dd/MM/yyyy HH:mm:ss" or "dd/MM/yyyy"; null when there is none.
     */
    protected static Date leerFecha(String texto) {
        if (texto == null) return null;
        // The longer pattern is tried first because parse accepts a leading match: with the
        // date-only pattern first, a full timestamp would lose its time.
        for (String formato : new String[]{"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"}) {
            try {
                return new SimpleDateFormat(formato).parse(texto.trim());
            } catch (ParseException ignorada) {
            }
        }
        return null;
    }

    /**
     * Adds an item per document of the tables given (those DocumentoClass sends), with the state
     * and last attempt of its row in documentossincronizados.
     */
    protected static <T extends InfoSincroBase> ArrayList<T> cargarDocumentos(Supplier<T> nuevo, String nombre, String... tablas) {
        ArrayList<T> elementos = new ArrayList<>();
        // Each source row gives the table name in [0], the row filter in [2] and the four key
        // expressions in [3] to [6]. The table's index in tablas picks its label from the
        // comma-separated nombre, so both must list tables in the same order.
        for (String[] fuente : DocumentoClass.FUENTES) {
            int tabla = Arrays.asList(tablas).indexOf(fuente[0]);
            if (tabla < 0) continue;
            // IFNULL turns missing key parts into '', both for the join and for the key text.
            String k0 = "IFNULL(" + fuente[3] + ", '')", k1 = "IFNULL(" + fuente[4] + ", '')", k2 = "IFNULL(" + fuente[5] + ", '')", k3 = "IFNULL(" + fuente[6] + ", '')";
            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT t.*, " + k0 + ", " + k1 + ", " + k2 + ", " + k3
                    + ", ds.estado, ds.fechaintento FROM " + fuente[0] + " t LEFT JOIN documentossincronizados ds ON ds.empresa = " + k0
                    + " AND ds.correlativo = " + k1 + " AND ds.serie = " + k2 + " AND ds.numero = " + k3
                    + (fuente[0].equals("facturas") ? " AND ds.emitido = t.emitido" : "") + " WHERE " + fuente[2], null);
            // t.* comes first, so the last six columns (the four keys, estado and fechaintento)
            // are found by counting back from the end, whatever the table's width.
            int k = cursor.getColumnCount() - 6;
            while (cursor.moveToNext()) {
                T elemento = nuevo.get();
                // The key has the form table|k0|k1|k2|k3.
                elemento.clave = fuente[0] + "|" + cursor.getString(k) + "|" + cursor.getString(k + 1) + "|" + cursor.getString(k + 2) + "|" + cursor.getString(k + 3);
                // Visits show only the number; other tables add correlativo and serie, and any
                // table with a cliente column adds the client.
                elemento.descripcion = nombre.split(",")[tabla] + " " + (fuente[0].equals("visitas") ? "" : cursor.getString(k + 1) + " " + cursor.getString(k + 2) + "-")
                        + cursor.getString(k + 3) + (cursor.getColumnIndex("cliente") >= 0 ? " - cliente " + cursor.getString(cursor.getColumnIndex("cliente")) : "");
                // A document with no row in documentossincronizados gives deEstado a null estado.
                elemento.estadoSincro = DocumentoClass.EstadoSincro.deEstado(cursor.isNull(k + 4) ? null : cursor.getInt(k + 4));
                elemento.fechaUltimoIntento = leerFecha(cursor.getString(k + 5));
                // Only tables with a fecha column get the item's own date.
                elemento.fechaElemento = cursor.getColumnIndex("fecha") >= 0 ? leerFecha(cursor.getString(cursor.getColumnIndex("fecha"))) : null;
                elementos.add(elemento);
            }
            cursor.close();
        }
        return elementos;
    }

    public DocumentoClass.EstadoSincro getEstadoSincro() {
        return estadoSincro;
    }

    public int getColor() {
        // Green for synced, orange for uploaded, red for not existing, and grey for every other
        // state, including the default SinDescargar.
        switch (estadoSincro) {
            case Sincronizado:
                return Color.rgb(0, 128, 0);
            case Subido:
                return Color.rgb(230, 120, 0);
            case NoExiste:
                return Color.RED;
            default:
                return Color.GRAY;
        }
    }

    public String getDescripcion() {
        return descripcion;
    }

    /**
     * The item's own date, or its last attempt, so that the panel can order by it.
     */
    public Date getFechaElemento() {
        if (fechaElemento != null) return fechaElemento;
        // Falls back to the last attempt, then to the epoch, so ordering never meets a null.
        return fechaUltimoIntento != null ? fechaUltimoIntento : new Date(0);
    }

    public Date getFechaUltimoIntento() {
        return fechaUltimoIntento;
    }

    public String fechaFormateada() {
        // Items never attempted show "-".
        return fechaUltimoIntento == null ? "-" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(fechaUltimoIntento);
    }
}
