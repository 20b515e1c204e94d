package com.renrafen.app.altocontrolmovil.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrafen.app.altocontrolmovil.LocalDataBaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class getDBTest {

    @Test
    public void laCargaRecibidaEnLaCopiaReemplazaLaBaseOriginal() {
        getDB db = getDB.getInstance();
        assertTrue(db.initDBCopia().startsWith("No se puede realizar copia"));
        new File(Environment.getExternalStorageDirectory(), "renrafen").mkdirs();
        db.getAndroidApp().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (1, 'Centro')");
        db.ModoMovil = true;
        try {
            assertEquals("", db.initDBCopia());
            assertEquals("1", db.doScalarBaseCopia("SELECT COUNT(*) FROM rutas"));
            db.getAndroidAppRecepcionCarga().execSQL("INSERT INTO rutas(codigo, descripcion) VALUES (2, 'Cordón')");
            assertEquals("1", db.doScalar("SELECT COUNT(*) FROM rutas"));

            assertEquals("", db.RemplazoBaseOriginalPorCopia());
            assertEquals("2", getDB.getInstance().doScalar("SELECT COUNT(*) FROM rutas"));
            assertFalse(new File(LocalDataBaseHelper.DB_PATH + "DbRenraFenCopia").exists());
            assertTrue(new File(Environment.getExternalStorageDirectory(), "renrafen/LogicoOld.db").exists());
        } finally {
            db.ModoMovil = false;
        }
    }
}
