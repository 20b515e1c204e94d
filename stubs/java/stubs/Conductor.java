/*
 * Copies Android's handling of activities and services only in part: screens form a plain stack,
 * and services live in a list that the loop polls. The places noted below act otherwise than
 * Android does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's screen: runs the app under Robolectric from its launcher Activity,
 * follows the Activities and Services it starts, fires its alarms, takes plain commands on
 * standard input and prints what the screen shows after each. Started by stubs/iniciar.sh;
 * README lists the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Pestanas.TabActivityReal.class, Pestanas.TabHostReal.class, Pestanas.TabSpecReal.class, Pestanas.SinSandbox.class})
public class Conductor {

    private final Application aplicacion = RuntimeEnvironment.getApplication();
    private final Deque<Pantalla> pila = new ArrayDeque<>();
    private final List<ServiceController<? extends Service>> servicios = new ArrayList<>();
    private int avisosVistos;
    private Dialog dialogoVisto;

    private static class Pantalla {
        ActivityController<? extends Activity> controlador;
        int codigoPedido = -1;
        Intent intencion;
    }

    @Test
    public void conducir() throws Exception {
        PackageInfo paquete = aplicacion.getPackageManager().getPackageInfo(aplicacion.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (paquete.requestedPermissions != null) shadowOf(aplicacion).grantPermissions(paquete.requestedPermissions);
        // The device is on Wi-Fi.
        ConnectivityManager redes = (ConnectivityManager) aplicacion.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(redes).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The device has an app that opens https links, as a phone does.
        ComponentName navegador = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter enlaces = new IntentFilter(Intent.ACTION_VIEW);
        enlaces.addCategory(Intent.CATEGORY_DEFAULT);
        enlaces.addCategory(Intent.CATEGORY_BROWSABLE);
        enlaces.addDataScheme("https");
        shadowOf(aplicacion.getPackageManager()).addActivityIfNotPresent(navegador);
        shadowOf(aplicacion.getPackageManager()).addIntentFilterForActivity(navegador, enlaces);
        abrir(aplicacion.getPackageManager().getLaunchIntentForPackage(aplicacion.getPackageName()), -1);
        seguir();
        imprimir();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String linea;
        System.out.print("> ");
        while ((linea = entrada.readLine()) != null) {
            linea = linea.trim();
            if (linea.isEmpty() || linea.startsWith("#")) {
                System.out.print("> ");
                continue;
            }
            System.out.println(linea);
            if (linea.equals("salir")) break;
            try {
                ejecutar(linea.split("\\s+", 2)[0], linea.contains(" ") ? linea.substring(linea.indexOf(' ') + 1).trim() : "");
                seguir();
            } catch (Exception e) {
                System.out.println("(error) " + e);
            }
            imprimir();
            System.out.print("> ");
        }
    }

    private void ejecutar(String comando, String resto) throws Exception {
        String[] partes = resto.isEmpty() ? new String[0] : resto.split("\\s+");
        Activity actividad = arriba();
        switch (comando) {
            case "pantalla":
                break;
            case "menu": {
                RoboMenu menu = new RoboMenu(actividad);
                actividad.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) System.out.println("  " + nombre(item.getItemId()) + ": " + item.getTitle());
                }
                break;
            }
            case "opcion":
                shadowOf(actividad).clickMenuItem(id(partes[0]));
                break;
            case "contexto": {
                View vista = vista(partes[0]);
                ContextMenu.ContextMenuInfo info = null;
                if (partes.length > 2) {
                    int fila = Integer.parseInt(partes[1]);
                    AdapterView<?> lista = (AdapterView<?>) vista;
                    View filaVista = filaDe(lista, fila);
                    lista.performItemClick(filaVista, fila, lista.getItemIdAtPosition(fila));
                    info = new AdapterView.AdapterContextMenuInfo(filaVista, fila, lista.getItemIdAtPosition(fila));
                }
                MenuContextual menu = new MenuContextual(actividad);
                actividad.onCreateContextMenu(menu, vista, info);
                MenuItem item = menu.findItem(id(partes[partes.length - 1]));
                if (item == null || !item.isVisible()) {
                    System.out.println("(el menú no tiene " + partes[partes.length - 1] + ")");
                } else {
                    actividad.onContextItemSelected(item);
                }
                break;
            }
            case "menucontexto": {
                View vista = vista(partes[0]);
                MenuContextual menu = new MenuContextual(actividad);
                actividad.onCreateContextMenu(menu, vista, null);
                if (menu.titulo != null) System.out.println("  " + menu.titulo);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) System.out.println("  " + nombre(item.getItemId()) + ": " + item.getTitle());
                }
                break;
            }
            case "tocar": {
                // As on a device: the touch goes to the view and, while none takes it, to its
                // parents; a touch listener sees it first, and a clickable view takes it as a click.
                View vista = vistaOTexto(resto);
                boolean tomado = tocado(vista);
                while (!tomado && !vista.isClickable() && vista.getParent() instanceof View) {
                    vista = (View) vista.getParent();
                    tomado = tocado(vista);
                }
                if (tomado || !vista.isClickable()) break;
                if (vista.isEnabled()) vista.performClick();
                else System.out.println("(" + resto + " está desactivado)");
                break;
            }
            case "posicion": {
                // The device's position, for the GPS and network providers: a fix delivered to
                // their listeners, which becomes their last known one.
                LocationManager ubicaciones = (LocationManager) aplicacion.getSystemService(Context.LOCATION_SERVICE);
                // Both providers get the same coordinates and a fixed 5 m accuracy at the same
                // moment, whereas on a device GPS and network fixes arrive on their own, each with
                // its own accuracy.
                for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location posicion = new Location(proveedor);
                    posicion.setLatitude(Double.parseDouble(partes[0]));
                    posicion.setLongitude(Double.parseDouble(partes[1]));
                    posicion.setAccuracy(5);
                    posicion.setTime(System.currentTimeMillis());
                    posicion.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(ubicaciones).simulateLocation(posicion);
                }
                break;
            }
            case "fila": {
                AdapterView<?> lista = (AdapterView<?>) vista(partes[0]);
                int fila = Integer.parseInt(partes[1]);
                lista.performItemClick(filaDe(lista, fila), fila, lista.getItemIdAtPosition(fila));
                break;
            }
            case "escribir": {
                String texto = resto.contains(" ") ? resto.substring(resto.indexOf(' ') + 1) : "";
                ((TextView) vista(partes[0])).setText(texto);
                break;
            }
            case "elegir": {
                AdapterView<?> lista = (AdapterView<?>) vista(partes[0]);
                int posicion = Integer.parseInt(partes[1]);
                if (posicion >= lista.getCount()) throw new IllegalArgumentException(partes[0] + " tiene " + lista.getCount() + " opciones");
                lista.setSelection(posicion);
                break;
            }
            case "dialogo": {
                Dialog dialogo = dialogoAbierto();
                if (dialogo == null) throw new IllegalStateException("no hay un diálogo abierto");
                View boton = conTexto(dialogo.getWindow().getDecorView(), resto);
                if (boton == null) throw new IllegalArgumentException("el diálogo no tiene " + resto);
                boton.performClick();
                break;
            }
            case "teclas":
                for (char c : resto.toCharArray()) {
                    for (KeyEvent evento : teclado(c)) actividad.dispatchKeyEvent(evento);
                }
                actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
            case "atras":
                if (dialogoAbierto() != null) {
                    dialogoAbierto().onBackPressed();
                } else {
                    // As on a device: the key goes to the screen; if it neither closes nor asks
                    // anything, the screen goes back.
                    Dialog antes = ShadowDialog.getLatestDialog();
                    actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    ShadowLooper.idleMainLooper();
                    if (!actividad.isFinishing() && ShadowDialog.getLatestDialog() == antes) actividad.onBackPressed();
                }
                break;
            case "alarmas": {
                ShadowAlarmManager alarmas = shadowOf((AlarmManager) aplicacion.getSystemService(Context.ALARM_SERVICE));
                // Every scheduled alarm fires at once, whatever its trigger time, whereas
                // AlarmManager fires each alarm only when its time comes.
                for (ShadowAlarmManager.ScheduledAlarm alarma : alarmas.getScheduledAlarms()) {
                    alarmas.fireAlarm(alarma);
                }
                break;
            }
            case "esperar":
                esperar(partes.length > 0 ? Double.parseDouble(partes[0]) : 2);
                break;
            case "captura":
                captura(new File(partes[0]));
                break;
            default:
                System.out.println("(comando desconocido) pantalla menu opcion menucontexto contexto tocar fila escribir elegir dialogo teclas posicion atras alarmas esperar captura salir");
        }
    }

    // ---- following what the app starts ----

    private void abrir(Intent intencion, int codigo) {
        Pantalla pantalla = new Pantalla();
        pantalla.intencion = intencion;
        pantalla.codigoPedido = codigo;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intencion.getComponent().getClassName());
            // Every started activity is pushed as a new screen. Intent flags and launch modes are
            // never read, unlike Android, where FLAG_ACTIVITY_CLEAR_TOP or singleTop can reuse or
            // clear existing activities.
            if (!pila.isEmpty()) pila.peek().controlador.pause().stop();
            pila.push(pantalla);
            pantalla.controlador = Robolectric.buildActivity(clase, intencion);
            pantalla.controlador.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("(no se encontró la pantalla " + intencion.getComponent() + ")");
        }
    }

    /**
     * Lets the app run for about a second (the main looper's clock moves with real time, so
     * background tasks finish and their results arrive) and follows the screens and services it
     * starts, until nothing new happens.
     */
    private void seguir() throws InterruptedException {
        int quietas = 0;
        for (int vuelta = 0; vuelta < 400 && quietas < 20; vuelta++) {
            quietas = paso() ? 0 : quietas + 1;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private boolean paso() {
        ShadowLooper.idleMainLooper();
        boolean cambio = false;
        ShadowActivity.IntentForResult siguiente = pila.isEmpty() ? null : shadowOf(arriba()).getNextStartedActivityForResult();
        Intent deLaAplicacion = shadowOf(aplicacion).getNextStartedActivity();
        if (siguiente != null || deLaAplicacion != null) {
            Intent intencion = siguiente != null ? siguiente.intent : deLaAplicacion;
            // Only intents that name a component in the app's package are opened. An implicit
            // intent is printed as leaving the app even if one of the app's own activities matches
            // it, unlike Android, which resolves it against all installed activities.
            if (intencion.getComponent() != null && intencion.getComponent().getPackageName().equals(aplicacion.getPackageName())) {
                abrir(intencion, siguiente != null ? siguiente.requestCode : -1);
            } else {
                String texto = intencion.toString();
                if (intencion.getData() != null) texto = texto.replace("dat=" + intencion.getData().toSafeString(), "dat=" + intencion.getDataString());
                System.out.println("(abre fuera de la app) " + texto);
            }
            cambio = true;
        }
        Intent servicio = shadowOf(aplicacion).getNextStartedService();
        if (servicio != null) {
            iniciarServicio(servicio);
            cambio = true;
        }
        Intent detenido = shadowOf(aplicacion).getNextStoppedService();
        if (detenido != null) {
            servicios.removeIf(s -> {
                if (s.get().getClass().getName().equals(detenido.getComponent().getClassName())) {
                    s.destroy();
                    return true;
                }
                return false;
            });
            cambio = true;
        }
        // A service that stopped itself is dropped without destroy(), so its onDestroy is not run
        // here, unlike Android, which destroys a service that calls stopSelf.
        if (servicios.removeIf(s -> shadowOf(s.get()).isStoppedBySelf())) cambio = true;
        if (cambio) serviciosCorriendo();
        if (!pila.isEmpty() && arriba().isFinishing()) {
            Pantalla cerrada = pila.pop();
            int resultado = shadowOf(cerrada.controlador.get()).getResultCode();
            Intent datos = shadowOf(cerrada.controlador.get()).getResultIntent();
            cerrada.controlador.pause().stop().destroy();
            if (pila.isEmpty()) {
                System.out.println("(la aplicación se cerró)");
                // The whole JVM ends when the last screen closes, whereas on a device the process
                // and its running services outlive the last activity.
                System.exit(0);
            }
            if (cerrada.codigoPedido >= 0) shadowOf(arriba()).receiveResult(cerrada.intencion, resultado, datos);
            pila.peek().controlador.restart().start().resume();
            cambio = true;
        }
        return cambio;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void iniciarServicio(Intent intencion) {
        try {
            Class<? extends Service> clase = (Class<? extends Service>) Class.forName(intencion.getComponent().getClassName());
            for (ServiceController<? extends Service> s : servicios) {
                if (s.get().getClass() == clase) {
                    // Every start passes flags 0 and start id 1, whereas Android gives each start
                    // request a new, growing start id.
                    s.withIntent(intencion).startCommand(0, 1);
                    return;
                }
            }
            ServiceController controlador = Robolectric.buildService(clase, intencion).create().startCommand(0, 1);
            servicios.add(controlador);
            serviciosCorriendo();
        } catch (Exception e) {
            System.out.println("(no se pudo iniciar el servicio " + intencion.getComponent() + ": " + e + ")");
        }
    }

    /** What ActivityManager.getRunningServices answers: the services the stand-in is running. */
    private void serviciosCorriendo() {
        List<ActivityManager.RunningServiceInfo> corriendo = new ArrayList<>();
        for (ServiceController<? extends Service> s : servicios) {
            // Only service and started are set, and only services started through this loop are
            // listed. Other fields such as pid, process or foreground keep their defaults, unlike
            // the values Android reports.
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(aplicacion, s.get().getClass());
            info.started = true;
            corriendo.add(info);
        }
        shadowOf((ActivityManager) aplicacion.getSystemService(Context.ACTIVITY_SERVICE)).setServices(corriendo);
    }

    private void esperar(double segundos) throws InterruptedException {
        for (long paso = 0; paso < segundos * 20; paso++) {
            paso();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    // ---- what the screen shows ----

    private Activity arriba() {
        return pila.peek().controlador.get();
    }

    /** The newest dialog still showing over the screen on top (a dialog of a screen below is hidden). */
    private Dialog dialogoAbierto() {
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            Dialog dialogo = dialogos.get(i);
            if (!dialogo.isShowing()) continue;
            Context contexto = dialogo.getContext();
            while (contexto instanceof ContextWrapper && !(contexto instanceof Activity)) contexto = ((ContextWrapper) contexto).getBaseContext();
            if (!(contexto instanceof Activity) || contexto == arriba()) return dialogo;
        }
        return null;
    }

    private void imprimir() {
        if (pila.isEmpty()) return;
        System.out.println("== " + arriba().getClass().getSimpleName() + " ==");
        imprimirVista(arriba().getWindow().getDecorView(), "");
        Dialog dialogo = dialogoAbierto();
        if (dialogo != null) {
            System.out.println("-- diálogo" + (shadowOf(dialogo).getTitle() != null ? ": " + shadowOf(dialogo).getTitle() : "") + " --");
            imprimirVista(dialogo.getWindow().getDecorView(), "");
        }
        List<Toast> avisos = shadowOf(aplicacion).getShownToasts();
        for (int i = avisosVistos; i < avisos.size(); i++) {
            System.out.println("(aviso) " + ReflectionHelpers.getField(shadowOf(avisos.get(i)), "text"));
        }
        avisosVistos = avisos.size();
    }

    private void imprimirVista(View vista, String sangria) {
        if (vista.getVisibility() != View.VISIBLE) return;
        String id = vista.getId() > 0 ? "[" + nombre(vista.getId()) + "] " : "";
        if (vista instanceof Spinner) {
            Object elegido = ((Spinner) vista).getSelectedItem();
            System.out.println(sangria + id + "▾ " + (elegido == null ? "" : elegido));
            return;
        }
        if (vista instanceof AbsListView) {
            ListAdapter adaptador = ((AbsListView) vista).getAdapter();
            System.out.println(sangria + id + "lista de " + (adaptador == null ? 0 : adaptador.getCount()));
            for (int i = 0; adaptador != null && i < adaptador.getCount() && i < 40; i++) {
                System.out.println(sangria + "  " + i + ": " + textos(adaptador.getView(i, null, (ViewGroup) vista)));
            }
            return;
        }
        if (vista instanceof RecyclerView) {
            RecyclerView lista = (RecyclerView) vista;
            RecyclerView.Adapter adaptador = lista.getAdapter();
            System.out.println(sangria + id + "lista de " + (adaptador == null ? 0 : adaptador.getItemCount()));
            for (int i = 0; adaptador != null && i < adaptador.getItemCount() && i < 40; i++) {
                RecyclerView.ViewHolder fila = adaptador.createViewHolder(lista, adaptador.getItemViewType(i));
                adaptador.bindViewHolder(fila, i);
                System.out.println(sangria + "  " + i + ": " + textos(fila.itemView));
            }
            return;
        }
        if (vista instanceof TabHost) {
            TabHost pestanas = (TabHost) vista;
            System.out.println(sangria + "pestaña " + pestanas.getCurrentTabTag());
        }
        if (vista instanceof CheckBox) {
            System.out.println(sangria + id + (((CheckBox) vista).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) vista).getText());
        } else if (vista instanceof EditText) {
            System.out.println(sangria + id + "«" + ((EditText) vista).getText() + "»");
        } else if (vista instanceof TextView) {
            CharSequence texto = ((TextView) vista).getText();
            if (texto.length() > 0 || !id.isEmpty()) System.out.println(sangria + id + texto);
        } else if (vista instanceof ImageView && vista.isClickable() && !id.isEmpty()) {
            System.out.println(sangria + id + "(imagen)");
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) imprimirVista(grupo.getChildAt(i), sangria);
        }
    }

    private static String textos(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return "";
        if (vista instanceof TextView) return ((TextView) vista).getText().toString();
        StringBuilder texto = new StringBuilder();
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                String hijo = textos(grupo.getChildAt(i)).trim();
                if (!hijo.isEmpty()) texto.append(texto.length() > 0 ? " | " : "").append(hijo);
            }
        }
        return texto.toString();
    }

    private void captura(File archivo) throws Exception {
        Dialog dialogo = dialogoAbierto();
        View raiz = dialogo != null ? dialogo.getWindow().getDecorView() : arriba().getWindow().getDecorView();
        if (raiz.getWidth() == 0) {
            // A root that was never laid out gets a fixed 480×800 px size, not the size of a
            // device's screen.
            raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            raiz.layout(0, 0, 480, 800);
        }
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("(captura guardada en " + archivo.getAbsolutePath() + ")");
    }

    // ---- names ----

    private int id(String nombre) {
        int id = aplicacion.getResources().getIdentifier(nombre, "id", aplicacion.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no hay un id " + nombre);
        return id;
    }

    private View vista(String nombre) {
        int id = id(nombre);
        Dialog dialogo = dialogoAbierto();
        View vista = dialogo != null ? buscar(dialogo.getWindow().getDecorView(), id) : null;
        if (vista == null) vista = buscar(arriba().getWindow().getDecorView(), id);
        if (vista == null) throw new IllegalArgumentException("la pantalla no muestra " + nombre);
        return vista;
    }

    /** Gives the view a touch (down, then up) when it has a touch listener; whether it took it. */
    private static boolean tocado(View vista) {
        // Only an OnTouchListener, read by reflection, receives the touch. The view's own
        // onTouchEvent is never called, unlike Android, where the event reaches onTouchEvent when
        // the listener does not consume it.
        Object oyentes = ReflectionHelpers.getField(vista, "mListenerInfo");
        View.OnTouchListener oyente = oyentes == null ? null : ReflectionHelpers.getField(oyentes, "mOnTouchListener");
        if (oyente == null || !vista.isEnabled()) return false;
        long ahora = SystemClock.uptimeMillis();
        boolean tomado = oyente.onTouch(vista, MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, vista.getWidth() / 2f, vista.getHeight() / 2f, 0));
        if (tomado) oyente.onTouch(vista, MotionEvent.obtain(ahora, ahora + 80, MotionEvent.ACTION_UP, vista.getWidth() / 2f, vista.getHeight() / 2f, 0));
        return tomado;
    }

    /** The row as the list shows it, or as its adapter makes it when it is out of sight. */
    private static View filaDe(AdapterView<?> lista, int fila) {
        if (fila >= lista.getCount()) throw new IllegalArgumentException("la lista tiene " + lista.getCount() + " filas");
        View visible = lista.getChildAt(fila - lista.getFirstVisiblePosition());
        return visible != null ? visible : lista.getAdapter().getView(fila, null, lista);
    }

    /** A view by its id name, or else the view showing exactly that text (a tab, a button). */
    private View vistaOTexto(String nombre) {
        if (aplicacion.getResources().getIdentifier(nombre, "id", aplicacion.getPackageName()) != 0) return vista(nombre);
        Dialog dialogo = dialogoAbierto();
        View vista = dialogo != null ? conTexto(dialogo.getWindow().getDecorView(), nombre) : null;
        if (vista == null) vista = conTexto(arriba().getWindow().getDecorView(), nombre);
        if (vista == null) throw new IllegalArgumentException("la pantalla no muestra " + nombre);
        return vista;
    }

    private static View conTexto(View vista, String texto) {
        if (vista.getVisibility() != View.VISIBLE) return null;
        if (vista instanceof TextView && ((TextView) vista).getText().toString().trim().equalsIgnoreCase(texto)) return vista;
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View encontrada = conTexto(grupo.getChildAt(i), texto);
                if (encontrada != null) return encontrada;
            }
        }
        return null;
    }

    /** Like findViewById, but also inside the windows a tab embeds, and only what shows. */
    private static View buscar(View vista, int id) {
        if (vista.getVisibility() != View.VISIBLE) return null;
        if (vista.getId() == id) return vista;
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View encontrada = buscar(grupo.getChildAt(i), id);
                if (encontrada != null) return encontrada;
            }
        }
        return null;
    }

    private String nombre(int id) {
        try {
            return aplicacion.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private static KeyEvent[] teclado(char c) {
        KeyEvent[] eventos = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c});
        return eventos == null ? new KeyEvent[0] : eventos;
    }

    /** A context menu the activity fills, so its items can be chosen. */
    private static class MenuContextual extends RoboMenu implements ContextMenu {
        CharSequence titulo;

        MenuContextual(Context contexto) {
            super(contexto);
        }

        /**
         * The header methods keep only a text title. A title given as a resource, an icon or a
         * header view is ignored, and clearHeader leaves the title in place, unlike Android's
         * ContextMenu, which shows and clears these.
         */
        @Override
        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        @Override
        public ContextMenu setHeaderTitle(CharSequence title) {
            titulo = title;
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) {
            return this;
        }

        @Override
        public ContextMenu setHeaderView(View view) {
            return this;
        }

        @Override
        public void clearHeader() {
        }
    }
}
