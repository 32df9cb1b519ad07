/*
 * Hosts the drawer-based main screen and runs its order, list and stock-regularization flows
 * against a remote API or local storage, depending on the "tipo_conexion" preference. onCreate
 * checks or renews the access token, hides drawer items according to the preferences, registers
 * the drawer item handlers and opens a fragment chosen by the "Item" intent extra. Each flow
 * starts an AsyncTask and waits on get(). The task calls ConexionAPI and saves the JSON reply with
 * ConfiguracionFragment.compruebaYcopia, and the caller then reads it back through the JSON*
 * readers. State passes through static fields here and in the fragments, and onBackPressed chooses
 * its action from the root view ids of the attached fragments.
 */
package com.example.glopstock;

import static com.example.glopstock.ui.home.HomeFragment.idTerminal;
import static com.example.glopstock.ui.home.HomeFragment.idalmacen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.example.glopstock.bd.NetworkChangeReciver;
import com.example.glopstock.json.JSONListas;
import com.example.glopstock.json.JSONPedidos;
import com.example.glopstock.json.JSONProveedores;
import com.example.glopstock.json.JSONRegularizacion;
import com.example.glopstock.json.JSONTerminales;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Linea_Regularizacion;
import com.example.glopstock.models.Lista;
import com.example.glopstock.models.Proveedor;
import com.example.glopstock.models.Terminal;
import com.example.glopstock.ui.Activity_filtro;
import com.example.glopstock.ui.configuracion.ConfiguracionFragment;
import com.example.glopstock.ui.home.HomeFragment;
import com.example.glopstock.ui.listas.ItemFragment;
import com.example.glopstock.ui.listas.ListasFragment;
import com.example.glopstock.ui.listas.RegularizacionFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several members are static so that the static AsyncTask classes below can read them.
 * preferences, ctx and progressBar must be assigned by onCreate or by a menu handler before any of
 * those tasks runs; otherwise doInBackground and onPostExecute find them null.
 */
public class Main2Activity extends AppCompatActivity {

    /**
     * Assigned in onCreate. The drawer handlers, the supplier dialogs and onBackPressed all add
     * fragments to nav_host_fragment through it.
     */
    public static FragmentManager manager;
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Shared progress dialog. Each flow creates a new one before starting its task, and
     * ObtenProveedores, ObtenProveedoresCC and ObtenProducto dismiss whichever one is current in
     * onPostExecute, after checking it is not null.
     */
    public static ProgressDialog progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Back-press flags. semaforo true means a replacement fragment has been chosen in f; cancelar
     * false means a confirmation dialog is shown instead of acting at once. onBackPressed sets
     * cancelar back to true at the start of every call.
     */
    boolean semaforo = false;
    boolean cancelar = true;
    /**
     * Fragment that onBackPressed adds when semaforo and cancelar are both true, or from the Salir
     * button of its confirmation dialog.
     */
    Fragment f=new Fragment();
    /**
     * The static tasks read this inside doInBackground, so it must be assigned before they run.
     * onCreate and resetMenu both reassign it to the same "shared_prefs" file.
     */
    private static SharedPreferences preferences;
    /**
     * Full supplier list behind the dialog currently built by pedidoNormal, pedidoCC,
     * consultarPedido or consultarPedidoCC. The filter refills the adapter's list from it, and
     * Aceptar takes the chosen supplier from it.
     */
    public static ArrayList<Proveedor> proveedors;
    /**
     * Set to the activity in onCreate. It is used as the context for the progress dialogs and for
     * the supplier tasks' Toast.
     */
    private static Context ctx;
    public static NavigationView navigationView;
    public static DrawerLayout drawer;
    /**
     * Value sent as the pausado query parameter by ObtenCabecerasDocusStock. The regularization
     * handler sets it to 1 for its first query and 2 for its second, always before starting the
     * task.
     */
    private static int pausado = 1;

    /** The connectivity receiver registered by onCreate. */
    private NetworkChangeReciver receptorRed;

