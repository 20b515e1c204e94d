/*
 * Shows a form for creating or editing a client, fills its spinners from local SQLite tables and
 * saves the result through ClienteClass. onCreate reads the launching intent's extras and gives
 * each spinner a listener that keeps the code before the first '-' of the chosen
 * "code-description" entry. It chains country to department to barrio, and each category to its
 * subcategories, by rebuilding the child adapter on each parent selection. When the action is
 * "Modificar", onResume loads the stored client and selects its values, and one-shot flags let the
 * chained listeners pick the stored child values when they first fire. Saving starts from the
 * icon's context menu or the options menu: it validates, copies fields and selected codes into
 * miCliente, calls Guardar, logs the activity, notifies sync and closes.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;


/**
 * Implements OnClickListener only for the menu icon; a plain click on it opens the same context
 * menu that a long press shows.
 */
public class ClienteFicha extends Activity implements View.OnClickListener{

    /**
     * The adapters are kept as fields so CargarClienteaModificar and the listeners can turn a
     * stored description back into a position with getPosition.
     */
    private ArrayAdapter<String> listaPreciosAdaptador;
    private ArrayAdapter<String> tipoCliAdaptador;
    private ArrayAdapter<String> condVentaAdaptador;
    private ArrayAdapter<String> paisAdaptador;
    private ArrayAdapter<String> departamentosAdaptador;
    private ArrayAdapter<String> barriosAdaptador;
    private ArrayAdapter<String> zonavAdaptador;
    private ArrayAdapter<String> zonarAdaptador;
    private ArrayAdapter<String> cate1Adaptador;
    private ArrayAdapter<String> cate2Adaptador;
    private ArrayAdapter<String> subcate1Adaptador;
    private ArrayAdapter<String> subcate2Adaptador;

    TextView tituloLista, txtRut = null;
    TextView txtNombre, txtRazon, txtDireccion, txtTelefono;
    Spinner spinLista, spinTipoCliente, spinCondicionVenta;
    Spinner spinzonav, spinzonar;
    /**
     * Each item array holds "code-description" strings; the text before the first '-' is the code
     * that every listener and the save step parse.
     */
    String[] listaItem, tipoClienteItem, condicionVentaItem, zonavItem, zonarItem, cate1Item, cate2Item, subcate1Item, subcate2Item;
    // An empty type or sale condition table leaves its spinner empty; the client is then saved with code 0.
    String codigoListaSeleccionado, codigoTipoSeleccionado = "0", codigoCondicionSeleccionado = "0";
    /**
     * These stay null until the zone spinner reports a selection; guardoCliente parses them as
     * integers.
     */
    String codigozonavSeleccionado, codigozonarSeleccionado;
    private Spinner spinPais;
    private Spinner spinDepartamento;
    private Spinner spinBarrio;
    private Spinner spincate1, spincate2, spinsubcate1, spinsubcate2;
    /**
     * The client being created or edited; CargarClienteaModificar fills it from the database, and
     * guardoCliente writes the form back into it before Guardar.
     */
    ClienteClass miCliente;
    private ListaDePreciosClass listaPrecioClass;
    private TiposClientesClass tipoClienteClass;
    private ClienteCondicionClass condicionVentaClass;
    private DepartamentoClass departamentoClass;
    private PaisClass paisClass;
    /**
     * IDs of the chosen barrio, department and country as text, set by the chained listeners and
     * parsed in guardoCliente; the country stays text when stored.
     */
    private String barrioSeleccionado;
    private String departamentoSeleccionado;
    private String paisseleecionado;
    private boolean banderaAsquerosaParaCargarSpinBarrioHastaMejorSolucion = false;//Bandera asquerosa que me permite cargar el barrio seleccionbado cuando modificamos un cliente
    // Same for the stored subcategories, on the first firing of each category listener.
    private boolean banderaSubcate1Cargada = false, banderaSubcate2Cargada = false;
    private RadioButton rdbContribuyenteE = null;
    private RadioButton rdbContribuyenteCF = null;
    private TextView tv_RutCi = null;
    private RadioGroup radioGroup = null;
    private EditText txtMail;

    ImageView icono;
    TextView lzonav,lzonar,lcate1,lcate2,lcontacto,lentrega,lhorario,laviso;
    public EditText txtcontacto, txtentrega, txthorario, txtaviso;

    /**
     * Intent values: route and position are passed to Guardar only when creating, the client code
     * is used when editing, and accion picks the mode, defaulting to "Crear" when the intent has
     * no extras.
     */
    String ruta ="";
    String posicion="";
    String accion="Crear";
    String cliente="";
    /**
     * Selected category and subcategory codes, set by the category listeners and by
     * CargarClienteaModificar, then parsed at save time.
     */
    public String cate1seleccionada, cate2seleccionada, subcate1seleccionada, subcate2seleccionada;

