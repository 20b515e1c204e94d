/*
 * Downloads a load package from the server and applies it to the device, either as a full SQLite
 * database copy or as a stock XML file that is then loaded into a WizardXML. A single shared
 * instance keeps the progress state, and it can run the work on a background thread or on the
 * caller's thread. ProcesoRecepcionCarga runs the steps in order: session login, optional
 * document-sync check, package download, then processing. Each step clears the control fields
 * first and reports failure by leaving a message in RespuestaBajadaPaqueteCarga. The caller checks
 * that field after each step and stops at the first non-empty one, so callers read the outcome
 * from that field rather than from return values.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.NodeList;

public class RecepcionCarga {

    /**
     * Lazily created by getInstancia; the constructor is private, so every caller shares this one
     * object and its state.
     */
    private static RecepcionCarga Instancia = null;
    /**
     * Background thread of the latest async download; only the async start method sets it, and
     * TareaAsyncTrabajando uses it to refuse overlapping downloads.
     */
    private Thread TareaDescargaAsync = null;

    //Control Actualizacion
    public boolean ActualizarMovil;
    /**
     * Value of the VersionPcActualizaMovil attribute read from the stock package, or the fallback
     * set when reading it throws; passed to ControlVersionMovil.
     */
    public String UltimaVersionActualizaMovil;
    /**
     * First three dot-separated parts of the package's Version attribute concatenated with a
     * trailing 0, e.g. "3.7.2" gives 3720; compared in ControlVersionMovil with the app version
     * built the same way.
     */
    public int NumeroVersionCarga;

    /**
     * Empty means no problem so far; any text is an error or stop reason, and
     * TengoRespuestaControlEjecucion treats non-empty as "stop".
     */
    public String RespuestaBajadaPaqueteCarga;
    public boolean ProcesandoBaseEnRecepcionCarga;

    //Wizards XML
    WizardXML XMLWiz;
    //Linea de comandos
    public LineaComandosCargaDescarga LineaComandos;

    /**
     * Resets the control fields so RespuestaBajadaPaqueteCarga starts empty, which
     * TengoRespuestaControlEjecucion needs to avoid a null dereference.
     */
    private RecepcionCarga() {
        RestablecerVariablesControl();
        ProcesandoBaseEnRecepcionCarga = false;
        XMLWiz = null;
        LineaComandos = null;
    }

    /**
     * synchronized so two threads calling at once cannot each build their own instance.
     */
    public static synchronized RecepcionCarga getInstancia() {
        if (Instancia == null)
            Instancia = new RecepcionCarga();

        return Instancia;
    }

    /**
     * synchronized, as the sync form is, so a download starts only when no other one runs; a
     * busy call leaves the running one's state as it is.
     */
    public synchronized void InciarProcesoDescargaPaqueteCargaAsync(final boolean cargacompleta, final boolean ControlDocumentosSincronizadosEnBlueHost,final  Context contexto) {
        try {
            // A still-alive thread from an earlier async call blocks a new one; the message is
            // left for the caller to read instead of throwing.
            if (TareaAsyncTrabajando()) {
                RespuestaBajadaPaqueteCarga = "En este momento móvil ya se encuentra realizando una descarga, intente más tarde";
                return;
            }
            // Clears the previous run's message before starting, so a caller polling
            // RespuestaBajadaPaqueteCarga does not mistake an old error for a result of this run.
            RestablecerVariablesControl();

            // The lambda captures the final parameters; the start call returns at once, so the
            // caller must use TareaAsyncTrabajando or EsperarProcesoTermine to know when the
            // fields hold the final result.
            TareaDescargaAsync = new Thread(() -> ProcesoRecepcionCarga(cargacompleta,ControlDocumentosSincronizadosEnBlueHost, contexto));
            TareaDescargaAsync.start();

        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al iniciar descarga del paquete de carga: " + ex.getMessage();
        }
    }

    public synchronized void InciarProcesoDescargaPaqueteCargaSync(final boolean cargacompleta, final boolean ControlDocumentosSincronizadosEnBlueHost,final  Context contexto) {
        try {
            if (TareaAsyncTrabajando()) {
                RespuestaBajadaPaqueteCarga = "En este momento móvil ya se encuentra realizando una descarga, intente más tarde";
                return;
            }
            RestablecerVariablesControl();
            // This runs on the calling thread and never sets TareaDescargaAsync; holding this
            // object's lock keeps an async download from starting until it ends.
            ProcesoRecepcionCarga(cargacompleta,ControlDocumentosSincronizadosEnBlueHost, contexto);
        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al iniciar descarga del paquete de carga: " + ex.getMessage();
        }
    }

    /**
     * Catches any exception from the steps into RespuestaBajadaPaqueteCarga, so neither start
     * method sees an exception from the work itself.
     */
    private void ProcesoRecepcionCarga(boolean cargacompleta, boolean ControlDocumentosSincronizadosEnBlueHost, Context contexto) {
        try {
            /* *****************************************************************************
             SESSION
             ***************************************************************************** */
            LineaComandos = IniciarSessionBlueHostDescargaPaquete(contexto);
            // This check must follow each step directly, because the next step begins with
            // RestablecerVariablesControl and would wipe the message.
            if (TengoRespuestaControlEjecucion())
                return;
            /* fin *************************************************************************/

            /* *****************************************************************************
             * CONTROL DOCUMENTOS
             ***************************************************************************** */
            if (ControlDocumentosSincronizadosEnBlueHost) {
                // Assigning the return value works because ControlDocumentosBlueHost returns an
                // empty string when all documents are synchronized, which lets execution continue.
                RespuestaBajadaPaqueteCarga = ControlDocumentosBlueHost(LineaComandos, contexto);
                if (TengoRespuestaControlEjecucion()) {
                    return;
                }
            }
            /* fin *************************************************************************/

            /* *****************************************************************************
            DESCARGA PAQUETE
            ***************************************************************************** */
            Resultado RespuestaBajadaCarga = DescargaPaqueteCargaBlueHost(cargacompleta,LineaComandos);
            // Stopping here also guarantees RespuestaBajadaCarga is non-null below, since a null
            // result always sets a message.
            if (TengoRespuestaControlEjecucion())
                return;
            /* fin *************************************************************************/

            //Procesar carga
            if(cargacompleta)
                procesarCargaABase(RespuestaBajadaCarga);
            else {
                // The Boolean result is ignored; a failure inside is seen only through the message
                // checked next.
                procesarCargaStock(RespuestaBajadaCarga);
                if(TengoRespuestaControlEjecucion())
                    return;
                // Runs only on the stock path and only after the XML file was written, because it
                // reads that file from external storage.
                LevantarPaqueteCargaWizardXML();
            }

        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al descarga paquete de carga desde el servidor: " + ex.getMessage();
        }
        finally {
            Log.d("Carga","TERMINA PROCESO BAJADA DE CARGA DESDE BLUE HOST" + MainScreen.FormatoFecha.format(new Date()));
        }
    }

    /**
     * Always returns the command line object, even when login failed; failure is signalled only by
     * the message, which the caller checks before using it.
     */
    private LineaComandosCargaDescarga IniciarSessionBlueHostDescargaPaquete(final  Context contexto) {
        Resultado resultadoLogueoMovil = new Resultado();
        LineaComandosCargaDescarga linea=new LineaComandosCargaDescarga();
        try
        {
            // The reset is needed because the async and sync starters already reset, but
            // ProcesoRecepcionCarga does not, and this step must begin with an empty message.
            RestablecerVariablesControl();
            resultadoLogueoMovil = linea.IniciarSesion(MainScreen.s_user, MainScreen.s_pass, MainScreen.ingresarWsManual,
                    MainScreen.WsDesdePc, MainScreen.WsFijo,contexto);
            if (!resultadoLogueoMovil.StatusBoolean) {
                RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema la iniciar session con el servidor: " + resultadoLogueoMovil.Detalle;
            }

            Log.d("Carga","TERMINA DE INICIAR SESION CON BLUE HOST" + MainScreen.FormatoFecha.format(new Date()));
        }catch(Exception e){
            RespuestaBajadaPaqueteCarga=e.getMessage();
        }
        // The caller stores this in the public LineaComandos, so the session stays reachable after
        // the download ends.
        return linea;
    }

    /**
     * Returns an empty string when ExistenDocumentosBlueHost reports true, a message when it
     * reports false, or an error text if it throws; it does not touch the instance fields.
     */
    public String ControlDocumentosBlueHost(LineaComandosCargaDescarga linea, Context contexto) {
        String ControlDocumentosBH = "";
        try {
            //Consulto si hay documentos no sincronizados
            Boolean ControlBlueHost = DocumentoClass.ExistenDocumentosBlueHost(contexto, linea);

            if (!ControlBlueHost) {
                ControlDocumentosBH = "Hay documentos que no están sincronizados en Blue Host";
            }
        } catch (Exception ex) {
            ControlDocumentosBH = "Ocurrió el siguiente problema al verificar si los documentos se encuentran sincronizados al servidor: " + ex.getMessage();
        }

        return ControlDocumentosBH;
    }

    /**
     * Returns null on failure; in that case RespuestaBajadaPaqueteCarga always holds a reason.
     */
    private Resultado DescargaPaqueteCargaBlueHost(Boolean cargaCompleta,LineaComandosCargaDescarga linea) {
        Resultado resultadoDescarga = null;
        try {
            RestablecerVariablesControl();

            // The full request returns a compressed database, the stock request a compressed XML;
            // both carry it in the CargaXML attribute read later.
            if(cargaCompleta)
                resultadoDescarga = linea.obtenerPaqueteCargaVersionConId(MainScreen.s_vend);
            else
                resultadoDescarga = linea.obtenerPaqueteCargaStockVersionConId(MainScreen.s_vend);

            if (resultadoDescarga == null) {
                RespuestaBajadaPaqueteCarga = "La recepción de la carga desde el servidor no arrojo ningún resultado";
            }
        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al obtener el paquete de la carga desde Blue Host: " + ex.getMessage();
        }
        return resultadoDescarga;
    }

    /**
     * Stock path: unpacks the XML, checks whether the app must be updated, and only then saves the
     * XML to PaqueteCargaCOMP.xml under the renrafen folder of external storage.
     */
    private Boolean procesarCargaStock(Resultado resultadoDescarga) {
        Boolean RespuestaDescargaPaquete = false;
        try {

            RestablecerVariablesControl();

            Log.d("Carga","COMIENZA FUNCION DE OBTENER CARGA" + MainScreen.FormatoFecha.format(new Date()));
            String rutaPaqueteComprimido = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/" + "renrafen";
            File Ffichero = new File(rutaPaqueteComprimido + "/" + "PaqueteCargaCOMP.xml");

            // Deleting first makes the final exists check reflect only this run's write; an early
            // return below leaves no stale package behind.
            if (Ffichero.exists()) {
                Ffichero.delete();
            }
            Log.d("Carga","TERMINA CONTROL DE SI EXISTE EL ARCHIVO DE LA CARGA Y EN ESE CASO LO ELIMINA" + MainScreen.FormatoFecha.format(new Date()));


            //Obtengo el XML comprimido de la carga
            String paqueteXMLComprimido = resultadoDescarga.ObtenerAtributo("CargaXML");

            // An empty CargaXML attribute means the server had nothing to deliver, which is
            // reported as a stop rather than an error.
            if (paqueteXMLComprimido.length() == 0) {
                RespuestaBajadaPaqueteCarga = "No hay cargas para obtener";
                return RespuestaDescargaPaquete;
            }

            //guardo el número de la versión de la carga
            String VersionCarga = resultadoDescarga.ObtenerAtributo("Version");
            String[] partes = VersionCarga.split("\\.");
            String subRevision = "0";
            // With Version "3.10.2" the parts concatenate to "31020" and parse to 31020; fewer
            // than three parts throw an index error, which the outer catch turns into a message.
            NumeroVersionCarga = Integer.parseInt(partes[0] + partes[1] + partes[2] + subRevision);

            WizardXML wiz = new WizardXML();
            String contenidoDescomprimido = wiz.DescomprimirXML(paqueteXMLComprimido);

            NodeList param = WizardXML.stringToDom(contenidoDescomprimido)
                    .getElementsByTagName("Parametros");

            // The inner catch keeps a missing attribute from failing the whole download:
            // getNamedItem returns null for an absent attribute, the getNodeValue call throws, and
            // the fallback version is used.
            try {
                if (param.getLength() > 0) {
                    if (param.item(0).hasAttributes()) {
                        UltimaVersionActualizaMovil = param.item(0).getAttributes().getNamedItem("VersionPcActualizaMovil").getNodeValue();
                    }
                }
            } catch (Exception e) {
                UltimaVersionActualizaMovil = "3.7.2.0";
            }

            ControlVersionMovil(UltimaVersionActualizaMovil);

            // Returning here leaves the XML unwritten, so an outdated app never loads a package it
            // should not process.
            if (ActualizarMovil) {
                RespuestaBajadaPaqueteCarga = "Se debe actualizar la versión de lógico móvil";
                return RespuestaDescargaPaquete;
            }

            ManejoXml manejoXml = new ManejoXml();
            manejoXml.writeToFile(rutaPaqueteComprimido, contenidoDescomprimido, "PaqueteCargaCOMP.xml");

            Log.d("Carga","TERMINA DE ESCRIBIR EL PAQUETE DE CARGA EN MEMORIA EN EL ARCHIVO XML" + MainScreen.FormatoFecha.format(new Date()));

            Log.d("Carga","TERMINA DE CARGAR FICHERO YA CON LA CARGA NUEVA" + MainScreen.FormatoFecha.format(new Date()));

            // ManejoXml.writeToFile reports nothing back here, so checking for the file is the
            // only sign that the write took place.
            RespuestaDescargaPaquete = Ffichero.exists();
            if (!RespuestaDescargaPaquete) {
                RespuestaBajadaPaqueteCarga = "No se encontró archivo de carga en el dispositivo móvil";
            }

        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al descargar paquete de carga del servidor: " + ex.getMessage();
        }
        return RespuestaDescargaPaquete;
    }

    /**
     * Full path: decodes the package into the database copy file; unlike the stock path it sets
     * NumeroVersionCarga but does not call ControlVersionMovil.
     */
    private boolean procesarCargaABase(Resultado resultadoDescarga){
        Boolean RespuestaDescargaPaquete = false;

        try {

            RestablecerVariablesControl();

            Log.d("Carga","COMIENZA FUNCION DE OBTENER CARGA" + MainScreen.FormatoFecha.format(new Date()));
            String RutaDirectorioRenraFen = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/" + "renrafen";
            File directorioAC = new File(RutaDirectorioRenraFen);

            // Ensures the renrafen folder on external storage exists; the database itself is
            // written under LocalDataBaseHelper.DB_PATH.
            if(!directorioAC.exists())
                directorioAC.mkdirs();

            //Obtengo la base de datos comprimida de la carga
            String paqueteBaseDatosComprimida = resultadoDescarga.ObtenerAtributo("CargaXML");

            if (paqueteBaseDatosComprimida.length() == 0) {
                RespuestaBajadaPaqueteCarga = "No hay cargas para obtener";
                return RespuestaDescargaPaquete;
            }

            //guardo el número de la versión de la carga
            String VersionCarga = resultadoDescarga.ObtenerAtributo("Version");
            String[] partes = VersionCarga.split("\\.");
            String subRevision = "0";
            NumeroVersionCarga = Integer.parseInt(partes[0] + partes[1] + partes[2] + subRevision);

            // An empty reply means success; any text is prefixed and left in
            // RespuestaBajadaPaqueteCarga for the caller.
            String RespuestaGuardadoDB = DescomprimirYGuardarDBSQLLiteCarga(paqueteBaseDatosComprimida);
            if(!RespuestaGuardadoDB.isEmpty())
                RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema realizando la recepción de la carga: " + RespuestaGuardadoDB;
        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al descargar paquete de carga del servidor: " + ex.getMessage();
        }
        return RespuestaDescargaPaquete;
    }

    /**
     * Sets ActualizarMovil only when the app's three-part number differs from NumeroVersionCarga,
     * so it must run after NumeroVersionCarga is set; otherwise the value from the last reset
     * stays.
     */
    public void ControlVersionMovil(String VersionPcActualizaMovilParametros) {
        String[] partesUltVer = VersionPcActualizaMovilParametros.split("\\.");
        String[] partesMovil = MainScreen.versionName.split("\\.");
        String subRevisionMovil = "0";
        int nroVersionMovil = Integer.parseInt(partesMovil[0] + partesMovil[1] + partesMovil[2] + subRevisionMovil);

        //Solo cuando la versión del móvil difiere de la versión de la carga
        if(nroVersionMovil != NumeroVersionCarga) {

            int versionPrincipal = Integer.parseInt(partesMovil[0]);
            int subVersionPrincipal = Integer.parseInt(partesMovil[1]);
            int revisionPrincipal = Integer.parseInt(partesMovil[2]);
            int cantidadRevisionPrincipal = Integer.parseInt(partesMovil[3]);

            int versionActualizaPrincipal = Integer.parseInt(partesUltVer[0]);
            int subVersionActualizaPrincipal = Integer.parseInt(partesUltVer[1]);
            int revisionActualizaPrincipal = Integer.parseInt(partesUltVer[2]);
            int cantidadRevisionActualizaPrincipal = Integer.parseInt(partesUltVer[3]);

            ActualizarMovil = ((versionPrincipal < versionActualizaPrincipal)
                    || ((versionPrincipal == versionActualizaPrincipal) && (subVersionPrincipal < subVersionActualizaPrincipal))
                    || ((versionPrincipal == versionActualizaPrincipal) && (subVersionPrincipal == subVersionActualizaPrincipal) && (revisionPrincipal < revisionActualizaPrincipal))
                    || ((versionPrincipal == versionActualizaPrincipal) && (subVersionPrincipal == subVersionActualizaPrincipal) && (revisionPrincipal == revisionActualizaPrincipal) && (cantidadRevisionPrincipal < cantidadRevisionActualizaPrincipal)));
        }
    }

    /**
     * Same decode-and-unzip as DescomprimirYGuardarDBSQLLiteCarga, but it first closes the
     * database copy through getDB, uses an 8192-byte buffer, catches every exception type and
     * reports close errors too.
     */
    private static String DescomprimirYGuardarDBSQLLiteCarga1(String TextoBase64) {
        String Respuesta = "";
        byte[] gzipBuff = null;
        ByteArrayInputStream memstream = null;
        GZIPInputStream gzin = null;
        int size;
        FileOutputStream fileOutputStream = null;

        try {
            // Closing the open copy before overwriting its file keeps an open connection from
            // holding the old file while new bytes are written.
            getDB.getInstance().CloseDBCopia();

            String RutaDBSQLLIteCopia = LocalDataBaseHelper.DB_PATH + "DbRenraFenCopia";

            gzipBuff = Base64.decode(TextoBase64, Base64.DEFAULT);

            memstream = new ByteArrayInputStream(gzipBuff);
            gzin = new GZIPInputStream(memstream);

            byte[] tempBuffer = new byte[8192];

            fileOutputStream = new FileOutputStream(RutaDBSQLLIteCopia);
            while ((size = gzin.read(tempBuffer, 0, tempBuffer.length)) != -1)
                fileOutputStream.write(tempBuffer, 0, size);

            File fileDB = new File(RutaDBSQLLIteCopia);
            if (!fileDB.exists())
                Respuesta = "No fue posible guardar la base de datos de la carga";

        } catch (Exception e) {
            Respuesta = e.getMessage();
        } finally {
            //cerrar flujos
            try {
                if (memstream != null)
                    memstream.close();
                if (gzin != null)
                    gzin.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception ex) {
                // An error on close replaces any earlier message, including an empty success
                // reply.
                Respuesta = ex.getMessage();
            }
        }
        return Respuesta;
    }

    /**
     * Decodes Base64, gunzips, and overwrites DbRenraFenCopia under DB_PATH. It returns an
     * empty string on success or an error message. Only IOException is caught here; any other
     * exception reaches the caller's catch. Errors while closing the streams are ignored.
     */
    private static String DescomprimirYGuardarDBSQLLiteCarga(String TextoBase64) {
        String Respuesta = "";
        InputStream IStram = null;
        GZIPInputStream gzin = null;
        FileOutputStream fileOutputStream = null;
        int len;
        try {
            String RutaDBSQLLIteCopia = LocalDataBaseHelper.DB_PATH + "DbRenraFenCopia";

            byte[] data = Base64.decode(TextoBase64, Base64.DEFAULT);
            IStram = new ByteArrayInputStream(data);
            gzin = new GZIPInputStream(IStram);
            fileOutputStream = new FileOutputStream(RutaDBSQLLIteCopia);

            byte[] buffer = new byte[1024];
            while ((len = gzin.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            File fileDB = new File(RutaDBSQLLIteCopia);
            if (!fileDB.exists())
                Respuesta = "No fue posible guardar la base de datos de la carga";
        } catch (IOException e) {
            Respuesta = e.getMessage();
        } finally {
            try {
                if (IStram != null)
                    IStram.close();
                if (gzin != null)
                    gzin.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception ex) {
            }
        }
        return Respuesta;
    }

    /**
     * False when no async download was ever started, after EliminarTareaAsync, or once the thread
     * has finished; a sync download never counts as running.
     */
    public boolean TareaAsyncTrabajando() {
        return (TareaDescargaAsync != null && TareaDescargaAsync.isAlive());
    }

    /**
     * Reads the PaqueteCargaCOMP.xml written by procesarCargaStock and builds the wizard from it,
     * recording any failure in RespuestaBajadaPaqueteCarga.
     */
    private void LevantarPaqueteCargaWizardXML() {
        try {
            RestablecerVariablesControl();

            String RutaPaqueteCarga = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/PaqueteCargaCOMP.xml";

            Log.d("Carga","PREVIO A LEVANTAR EL ARCHIVO DE LA CARGA" + MainScreen.FormatoFecha.format(new Date()));

            //Se carga el archivo xml
            File file = new File(RutaPaqueteCarga);
            FileInputStream filainpunt = null;
            try {
                filainpunt = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // A missing file only prints the stack trace above, so this null check is what turns
            // it into a message.
            if (filainpunt == null) {
                RespuestaBajadaPaqueteCarga = "Problemas al leer SD";
            } else {
                // Created once and kept in XMLWiz, so later stock downloads reuse the same
                // WizardXML object.
                if (XMLWiz == null)
                    XMLWiz = new WizardXML();
                XMLWiz.crearWizCompleto(filainpunt);

            }
            Log.d("Carga","POSTERIOR A LEVANTAR EL ARCHIVO DE LA CARGA" + MainScreen.FormatoFecha.format(new Date()));
        } catch (Exception ex) {
            RespuestaBajadaPaqueteCarga = "Ocurrió el siguiente problema al cargar paquete de recepción de carga : " + ex.getMessage();
        }

    }

    /**
     * Blocks the caller until the async thread ends; with no thread started it returns at once,
     * and after a sync download nothing is waited for.
     */
    public void EsperarProcesoTermine() {
        try {
            if (TareaDescargaAsync != null) {
                TareaDescargaAsync.join();
            }

            Log.d("Carga","POSTERIOR A PAUSA CUANDO TERMINA EL PROCESO" + MainScreen.FormatoFecha.format(new Date()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read by the caller after a download ends to know whether RespuestaBajadaPaqueteCarga holds a
     * reason to stop; it assumes the field is never null.
     */
    public boolean TengoRespuestaControlEjecucion() {
        return (!RespuestaBajadaPaqueteCarga.isEmpty());
    }

    /**
     * Called at the start of each step, so only the latest step's message and version flags
     * survive.
     */
    private void RestablecerVariablesControl() {
        ActualizarMovil = false;
        UltimaVersionActualizaMovil = "";
        RespuestaBajadaPaqueteCarga = "";
    }

    /**
     * Only drops the reference and does not stop a running thread; TareaAsyncTrabajando then
     * reports false, so a new download can start.
     */
    public void EliminarTareaAsync() {
        try {
            TareaDescargaAsync = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
