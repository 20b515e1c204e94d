/*
 * Holds shared values: the database file path that backups copy, a variant label and a backup
 * database name.
 */
package com.renrafen.app.altocontrolmovil;

public class Constantes {
    public static String ubicacionBase="/data/data/com.renrafen.app.altocontrolmovil/databases/DbAltoControl10";
    public static final String version = "Movil";
    public static final String NombreBaseSQLRespaldo="LogicoOld";
}
