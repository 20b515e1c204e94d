/*
 * Background service that runs one synchronization per incoming intent on its worker thread. Each
 * run is gated by estoySincronizando and proximaEjecucion, and is skipped when no network is
 * connected. It then calls sincroAutomatica, which picks a path from MainScreen.usaWSAzure and
 * Constantes.version and, on success, records ultimaSincro in memory and in SharedPreferences.
 * State lives in static fields that other classes can read. Every state change calls notificar,
 * and MensajesSincro pushes observers a list holding the last sync time and either "Sincronizando"
 * or an elapsed-time text.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class ServicioSincronizacionAutomatica extends IntentService {

    /**
     * Starts at class-load time, so until a run succeeds the observers see that moment as the last
     * sync.
     */
    public static Date ultimaSincro = new Date();
    public static boolean estadoUltimaSincro = false;
    /**
     * notifyObservers reads this flag to choose between "Sincronizando" and the elapsed-time text.
     */
    public static boolean estoySincronizando = false;
    public static MensajesSincro mensajesSincro = new MensajesSincro() ;
    /**
     * Milliseconds added to the current time after a completed run; with 0 the next intent may
     * sync at once.
     */
    public static long frecuencia=0;
    /**
     * Also starts at class-load time, so the first intent is never held back by the time check.
     */
    private static Date proximaEjecucion= new Date();

    private static String getFechaSincro()
    {
        // Minute precision, day/month/year then hours:minutes. A new formatter is built on each
        // call.
        final SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return formateador.format(ultimaSincro);
    }

    public ServicioSincronizacionAutomatica() {
        // IntentService handles queued intents one at a time on a worker thread with this name.
        super("sincro_auto_thread");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            Log.i("Servicio sincro", "Ejecuto servicio de sincro automatica");
            // Notifies before any early return, so observers get fresh elapsed-time text even when
            // no sync happens.
            notificar();

            if(estoySincronizando==true)return;

            Date hoy=new Date();

            // Throttle: with frecuencia = 600000, a run finishing at time T makes every intent
            // before T + 10 minutes return here.
            if(hoy.before(proximaEjecucion))
            {
                return;
            }
            estoySincronizando=true;
            notificar();
            // With no network the run counts as failed, but proximaEjecucion is not advanced, so
            // the next intent tries again right away.
            if ( !this.isNetworkAvailable()) {
                estadoUltimaSincro=false;
                estoySincronizando=false;
                notificar();
                return;
            }

            estadoUltimaSincro=sincroAutomatica();
            estoySincronizando=false;
            notificar();
            // Set after every completed attempt, whether sincroAutomatica returned true or false.
            proximaEjecucion=new Date(System.currentTimeMillis() + frecuencia);

        }
        catch (Exception e){
            // After an exception, estadoUltimaSincro and proximaEjecucion keep their previous
            // values; only the busy flag is cleared.
            estoySincronizando=false;
            notificar();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private boolean sincroAutomatica()
    {
        boolean respuesta=false;

        try {
            // Starts as true. It becomes false when a send fails or an exception is thrown.
            respuesta=true;
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//WsAZURE----------------------------------------------------------------------------------------------------------------------------------------------
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            if(MainScreen.usaWSAzure==true)
            {
                //SINCRONIZACION PDV
                if (Constantes.version.equalsIgnoreCase("Caja")) {
                    MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                    MensajeWS r = metodosRemotos.Ping();
                    // The send happens only when Ping reports 1; respuesta keeps its true value
                    // whatever Ping returns.
                    if(r.resultado==1) {
                        metodosRemotos.EnviarSincronizacionPDV(true);
                    }
                } else {
                    // The phone sends its pending documents over the REST API, as the main screen does; a
                    // document the central did not take makes the run a failure.
                    BackgroundSincroDocumentos.ResultadoSincroSubida subida = BackgroundSincroDocumentos.getInstance().SincronizarDocumentos(MainScreen.s_vend, MainScreen.numeroliquidacion, true, mensaje -> {});
                    respuesta = !(subida.TengoDocumentosSinSincronizarAzure || subida.TengoFirmasSinSincronizarAzure
                            || subida.TengoClientesSinSincronizarAzure || subida.TengoDocumentosConErrorAzure);
                }
            }
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//Manuall,WSlocal o enLinea---------------------------------------------------------------------------------------------------------------------------------
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            else {
                // Constantes.version is "Movil", so this is always false and the non-Azure path
                // always calls sincronizarUno.
                if( Constantes.version.equalsIgnoreCase("Caja")) {
                    // Cash movements are sent only after the documents are sent successfully, and
                    // only when doc_envioautomatico is set.
                    if(DocumentoClass.sincronizarDocumentosPDV()==true) {
                        if (MainScreen.doc_envioautomatico == true) {
                            respuesta = MovCajaClass.sincronizarDocumentosCajaPDV();
                        }
                    }
                } else {
                    // Called with an empty list, true, the central as destination and the
                    // application context; its boolean becomes the run's result.
                    respuesta=DocumentoClass.sincronizarUno(new ArrayList<String>(),true, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral,this.getApplicationContext());
                }
            }

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//Registro hora
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            if(respuesta==true)
            {
                // Actualiza fecha ultima sincro en ServicioSincroAutomatica
                ultimaSincro=new Date();

                // The preferences come from MainScreen.ventanaActual rather than from this
                // service. An exception here is caught below and turns respuesta false, even
                // though ultimaSincro has already been updated.
                SharedPreferences prefs =
                        MainScreen.ventanaActual.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // This stored copy keeps seconds, unlike getFechaSincro.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                editor.putString("fechaHoraSincro", dateFormat.format(ultimaSincro));
                editor.commit();
            }
        } catch (Exception ex) {             respuesta=false;  }

        return respuesta;
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports connected; any exception also
            // yields false.
            boolean conectado = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            return conectado;
        }
        catch(Exception ex){return false;}


    }

    private void notificar()
    {
        if (mensajesSincro != null) {
            // Observable only notifies when its changed flag is set, so setChanged must come just
            // before notifyObservers.
            mensajesSincro.setChanged();
            mensajesSincro.notifyObservers();
        }
    }

    public static class MensajesSincro extends Observable
    {
        /**
         * Redeclaring the protected method in this package lets the enclosing service call it.
         */
        @Override
        protected synchronized void setChanged() {
            super.setChanged();
        }

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
        }

        @Override
        public synchronized void deleteObserver(Observer observer) {
            super.deleteObserver(observer);
        }

        /**
         * Overrides the no-argument form so every notification carries a two-string list: the
         * formatted last sync time, then the status text.
         */
        public void notifyObservers()
        {

            ArrayList<String> mandar = new ArrayList<String>();
            mandar.add(getFechaSincro());
            if(estoySincronizando==true) {
                mandar.add("Sincronizando");
            }
            else
            {
                mandar.add(textoDiferencia(ultimaSincro));
            }

            super.notifyObservers(mandar);
        }

        /**
         * Builds an elapsed-time text. Example: a gap of 93,900,000 ms gives 1 day, 26 hours and
         * 1565 minutes; the loops reduce these to 2 hours and 5 minutes, giving "(hace 1 dia , 2
         * horas y 5 minutos)". A gap under a minute gives "(hace 0 minutos)".
         */
        private String textoDiferencia(Date fechaDiferencia)
        {

            String respuesta;

            try
            {
            final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:00");

                // The "00" in the pattern is literal, so formatting and parsing back drops the
                // seconds and counts from the start of that minute.
                Date fechaSinSegundos=formato.parse(formato.format(fechaDiferencia));
                Date hoy=new Date();

                long diferencia =( (hoy.getTime() - fechaSinSegundos.getTime()));

                long diferenciaDias = TimeUnit.DAYS.convert(diferencia, TimeUnit.MILLISECONDS);
                long horasDif = TimeUnit.HOURS.convert(diferencia, TimeUnit.MILLISECONDS);
                long minutosDif = TimeUnit.MINUTES.convert(diferencia, TimeUnit.MILLISECONDS);

                boolean control=true;
                // For non-negative values these loops act as modulo 24 and modulo 60, leaving the
                // remainder after whole days or hours.
                while(control)
                  if (horasDif>=24)
                  {
                    horasDif=horasDif-24;
                  } else { control=false;}

                control=true;
                while(control)
                    if (minutosDif>=60)
                    {
                        minutosDif=minutosDif-60;
                    } else { control=false; }


                StringBuilder resultado = new StringBuilder();
                resultado.append("(hace ");
                resultado.append(diferenciaDias>0? diferenciaDias + " dia"+ (diferenciaDias==1?"":"s")+" , ":"");
                resultado.append(horasDif>0? horasDif + " hora"+ (horasDif==1?"":"s")+" y ":"");
                resultado.append(minutosDif + " minuto" + (minutosDif==1?"":"s")+")");

                respuesta=resultado.toString();
            } catch (Exception e) {
                // Any formatting or parsing failure yields an empty status string rather than an
                // exception.
                respuesta="";
            }

            return respuesta;
        }
    }

}
