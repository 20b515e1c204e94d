package com.renrafen.app.altocontrolmovil;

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
}
