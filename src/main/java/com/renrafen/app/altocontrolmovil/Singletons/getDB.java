package com.renrafen.app.altocontrolmovil.Singletons;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renrafen.app.altocontrolmovil.BaseClass;
import com.renrafen.app.altocontrolmovil.Constantes;
import com.renrafen.app.altocontrolmovil.LocalDataBaseHelper;
import com.renrafen.app.altocontrolmovil.MainScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Process-wide holder for the main SQLite connection and, in mobile mode, a second connection to a
 * working copy that receives a load before it replaces the main file.
 */
public class getDB {

    public boolean ModoMovil;
    private static getDB instance = null;
    private SQLiteDatabase AndroidApp;
    private LocalDataBaseHelper myDbHelper;
    private Context context;

    private SQLiteDatabase AndroidAppCopia;
    private LocalDataBaseHelper myDbHelperCopia;

    public SQLiteDatabase getAndroidApp() {
        return AndroidApp;
    }

    /**
     * In mobile mode this returns the copy connection, which stays null until initDBCopia has run.
     * Otherwise load reception writes straight into the main database.
     */
    public SQLiteDatabase getAndroidAppRecepcionCarga()
    {
        if(ModoMovil)
        {
            return  AndroidAppCopia;
        }
        else{
            return AndroidApp;
        }
    }

    public void setAndroidApp(SQLiteDatabase androidApp)
    {
        this.AndroidApp = androidApp;
    }

    /**
     * Synchronized so two threads cannot create two instances. It also reopens the main database
     * after the copy or replace steps closed it, but only once initDB has stored a context; before
     * that the connection comes back null.
     */
    public static synchronized getDB getInstance() {
        if (instance == null) {
            instance = new getDB();
        }
        if(instance.AndroidApp == null || !instance.AndroidApp.isOpen())
        {
            if(instance.context!=null)
                instance.initDB(instance.context);
        }
        return instance;
    }

    /**
     * The stored context is what getInstance and the copy and replace methods reuse to reopen the
     * databases.
     */
    public void initDB(Context context)
    {
        this.context = context;
        myDbHelper = new LocalDataBaseHelper(context);
        AndroidApp = myDbHelper.getWritableDatabase();
    }

    //Este método se utiliza para inicializar una copia de la base de datos, en la que se realiza la recepción de la carga

    //Primero copia la base de datos original y lo coloca con el nombre DbRenraFenCopia

    //Cuando finalice la recepcion de la carga remplazo la base original por DbRenraFenCopia


    //Realiza una copia de la base DbAltoControl10 a DbRenraFenCopia y devuelve mensaje de error sino se pudo
    public  String initDBCopia(){

        // An empty string means success; any other value is a message for the user.
        String RespuestaCopiaBase = "";
        try{
            if(!ModoMovil)
            {
                RespuestaCopiaBase = "No se puede realizar copia de la base solo es posible desde L\u00f3gico m\u00f3vil";
            }
            else{
                String RutaBaseOriginal = LocalDataBaseHelper.DB_PATH + "DbAltoControl10";
                String RutaBaseCopiaCarga = LocalDataBaseHelper.DB_PATH  + "DbRenraFenCopia";
                // Any earlier copy is closed and its -wal, -shm and -journal files deleted first,
                // so stale sidecar files are not applied to the freshly copied main file.
                CloseDBCopia();
                EliminarDirectoriosWALSHMJorunal(RutaBaseCopiaCarga);
                //Si se usa la base de datos de Azure no se debe realizar la copia
                if(!MainScreen.usaWSAzureModoMovil)
                {
                    CloseDBOriginal(); //La base de datos original se cierra mientras se copia
                    // Only the main file is copied. That is why the original is closed around it
                    // and reopened right after.
                    SUAPBaseDatos(RutaBaseOriginal, RutaBaseCopiaCarga);
                    IniciarBaseDatosOriginal();
                }
                //Una vez que se copió la base iniciao el helper para la base copia
                IniciarBaseDatosCopia();
            }

        }
        catch (Exception ex)
        {
            RespuestaCopiaBase = "Ocurri\u00f3 el siguiente problema al copiar base de datos para la recepci\u00f3n de la carga: " + ex.getMessage();
            ex.printStackTrace();
        }
        catch (Error err){
            // Errors, not only exceptions, become a message here, so such a failure does not
            // propagate to the caller.
            RespuestaCopiaBase = "Ocurri\u00f3 un problema iniciando el archivo de carga, compruebe la versi\u00f3n del web service.";
        }
        return RespuestaCopiaBase;
    }

