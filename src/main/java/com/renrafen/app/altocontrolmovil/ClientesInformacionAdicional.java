/*
 * Shows extra details for the customer whose code arrives in the launching intent's "codigo"
 * extra. onCreate sets the layout, loads a ClienteClass from the shared database and copies its
 * basic fields. attachUi then looks up the views and fills them from those fields, the customer
 * and branch maps, and the list of policies.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

public class ClientesInformacionAdicional extends Activity {
    String codigo, nombre, razon, direccion, direccionEntrega, horario, rut, email;
    ClienteClass cliente;
    TextView tvNombre, tvCodigo, tvRazon, tvDireccion, tvRut, tvMail, tvCedulaORut;
    TextView tvCategoria1, tvSubCategoria1, tvCategoria2, tvSubCategoria2, tvZonaVenta, tvTipoCliente, tvDepartamento;
    TextView tvZonaReparto, tvListaPrecios, tvPais, tvPoliticas, tvDirentrega, tvHorario;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.informacion_adicional);

        // getExtras is dereferenced directly, so starting this activity without extras throws
        // here.
        codigo = getIntent().getExtras().getString("codigo");
        cliente=new ClienteClass();
        // The database must be assigned before Load, which reads the customer by code.
        cliente.BasedeDatos=getDB.getInstance().getAndroidApp();
        cliente.Load(codigo);
        nombre=cliente.nombre;
        razon=cliente.razon;
        email=cliente.mail;
        direccion=cliente.direccion;
        rut=cliente.ruc;
        direccionEntrega=cliente.direccionEntrega;
        horario=cliente.horario;
        // Must run after setContentView, because every findViewById in attachUi looks inside the
        // informacion_adicional layout.
        attachUi();
    }

    private void attachUi() {
        tvCodigo = (TextView)findViewById(R.id.txtAdicionalCodigo);
        tvCodigo.setText(codigo);
        tvNombre = (TextView)findViewById(R.id.txtAdicionalNombre);
        tvNombre.setText(nombre);
        tvRazon = (TextView)findViewById(R.id.txtAdicionalRazon);
        tvRazon.setText(razon);
        tvMail = (TextView)findViewById(R.id.txtAdicionalMail);
        tvMail.setText(email);
        tvDireccion = (TextView)findViewById(R.id.txtAdicionalDireccion);
        tvDireccion.setText(direccion);
        tvRut =(TextView)findViewById(R.id.txtAdicionalRut);
        tvRut.setText(rut);

        tvCedulaORut= (TextView)findViewById(R.id.txtCedulaRut);
        // A tipoContribuyenteCFE of 0 labels the number "RUT:", and any other value labels it
        // "CI:".
        if (cliente.tipoContribuyenteCFE==0)
        {
            tvCedulaORut.setText("RUT:");
        }
        else
        {
            tvCedulaORut.setText("CI:");
        }

        HashMap<String, String> mapaCliente = cliente.informacionAdicionalCliente();
        HashMap<String, String> mapaSucursal = cliente.informacionAdicionalSucursal();

        tvCategoria1 = (TextView)findViewById(R.id.txtAdicionalCategoria1);
        tvSubCategoria1 = (TextView)findViewById(R.id.txtAdicionalSubCategoria1);
        tvCategoria2 = (TextView)findViewById(R.id.txtAdicionalCategoria2);
        tvSubCategoria2 = (TextView)findViewById(R.id.txtAdicionalSubCategoria2);
        tvTipoCliente = (TextView)findViewById(R.id.txtAdicionalTipoCliente);
        tvPais = (TextView)findViewById(R.id.txtAdicionalPais);
        // Map.get returns null for an absent key, and trim on null throws, so each map must have
        // every key read here with a non-null value.
        tvCategoria1.setText(mapaCliente.get("categoria1").trim());
        tvSubCategoria1.setText(mapaCliente.get("subCategoria1").trim());
        tvCategoria2.setText(mapaCliente.get("categoria2").trim());
        tvSubCategoria2.setText(mapaCliente.get("subCategoria2").trim());
        tvTipoCliente.setText(mapaCliente.get("tipoCliente").trim());

        tvZonaReparto = (TextView)findViewById(R.id.txtAdicionalZonaReparto);
        tvZonaVenta = (TextView)findViewById(R.id.txtAdicionalZonaVenta);
        tvPais.setText(mapaSucursal.get("pais").trim());
        tvDepartamento = (TextView)findViewById(R.id.txtAdicionalDepartamento);
        tvListaPrecios = (TextView)findViewById(R.id.txtAdicionalListaPrecios);
        tvZonaReparto.setText(mapaSucursal.get("zonaReparto").trim());
        tvZonaVenta.setText(mapaSucursal.get("zonaVenta").trim());
        tvDepartamento.setText(mapaSucursal.get("departamento").trim());
        tvListaPrecios.setText(mapaSucursal.get("listaPrecios").trim());

        tvPoliticas=(TextView)findViewById(R.id.txtAdicionalPoliticas);
        tvDirentrega=(TextView)findViewById(R.id.txtAdicionalDirecciónEntrega);
        tvHorario=(TextView)findViewById(R.id.txtAdicionalHorario);

        String listaPoliticas="";
        // Builds one "codigo-descripcion" line per policy and adds a newline after each one except
        // the last. The last one is found by reference comparison with the list's final element.
        // Policies (3, "Contado") and (7, "Credito") give "3-Contado\n7-Credito", and an empty
        // list gives an empty string.
        for (PoliticaClass politica : cliente.Politicas)
        {
            listaPoliticas+=String.valueOf(politica.codigo).trim() + "-" +politica.descripcion.trim()
                    + ((politica!=cliente.Politicas.get(cliente.Politicas.size()-1)) ? "\n" : "");
        }
        tvPoliticas.setText(listaPoliticas);
        tvDirentrega.setText(direccionEntrega);
        tvHorario.setText(horario);
    }
}
