package com.example.glopstock.ui.listas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.Main2Activity;
import com.example.glopstock.R;
import com.example.glopstock.Utilities;
import com.example.glopstock.bd.DataBaseHelper;
import com.example.glopstock.json.JSONListas;
import com.example.glopstock.json.JSONPedidos;
import com.example.glopstock.json.JSONTerminales;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Articulo;
import com.example.glopstock.models.Lineas_Pedidos;
import com.example.glopstock.models.Lista;
import com.example.glopstock.models.Pedido;
import com.example.glopstock.models.Producto;
import com.example.glopstock.models.Terminal;
import com.example.glopstock.ui.Activity_filtro;
import com.example.glopstock.ui.MyItemRecyclerViewAdapter;
import com.example.glopstock.ui.MyLinesRecyclerViewAdapter;
import com.example.glopstock.ui.MyProductRecyclerViewAdapter;
import com.example.glopstock.ui.configuracion.ConfiguracionFragment;
import com.example.glopstock.ui.home.HomeFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner view created in setUI can report each
 * decoded barcode to handleResult on this instance.
 */
public class ItemFragment extends Fragment implements ZXingScannerView.ResultHandler{

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 unless an arguments bundle carries ARG_COLUMN_COUNT.
     */
    private int mColumnCount = 1;
    //recycleview
    public static MyProductRecyclerViewAdapter adapterPr;
    /**
     * Static so filtrar and the reset button can reach it; it is only created in setUI when
     * pedidoConNumero is set, so in other modes calls on it throw inside the try blocks that wrap
     * them.
     */
    public static MyLinesRecyclerViewAdapter adapterLn;
    /**
     * Adapter over articulos, built only in local mode; the add, edit, delete and select-all
     * handlers call setData on it to refresh the rows.
     */
    private MyItemRecyclerViewAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    //Botones, edittext y switch
    private AlertDialog alertDialog;
    /**
     * fb opens the add dialog, fbEnviar sends or saves, fbGuardar stores a draft, fabEliminar
     * deletes selected rows and fabEditar edits the single selected row; setUI hides the ones that
     * do not apply to the current mode.
     */
    private FloatingActionButton fb,fbEnviar,fbGuardar,fabEliminar,fabEditar;
    /**
     * Static so filtrar can hide the camera button while a search text is present and show it
     * again when the text is empty.
     */
    public static ImageView btCamera;
    /**
     * Static for the same reason as btCamera: filtrar toggles it, visible only while the search
     * field has text.
     */
    private static ImageView btReset;
    private ImageButton btmas,btCodebar,btMenos;
    private LinearLayout btFinalizar,btAnyadir;
    public static ImageView btFiltro;
    private ImageView btInfo;
    public static Switch cbSeleccionar;
    /**
     * Static so the static filtrar can look up imageView3; each onCreateView overwrites it with
     * the newest inflated layout.
     */
    private static View rootView;
    /**
     * Not part of the layout; listeners install it as the whole activity content view when the
     * camera is opened.
     */
    private ZXingScannerView escaner;
    private EditText etCodebar,etCant;
    /**
     * Index into articulos of the row being edited, set while fabEditar scans for selected rows
     * and read later by the dialog's save button.
     */
    private int posicion = 0;
    /**
     * Shared list of local-mode articles; the constructors replace or create it, and fabEliminar
     * swaps in a new list without the deleted rows.
     */
    public static ArrayList<Articulo> articulos;
    /**
     * Lines of the order under review; select-all, filtrar and the conversion tasks all read the
     * same list, and only rows with isSeleccionado set are sent.
     */
    public static ArrayList<Lineas_Pedidos> lineas_pedidos = new ArrayList<>();
    /**
     * Supplier template shown in API mode; its cantidadPedida values are what enviarPedido,
     * compruebaPedMin and ordenarLista work on, and it is cleared after every save or send.
     */
    public static ArrayList<Producto> productos = new ArrayList<>();
    public static RecyclerView recyclerView;
    private TextView textView,tvDistribuidor,textView2,tvDocumento,tvCabecera1,tvCabecera2;
    /**
     * Static context used by the nested static AsyncTasks and dialog callbacks for ProgressDialog,
     * Toast and connectivity lookups; set in onCreate.
     */
    public static Context ctx;
    /**
     * pedidoConNumero switches API mode to order review; camaraActiva records that the scanner
     * replaced the content view so closing a dialog must restart Main2Activity; vieneDePedido is
     * set before leaving for another fragment.
     */
    public static boolean pedidoConNumero,camaraActiva = false,vieneDePedido;
    /**
     * posi indexes ListasFragment.nombre_listas for local mode; contAnadidos is reset in setUI and
     * shown in the counter text; idProveedor is copied into every Pedido built here.
     */
    public static int posi,contAnadidos = 0,idProveedor;
    /**
     * Supplier name shown in the header and stored as nombre_proveedor on drafts.
     */
    public static String distribuidor;
    /**
     * Static so the static AsyncTasks can read the "terminal" preference; loaded in onCreate, so
     * it is null until a first instance has been created.
     */
    private static SharedPreferences preferences;
    /**
     * True when the fragment was built with a ready list; in local mode it lets fbEnviar save even
     * when articulos is empty.
     */
    boolean semaforo=false;
    /**
     * Static so ordenarLista can reapply the current search text through filtrar.
     */
    public static EditText etFiltro;
    public static ArrayList<Producto> productos2 = new ArrayList<>();
    public static TextView tvCant;
    /**
     * esCentralCompras picks the central-purchasing endpoints and draft paths (9 and 7 instead of
     * 10 and 8) and skips the email question; vieneDeCamara tells setUI to keep the quantities
     * already typed.
     */
    public static boolean esCentralCompras = false,vieneDeCamara=false;
    /**
     * Search text given by the filter constructor; setUI puts it in etFiltro and applies it once
     * the adapters exist.
     */
    private String filtroInicial = "";

    //boolean para saber si hay TyC activo y mostrar el botón de los filtros o no
    private static boolean hayTyC = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemFragment() {
        // Keeps whatever list the static field already holds, so an instance recreated by the
        // system sees the same articles.
        if (articulos == null){
            articulos = new ArrayList<>();
        }

    }
    /**
     * cuando entra en la lista desde el home fragment
     * @param posi
     */
    public ItemFragment(int posi){
        // Writing through this still sets the static field, so every instance now shares a fresh
        // empty article list.
        this.articulos = new ArrayList<>();
        this.posi = posi;
        // With an empty list and semaforo false, fbEnviar refuses to save in local mode.
        semaforo=false;
    }
    /**
     * cuando vienes de volver de la camara
     * @param articulos
     * @param posi
     */
    public ItemFragment(ArrayList<Articulo> articulos,int posi) {
        // Reuses the list handed back after scanning so articles added before opening the camera
        // stay.
        this.articulos = articulos;
        this.posi = posi;
        semaforo = true;
    }
    /**
     * Cuando se aplica un filtro desde una busqueda por texto
     * @param productos
     * @param texto
     */
    public ItemFragment(ArrayList<Producto> productos, String texto, int pedMin) {
        // Replaces the shared template with the filtered set; posi keeps its previous static
        // value.
        this.productos = productos;
        this.filtroInicial = texto;
        // Marks the instance as built with a ready list, the same flag the camera-return
        // constructor sets.
        semaforo = true;
    }