    @Override
    protected void onResume() {
        super.onResume();
        if (accion.equalsIgnoreCase("Modificar")){
            CargarClienteaModificar();

        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
	 	// A window feature has to be requested before the content view is set, so the no-title
	 	// request comes ahead of setContentView.
	 	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.clienteficha);

        // Without extras the defaults apply: empty route, position and client, and the "Crear"
        // action.
        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            ruta=extras.getString("Ruta");
            posicion=extras.getString("Posicion");
            accion=extras.getString("Accion");
            cliente=extras.getString("Cliente");
        }
        
        tituloLista = (TextView) findViewById(R.id.topText);
        tv_RutCi = (TextView) findViewById(R.id.titulo_clf_rut);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        spinLista = (Spinner) findViewById(R.id.clf_listaprecio);
        spinTipoCliente = (Spinner) findViewById(R.id.clf_tipocliente);
        spinCondicionVenta = (Spinner) findViewById(R.id.clf_condicionventa);

        txtNombre = (TextView) findViewById(R.id.clf_nombre);
        txtRazon = (TextView) findViewById(R.id.clf_razonsocial);
        txtDireccion = (TextView) findViewById(R.id.clf_direccion);
        txtTelefono = (TextView) findViewById(R.id.clf_telefono);
        txtRut = (TextView) findViewById(R.id.clf_rut);
        txtMail = (EditText) findViewById(R.id.clf_mail);

        rdbContribuyenteE = (RadioButton) findViewById(R.id.rdbContribuyenteEmpresa);
        rdbContribuyenteCF = (RadioButton) findViewById(R.id.rdbContribuyenteConsumidorFinal);
        spinDepartamento = (Spinner) findViewById(R.id.spinnerDepartamento);

