/*
 * Writes a text as a UTF-8 file, creating any missing parent folders first.
 */
package com.renrafen.app.altocontrolmovil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class ManejoXml {

    /**
     * Writes the text to carpeta/nombreArchivo, creating the folder when it is missing.
     */
    public void writeToFile(String carpeta, String contenido, String nombreArchivo) throws IOException {
        File directorio = new File(carpeta);
        // The result is not checked; if the folder still cannot be created, opening the file below
        // throws an IOException.
        directorio.mkdirs();
        // Replaces an existing file, and the writer is closed even when writing fails.
        try (Writer escritor = new OutputStreamWriter(new FileOutputStream(new File(directorio, nombreArchivo)), StandardCharsets.UTF_8)) {
            escritor.write(contenido);
        }
    }
}