    /**
     * Called from ObtenerToken.onPostExecute when the token reply could not be parsed as a JSON
     * object. The dialog has a single Aceptar button that does nothing beyond closing it.
     */
    private void mostrarAlertToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Error en la conexión. Revise los campos introducidos e intentelo de nuevo.")
                .setPositiveButton("Aceptar", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Recomputes drawer visibility for act and, unlike onCreate, can make items visible again. The
     * flags default to true and tipo_conexion defaults to "local". Creation and consultation stay
     * visible in local mode, while regularization is shown only outside local mode and only with
     * regularizar_docs set. Example: tipo_conexion "API", crear_docs false, ver_docs true and
     * regularizar_docs true leave nav_conf hidden and show nav_gallery and nav_regularizar.
     */
    public static void resetMenu(Activity act){
            NavigationView view = act.findViewById(R.id.nav_view);
            // Reassigns the shared static field rather than a local variable, so the static tasks
            // below read the same "shared_prefs" file after this call.
            preferences = act.getSharedPreferences("shared_prefs",
                    Context.MODE_PRIVATE);
            if((preferences.getBoolean("crear_docs",true) || preferences.getString("tipo_conexion", "local").equals("local"))){
                view.getMenu().findItem(R.id.nav_conf).setVisible(true);
            } else {
                view.getMenu().findItem(R.id.nav_conf).setVisible(false);
            }
            if((preferences.getBoolean("ver_docs",true) || preferences.getString("tipo_conexion", "local").equals("local"))){
                view.getMenu().findItem(R.id.nav_gallery).setVisible(true);
            } else {
                view.getMenu().findItem(R.id.nav_gallery).setVisible(false);
            }
            if((preferences.getBoolean("regularizar_docs",true) && !preferences.getString("tipo_conexion", "local").equals("local"))){
                view.getMenu().findItem(R.id.nav_regularizar).setVisible(true);
            } else {
                view.getMenu().findItem(R.id.nav_regularizar).setVisible(false);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Registers a new NetworkChangeReciver for connectivity-change broadcasts every time
            // the activity is created; onDestroy unregisters it.
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(receptorRed = new NetworkChangeReciver() , intentFilter);

            // If inflating activity_main2 throws, the whole process ends through System.exit(0)
            // instead of the exception propagating.
            try{setContentView(R.layout.activity_main2);}catch (Exception e){System.exit(0);}
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // ctx must be set here, before any drawer handler or task builds a ProgressDialog or
            // Toast with it.
            ctx = this;

            navigationView = findViewById(R.id.nav_view);
            preferences = getApplicationContext().getSharedPreferences("shared_prefs",
                    Context.MODE_PRIVATE);

            // The token checks run only when tipo_conexion is exactly "API". Any other value,
            // including the "local" default, goes straight to the drawer setup.
            if(preferences.getString("tipo_conexion", "local").equals("API")){
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();


                    // When offline, an error message is shown and no token check is made. When
                    // online, the check runs only if a file already exists at getPathByNumJson(1),
                    // the same path where ObtenerToken saves a new token.
                    if (isConnected) {
                        File file1 = new File(Utilities.getPathByNumJson(1));
                        if (file1.exists()) {
                            ValidarToken validarToken = new ValidarToken();
                            String cad = "";
                            try {
                                // get() waits for ValidarToken to finish. Its result is "" when
                                // the reply was not a JSON object; that also fails the contains
                                // test and triggers a new token request. The test needs the exact
                                // text {"message":"Authenticated"}, with no spaces.
                                cad = validarToken.execute().get();
                                if (!cad.contains("{\"message\":\"Authenticated\"}")) {
                                    ObtenerToken iniTocken = new ObtenerToken();
                                    // Started without get(), so onCreate continues before the new
                                    // token is saved. ObtenerToken then either saves it in
                                    // onPostExecute or shows mostrarAlertToken.
                                    iniTocken.execute();
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                                .setPositiveButton("Aceptar", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

        }

            drawer = findViewById(R.id.drawer_layout);

            // These lines only hide items; nothing here makes one visible again, which only
            // resetMenu does. Example: crear_docs false with tipo_conexion "API" hides nav_conf,
            // while in "local" mode nav_conf stays visible whatever crear_docs says.
            if(!preferences.getBoolean("crear_docs",true) && !preferences.getString("tipo_conexion", "local").equals("local")){
                navigationView.getMenu().findItem(R.id.nav_conf).setVisible(false);
            }
            if(!preferences.getBoolean("ver_docs",true) && !preferences.getString("tipo_conexion", "local").equals("local")){
                navigationView.getMenu().findItem(R.id.nav_gallery).setVisible(false);
            }
            // Regularization is hidden in local mode whatever the flag says; in other modes it is
            // hidden only when regularizar_docs is false.
            if(!preferences.getBoolean("regularizar_docs",true) || preferences.getString("tipo_conexion", "local").equals("local")){
                navigationView.getMenu().findItem(R.id.nav_regularizar).setVisible(false);
            }


        // Makes nav_home, nav_gallery and nav_slideshow top-level destinations, so the toolbar
        // shows the drawer toggle there instead of an up arrow. onSupportNavigateUp uses this same
        // configuration.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow)
                .setDrawerLayout(drawer)
                .build();
            // The menu handlers and onBackPressed rely on this static manager, so it must be set
            // before the drawer can be used.
            manager =getSupportFragmentManager();

            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
            // Connects the drawer to the NavController. The click listeners set below on nav_conf,
            // nav_regularizar and nav_gallery return true, which consumes those clicks before this
            // default handling sees them.
            NavigationUI.setupWithNavController(navigationView, navController);

            navigationView.setItemTextColor(getResources().getColorStateList(R.color.black));
            navigationView.setItemIconTintList(getResources().getColorStateList(R.color.black));

            // Runs when either the write-storage or the camera permission is missing. Both
            // branches send the same request, for write-storage only, with request code 2, so the
            // rationale check does not change what is asked.
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ||(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)){

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                }
            }

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (getIntent() != null){
                Intent intent = getIntent();
                // The "Item" extra chooses what to open and defaults to 0 when absent. 1 reopens
                // ItemFragment on ItemFragment.articulos and posi; 2 reopens it on productos with
                // the scanned "text"; 3 replaces the host content with a RegularizacionFragment; 0
                // adds nothing here. onBackPressed sends 1 and 3 when it restarts this activity.
                if(intent.getIntExtra("Item",0)==1) {


                        ItemFragment fragment = new ItemFragment(ItemFragment.articulos, ItemFragment.posi);
                        getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment, fragment).commit();

                }
                else if(intent.getIntExtra("Item",0)==2){
                    ItemFragment.vieneDeCamara = true;
                    String resu="";
                    // When "text" is missing, getStringExtra returns null rather than throwing, so
                    // resu can be null here despite its "" starting value.
                    try{ resu= intent.getStringExtra("text");}catch (Exception e){}

                    ItemFragment fragment = new ItemFragment(ItemFragment.productos,resu,ItemFragment.posi);
                    getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment, fragment).commit();
                }
                else if(intent.getIntExtra("Item",0)==3){
                    String resu="";
                    try{ resu= intent.getStringExtra("text");}catch (Exception e){}
                     // Gives the fragment a new list holding the current static regularization
                     // lines. This case uses replace, unlike cases 1 and 2, which add on top of
                     // the host content.
                     ArrayList <Linea_Regularizacion> pedir = new ArrayList<Linea_Regularizacion>();
                    pedir.addAll(RegularizacionFragment.regularizacions);
                    RegularizacionFragment fragment = new RegularizacionFragment(pedir, resu);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commit();
                }
            }
            else{
                // Reached only when getIntent() is null. The lists fall back to an empty ArrayList
                // when readListasJSON returns null.
                if(JSONListas.readListasJSON()!=null)
                    ListasFragment.nombre_listas = JSONListas.readListasJSON();
                else {
                    ListasFragment.nombre_listas = new ArrayList<Lista>();
                }
            }




        // Creates a new document. The name field is prefilled with the documento string plus the
        // stored list count plus one; for example, 3 saved lists give "documento 4". Local mode
        // shows a name dialog. API mode never shows builder1 and only passes the field on, so the
        // prefilled name becomes the order name. If both order flags are false, nothing happens.
        navigationView.getMenu().findItem(R.id.nav_conf).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("shared_prefs",
                        Context.MODE_PRIVATE);
                // Read once per click and captured by the Aceptar listener, which appends the new
                // Lista to this list before opening it.
                ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Main2Activity.this);
                        builder1.setTitle(getResources().getString(R.string.nombre_lista));
                        final EditText input = new EditText(Main2Activity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        input.setText(getResources().getString(R.string.documento) + " " + (JSONListas.readListasJSON().size() + 1));
                        input.selectAll();
                        input.setGravity(Gravity.CENTER);
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                        // The keyboard is forced open only outside API mode, because only then is
                        // the name dialog actually shown.
                        if(!sharedPreferences.getString("tipo_conexion", "local").equals("API")){
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        builder1.setView(input);
                        builder1.setCancelable(false);

                        if(sharedPreferences.getString("tipo_conexion", "local").equals("API")){
                            boolean p_nor = sharedPreferences.getBoolean("pedidos_normales",true);
                            boolean p_cc = sharedPreferences.getBoolean("pedidos_cc",true);

                            // With both order types enabled the user chooses one; with only one
                            // enabled, that flow starts at once. esCentralCompras is set after
                            // pedidoNormal or pedidoCC returns. That is still before the supplier
                            // dialog can be confirmed, because that dialog only appears 2000 ms
                            // after its task ends, and its Aceptar reads the flag to choose the
                            // detail request.
                            if(p_nor&&p_cc){
                                AlertDialog.Builder builder6 = new AlertDialog.Builder(Main2Activity.this);
                                builder6.setMessage("¿Crear pedidos a proveedores o pedidos de la central de compras?")
                                        .setPositiveButton("Pedidos a proveedores", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                navigationView.getMenu().close();
                                                drawer.closeDrawer(Gravity.LEFT);
                                                pedidoNormal(input);
                                                ItemFragment.esCentralCompras = false;
                                            }
                                        })
                                        .setNegativeButton("Pedidos a Central de Compras", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                navigationView.getMenu().close();
                                                drawer.closeDrawer(Gravity.LEFT);
                                                pedidoCC(input);
                                                ItemFragment.esCentralCompras = true;

                                            }
                                        });
                                AlertDialog dialog6 = builder6.create();
                                dialog6.show();
                            }
                            else if(p_nor){
                                // With only one order type enabled, the drawer is closed and the
                                // flow starts without a choice dialog.
                                navigationView.getMenu().close();
                                drawer.closeDrawer(Gravity.LEFT);
                                pedidoNormal(input);
                                ItemFragment.esCentralCompras = false;
                            }
                            else if(p_cc){
                                navigationView.getMenu().close();
                                drawer.closeDrawer(Gravity.LEFT);
                                pedidoCC(input);
                                ItemFragment.esCentralCompras = true;

                            }
                        }
                        else {


                            // Local mode: a name that is not blank after trim is appended to the
                            // stored lists and opened in a new ItemFragment at index size - 1,
                            // which is the entry just added. For example, with 2 existing lists
                            // the new one is index 2. A blank name only shows the revisar_campos2
                            // toast, and the dialog closes anyway.
                            builder1.setPositiveButton(getResources().getString(R.string.aceptar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (input.getText().toString().trim().length() != 0) {
                                                Lista list1 = new Lista(input.getText().toString());
                                                nombre_listas.add(list1);
                                                navigationView.getMenu().close();
                                                drawer.closeDrawer(Gravity.LEFT);
                                                ListasFragment.nombre_listas = nombre_listas;
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                                drawer.closeDrawer(Gravity.LEFT);
                                                ItemFragment fragment = new ItemFragment(nombre_listas.size() - 1);
                                                manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();
                                            } else {
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                                CharSequence text = getApplicationContext().getResources().getString(R.string.revisar_campos2);
                                                int duration = Toast.LENGTH_LONG;
                                                Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                                                toast.show();
                                            }
                                        }
                                    });
                            // Cancel hides the keyboard first, since it was forced open when the
                            // dialog was built.
                            builder1.setNegativeButton(getResources().getString(R.string.cancelar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                            dialog.cancel();
                                        }
                                    });
                            builder1.show();
                        }
                // Returning true consumes the click, so NavigationUI does not also navigate for
                // this item.
                return true;
            }

        });


        // Opens a stock regularization. Inside the posted Runnable it asks for documents with
        // pausado=1, and if that returns exactly "[]" it asks again with pausado=2. If both are
        // empty, a new document is posted and RegularizacionFragment opens with editando false. If
        // only the second is non-empty, the fragment opens with editando true. If the first is
        // non-empty, a message reports a document running from the TPV and nothing opens. Any text
        // other than "[]", even with extra spaces, counts as non-empty, and so does a missing
        // first reply; a missing second reply counts as empty.
        navigationView.getMenu().findItem(R.id.nav_regularizar).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();

                    if(isConnected){
                    // pausado is static and read inside ObtenCabecerasDocusStock.doInBackground,
                    // so it must be set before each execute.
                    Main2Activity.pausado = 1;
                    progressBar = new ProgressDialog(ctx);
                    progressBar.setMessage("Cargando regularización...");
                    progressBar.show();
                    // The 200 ms delay lets the just-shown progress dialog appear before the
                    // Runnable starts waiting on tasks with get(). The outer try only covers code
                    // up to this post; exceptions inside the Runnable are not caught by it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String cad = null;
                            ObtenCabecerasDocusStock oDo = new ObtenCabecerasDocusStock();
                            try {
                                //cad para comprobar si hay algún documento pendiente
                                cad = oDo.execute().get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if ("[]".equals(cad)) {
                                Main2Activity.pausado = 2;
                                oDo = new ObtenCabecerasDocusStock();
                                try {
                                    //cad para comprobar si hay algún documento pausado
                                    cad = oDo.execute().get();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (cad == null || cad.equals("[]")) { //no hay ningún documento pausado
                                    try {

                                        // Marks a newly created document. onBackPressed deletes
                                        // the document on exit whenever editando is false.
                                        RegularizacionFragment.editando = false;
                                        //se crea nuevo docu en la api y se guarda su respuesta en el xml
                                        EnviaRegularizacion envReg = new EnviaRegularizacion(JSONRegularizacion.crearJSON(new ArrayList<Linea_Regularizacion>(), false));
                                        cad = envReg.execute().get();

                                        // ObtenProducto saves the warehouse stock at
                                        // getPathByNumJson(11). Its onPostExecute, which runs after
                                        // this Runnable returns, dismisses the progress dialog.
                                        ObtenProducto obPro = new ObtenProducto();
                                        cad = obPro.execute().get();
                                        navigationView.getMenu().close();
                                        drawer.closeDrawer(Gravity.LEFT);
                                        RegularizacionFragment fragment = new RegularizacionFragment();

                                        manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();

                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                } else { //hay un documento pausado
                                    ObtenProducto obPro = new ObtenProducto();
                                    String cad2 = null;
                                    try {
                                        cad2 = obPro.execute().get();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    navigationView.getMenu().close();
                                    drawer.closeDrawer(Gravity.LEFT);
                                    // A paused document was found, so the fragment opens with
                                    // editando true. With at least one line present, this stops
                                    // onBackPressed from deleting the document.
                                    RegularizacionFragment.editando = true;
                                    RegularizacionFragment fragment2 = new RegularizacionFragment();
                                    manager.beginTransaction().add(R.id.nav_host_fragment, fragment2).commit();

                                }
                            } else {
                                // ObtenProducto does not run on this path, so the progress dialog
                                // has to be dismissed here.
                                progressBar.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
                                builder.setMessage("Hay un documento de regularización en marcha desde el TPV, finalizelo antes de crear uno nuevo.")
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }

                        }
                    }, 200);

                }

                else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
                        builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                                .setPositiveButton("Aceptar", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });


        // Consults existing orders. In API mode, the choice between supplier orders and
        // central-purchasing orders works as in the creation handler and leads to consultarPedido
        // or consultarPedidoCC. In local mode ListasFragment is added directly. builder1 and its
        // input are prepared in both modes but never shown, so input only carries the prefilled
        // name.
        navigationView.getMenu().findItem(R.id.nav_gallery).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {



            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                    builder1.setTitle(getResources().getString(R.string.nombre_lista));
                    final EditText input = new EditText(ctx);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(getResources().getString(R.string.documento) + " " + (JSONListas.readListasJSON().size() + 1));
                    input.selectAll();
                    input.setGravity(Gravity.CENTER);
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(!preferences.getString("tipo_conexion", "local").equals("API")){
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }

                    builder1.setCancelable(false);
                    builder1.setView(input);
                if(preferences.getString("tipo_conexion", "local").equals("API")){

                    boolean p_nor = preferences.getBoolean("pedidos_normales",true);
                    boolean p_cc = preferences.getBoolean("pedidos_cc",true);

                    if(p_nor&&p_cc){
                        AlertDialog.Builder builder6 = new AlertDialog.Builder(Main2Activity.this);
                        builder6.setMessage("¿Consultar pedidos o pedidos de la central de compras?")
                                .setPositiveButton("Pedidos a proveedores", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        navigationView.getMenu().close();
                                        drawer.closeDrawer(Gravity.LEFT);
                                        consultarPedido(input);
                                        ItemFragment.esCentralCompras = false;
                                    }
                                })
                                .setNegativeButton("Pedidos a Central de Compras", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        navigationView.getMenu().close();
                                        drawer.closeDrawer(Gravity.LEFT);
                                        consultarPedidoCC(input);
                                        ItemFragment.esCentralCompras = true;
                                    }
                                });
                        AlertDialog dialog6 = builder6.create();
                        dialog6.show();
                    }
                    else if(p_nor){
                        consultarPedido(input);
                        ItemFragment.esCentralCompras = false;
                    }
                    else if(p_cc){
                        consultarPedidoCC(input);
                        ItemFragment.esCentralCompras = true;
                    }

                }

                    else{
                        // Local mode lists the saved documents without contacting the API.
                        ListasFragment fragment = new ListasFragment();
                        manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();
                    }
                    return true;
            }
        });


    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receptorRed);
        super.onDestroy();
    }

    /**
     * Starts a supplier order. It waits for ObtenProveedores to save the terminal's suppliers,
     * reads them back, keeps those whose isEsCentralCompras is false and builds
     * HomeFragment.dialog2 so one can be picked. The dialog is not shown here: the task's
     * onPostExecute shows it 2000 ms later, after this method has finished building it. When
     * offline, only an error dialog appears.
     */
    private void pedidoNormal(EditText input) {
        ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(!preferences.getString("tipo_conexion", "local").equals("API")){
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if(isConnected){
        String cad = null;
        try {
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Cargando proveedores...");
            progressBar.show();
            ObtenProveedores obtenProveedores = new ObtenProveedores();
            // get() waits only for doInBackground. onPostExecute is queued on the main thread and
            // runs after this method returns, so dialog2 must be fully assigned below before that
            // delayed show fires.
            cad = obtenProveedores.execute().get();

        } catch (ExecutionException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Reads the list the task has just saved, so it must come after the get() above. The API
        // returns both kinds of supplier, and the split is made here.
        ArrayList<Proveedor> proveedorArrayList = JSONProveedores.readProveedores();

        ArrayList<Proveedor> newlist = new ArrayList<Proveedor>();
        // Keeps the suppliers that are not central-purchasing ones, in their stored order. For
        // example, A(false), B(true), C(false) gives A, C.
        for (int i=0;i<proveedorArrayList.size();i++){
            if(!proveedorArrayList.get(i).isEsCentralCompras())
                newlist.add(proveedorArrayList.get(i));
        }
        // proveedorArrayList becomes the adapter's backing list and is later rewritten by the
        // filter, while proveedors keeps the full set to rebuild from.
        proveedorArrayList.clear();
        proveedorArrayList.addAll(newlist);
        proveedors = new ArrayList<Proveedor>();
        proveedors.addAll(newlist);
        HomeFragment.dialog2 = new Dialog(Main2Activity.this);
        HomeFragment.dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HomeFragment.dialog2.setCancelable(true);
        HomeFragment.dialog2.setContentView(R.layout.layout_show_proveedores);
        ListView lvproveedores = HomeFragment.dialog2.findViewById(R.id.lvproveedores);
        EditText etFiltro = HomeFragment.dialog2.findViewById(R.id.etFiltroProv);
        FloatingActionButton btAceptar = HomeFragment.dialog2.findViewById(R.id.btAceptar);
        ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>(this,
                R.layout.list_item, proveedorArrayList);
        lvproveedores.setAdapter(adaptador);
        // One-element arrays let the anonymous listeners update the highlighted row and the chosen
        // position. The position starts at 0, so pressing Aceptar without tapping a row takes the
        // first entry shown in the list.
        final View[] viewAnt = {null};
        final int[] seleccionado = {0};
        lvproveedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Returns the previously tapped row to white before highlighting the new one, so
                // at most one row is teal at a time.
                if (viewAnt[0] != null)
                    viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                viewAnt[0] = view;
                seleccionado[0] =position;
            }
        });
        // Each text change starts again from proveedors and keeps the names that contain the typed
        // text, ignoring case through toLowerCase. For example, typing "MA" over Mar, Palma and
        // Luis keeps Mar and Palma. An empty field restores the full list.
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ArrayList<Proveedor> listaFiltrada = new ArrayList<Proveedor>();
                // The list is cleared and refilled in place because the ArrayAdapter holds this
                // same list, so notifyDataSetChanged is enough to redraw it.
                proveedorArrayList.clear();
                proveedorArrayList.addAll(proveedors);
                if (!charSequence.toString().isEmpty()) {
                    for (int j = 0; j < proveedorArrayList.size(); j++) {

                        if (proveedorArrayList.get(j).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                            listaFiltrada.add(proveedorArrayList.get(j));
                        }

                    }
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(listaFiltrada);
                    adaptador.notifyDataSetChanged();
                } else {
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(proveedors);
                    adaptador.notifyDataSetChanged();
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Confirms the supplier: stores its id and name in ItemFragment, waits for the supplier
        // detail request chosen by ItemFragment.esCentralCompras, loads the order template into
        // productos and productos2, appends the new list and opens it in an ItemFragment.
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemFragment.idProveedor = proveedorArrayList.get(seleccionado[0]).getId();
                ItemFragment.distribuidor = proveedorArrayList.get(seleccionado[0]).getNombre();


                String cadena = null;
                try {
                    if(ItemFragment.esCentralCompras){
                        HomeFragment.ObtenProveedorCC obPro = new HomeFragment.ObtenProveedorCC();
                        cadena = obPro.execute().get();
                    }
                    else {
                        HomeFragment.ObtenProveedor obPro = new HomeFragment.ObtenProveedor();
                        cadena = obPro.execute().get();
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Both fields are filled from the supplier detail saved by the request awaited
                // just above, so this must come after get().
                ItemFragment.productos = JSONProveedores.readProveedor().getPlantillaPedidos();
                ItemFragment.productos2= JSONProveedores.readProveedor().getPlantillaPedidos();

                // In API mode the name dialog was never shown, so the name is the prefilled
                // documento text from the drawer handler.
                Lista list1 = new Lista(input.getText().toString());
                nombre_listas.add(list1);
                ListasFragment.nombre_listas = nombre_listas;
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                // Index size - 1 points at the list appended just above.
                ItemFragment fragment = new ItemFragment(nombre_listas.size() - 1);
                HomeFragment.dialog2.dismiss();
                manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();

            }
        });}
        else{
            // Offline: no supplier task or supplier dialog is created.
            AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
            builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                    .setPositiveButton("Aceptar", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same flow as pedidoNormal, but it fetches with ObtenProveedoresCC and keeps only suppliers
     * whose isEsCentralCompras is true. Both tasks call the same providers endpoint, so this
     * filter alone separates the two kinds.
     */
    private void pedidoCC(EditText input) {
        ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(!preferences.getString("tipo_conexion", "local").equals("API")){
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if(isConnected){
        String cad = null;
        try {
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Cargando proveedores...");
            progressBar.show();
            ObtenProveedoresCC obtenProveedoresCC = new ObtenProveedoresCC();
            cad = obtenProveedoresCC.execute().get();

        } catch (ExecutionException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        ArrayList<Proveedor> proveedorArrayList = JSONProveedores.readProveedores();

        ArrayList<Proveedor> newlist = new ArrayList<Proveedor>();
        // Keeps the central-purchasing suppliers. For example, A(false), B(true), C(true) gives B,
        // C.
        for (int i=0;i<proveedorArrayList.size();i++){
            if(proveedorArrayList.get(i).isEsCentralCompras())
                newlist.add(proveedorArrayList.get(i));
        }
        proveedorArrayList.clear();
        proveedorArrayList.addAll(newlist);
        proveedors = new ArrayList<Proveedor>();
        proveedors.addAll(newlist);
        HomeFragment.dialog2 = new Dialog(Main2Activity.this);
        HomeFragment.dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HomeFragment.dialog2.setCancelable(true);
        HomeFragment.dialog2.setContentView(R.layout.layout_show_proveedores);
        ListView lvproveedores = HomeFragment.dialog2.findViewById(R.id.lvproveedores);
        EditText etFiltro = HomeFragment.dialog2.findViewById(R.id.etFiltroProv);
        FloatingActionButton btAceptar = HomeFragment.dialog2.findViewById(R.id.btAceptar);
        ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>(this,
                R.layout.list_item, proveedorArrayList);
        lvproveedores.setAdapter(adaptador);
        final View[] viewAnt = {null};
        final int[] seleccionado = {0};
        lvproveedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (viewAnt[0] != null)
                    viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                viewAnt[0] = view;
                seleccionado[0] =position;
            }
        });
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ArrayList<Proveedor> listaFiltrada = new ArrayList<Proveedor>();
                proveedorArrayList.clear();
                proveedorArrayList.addAll(proveedors);
                if (!charSequence.toString().isEmpty()) {
                    for (int j = 0; j < proveedorArrayList.size(); j++) {

                        if (proveedorArrayList.get(j).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                            listaFiltrada.add(proveedorArrayList.get(j));
                        }

                    }
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(listaFiltrada);
                    adaptador.notifyDataSetChanged();
                } else {
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(proveedors);
                    adaptador.notifyDataSetChanged();
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Same confirmation as in pedidoNormal. The detail request still depends on
        // ItemFragment.esCentralCompras, which the drawer handler sets to true after this method
        // returns.
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ItemFragment.idProveedor = proveedorArrayList.get(seleccionado[0]).getId();
                ItemFragment.distribuidor = proveedorArrayList.get(seleccionado[0]).getNombre();


                String cadena = null;
                try {
                    if(ItemFragment.esCentralCompras){
                        HomeFragment.ObtenProveedorCC obPro = new HomeFragment.ObtenProveedorCC();
                        cadena = obPro.execute().get();
                    }
                    else {
                        HomeFragment.ObtenProveedor obPro = new HomeFragment.ObtenProveedor();
                        cadena = obPro.execute().get();
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ItemFragment.productos = JSONProveedores.readProveedor().getPlantillaPedidos();
                ItemFragment.productos2= JSONProveedores.readProveedor().getPlantillaPedidos();
                Lista list1 = new Lista(input.getText().toString());
                nombre_listas.add(list1);
                ListasFragment.nombre_listas = nombre_listas;
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                ItemFragment fragment = new ItemFragment(nombre_listas.size() - 1);
                HomeFragment.dialog2.dismiss();
                manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();

            }
        });}
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
            builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                    .setPositiveButton("Aceptar", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Fetches the providers of the current terminal and saves them at getPathByNumJson(3). Because
     * the class is static, it relies on the static preferences, ctx and progressBar already being
     * set.
     */
    public static class ObtenProveedoresCC extends AsyncTask<Void, Void, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected void onPostExecute(String s) {
            // Waits 2000 ms, then dismisses the current progress dialog and shows
            // HomeFragment.dialog2. The caller builds that dialog after get() returns and before
            // this delayed run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressBar!=null)
                        progressBar.dismiss();
                    HomeFragment.dialog2.show();
                }
            }, 2000);

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONArray jsonArray = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();


            // The terminal id is found by comparing each Terminal's toString with the "terminal"
            // preference. It stays 1 when nothing matches, and the last match wins.
            ArrayList<Terminal> terminal_list =  JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            int idterminal=1;
            for(int x = 0; x<terminal_list.size();x++){
                if(terminal_list.get(x).toString().equals(term)){
                    idterminal= terminal_list.get(x).getId();
                }
            }



            String resp = null;
            try {

                // For example, a matched terminal id of 4 requests cloud/providers?terminal=4.
                resp = conexionAPI.get(accesTocken, "cloud/providers?terminal="+idterminal);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonArray = new JSONArray(resp);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing reply, such as after an IOException, or one that is not a JSON array
            // returns "" after a toast, posted to the main thread, asking for at least one
            // supplier assigned to the terminal. Otherwise the parsed array is saved and returned
            // as text.
            if (jsonArray == null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, "Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.", Toast.LENGTH_LONG).show());
                return "";
            }
            ConfiguracionFragment.compruebaYcopia(jsonArray.toString(),Utilities.getPathByNumJson(3));
            return jsonArray.toString();
        }
    }



    /**
     * Consults central-purchasing orders. It uses the same supplier chooser as pedidoCC, but
     * Aceptar fetches order headers and opens ListasFragment with ListasFragment.pedidos filled,
     * instead of loading an order template into an ItemFragment.
     */
    private void consultarPedidoCC(EditText input) {
        ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(!preferences.getString("tipo_conexion", "local").equals("API")){
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){

        String cad = null;
        try {
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Cargando proveedores...");
            progressBar.show();
            ObtenProveedoresCC obtenProveedoresCC = new ObtenProveedoresCC();
            cad = obtenProveedoresCC.execute().get();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        ArrayList<Proveedor> proveedorArrayList = JSONProveedores.readProveedores();
        ArrayList<Proveedor> newlist = new ArrayList<Proveedor>();
        for (int i=0;i<proveedorArrayList.size();i++){
            if(proveedorArrayList.get(i).isEsCentralCompras())
                newlist.add(proveedorArrayList.get(i));
        }
        proveedorArrayList.clear();
        proveedorArrayList.addAll(newlist);
        proveedors = new ArrayList<Proveedor>();

        proveedors.addAll(proveedorArrayList);
        HomeFragment.dialog2 = new Dialog(Main2Activity.this);
        HomeFragment.dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HomeFragment.dialog2.setCancelable(true);
        HomeFragment.dialog2.setContentView(R.layout.layout_show_proveedores);
        ListView lvproveedores = HomeFragment.dialog2.findViewById(R.id.lvproveedores);
        EditText etFiltro = HomeFragment.dialog2.findViewById(R.id.etFiltroProv);
        FloatingActionButton btAceptar = HomeFragment.dialog2.findViewById(R.id.btAceptar);
        ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>(this,
                R.layout.list_item, proveedorArrayList);
        lvproveedores.setAdapter(adaptador);
        final View[] viewAnt = {null};
        final int[] seleccionado = {0};
        lvproveedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (viewAnt[0] != null)
                    viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                viewAnt[0] = view;
                seleccionado[0] =position;

            }
        });
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ArrayList<Proveedor> listaFiltrada = new ArrayList<Proveedor>();
                proveedorArrayList.clear();
                proveedorArrayList.addAll(proveedors);
                if (!charSequence.toString().isEmpty()) {
                    for (int j = 0; j < proveedorArrayList.size(); j++) {
                        if (proveedorArrayList.get(j).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {

                            listaFiltrada.add(proveedorArrayList.get(j));
                        }
                    }
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(listaFiltrada);
                    adaptador.notifyDataSetChanged();
                } else {
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(proveedors);
                    adaptador.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The header request is chosen by ItemFragment.esCentralCompras, which the drawer handler
        // sets to true right after this method returns. The orders are then read through
        // JSONPedidos.readPedido once get() has returned.
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemFragment.idProveedor = proveedorArrayList.get(seleccionado[0]).getId();
                ItemFragment.distribuidor = proveedorArrayList.get(seleccionado[0]).getNombre();

                String cadena = null;
                try {
                    if(ItemFragment.esCentralCompras){
                        HomeFragment.ObtenCabeceraPedidosCC obPro = new HomeFragment.ObtenCabeceraPedidosCC();
                        cadena = obPro.execute().get();
                    }
                    else {
                        HomeFragment.ObtenCabeceraPedidos obPro = new HomeFragment.ObtenCabeceraPedidos();
                        cadena = obPro.execute().get();
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //para pasar pedidos
                ListasFragment.pedidos = JSONPedidos.readPedido();
                Lista list1 = new Lista(input.getText().toString());
                nombre_listas.add(list1);
                ListasFragment.nombre_listas = nombre_listas;
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                ListasFragment fragment = new ListasFragment();
                HomeFragment.dialog2.dismiss();
                manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();
            }
        });}
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
            builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                    .setPositiveButton("Aceptar", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Supplier-order counterpart of consultarPedidoCC: it fetches with ObtenProveedores and keeps
     * the non-central suppliers, then makes the same header request and opens the same
     * ListasFragment.
     */
    private void consultarPedido(EditText input) {
        ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(!preferences.getString("tipo_conexion", "local").equals("API")){
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){

            String cad = null;
            try {
                progressBar = new ProgressDialog(ctx);
                progressBar.setMessage("Cargando proveedores...");
                progressBar.show();
                ObtenProveedores obtenProveedores = new ObtenProveedores();
                cad = obtenProveedores.execute().get();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            ArrayList<Proveedor> proveedorArrayList = JSONProveedores.readProveedores();
            ArrayList<Proveedor> newlist = new ArrayList<Proveedor>();
            for (int i=0;i<proveedorArrayList.size();i++){
                if(!proveedorArrayList.get(i).isEsCentralCompras())
                    newlist.add(proveedorArrayList.get(i));
            }
            proveedorArrayList.clear();
            proveedorArrayList.addAll(newlist);

            proveedors = new ArrayList<Proveedor>();

            proveedors.addAll(proveedorArrayList);
            HomeFragment.dialog2 = new Dialog(Main2Activity.this);
            HomeFragment.dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            HomeFragment.dialog2.setCancelable(true);
            HomeFragment.dialog2.setContentView(R.layout.layout_show_proveedores);
            ListView lvproveedores = HomeFragment.dialog2.findViewById(R.id.lvproveedores);
            EditText etFiltro = HomeFragment.dialog2.findViewById(R.id.etFiltroProv);
            FloatingActionButton btAceptar = HomeFragment.dialog2.findViewById(R.id.btAceptar);
            ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>(this,
                    R.layout.list_item, proveedorArrayList);
            lvproveedores.setAdapter(adaptador);
            final View[] viewAnt = {null};
            final int[] seleccionado = {0};
            lvproveedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (viewAnt[0] != null)
                        viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                    view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                    viewAnt[0] = view;
                    seleccionado[0] =position;
                }
            });
            etFiltro.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    ArrayList<Proveedor> listaFiltrada = new ArrayList<Proveedor>();
                    proveedorArrayList.clear();
                    proveedorArrayList.addAll(proveedors);
                    if (!charSequence.toString().isEmpty()) {
                        for (int j = 0; j < proveedorArrayList.size(); j++) {
                            if (proveedorArrayList.get(j).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {

                                listaFiltrada.add(proveedorArrayList.get(j));
                            }
                        }
                        proveedorArrayList.clear();
                        proveedorArrayList.addAll(listaFiltrada);
                        adaptador.notifyDataSetChanged();
                    } else {
                        proveedorArrayList.clear();
                        proveedorArrayList.addAll(proveedors);
                        adaptador.notifyDataSetChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            btAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemFragment.idProveedor = proveedorArrayList.get(seleccionado[0]).getId();
                    ItemFragment.distribuidor = proveedorArrayList.get(seleccionado[0]).getNombre();

                    String cadena = null;
                    try {
                        if(ItemFragment.esCentralCompras){
                            HomeFragment.ObtenCabeceraPedidosCC obPro = new HomeFragment.ObtenCabeceraPedidosCC();
                            cadena = obPro.execute().get();
                        }
                        else {
                            HomeFragment.ObtenCabeceraPedidos obPro = new HomeFragment.ObtenCabeceraPedidos();
                            cadena = obPro.execute().get();
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ListasFragment.pedidos = JSONPedidos.readPedido();

                    Lista list1 = new Lista(input.getText().toString());
                    nombre_listas.add(list1);
                    ListasFragment.nombre_listas = nombre_listas;
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    ListasFragment fragment = new ListasFragment();
                    HomeFragment.dialog2.dismiss();
                    manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();

                }
            });
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
            builder.setMessage("Error en la conexión. Revise su conexión a internet.")
                    .setPositiveButton("Aceptar", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Makes the same request and saves to the same path as ObtenProveedoresCC. Which suppliers are
     * kept is decided by the caller's filter on isEsCentralCompras.
     */
    public static class ObtenProveedores extends AsyncTask<Void, Void, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected void onPostExecute(String s) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressBar!=null)
                        progressBar.dismiss();
                    HomeFragment.dialog2.show();
                }
            }, 2000);

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONArray jsonArray = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();


            ArrayList<Terminal> terminal_list =  JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            // Same fallback as the CC task: terminal id 1 when no Terminal's toString equals the
            // stored "terminal" value.
            int idterminal=1;
            for(int x = 0; x<terminal_list.size();x++){
                if(terminal_list.get(x).toString().equals(term)){
                    idterminal= terminal_list.get(x).getId();
                }
            }

            String resp = null;
            try {

                resp = conexionAPI.get(accesTocken, "cloud/providers?terminal="+idterminal);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonArray = new JSONArray(resp);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonArray == null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, "Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.", Toast.LENGTH_LONG).show());
                return "";
            }
            ConfiguracionFragment.compruebaYcopia(jsonArray.toString(),Utilities.getPathByNumJson(3));
            return jsonArray.toString();
        }
    }

    /**
     * Asks the API for this terminal's stock documents with the current static pausado value and
     * saves the array at getPathByNumJson(13). It returns the raw reply rather than the reparsed
     * array, so callers compare the server's exact text with "[]". A reply that is missing (null)
     * or is not an array is not saved.
     */
    public static class ObtenCabecerasDocusStock extends AsyncTask<Void, Void, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONArray jsonArray = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();

            // The preference must start with the numeric terminal id, followed by a space or
            // nothing; for example, "4 Caja" gives idTerminal 4. An empty or non-numeric first
            // word makes Integer.valueOf throw.
            String terminal = preferences.getString("terminal", "");
            String[] termAll = terminal.split(" ");
            idTerminal = Integer.valueOf(termAll[0]);
            //obtener almacen a partir del id de terminal

            ArrayList<Terminal> terminalList =  JSONTerminales.readTerminales();
            // Matches the id's text form against that same first word. With no match, idalmacen
            // keeps its earlier value.
            for(int i = 0; i < terminalList.size();i++){
                if((terminalList.get(i).getId()+"").equals(termAll[0])){
                    idalmacen = terminalList.get(i).getIdAlmacen();
                }
            }

            // For example, pausado 2 with terminal 4 requests
            // cloud/documents/stock?pausado=2&terminal=4.
            String resp = null;
            try {

                //comprueba si hay algún documento_stock para "pausado"
                resp = conexionAPI.get(accesTocken, "cloud/documents/stock?pausado="+pausado+"&terminal="+idTerminal);

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonArray = new JSONArray(resp);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonArray != null)
                ConfiguracionFragment.compruebaYcopia(jsonArray.toString(),Utilities.getPathByNumJson(13));
            return resp;
        }
    }

    /**
     * Posts the given document JSON to cloud/documents/stock. If the reply is a JSON object, it is
     * saved at getPathByNumJson(14) and its text returned. A JSONException returns "". Any other
     * exception in that block is swallowed, and cad is returned unchanged.
     */
    public static class EnviaRegularizacion extends AsyncTask<Void, Void, String > {
        String json;

        /**
         * Holds the request body. The regularization handler builds it with
         * JSONRegularizacion.crearJSON.
         */
        public EnviaRegularizacion(String json) {
            this.json = json;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            String cad ="";

            JSONObject jsonObject = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();

            String resp = null;
            try {

                    resp = conexionAPI.post(accesTocken, json, "cloud/documents/stock");

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                jsonObject = new JSONObject(resp);
                cad = jsonObject.toString();
                ConfiguracionFragment.compruebaYcopia(cad,Utilities.getPathByNumJson(14));
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            } catch (Exception e) {}


            return cad;
        }
    }

    /**
     * Loads the stock of the terminal's warehouse. It derives idTerminal and idalmacen as
     * ObtenCabecerasDocusStock does, requests cloud/stocks with stock_product_stores set to
     * idalmacen, saves the array at getPathByNumJson(11) and returns the raw reply.
     */
    public static class ObtenProducto extends AsyncTask<Void, Void, String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected void onPostExecute(String s) {
            // Ends the regularization loading: on every path that runs this task, the progress
            // dialog shown by the drawer handler is dismissed here.
            if(progressBar!=null)
                progressBar.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONArray jsonArray = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();

            String terminal = preferences.getString("terminal", "");
            String[] termAll = terminal.split(" ");
            idTerminal = Integer.valueOf(termAll[0]);
            //obtener almacen a partir del id de terminal

            ArrayList<Terminal> terminalList =  JSONTerminales.readTerminales();
            for(int i = 0; i < terminalList.size();i++){
                if((terminalList.get(i).getId()+"").equals(termAll[0])){
                    idalmacen = terminalList.get(i).getIdAlmacen();
                }
            }

            String resp = null;
            try {

                    // For example, a terminal whose getIdAlmacen is 2 requests
                    // cloud/stocks?stock_product_stores=2. With no match, the static idalmacen
                    // from an earlier call, or 0, is used.
                    resp = conexionAPI.get(accesTocken, "cloud/stocks?stock_product_stores="+idalmacen);

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonArray = new JSONArray(resp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ConfiguracionFragment.compruebaYcopia(jsonArray.toString(),Utilities.getPathByNumJson(11));
            return resp;
        }
    }

    /**
     * Inner rather than static because onPostExecute calls the activity's mostrarAlertToken. It
     * requests a token with the id_cliente and secret_cliente preferences, which are empty when
     * unset, and saves the JSON reply at getPathByNumJson(1).
     */
    class ObtenerToken extends AsyncTask<Void, Void, String > {

         /**
          * Cleared in doInBackground when the reply does not parse. onPostExecute reads it on the
          * main thread to choose between saving the token and showing the alert.
          */
         boolean exito = true;

        @Override
        protected void onPostExecute(String s) {

            if(exito)
                ConfiguracionFragment.compruebaYcopia(s,Utilities.getPathByNumJson(1));
            else
                mostrarAlertToken();

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONObject jsonObject = null;
            ConexionAPI conexionAPI = new ConexionAPI();
            String resp = null;
            try {
                resp = conexionAPI.getTocken(preferences.getString("id_cliente", ""), preferences.getString("secret_cliente", ""));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonObject = new JSONObject(resp);
            } catch (Exception e) {
                e.printStackTrace();
                exito = false;
            }
            return jsonObject == null ? null : jsonObject.toString();
        }
    }

    /**
     * Inner task that posts a fixed one-character body, with the stored token, to
     * auth/oauth/token/valid. It returns the reply as JSON text, or "" when no JSON object could
     * be built, and onCreate looks for the authenticated message in that text.
     */
    class ValidarToken extends AsyncTask<Void, Void, String >{

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {


            ConexionAPI conexionAPI = new ConexionAPI();
            String accesTocken = JSONToken.readAccessTocken();
            JSONObject jsonObject = null;

            String resp = null;
            try {
                // The token is passed as post's first argument, just as EnviaRegularizacion passes
                // it alongside a real document body.
                resp = conexionAPI.post(accesTocken, "a", "auth/oauth/token/valid");
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonObject = new JSONObject(resp);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing or unparsable reply becomes "", which onCreate treats as not authenticated
            // and answers with a new token request.
            if(jsonObject == null){
                return "";
            }
            return jsonObject.toString();

        }
    }

    /**
     * Chooses the back action from the root view ids of every fragment in manager, in list order,
     * so the last matching fragment decides f, semaforo, cancelar and builder. After the loop,
     * cancelar false shows the confirmation dialog; cancelar true with semaforo false finishes;
     * cancelar true with semaforo true adds f. For example, views with ids linearLayout2 then
     * listFragment end with semaforo true, so HomeFragment is added.
     */
    @Override
    public void onBackPressed() {
        cancelar=true;
        // While ItemFragment's camera is active, back restarts this activity with Item 1, which
        // onCreate turns into an ItemFragment on the stored articulos and posi.
        if(ItemFragment.camaraActiva){
            ItemFragment.camaraActiva = false;
            finish();
            Intent intent = new Intent(getApplicationContext(), Main2Activity.class);
            intent.putExtra("Item",1);
            startActivity(intent);
        }
        else{
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            for(int i=0;i<manager.getFragments().size();i++){
                // Regularization screen: after a camera visit it restarts the activity with Item 3
                // and empty text. Otherwise it prepares an exit confirmation and sets cancelar to
                // false, so the dialog is shown after the loop.
                if(R.id.itemFragmentRegu ==manager.getFragments().get(i).getView().getId()){
                    if(RegularizacionFragment.vieneDeCamare){
                        finish();
                        Intent intent = new Intent(this, Main2Activity.class);
                        intent.putExtra("Item", 3);
                        intent.putExtra("text","");
                        startActivity(intent);
                    }
                    else {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Salir");
                        semaforo = true;
                        cancelar = false;
                        String ms = "¿Está seguro que desea salir? Perderá todos los datos introducidos";
                        builder.setMessage(ms)
                                .setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Activity_filtro.filtroActivo = false;

                                        // Orders opened with a number return to ListasFragment.
                                        // Other exits may delete the regularization document and
                                        // then return to HomeFragment. ItemFragment.productos is
                                        // cleared in both cases.
                                        if (ItemFragment.pedidoConNumero) {
                                            f = new ListasFragment();
                                            ItemFragment.pedidoConNumero = false;
                                            ItemFragment.productos.clear();
                                            manager.beginTransaction().add(R.id.nav_host_fragment, f).commit();
                                        } else {


                                            // The document is deleted when editando is false, and
                                            // also when editando is true but regularizacions is
                                            // empty, because breg then stays true. An edited
                                            // document that has lines is kept.
                                            boolean breg = true;
                                            for(int x = 0; x < RegularizacionFragment.regularizacions.size(); x++){
                                                if(RegularizacionFragment.regularizacions.get(x).isSeleccionado() || RegularizacionFragment.editando)
                                                    breg = false;
                                            }
                                            if(breg || !RegularizacionFragment.editando) { //el docu no estaba editado
                                                // The header must hold at least three
                                                // comma-separated integers; the first, second and
                                                // third go to numDoc, typeId and serieId.
                                                // For example, "12,345,6" gives 12, 345 and 6.
                                                String cab = JSONRegularizacion.leeCabecera();
                                                String[] cabecera = cab.split(",");
                                                int numDoc = Integer.valueOf(cabecera[0]);
                                                int typeId = Integer.valueOf(cabecera[1]);
                                                int serieId = Integer.valueOf(cabecera[2]);

                                                try {
                                                    HomeFragment.EliminarRegularizacion eliminarRegularizacion = new HomeFragment.EliminarRegularizacion(JSONRegularizacion.crearJSONBorrado(numDoc, serieId, typeId),numDoc);
                                                    // get() waits for the deletion to finish before
                                                    // HomeFragment is added.
                                                    String cadena = eliminarRegularizacion.execute().get();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }


                                            f = new HomeFragment();
                                            ItemFragment.pedidoConNumero = false;
                                            ItemFragment.productos.clear();
                                            manager.beginTransaction().add(R.id.nav_host_fragment, f).commit();
                                        }

                                    }
                                })
                                .setNegativeButton("Cancelar", null);
                    }
                }
                else if(R.id.itemFragment ==manager.getFragments().get(i).getView().getId()){
                    // Item screen: in any mode other than API, back returns to ListasFragment
                    // without asking. In API mode it asks first, since leaving loses the entered
                    // data.
                    if(!preferences.getString("tipo_conexion", "local").equals("API")){

                        f = new ListasFragment();
                        semaforo = true;
                        cancelar = true;

                    }
                    else {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Salir");
                        semaforo = true;
                        cancelar = false;
                        String ms = "¿Está seguro que desea salir? Perderá todos los datos introducidos";
                        builder.setMessage(ms)
                                .setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Activity_filtro.filtroActivo = false;

                                        if (ItemFragment.pedidoConNumero) {
                                            f = new ListasFragment();
                                            ItemFragment.pedidoConNumero = false;
                                            ItemFragment.productos.clear();
                                            manager.beginTransaction().add(R.id.nav_host_fragment, f).commit();
                                        } else {
                                            boolean breg = true;

                                            // This variant also accepts a null or empty
                                            // regularizacions list. An empty list leaves breg
                                            // true, so the document is deleted, but only when
                                            // this order was opened over a regularization
                                            // screen, which leaving it abandons too.
                                            if (RegularizacionFragment.regularizacions != null
                                                    && RegularizacionFragment.regularizacions.size() > 0) {
                                                for (int x = 0; x < RegularizacionFragment.regularizacions.size(); x++) {
                                                    if (RegularizacionFragment.regularizacions.get(x).isSeleccionado() || RegularizacionFragment.editando)
                                                        breg = false;
                                                }
                                            }
                                            if ((breg || !RegularizacionFragment.editando) //el docu no estaba editado
                                                    && manager.getFragments().get(manager.getFragments().size() - 2) instanceof RegularizacionFragment) {
                                                String cab = JSONRegularizacion.leeCabecera();
                                                String[] cabecera = cab.split(",");
                                                int numDoc = Integer.valueOf(cabecera[0]);
                                                int typeId = Integer.valueOf(cabecera[1]);
                                                int serieId = Integer.valueOf(cabecera[2]);

                                                try {
                                                    HomeFragment.EliminarRegularizacion eliminarRegularizacion = new HomeFragment.EliminarRegularizacion(JSONRegularizacion.crearJSONBorrado(numDoc, serieId, typeId), numDoc);
                                                    String cadena = eliminarRegularizacion.execute().get();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }


                                            f = new HomeFragment();
                                            ItemFragment.pedidoConNumero = false;
                                            ItemFragment.productos.clear();
                                            manager.beginTransaction().add(R.id.nav_host_fragment, f).commit();
                                        }

                                    }
                                })
                                .setNegativeButton("Cancelar", null);
                    }
                }
                else if(R.id.listFragment==manager.getFragments().get(i).getView().getId()){
                    // List screen: back goes to HomeFragment without confirmation.
                    f = new HomeFragment();
                    semaforo = true;
                    cancelar = true;
                }
                else if(R.id.linearLayout2==manager.getFragments().get(i).getView().getId()){

                    // linearLayout2 clears semaforo, so if it is the last fragment matched, the
                    // activity finishes.
                    semaforo = false;
                    cancelar = true;
                }
            }
            // cancelar is false only when a confirmation dialog was prepared. In that case the
            // dialog's buttons decide what happens, and nothing else is done now.
            if(cancelar){
                if (!semaforo)
                    finish();
                else{
                    manager.beginTransaction().add(R.id.nav_host_fragment, f).commit();}
            }
            else {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Inflates main2 into the toolbar. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    /**
     * Uses the same AppBarConfiguration as onCreate. At top-level destinations, up opens the
     * drawer; elsewhere it navigates back in the graph, and if NavigationUI does not handle it,
     * the default behavior applies.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

}