    //Devuelve mensaje de error en caso que haya ocurrido algun problema
    public  String RemplazoBaseOriginalPorCopia() {
        // An empty string means the copy is now the main database.
        String RespuestaRemplazoBaseDatos = "";
        try{

            if(!ModoMovil)
            {
                RespuestaRemplazoBaseDatos = "No se puede realizar remplazo de la base solo es posible desde L\u00f3gico m\u00f3vil";
            }
            else {
                // Both connections are closed before any file is deleted or renamed, so no open
                // handle still points at those files.
                CloseDBOriginal();
                CloseDBCopia();
                BaseClass respaldo = new BaseClass();
                // This runs while the old main database still exists, before the deletion below.
                respaldo.respaldarBase(Constantes.NombreBaseSQLRespaldo,false);
                String RutaBaseCopiaParaCarga = LocalDataBaseHelper.DB_PATH  + "DbRenraFenCopia";
                String RutaBaseOriginalMovil = LocalDataBaseHelper.DB_PATH + "DbAltoControl10";

                // Order matters. The old main file and its sidecars go first, so the rename has a
                // free target and no old WAL is applied to the renamed file.
                EliminarDirectoriosDB(RutaBaseOriginalMovil);
                // Only the main file is moved. The copy's sidecar files keep the copy name and are
                // removed by the last step.
                RenombrarBaseSQLite(RutaBaseCopiaParaCarga , RutaBaseOriginalMovil);
                //Vuelvo a inicializar la base de datos
                IniciarBaseDatosOriginal();
                //Elimino la base de datos copia
                EliminarDirectoriosDB(RutaBaseCopiaParaCarga);
            }

        }
        catch (Exception e)
        {
            RespuestaRemplazoBaseDatos = "Ocurri\u00f3 el siguiente problema al actualizar base de datos con la recepci\u00f3n de la carga : " + MainScreen.StackExcepcionCompleto(e);
        }
        return RespuestaRemplazoBaseDatos;
    }

