/*
 * Shows one client's stored coordinates, or saves the device's position as that client's
 * coordinates. The Intent extra "Accion" picks the mode and "Cliente" gives the client code.
 * onCreate finds the views, loads the client's name and coordinates into the String fields, then
 * sets the button's text and handler for the mode. In save mode, a missing permission sends the
 * flow through the system permission request; onRequestPermissionsResult then calls ubicar again.
 */
package com.renrafen.app.altocontrolmovil.Conecciones;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Ubicacion.ServicioUbicacion;

import java.util.Date;

/**
 * The client's position. "ubicar" saves the device's last known position as the client's
 * coordinates and marks the client for sync; "mostrar" shows the stored position and opens it in
 * the device's maps app with a geo: URI.
 */
public class MapsActivity extends Activity {

    /**
     * The empty defaults stay when no client row matches, so tieneUbicacion then reports no
     * location.
     */
    String accion, cliente, nombre = "", latitud = "", longitud = "";
    TextView tvNombre, tvPosicion;
    Button btnAccion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mapa_cliente);

        accion = getIntent().getStringExtra("Accion");
        // The trimmed code is the key both for reading the client and for the update in ubicar.
        cliente = getIntent().getStringExtra("Cliente").trim();

        tvNombre = (TextView) findViewById(R.id.txtMapaNombre);
        tvPosicion = (TextView) findViewById(R.id.txtMapaPosicion);
        btnAccion = (Button) findViewById(R.id.btnMapaAccion);

        // This must run after the views are found, because it sets their text, and before the
        // button is set up, because tieneUbicacion reads the coordinates it loads.
        cargarCliente();

        // Any other value, null included, falls into show mode, since the literal's
        // equalsIgnoreCase returns false for null.
        if ("ubicar".equalsIgnoreCase(accion)) {
            btnAccion.setText(R.string.mapa_guardar_ubicacion);
            btnAccion.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ubicar();
                }
            });
        } else {
            btnAccion.setText(R.string.mapa_abrir_en_mapa);
            // A client without coordinates gets a disabled button, so mostrar never builds a geo:
            // URI from empty values.
            btnAccion.setEnabled(tieneUbicacion());
            btnAccion.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mostrar();
                }
            });
        }
    }

    private void cargarCliente() {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT nombre, latitud, longitud FROM clientes WHERE codigo = ?", new String[]{cliente});
        if (c.moveToFirst()) {
            nombre = c.isNull(0) ? "" : c.getString(0);
            latitud = c.isNull(1) ? "" : c.getString(1);
            longitud = c.isNull(2) ? "" : c.getString(2);
        }
        c.close();

        tvNombre.setText(nombre);
        // With latitud "-34.9" and longitud "-56.16" the label reads "-34.9, -56.16".
        tvPosicion.setText(tieneUbicacion() ? latitud + ", " + longitud : "El cliente no tiene cargada su ubicación");
    }

    // Coordinates of "0.0" or empty are missing, as on the main screen.
    private boolean tieneUbicacion() {
        // Only the exact text "0.0" counts as zero here: a stored "0" or "0.00" passes as a
        // location.
        return !("0.0".equalsIgnoreCase(latitud) || "0.0".equalsIgnoreCase(longitud)
                || "".equalsIgnoreCase(latitud) || "".equalsIgnoreCase(longitud));
    }

    private void ubicar() {
        Ubicacion ub = Ubicacion.getInstancia(ServicioUbicacion.Companion.getTipoServicio());
        // Only fine location is checked; after the request this method returns, and it runs again
        // only if the grant arrives.
        if (!ub.tengoPermiso(this)) {
            Ubicacion.solicitarPermisos(this, this);
            return;
        }

        // The result is null when neither provider has a cached fix; no new fix is requested.
        Location posicion = ultimaPosicion();
        if (posicion == null) {
            Toast.makeText(this, "No se pudo obtener la ubicación del dispositivo", Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues valores = new ContentValues();
        // Stored as text, e.g. a latitude of -34.9011 becomes "-34.9011", matching how
        // cargarCliente reads it back.
        valores.put("latitud", Double.toString(posicion.getLatitude()));
        valores.put("longitud", Double.toString(posicion.getLongitude()));
        // estadosincro 1 is the filter DocumentoClass uses to send changed clients to the server.
        valores.put("estadosincro", 1);
        valores.put("fechamodificacion", MainScreen.FormatoFecha.format(new Date()));
        getDB.getInstance().getAndroidApp().update("clientes", valores, "codigo = ?", new String[]{cliente});
        InfoSincroBase.Notificar();

        Toast.makeText(this, "Ubicación guardada", Toast.LENGTH_SHORT).show();
        finish();
    }

    // The newest of the GPS and network providers' last fixes.
    private Location ultimaPosicion() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location mejor = null;
        // The strict ">" keeps the GPS fix when both fixes have the same time.
        for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location posicion = manager.getLastKnownLocation(proveedor);
            if (posicion != null && (mejor == null || posicion.getTime() > mejor.getTime())) {
                mejor = posicion;
            }
        }
        return mejor;
    }

    private void mostrar() {
        // For latitud "-34.9", longitud "-56.16" and nombre "Cliente 7" this gives
        // geo:-34.9,-56.16?q=-34.9,-56.16 (Cliente 7).
        String uriMapa = String.format("geo:%s,%s?q=%s,%s (%s)", latitud, longitud, latitud, longitud, nombre);
        Intent intentMapa = new Intent(Intent.ACTION_VIEW);
        intentMapa.setData(Uri.parse(uriMapa));
        startActivity(intentMapa);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first result belongs to fine location, the first entry of the permissions asked; a
        // denial leaves the screen as it is.
        if (requestCode == Ubicacion.SOLICITUD_PERMISOS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ubicar();
        }
    }
}
