/*
 * Shows stock regularization lines in a filterable list, lets the user scan a barcode to filter it
 * and mark lines, and sends the marked lines to the server either as a saved draft or as a final
 * regularization. setUI builds the list from one of three sources: a fresh read stamped with its
 * header, a fresh read merged with a saved document when editando is set, or the list handed over
 * after a scan. It then fills the adapter. The list, adapter, root view and filter widgets are
 * static, so the static filtrar and ordenarLista act on whichever view was created last. Sending
 * collects the selected lines, runs EditarRegularizacion and waits for its reply, which counts as
 * success only when it is "[]".
 */
package com.example.glopstock.ui.listas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.Main2Activity;
import com.example.glopstock.R;
import com.example.glopstock.json.JSONRegularizacion;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Linea_Regularizacion;
import com.example.glopstock.ui.MyRegularizacionRecyclerViewAdapter;
import com.example.glopstock.ui.home.HomeFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;

public class RegularizacionFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView escaner;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Static flag read by setUI: when true, setUI keeps the list it already has instead of reading
     * it again, then applies filtroInicial. It is set by the two-argument constructor and the
     * camera button and cleared at the end of setUI.
     */
    public static boolean vieneDeCamare = false;
    private String filtroInicial;


    private RecyclerView recyclerView;
    private static MyRegularizacionRecyclerViewAdapter adapter;
    private static View vista;
    private SharedPreferences preferences;

    public static Context ctx;
    public static EditText etFiltro;
    public static ImageView btFiltro;
    private static ImageView btReset, btCamara;
    /**
     * Static flag choosing the editing path in setUI, where saved document lines are merged into
     * the stock list.
     */
    public static boolean editando = false;

    //Declaramos un arraylist para todos los productos.
    //De donde luego, mostraremos solo los de la busqueda
    public static ArrayList<Linea_Regularizacion> regularizacions;
    public static int contAnadidos = 0;

    private FloatingActionButton fabEnviar;

    //Declaracion de los componentes para el Dialog
    static ProgressDialog progressBar;
    //Declaramos el switch
    public static Switch cbSeleccionar;

    public RegularizacionFragment(){

    }
    /**
     * Used after a scan: replaces the contents of the shared static list with the given lines and
     * remembers the scanned text, so setUI shows that list filtered by it.
     */
    public RegularizacionFragment(ArrayList<Linea_Regularizacion> regularizacions, String filtro){
        this.regularizacions.clear();
        this.regularizacions.addAll(regularizacions);
        this.filtroInicial = filtro;
        this.vieneDeCamare = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Column count comes only from the arguments bundle and stays 1 when none is given.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Asks for the camera whenever it is not granted, also after an earlier denial; the
        // scanner button works whatever the answer is.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // vista and ctx are stored before setUI runs, because setUI and the static filtrar read
        // both.
        vista = inflater.inflate(R.layout.fragment_item_regularizacion, container, false);
        //Declaramos el contexto para la actividad.

        ctx = getContext();

        // Closes the host activity's navigation drawer through its static fields so the list opens
        // uncovered.
        Main2Activity.navigationView.getMenu().close();
        Main2Activity.drawer.closeDrawer(Gravity.LEFT);
        setUI();
        return vista;

    }

    private void setUI() {
        preferences = ctx.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        recyclerView = vista.findViewById(R.id.list);
        btReset = vista.findViewById(R.id.btReset);
        btFiltro = vista.findViewById(R.id.btFiltro);
        etFiltro = vista.findViewById(R.id.etFiltro);
        // filtroInicial is null unless the scan constructor was used.
        etFiltro.setText(filtroInicial);

        cbSeleccionar = vista.findViewById(R.id.cbSeleccionar);
        //Declaramos el floatingactionbutton
        fabEnviar = vista.findViewById(R.id.fabEnviar);
        btCamara = vista.findViewById(R.id.imageView7);
        escaner = new ZXingScannerView(getContext());

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar is hidden while this screen is shown; the fragment's own layout carries
        // the filter controls.
        bar.hide();

        btCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner only starts when its view is not in the activated state. It then
                // replaces the activity's whole content view, and handleResult receives the
                // decoded code.
                if(!escaner.isActivated()) {
                    // Set before the camera starts so the list rebuilt after the scan is not read
                    // again from storage.
                    vieneDeCamare = true;
                    getActivity().setContentView(escaner);
                    escaner.setResultHandler(RegularizacionFragment.this);
                    escaner.startCamera();
                }
            }
        });

        fabEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("¿Que acción desea realizar?")
                        .setPositiveButton("Guardar y no regularizar", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            progressBar = new ProgressDialog(ctx);
                            progressBar.setMessage("Guardando regularización...");
                            progressBar.show();
                            // The 200 ms delay lets the progress dialog appear before
                            // enviarRegularizacion blocks this thread waiting for the request.
                            Handler handler=new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    enviarRegularizacion(false);
                                }
                            }, 200);
                        }
                        }).setNegativeButton("Regularizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("¿Está usted seguro de realizar la regularización?");
                                builder.setTitle("Confirmar Regularización");
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressBar = new ProgressDialog(ctx);
                                        progressBar.setMessage("Enviando regularización...");
                                        progressBar.show();
                                        Handler handler=new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                enviarRegularizacion(true);
                                            }
                                        }, 200);
                                    }
                                });
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });
                builder.show();
            }
        });

        //Implementamos el filtro
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the visible list always follows the current text.
                filtrar(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Declaramos el botón de reseteo.
        btReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text already fires onTextChanged and filtrar with an empty string.
                // The explicit reset repeats it, and any failure, such as a missing adapter, is
                // ignored.
                etFiltro.setText("");
                try {
                    adapter.setDataProduct(regularizacions);
                } catch (Exception e){

                }
            }
        });

        //Declaramos el switch para cuando es seleccionado eliga todos los productos.
        cbSeleccionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is applied to every line of the full list, including lines hidden by
                // the current filter.
                if (cbSeleccionar.isChecked()){
                    for (int i = 0; i < regularizacions.size(); i++) {
                        regularizacions.get(i).setSeleccionado(true);
                    }
                }else{
                    for (int i = 0; i < regularizacions.size(); i++) {
                        regularizacions.get(i).setSeleccionado(false);
                    }
                }

                // setData only refreshes the adapter; the line objects are shared, so their new
                // seleccionado flags are already visible to it.
                adapter.setData();
            }
        });

        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        String[] datosCabecera;

        //Declaración e Instanciacion de las regularizaciones
        if (!editando && !vieneDeCamare) {
            regularizacions = JSONRegularizacion.readRegularizacion();
            // The header is a comma-separated "numero,type_id,serie_id"; for example "12,3,1"
            // gives numero 12, type_id 3 and serie_id 1. A header with fewer than three fields or
            // non-numeric fields throws here.
            datosCabecera = JSONRegularizacion.leeCabecera().split(",");
            int numero = Integer.valueOf(datosCabecera[0]);
            int type_id = Integer.valueOf(datosCabecera[1]);
            int serie_id = Integer.valueOf(datosCabecera[2]);
            for (int i = 0; i < regularizacions.size(); i++) {
                regularizacions.get(i).setSerie_id(serie_id);
                regularizacions.get(i).setNumero(numero);
                regularizacions.get(i).setType_id(type_id);
            }
        }
        else {
            // Editing path: the stock list is read again and each line is matched by id_product
            // against the saved document lines.
            if (!vieneDeCamare) {
                ArrayList<Linea_Regularizacion> listaStock = JSONRegularizacion.readRegularizacion();
                ArrayList<Linea_Regularizacion> listaGuardado = JSONRegularizacion.readDocumento();
                for (int i = 0; i < listaStock.size(); i++) {
                    for (int j = 0; j < listaGuardado.size(); j++) {
                        if (listaStock.get(i).getId_product() == listaGuardado.get(j).getId_product()) {
                            // A matched line takes the saved quantity and timestamp and is marked
                            // selected, so it counts for sending again.
                            listaStock.get(i).setNuevo_stock(listaGuardado.get(j).getNuevo_stock());
                            listaStock.get(i).setSeleccionado(true);
                            listaStock.get(i).setFechaHora(listaGuardado.get(j).getFecha());
                        }
                        // These three setters run for every saved line, not only on a match. Each
                        // stock line therefore ends up with the header of the last saved line, and
                        // keeps its own header when the saved list is empty.
                        listaStock.get(i).setSerie_id(listaGuardado.get(j).getSerie_id());
                        listaStock.get(i).setNumero(listaGuardado.get(j).getNumero());
                        listaStock.get(i).setType_id(listaGuardado.get(j).getType_id());
                    }
                }
                regularizacions = new ArrayList<>();
                regularizacions.addAll(listaStock);
                // Sorting also reapplies the current filter text, before the adapter below is
                // replaced.
                ordenarLista();
            }
        }

        // The adapter is created here on every view creation. It replaces the static one that
        // filtrar and ordenarLista use.
        adapter = new MyRegularizacionRecyclerViewAdapter(regularizacions);
        recyclerView.setAdapter(adapter);


        // The scan filter runs only after the adapter exists, because filtrar pushes its result
        // into the adapter.
        if(vieneDeCamare){
            vieneDeCamare = false;
            filtrar(filtroInicial);
        }
    }

    /**
     * Sends only lines that are selected and have a new stock of zero or more. terminar is passed
     * to crearEdicionJSON and is true only after the Regularizar confirmation.
     */
    private void enviarRegularizacion(boolean terminar) {
        ArrayList<Linea_Regularizacion> regularizacionEnviados = new ArrayList<>();

        for (int i = 0; i < regularizacions.size(); i++) {
            if(regularizacions.get(i).getNuevo_stock() >= 0 && regularizacions.get(i).isSeleccionado()) {
                regularizacionEnviados.add(regularizacions.get(i));
            }
        }

        String result = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if(regularizacionEnviados.size()>0) {
                    // get() waits on this thread for the background PUT, so the result is known
                    // before the checks below.
                    result = new EditarRegularizacion(JSONRegularizacion.crearEdicionJSON(regularizacionEnviados, terminar)).execute().get();
                }
                else {
                    // Marker that keeps the generic error toast from showing after the more
                    // specific toast here, as in the no-network branch below.
                    result = "sin_lineas";
                    if(progressBar != null) { progressBar.dismiss(); }
                    Toast toast1 = Toast.makeText(ctx, "Debe introducir una cantidad valida para enviar el documento o seleccionar los que ya disponen de cantidad.", Toast.LENGTH_LONG);
                    toast1.show();
                }
            }
            else{
                // With no network the progress dialog is closed and only this toast is shown.
                result = "sin_lineas";
                if(progressBar != null) { progressBar.dismiss(); }
                Toast toast1 = Toast.makeText(ctx, "Error enviando la regularizacion, revise su conexión a internet.", Toast.LENGTH_LONG);
                toast1.show();
            }
        } catch (ExecutionException e) {
            // On an interrupted or failed wait, result stays null and the generic error toast
            // below is shown.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The server's empty JSON array is treated as success. The list is cleared and
        // HomeFragment is added on top of the host container.
        if (result != null && result.equals("[]")) {
            Toast toast1 = Toast.makeText(ctx, "Regularización enviada con éxito.", Toast.LENGTH_LONG);
            toast1.show();
            HomeFragment homeFragment = new HomeFragment();
            regularizacions.clear();
            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, homeFragment).commit();
        }
        else if ("sin_lineas".equals(result)){
            //Do not toast.
        }
        else{
            Toast toast1 = Toast.makeText(ctx, "Error enviando la regularización.", Toast.LENGTH_LONG);
            toast1.show();
        }
    }

    /**
     * Sends the prepared JSON with a PUT to the stock document endpoint, using the stored access
     * token. It returns the reply re-serialized as a JSON array, or an empty string when the reply
     * is not a JSON array or the call throws.
     */
    public static class EditarRegularizacion extends AsyncTask<Void, Void, String> {
        String json;

        public EditarRegularizacion(String json) {
            this.json = json;
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is closed here on success and on failure. The progressBar field is
            // static, so the most recently shown dialog is the one closed.
            if(progressBar != null) { progressBar.dismiss(); }
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONArray jsonArray;
            String array = "";
            String resultado = "";
            String token = JSONToken.readAccessTocken();
            String URL = "cloud/documents/stock/3";

            try {
                array = new ConexionAPI().put(token, URL, json);

                try {
                    // Parsing and re-serializing normalizes the reply, so an empty array becomes
                    // exactly "[]" for the success check.
                    jsonArray = new JSONArray(array);
                    resultado = jsonArray.toString();
                }catch (JSONException j){
                    j.printStackTrace();
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultado;
        }
    }

    /**
     * Writes the JSON to the named file and returns true whatever saveJSONinLocalSD reports.
     */
    public static boolean compruebaYcopia(String JSON, String nombreArchivoRegularizacion){
        JSON.equals("");
        RegularizacionFragment.saveJSONinLocalSD(JSON,nombreArchivoRegularizacion);
        return true;
    }

    // Writes the content into the given file.
    public static boolean saveJSONinLocalSD(String content, String archivo) {
        FileWriter sw = null;
        try {
            // The path is used as given: relative to the process working directory unless it is
            // absolute.
            sw = new FileWriter(archivo);
            PrintWriter pw = new PrintWriter(sw);
            pw.print(content);
            // Closing the FileWriter pushes out what PrintWriter printed. It returns false on an
            // I/O failure and true otherwise.
            sw.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally close releases the file when an earlier step throws. A second close of
            // an already closed FileWriter has no effect.
            if(sw != null){
                try {
                    sw.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public void handleResult(Result rawResult) {
        // The camera is stopped before the activity is finished and relaunched. The relaunch
        // intent carries item 3 and the scanned text in lower case, for the receiving activity to
        // use.
        escaner.stopCamera();
        getActivity().finish();
        Intent inte = new Intent(getContext(), Main2Activity.class);
        inte.putExtra("Item",3);
        inte.putExtra("text",rawResult.getText().toLowerCase());
        startActivity(inte);
    }

    /**
     * Orders the shared list by new stock in descending order and then refreshes the visible list
     * through filtrar.
     */
    public static void ordenarLista(){
        ArrayList<Linea_Regularizacion> pendientes = new ArrayList<>();
        ArrayList<Linea_Regularizacion> listaArreglada = new ArrayList<>();
        // Lines with a positive new stock are moved to the front in their original order, and the
        // rest follow.
        pendientes.addAll(regularizacions);

        for (int i = 0; i < regularizacions.size(); i++) {
            if(regularizacions.get(i).getNuevo_stock() > 0) {
                listaArreglada.add(regularizacions.get(i));
                pendientes.remove(regularizacions.get(i));
            }
        }
        listaArreglada.addAll(pendientes);
        regularizacions.clear();
        regularizacions.addAll(listaArreglada);

        //Programamos un algoritmo de ordenación de burbuja...
        for (int i = 0; i < regularizacions.size(); i++) {
            for (int j = 0; j < regularizacions.size() - i - 1; j++) {
                if (regularizacions.get(j).getNuevo_stock() < regularizacions.get(j+1).getNuevo_stock()){
                    Linea_Regularizacion aux = regularizacions.get(j+1);
                    regularizacions.set(j + 1, regularizacions.get(j));
                    regularizacions.set(j, aux);
                }
            }
        }

        filtrar(etFiltro.getText().toString());
    }

    /**
     * Shows every line whose description contains the filter text, ignoring case, or failing that
     * whose non-null barcode contains it. For example, "AGUA" matches "agua mineral". The text
     * compared is read from etFiltro; the filtro argument only decides whether the filtered or the
     * full list is shown.
     */
    public static void filtrar(String filtro){
        try {
            ArrayList<Linea_Regularizacion> filtradaRegularizacion = new ArrayList<>();

            if (!filtro.isEmpty()) {
                // While a filter is active, the reset button replaces the filter icon.
                btReset.setVisibility(View.VISIBLE);
                btFiltro.setVisibility(View.GONE);
                vista.findViewById(R.id.imageView3).setVisibility(View.GONE);

                for (int i = 0; i < regularizacions.size(); i++) {
                    if (regularizacions.get(i).getDescripcion().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                        filtradaRegularizacion.add(regularizacions.get(i));
                    } else if ((regularizacions.get(i).getCodigo_barras() != null) && (regularizacions.get(i).getCodigo_barras().toLowerCase().contains(etFiltro.getText().toString().toLowerCase()))) {
                        filtradaRegularizacion.add(regularizacions.get(i));
                    }
                }
                adapter.setDataProduct(filtradaRegularizacion);
            }
            else {
                btReset.setVisibility(View.GONE);
                vista.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
                // An empty filter shows the full shared list. Any exception, such as a null filtro
                // or a view not yet created, is ignored and leaves the list as it was.
                adapter.setDataProduct(regularizacions);
            }
        }
        catch (Exception e){

        }
    }
}
