/*
 * Wraps SQLiteOpenHelper at schema version 1. createDataBase and openDataBase both just call
 * getWritableDatabase. That call runs onCreate only when the file is new, and onCreate splits the
 * schema script into statements and executes them one by one. Each constructor also publishes the
 * database folder in DB_PATH and the full file path in Constantes.ubicacionBase for other code.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's SQLite database (DbAltoControl10, or the name given) in the database folder of
 * the running context. A new file gets every table from res/raw/esquema.sql.
 */
public class LocalDataBaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "DbAltoControl10";
    public static String DB_PATH = "/data/data/com.renrafen.app.altocontrolmovil/databases/";
    private final Context contexto;

    public LocalDataBaseHelper(Context context) {
        this(context, DB_NAME);
    }

    public LocalDataBaseHelper(Context context, String nombreBase) {
        // SQLiteOpenHelper calls onUpgrade only when this number is above the version stored in
        // the file.
        super(context, nombreBase, null, 1);
        this.contexto = context;
        // Resolved from the running context, so it replaces the default folder written above; the
        // path is built from DB_NAME even when nombreBase differs.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        Constantes.ubicacionBase = DB_PATH + DB_NAME;
    }

    //Crea la base de datos si no existe
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    //Abre la base de datos
    public void openDataBase() throws SQLException {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader lector = new BufferedReader(new InputStreamReader(
                contexto.getResources().openRawResource(R.raw.esquema), "UTF-8"))) {
            StringBuilder sentencia = new StringBuilder();
            String linea;
            while ((linea = lector.readLine()) != null) {
                // Only whole lines starting with "--" are dropped; a comment after SQL on the same
                // line is kept in the statement.
                if (linea.trim().startsWith("--")) continue;
                sentencia.append(linea).append('\n');
                // A statement may span lines and ends only at a line ending in ";"; text after the
                // last such line is never executed.
                if (linea.trim().endsWith(";")) {
                    db.execSQL(sentencia.toString());
                    sentencia.setLength(0);
                }
            }
        } catch (IOException e) {
            // Rethrown as the unchecked android SQLException because onCreate cannot throw
            // IOException; the error reaches the caller of getWritableDatabase.
            throw new SQLException("No se pudo leer el esquema de la base de datos: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