        spinBarrio = (Spinner) findViewById(R.id.spinnerBarrio);
        spinPais = (Spinner) findViewById(R.id.spinnerPais);
        // Any action other than "Crear" is treated as editing for the title and the spinner
        // states.
        if (accion.equalsIgnoreCase("Crear")){
            tituloLista.setText("Crear cliente");
        }else{
            tituloLista.setText("Modificar cliente");
            spinCondicionVenta.setEnabled(true);
            spinTipoCliente.setEnabled(true);
            spinLista.setEnabled(true);
        }
        tituloLista.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));

        icono = (ImageView) findViewById(R.id.menuUltima);
	    // The context menu is shown on long press through registerForContextMenu and on plain
	    // click through onClick, both inflating the same menu.
	    registerForContextMenu(icono);
	    icono.setOnClickListener(this);

        spinzonav = (Spinner) findViewById(R.id.clf_zonaventa);
        spinzonar = (Spinner) findViewById(R.id.clf_zonareparto);
        spincate1 = (Spinner) findViewById(R.id.clf_cate1);
        spincate2 = (Spinner) findViewById(R.id.clf_cate2);
        spinsubcate1 = (Spinner) findViewById(R.id.clf_subcate1);
        spinsubcate2 = (Spinner) findViewById(R.id.clf_subcate2);
        txtcontacto = (EditText) findViewById(R.id.clf_contacto);
        txtentrega = (EditText) findViewById(R.id.clf_entrega);
        txthorario = (EditText) findViewById(R.id.clf_horario);
        txtaviso = (EditText) findViewById(R.id.clf_aviso);
        lzonav = (TextView) findViewById(R.id.l_zonaventa);
        lzonar = (TextView) findViewById(R.id.l_zonareparto);
        lcate1 = (TextView) findViewById(R.id.l_cate1);
        lcate2 = (TextView) findViewById(R.id.l_cate2);
        lcontacto = (TextView) findViewById(R.id.l_contacto);
        lentrega = (TextView) findViewById(R.id.l_entrega);
        lhorario = (TextView) findViewById(R.id.l_horario);
        laviso = (TextView) findViewById(R.id.l_aviso);

        miCliente = new ClienteClass();
        // The client shares the singleton database used by every query in this class.
        miCliente.BasedeDatos = getDB.getInstance().getAndroidApp();

	    listaPrecioClass = new ListaDePreciosClass();
	    // The price list entries come from ListaDePreciosClass already as "code-description"
	    // strings that this listener splits.
	    listaItem = listaPrecioClass.listaDePrecios();

	    listaPreciosAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaItem);
	    listaPreciosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinLista.setAdapter(listaPreciosAdaptador);

	    // Keeps the text before the first '-' as the list code, or the whole text if there is
	    // none: "7-Norte" gives "7". The row view is also recolored black.
	    spinLista.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
	            ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
	            String Separa = "-";
	            String Text = spinLista.getSelectedItem().toString();
	            int SeparaPos = Text.indexOf(Separa);
	            if (SeparaPos == -1) {
	                SeparaPos = Text.length();
	            }
	            codigoListaSeleccionado = Text.substring(0, SeparaPos);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });

        departamentoClass = new DepartamentoClass();
        paisClass = new PaisClass();
        // Countries feed the first link of the location chain; nothing below the country is loaded
        // until this spinner reports a selection.
        String[] paises = paisClass.listaDePaises();
        paisAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paises);
        paisAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPais.setAdapter(paisAdaptador);

        // Each country selection rebuilds the department adapter and re-registers the department
        // listener, so the department list always belongs to the country just chosen.
        spinPais.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String Text = spinPais.getSelectedItem().toString();
                int separaPosicion = Text.indexOf("-");
                if (separaPosicion == -1) {
                    separaPosicion = Text.length();
                }
                paisseleecionado = Text.substring(0, separaPosicion);//Guardamos el ID del País

                //Cuando hayamos obtenido el ID del país, cargamos el departamento correspondiente
                String[] departamentos = departamentoClass.listaDeDepartamentos(paisseleecionado);
                departamentosAdaptador = new ArrayAdapter<String>(ClienteFicha.this, android.R.layout.simple_spinner_item, departamentos);
                departamentosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinDepartamento.setAdapter(departamentosAdaptador);

                // Each department selection rebuilds the barrio list and registers a fresh barrio
                // listener for it.
                spinDepartamento.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String Text = spinDepartamento.getSelectedItem().toString();
                        int separaPosicion = Text.indexOf("-");
                        if (separaPosicion == -1) {
                            separaPosicion = Text.length();
                        }
                        departamentoSeleccionado = Text.substring(0, separaPosicion);//Guardamos el ID del departamento

                        //Cuando hayamos obtenido el ID del departamento, cargamos los barrios pertenecientes según país y departamento
                        String[] barrios = departamentoClass.listaDeBarrios(paisseleecionado, departamentoSeleccionado);
                        barriosAdaptador = new ArrayAdapter<String>(ClienteFicha.this, android.R.layout.simple_spinner_item, barrios);
                        barriosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinBarrio.setAdapter(barriosAdaptador);

                        //Si estamos modificando y todavía no se cargó el barrio del cliente, lo seleccionamos una sola vez
                        if (!banderaAsquerosaParaCargarSpinBarrioHastaMejorSolucion && accion.equalsIgnoreCase("Modificar")) {
                            int posicionDepartamento = departamentosAdaptador.getPosition(departamentoClass.obtenerDescripcionDepartamento(String.valueOf(miCliente.pais), String.valueOf(miCliente.departamento)));
                            // The barrio is looked up once the client's departamento is the selected
                            // one, so in that departamento's list; selecting it brings this listener
                            // back with that list.
                            if (posicionDepartamento >= 0 && posicionDepartamento != position) {
                                spinDepartamento.setSelection(posicionDepartamento, true);
                            } else {
                                spinBarrio.setSelection(barriosAdaptador.getPosition(departamentoClass.obtenerDescripcionBarrio(String.valueOf(miCliente.pais), String.valueOf(miCliente.departamento), String.valueOf(miCliente.barrio))));
                                // Setting the flag here, after the client's barrio is chosen,
                                // makes this block a one-time step per activity instance.
                                banderaAsquerosaParaCargarSpinBarrioHastaMejorSolucion = true;
                            }
                        }

                        // Registered anew on every department selection; it records the barrio ID
                        // from the entry the user or the code selects.
                        spinBarrio.setOnItemSelectedListener(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String Text = spinBarrio.getSelectedItem().toString();
                                int separaPosicion = Text.indexOf("-");
                                if (separaPosicion == -1) {
                                    separaPosicion = Text.length();
                                }
                                barrioSeleccionado = Text.substring(0, separaPosicion);//Guardamos el ID del barrio
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

		tipoClienteClass= new TiposClientesClass();
        // Client types are read without listaitems: the rows are counted first to size the array,
        // then filled from a query ordered by codigo, which fixes the spinner order.
        String Sqltipo = "select count(codigo) as countValue from tiposcliente";

	    int cantidad = 0;
        Cursor filtertipoCursor = getDB.getInstance().getAndroidApp().rawQuery(Sqltipo, null);
        if (filtertipoCursor.moveToFirst()){
            cantidad=filtertipoCursor.getInt(filtertipoCursor.getColumnIndex("countValue"));
        }
        filtertipoCursor.close();
	    // A count of zero gives an empty array and an empty spinner, unlike listaitems, which
	    // supplies a placeholder entry.
	    tipoClienteItem = new String[cantidad];

        Sqltipo = "select trim(codigo) || '-' || trim(descripcion) tipo from tiposcliente order by codigo ";

        Cursor tipoclienteitems = getDB.getInstance().getAndroidApp().rawQuery(Sqltipo, null);
	    if(tipoclienteitems.moveToFirst()){
	    	for (int i =0; i<tipoclienteitems.getCount(); i++){
	    		tipoClienteItem[i] = tipoclienteitems.getString(tipoclienteitems.getColumnIndex("tipo"));
	    		tipoclienteitems.moveToNext();
	    	}
	    }
	    tipoclienteitems.close();
	    
	
	    tipoCliAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipoClienteItem);
	    tipoCliAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinTipoCliente.setAdapter(tipoCliAdaptador);
	
	
	    // Same parsing as the price list: the code before '-' becomes codigoTipoSeleccionado,
	    // which guardoCliente parses as the client type.
	    spinTipoCliente.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
	            ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
	            String Separa = "-";
	            String Text = spinTipoCliente.getSelectedItem().toString();
	            int SeparaPos = Text.indexOf(Separa);
	            if (SeparaPos == -1) {
	                SeparaPos = Text.length();
	            }
	            codigoTipoSeleccionado = Text.substring(0, SeparaPos);
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });


	
	    // Sale conditions use the same count-then-fill steps as client types, over
	    // condicionesventa, with the same empty-table result.
	    condicionVentaClass= new ClienteCondicionClass();
	    Sqltipo = "SELECT COUNT(codigo) AS countValue FROM condicionesventa";
	    cantidad = 0;
        Cursor filtercondicionCursor = getDB.getInstance().getAndroidApp().rawQuery(Sqltipo, null);
        if (filtercondicionCursor.moveToFirst()){
            cantidad=filtercondicionCursor.getInt(filtercondicionCursor.getColumnIndex("countValue"));
        }
        filtercondicionCursor.close();

	    condicionVentaItem = new String[cantidad];

	    Sqltipo = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) tipo FROM condicionesventa ORDER BY codigo ";

        Cursor condicionventaitems = getDB.getInstance().getAndroidApp().rawQuery(Sqltipo, null);

	    if(condicionventaitems.moveToFirst()){
	    	for (int i =0; i<condicionventaitems.getCount(); i++){
	    		condicionVentaItem[i] = condicionventaitems.getString(condicionventaitems.getColumnIndex("tipo"));
	    		condicionventaitems.moveToNext();
	    	}
	    }
	    condicionventaitems.close();
	    
	
	    condVentaAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, condicionVentaItem);
	    condVentaAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinCondicionVenta.setAdapter(condVentaAdaptador);
	
	    // Records the condition code; when creating, guardoCliente loads the full condition from
	    // this code before saving.
	    spinCondicionVenta.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
	            ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
	            String Separa = "-";
	            String Text = spinCondicionVenta.getSelectedItem().toString();
	            int SeparaPos = Text.indexOf(Separa);
	            if (SeparaPos == -1) {
	                SeparaPos = Text.length();
	            }
	            codigoCondicionSeleccionado = Text.substring(0, SeparaPos);
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });


        // Zones come from listaitems, so an empty zone table shows the single entry "0-No hay
        // datos cargados" and the saved zone code is 0.
        zonavItem= listaitems("zonasventa");
	    zonavAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonavItem);
	    zonavAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinzonav.setAdapter(zonavAdaptador);
	
	
	    spinzonav.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
	            ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
	            String Separa = "-";
	            String Text = spinzonav.getSelectedItem().toString();
	            int SeparaPos = Text.indexOf(Separa);
	            if (SeparaPos == -1) {
	                SeparaPos = Text.length();
	            }
	            codigozonavSeleccionado = Text.substring(0, SeparaPos);
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });

        // Delivery zones follow the same steps as sales zones, over zonasreparto.
        zonarItem= listaitems("zonasreparto");
	    zonarAdaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonarItem);
	    zonarAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinzonar.setAdapter(zonarAdaptador);
	
	
	    spinzonar.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
	            ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
	            String Separa = "-";
	            String Text = spinzonar.getSelectedItem().toString();
	            int SeparaPos = Text.indexOf(Separa);
	            if (SeparaPos == -1) {
	                SeparaPos = Text.length();
	            }
	            codigozonarSeleccionado = Text.substring(0, SeparaPos);
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });


        // Category 1 drives subcategory 1: each selection reloads the subcatecli1 rows whose
        // catecli1 column equals the chosen code.
        cate1Item = listaitems("catecli1");
        cate1Adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cate1Item);
        cate1Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spincate1.setAdapter(cate1Adaptador);


        spincate1.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
                String Separa = "-";
                String Text = spincate1.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                cate1seleccionada = Text.substring(0, SeparaPos);

                //Cuando hayamos obtenido el ID de la categoría, cargamos sus subcategorías
                subcate1Item = listaitemssub("subcatecli1","catecli1",cate1seleccionada);
                subcate1Adaptador = new ArrayAdapter<String>(ClienteFicha.this, android.R.layout.simple_spinner_item, subcate1Item);
                subcate1Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinsubcate1.setAdapter(subcate1Adaptador);
                // On the first firing while editing, the client's stored subcategory is selected;
                // obtenerDescripcionGeneral receives the stored parent, so it matches rows of that
                // category only.
                if (!banderaSubcate1Cargada && accion.equalsIgnoreCase("Modificar")) {
                    spinsubcate1.setSelection(subcate1Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.subcate1,"subcatecli1",miCliente.cate1,"catecli1")));
                    banderaSubcate1Cargada = true;
                }

                // Registered anew with each category selection; it keeps the subcategory code
                // before '-'.
                spinsubcate1.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                        ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
                        String Separa = "-";
                        String Text = spinsubcate1.getSelectedItem().toString();
                        int SeparaPos = Text.indexOf(Separa);
                        if (SeparaPos == -1) {
                            SeparaPos = Text.length();
                        }
                        subcate1seleccionada = Text.substring(0, SeparaPos);


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) { }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Category 2 and subcategory 2 repeat the category 1 steps over catecli2 and subcatecli2,
        // with their own one-shot flag.
        cate2Item = listaitems("catecli2");
        cate2Adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cate2Item);
        cate2Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spincate2.setAdapter(cate2Adaptador);


        spincate2.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
                String Separa = "-";
                String Text = spincate2.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                cate2seleccionada = Text.substring(0, SeparaPos);

                //Cuando hayamos obtenido el ID de la categoría, cargamos sus subcategorías
                subcate2Item = listaitemssub("subcatecli2","catecli2",cate2seleccionada);
                subcate2Adaptador = new ArrayAdapter<String>(ClienteFicha.this, android.R.layout.simple_spinner_item, subcate2Item);
                subcate2Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinsubcate2.setAdapter(subcate2Adaptador);
                if (!banderaSubcate2Cargada && accion.equalsIgnoreCase("Modificar")) {
                    spinsubcate2.setSelection(subcate2Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.subcate2,"subcatecli2",miCliente.cate2,"catecli2")));
                    banderaSubcate2Cargada = true;
                }

                spinsubcate2.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                        ((TextView)v).setTextColor(ContextCompat.getColor(getBaseContext(),R.color.Negro));
                        String Separa = "-";
                        String Text = spinsubcate2.getSelectedItem().toString();
                        int SeparaPos = Text.indexOf(Separa);
                        if (SeparaPos == -1) {
                            SeparaPos = Text.length();
                        }
                        subcate2seleccionada = Text.substring(0, SeparaPos);


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) { }
                });

                // The extra-data permission check runs inside this callback, so the category,
                // subcategory, zone and delivery fields and their labels are hidden and disabled
                // when category 2 reports a selection and the permission is off. Hidden spinners
                // keep their selections, so guardoCliente still parses their codes.
                if (!Permisos.Companion.getDatosExtrasCliente()){
                    spincate1.setEnabled(false);
                    spincate1.setVisibility(View.GONE);
                    spinsubcate1.setEnabled(false);
                    spinsubcate1.setVisibility(View.GONE);
                    spincate2.setEnabled(false);
                    spincate2.setVisibility(View.GONE);
                    spinsubcate2.setEnabled(false);
                    spinsubcate2.setVisibility(View.GONE);

                    spinzonar.setEnabled(false);
                    spinzonar.setVisibility(View.GONE);
                    spinzonav.setEnabled(false);
                    spinzonav.setVisibility(View.GONE);

                    txtaviso.setEnabled(false);
                    txtaviso.setVisibility(View.GONE);
                    txtentrega.setEnabled(false);
                    txtentrega.setVisibility(View.GONE);
                    txthorario.setEnabled(false);
                    txthorario.setVisibility(View.GONE);
                    txtcontacto.setEnabled(false);
                    txtcontacto.setVisibility(View.GONE);
                    lzonav.setVisibility(View.GONE);
                    lzonar.setVisibility(View.GONE);
                    lcate1.setVisibility(View.GONE);
                    lcate2.setVisibility(View.GONE);
                    lcontacto.setVisibility(View.GONE);
                    lentrega.setVisibility(View.GONE);
                    lhorario.setVisibility(View.GONE);
                    laviso.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });



        // Only relabels the ID field, CI for final consumer and RUT for company; verificoDatos and
        // guardoCliente read the buttons directly.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                if (rb == rdbContribuyenteCF) {
                    tv_RutCi.setText("CI");
                } else if (rb == rdbContribuyenteE) {
                    tv_RutCi.setText("RUT");
                }
            }
        });
	}
	
	/**
	 * Reads the client named by the Cliente extra and puts every stored value into the form. Each
	 * spinner is positioned by turning the stored code into its "code-description" text and asking
	 * the adapter for that text's position, so the text must match an adapter entry exactly.
	 */
	void CargarClienteaModificar(){
        miCliente.Load(cliente);

        txtNombre.setText(miCliente.nombre.trim());
        txtRazon.setText(miCliente.razon.trim());
        txtDireccion.setText(miCliente.direccion.trim());
        txtTelefono.setText(miCliente.telefono.trim());
        txtRut.setText(miCliente.ruc.trim());
        txtMail.setText(miCliente.getMail().trim());

        // 0 means company; any other value is treated as final consumer and also relabels the ID
        // field as CI.
        if (miCliente.tipoContribuyenteCFE == 0) {
            rdbContribuyenteE.setChecked(true);
        } else {
            rdbContribuyenteCF.setChecked(true);
            tv_RutCi.setText("CI");
        }

        // Selecting the country starts the listener chain that rebuilds departments and, through
        // the barrio flag, moves to the client's department and barrio.
        spinPais.setSelection(paisAdaptador.getPosition(paisClass.obtenerDescripcionPais(String.valueOf(miCliente.pais))), true);
        spinTipoCliente.setSelection(tipoCliAdaptador.getPosition(tipoClienteClass.obtenerDescripcion(miCliente.tipoCliente)), true);
        spinLista.setSelection(listaPreciosAdaptador.getPosition(listaPrecioClass.obtenerDescripcion(miCliente.lista)), true);
        spinCondicionVenta.setSelection(condVentaAdaptador.getPosition(condicionVentaClass.obtenerDescripcion(miCliente.condicionVenta.codigo)));
        // A parent of 0 makes obtenerDescripcionGeneral match on the category code alone.
        spincate1.setSelection(cate1Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.cate1,"catecli1",0,"")));
        // The assignment inside the call also records the stored category as cate1seleccionada,
        // and the subcategory adapter is built here directly instead of waiting for the category
        // listener.
        subcate1Item = listaitemssub("subcatecli1","catecli1",cate1seleccionada = String.valueOf(miCliente.cate1));

        subcate1Adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subcate1Item);
        subcate1Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinsubcate1.setAdapter(subcate1Adaptador);
        spinsubcate1.setSelection(subcate1Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.subcate1,"subcatecli1",miCliente.cate1,"catecli1")));
        // The stored code is kept directly, so a save that never touches the spinner writes the
        // same subcategory back.
        subcate1seleccionada=String.valueOf(miCliente.subcate1);

        spincate2.setSelection(cate2Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.cate2,"catecli2",0,"")));
        subcate2Item = listaitemssub("subcatecli2","catecli2",cate2seleccionada = String.valueOf(miCliente.cate2));

        subcate2Adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subcate2Item);
        subcate2Adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinsubcate2.setAdapter(subcate2Adaptador);
        spinsubcate2.setSelection(subcate2Adaptador.getPosition(obtenerDescripcionGeneral(miCliente.subcate2,"subcatecli2",miCliente.cate2,"catecli2")));
        subcate2seleccionada=String.valueOf(miCliente.subcate2);

	    // Delivery address, contact, schedule and notice are trimmed before display, the same way
	    // guardoCliente trims them when saving.
	    txtentrega.setText(miCliente.direccionEntrega.trim());
	    txtcontacto.setText(miCliente.contacto.trim());
	    txthorario.setText(miCliente.horario.trim());
	    txtaviso.setText(miCliente.aviso.trim());
		spinzonav.setSelection(zonavAdaptador.getPosition(obtenerDescripcionGeneral(miCliente.zonaventa,"zonasventa",0,"")));
		spinzonar.setSelection(zonarAdaptador.getPosition(obtenerDescripcionGeneral(miCliente.zonareparto,"zonasreparto",0,"")));

        // The client code may carry a branch after '-': "1500-2" sets sucursal to 2, while a code
        // without '-' leaves sucursal as Load set it.
        String[] arr = miCliente.codigo.split("-");
        if (arr.length>1){
            miCliente.sucursal = Integer.parseInt(arr[1]);
        }
	}
	
	/**
	 * Returns one row as "code-description" text, the same format as the spinner items, so the
	 * result can go straight to getPosition. With codigopadre above 0 the parent column must match
	 * too: (3,"subcatecli1",2,"catecli1") queries subcatecli1 WHERE codigo = 3 and catecli1=2;
	 * with 0 only the code is used.
	 */
	public String obtenerDescripcionGeneral(int codigo,String tabla,int codigopadre,String tablapadre ) {
		
		String comandoPro = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) FROM " + tabla + " WHERE codigo = " + codigo;
		if(codigopadre>0){
			comandoPro = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) FROM " + tabla + " WHERE codigo = " + String.valueOf(codigo) +" and "+tablapadre+"="+String.valueOf(codigopadre);
		}
		// The compiled statement is closed in the finally block on both the found and the no-row
		// path.
		SQLiteStatement resultado = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		// No matching row (a client stored without that code) gives "", which no adapter holds.
		try {
			return resultado.simpleQueryForString();
		} catch (SQLiteDoneException sinFila) {
			return "";
		} finally {
			resultado.close();
		}
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater menuInf = getMenuInflater();
	        menuInf.inflate(R.menu.visitamenu, menu);
	        return true;
	    }


	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	 // Both menus go through menuclick, so saving behaves the same from either one.
	    	 menuclick(item);
	        return false;
	    }
	    
	    private void menuclick(MenuItem item)
		{
			// Only the save item is handled; any other item from the menu resource does nothing
			// here.
			switch (item.getItemId())
	        {
	            case R.id.Vis_MnuGuarda:
	                guardoCliente();
	            break;
	        }
		}

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        MenuInflater inflater = getMenuInflater();
	        // Only the icon, the sole view registered for a context menu, gets the menu items and
	        // header.
	        if (v.getId()==R.id.menuUltima) {
	            menu.setHeaderTitle("Menu:");
	            inflater.inflate(R.menu.visitamenu, menu);
	        }
	    }

	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        menuclick(item);
	        return true;
	    }
	
	    /**
	     * Validates, copies the form into miCliente and saves it; any failed check returns with
	     * the activity still open. The setters run first inside a try, so a value they reject
	     * shows its message and stops the save before any other field of miCliente is changed.
	     */
	    public void guardoCliente(){
	        if (verificoDatos()) {
                miCliente.BasedeDatos = getDB.getInstance().getAndroidApp();

                String Separa = "-";
                String Text = spinLista.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }

                // A second name check shown as a toast; verificoDatos has already required a
                // non-blank name with a dialog.
                if (txtNombre.getText().toString().trim().length() < 1) {
                    Toast.makeText(getBaseContext(), "El campo Nombre esta vacio.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    miCliente.setNombre(txtNombre.getText().toString().trim());
                    miCliente.setRazon(txtRazon.getText().toString().trim());
                    miCliente.setTelefono(txtTelefono.getText().toString().trim());
                    miCliente.setMail(txtMail.getText().toString().trim());

                } catch (Exception ex) {
                    Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                miCliente.direccion = txtDireccion.getText().toString().trim();
                miCliente.ruc = txtRut.getText().toString().trim();

                // Company maps to 0 and consumer to 1, the same codes CargarClienteaModificar
                // reads back.
                if (rdbContribuyenteE.isChecked()) {
                    miCliente.tipoContribuyenteCFE = 0;
                } else {
                    miCliente.tipoContribuyenteCFE = 1;
                }
                // The IDs were stored by the listeners as the digits before '-', so an entry like
                // "4-Centro" becomes 4 here.
                miCliente.departamento = Integer.parseInt(departamentoSeleccionado);
                miCliente.barrio = Integer.parseInt(barrioSeleccionado);
                miCliente.pais = paisseleecionado.trim();

                miCliente.lista = Integer.parseInt(codigoListaSeleccionado);

                miCliente.tipoCliente = Integer.parseInt(codigoTipoSeleccionado);
                // When editing, this object carries only the condition code; the create path below
                // replaces it with the fully loaded condition.
                miCliente.condicionVenta = new ClienteCondicionClass();
                miCliente.condicionVenta.codigo = Integer.parseInt(codigoCondicionSeleccionado);

                miCliente.cate1=Integer.parseInt(cate1seleccionada);
                miCliente.cate2=Integer.parseInt(cate2seleccionada);

                // Without a recorded subcategory 1, both subcategories default to 1; the check
                // looks only at subcate1seleccionada.
                if (subcate1seleccionada==null){
                    miCliente.subcate1 =1;
                    miCliente.subcate2 =1;
                }else{
                    miCliente.subcate1 =Integer.parseInt(subcate1seleccionada);
                    miCliente.subcate2 =Integer.parseInt(subcate2seleccionada);
                }


                miCliente.direccionEntrega =txtentrega.getText().toString().trim();
                miCliente.aviso =txtaviso.getText().toString().trim();
                miCliente.horario =txthorario.getText().toString().trim();
                miCliente.contacto =txtcontacto.getText().toString().trim();
                // Zone codes come from the zone listeners, or 0 from the placeholder entry when a
                // zone table is empty.
                miCliente.zonaventa =Integer.parseInt(codigozonavSeleccionado);
                miCliente.zonareparto =Integer.parseInt(codigozonarSeleccionado);

                if (accion.equalsIgnoreCase("Crear")){

                    // Creating loads the whole sale condition row from the chosen code, so Guardar
                    // receives the full condition.
                    ClienteCondicionClass condicion = new ClienteCondicionClass();
                    condicion.BasedeDatos = getDB.getInstance().getAndroidApp();
                    condicion.load(Integer.parseInt(codigoCondicionSeleccionado));
                    miCliente.condicionVenta = condicion;

                    // Creating passes no client code but the route and position from the intent;
                    // on success the activity is logged with the new client code,
                    // MainScreen.CreaNuevoCliente is set, sync is notified and the form closes.
                    if(miCliente.Guardar("",ruta,posicion,ClienteFicha.this)){
                        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Crea cliente "+miCliente.getCodigoCliente());
                        MainScreen.CreaNuevoCliente=true;

                        // Invocamos 1er Job
                        InfoSincroBase.Notificar();

                        finish();
                    }
                }else{
                    // Editing passes the existing client code and no route or position, then logs
                    // a "Modifica" entry and does the same flag, notification and close. If
                    // Guardar returns false nothing else happens and the form stays open.
                    if(miCliente.Guardar(cliente,"","",ClienteFicha.this)){
                        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Modifica cliente "+miCliente.getCodigoCliente());
                        MainScreen.CreaNuevoCliente=true;
                        InfoSincroBase.Notificar();
                        finish();
                    }
                }
            }
        }
	    
	    /**
	     * Shows a dialog and returns false on the first failed rule: the name must not be blank,
	     * and for a company taxpayer the address must not be blank either; a final consumer may
	     * leave it empty.
	     */
	    boolean verificoDatos(){

        if(txtNombre.getText().toString().trim().length()==0){
            new AlertDialog.Builder(this).setMessage("Nombre incorrecto").setPositiveButton("OK", null).show();
            return false;

        }

        if(rdbContribuyenteE.isChecked()) {
            if (txtDireccion.getText().toString().trim().length()==0) {
                new AlertDialog.Builder(this).setMessage("El campo Dirección no puede ser vacío").setPositiveButton("OK", null).show();
                return false;
            }
        }

        return true;
	    }
	
	    //Si presiona boton atras en el teclado, pedir confirmación para salir de la ficha
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	        // Consumes the back key by returning true, so the activity does not close on its own;
	        // only "Si" finishes it, and setCancelable(false) keeps the dialog from being
	        // dismissed without a choice.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
	            dialogo.setMessage("¿Seguro desea salir de la ficha del cliente?");
	            dialogo.setCancelable(false);
	            dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogo1, int id) {
	                    finish();//Cerramos la actividad
	                }
	            });
	            dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogo, int id) {
	                    return;
	                }
	            });
	            dialogo.show();
	            return true;
	            
	    	}
	        // Every other key keeps the default Activity handling.
	        return super.onKeyDown(keyCode, event);
	    }
	    
	    @Override
	    public void onClick(View v) {
	        // Any click routed here opens the context menu for that view, and only the icon has
	        // this listener.
	        openContextMenu(v);
	    }

    /**
     * Returns a table's rows as "code-description" strings ordered by code, counting first to size
     * the array. An empty table yields one entry, "0-No hay datos cargados", so the spinner always
     * has an item and the parsed code is 0. The table name is joined into the SQL text; every call
     * here passes a literal name.
     */
    public String[] listaitems(String tabla){
        String comandoPro = "SELECT COUNT(codigo) FROM "+tabla;
        SQLiteStatement resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        int contarListas = (int)resultadoSqlSimple.simpleQueryForLong();
        resultadoSqlSimple.close();

        String[] itemsLista;
        if (contarListas > 0) {
            itemsLista = new String[contarListas];
            comandoPro = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) tipo FROM "+tabla+" ORDER BY codigo ";

            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);
            if (cursor.moveToFirst()) {
                for (int i =0; i<cursor.getCount(); i++){
                    itemsLista[i] = cursor.getString(cursor.getColumnIndex("tipo"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return itemsLista;

        } else {
            itemsLista = new String[1];
            String mensaje = "0-No hay datos cargados";
            itemsLista[0] = mensaje;

            return itemsLista;
        }
    }
    /**
     * Works like listaitems but keeps only rows whose parent column equals codigopadre, which is
     * bound as a parameter in both the count and the list query, while the table and column names
     * are joined into the SQL. A category without subcategories gives the "0-No hay datos
     * cargados" entry and code 0.
     */
    public String[] listaitemssub(String tabla, String padre,String codigopadre){
        String comandoPro = "SELECT COUNT(codigo) FROM "+tabla + " where "+padre+"=?";
        SQLiteStatement resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultadoSqlSimple.bindString(1, String.valueOf(codigopadre));
        int contarListas = (int)resultadoSqlSimple.simpleQueryForLong();
        resultadoSqlSimple.close();

        String[] itemsLista;
        if (contarListas > 0) {
            itemsLista = new String[contarListas];
            comandoPro = "SELECT TRIM(codigo) || '-' || TRIM(descripcion) tipo FROM "+tabla+" where "+padre+"=? ORDER BY codigo ";

            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, new String[]{String.valueOf(codigopadre)});
            if (cursor.moveToFirst()) {
                for (int i =0; i<cursor.getCount(); i++){
                    itemsLista[i] = cursor.getString(cursor.getColumnIndex("tipo"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return itemsLista;

        } else {
            itemsLista = new String[1];
            String mensaje = "0-No hay datos cargados";
            itemsLista[0] = mensaje;

            return itemsLista;
        }
    }

}
