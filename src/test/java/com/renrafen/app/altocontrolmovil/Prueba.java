package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.nio.file.Files;

import stubs.ServidorCentral;

/**
 * Test helper: the central server stand-in with the sample data of stubs/datos, and the
 * settings that point the app at it as seller 10.
 */
public class Prueba {

    public static ServidorCentral servidor() throws Exception {
        ServidorCentral servidor = new ServidorCentral(new File("stubs/datos"),
                Files.createTempDirectory("recibidos").toFile());
        servidor.iniciar(0);
        return servidor;
    }

    public static void conectar(ServidorCentral servidor) {
        MainScreen.s_user = "vendedor10";
        MainScreen.s_pass = "clave10";
        MainScreen.s_vend = "10";
        MainScreen.ingresarWsManual = false;
        MainScreen.WsFijo = servidor.direccion();
    }

    /** Counts the sync panel's notices (InfoSincroBase.Notificar) from now on. */
    public static int[] avisosSincro() {
        int[] avisos = {0};
        InfoSincroBase.callback = () -> avisos[0]++;
        return avisos;
    }

    /** The rows of a query: columns joined by "|", rows by ";". */
    public static String consulta(String sql) {
        StringBuilder texto = new StringBuilder();
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                texto.append(i == 0 ? (cursor.isFirst() ? "" : ";") : "|").append(cursor.getString(i));
            }
        }
        cursor.close();
        return texto.toString();
    }
}
