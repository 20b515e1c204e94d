/*
 * Drives MapsActivity under Robolectric for one client row, C1, which is inserted before each
 * test, and opens the activity with an Accion extra of "ubicar" or "mostrar". The columnas helper
 * reads back that row as one comma string: latitude, longitude, estadosincro, and whether
 * fechamodificacion was set. The "ubicar" tests check that a click without permission asks for it
 * and changes nothing. They also check that a click with permission and two last-known fixes
 * stores the newer fix and flags the row. The "mostrar" test checks the label and the geo URI
 * handed to a map app.
 */
package com.renrafen.app.altocontrolmovil.Conecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.ClienteClass;
import com.renrafen.app.altocontrolmovil.Prueba;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void cliente() {
        // The row starts with text coordinates and estadosincro 0, so until a save happens
        // columnas reads "-34.91,-56.15,0,0".
        getDB.getInstance().getAndroidApp().execSQL("INSERT INTO clientes(codigo, nombre, latitud, longitud, estadosincro) "
                + "VALUES ('C1', 'Almacén Pocitos', '-34.91', '-56.15', 0)");
    }

    private MapsActivity abrir(String accion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("Accion", accion).putExtra("Cliente", "C1 ");
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        return Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    }

    /**
     * Every fix gets longitude -56.2, so the tests tell fixes apart only by latitude and time.
     */
    private Location fijo(String proveedor, double latitud, long tiempo) {
        Location ubicacion = new Location(proveedor);
        ubicacion.setLatitude(latitud);
        ubicacion.setLongitude(-56.2);
        ubicacion.setTime(tiempo);
        return ubicacion;
    }

    private String columnas() {
        // The coordinates come through ClienteClass.CoordenadasCliente. The sync flag and whether
        // fechamodificacion is non-null come from a direct query, the latter read as 0 or 1.
        HashMap<String, String> coordenadas = ClienteClass.CoordenadasCliente("C1");
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT estadosincro, fechamodificacion IS NOT NULL FROM clientes WHERE codigo = 'C1'", null);
        c.moveToFirst();
        String fila = coordenadas.get("latitud") + "," + coordenadas.get("longitud") + "," + c.getInt(0) + "," + c.getInt(1);
        c.close();
        return fila;
    }

    @Test
    public void ubicarSinPermisoLoPideCon1232() {
        MapsActivity actividad = abrir("ubicar");
        actividad.findViewById(R.id.btnMapaAccion).performClick();

        // Without a granted location permission, the click must request it with code 1232 and
        // leave the row at its starting values.
        assertEquals(1232, shadowOf(actividad).getLastRequestedPermission().requestCode);
        assertEquals("-34.91,-56.15,0,0", columnas());
    }

    @Test
    public void ubicarGuardaLaUltimaPosicionYMarcaElClienteParaSincronizar() {
        // The permission is granted before the activity opens, so the click goes straight to
        // reading the last-known fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(LocationManager.GPS_PROVIDER, -34.8, 1000));
        // The network fix is newer (time 2000 against 1000). The expected saved latitude of -34.7
        // shows that the newer last-known fix is chosen, not the GPS one.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fijo(LocationManager.NETWORK_PROVIDER, -34.7, 2000));

        MapsActivity actividad = abrir("ubicar");
        // The Prueba counter array is taken before the click, and its first entry must read 1
        // after it.
        int[] avisos = Prueba.avisosSincro();
        actividad.findViewById(R.id.btnMapaAccion).performClick();

        // After the save the row holds the network fix, estadosincro 1 and a non-null
        // fechamodificacion.
        assertEquals("-34.7,-56.2,1,1", columnas());
        assertEquals(1, avisos[0]);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void mostrarOfreceLaUriGeoAlMapa() {
        MapsActivity actividad = abrir("mostrar");
        // In "mostrar" mode the name label is filled from the client row as soon as the screen
        // opens.
        assertEquals("Almacén Pocitos", ((TextView) actividad.findViewById(R.id.txtMapaNombre)).getText().toString());

        actividad.findViewById(R.id.btnMapaAccion).performClick();

        Intent mapa = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The URI centres on the stored coordinates and repeats them in the q parameter, with the
        // client name in parentheses after them.
        assertEquals("geo:-34.91,-56.15?q=-34.91,-56.15 (Almacén Pocitos)", mapa.getData().toString());
    }
}
