/*
 * Downloads article images on a new thread. It asks the central for the seller's image list,
 * decodes each Base64 payload and writes it to a file in the images folder, replacing any file
 * with the same name.
 */
package com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the article images the central lists for the seller into
 * <external storage>/renrafen/imagenes, on its own thread.
 */
public class WorkerImagenes {

    static class ImagenesWS extends MensajeWS {
        List<Imagen> imagenes = new ArrayList<>();
    }

    /**
     * Each entry holds a file name and its content encoded as Base64.
     */
    static class Imagen {
        String nombre = "";
        String datos = "";
    }

    public static void IniciarWorker(Context contexto) {
        new Thread(() -> {
            ImagenesWS respuesta = MetodosRemotos.getInstancia().Pedir("imagenes", ImagenesWS.class, "vendedor", MainScreen.s_vend);
            File carpeta = new File(Environment.getExternalStorageDirectory(), "renrafen/imagenes");
            carpeta.mkdirs();
            for (Imagen imagen : respuesta.imagenes) {
                // getName keeps only the last part of the name, so every file lands directly in
                // carpeta. Each image has its own try, so a failed write is logged and the
                // remaining images are still written.
                try (FileOutputStream salida = new FileOutputStream(new File(carpeta, new File(imagen.nombre).getName()))) {
                    salida.write(Base64.decode(imagen.datos, Base64.DEFAULT));
                } catch (IOException ex) {
                    Log.e("Imagenes", "No se pudo guardar " + imagen.nombre, ex);
                }
            }
        }).start();
    }
}