    @SuppressWarnings("unused")
    public static ItemFragment newInstance(int columnCount) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Reorders the template so products with a quantity come first, largest quantity on top, then
     * refreshes the list. It works on productos normally, or on Activity_filtro.productos2 when
     * the filter screen has a filter active. Example: quantities [0, 3, 0, 5] become [3, 5, 0, 0]
     * after the partition and [5, 3, 0, 0] after the bubble sort.
     */
    public static void ordenarLista(){
        // productosAux collects products without a quantity, productosAux2 those with one;
        // appending the first to the second gives the partitioned order.
        ArrayList<Producto> productosAux = new ArrayList<>(),productosAux2 = new ArrayList<>();
        if (!Activity_filtro.filtroActivo) {
            // remove drops the first element equal to the product, so the partition keeps the
            // relative template order inside each group.
            productosAux.addAll(productos);
            for (int i = 0; i < productos.size(); i++) {
                if (productos.get(i).getCantidadPedida() > 0) {
                    productosAux2.add(productos.get(i));
                    productosAux.remove(productos.get(i));
                }
            }
            productosAux2.addAll(productosAux);
            productos.clear();
            productos.addAll(productosAux2);
            // Bubble sort in descending cantidadPedida; the strict less-than comparison never
            // swaps equal values, so products with the same quantity, including all the zeros,
            // keep their order from the partition.
            for (int i = 0; i < productos.size(); i++) {
                for (int j = 0; j < productos.size() - i - 1; j++) {
                    if (productos.get(j).getCantidadPedida() < productos.get(j + 1).getCantidadPedida()) {
                        Producto aux = productos.get(j + 1);
                        productos.set(j + 1, productos.get(j));
                        productos.set(j, aux);
                    }
                }
            }
        } else {
            // Same partition and sort as above, applied to the filter screen's list so the
            // filtered view gets the same ordering.
            productosAux.addAll(Activity_filtro.productos2);
            for (int i = 0; i < Activity_filtro.productos2.size(); i++) {
                if (Activity_filtro.productos2.get(i).getCantidadPedida() > 0) {
                    productosAux2.add(Activity_filtro.productos2.get(i));
                    productosAux.remove(Activity_filtro.productos2.get(i));
                }
            }
            productosAux2.addAll(productosAux);
            Activity_filtro.productos2.clear();
            Activity_filtro.productos2.addAll(productosAux2);
            for (int i = 0; i < Activity_filtro.productos2.size(); i++) {
                for (int j = 0; j < Activity_filtro.productos2.size() - i - 1; j++) {
                    if (Activity_filtro.productos2.get(j).getCantidadPedida() < Activity_filtro.productos2.get(j + 1).getCantidadPedida()) {
                        Producto aux = Activity_filtro.productos2.get(j + 1);
                        Activity_filtro.productos2.set(j + 1, Activity_filtro.productos2.get(j));
                        Activity_filtro.productos2.set(j, aux);
                    }
                }
            }
        }
        // Without a filter the sorted list goes through filtrar, so any search text still narrows
        // what the adapter shows; with a filter the sorted filter list is given to the adapter
        // directly.
        if (!Activity_filtro.filtroActivo){
            filtrar(etFiltro.getText().toString());
        } else {
            adapterPr.setDataProduct(Activity_filtro.productos2);
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Present only when the fragment came from newInstance; the other constructors leave
        // arguments empty.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        //Comprobación de permisos
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Asks for the camera with request code 2; the fragment goes on building its view
            // whether or not the user grants it.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, 2);
        }
        // Overwritten by every new instance, so the static tasks always use the context of the
        // most recent fragment.
        ctx = getContext();
        preferences = getContext().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Stored in the static rootView so filtrar, which is static, can look up views in it.
        rootView = inflater.inflate(R.layout.fragment_item_list, container, false);
        //Cierra el menu lateral cuando se entra en la activity
        Main2Activity.navigationView.getMenu().close();
        Main2Activity.drawer.closeDrawer(Gravity.LEFT);

        // setUI must run first because listeners attaches handlers to the views and adapters it
        // assigns.
        setUI();
        //Listeners
        listeners();

        return rootView;
    }

