/*
 * Runs a stock-movement document screen. It loads every article with HabilitadoStock = 1 from the
 * local SQLite database into row maps. The user picks a stock document type, filters and searches
 * the rows, and builds quantities with quick-amount buttons, a typed amount, a double tap or a
 * barcode scanner, then saves through MovimientoStockClass. originalValues holds one HashMap per
 * article, and searchResults, which backs the list adapter, holds the subset on screen; both hold
 * the same map objects, so a put through either list reaches the same row. selectedPosition,
 * codeView, code and productCount describe the tapped row and must be set by onItemClick before
 * totalCalculation, limpiarRenglon or the lot dialogs act. Quantity changes are mirrored into
 * MiDocumento through AgregarRenglon or QuitarRenglonArticulo, and lot articles also record
 * amounts on LoteClass and PalletClass entries, handled according to the document's stock setting
 * of 1 or 2.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Lotes.LoteClass;
import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;
import com.renrafen.app.altocontrolmovil.SincroControl.InfoSincroBase;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MovimientoStock extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, ProductListRecyclerViewClickListenerLotes {

    /**
     * Detail fields for the tapped article: code_value, stock_value and um_value show the codigo,
     * saldo and unidadmin read in onItemClick, and um_value may instead show the document line
     * quantity when unidad combinada is on.
     */
    TextView code_value, stock_value, um_value,txtUser;
    /**
     * Free-text search; every change rebuilds the visible rows from originalValues through the
     * TextWatcher set in onCreate, according to the current filter mode.
     */
    EditText searchBox;
    /**
     * code holds the codigo of the last tapped article and is the key used for document lines in
     * limpiarRenglon, totalCalculation and SeleccionDobleClick; codigodocumento is the text before
     * the first '-' of the doclista item.
     */
    String code, stock, umin,codigodocumento = "";
    /**
     * Quantity TextView of the tapped row, taken from its ViewHolder; null means there is no
     * amount target, and every amount button checks it before acting.
     */
    TextView codeView;
    /**
     * Running quantity of the tapped row, reloaded from the row's shown text on each tap, so new
     * amounts add to what the row already shows.
     */
    BigDecimal productCount;
    /**
     * Index of the tapped row in searchResults, which matches the adapter's positions, or -1 when
     * nothing is selected; a search change resets it to -1.
     */
    int selectedPosition = -1;
    /**
     * Time of the first tap of a possible double tap; SeleccionDobleClick compares the next tap on
     * the same row against a 1200 ms window from this time.
     */
    private Date fechaClick = new java.util.Date();
    /**
     * Set after a double tap is handled, so a third quick tap counts as a new single tap instead
     * of a second double tap.
     */
    private boolean esDobleClick;
    /**
     * One HashMap per article, built by cargarRenglones, with keys description, quantity, id,
     * codigo, linea, lotes and exigelote; it keeps every row whatever the filter or search shows.
     */
    ArrayList<HashMap<String, Object>> originalValues;
    /**
     * The rows currently shown. The adapter is built on this list, and ArrayAdapter edits the list
     * it is given, so adapter clear and add calls change this list directly.
     */
    ArrayList<HashMap<String, Object>> searchResults;
    /**
     * Whether the chosen document has ControlaEnvases set to 1 in compxdocumento; it is copied
     * into MiDocumento each time a document is picked.
     */
    private boolean documentoEnvase = false;
    /// Lineas ...
    Spinner spinnerFilter;
    /**
     * Description of the tapped article, taken from its row in onItemClick.
     */
    String articulodescripcion;
    /**
     * Number of distinct article lines that have prices; filterProductSpinner is sized to it plus
     * two slots for Todas and Facturado.
     */
    int count;
    /// Listado documentos ...
    Spinner doclista, SpinnerEmpresa;
    /**
     * Filter mode: 0 for Todas, -1 for Facturado, otherwise the numeric line code parsed from the
     * filter entry; the search and filter code both branch on it.
     */
    int lineaseleccionada = 0;
    /**
     * Labels for the three spinners: filter entries, document entries as codigo-descripcion, and
     * company entries from EmpresaClass.
     */
    String[] filterProductSpinner, filtrodocspinner, ListaEmpresas;
    /**
     * True until the first filter spinner callback, which fires when its adapter is set and must
     * not rebuild the list; row taps also clear it.
     */
    Boolean primercarga = true;
    /**
     * Row ids of the loaded articles, indexed like description, codigoarticulo, lineaarticulo and
     * exigeLote; together these parallel arrays are what cargarRenglones turns into row maps.
     */
    int[] id;
    Bitmap[] imagen;
    /**
     * exigeLote keeps the text of the exigelote column; the code compares it with "1" or parses it
     * to decide whether an article needs lots.
     */
    String[] description, codigoarticulo,lineaarticulo,exigeLote;
    /**
     * List adapter over searchResults; onCreate builds it twice, and the second instance is the
     * one bound to listView and used from then on.
     */
    CustomListViewAdapterProduct adapter_sinimagen;
    /**
     * Writable handle from myDbHelper, shared with MiDocumento and with article and line objects;
     * since the helper is closed at times, code checks isOpen and fetches a new handle before use.
     */
    private SQLiteDatabase AndroidApp;
    LocalDataBaseHelper myDbHelper;
    /**
     * Row view highlighted last, so its selected state can be cleared on the next tap.
     */
    View selectedView;
    /// Documento
    String IdDocModificar = "";
    /**
     * The document being built; its Renglones list holds one line per article with a quantity and
     * is what the save path checks and writes.
     */
    MovimientoStockClass MiDocumento;
    /**
     * 1 when the chosen document moves stock between an origin and a destination deposit; lots are
     * then listed with deposit -1 and an origin/destination choice is needed. It starts from the
     * launching intent, and each document pick that finds a matching configuration overwrites it.
     */
    int esDobleStock;
    /**
     * Company code written into MiDocumento on save; it falls back to the seller's company when
     * the spinner entry has no usable code.
     */
    int EmpresaSeleccionada;
    /**
     * Pattern with at most two decimals; onCreate also forces two minimum digits, so 2.5 shows as
     * 2.50 with the locale's separator.
     */
    DecimalFormat formatoNumeros = new DecimalFormat("#####.##");
    /**
     * Seven quick-amount buttons whose labels and amounts come from MainScreen.VBtn1 to VBtn7.
     */
    Button Btn1, Btn2, Btn3, Btn4, Btn5, Btn6, Btn7;
    ImageButton imgBtnLimpiarBuscador;
    ImageView Icono;
    ListView listView;
    /**
     * contenedorVentana takes focus to pull it away from the search box; detalleArticulo and
     * detalleLotes are swapped by mostrarDetalles; contenedorBotonesLotes replaces
     * contenedorBotones for lot articles.
     */
    ConstraintLayout contenedorVentana,detalleArticulo,detalleLotes, contenedorBotonesLotes; /// footerDoc
    LinearLayout contenedorBotones;
    /**
     * Lists the tapped article's pallets when a stock 2 document applies an amount to a lot
     * article.
     */
    RecyclerView recyclerViewLotes;
    /**
     * Adapter for recyclerViewLotes, recreated each time a stock 2 amount is applied to a lot
     * article; it is null until then, which is why limpiarRenglon checks it.
     */
    ProductListLotesAdapter adaptadorLotes;
    ////// Variabes codigo barras
    Boolean UsaCodigoBarras = true;
    /**
     * Characters typed by a barcode scanner, collected key by key in onKeyDown until ENTER sends
     * them to CargarTotaldesdebarras.
     */
    String ba_CodigoRecibido = "";
    /**
     * Settings of the picked document; its stock value (1 or 2) chooses how lots are handled, and
     * it must be loaded before a tapped row reaches manejarBotones or totalCalculation.
     */
    Configuraciones.DocumentoConfiguracion configuracionDocumento;
    /**
     * Index into the tapped article's lot list chosen in the lot recycler view; -1 means none, and
     * cambiarCantidadEnLote then uses the first entry.
     */
    int loteSeleccionado = -1;
    /**
     * Spinner position of the document in force, used to tell a real change from a repeated
     * callback and to restore the spinner when a change is refused; it starts at 0, the spinner's
     * first selection.
     */
    private int ultimoDocumentoSeleccionadoPosicion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught at the end and only printed, so a failure part way
        // leaves the screen partly wired.
        try {
            MainScreen.estadoenvio = -1;
            formatoNumeros.setMinimumFractionDigits(2);
            //// Declara productCount inicial ...
            productCount = new BigDecimal("0.00");
            MiDocumento = new MovimientoStockClass();
            MiDocumento.Renglones = new ArrayList<MovimientoStockRenglonClass>();
            // Window features must be requested before setContentView, which is why the title and
            // fullscreen settings come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.list_item_detail);
            Bundle extras = getIntent().getExtras();
            // An empty idmodifica means a new document; any other value is the id of a saved
            // document that is loaded now and deleted after the new one is saved.
            IdDocModificar = extras.getString("idmodifica");
            esDobleStock = extras.getInt("esDobleStock"); /// esDobleStock == 1 : Habilitar el origen, destino en el listado de documentos.
            Icono = (ImageView) findViewById(R.id.datos_documento_comentario_sincro);
            registerForContextMenu(Icono);
            Icono.setOnClickListener(this);
            txtUser = (TextView) findViewById(R.id.contenedorBotones);
            searchBox = (EditText) findViewById(R.id.lineadto);
            code_value = (TextView) findViewById(R.id.btnCertificadoDGI);
            um_value = (TextView) findViewById(R.id.spinnerModoTarjetas2);
            stock_value = (TextView) findViewById(R.id.mono);
            originalValues = new ArrayList<HashMap<String, Object>>();
            searchResults = new ArrayList<HashMap<String, Object>>();
            imgBtnLimpiarBuscador = (ImageButton) findViewById(R.id.edtTrMonto);
            contenedorVentana = (ConstraintLayout) findViewById(R.id.footerDoc);
            detalleArticulo = (ConstraintLayout) findViewById(R.id.cancel_action);
            detalleLotes = (ConstraintLayout) findViewById(R.id.cargarPrueba2);
            recyclerViewLotes = (RecyclerView) findViewById(R.id.layoutExterior);
            contenedorBotones = (LinearLayout) findViewById(R.id.enterAlwaysCollapsed);
            contenedorBotonesLotes = (ConstraintLayout) findViewById(R.id.btnLimpiarFiltros);
            /// Botones generales
            Btn1 = (Button) findViewById(R.id.etRecargoGlobal);
            Btn2 = (Button) findViewById(R.id.exploradocpie);
            Btn3 = (Button) findViewById(R.id.fac_correlativo);
            Btn4 = (Button) findViewById(R.id.exitUntilCollapsed);
            Btn5 = (Button) findViewById(R.id.etObservacionStock);
            Btn6 = (Button) findViewById(R.id.fac_check);
            Btn7 = (Button) findViewById(R.id.fac_cancela);
            /// Formatea los valores segun mainscreen ...
            int tbtn1 = (int)MainScreen.VBtn1;
            if((MainScreen.VBtn1-tbtn1)==0)
                Btn1.setText(Integer.toString(tbtn1));
            else
                Btn1.setText(formatoNumeros.format(MainScreen.VBtn1));
            int tbtn2 = (int)MainScreen.VBtn2;
            if((MainScreen.VBtn2-tbtn2)==0)
                Btn2.setText(Integer.toString(tbtn2));
            else
                Btn2.setText(formatoNumeros.format(MainScreen.VBtn2));
            int tbtn3 = (int)MainScreen.VBtn3;
            if((MainScreen.VBtn3-tbtn3)==0)
                Btn3.setText(Integer.toString(tbtn3));
            else
                Btn3.setText(formatoNumeros.format(MainScreen.VBtn3));
            int tbtn4 = (int)MainScreen.VBtn4;
            if((MainScreen.VBtn4-tbtn4)==0)
                Btn4.setText(Integer.toString(tbtn4));
            else
                Btn4.setText(formatoNumeros.format(MainScreen.VBtn4));
            int tbtn5 = (int)MainScreen.VBtn5;
            if((MainScreen.VBtn5-tbtn5)==0)
                Btn5.setText(Integer.toString(tbtn5));
            else
                Btn5.setText(formatoNumeros.format(MainScreen.VBtn5));
            int tbtn6 = (int)MainScreen.VBtn6;
            if((MainScreen.VBtn6-tbtn6)==0)
                Btn6.setText(Integer.toString(tbtn6));
            else
                Btn6.setText(formatoNumeros.format(MainScreen.VBtn6));
            int tbtn7 = (int)MainScreen.VBtn7;
            if((MainScreen.VBtn7-tbtn7)==0)
                Btn7.setText(Integer.toString(tbtn7));
            else
                Btn7.setText(formatoNumeros.format(MainScreen.VBtn7));
            // createDataBase and openDataBase must run before getWritableDatabase; a failed create
            // is turned into an Error, which the outer catch does not handle.
            myDbHelper = new LocalDataBaseHelper(this);
            try {
                myDbHelper.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }
            try {
                myDbHelper.openDataBase();
            } catch (SQLException sqle) {
                throw sqle;
            }
            AndroidApp = myDbHelper.getWritableDatabase();
            //// Abre base local en documento ...
            MiDocumento.BasedeDatos = AndroidApp;
            // The sort column is taken from MainScreen.ordenArticulosDocumento and pasted into the
            // SQL; only articles with HabilitadoStock = 1 become rows.
            String q = "SELECT a.descripcion,a._id,rtrim(a.codigo)codigo,a.linea,exigelote FROM articulos a WHERE HabilitadoStock = 1 ORDER BY a."+MainScreen.ordenArticulosDocumento.trim()+" ";
            String filterProduct = "SELECT COUNT(DISTINCT ar.linea) AS countValue FROM articulos ar JOIN precios pr ON pr.articulo = ar.codigo ORDER BY ar.linea";
            Cursor cursor = AndroidApp.rawQuery(q, null);
            cursor.moveToFirst();
            Cursor filterCursor = AndroidApp.rawQuery(filterProduct, null);
            // The line count covers only lines of articles that have prices, the same join the
            // item query below uses.
            if (filterCursor.moveToFirst()) {
                count = filterCursor.getInt(filterCursor.getColumnIndex("countValue"));
                filterCursor.close();
            }
            //// Agrega items en el filtro ...
            filterProductSpinner = new String[count + 2];
            filterProductSpinner[0] = "Todas";
            filterProductSpinner[1] = "Facturado";
            int i = 0;
            String filterProductItems = "SELECT DISTINCT trim(a.linea) || '-' || trim(l.descripcion)linea FROM articulos a JOIN lineas l ON l.codigo = a.linea JOIN precios pr ON pr.articulo = a.codigo ORDER BY a.linea ";
            Cursor cursorFilterProductItems = AndroidApp.rawQuery(filterProductItems,null);
            // Line entries start at index 2, after Todas and Facturado, as "linea-descripcion";
            // the filter listener later parses the code before the '-'.
            if (cursorFilterProductItems.moveToFirst()){
                while(i<cursorFilterProductItems.getCount()){
                    filterProductSpinner[i+2] = cursorFilterProductItems.getString(cursorFilterProductItems.getColumnIndex("linea"));
                    cursorFilterProductItems.moveToNext();
                    i++;
                }
                cursorFilterProductItems.close();
            }
            //// Lena el doclista...
            ArrayList<Configuraciones.DocumentoConfiguracion> listatmp = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);
            // One entry per stock-type document configuration, shown as codigo-descripcion;
            // cargarDocumentoSeleccionado and the save path parse the code back out of this text.
            filtrodocspinner = new String[listatmp.size()];
            if(listatmp.size()>0){
                for(i=0;i<listatmp.size();i++){
                    filtrodocspinner[i]=listatmp.get(i).codigo.trim()+"-"+listatmp.get(i).descripcion.trim();
                }
            }
            doclista =(Spinner)findViewById(R.id.ghost_view);
            ArrayAdapter<String> doclistaadapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, filtrodocspinner);
            doclistaadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            doclista.setAdapter(doclistaadapter);
            // Setting the adapter fires a first selection at position 0, which equals the initial
            // ultimoDocumentoSeleccionadoPosicion and so only loads that document's settings.
            doclista.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    boolean encontreRenglones = false;
                    // Picking the document already in force, including the restore done by the No
                    // button, just reloads its settings without asking anything.
                    if (ultimoDocumentoSeleccionadoPosicion == position) {
                        cargarDocumentoSeleccionado();
                        return;
                    }
                    // The first row with a quantity above zero and lots asks the user before lot
                    // rows are discarded; the loop breaks after it.
                    for (HashMap<String,Object> renglon : originalValues) {

                        if (Double.parseDouble(renglon.get("quantity").toString()) > 0)
                        {
                            ArrayList<HashMap<String, Object>> listaLotes = (ArrayList <HashMap<String, Object>>)renglon.get("lotes");
                            if (listaLotes.size() > 0)
                            {
                                encontreRenglones = true;
                                AlertDialog.Builder dialogo = new AlertDialog.Builder(MovimientoStock.this);
                                dialogo.setMessage("Existen articulos con cantidades ingresadas que tienen información relacionada con lotes, en caso de cambiar el documento estos se borraran, ¿Desea continuar?");
                                dialogo.setCancelable(false);
                                // The order matters: cargarDocumentoSeleccionado updates
                                // esDobleStock from the new document before the deposit is chosen,
                                // and the old pallet amounts are reset before
                                // recargarInformacionLotes swaps in fresh lot lists. Deposit -1 is
                                // used for documents with origin and destination.
                                dialogo.setPositiveButton("Si", (dialog, which) -> {
                                    ultimoDocumentoSeleccionadoPosicion = position;
                                    cargarDocumentoSeleccionado();
                                    limpiarRenglonesConLotes();
                                    int datoDeposito = MainScreen.miVendedor.deposito;
                                    if (esDobleStock == 1) {
                                        datoDeposito = -1;
                                    }
                                    recargarInformacionLotes(datoDeposito);
                                });
                                dialogo.setNegativeButton("No", (dialog, which) -> {
                                    // Puts the spinner back on the document still in force without
                                    // touching any row.
                                    doclista.setSelection(ultimoDocumentoSeleccionadoPosicion, false);
                                });
                                dialogo.show();
                                break;
                            }
                        }
                    }
                    // With no quantity tied to lots, the change applies at once and all existing
                    // quantities stay.
                    if (encontreRenglones == false) {
                        ultimoDocumentoSeleccionadoPosicion = position;
                        cargarDocumentoSeleccionado();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            //// Carga la lista para filtrar
            description = new String[cursor.getCount()];
            codigoarticulo = new String[cursor.getCount()];
            lineaarticulo = new String[cursor.getCount()];
            id = new int[cursor.getCount()];
            exigeLote = new String[cursor.getCount()];
            i = 0;
            // The arrays are sized and filled from the same cursor, so index i is one article
            // across all five arrays.
            if(cursor.moveToFirst()){
                while(i<cursor.getCount()){
                    description[i] = cursor.getString(cursor.getColumnIndex("descripcion"));
                    codigoarticulo[i] = cursor.getString(cursor.getColumnIndex("codigo"));
                    lineaarticulo[i] = cursor.getString(cursor.getColumnIndex("linea"));
                    id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
                    exigeLote[i] = cursor.getString(cursor.getColumnIndex("exigelote"));
                    cursor.moveToNext();
                    i++;
                }
                cursor.close();
            }
            // Closing the helper here is why later code checks isOpen and fetches a writable
            // handle again before each use.
            myDbHelper.close();
            // Lots are listed for the seller's deposit, or for deposit -1 when the launching
            // intent marks a double stock document.
            int datoDeposito = MainScreen.miVendedor.deposito;
            if (esDobleStock == 1) {
                datoDeposito = -1;
            }
            cargarRenglones(datoDeposito);
            adapter_sinimagen = new CustomListViewAdapterProduct(this, R.layout.informesvisualizador, searchResults);
            spinnerFilter = (Spinner) findViewById(R.id.cobranza);
            ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, filterProductSpinner);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFilter.setAdapter(filterAdapter);
            /* ACTION TO FILTER */
            spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    int i;
                    try {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.Negro));
                    } catch (Exception e) {}
                    // The first callback comes from setting the adapter; it is skipped so the full
                    // list built by cargarRenglones stays on screen.
                    if(!primercarga){
                        /////Inicializa vista seleccionada ...
                        codeView = null;
                        String Text;
                        String Separa =  "-";
                        //////Linea Separa de la descripcion ...
                        int SeparaPos = 0;
                        AndroidApp = myDbHelper.getWritableDatabase();
                        Text  = spinnerFilter.getSelectedItem().toString();
                        // The text before the first '-' is the line code; with no '-' the whole
                        // text is used. For an entry "12-BEBIDAS" this gives 12.
                        SeparaPos = Text.indexOf(Separa);
                        if(SeparaPos==-1){
                            SeparaPos = Text.length();
                        }
                        // Clearing the search first means a new filter starts without search text;
                        // the list is rebuilt below whatever the TextWatcher did on this change.
                        searchBox.setText("");
                        if(position==0)
                            lineaseleccionada = 0;
                        else  if(position==1)
                            lineaseleccionada = -1;
                        else
                            lineaseleccionada = Integer.parseInt(Text.substring(0,SeparaPos));
                        // Facturado shows only rows with a quantity above zero; for the line
                        // filter every row's linea must parse as an integer.
                        if(position==1) {
                            adapter_sinimagen.clear();
                            for (i = 0; i < originalValues.size(); i++) {
                                String cantidadtmp = originalValues.get(i).get("quantity").toString();
                                if(Double.parseDouble(cantidadtmp)>0){
                                    adapter_sinimagen.add(originalValues.get(i));
                                }
                            }
                        }
                        else {
                            adapter_sinimagen.clear();
                            if (lineaseleccionada == 0) {
                                for (int k = 0; k < originalValues.size(); k++) {
                                    adapter_sinimagen.add(originalValues.get(k));
                                }
                            } else {
                                for (int k = 0; k < originalValues.size(); k++) {
                                    if (Integer.parseInt(originalValues.get(k).get("linea").toString()) == lineaseleccionada) {
                                        adapter_sinimagen.add(originalValues.get(k));
                                    }
                                }
                            }
                        }
                        listView.invalidate();
                        myDbHelper.close();
                    }else{
                        primercarga=false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            /// Empresas logistica ...
            ListaEmpresas = EmpresaClass.ReturnListaEmpresasSistema();
            SpinnerEmpresa = (Spinner) findViewById(R.id.Doc_MnuUltimasVentas);
            ArrayAdapter<String> AdaptadorEmpresa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListaEmpresas);
            AdaptadorEmpresa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpinnerEmpresa.setAdapter(AdaptadorEmpresa);
            SpinnerEmpresa.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected( AdapterView<?> AdaptadorVisual,
                                                    View RefItemSeleccionado,
                                                    int PosicionItem, long l ) {
                            ( (TextView) RefItemSeleccionado).setTextColor( Color.BLACK );
                            String CodigoEmpresa;
                            // The company code is the text before the first '-'; an empty code,
                            // "0" or an entry that fails to parse all fall back to the seller's
                            // company.
                            String s = SpinnerEmpresa.getSelectedItem().toString();
                            try {
                                String[]campos = s.split("-");
                                CodigoEmpresa = campos[0].trim();
                                if(CodigoEmpresa.equalsIgnoreCase("")||CodigoEmpresa.equalsIgnoreCase("0"))
                                    EmpresaSeleccionada = MainScreen.miVendedor.empresa;
                                else
                                    EmpresaSeleccionada = Integer.parseInt(CodigoEmpresa);
                            }catch (Exception ex){
                                EmpresaSeleccionada = MainScreen.miVendedor.empresa;
                            }
                        }
                        public void onNothingSelected(AdapterView<?> AdaptadorVisual) {
                        }
                    }
            );
            // Starts on the seller's own company by looking up its label in the adapter.
            int PosicionEmpresa = AdaptadorEmpresa.getPosition(EmpresaClass.ReturnNombreEmpresa(MainScreen.miVendedor.empresa));
            SpinnerEmpresa.setSelection(PosicionEmpresa);
            listView = (ListView) findViewById(R.id.getsign);
            adapter_sinimagen = new CustomListViewAdapterProduct(this, R.layout.informesvisualizador, searchResults);
            listView.setAdapter(adapter_sinimagen);
            // Row taps go to onItemClick, which first lets SeleccionDobleClick decide whether the
            // tap is a double tap.
            listView.setOnItemClickListener(this);
            listView.setTextFilterEnabled(true);
            /* SEARCH BUTTON */
            imgBtnLimpiarBuscador.setOnClickListener(new View.OnClickListener() { //Remove selection and text box values
                @Override
                public void onClick(View v) {
                    searchBox.setText("");
                    contenedorVentana.requestFocus(); /// Pone foco en layout ...
                }
            });
            /* SEARCH TEXTBOX */
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke rebuilds searchResults from originalValues, keeping rows
                    // whose description or codigo holds the search as a case-insensitive
                    // substring, and only when the search is no longer than the description.
                    // Example: "coca" keeps a row described "COCA COLA 1L" in Todas mode. Every
                    // row's linea must parse as an integer.
                    String searchString = searchBox.getText().toString();
                    int textLength = searchString.length();
                    adapter_sinimagen.clear();
                    for (int i = 0; i < originalValues.size(); i++) {
                        String description = originalValues.get(i).get("description").toString();
                        String codigo = originalValues.get(i).get("codigo").toString();
                        int linea = Integer.parseInt(originalValues.get(i).get("linea").toString());
                        // Values below 1 select the "Todas" (0) or "Facturado" (-1) modes.
                        // Anything else is a line code that must equal the row's linea.
                        if (lineaseleccionada < 1) {
                            ////Todas
                            if (textLength <= description.length()) {
                                if (lineaseleccionada == 0) {
                                    if (description.toUpperCase().contains(searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    }
                                    else if (textLength <= codigo.length() && codigo.toUpperCase().contains(searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    }
                                } else {//Facturado
                                    String cantidadtmp = originalValues.get(i).get("quantity").toString();
                                    if(Double.parseDouble(cantidadtmp)>0){
                                        if (description.toUpperCase().contains(searchString.toUpperCase())) {
                                            adapter_sinimagen.add(originalValues.get(i));
                                        }
                                        else if (textLength <= codigo.length() && codigo.toUpperCase().contains(searchString.toUpperCase())) {
                                            adapter_sinimagen.add(originalValues.get(i));
                                        }
                                    }
                                }
                            }
                        } else {
                            if (textLength <= description.length()) {
                                if (linea == lineaseleccionada) {
                                    if (description.toUpperCase().contains(searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    }
                                    else if (textLength <= codigo.length() && codigo.toUpperCase().contains(searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    }
                                }
                            }
                        }
                    }
                    // The rebuild drops the old selection, so the amount buttons stay idle until a
                    // row is tapped again.
                    listView.invalidate();
                    adapter_sinimagen.notifyDataSetChanged();
                    selectedPosition = -1;
                    selectedView = null;
                    codeView = null;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            Button btn_FirstAmout = (Button) findViewById(R.id.etRecargoGlobal);
            btn_FirstAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Quick amounts use new BigDecimal(double), which keeps the exact binary
                    // value, so 0.1 becomes 0.1000000000000000055...; totalCalculation rounds the
                    // total to three decimals.
                    if(codeView!=null) {
                        totalCalculation(new BigDecimal(MainScreen.VBtn1));
                    }
                }
            });
            Button btn_SecondAmout = (Button) findViewById(R.id.exploradocpie);
            btn_SecondAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn2));
                }
            });
            Button btn_ThirdAmout = (Button) findViewById(R.id.fac_correlativo);
            btn_ThirdAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn3));
                }
            });
            Button btn_FourthAmout = (Button) findViewById(R.id.exitUntilCollapsed);
            btn_FourthAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn4));
                }
            });
            Button btn_FifthAmout = (Button) findViewById(R.id.etObservacionStock);
            btn_FifthAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn5));
                }
            });
            Button btn_SixthAmout = (Button) findViewById(R.id.fac_check);
            btn_SixthAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn6));
                }
            });
            Button btn_SeventhAmout = (Button) findViewById(R.id.fac_cancela);
            btn_SeventhAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null)
                        totalCalculation(new BigDecimal(MainScreen.VBtn7));
                }
            });
            // Clears the tapped row's quantity together with its document line and its pallet
            // amounts.
            Button btn_EighthAmout = (Button) findViewById(R.id.etObservacion);
            btn_EighthAmout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(codeView!=null) {
                        limpiarRenglon();
                    }
                }
            });
            Button botonIngresoCantidadLotes = (Button) findViewById(R.id.Par_MnuGuardar);
            // Asks for an amount for the tapped row and sets it as the row's quantity through
            // limpiarRenglon and totalCalculation.
            botonIngresoCantidadLotes.setOnClickListener((v) -> {
                // AGREGO SI TOCO UN RENGLON
                if (codeView != null) {
                    android.app.AlertDialog.Builder dialogoIngresoCantidad = new android.app.AlertDialog.Builder(this);
                    dialogoIngresoCantidad.setTitle("Cargar cantidad");
                    dialogoIngresoCantidad.setMessage("Cantidad:");
                    EditText input = new EditText(this);
                    // Up to 8 characters, using the decimal number input type.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    dialogoIngresoCantidad.setView(input);
                    dialogoIngresoCantidad.setPositiveButton("Aceptar", (dialog, whichButton) -> {
                        // Empty, lone-point or zero amounts are rejected. An accepted amount replaces the row
                        // quantity, because the row is cleared before it is added.
                        if (input.getText().toString().replace(".", "").equals("")) {
                            Toast.makeText(this, "Ingrese una cantidad valida.", Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(input.getText().toString()) == 0.0) {
                            Toast.makeText(this, "Ingrese una cantidad valida.", Toast.LENGTH_SHORT).show();
                        } else {
                            double cantidadAjustada = 0;
                            try
                            {
                                cantidadAjustada = Double.parseDouble(input.getText().toString());
                            } catch (NumberFormatException e)
                            {
                            }
                            limpiarRenglon();
                            totalCalculation(new BigDecimal(cantidadAjustada));
                        }
                    });
                    dialogoIngresoCantidad.setNegativeButton("Cancelar",(dialog, which) -> {});

                    android.app.AlertDialog alertDialog = dialogoIngresoCantidad.create();
                    // The keyboard is requested only once the dialog is showing, with the cursor
                    // placed after any text.
                    alertDialog.setOnShowListener((dialogInterface) -> {
                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            input.setSelection(input.length());
                        }
                    });
                    alertDialog.show();
                }
            });
            Button botonLimpiarCantidadLotes = (Button) findViewById(R.id.Pago_MnuMontoManual);
            botonLimpiarCantidadLotes.setOnClickListener((v) -> {
                if(codeView!=null) {
                    limpiarRenglon();
                }
            });
            // Both arrows return from the lot panel to the article details.
            ImageView flechaIzquierdaDetalle = (ImageView) findViewById(R.id.dark);
            ImageView flechaDerechaDetalle = (ImageView) findViewById(R.id.datosCliente);
            flechaIzquierdaDetalle.setOnClickListener((view) -> {
                mostrarDetalles(false);
            });
            flechaDerechaDetalle.setOnClickListener((view) -> {
                mostrarDetalles(false);
            });
            //// Si llamo cargo renglones.
            if (!IdDocModificar.trim().equalsIgnoreCase("")) {
                // Loads the saved document's lines into MiDocumento and copies each line's
                // quantity onto its row, so an edited document starts with its earlier amounts.
                if (!MiDocumento.BasedeDatos.isOpen()) {
                    MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                }
                MiDocumento.LoadDocumentoCompleto(IdDocModificar,this);
                cargararticulosallistado();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds both row lists from the parallel article arrays, starting every quantity at 0.0 and
     * fetching each article's lot and pallet entries for the given deposit. The same map goes into
     * both lists, so later puts through either list reach one row.
     */
    private void cargarRenglones(int deposito) {
        originalValues.clear();
        searchResults.clear();
        for (int i = 0; i < description.length; i++) {
            HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("description", description[i]);
            temp.put("quantity", 0.0);
            temp.put("id", id[i]);
            temp.put("codigo", codigoarticulo[i]);
            temp.put("linea", lineaarticulo[i]);
            // Each entry of this list is a map with "lote" and "pallet" keys, as read everywhere
            // lots are handled.
            temp.put("lotes", LoteClass.ListarPalletDeArticulo(codigoarticulo[i], deposito));
            temp.put("exigelote", exigeLote[i]);
            originalValues.add(temp);
            searchResults.add(temp);
        }
    }
    /**
     * Replaces the lot list of every row with one fetched for a new deposit and leaves quantities
     * alone; it runs after a document change has reset the old pallet amounts.
     */
    private void recargarInformacionLotes(int deposito) {
        for (HashMap<String, Object> mapa : originalValues) {
            String codigoArticulo = (String) mapa.get("codigo");
            mapa.put("lotes", LoteClass.ListarPalletDeArticulo(codigoArticulo, deposito));
        }
        for (HashMap<String, Object> mapa : searchResults) {
            String codigoArticulo = (String) mapa.get("codigo");
            mapa.put("lotes", LoteClass.ListarPalletDeArticulo(codigoArticulo, deposito));
        }
    }
    /**
     * Reads the document code from the spinner, loads its configuration, takes its esDobleStock
     * and ControlaEnvases settings, and for a double stock document opens the origin and
     * destination dialog. It also clears the amount target and resets the panels and buttons.
     */
    private void cargarDocumentoSeleccionado() {
                        /////Inicializa vista seleccionada ...
                        codeView = null;
                        String Text;
                        String Separa =  "-";
                        int SeparaPos = 0;
                        Text  = doclista.getSelectedItem().toString();
                        SeparaPos = Text.indexOf(Separa);
                        if(SeparaPos==-1){
                            SeparaPos = Text.length();
                        }
                        // Example: an entry "ST01-Traslado" gives "ST01"; the code is kept
                        // untrimmed here and trimmed only for the query.
                        codigodocumento = Text.substring(0,SeparaPos);
                        configuracionDocumento = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumento(codigodocumento);
                        /// Chequea si es doble ingreso y realiza la carga de origen y destino ...
                        if (!codigodocumento.equalsIgnoreCase("")) {
                            ArrayList<Configuraciones.DocumentoConfiguracion> ObtenerDocumentoxTipo = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);
                            if (ObtenerDocumentoxTipo.size() > 0) {
                                // When several configurations share the code, the last one's
                                // esDobleStock wins.
                                for (Configuraciones.DocumentoConfiguracion unDocumentoConfiguracion : ObtenerDocumentoxTipo) {
                                    if (unDocumentoConfiguracion.codigo.equalsIgnoreCase(codigodocumento)) {
                                        esDobleStock = unDocumentoConfiguracion.esDobleStock;
                                    }
                                }
                            }
                            ///// Recupera si el documento seleccionado controla envases
                            String q = "SELECT valor FROM compxdocumento WHERE documento = ? AND propiedad = 'ControlaEnvases'";
                            Cursor permiso = getDB.getInstance().getAndroidApp().rawQuery(q, new String[]{codigodocumento.trim()});
                            if(permiso.getCount()>0) {
                                permiso.moveToFirst();
                                documentoEnvase = permiso.getString(0).trim().equalsIgnoreCase("1");
                            }else{
                                documentoEnvase = false;
                            }
                            MiDocumento.documentoEnvase = documentoEnvase;
                            permiso.close();
                            ////// En caso de que sea un documento de doble ingreso de stock///////
                            ////// Origen - Destino ...                                           /////
                            if (esDobleStock == 1) {
                                // The dialog does not block: Cancelar leaves
                                // MiDocumento.dobleStock unchanged, and despliegaMenuGuardar asks
                                // again before saving while it is not 1.
                                final Dialog dialogOrigenDestino = new Dialog(MovimientoStock.this);
                                dialogOrigenDestino.setCanceledOnTouchOutside(false);
                                dialogOrigenDestino.setCancelable(false);
                                dialogOrigenDestino.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialogOrigenDestino.setContentView(R.layout.pago);
                                Button btnAceptar = (Button) dialogOrigenDestino.findViewById(R.id.MensajeProgreso);
                                Button btnCancelar = (Button) dialogOrigenDestino.findViewById(R.id.Pago_MnuSucursales);
                                Spinner spOrigen = (Spinner) dialogOrigenDestino.findViewById(R.id.list_third);
                                final Spinner spDestino = (Spinner) dialogOrigenDestino.findViewById(R.id.list_seventh);
                                final ArrayList<DepositoClass> unaListaDepositos = DepositoClass.ListarDepositos();
                                ArrayAdapter<String> origenDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.informacioncabezal, DepositoClass.ListarDepositosString(unaListaDepositos));
                                origenDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spOrigen.setAdapter(origenDepositosAdaptador);
                                ArrayAdapter<String> destinoDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.informacioncabezal, DepositoClass.ListarDepositosString(unaListaDepositos));
                                destinoDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spDestino.setAdapter(destinoDepositosAdaptador);
                                View.OnClickListener listenerAceptar = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Deposit codes are compared as integers; equal codes keep
                                        // the dialog open with a message, and only different codes
                                        // are stored, with dobleStock set.
                                        if ((int)Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo()) == Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo())) {
                                            Toast.makeText(MovimientoStock.this, "El origen no puede ser igual al destino.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            MiDocumento.Origen = Integer.parseInt(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo());
                                            MiDocumento.Destino = Integer.parseInt(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo());
                                            MiDocumento.dobleStock = esDobleStock;
                                            dialogOrigenDestino.dismiss();
                                        }
                                    }
                                };
                                btnAceptar.setOnClickListener(listenerAceptar);
                                btnCancelar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogOrigenDestino.dismiss();
                                    }
                                });
                                dialogOrigenDestino.show();
                            } else {
                                MiDocumento.dobleStock = 0;
                            }
                        }
        // Returns to the article panel and picks the button set for the current selectedPosition
        // under the new document's stock setting.
        mostrarDetalles(false);
        manejarBotones();
    }
    /**
     * Undoes every quantity tied to lots: pallet amounts are reset through
     * ReiniciarPalletCantidadAVender on both the originalValues and searchResults entries, both
     * quantities become 0.0 and the article's document line is removed. Rows without lots keep
     * their quantities.
     */
    private void limpiarRenglonesConLotes() {
        for (HashMap<String,Object> renglon : originalValues) {

            if (Double.parseDouble(renglon.get("quantity").toString()) > 0) {
                ArrayList<HashMap<String, Object>> listaLotes = (ArrayList <HashMap<String, Object>>)renglon.get("lotes");
                if (listaLotes.size() > 0) {
                    String codigo = renglon.get("codigo").toString();
                    for (HashMap<String,Object> unItem: listaLotes){
                        LoteClass unLote = (LoteClass)unItem.get("lote");
                        unLote.ReiniciarPalletCantidadAVender();
                    }

                    for (HashMap<String,Object> renglon2 : searchResults) {
                        // Rows are matched by id because the visible list may hold the row at
                        // another index or not at all.
                        if (renglon.get("id").toString().equalsIgnoreCase(renglon2.get("id").toString())) {
                            ArrayList <HashMap<String, Object>> listaLotes2 = (ArrayList <HashMap<String, Object>>)renglon2.get("lotes");
                            for (HashMap<String,Object> unItem: listaLotes2) {
                                LoteClass unLote = (LoteClass)unItem.get("lote");
                                unLote.ReiniciarPalletCantidadAVender();
                                unLote.palletSaldoOriginal();
                            }
                            renglon2.put("quantity", new BigDecimal("0.0"));
                            break;
                        }
                    }

                    renglon.put("quantity", new BigDecimal("0.0"));
                    MiDocumento.QuitarRenglonArticulo(codigo,this);
                }
            }
        }
        adapter_sinimagen.notifyDataSetChanged();
    }
    /**
     * Sets the tapped row to zero and removes its document line and pallet amounts.
     * selectedPosition must index searchResults and codeView must be that row's view, which
     * callers check through codeView; the line is removed by the code of the last tapped article.
     */
    void limpiarRenglon() {
        productCount = new BigDecimal("0.0");
        codeView.setText(productCount.toString());
        searchResults.get(selectedPosition).put("quantity", productCount);
        ////// original values recupera ...
        for (int k = 0; k < originalValues.size(); k++) {
            if (originalValues.get(k).get("id").toString().equalsIgnoreCase(searchResults.get(selectedPosition).get("id").toString())) {
                originalValues.get(k).put("quantity", productCount);
                break;
            }
        }
        MiDocumento.QuitarRenglonArticulo(code,this);
        /// Borra saldos de lote ...
        ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList <HashMap<String, Object>>)searchResults.get(selectedPosition).get("lotes");
        for (HashMap<String, Object> map: listaSeleccionada) {
            LoteClass unLote = (LoteClass)map.get("lote");
            unLote.ReiniciarPalletCantidadAVender();
        }
        if (adaptadorLotes != null) {
            adaptadorLotes.notifyDataSetChanged();
        }
    }

    /**
     * Writes each document line's quantity onto the row with the same trimmed description,
     * ignoring case. The scan stops only on a match, so every line's article must appear in
     * originalValues, whose rows are the ones searchResults shows, hidden or not.
     */
    void cargararticulosallistado() {
        int posicion = 0;
        boolean encontro = false;
        for (MovimientoStockRenglonClass reng : MiDocumento.Renglones) {
            posicion = 0;
            encontro = false;
            // posicion restarts at 0 for each line, so each line costs a scan from the top of
            // originalValues.
            while (!encontro) {
                Log.i("modif",originalValues.get(posicion).get("description").toString().trim());
                if (originalValues.get(posicion).get("description").toString().trim().equalsIgnoreCase(reng.Articulo.descripcion.trim())) {
                    encontro = true;
                } else {
                    posicion++;
                }
            }
            // The line's double quantity is stored as is; readers go through toString and
            // parseDouble, so Double and BigDecimal values can sit side by side in the maps.
            originalValues.get(posicion).put("quantity", reng.Cantidad);
        }
    }
    /**
     * Save is the only item menuclick acts on, from either the options menu or the icon's context
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        /// Agrega opciones al menu del documento ...
        MenuInflater opcion = getMenuInflater();
        opcion.inflate(R.menu.productlistgeneralmenu,menu);
        return true;
    }
    /////Crea manejador de clik del menu...
    public boolean onOptionsItemSelected(MenuItem item){
        // Returning false lets the platform go on with its own handling after menuclick.
        menuclick(item);
        return false;
    }
    /////Crea manejador de clik del contextual ...
    private void menuclick(MenuItem item) {
        // Saving needs at least one document line; otherwise an alert says the document is empty.
        int id = item.getItemId();
        if(id == R.id.IdContenedorExpanderUsuarioMovil) { ///Guardar ...
            if(MiDocumento.Renglones.size()>0) {
                despliegaMenuGuardar();
            }
            else{
                new android.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Documento vacío")
                        .setMessage("El documento no tiene renglones." )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).show();
            }
            return;
        }
    }
    ///Crea menu contextual para funciones basicas del documento ...
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is offered only on the sync icon, which also opens it on a plain tap through
        // onClick.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (v.getId() == R.id.datos_documento_comentario_sincro) {
            menu.setHeaderTitle("Menu:");
            inflater.inflate(R.menu.productlistgeneralmenu,menu);
        }
    }
    /////Crea manejador de clik del menu ...
    public boolean onContextItemSelected(MenuItem item) {
        menuclick(item);
        return true;
    }
    /**
     * Builds the save confirmation and shows it, unless the document needs origin and destination
     * and they are not set yet; then the deposit dialog shows instead and the user must pick save
     * again. On Si the stock check runs first, then the save, the removal of the edited original,
     * a sync notice, the auto-send flags and finish.
     */
    private void despliegaMenuGuardar() {
        android.app.AlertDialog.Builder dialogoConfirmar = new android.app.AlertDialog.Builder(this);
        dialogoConfirmar.setMessage("¿Confirma emitir?");
        dialogoConfirmar.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                        String Text;
                        String Separa =  "-";
                        int SeparaPos = 0;
                        // The document code is read again at save time with the same
                        // text-before-'-' rule as cargarDocumentoSeleccionado.
                        Text  = doclista.getSelectedItem().toString();
                        SeparaPos = Text.indexOf(Separa);
                        if(SeparaPos==-1){
                            SeparaPos = Text.length();
                        }
                        codigodocumento = Text.substring(0,SeparaPos);
                        if (!MiDocumento.BasedeDatos.isOpen()) {
                            MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                        }
                    // When ControlStockenLinea refuses, its Respuesta text is shown and nothing is
                    // saved.
                    if(MiDocumento.ControlStockenLinea(this,codigodocumento)) {
                        if (guardodocumento()) {
                            // In edit mode the earlier pending document is loaded and deleted only
                            // after the new one is saved, so the new copy takes its place.
                            if (!IdDocModificar.trim().equalsIgnoreCase("")) {
                                DocumentoClass docaborrar = new DocumentoClass();
                                docaborrar.BasedeDatos = AndroidApp;
                                if (!docaborrar.BasedeDatos.isOpen())
                                    docaborrar.BasedeDatos = myDbHelper.getWritableDatabase();
                                docaborrar.LoadDocumento(IdDocModificar.trim(), this);
                                docaborrar.BorraDocumentoPendiente(this);
                            }
                            InfoSincroBase.Notificar();
                            // With automatic sending on, these MainScreen flags ask the main
                            // screen to run a sync once this screen finishes.
                            if (MainScreen.doc_envioautomatico) {
                                MainScreen.regresodeventa=false;
                                MainScreen.ejecutosincro = true;
                            }
                            finish();
                        }
                    }else{
                        new android.app.AlertDialog.Builder(MovimientoStock.this).setMessage(MiDocumento.Respuesta).setPositiveButton("OK", null).show();
                    }
            }
        });
        dialogoConfirmar.setNegativeButton("No",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        // The same origin and destination rules as in cargarDocumentoSeleccionado apply here; a
        // valid choice only closes the dialog, without saving.
        if(esDobleStock ==1 && MiDocumento.dobleStock != 1) {
            final Dialog dialogOrigenDestino = new Dialog(MovimientoStock.this);
            dialogOrigenDestino.setCanceledOnTouchOutside(false);
            dialogOrigenDestino.setCancelable(false);
            dialogOrigenDestino.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogOrigenDestino.setContentView(R.layout.pago);
            Button btnAceptar = (Button)dialogOrigenDestino.findViewById(R.id.MensajeProgreso);
            Button btnCancelar = (Button)dialogOrigenDestino.findViewById(R.id.Pago_MnuSucursales);
            final Spinner spOrigen = (Spinner)dialogOrigenDestino.findViewById(R.id.list_third);
            final Spinner spDestino = (Spinner)dialogOrigenDestino.findViewById(R.id.list_seventh);
            final ArrayList<DepositoClass> unaListaDepositos = DepositoClass.ListarDepositos();
            ArrayAdapter<String> origenDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.informacioncabezal, DepositoClass.ListarDepositosString(unaListaDepositos));
            origenDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOrigen.setAdapter(origenDepositosAdaptador);
            ArrayAdapter<String> destinoDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.informacioncabezal, DepositoClass.ListarDepositosString(unaListaDepositos));
            destinoDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDestino.setAdapter(destinoDepositosAdaptador);
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if((int)Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo()) == Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo()))
                    {
                        Toast.makeText(MovimientoStock.this, "El origen no puede ser igual al destino.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        MiDocumento.Origen = Integer.parseInt(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo());
                        MiDocumento.Destino = Integer.parseInt(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo());
                        MiDocumento.dobleStock = esDobleStock;
                        dialogOrigenDestino.dismiss();
                    }
                }
            });
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogOrigenDestino.dismiss();
                }
            });
            dialogOrigenDestino.show();
        }
        else {
            dialogoConfirmar.show();
        }
    }
    /**
     * Handles a single tap: highlights the row, makes it the target of amount buttons, loads its
     * code, saldo and unidadmin, and sets productCount from the quantity the row shows. A tap that
     * SeleccionDobleClick treats as a double tap stops at the start.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (SeleccionDobleClick(position)) {
            return;
        }
        int f;
        //For change color
        f = 0;
        // Only the child views on screen are repainted; recycled views get their color again in
        // getView.
        while (f < parent.getChildCount()) {
            parent.getChildAt(f).setBackgroundResource(R.color.fondo_gris_1);
            f++;
        }
        primercarga=false;
        if (selectedView != null) {//For change color of previous selected item
            selectedView.setSelected(false);
        }
        contenedorVentana.requestFocus(); /// Pone foco en layout ...
        selectedView = view;
        selectedPosition = position;
        // A pallet picked for another article does not carry over.
        loteSeleccionado = -1;
        view.setBackgroundResource(R.color.primary_text_disabled_material_dark);
        selectedView.setSelected(true);
        // The ViewHolder's quantity view becomes codeView, the view every later amount change
        // writes to.
        codeView = ((ViewHolder)view.getTag()).txtCode;
        if (codeView != null){
            AndroidApp = myDbHelper.getWritableDatabase();
            String IdArticulo = searchResults.get(position).get("codigo").toString();
            ///// Recupera datos del articulo ...
            String q1 = "SELECT codigo,saldo stock,unidadmin,variacion FROM articulos WHERE codigo = ?";
            Cursor cursor1 = AndroidApp.rawQuery(q1, new String[]{IdArticulo.trim()});
            cursor1.getCount();
            cursor1.moveToFirst();
            try {
                MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            catch(SQLException sqlex){
                if(!MiDocumento.BasedeDatos.isOpen())
                    MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            if (cursor1.moveToFirst()){
                code = cursor1.getString(cursor1.getColumnIndex("codigo"));
                articulodescripcion = searchResults.get(position).get("description").toString();
                stock = cursor1.getString(cursor1.getColumnIndex("stock"));
                umin = cursor1.getString(cursor1.getColumnIndex("unidadmin"));
                cursor1.close();
            }
            code_value.setText(code);
            stock_value.setText(stock);
            um_value.setText(umin);
            /////Cantidad de la factura destino ..
            MovimientoStockRenglonClass rengtmp = MiDocumento.RecuperarRenglon(code.trim(),this);
            if(rengtmp == null)
            {
                productCount = new BigDecimal(Double.parseDouble((String) codeView.getText()));
            }
            else {
                if(Permisos.Companion.getUnidadCombinada()){
                    if(rengtmp.Cantidad<1000)
                        um_value.setText(Double.toString(rengtmp.Cantidad));
                    else
                        um_value.setText("...");
                }
                    productCount = new BigDecimal(Double.parseDouble((String) codeView.getText()));
            }
            manejarBotones();
            mostrarDetalles(false);
        }
    }

    /**
     * Lot buttons replace the general ones only when a row is selected, the document has stock 1
     * and the row's exigelote is "1"; configuracionDocumento must be set whenever a row is
     * selected.
     */
    private void manejarBotones() {
        if (selectedPosition == -1) {
            contenedorBotonesLotes.setVisibility(View.GONE);
            contenedorBotones.setVisibility(View.VISIBLE);
        } else if (configuracionDocumento.stock == 1) {
            if (searchResults.get(selectedPosition).get("exigelote").toString().equalsIgnoreCase("1")) {
                contenedorBotonesLotes.setVisibility(View.VISIBLE);
                contenedorBotones.setVisibility(View.GONE);
            } else {
                contenedorBotonesLotes.setVisibility(View.GONE);
                contenedorBotones.setVisibility(View.VISIBLE);
            }
        } else {
            contenedorBotonesLotes.setVisibility(View.GONE);
            contenedorBotones.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds qu to the tapped row and stores the new total as the article's document line. Lot
     * articles in stock 1 documents also get a lot-code dialog; in stock 2 documents the amount
     * must first fit the chosen pallet, otherwise nothing changes. selectedPosition and codeView
     * must come from a tap.
     */
    void totalCalculation(BigDecimal qu) {
        // renglon is created before the lot dialog so the dialog's listeners and the code below
        // share one line object.
        MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
        ArrayList<HashMap<String, Object>> listaLotes = (ArrayList <HashMap<String, Object>>) searchResults.get(selectedPosition).get("lotes");
            if (searchResults.get(selectedPosition).get("exigelote").toString().equalsIgnoreCase("1")) {
                if (configuracionDocumento.stock == 1) {
                    EditText ingreso = new EditText(this);
                    ingreso.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    ingreso.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15)});
                    ingreso.setGravity(Gravity.CENTER);
                    // Continuar and Cancelar get their own listeners in the show listener, so an
                    // empty lot code can keep the dialog open.
                    android.app.AlertDialog ingresoLote = new android.app.AlertDialog.Builder(this).setTitle("Ingrese lote del producto").setView(ingreso).setPositiveButton("Continuar", null).setNegativeButton("Cancelar", null).setCancelable(false).create();
                    // This dialog does not block. totalCalculation goes on past it and adds the
                    // amount to the row and to the document before the user types a lot. Continuar
                    // attaches the lot afterwards. Cancelar takes back the quantity that was
                    // already applied.
                    ingresoLote.setOnShowListener((dialogInterface -> {
                        ingreso.requestFocus();
                        Button botonContinuar = ingresoLote.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                        botonContinuar.setOnClickListener((view -> {
                            String loteIngresado = ingreso.getText().toString();
                            if (loteIngresado.trim().length() == 0) {
                                Toast.makeText(this, "Ingrese un lote valido", Toast.LENGTH_LONG).show();
                            } else {
                                ArrayList<HashMap<String, Object>> listaPallet = new ArrayList<>();
                                // A copy of the row's lot list is searched; it is put back on the
                                // row only when a new lot is added to it.
                                listaPallet.addAll((ArrayList<HashMap<String, Object>>) searchResults.get(selectedPosition).get("lotes"));
                                boolean encontreLote = false;
                                for (HashMap<String, Object> palletDatos : listaPallet) {
                                    LoteClass loteTmp = (LoteClass) palletDatos.get("lote");
                                    if (loteTmp.get_codigo().equalsIgnoreCase(loteIngresado)) {
                                        PalletClass palletTmp = (PalletClass) palletDatos.get("pallet");
                                        // An existing lot gets the amount added to its first
                                        // pallet's saldo, once.
                                        palletTmp.set_saldo(palletTmp.get_saldo() + qu.doubleValue());
                                        encontreLote = true;
                                        renglon.actualizarListaLotes(palletDatos, qu.doubleValue());
                                        MiDocumento.AgregarRenglon(renglon, this);
                                        break;
                                    }
                                }
                                if (!encontreLote) {
                                    // A lot code not in the list becomes a new LoteClass dated
                                    // now, paired with a PalletClass built from code "0", qu, the
                                    // seller's deposit and qu again; the pair goes on the row and
                                    // on renglon.listaLotes.
                                    PalletClass unPallet = new PalletClass("0", Double.parseDouble(qu.toString()), MainScreen.miVendedor.deposito, Double.parseDouble(qu.toString()));
                                    ArrayList<PalletClass> listaPallettemp = new ArrayList<PalletClass>();
                                    LoteClass unLote = new LoteClass(loteIngresado, listaPallettemp, code, new Date());
                                    HashMap<String, Object> unPalletHash = new HashMap<String, Object>();
                                    unPalletHash.put("lote", unLote);
                                    unPalletHash.put("pallet", unPallet);
                                    listaPallet.add(unPalletHash);
                                    searchResults.get(selectedPosition).put("lotes", listaPallet);
                                        renglon.listaLotes.add(unPalletHash);
                                }
                                ingresoLote.dismiss();
                            }
                        }));
                        Button botonCancelar = ingresoLote.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                        botonCancelar.setOnClickListener((view -> {
                            // Only this amount is taken back; a row that had nothing else is cleared.
                            if (productCount.compareTo(qu) > 0) {
                                productCount = productCount.subtract(qu);
                                codeView.setText(productCount.toString());
                                searchResults.get(selectedPosition).put("quantity", productCount);
                                renglon.Cantidad = productCount.doubleValue();
                            } else {
                                limpiarRenglon();
                            }
                            ingresoLote.dismiss();
                        }));
                    }));
                    ingresoLote.show();
                }
                else if (configuracionDocumento.stock == 2)
                {
                    // Stock 2 draws on existing pallets, so an article without any stops here with
                    // its quantity unchanged.
                    if (listaLotes.size() == 0)
                    {
                        Toast.makeText(this, "No hay lotes asignados al articulo seleccionado y no es posible realizar una salida", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The lot panel replaces the article details, and a new adapter is bound each
                    // time an amount is applied.
                    mostrarDetalles(true);
                    adaptadorLotes = new ProductListLotesAdapter(this, listaLotes, this);
                    recyclerViewLotes.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                    RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(getApplicationContext());
                    recyclerViewLotes.addItemDecoration(itemDecoration);
                    recyclerViewLotes.setAdapter(adaptadorLotes);
                    // Example: a chosen pallet with saldo 10 and 8 already taken refuses an amount
                    // of 3, since 11 is over 10; the row and the document stay as they were.
                    if (cambiarCantidadEnLote(qu) == false)
                    {
                        Toast.makeText(this, "La cantidad a retirar es mayor al saldo disponible", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        // Reached for every amount not refused above. Example: a row at 2.000 plus a quick amount
        // of 0.5 gives 2.500.
        productCount = productCount.add(qu);
        productCount = productCount.setScale(3, BigDecimal.ROUND_HALF_UP);
        codeView.setText(productCount.toString());
        searchResults.get(selectedPosition).put("quantity", productCount);
        ////// original values recupera ...
        for (int k = 0; k < originalValues.size(); k++) {
            if (originalValues.get(k).get("id").toString().equalsIgnoreCase(searchResults.get(selectedPosition).get("id").toString())) {
                originalValues.get(k).put("quantity", productCount);
                renglon.Articulo = new ArticuloClass();
                renglon.Articulo.BasedeDatos = AndroidApp;
                if (!renglon.Articulo.BasedeDatos.isOpen())
                    renglon.Articulo.BasedeDatos = myDbHelper.getWritableDatabase();
                renglon.Articulo.Load(code);
                renglon.Cantidad = Double.parseDouble(productCount.toString());
                if (!MiDocumento.BasedeDatos.isOpen()) {
                    MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                }
                MiDocumento.AgregarRenglon(renglon,this);
                break;
            }
        }
    }
    /**
     * Sets the company, and for stock 2 documents attaches to each article's line only those row
     * pallets with an amount above zero; then it saves under the current document code and closes
     * the helper.
     */
    private Boolean guardodocumento() {
        Boolean resultado = true;
        Toast.makeText(this, "Guardando documento...", Toast.LENGTH_SHORT).show();
        MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
        MovimientoStockRenglonClass renglon = null;
        MiDocumento.Empresa = EmpresaSeleccionada;
        if (configuracionDocumento.stock == 2) {
            for (int k = 0; k < originalValues.size(); k++)
            {
                if (Double.parseDouble(originalValues.get(k).get("quantity").toString()) > 0)
                {
                    String codigoArticulo = originalValues.get(k).get("codigo").toString();
                    renglon = MiDocumento.RecuperarRenglon(codigoArticulo.trim(),this);
                    if (renglon != null)
                    {
                        // In stock 2 documents the amounts live on the PalletClass entries until
                        // save, so the line's lot list is rebuilt from them here; stock 1 lots are
                        // attached as they are typed.
                        if (renglon.Cantidad > 0)
                        {
                            ArrayList<HashMap<String,Object>> listaAGuardar = new ArrayList<>();
                            ArrayList<HashMap<String,Object>> listaSeleccionada = (ArrayList <HashMap<String, Object>>)originalValues.get(k).get("lotes");
                            for(HashMap<String,Object>unItem:listaSeleccionada){
                                LoteClass lc = (LoteClass)unItem.get("lote");
                                PalletClass unPallet = (PalletClass)unItem.get("pallet");
                                if (unPallet.get_cantidadAVender() > 0)
                                {
                                    listaAGuardar.add(unItem);
                                }
                            }
                            renglon.listaLotes = listaAGuardar;
                        }
                    }
                }
            }
        }
        MiDocumento.GuardoDocumento(codigodocumento,this);
        if (MiDocumento.BasedeDatos.isOpen()) {myDbHelper.close();} /// Agrega liberación de bd.
        return resultado;
    }

    /**
     * Serves the sync icon: a plain tap opens the same context menu as a long press.
     */
    @Override
    public void onClick(View v) {
        openContextMenu(v);
    }

    /**
     * Shows each row's description and quantity and highlights selectedPosition; positions are
     * those of searchResults, the list it wraps.
     */
    public class CustomListViewAdapterProduct extends ArrayAdapter<HashMap<String, Object>> {
        Context context;

        public CustomListViewAdapterProduct(Context context, int resourceId, ArrayList<HashMap<String, Object>> Strings) {
            super(context, resourceId, Strings);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder = null;
            // A new view gets a ViewHolder in its tag; onItemClick reads txtCode from that tag to
            // find the row's quantity view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.informesvisualizador, null);
                holder = new ViewHolder();
                holder.txtProduct = (TextView)convertView.findViewById(R.id.l_aviso);
                holder.txtCode = (TextView)convertView.findViewById(R.id.btnCerrarCaja);
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.color.fondo_gris_1);
            } else {
                convertView.setBackgroundResource(R.color.fondo_gris_1);
                holder = (ViewHolder) convertView.getTag();
            }
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.color.primary_text_disabled_material_dark);
            }
            holder.txtProduct.setText(getItem(position).get("description").toString());
            holder.txtCode.setText(getItem(position).get("quantity").toString());
            // tamanofuente 1 gives size 15, any larger value gives 18, and 0 or below keeps the
            // layout's size.
            if(MainScreen.tamanofuente>0){
                if(MainScreen.tamanofuente==1){
                    holder.txtCode.setTextSize(15);
                    holder.txtProduct.setTextSize(15);
                }
                else{
                    holder.txtCode.setTextSize(18);
                    holder.txtProduct.setTextSize(18);
                }
            }
            return convertView;
        }

    }
    private void mostrarDetalles(boolean mostrarLotes) {
        if (mostrarLotes == true) {
            detalleLotes.setVisibility(View.VISIBLE);
            detalleArticulo.setVisibility(View.GONE);
        } else {
            detalleLotes.setVisibility(View.GONE);
            detalleArticulo.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adds the rounded amount to the chosen pallet's cantidadAVender and refuses it when the sum
     * would pass the pallet's saldo. With no pallet chosen the first entry is used. An amount that
     * rounds to zero, such as 0.0004, sets the pallet's amount to 0 instead of adding.
     */
    private boolean cambiarCantidadEnLote(BigDecimal cantidad) {
        double cantidadRedondeada = cantidad.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList <HashMap<String, Object>>)searchResults.get(selectedPosition).get("lotes");
        if (loteSeleccionado == -1)
        {
            loteSeleccionado = 0;
        }
        HashMap<String,Object> unItem = listaSeleccionada.get(loteSeleccionado);
        LoteClass lc = (LoteClass)unItem.get("lote");
        PalletClass unPallet = (PalletClass)unItem.get("pallet");
        if ((unPallet.get_cantidadAVender() + cantidadRedondeada) > unPallet.get_saldo())
        {
            return false;
        }
        unPallet.set_cantidadAVender(cantidadRedondeada != 0 ? unPallet.get_cantidadAVender() + cantidadRedondeada : 0);
        adaptadorLotes.notifyItemChanged(loteSeleccionado);
        return true;
    }
    /// callback del cambio en el recyclerview de lote
    public void recyclerViewListClickedLote(View v, int position){
        // Called by the lot list when a pallet is tapped; the index feeds cambiarCantidadEnLote
        // and is cleared on the next row tap.
        loteSeleccionado = position;
    }
    /// Handler ...
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks before closing and is consumed. With barcode input on, characters build
        // ba_CodigoRecibido, and ENTER sends the buffer to CargarTotaldesdebarras and empties it;
        // other keys still reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            new android.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Cerrar documento")
                    .setMessage("¿Está seguro?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new CerrarDocumentoListener(this))
                    .show();
            return true;
        }
        if(UsaCodigoBarras){
            if(keyCode == KeyEvent.KEYCODE_ENTER){
                if (!ba_CodigoRecibido.equalsIgnoreCase("")) {
                    CargarTotaldesdebarras(ba_CodigoRecibido);
                    Toast.makeText(this, "Lectura..."+ba_CodigoRecibido, Toast.LENGTH_SHORT).show();
                    ba_CodigoRecibido = "";
                }
                return true;
            }else{
                // Keys with no character give 0 here; the trim in CargarTotaldesdebarras drops
                // such characters at the ends of the code.
                char pressedKey = (char) event.getUnicodeChar();
                String newC = Character.toString (pressedKey);
                ba_CodigoRecibido += newC;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Builds a String from all the given code points, starting at index 0.
     */
    public static String fromCharCode(int... codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Turns a scanned code into an amount for its article. A code that fits a lot mask of the
     * current document gives the article, amount, lot and maybe pallet; any other code is looked
     * up as a plain barcode worth one unit. The amount is added to the article's existing line,
     * checked against pallet or lot saldo for lot articles, stored on the rows and the document,
     * and for mask scans booked on the matching pallet.
     */
    void CargarTotaldesdebarras(String codigobarras) {
        try {
            codigobarras = codigobarras.trim();
            MascaraClassLotes unaMascara = null;
            MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
            renglon.BasedeDatos = AndroidApp;
            if (!renglon.BasedeDatos.isOpen()) {
                renglon.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            renglon.Articulo = new ArticuloClass();
            renglon.Articulo.BasedeDatos = AndroidApp;
            if (!renglon.Articulo.BasedeDatos.isOpen()) {
                renglon.Articulo.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            try {
                // Mask or plain lookup; an article that cannot be found leaves with the message
                // shown and nothing changed.
                if (MascaraClassLotes.VerificarMascara(codigobarras, codigodocumento)) {
                    unaMascara = new MascaraClassLotes(codigobarras, codigodocumento);
                    renglon.Articulo.Load(unaMascara.get_articuloCodigo());
                    renglon.Cantidad = renglon.Cantidad + unaMascara.get_cantidad();
                }
                else
                {
                    renglon.Articulo.LoadCodigoBarras(codigobarras,this);
                    renglon.Cantidad += 1;
                }
                if (renglon.Articulo.codigo == null) {
                    throw (new Exception("No existe ningún artículo con ese código de barras"));
                }
            }
             catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            int postmp = 0;
            // Looked up among all rows, so an article the filter hides keeps its own exigelote and
            // lots.
            int posicionDelArticulo = 0;
            for (int k = 0; k < originalValues.size(); k++)
            {
                if (originalValues.get(k).get("codigo").toString().equalsIgnoreCase(renglon.Articulo.codigo))
                {
                    posicionDelArticulo = k;
                    break;
                }
            }
            MovimientoStockRenglonClass renglontemp = MiDocumento.RecuperarRenglon(renglon.Articulo.codigo,this);
            // The scanned amount, plus the line's previous quantity when there is one: the new
            // total, which the pallet check below compares with the pallet's saldo.
            double cantidadActual = renglon.Cantidad;
            // Example: a scan of 5 on a line already at 3 makes both values 8.
            if (renglontemp != null)
            {
                cantidadActual += renglontemp.Cantidad;
                renglon.Cantidad += renglontemp.Cantidad;
            }

            // For lot articles the new total must fit: a pallet mask needs the named pallet to
            // hold it, and other scans need the summed saldo of all pallets. Example: with a line
            // at 3 and a pallet scan of 5, a pallet saldo of 6 refuses the scan since 8 is over 6.
            if (Integer.parseInt(originalValues.get(posicionDelArticulo).get("exigelote").toString()) == 1)
            {
                PalletClass unPallet;
                boolean encontrePallet = false;
                double cantidadAVender = renglon.Cantidad;
                double saldoTotalDisponible = 0;
                ArrayList <HashMap<String, Object>> listaSeleccionada = (ArrayList <HashMap<String, Object>>)originalValues.get(posicionDelArticulo).get("lotes");
                for (HashMap<String,Object> loteTemp: listaSeleccionada)
                {
                    unPallet = (PalletClass)loteTemp.get("pallet");
                    if (unaMascara.get_tipoMascara() ==  MascaraClassLotes.tipoMascaraDef.Pallet)
                    {
                        if (unaMascara.get_palletCodigo().equalsIgnoreCase(unPallet.get_codigo()))
                        {
                            encontrePallet = true;
                            if (cantidadActual > unPallet.get_saldo())
                            {
                                Toast.makeText(this, "El saldo del pallet es menor a la cantidad ingresada", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        else
                        {
                            saldoTotalDisponible += unPallet.get_saldo();
                        }
                    }
                    else
                    {
                        saldoTotalDisponible += unPallet.get_saldo();
                    }
                }
                if ((unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet) && (encontrePallet == false)) {
                    Toast.makeText(this, "No se encuentra el pallet: " + unaMascara.get_palletCodigo(), Toast.LENGTH_LONG).show();
                    return;
                }

                if ((saldoTotalDisponible < cantidadAVender) && (encontrePallet == false)) {
                    Toast.makeText(this, "El saldo del lote es menor a la cantidad ingresada", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // postmp is the row whose id equals the article's _id; it receives the new total.
            for (postmp = 0; postmp < originalValues.size(); postmp++){
                if (originalValues.get(postmp).get("id").toString().equalsIgnoreCase(renglon.Articulo._id))
                {
                    break;
                }
            }

            MiDocumento.BasedeDatos = AndroidApp;
            if (!MiDocumento.BasedeDatos.isOpen()) {
                MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            // productCount takes the scanned total here even when another row is the tapped one.
            productCount = new BigDecimal(renglon.Cantidad);
            MiDocumento.AgregarRenglon(renglon,this);
            originalValues.get(postmp).put("quantity", productCount);
            for (int k = 0; k < searchResults.size(); k++) {
                if (searchResults.get(k).get("id").toString().equalsIgnoreCase(originalValues.get(postmp).get("id").toString())) {
                    searchResults.get(k).put("quantity", productCount);
                    break;
                }
            }

            // In Facturado mode the visible list is rebuilt so a newly counted article appears.
            if (spinnerFilter.getSelectedItemPosition() == 1) {
                adapter_sinimagen.clear();
                for (int i = 0; i < originalValues.size(); i++) {
                    String cantidadtmp = originalValues.get(i).get("quantity").toString();
                    if (Double.parseDouble(cantidadtmp) > 0) {
                        adapter_sinimagen.add(originalValues.get(i));
                    }
                }
            }
            // Every row's quantity is then rewritten from the document lines, matched by
            // description.
            cargararticulosallistado();
            listView.invalidate();

            // Pallet booking uses the mask amount, not the total: a pallet mask goes to the named
            // pallet of the named lot, and a box mask goes to the first pallet of that lot in
            // MiDocumento.Origen with room left, and stops there.
            ArrayList <HashMap<String, Object>> listaSeleccionada = (ArrayList <HashMap<String, Object>>)originalValues.get(posicionDelArticulo).get("lotes");
            for (HashMap<String,Object> unItem : listaSeleccionada)
            {
                LoteClass unLote = (LoteClass)unItem.get("lote");
                PalletClass unPallet = (PalletClass)unItem.get("pallet");
                // A plain barcode (no mask) names no lot, so no pallet changes.
                if (unaMascara != null && unLote.get_codigo().equalsIgnoreCase(unaMascara.get_loteCodigo()))
                {
                    if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet)
                    {
                        if (unPallet.get_codigo().equalsIgnoreCase(unaMascara.get_palletCodigo()))
                        {
                            unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + unaMascara.get_cantidad());
                        }
                    }
                    else if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Caja)
                    {
                        if (unPallet.get_deposito() == MiDocumento.Origen)
                        {
                            if (unPallet.get_saldo() >= (unPallet.get_cantidadAVender() + unaMascara.get_cantidad()))
                            {
                                unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + unaMascara.get_cantidad());
                                break;
                            }
                        }
                    }
                }
            }
            adapter_sinimagen.notifyDataSetChanged();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this,"E:" + codigobarras + " : No existe.",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Treats a second tap on the selected row within 1200 ms as a double tap and opens a quantity
     * dialog. Example: taps at 0 ms and 800 ms on row 3 form a double tap; a third at 1000 ms
     * counts as single and restarts the timer. The position is stored either way, and any
     * exception shows a retry message.
     */
    public boolean SeleccionDobleClick(int position){
        boolean respuesta = false;
        try {
            //For change color
            int i = 0;
            while (i < listView.getChildCount()) {
                listView.getChildAt(i).setBackgroundResource(R.color.fondo_gris_1);
                i++;
            }
            primercarga=false;
            Date now = new java.util.Date();
            long primerClick = fechaClick.getTime();
            long ultimoClick = now.getTime();
            long diferenciaTiempo = ultimoClick - primerClick;
            if (selectedPosition == position && diferenciaTiempo < 1200 && !esDobleClick) { ///Doble click ...
                esDobleClick = true;
                respuesta = true;
                // code still holds the article of the first tap, which is this same row.
                MovimientoStockRenglonClass rengtmp = MiDocumento.RecuperarRenglon(code.trim(),this);
                boolean ContinuaUnidadCombinada = true;
                // With unidad combinada, a double tap needs an existing document line; otherwise
                // only the alert shows.
                if(rengtmp == null && Permisos.Companion.getUnidadCombinada()){
                    ContinuaUnidadCombinada = false;
                    new android.app.AlertDialog.Builder(this).setMessage("Debe cargar unidad de facturación antes.").setPositiveButton("Doc", null).show();
                }
                // The quantity dialog is skipped only for articles with exigelote 1 when
                // PermiteEmitido is on and the document has stock 1.
                if (ContinuaUnidadCombinada &&
                        (Integer.parseInt(searchResults.get(selectedPosition).get("exigelote").toString()) != 1
                        || !Permisos.Companion.getPermiteEmitido()
                        || configuracionDocumento.stock != 1))   //Evito que pida cantidad si es lote
                {
                    final android.app.AlertDialog.Builder editalert = new android.app.AlertDialog.Builder(this);
                    // suni2click set to 1 keeps "(Unidad mínima)" in the title; any other number
                    // drops it.
                    String permisoUnidadMinima = getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'suni2click'");
                    String tituloDialogo = "Cargar cantidad (Unidad mínima)";
                    if (Integer.parseInt(permisoUnidadMinima) != 1) {
                        tituloDialogo = "Cargar cantidad";
                    }
                    editalert.setTitle(tituloDialogo);
                    editalert.setMessage("Cantidad:");
                    // input es el editText en el dialog click.
                    final EditText input = new EditText(this);
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilter.LengthFilter(8);
                    input.setFilters(filters);

                    if(rengtmp != null)
                    {
                        // The field starts with the line quantity to three decimals; with multi
                        // unit on and suni2click at 0 it is divided by the article's unidadmin, so
                        // 24 with unidadmin 6 gives 4.000. A zero start leaves the field empty.
                        BigDecimal unidadACargar = new BigDecimal(rengtmp.Cantidad).setScale(3, BigDecimal.ROUND_HALF_UP);
                        if (Permisos.Companion.getMultiUnidad() && Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'suni2click'")) == 0)
                        {
                            BigDecimal cantidadRenglon = new BigDecimal(rengtmp.Cantidad).setScale(3, BigDecimal.ROUND_HALF_UP);
                            BigDecimal unidadMinima = new BigDecimal(rengtmp.Articulo.unidadmin).setScale(3, BigDecimal.ROUND_HALF_UP);
                            unidadACargar = cantidadRenglon.divide(unidadMinima, 3, BigDecimal.ROUND_HALF_UP);
                        }
                        if (unidadACargar.compareTo(BigDecimal.ZERO) == 0)
                        {
                            input.setText("");
                        }
                        else
                        {
                            input.setText(unidadACargar.toString());
                        }
                    }
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    editalert.setView(input);
                    // AceptarCantidadListener handles Aceptar with the input field, while separate
                    // listener classes show the keyboard and watch focus.
                    editalert.setPositiveButton("Aceptar", new AceptarCantidadListener(this, input));
                    android.app.AlertDialog alertDialog = editalert.create();
                    alertDialog.setOnShowListener(new MostrarTecladoListener(this, input));
                    input.setOnFocusChangeListener(new FocoCantidadListener(this));
                    alertDialog.show();
                }
            } else {
                esDobleClick = false;
                fechaClick = new Date();
            }
            selectedPosition = position;
        }
        catch(Exception ex)
        {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("El precio no se puedo calcular, reintente.")
                    .setPositiveButton("OK", null).show();
        }
        return respuesta;
    }
}