    //Método para copiar una base de datos a otra ruta
    private void SUAPBaseDatos(String RutaOrigen, String RutaDestino) throws Exception
    {
        // The destination is overwritten; size() bytes are copied starting at position 0.
        File BaseOrigen = new File(RutaOrigen);
        File BaseDestino = new File(RutaDestino);

        FileChannel FileChannelOrigen = null;
        FileChannel FileChannelDestino = null;
        try {
            FileChannelOrigen = new FileInputStream(BaseOrigen).getChannel();
            FileChannelDestino = new FileOutputStream(BaseDestino).getChannel();
            FileChannelDestino.transferFrom(FileChannelOrigen, 0, FileChannelOrigen.size());
        } finally {
            if(FileChannelOrigen != null)
            {
                FileChannelOrigen.close();
            }
            if (FileChannelDestino != null)
            {
                FileChannelDestino.close();
            }
        }
    }
    private void RenombrarBaseSQLite(String RutaDBRenraFenCopia, String RutaDBRenraFenOrigen) throws Exception
    {
        try
        {
            File BaseRenraFenCopia = new File(RutaDBRenraFenCopia);
            File BaseRenraFenOriginal = new File(RutaDBRenraFenOrigen);
            // A failed rename keeps the copy, and the caller reports it instead of success.
            if (!BaseRenraFenCopia.renameTo(BaseRenraFenOriginal))
                throw new Exception("No se pudo renombrar " + RutaDBRenraFenCopia + " a " + RutaDBRenraFenOrigen);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

    }


    //Si no se trabaja mas con la base
    public void closeDB(){
        // Only the helper is closed. getInstance reopens once AndroidApp reports it is no longer
        // open.
        if(myDbHelper!=null)
            myDbHelper.close();
    }
    //Este método cierra la base original para poder remplazar por la copia
    private void CloseDBOriginal()
    {
        // The fields are nulled so getInstance and IniciarBaseDatosOriginal treat the main
        // database as closed.
        if(AndroidApp != null && AndroidApp.isOpen())
        {
            AndroidApp.close();
            AndroidApp = null;
        }
        if(myDbHelper!=null)
        {
            myDbHelper.close();
            myDbHelper = null;
        }
    }
    public void CloseDBCopia()
    {

        // Same rule as CloseDBOriginal, applied to the copy connection.
        if(AndroidAppCopia != null && AndroidAppCopia.isOpen())
        {
            AndroidAppCopia.close();
            AndroidAppCopia = null;
        }
        if(myDbHelperCopia != null)
        {
            myDbHelperCopia.close();
            myDbHelperCopia = null;
        }
    }
    public void doCommand(String sqlString){
        try{
            AndroidApp.execSQL(sqlString);
        }
        catch(SQLException sqle)
        {
            throw sqle;
        }
    }
    private void EliminarDirectoriosDB(String RutaBaseDatos)
    {
        try {
            File ArchivoBase = new File(RutaBaseDatos);
            if(ArchivoBase.exists())
                ArchivoBase.delete();

            // Sidecar files are removed even when the main file did not exist.
            EliminarDirectoriosWALSHMJorunal(RutaBaseDatos);


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Missing files are skipped; failures are only logged.
     */
    private void EliminarDirectoriosWALSHMJorunal(String RutaBaseDatos)
    {
        try {
            File walFile = new File(RutaBaseDatos + "-wal");
            File shmFile = new File(RutaBaseDatos + "-shm");
            File JournalFile = new File(RutaBaseDatos + "-journal");


            if (walFile.exists())
                walFile.delete();
            if (shmFile.exists())
                shmFile.delete();
            if (JournalFile.exists())
                JournalFile.delete();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Failures are logged and passed on, so initDBCopia reports them.
     */
    private void IniciarBaseDatosCopia() throws Exception
    {

        try {
            //Nombro la base de datos que voy a crear
            myDbHelperCopia = new LocalDataBaseHelper(context,"DbRenraFenCopia");
            //Creo la base de datos
            myDbHelperCopia.createDataBase();
            //Abro la base de datos
            AndroidAppCopia = myDbHelperCopia.getWritableDatabase();
            myDbHelperCopia.openDataBase();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Failures are only logged, leaving AndroidApp null until a later getInstance retries.
     */
    private void IniciarBaseDatosOriginal()
    {

        try {
            myDbHelper = new LocalDataBaseHelper(context);
            //Creo la base de datos
            myDbHelper.createDataBase();

            //Abro la base de datos
            AndroidApp = myDbHelper.getWritableDatabase();
            myDbHelper.openDataBase();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * An empty result leaves the cursor before any row, so getInt throws.
     */
    public Integer doSelectArray(String str){
        Cursor c = AndroidApp.rawQuery(str, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }

    }

    public ArrayList doSelectArrayList(String str){
        Cursor cArrayList = AndroidApp.rawQuery(str, null);
        ArrayList list = new ArrayList();
        while (cArrayList.moveToNext()) {
        }
        return null;
    }


    /**
     * With no row, simpleQueryForString throws SQLiteDoneException, a subclass of SQLException,
     * which is rethrown here.
     */
    public String doScalar(String sqlString){

        try{
            SQLiteStatement sentencia = AndroidApp.compileStatement(sqlString);
            try {
                return sentencia.simpleQueryForString();
            } finally {
                sentencia.close();
            }
        }
        catch(SQLException sqle)
        {
            throw sqle;
        }
    }

    /**
     * Valid only in mobile mode after initDBCopia has opened the copy.
     */
    public String doScalarBaseCopia(String sqlString)
    {
        try{
            SQLiteStatement sentencia = AndroidAppCopia.compileStatement(sqlString);
            try {
                return sentencia.simpleQueryForString();
            } finally {
                sentencia.close();
            }
        }catch(SQLException sqle)
        {
            throw sqle;
        }
    }

}