    /***
     * metodo donde se ponen los findViewById y se inicializan componentes
     */
    private void setUI(){
        // Each new view starts the added-items counter at zero, which the counter text shows right
        // away.
        contAnadidos = 0;
        fb = (FloatingActionButton) rootView.findViewById(R.id.fabArticulo);
        fbEnviar = (FloatingActionButton) rootView.findViewById(R.id.fabEnviar);
        fbGuardar = (FloatingActionButton) rootView.findViewById(R.id.fabGuardar);
        fabEliminar = (FloatingActionButton) rootView.findViewById(R.id.fabEliminar);
        fabEditar = (FloatingActionButton) rootView.findViewById(R.id.fbModificar);
        cbSeleccionar = (Switch) rootView.findViewById(R.id.cbSeleccionar);
        tvDocumento = (TextView)rootView.findViewById(R.id.tvDocumento);
        tvDistribuidor = (TextView)rootView.findViewById(R.id.tvDistribuidor);
        textView = (TextView)rootView.findViewById(R.id.textView13);
        tvCabecera1 = (TextView)rootView.findViewById(R.id.textView11);
        tvCabecera2 = (TextView)rootView.findViewById(R.id.textView12);
        // Built here, outside the layout, so the camera handlers can hand it to setContentView.
        escaner = new ZXingScannerView(getContext());
        etFiltro = (EditText)rootView.findViewById(R.id.etFiltro);
        // Set before listeners adds the TextWatcher, so no filter event fires here; setUI applies
        // the filter itself further down.
        etFiltro.setText(filtroInicial);

        btReset = (ImageView) rootView.findViewById(R.id.btReset);
        btInfo = (ImageView)rootView.findViewById(R.id.imageView6);
        tvCant = (TextView)rootView.findViewById(R.id.tvCantidad);
        btFiltro = (ImageView) rootView.findViewById(R.id.btFiltro);
        btCamera = (ImageView)rootView.findViewById(R.id.imageView7);

        //Conexión local: lista de artículos sin plantilla de proveedor
        if (!preferences.getString("tipo_conexion", "local").equals("API") ){
            // Any preference value other than "API", including the default "local", takes this
            // branch; posi must be a valid index into ListasFragment.nombre_listas or get throws.
            tvDocumento.setText(ListasFragment.nombre_listas.get(posi).getNombre());
            tvDistribuidor.setVisibility(View.GONE);
            etFiltro.setVisibility(View.GONE);
            btReset.setVisibility(View.GONE);
            tvCant.setVisibility(View.GONE);
            btInfo.setVisibility(View.GONE);
            btFiltro.setVisibility(View.GONE);
            btCamera.setVisibility(View.GONE);
            rootView.findViewById(R.id.fabGuardar).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);

        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            // API mode: the action bar is hidden and the header, filter and colours are styled for
            // a supplier document.
            tvDocumento.setText("Plantilla de pedido");
            tvDistribuidor.setText(distribuidor);
            tvDocumento.setBackgroundColor(getResources().getColor(R.color.purple_200));
            tvDistribuidor.setBackgroundColor(getResources().getColor(R.color.purple_200));
            tvDocumento.setTextColor(getResources().getColor(R.color.white));
            tvDistribuidor.setTextColor(getResources().getColor(R.color.white));
            etFiltro.setTextColor(getResources().getColor(R.color.white));
            etFiltro.setLinkTextColor(getResources().getColor(R.color.white));
            // Edit, delete, select-all and add-article controls only work on local articles, so
            // they are hidden for supplier templates.
            fabEditar.setVisibility(View.GONE);
            fabEliminar.setVisibility(View.GONE);
            cbSeleccionar.setVisibility(View.GONE);
            TextView tvSelec = (TextView) rootView.findViewById(R.id.textView14);
            tvSelec.setVisibility(View.GONE);
            fb.setVisibility(View.GONE);
            tvCabecera1.setText("Cantidad");
            tvCabecera2.setText("Descripción artículo");
            rootView.findViewById(R.id.lnFiltro).setBackgroundColor(getResources().getColor(R.color.purple_200));
            LinearLayout ln = (LinearLayout) rootView.findViewById(R.id.linearLayout4);
            ln.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        // Fixed size and a vertical divider; the adapter is chosen below by mode.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager((LinearLayoutManager) layoutManager);


        // Picks one of three adapters: order lines for a numbered order, template products for a
        // supplier, or local articles otherwise.
        if (preferences.getString("tipo_conexion", "local").equals("API")){
            if (pedidoConNumero){
                //Si viene de convertir un pedido a albaran directamente:
                TextView tvSelec = (TextView) rootView.findViewById(R.id.textView14);
                tvSelec.setVisibility(View.VISIBLE);
                // Row adapter over the shared lineas_pedidos, so selecting rows changes the same
                // objects the conversion tasks later filter on.
                adapterLn = new MyLinesRecyclerViewAdapter(lineas_pedidos);
                recyclerView.setAdapter(adapterLn);
                tvCant.setVisibility(View.GONE);
                tvDocumento.setText("REVISIÓN DE PEDIDO");
                cbSeleccionar.setVisibility(View.VISIBLE);
            } else {
                //Si es directamente una plantilla del proveedor.
                if (productos == null){
                    // Guards against another screen having set productos to null before opening
                    // the template.
                    productos = new ArrayList<>();
                }
                // Re-entering a template clears every typed quantity unless vieneDeCamara says the
                // user is coming back from a scan with quantities to keep.
                for (int i = 0; i<productos.size(); i++){
                    if (!vieneDeCamara){
                        productos.get(i).setCantidadPedida(0);
                    }
                }
                // Recomputed on each build; the loop stops at the first product with isTyC true,
                // and filtrar uses the flag to decide whether the filter button reappears.
                hayTyC = false;
                //Ponemos o no el botón de los filtros:
                for (int i = 0; i < productos.size() && !hayTyC; i++){
                    if (productos.get(i).isTyC()){
                        hayTyC = true;
                    }
                }
                if (hayTyC){
                    btFiltro.setVisibility(View.VISIBLE);
                } else {
                    btFiltro.setVisibility(View.GONE);
                }
                adapterPr = new MyProductRecyclerViewAdapter(productos);
                recyclerView.setAdapter(adapterPr);
                adapterPr.notifyDataSetChanged();
                // The counter starts at 0 added because contAnadidos was just reset; filtrar and
                // the delete handler rewrite it with the current count.
                tvCant.setText("Total artículos en plantilla " + productos.size() + " / añadidos al documento 0");
                tvCant.setVisibility(View.VISIBLE);
            }
            // Applied only after the adapters exist, because filtrar calls setDataProduct on them.
            if (!filtroInicial.isEmpty()){
                filtrar(filtroInicial);
            }
        } else {
            // Local mode edits the shared articulos list in place through this adapter; the
            // counter text is hidden.
            adapter = new MyItemRecyclerViewAdapter(articulos);
            recyclerView.setAdapter(adapter);
            tvCant.setVisibility(View.GONE);
        }
    }
    /**
     * Llama al metodo para escribir el contenido en el fichero indicado
     * @param file
     * @param path
     * @return
     */
    public static boolean compruebaYcopia(String file,String path) {
        // Writes the text to path and returns saveJSONinLocalSD's result; the write happens for
        // any input, and an empty string just gives an empty file.
        boolean res = false;
        if (file.equals("")){
            res = false;
        }
        res = saveJSONinLocalSD(file, path);
        return res;
    }
    /**
     * Escribe el texto en el documento indicado
     * @param text
     * @param path
     * @return
     */
    public static boolean saveJSONinLocalSD(String text, String path){
        // FileWriter creates or truncates the file at path. The result is true only if printing
        // was reached without an IOException and closing then succeeded; a failed close turns a
        // true result back to false.
        FileWriter fileWriter = null;
        boolean res = false;
        try {
            fileWriter = new FileWriter(path);
            // PrintWriter does not throw on write errors, so closing the FileWriter in the finally
            // block is what flushes the text and reports a failure.
            PrintWriter printWriter = new PrintWriter(fileWriter);

            printWriter.print(text);
            res = true;
        }  catch (MalformedURLException e){
            e.printStackTrace();
        }catch(IOException io) {
            io.printStackTrace();
        }finally{
            if(fileWriter != null) {
                try {
                    fileWriter.close();
                }catch (Exception e){
                    e.printStackTrace();
                    res = false;
                }
            }
        }
        return res;
    }

