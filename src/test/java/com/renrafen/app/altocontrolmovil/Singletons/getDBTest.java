/*
 * Checks getDB's database copy used when receiving a load. initDBCopia makes the copy, writes
 * through getAndroidAppRecepcionCarga go to the copy only, and RemplazoBaseOriginalPorCopia puts
 * the copy in place of the original. Each step reports failure as a message and success as an
 * empty string. ModoMovil is switched on for these steps and off again in finally.
 */
package com.renrafen.app.altocontrolmovil.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrafen.app.altocontrolmovil.LocalDataBaseHelper;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class getDBTest {

    @Test
    public void laCargaRecibidaEnLaCopiaReemplazaLaBaseOriginal() {
        getDB db = getDB.getInstance();
        // Fails while the renrafen folder on external storage does not exist; the folder is
        // created next.
        assertTrue(db.initDBCopia().startsWith("No se puede realizar copia"));
        new File(Environment.getExternalStorageDirectory(), "renrafen").mkdirs();
        db.getAndroidApp().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (1, 'Centro')");
        db.ModoMovil = true;
        try {
            assertEquals("", db.initDBCopia());
            // The copy starts with the original's single route.
            assertEquals("1", db.doScalarBaseCopia("SELECT COUNT(*) FROM rutas"));
            db.getAndroidAppRecepcionCarga().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (2, 'Cordón')");
            // The row added to the copy is not in the original, which still counts 1.
            assertEquals("1", db.doScalar("SELECT COUNT(*) FROM rutas"));

            assertEquals("", db.RemplazoBaseOriginalPorCopia());
            // After the swap the database has the copy's 2 routes, the copy file is gone, and the
            // old database is kept as LogicoOld.db.
            assertEquals("2", getDB.getInstance().doScalar("SELECT COUNT(*) FROM rutas"));
            assertFalse(new File(LocalDataBaseHelper.DB_PATH + "DbRenraFenCopia").exists());
            assertTrue(new File(Environment.getExternalStorageDirectory(), "renrafen/LogicoOld.db").exists());
        } finally {
            db.ModoMovil = false;
        }
    }

    @Test
    public void unaCopiaQueNoAbreOUnReemplazoQueNoRenombraSeInforman() throws Exception {
        getDB db = getDB.getInstance();
        File copia = new File(LocalDataBaseHelper.DB_PATH + "DbRenraFenCopia");
        File original = new File(LocalDataBaseHelper.DB_PATH + "DbAltoControl10");
        db.ModoMovil = true;
        MainScreen.usaWSAzureModoMovil = true;
        try {
            // A copy that can't be opened (here a folder in its place) is a failure, not success.
            new File(copia, "ocupado").mkdirs();
            assertTrue(db.initDBCopia().startsWith("Ocurrió el siguiente problema al copiar"));
            new File(copia, "ocupado").delete();
            // Both are removed so the next initDBCopia starts from a free path.
            copia.delete();

            // If the copy can't take the original's name, the copy and its data stay, and it is said.
            assertEquals("", db.initDBCopia());
            db.getAndroidAppRecepcionCarga().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (2, 'Cordón')");
            // The original is closed and deleted and a folder put at its path, so the copy cannot
            // be renamed onto it.
            db.getAndroidApp().close();
            Files.delete(original.toPath());
            new File(original, "ocupado").mkdirs();
            assertTrue(db.RemplazoBaseOriginalPorCopia().startsWith("Ocurrió el siguiente problema al actualizar"));
            // The failed swap leaves the copy as a file with its data.
            assertTrue(copia.isFile());
        } finally {
            db.ModoMovil = false;
            MainScreen.usaWSAzureModoMovil = false;
            // The folder must be emptied before it can be deleted.
            new File(original, "ocupado").delete();
            original.delete();
        }
    }
}
