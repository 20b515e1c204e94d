/*
 * Copies the app's database file, at the path in Constantes.ubicacionBase, to a renrafen folder on
 * external storage under the given name, and keeps two older copies by shifting them before it
 * overwrites. If asked, it zips the new copy through the ZipOutputStream held in the static field
 * MainScreen.zos, reads the zip into memory and Base64-encodes it. It then signs in through
 * LineaComandosCargaDescarga with MainScreen's static user, password and service settings and
 * sends the data tagged "envio_bd". If storage can't be written, nothing happens, and any
 * exception is logged and not rethrown.
 */
package com.renrafen.app.altocontrolmovil;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BaseClass {
    public void respaldarBase(String nombre, Boolean enviarAlServidor)
    {
        try {
            File sd = Environment.getExternalStorageDirectory();
            // When external storage isn't writable the method returns without copying or sending
            // anything and without telling the caller.
            if (sd.canWrite())
            {

                String currentDBPath = Constantes.ubicacionBase;
                // For nombre " diario " this gives <external>/renrafen/diario.db. The renrafen
                // folder must already exist, because opening an output stream in a missing folder
                // throws into the catch below.
                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + nombre.trim() + ".db";

                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);

                Log.i("backup","backupDB=" + backupDB.getAbsolutePath());
                Log.i("backup","sourceDB=" + currentDB.getAbsolutePath());

                // Opened before the rotation steps and kept open through them, then read from
                // offset 0 for the final copy.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                String respaldo2String=Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + nombre.trim() + "2.db";
                String respaldo3String=Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + nombre.trim() + "3.db";
                File respaldo2=new File(respaldo2String);
                File respaldo3=new File(respaldo3String);
                // rotate older backups: 2 -> 3, current -> 2
                if(respaldo2.exists()){
                    FileChannel origen=new FileInputStream(respaldo2).getChannel();
                    // createNewFile returns false when the file already exists, and the else
                    // branch then overwrites it, so in both cases the copy is made.
                    if(respaldo3.createNewFile())
                    {
                        FileChannel destino=new FileOutputStream(respaldo3).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    else if (respaldo3.exists()){
                        FileChannel destino=new FileOutputStream(respaldo3).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    origen.close();
                }
                if(backupDB.exists()){

                    FileChannel origen=new FileInputStream(backupDB).getChannel();
                    if(respaldo2.createNewFile()){
                        FileChannel destino=new FileOutputStream(respaldo2).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    else if(respaldo2.exists()){
                        FileChannel destino=new FileOutputStream(respaldo2).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    origen.close();
                }


                // FileOutputStream truncates the existing backup, which is only safe here because
                // its old contents were already moved into copy 2.
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                // Closed once copied, so a failed send leaves no channel open.
                src.close();
                dst.close();
                if (enviarAlServidor)
                {
                    // Writes backupDBPath + ".zip" beside the backup, for example diario.db.zip.
                    comprimirFichero(backupDBPath);
                    String encodedBase64 = "";
                    File base = new File(backupDBPath + ".zip");
                    // NO_WRAP yields a single line without newline characters. The whole zip is
                    // held in memory both as bytes and as text.
                    encodedBase64 = Base64.encodeToString(convertTextFileToByteArray(base), Base64.NO_WRAP);
                    LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
                    linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo,MainScreen.ventanaActual);
                    linea.EnviarInfoDebug(MainScreen.vendedor.trim(), "", encodedBase64, "", "envio_bd",MainScreen.ventanaActual);
                }
            }
        } catch (Exception e) {
            // A missing folder, I/O error or send failure all end here. They are logged under the
            // "Backup" tag and swallowed, so the caller can't tell whether the backup worked.
            Log.i("Backup",e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The array is sized from the file length cast to int and filled by one read. On an error the
     * trace is printed and the array is still returned, with any unread bytes left at zero.
     */
    private byte[] convertTextFileToByteArray(File base) {
        FileInputStream fileInputStream=null;
        byte[] bFile = new byte[(int) base.length()];

        try {
            //convert file into array of bytes
            fileInputStream = new FileInputStream(base);
            fileInputStream.read(bFile);
            fileInputStream.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (fileInputStream!=null)
                try {
                    fileInputStream.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
        }
        return bFile;
    }

    private void comprimirFichero(String origen) throws Exception
    {

        File base = new File(origen);
        // recurseFiles writes to this shared static stream, so it must be assigned before that
        // call and closed after it.
        MainScreen.zos = new ZipOutputStream(new FileOutputStream(origen + ".zip"));
        recurseFiles(base);
        // Complete the ZIP file
        MainScreen.zos.close();
    }
    /**
     * Walks folders depth-first and adds each plain file as one zip entry. Here it is passed a
     * single file, so the zip holds one entry.
     */
    private void recurseFiles(File file) throws IOException {
        if (file.isDirectory()) {
            // if directory, go inside and call recursively
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    recurseFiles(new File(file, child));
                }
            }
        } else
        {
            // if file, then add it to the zip
            byte[] buf = new byte[1024];
            // The entry name is the file's full path string, so extracting the zip recreates that
            // path rather than just the file name.
            ZipEntry zipEntry = new ZipEntry(file.toString());
            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(fin);
            MainScreen.zos.putNextEntry(zipEntry);
            int len;
            // read returns -1 at end of stream, which stops the loop. A read of 0 bytes writes
            // nothing.
            while ((len = in.read(buf)) >= 0) {
                MainScreen.zos.write(buf, 0, len);
            }
            in.close();
            MainScreen.zos.closeEntry();
        }
    }

}