    /***
     * Declaracion de los listener de los btoones
     */
    private void listeners(){
        // Replaces the whole activity content with the scanner; the fragment layout stays hidden
        // until handleResult or a dialog's finish button restarts Main2Activity.
        rootView.findViewById(R.id.imageView7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!escaner.isActivated()){
                    getActivity().setContentView(escaner);
                    escaner.setResultHandler(ItemFragment.this);
                    escaner.startCamera();
                    camaraActiva = true;

                }
            }
        });
        // Stores the current document as a local draft file without sending it, then returns to
        // the home screen.
        fbGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pedidoConNumero){
                    // The terminal preference starts with its numeric id followed by a space, so
                    // "12 X" gives 12; an empty or non-numeric value makes valueOf throw and idT
                    // keeps 1.
                    String terminal = preferences.getString("terminal", "");
                    String[] partesTerminal = terminal.split(" ");
                    int idT = 1;
                    try {
                        idT = Integer.valueOf(partesTerminal[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The draft reuses the order under review, with its lines replaced by the
                    // ones on screen.
                    Pedido pp = JSONPedidos.readPedido(ListasFragment.numPed, idT);
                    pp.setId_proveedor(idProveedor);
                    pp.setNombre_proveedor(distribuidor);
                    pp.setLin_ped(lineas_pedidos);
                    pp.setIdTerminal(idT);
                    // Central purchasing drafts of reviewed orders go to path 9 and other ones to
                    // path 10; the conversion tasks delete the same file after a successful
                    // conversion.
                    if (esCentralCompras){
                        if (compruebaYcopia(JSONPedidos.createPedidoAlbaranGuardado(pp),Utilities.getPathByNumJson(9))) {
                            Toast.makeText(ctx, "Guardado con éxito.",Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(ctx, "Error en el guardado.",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (compruebaYcopia(JSONPedidos.createPedidoAlbaranGuardado(pp),Utilities.getPathByNumJson(10))) {
                            Toast.makeText(ctx, "Guardado con éxito.",Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(ctx, "Error en el guardado.",Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    // A template draft holds every product in productos, zero quantities included,
                    // unlike enviarPedido, which only sends products with a quantity.
                    Pedido pp = new Pedido();
                    pp.setId_proveedor(idProveedor);
                    pp.setNombre_proveedor(distribuidor);
                    pp.setProductosPedidos(productos);
                    String terminal = preferences.getString("terminal", "");
                    String[] partesTerminal = terminal.split(" ");
                    try {
                        // Same id parsing as the review branch, with 1 as the fallback on any
                        // exception.
                        pp.setIdTerminal(Integer.valueOf(partesTerminal[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pp.setIdTerminal(1);
                    }
                    // Template drafts use path 7 for central purchasing and 8 otherwise.
                    if (esCentralCompras){
                        if (compruebaYcopia(JSONPedidos.createJsonGuardado(pp, false),Utilities.getPathByNumJson(7))) {
                            Toast.makeText(ctx, "Guardado con éxito.",Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(ctx, "Error en el guardado.",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (compruebaYcopia(JSONPedidos.createJsonGuardado(pp, false),Utilities.getPathByNumJson(8))) {
                            Toast.makeText(ctx, "Guardado con éxito.",Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(ctx, "Error en el guardado.",Toast.LENGTH_LONG).show();
                        }

                    }
                }
                // Runs after either save, whether or not it succeeded: the review flag and the
                // template are cleared before going home.
                HomeFragment homeFragment = new HomeFragment();

                pedidoConNumero = false;
                productos.clear();

                // The home fragment is added on top of the current one rather than replacing it,
                // and no back stack entry is recorded.
                Main2Activity.manager.beginTransaction()
                        .add(R.id.nav_host_fragment,homeFragment)
                        .commit();
            }
        });
        // Shows a usage hint whose text depends on whether an order is being reviewed or a
        // template is being filled.
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle("INFORMACIÓN");
                String texto = "- Deje la cantidad de la línea del artículo vacía si NO quiere añadirla al documento.";
                if (pedidoConNumero){
                    texto = "- Recuerde seleccionar los productos que desea puntear del pedido, sino no seran enviados.";
                }
                dialogBuilder.setMessage(texto).setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialogBuilder.show();
            }
        });
        // Opens the filter screen; when a filter is active there, ordenarLista sorts
        // Activity_filtro.productos2 instead of productos.
        btFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Activity_filtro.class);
                startActivity(intent);
            }
        });
        // Column headers for local mode; this test asks for "local" exactly, while setUI treats
        // any value other than "API" as local.
        TextView tv1 = (TextView)rootView.findViewById(R.id.textView11);
        TextView tv2 = (TextView)rootView.findViewById(R.id.textView12);
        if (preferences.getString("tipo_conexion", "local").equals("local")){
            tv1.setText("Codigo de barras");
            tv2.setText("Cantidad");
        }
        // Select-all switch: it sets isSeleccionado on every item in the list the current mode
        // shows, then refreshes that adapter so the checkboxes follow.
        cbSeleccionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences.getString("tipo_conexion", "local").equals("API")){
                    if (pedidoConNumero){
                        if (cbSeleccionar.isChecked()) {
                            for (int i = 0; i < lineas_pedidos.size(); i++) {
                                lineas_pedidos.get(i).setSeleccionado(true);
                            }
                        } else {
                            for (int i = 0; i < lineas_pedidos.size(); i++) {
                                lineas_pedidos.get(i).setSeleccionado(false);
                            }
                        }
                        adapterLn.setData();
                    } else {
                        if (cbSeleccionar.isChecked()) {
                            for (int i = 0; i < productos.size(); i++) {
                                productos.get(i).setSeleccionado(true);
                            }
                        } else {
                            for (int i = 0; i < productos.size(); i++) {
                                productos.get(i).setSeleccionado(false);
                            }
                        }
                        adapterPr.setData();
                    }

                } else {
                    if (cbSeleccionar.isChecked()) {
                        for (int i = 0; i < articulos.size(); i++) {
                            articulos.get(i).setSeleccionado(true);
                        }
                    } else {
                        for (int i = 0; i < articulos.size(); i++) {
                            articulos.get(i).setSeleccionado(false);
                        }
                    }
                    adapter.setData();
                }
            }
        });

        // Clearing the text already fires the TextWatcher and filtrar(""); the explicit resets
        // then point both adapters at the full lists, and each try block absorbs the exception
        // from whichever adapter this mode does not use.
        btReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFiltro.setText("");
                try{
                    adapterPr.setDataProduct(productos);
                    tvCant.setText("Total artículos en plantilla " + productos.size() + " / añadidos al documento " + contAnadidos);
                }catch (Exception e){}
                try {
                    adapterLn.setDataProduct(lineas_pedidos);
                } catch (Exception e){}
            }
        });
        // Filters on every keystroke; only onTextChanged does any work.
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtrar(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Builds the local add-article dialog with a barcode field, a quantity stepper and a scan
        // button; it stays open for several entries until Finalizar is pressed.
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONListas.readListasJSON();

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View addView = inflater.inflate(R.layout.add_articulo_view, (ViewGroup) v.findViewById(R.id.addView));

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setView(addView);
                // Kept in a field so handleResult can show it again after a scan with the barcode
                // filled in.
                alertDialog = dialogBuilder.create();
                // Not cancelable, so only the Finalizar button closes it, which also restarts the
                // activity when the scanner was used.
                alertDialog.setCancelable(false);
                btCodebar = (ImageButton) addView.findViewById(R.id.ibCodebar);
                btmas = (ImageButton) addView.findViewById(R.id.btMas);
                btMenos = (ImageButton) addView.findViewById(R.id.btMenos);
                btFinalizar = (LinearLayout) addView.findViewById(R.id.btFinalizar);
                btAnyadir = (LinearLayout) addView.findViewById(R.id.btAnyadir);
                etCodebar = (EditText) addView.findViewById(R.id.etCodebar);
                etCant = (EditText) addView.findViewById(R.id.etCanti);
                etCant.setSelectAllOnFocus(true);
                etCodebar.setHint(getResources().getString(R.string.codigo_barras));
                // Each new entry starts at a quantity of 1.0.
                etCant.setText("1.0");

                btAnyadir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Articulo a = new Articulo();
                        // Both fields need non-blank text; the quantity goes through
                        // Double.parseDouble, so text that is not a number throws
                        // NumberFormatException.
                        if (etCodebar.getText().toString().trim().length() > 0 &&
                                etCant.getText().toString().trim().length() > 0) {
                            a.setCod(etCodebar.getText().toString().trim());
                            a.setCant(Double.parseDouble(etCant.getText().toString()));
                            adapter.getData(a);
                            // Fields reset for the next entry while the dialog stays open.
                            etCodebar.setText("");
                            etCant.setText("1.0");


                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle("Error");
                            dialogBuilder.setMessage(getResources().getString(R.string.revisar_campos2))
                                    .setPositiveButton(getResources().getString(R.string.aceptar),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                            dialogBuilder.show();
                        }

                    }
                });
                btFinalizar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog and stops the camera; if the scanner had replaced the
                        // content view, the activity is finished and Main2Activity restarted with
                        // "Item" set to 1 to rebuild the normal screen.
                        alertDialog.cancel();

                        alertDialog.dismiss();
                        escaner.stopCamera();
                        if (camaraActiva) {

                            getActivity().finish();
                            camaraActiva = false;
                            Intent main = new Intent(getContext(), Main2Activity.class);
                            main.putExtra("Item", 1);
                            startActivity(main);
                        }

                    }
                });

                // Empty, "0" or "0.0" becomes 1.0; any other value gains 1, so "2.5" becomes
                // "3.5".
                btmas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (etCant.getText().toString().trim().length() == 0||
                                etCant.getText().toString().equals("0")||
                                etCant.getText().toString().equals("0.0")) {
                            etCant.setText("1.0");

                        } else {
                            double cant = Double.parseDouble(etCant.getText().toString()) + 1.0;
                            etCant.setText(cant + "");
                        }
                    }
                });
                // Subtracts 1 but turns an exact 0.0 result into 1, so "1.0" stays at "1.0"; a
                // value such as "0.5" gives "-0.5" because only exactly zero is replaced.
                btMenos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (etCant.getText().toString().trim().length() == 0||
                                etCant.getText().toString().equals("0")||
                                etCant.getText().toString().equals("0.0")) {
                            etCant.setText("1.0");
                        } else {
                            double cant = Double.parseDouble(etCant.getText().toString()) - 1.0;
                            if (cant == 0.0){
                                cant = 1;
                            }
                            etCant.setText(cant + "");
                        }
                    }
                });

                // Hides the dialog and opens the scanner; handleResult fills etCodebar and shows
                // this same dialog again once a code is read.
                btCodebar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        if (!escaner.isActivated()){
                            getActivity().setContentView(escaner);
                            escaner.setResultHandler(ItemFragment.this);
                            escaner.startCamera();
                            camaraActiva = true;
                        }
                    }
                });

                alertDialog.show();

            }
        });

        // In API mode a reviewed order is converted to a delivery note and a template is sent once
        // it passes the minimum-order check; in local mode the articles are stored in their list
        // and every list is written to disk.
        fbEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getString("tipo_conexion", "local").equals("API")){
                    if (pedidoConNumero){
                        convertir_A_Albaran();
                    } else {
                        if (compruebaPedMin()){
                            dialogEnviar();
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setMessage("Revise que la cantidad introducida supere el pedido " +
                                    "minimo (Min:) del proveedor")
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialogBuilder.show();
                        }
                    }
                } else {
                    ArrayList<Lista> lst = ListasFragment.nombre_listas;
                    // Same effect as setting the articles at index posi directly; if posi is out
                    // of range nothing is assigned.
                    for (int i = 0; i < lst.size(); i++) {
                        if (i == posi) {
                            lst.get(i).setArticulos(articulos);
                        }
                    }
                    // An empty list is refused unless the fragment was built with a ready list
                    // (semaforo).
                    if (articulos.isEmpty() && !semaforo) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Error");
                        dialogBuilder.setMessage(getResources().getString(R.string.lista_vacia))
                                .setPositiveButton(getResources().getString(R.string.aceptar),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                        dialogBuilder.show();
                    } else {

                        // Writes all lists, not only this one, then goes back to the lists screen
                        // on success.
                        if (JSONListas.writeListasJSON(lst)) {
                            Toast.makeText(getContext(), "Guardado correctamente", Toast.LENGTH_LONG).show();
                            ListasFragment ld = new ListasFragment();
                            vieneDePedido = false;
                            Main2Activity.manager.beginTransaction()
                                    .add(R.id.nav_host_fragment, ld)
                                    .commit();
                        } else {
                            Toast.makeText(getContext(), "Error en el guardado", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });

        // In API mode the delete is always confirmed and keeps every product that is not selected;
        // in local mode the selection is checked first and an error is shown when nothing is
        // selected.
        fabEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getString("tipo_conexion", "local").equals("API")){
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("Borrado");
                    dialogBuilder.setMessage("¿Esta seguro de borrar los productos seleccionados de la plantilla?");
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.aceptar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<Producto> aux = new ArrayList<>();
                                    for (int i = 0; i < productos.size(); i++) {
                                        if (!productos.get(i).isSeleccionado()) {
                                            aux.add(productos.get(i));
                                        }
                                    }
                                    // Swaps the static productos for a new list rather than
                                    // removing in place, then points the adapter and counter at
                                    // it.
                                    productos = aux;
                                    adapterPr.setDataProduct(productos);
                                    tvCant.setText("Total artículos en plantilla " + productos.size() + " / añadidos al documento " + contAnadidos);
                                    dialog.dismiss();
                                }

                            }).setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                } else {
                    // Splits articles into the ones to keep and the ones to delete, so the dialog
                    // only appears when something is selected.
                    ArrayList<Articulo> aux = new ArrayList<>();
                    ArrayList<Articulo> borrar = new ArrayList<>();
                    for (int i = 0; i < articulos.size(); i++) {
                        if (!articulos.get(i).isSeleccionado()) {
                            aux.add(articulos.get(i));
                        } else borrar.add(articulos.get(i));
                    }
                    if (!borrar.isEmpty()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Borrado");
                        dialogBuilder.setMessage(getResources().getString(R.string.borrar_item))
                                .setPositiveButton(getResources().getString(R.string.aceptar),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The kept list becomes both the list entry at posi
                                                // and articulos; it only reaches the file when
                                                // fbEnviar saves.
                                                ListasFragment.nombre_listas.get(posi).setArticulos(aux);
                                                articulos = aux;
                                                adapter.setData();
                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            }

                                        }).setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Error");
                        dialogBuilder.setMessage(getResources().getString(R.string.item_selc))
                                .setPositiveButton(getResources().getString(R.string.aceptar),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                        dialogBuilder.show();
                    }
                }
            }
        });

        // Edits exactly one selected local article; more than one or none shows an error instead
        // of the dialog.
        fabEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Articulo> editar = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View addView = inflater.inflate(R.layout.mod_articulo_view, (ViewGroup) v.findViewById(R.id.addView));

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setView(addView);
                alertDialog = dialogBuilder.create();

                btCodebar = (ImageButton) addView.findViewById(R.id.ibCodebar);
                btmas = (ImageButton) addView.findViewById(R.id.btMas);
                btMenos = (ImageButton) addView.findViewById(R.id.btMenos);
                btFinalizar = (LinearLayout) addView.findViewById(R.id.btFinalizar);
                btFinalizar.setBackgroundColor(Color.parseColor("#2bba68"));
                btAnyadir = (LinearLayout) addView.findViewById(R.id.btAnyadir);
                textView = (TextView) addView.findViewById(R.id.textView13);
                textView2 = (TextView) addView.findViewById(R.id.textView14);
                textView2.setTextColor(Color.parseColor("#FFFFFFFF"));
                textView2.setText("GUARDAR");
                textView.setText("CANCELAR");
                etCodebar = (EditText) addView.findViewById(R.id.etCodebar);
                etCant = (EditText) addView.findViewById(R.id.etCanti);

                etCant.setSelectAllOnFocus(true);
                // posicion ends as the index of the last selected row, which is the only one when
                // the count check passes.
                for (int i = 0; i < articulos.size(); i++){
                    if (articulos.get(i).isSeleccionado()){
                        editar.add(articulos.get(i));
                        posicion = i;
                    }
                }

                if (editar.size() > 1){
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("Error");
                    dialogBuilder.setMessage(getResources().getString(R.string.mas_de_un_item))
                            .setPositiveButton(getResources().getString(R.string.aceptar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                    dialogBuilder.show();
                } else if (editar.size() == 0){
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("Error");
                    dialogBuilder.setMessage(getResources().getString(R.string.item_selc_edit))
                            .setPositiveButton(getResources().getString(R.string.aceptar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                    dialogBuilder.show();
                } else {

                    // Pre-fills the dialog with the selected article's barcode and quantity.
                    etCodebar.setText(editar.get(0).getCod());
                    etCant.setText(editar.get(0).getCant() + "");
                    btAnyadir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Writes back into the row found earlier and clears its selection; a
                            // quantity that is not a number makes parseDouble throw before
                            // anything is changed.
                            articulos.get(posicion).setCant(Double.parseDouble(etCant.getText()+""));
                            articulos.get(posicion).setCod(etCodebar.getText() + "");
                            articulos.get(posicion).setSeleccionado(false);

                            adapter.setData();
                            alertDialog.dismiss();
                            alertDialog.cancel();
                            escaner.stopCamera();
                            if (camaraActiva){

                                getActivity().finish();
                                camaraActiva = false;
                                Intent main = new Intent(getContext(),Main2Activity.class);
                                main.putExtra("Item",1);
                                startActivity(main);


                            }
                        }
                    });
                    // Cancel leaves the article unchanged; like the add dialog, it restarts
                    // Main2Activity if the scanner had taken over the screen.
                    btFinalizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.cancel();
                            alertDialog.dismiss();
                            escaner.stopCamera();
                            if (camaraActiva){

                                getActivity().finish();
                                camaraActiva = false;
                                Intent main = new Intent(getContext(),Main2Activity.class);
                                main.putExtra("Item", 1);
                                startActivity(main);
                            }

                        }
                    });

                    // Same stepper rule as the add dialog: empty, "0" or "0.0" becomes 1.0,
                    // otherwise plus one.
                    btmas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (etCant.getText().toString().trim().length() == 0||
                                    etCant.getText().toString().equals("0")||
                                    etCant.getText().toString().equals("0.0")) {
                            etCant.setText("1.0");


                        } else {
                            double cant = Double.parseDouble(etCant.getText().toString()) + 1.0;
                            etCant.setText(cant + "");
                        }
                        }
                    });
                    // Same as the add dialog: minus one, with an exact zero turned back into 1.
                    btMenos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (etCant.getText().toString().trim().length() == 0 ||
                                    etCant.getText().toString().equals("0")||
                                    etCant.getText().toString().equals("0.0")) {
                                etCant.setText("1.0");
                            } else {
                                double cant = Double.parseDouble(etCant.getText().toString()) - 1.0;
                                if (cant == 0.0){
                                    cant = 1;
                                }
                                etCant.setText(cant + "");
                            }
                        }
                    });

                    // Scanning while editing reopens this edit dialog through handleResult,
                    // because alertDialog now holds it.
                    btCodebar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();

                            if (!escaner.isActivated()){
                                getActivity().setContentView(escaner);
                                escaner.setResultHandler(ItemFragment.this);
                                escaner.startCamera();
                                camaraActiva = true;
                            }
                        }
                    });
                    // Shown only when exactly one article is selected.
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Metodo de búsqueda dentro dentro del recyclerview
     *
     * @param texto
     */
    public static void filtrar(String texto) {
        try {
            ArrayList<Producto> filtrarLista = new ArrayList<>();
            if (!texto.toString().isEmpty()) {
                btReset.setVisibility(View.VISIBLE);
                btCamera.setVisibility(View.GONE);
                btFiltro.setVisibility(View.GONE);
                rootView.findViewById(R.id.imageView3).setVisibility(View.GONE);
                for (int i = 0; i < productos.size(); i++) {
                    // Case-insensitive substring match on the name, then the formatted barcode,
                    // then the free barcode; the else-if chain adds each product at most once, so
                    // "ab" matches a name "Tabaco".
                    if (productos.get(i).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                        filtrarLista.add(productos.get(i));
                    } else if (productos.get(i).getCodigoBarrasFormato() != null && productos.get(i).getCodigoBarrasFormato().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                        filtrarLista.add(productos.get(i));
                    } else if (productos.get(i).getCodigoBarrasLibre() != null && productos.get(i).getCodigoBarrasLibre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                        filtrarLista.add(productos.get(i));
                    }
                }
                adapterPr.setDataProduct(filtrarLista);
                // The counter keeps showing the full template size, not the number of matches.
                tvCant.setText("Total artículos en plantilla " + productos.size() + " / añadidos al documento " + contAnadidos);
            } else {
                // Empty text restores the full list and the buttons, bringing the filter button
                // back only when the template has a TyC product.
                btReset.setVisibility(View.GONE);
                btCamera.setVisibility(View.VISIBLE);
                if (hayTyC){
                    btFiltro.setVisibility(View.VISIBLE);
                } else {
                    btFiltro.setVisibility(View.GONE);
                }
                rootView.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
                adapterPr.setDataProduct(productos);
                tvCant.setText("Total artículos en plantilla " + productos.size() + " / añadidos al documento " + contAnadidos);
            }
        }catch (Exception e){}
        try{
            ArrayList<Lineas_Pedidos> filtrarLista = new ArrayList<>();
            if (!texto.toString().isEmpty()) {
                btReset.setVisibility(View.VISIBLE);
                btCamera.setVisibility(View.GONE);
                btFiltro.setVisibility(View.GONE);
                rootView.findViewById(R.id.imageView3).setVisibility(View.GONE);
                for (int i = 0; i < lineas_pedidos.size(); i++) {
                    // Order lines match on their article description only; a null description
                    // throws and ends this pass.
                    if (lineas_pedidos.get(i).getDescripcion_articulo().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                        filtrarLista.add(lineas_pedidos.get(i));
                    }
                }
                adapterLn.setDataProduct(filtrarLista);
            } else {
                btReset.setVisibility(View.GONE);
                btCamera.setVisibility(View.VISIBLE);
                if (hayTyC){
                    btFiltro.setVisibility(View.VISIBLE);
                } else {
                    btFiltro.setVisibility(View.GONE);
                }
                rootView.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
                adapterLn.setDataProduct(lineas_pedidos);
            }
        } catch (Exception e){}
    }

    /**
     * Dialog del documento
     */
    private void dialogEnviar(){
        // First confirmation before sending a template; accepting goes on to dialogCorreo.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage("¿Desea enviar el documento?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogCorreo();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Dialog de correo electronico habilitado
     */
    private void dialogCorreo(){
        // The email question is only asked when the "envio_correo" preference is on and the
        // document is not for central purchasing; otherwise the order is sent without email.
        if (preferences.getBoolean("envio_correo", false) && !esCentralCompras){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage("¿Desea enviar el documento por correo electronico al proveedor?")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            enviarPedido(true);
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    enviarPedido(false);
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.show();
        } else {
            enviarPedido(false);
        }
    }

    /**
     * Comprueba el pedido minimo del proveedor
     * @return
     */
    private boolean compruebaPedMin(){
        // Returns false when no product has a quantity, and otherwise false if any product with a
        // quantity falls below its supplier minimum. Example: quantities 0, 2 and 5 with a minimum
        // of 3 each leave [2, 5] after the zeros are skipped, and 2 is below 3, so the result is
        // false.
        ArrayList<Producto> aux = new ArrayList<>();
        boolean correcto = true;
        //Me copio en una lista auxiliar los pedidos cuya cantidad sea superior a 0 desde
        //la lista donde se cargaron todos.
        for (int i = 0; i < productos.size(); i++){
            if (productos.get(i).getCantidadPedida() > 0){
                aux.add(productos.get(i));
            }
        }
        //Comprobamos las líneas de pedidos que quedan y que no cumplan con el pedido mínimo
        //y cuya cantidad sea 0, las ignoramos y las demás sobre las que se quiere pedir, deben ser superiores al pedido mínimo.
        for (int i = 0; i < aux.size(); i++){
            if (aux.get(i).getCantidadPedida() < aux.get(i).getParametros().getPedidoMinimo()){
                correcto = false;
            }
        }
        // An order with no quantities fails the check, so an empty template cannot be sent.
        if (aux.size() > 0){
            return correcto;
        } else {
            return false;
        }
    }

    /***
     * devuelve un Json y lo convierte para enviarlo y que se cree el albaran
     */
    public static class ConvertirAlbaranCC extends AsyncTask<Void, Void, String> {

        /**
         * Created in onPreExecute, which execute() runs on the calling thread, and dismissed in
         * onPostExecute; since callers block in get(), the dismissal runs only after the caller's
         * click handler returns.
         */
        private ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Enviando...");
            progressBar.show();
        }
        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }
        /**
         * Shared steps with ConvertirAlbaran. It resolves the terminal id, loads the order by
         * number, keeps only the selected lines and PUTs them. Once the server answers "[]" it
         * deletes the draft file at path 9, which is where the save button stores central
         * purchasing drafts. The result is the response reparsed as a JSON array.
         */
        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String posJsonRes = null;
            String tocken = JSONToken.readAccessTocken();
            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idT = 1;
            // The preference is matched against each Terminal's toString(); the last match wins
            // and 1 is kept when none matches, unlike fbGuardar, which parses the leading number
            // of the preference.
            for (int i = 0; i < terminals.size(); i++){
                if (terminals.get(i).toString().equals(terminal)){
                    idT = terminals.get(i).getId();
                }
            }

            Pedido pp = JSONPedidos.readPedido(ListasFragment.numPed, idT);
            //Las lineas l solo tienen los seleccionados de con los que se está trabajando
            // (listas lineas pedido)
            ArrayList<Lineas_Pedidos> temp = lineas_pedidos;
            // Only selected lines go to the server; unselected ones are left out of the delivery
            // note.
            ArrayList<Lineas_Pedidos> l = new ArrayList<>();

            for(int i =0; i< temp.size(); i++){
                if(temp.get(i).isSeleccionado()){
                    l.add(temp.get(i));
                }
            }
            //set de las lineas seleccionadas
            pp.setLin_ped(l);

            try {
                // Central purchasing endpoint; the order number and the resolved terminal id both
                // go into the URL.
                posJsonRes = conexionAPI.put(tocken,"cloud/central/documents/purchase/"+ListasFragment.numPed +
                        "?terminal=" + idT, JSONPedidos.createPedidoAlbaran(pp));
                File file = new File(Utilities.getPathByNumJson(9));
                // The literal is compared first, so a null response from the PUT cannot throw
                // here.
                if (file.exists() && "[]".equals(posJsonRes)){
                    file.delete();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONArray jsonArray = null;
            try {
                // A null or non-array response leaves jsonArray null; calling toString on it then
                // throws and the method returns "", so callers see "" on any failure and "[]" on
                // success.
                jsonArray = new JSONArray(posJsonRes);
            } catch (JSONException jsonException){
                jsonException.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                return jsonArray.toString();
            }catch (Exception e){
                return "";
            }

        }
    }
    /***
     * devuelve un Json y lo convierte para enviarlo y que se cree el albaran
     */
    public static class ConvertirAlbaran extends AsyncTask<Void, Void, String> {

        /**
         * Same lifecycle as in ConvertirAlbaranCC: shown on the calling thread by execute() and
         * dismissed once the result is posted back.
         */
        private ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Enviando...");
            progressBar.show();
        }
        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }
        /**
         * Same steps as ConvertirAlbaranCC but on the non-central endpoint, and it deletes the
         * draft at path 10, where fbGuardar stores non-central reviewed orders.
         */
        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String posJsonRes = null;
            String tocken = JSONToken.readAccessTocken();
            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idT = 1;
            for (int i = 0; i < terminals.size(); i++){
                if (terminals.get(i).toString().equals(terminal)){
                    idT = terminals.get(i).getId();
                }
            }

            Pedido pp = JSONPedidos.readPedido(ListasFragment.numPed, idT);
            //Las lineas l solo tienen los seleccionados de con los que se está trabajando
            // (listas lineas pedido)
            ArrayList<Lineas_Pedidos> temp = lineas_pedidos;
            ArrayList<Lineas_Pedidos> l = new ArrayList<>();

            for(int i =0; i< temp.size(); i++){
                if(temp.get(i).isSeleccionado()){
                    l.add(temp.get(i));
                }
            }
            //set de las lineas seleccionadas
            pp.setLin_ped(l);

            try {
                // Non-central purchase document endpoint; the body holds only the selected lines.
                posJsonRes = conexionAPI.put(tocken,"cloud/documents/purchase/"+ListasFragment.numPed +
                        "?terminal=" + idT, JSONPedidos.createPedidoAlbaran(pp));
                File file = new File(Utilities.getPathByNumJson(10));
                if (file.exists() && "[]".equals(posJsonRes)){
                    file.delete();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(posJsonRes);
            } catch (JSONException jsonException){
                jsonException.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                return jsonArray.toString();
            }catch (Exception e){
                return "";
            }

        }
    }
    /**
     * Asks for confirmation, requires at least one selected line, then converts online through the
     * matching AsyncTask or stores the request for later when there is no connection.
     */
    private void convertir_A_Albaran(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage("¿Desea enviar el documento?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //Compruebo que por lo menos haya uno seleccionado
                        //Si no hay ninguno nos manda el toast de que no hay ninguno seleccionado y volvemos atrás
                        boolean ok = false;
                        // Any selected line is enough; an order with none shows an error and
                        // nothing is sent.
                        for (int i = 0; i < lineas_pedidos.size(); i++){
                            if (lineas_pedidos.get(i).isSeleccionado()){
                                ok = true;
                            }
                        }
                        if (ok){
                            dialogInterface.dismiss();
                            String res = null;

                            try {
                                // getActiveNetworkInfo returns null with no network, which counts
                                // as offline.
                                NetworkInfo networkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (networkInfo != null && networkInfo.isConnected()) {
                                    if (esCentralCompras){
                                        // execute().get() blocks the UI thread until the PUT
                                        // finishes; an execution or interrupt exception is printed
                                        // and leaves res null.
                                        res = new ConvertirAlbaranCC().execute().get();
                                    } else {
                                        res = new ConvertirAlbaran().execute().get();
                                    }
                                } else {
                                    //Guardo en la BBDD el pedido que se ha reflejado en el listview
                                    DataBaseHelper db = new DataBaseHelper(ctx);
                                    //Mete al objeto pedido solo las lineas seleccionadas.
                                    ArrayList<Lineas_Pedidos> auxLin = new ArrayList<>();
                                    // Offline, the same selected-lines-only order is built here so
                                    // the stored request matches what the online path would have
                                    // sent.
                                    for (int i = 0; i < lineas_pedidos.size(); i++){
                                        if (lineas_pedidos.get(i).isSeleccionado()){
                                            auxLin.add(lineas_pedidos.get(i));
                                        }
                                    }
                                    String terminal = preferences.getString("terminal", "");
                                    ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
                                    int idT = 1;
                                    for (int i = 0; i < terminals.size(); i++){
                                        if (terminals.get(i).toString().equals(terminal)){
                                            idT = terminals.get(i).getId();
                                        }
                                    }
                                    Pedido p = JSONPedidos.readPedido(ListasFragment.numPed, idT);
                                    p.setLin_ped(auxLin);
                                    // Stored with the "put_conversion" kind plus the order number
                                    // and terminal id, which the URL of the later PUT needs.
                                    db.addRegister(JSONPedidos.createPedidoAlbaran(p),"put_conversion",ListasFragment.numPed + "",idT + "");
                                    Toast.makeText(ctx, "Error convirtiendo a albarán.", Toast.LENGTH_LONG).show();
                                    HomeFragment homeFragment = new HomeFragment();
                                    vieneDePedido = true;
                                    pedidoConNumero = false;
                                    productos.clear();

                                    Main2Activity.manager.beginTransaction()
                                            .add(R.id.nav_host_fragment,homeFragment)
                                            .commit();
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (res != null) {
                                // Only the server answering an empty array counts as success; then
                                // state is cleared and the lists screen is shown.
                                if (res.equals("[]")) {
                                    Toast.makeText(ctx, "Pedido convertido a albarán con éxito", Toast.LENGTH_LONG).show();
                                    ListasFragment listasFragment = new ListasFragment();
                                    vieneDePedido = true;
                                    pedidoConNumero = false;
                                    productos.clear();

                                    Main2Activity.manager.beginTransaction()
                                            .add(R.id.nav_host_fragment,listasFragment)
                                            .commit();


                                } else {
                                    Toast.makeText(ctx, "Error convirtiendo a albarán.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(ctx, "Error convirtiendo a albarán.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ctx, "ERROR. No hay ningun producto seleccionado.", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.show();

    }
    /**
     * Sends a template order with only the products whose cantidadPedida is above zero. The online
     * result counts as success when the response contains "tipo"; offline, the JSON is stored with
     * DataBaseHelper for later and the screen returns home.
     */
    private void enviarPedido(boolean esCorreo){
        Pedido pedido = new Pedido();
        pedido.setId_proveedor(idProveedor);
        String terminal = preferences.getString("terminal", "");
        String[] partesTerminal = terminal.split(" ");
        try {
            // Terminal id from the leading number of the preference, with 1 as the fallback on any
            // parse error.
            pedido.setIdTerminal(Integer.valueOf(partesTerminal[0]));
        } catch (Exception e) {
            e.printStackTrace();
            pedido.setIdTerminal(1);
        }
        String respuesta = null;
        ArrayList<Producto> aux = new ArrayList<>();
        for (int i = 0; i < productos.size(); i++){
            if (productos.get(i).getCantidadPedida() > 0){
                aux.add(productos.get(i));
            }
        }
        pedido.setProductosPedidos(aux);

        try {
            NetworkInfo networkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (esCentralCompras){
                    // Central purchasing always builds the JSON with the email flag false,
                    // whatever esCorreo says.
                    respuesta = new ConfiguracionFragment.EnviaPedidoCC(JSONPedidos.createJson(pedido,false)).execute().get();
                } else {
                    respuesta = new ConfiguracionFragment.EnviaPedido(JSONPedidos.createJson(pedido,esCorreo)).execute().get();
                }

            } else {
                DataBaseHelper db = new DataBaseHelper(ctx);
                // Stored with the "post_documento" kind and empty number and terminal fields; the
                // email flag is kept in the JSON.
                db.addRegister(JSONPedidos.createJson(pedido,esCorreo),"post_documento","","");
                Toast.makeText(ctx, "Error enviando el pedido.", Toast.LENGTH_LONG).show();
                HomeFragment homeFragment = new HomeFragment();

                pedidoConNumero = false;
                productos.clear();

                Main2Activity.manager.beginTransaction()
                        .add(R.id.nav_host_fragment,homeFragment)
                        .commit();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (respuesta != null){
            // Success is judged by the response text containing "tipo"; the template is then
            // cleared and home is shown.
            if (respuesta.contains("tipo")){
                Toast.makeText(ctx, "Pedido enviado con éxito.", Toast.LENGTH_LONG).show();
                HomeFragment homeFragment = new HomeFragment();

                pedidoConNumero = false;
                productos.clear();

                Main2Activity.manager.beginTransaction()
                        .add(R.id.nav_host_fragment,homeFragment)
                        .commit();
            } else {
                Toast.makeText(ctx, "Error enviando el pedido.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, "Error enviando el pedido.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleResult(Result result) {
        // Resuming the preview first keeps the scanner decoding, so several codes can be read in
        // local mode without reopening the camera.
        escaner.resumeCameraPreview(this);
        if (!preferences.getString("tipo_conexion", "local").equals("API")){
            // etCodebar and alertDialog are only set once an add or edit dialog has been built,
            // which is how the scanner is reached in local mode, since setUI hides the camera
            // button there.
            etCodebar.setText(result.getText());
            alertDialog.show();
        } else {
            escaner.stopCamera();
            camaraActiva = false;
            getActivity().finish();
            Intent main = new Intent(getContext(), Main2Activity.class);
            main.putExtra("Item",2);
            main.putExtra("text",result.getText().toLowerCase());
            startActivity(main);
        }
    }

}
