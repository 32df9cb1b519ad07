/*
 * Drives the home screen's three actions (new document, view documents and stock regularisation)
 * and hides each one according to SharedPreferences flags and the connection type. Each click
 * handler checks connectivity and runs one of the nested AsyncTasks with execute().get(), so the
 * main thread waits for the API reply. The task stores that reply as a JSON file through
 * ConfiguracionFragment.compruebaYcopia, and the screen reads it back. Results are handed on by
 * writing static fields of ItemFragment, ListasFragment, RegularizacionFragment and Main2Activity
 * before the next fragment is added with Main2Activity.manager. The tasks are static and read this
 * class's static ctx, preferences, progressBar, dialog2 and pausado, so onCreateView must have run
 * before any of them executes.
 */
package com.example.glopstock.ui.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.glopstock.Main2Activity;
import com.example.glopstock.R;
import com.example.glopstock.Utilities;
import com.example.glopstock.json.JSONListas;
import com.example.glopstock.json.JSONPedidos;
import com.example.glopstock.json.JSONProveedores;
import com.example.glopstock.json.JSONRegularizacion;
import com.example.glopstock.json.JSONTerminales;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Lista;
import com.example.glopstock.models.Pedido;
import com.example.glopstock.models.Producto;
import com.example.glopstock.models.Proveedor;
import com.example.glopstock.models.Terminal;
import com.example.glopstock.ui.configuracion.ConfiguracionFragment;
import com.example.glopstock.ui.listas.ItemFragment;
import com.example.glopstock.ui.listas.ListasFragment;
import com.example.glopstock.ui.listas.RegularizacionFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below are shared by every instance and by the static tasks. Each onCreateView
 * overwrites ctx, v and preferences, so they refer to the view that was built most recently.
 */
public class HomeFragment extends Fragment {

    /**
     * Set in setUI from the root view. setUI may hide them, and listeners attaches their click
     * handlers.
     */
    private LinearLayout lnNuevo;
    private LinearLayout lnVer;
    // Si apretado está a true no se realiza la acción (evitar doble click).
    public static boolean apretado = false;
    /**
     * Provider picker built by pedidoCC, pedidoNormal, consultarPedidoCC and consultarPedido, each
     * call replacing the previous one. Those methods do not show it themselves. It is shown two
     * seconds later from onPostExecute of ObtenProveedores or ObtenProveedoresCC, so it has to be
     * a static field those static tasks can reach.
     */
    public static Dialog dialog2;
    /**
     * Progress dialog opened by the click handlers before a fetch. It is closed from onPostExecute
     * of ObtenProducto, ObtenProveedores or ObtenProveedoresCC, each of which checks it for null
     * first. ObtenProveedorCC and ObtenCabeceraPedidosCC declare their own field of the same name,
     * which hides this one inside those classes.
     */
    public static ProgressDialog progressBar;
    /**
     * Opened in onCreateView on the "shared_prefs" file. The tasks read the "terminal" key from it
     * inside doInBackground, so a task run before any onCreateView would find this field still
     * null.
     */
    private static SharedPreferences preferences;
    /**
     * Sent as the pausado query parameter by ObtenCabecerasDocusStock, which reads it when
     * doInBackground runs. The regularisation handler sets 1 before the first query and 2 before
     * the second. Each execute().get() finishes before the next assignment, so each query sees the
     * value set just before it.
     */
    private static int pausado = 1;
    /**
     * Written by ObtenCabecerasDocusStock and ObtenProducto from the first space-separated word of
     * the "terminal" preference. For a stored value starting with "12 " this becomes 12.
     */
    public static int idTerminal;
    /**
     * Store id of the terminal whose getId() text equals that first word. If no terminal matches,
     * the value from an earlier run stays (0 before any match), and ObtenProducto queries stock
     * for it.
     */
    public static int idalmacen;
    /**
     * Context of the latest onCreateView. The static tasks hold no fragment reference, so they use
     * it to build ProgressDialogs and Toasts.
     */
    public static Context ctx;
    /**
     * Root view from onCreateView. setUI and listeners look up every button through it.
     */
    private static View v;



    /**
     * Stores the context, root view and preferences in the static fields before calling setUI,
     * because setUI and every listener it installs read them.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_home, container, false);
        ctx = getContext();
        v=root;

        // Every key read from this file has a default: true for the permission flags and "local"
        // for tipo_conexion. A fresh install therefore shows all buttons and behaves as a local
        // connection.
        preferences = getContext().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        setUI();
        return root;
    }

    /**
     * Applies the permission flags to the three buttons and then installs their handlers. The
     * visibility is decided once, each time the view is created.
     */
    private void setUI() {
        // Para mostrar el cuadro de título.
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();

        lnNuevo = (LinearLayout) v.findViewById(R.id.lnNuevo);
        lnVer = (LinearLayout) v.findViewById(R.id.lnVer);

        // The creation button is hidden only when crear_docs is false and tipo_conexion is not
        // "local". Example: crear_docs false with "API" hides it, while the same flag with "local"
        // keeps it visible. Here any value other than "local" counts as API, whereas the click
        // handlers test for the exact text "API".
        if(!preferences.getBoolean("crear_docs",true)) {
            if(!preferences.getString("tipo_conexion","local").equals("local")){
                // Si la conexión es API y no tiene permiso para crear documentos se oculta el botón.
                lnNuevo.setVisibility(View.GONE);
            }
        }
        // Same two-part rule for the view button using ver_docs. In local mode the button stays
        // visible whatever the flag holds.
        if(!preferences.getBoolean("ver_docs",true)) {
            if(!preferences.getString("tipo_conexion","local").equals("local")){
                // Si la conexión es API y no tiene permiso para ver documentos se oculta el botón.
                lnVer.setVisibility(View.GONE);
            }
        }
        // Unlike the two checks above, this one uses OR. Regularisation is hidden in local mode
        // even when regularizar_docs is true, and in API mode whenever the flag is false.
        if(!preferences.getBoolean("regularizar_docs",true)
                || preferences.getString("tipo_conexion","local").equals("local")) {
            // Si no tiene permiso para regularizar documentos o la conexión es local se oculta el botón.
            v.findViewById(R.id.lnRegularizar).setVisibility(View.GONE);
        }

        // Handlers are attached after the visibility checks. Buttons set to GONE still get a
        // handler but cannot receive taps.
        listeners();
    }

    /**
     * Installs the three click handlers. The view and new-document handlers share the static
     * apretado guard. The regularisation handler does not check it.
     */
    private void listeners() {

        // Regularisation flow: check the network, query running documents (pausado 1), then query
        // paused ones (pausado 2). It then either posts a fresh empty document or resumes a paused
        // one before opening RegularizacionFragment.
        v.findViewById(R.id.lnRegularizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // getActiveNetworkInfo returns null when there is no network. Both null and a
                    // network that is not connected lead to the alert in the else branch.
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.isConnected()) {
                        // Reset to 1 because an earlier click may have left 2, and the first query
                        // must ask for running documents.
                        pausado = 1;
                        // Assigned to the static field so that ObtenProducto's onPostExecute can
                        // close it once the stock is fetched. In the running-document branch it is
                        // dismissed directly instead.
                        progressBar = new ProgressDialog(ctx);
                        progressBar.setMessage("Cargando regularización...");
                        progressBar.show();
                        // new Handler() binds to the main looper of this click. The 200 ms delay
                        // returns control to that looper so the progress dialog can be drawn
                        // before the blocking get() calls below hold the main thread.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                String trabajando = null;
                                String pausados = null;
                                String respuesta = null;
                                try {
                                    // get() waits for doInBackground, which returns the raw API
                                    // text rather than a parsed array. Anything other than exactly
                                    // "[]", such as "[ ]" or an array with entries, falls to the
                                    // running-document branch.
                                    trabajando = new ObtenCabecerasDocusStock().execute().get();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // Comprobamos si hay documentos trabajando para avisar.
                                // A failed query leaves trabajando null, which the alert below
                                // reports as a connection error.
                                if ("[]".equals(trabajando)) {
                                    // No hay documentos trabajando
                                    pausado = 2;

                                    // Preset to "[]" so that if get() throws, pausados still reads
                                    // as no paused documents and a fresh document is started.
                                    // pausado is already 2 here, so the next query asks for paused
                                    // documents.
                                    pausados = trabajando;
                                    try {
                                        pausados = new ObtenCabecerasDocusStock().execute().get();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    //Comprobamos si hay documentos pausados. A failed query
                                    // (null) goes on as with no paused documents.
                                    if (pausados == null || pausados.equals("[]")) {
                                        // No hay documentos en espera y por tanto no se cargan datos iniciales de pausados.
                                        try {
                                            // Static flag read by RegularizacionFragment: false on
                                            // this path, true on the resume path below. It must be
                                            // set before the fragment is created.
                                            RegularizacionFragment.editando = false;

                                            // Builds a document with no lines and POSTs it through
                                            // EnviaRegularizacion, which writes the server's reply
                                            // to the index-14 file. get() makes the POST finish
                                            // before the stock request and the screen that follow.
                                            String documento_limpio = JSONRegularizacion.crearJSON(new ArrayList<>(), false);
                                            respuesta = new EnviaRegularizacion(documento_limpio).execute().get();
                                            // ObtenProducto writes the store's stock to the
                                            // index-11 file, and its onPostExecute closes the
                                            // static progressBar. That callback runs only after
                                            // this runnable returns, because the main thread is
                                            // busy until then.
                                            String prod = new ObtenProducto().execute().get();
                                            RegularizacionFragment myFragment = new RegularizacionFragment();
                                            // add() places RegularizacionFragment on top of the
                                            // home fragment in nav_host_fragment without removing
                                            // the home fragment.
                                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();

                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Si hay documentos en espera se carga datos iniciales de pausados para su continuación.
                                        try {
                                            // Resume path: nothing is posted and only the stock is
                                            // fetched. The paused headers were already written by
                                            // the second ObtenCabecerasDocusStock call when its
                                            // reply was an array.
                                            String prod = new ObtenProducto().execute().get();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Set before creating the fragment, the same as on the
                                        // fresh-document path.
                                        RegularizacionFragment.editando = true;
                                        RegularizacionFragment myFragment = new RegularizacionFragment();
                                        Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                                    }
                                } else {
                                    // Hay documentos trabajando, informar que no puede crear otra regularización.
                                    progressBar.dismiss();
                                    // Reached when the first query returned null or text other
                                    // than "[]". The progress dialog was closed just before this,
                                    // since no ObtenProducto will run on this branch to close it.
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    // A null first reply shows the connection message. Any other
                                    // text means a running document exists and shows the second
                                    // message.
                                    alertDialogBuilder.setMessage(trabajando == null ? "Error en la conexión. Revise su conexión a internet." : "Hay un documento de regularización en marcha desde el TPV, finalizelo antes de crear uno nuevo.")
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }

                            }
                        }, 200);
                    } else {
                        // No active network: only this alert is shown. No task runs and no
                        // progress dialog has been opened.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setMessage("Error en la conexión. Revise su conexión a internet.")
                                .setPositiveButton("Aceptar", null);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    // Exceptions from the setup above are printed and the click ends. The delayed
                    // runnable runs later, outside this try block.
                    e.printStackTrace();
                }
            }
        });

        // View-documents handler. In API mode it chooses between supplier orders and central
        // purchasing orders from the pedidos_normales and pedidos_cc flags. In local mode it opens
        // ListasFragment directly.
        lnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apretado blocks a second tap until some path clears it. It is cleared at once in
                // local mode, when the chooser is dismissed, or inside consultarPedido and
                // consultarPedidoCC.
                if (!apretado) {
                    apretado = true;

                    ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
                    if (preferences.getString("tipo_conexion","local").equals("API")) {
                        // Como se consulta las listas desde el servidor se pueden borrar las existentes.
                        nombre_listas.clear();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.nombre_lista));

                    final EditText input = new EditText(getContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The default name is the documento string, a space, and one more than the
                    // number of saved lists. With three saved lists it ends in " 4".
                    input.setText(getResources().getString(R.string.documento) + " " + (JSONListas.readListasJSON().size() + 1));
                    input.selectAll();
                    input.setGravity(Gravity.CENTER);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // In local mode the keyboard is forced open and the guard released at once,
                    // since nothing later in this handler would clear it.
                    if (!preferences.getString("tipo_conexion","local").equals("API")) {
                        // Si es conexión local tengo que abrir el teclado en esta pantalla.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        apretado = false;
                    }
                    builder.setCancelable(false);
                    builder.setView(input);

                    if (preferences.getString("tipo_conexion","local").equals("API")) {
                        // Si la conexión es API y no tengo permiso de ver los pedidos no deberá verlos.

                        boolean pedidos_n = preferences.getBoolean("pedidos_normales",true);
                        boolean pedidos_cc = preferences.getBoolean("pedidos_cc",true);

                        // With both permissions a chooser lets the user pick. With only one
                        // permission that path runs directly, and with neither nothing opens.
                        if (pedidos_n && pedidos_cc) {
                            // En este caso tiene permisos de ver pedidos y de CC por tanto se le deja elegir.

                            AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
                            builderDialog.setMessage("¿Consultar pedidos o pedidos de la central de compras?")
                                    .setPositiveButton("Pedidos a proveedores", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            consultarPedido(input);
                                            // esCentralCompras is assigned after consultarPedido
                                            // returns. The method reads the flag only later,
                                            // inside its accept button, by which time this
                                            // assignment has happened.
                                            ItemFragment.esCentralCompras=false;
                                        }
                                    })
                                    .setNegativeButton("Pedidos a Central de Compras", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            consultarPedidoCC(input);
                                            // consultarPedidoCC's accept button reads this flag to
                                            // pick ObtenCabeceraPedidosCC over
                                            // ObtenCabeceraPedidos.
                                            ItemFragment.esCentralCompras= true;
                                        }
                                    });
                            AlertDialog ad = builderDialog.create();
                            ad.show();
                            // Setting the listener after show() still works because dismissal
                            // happens later. Both buttons dismiss the chooser, so apretado is
                            // released as soon as either choice is made, even while the provider
                            // list is still loading.
                            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    apretado = false;
                                }
                            });
                        } else if (pedidos_n) {
                            consultarPedido(input);
                            ItemFragment.esCentralCompras=false;
                        } else if (pedidos_cc) {
                            consultarPedidoCC(input);
                            ItemFragment.esCentralCompras=true;
                        } else {
                            // Neither order permission: release the guard so the buttons stay
                            // usable. Nothing is shown.
                            apretado = false;
                        }

                    } else {
                        // Si la conexión es local se procede de la forma de siempre.
                        ListasFragment myFragment = new ListasFragment();
                        // Cargo el fragment en pantalla.
                        Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                    }
                }
            }
        });

        // New-document handler. In API mode it leads to pedidoNormal or pedidoCC by the same
        // permission rules as the view handler. In local mode it asks for a list name and opens
        // ItemFragment on a new local list.
        lnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!apretado) {
                    apretado = true;

                    // Declared final so the accept callback can append the new list to it.
                    final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.nombre_lista));

                    final EditText input = new EditText(getContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Same default-name rule as the view handler. selectAll lets the first
                    // keystroke replace the whole suggestion.
                    input.setText(getResources().getString(R.string.documento) + " " + (JSONListas.readListasJSON().size() + 1));
                    input.selectAll();
                    input.setGravity(Gravity.CENTER);
                    // Declared final because the accept and cancel callbacks hide the keyboard
                    // through it.
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (!preferences.getString("tipo_conexion","local").equals("API")) {
                        // Si es conexión local tengo que abrir el teclado en esta pantalla.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        apretado = false;
                    }
                    builder.setCancelable(false);
                    builder.setView(input);

                    if (preferences.getString("tipo_conexion","local").equals("API")) {
                        // Si la conexión es API y no tengo permiso de crear el pedido no deberá hacerla.

                        boolean pedidos_n = preferences.getBoolean("pedidos_normales",true);
                        boolean pedidos_cc = preferences.getBoolean("pedidos_cc",true);

                        // Both flags default to true, so a preference that was never set leads to
                        // this chooser.
                        if (pedidos_n && pedidos_cc) {
                            // En este caso tiene permisos de pedidos y de CC por tanto se le deja elegir.

                            AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
                            builderDialog.setMessage("¿Crear pedidos a proveedores o pedidos de la central de compras?")
                                    .setPositiveButton("Pedidos a proveedores", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            pedidoNormal(input);
                                            // Set after pedidoNormal returns. pedidoNormal's
                                            // accept button reads it when the user taps, choosing
                                            // ObtenProveedor over ObtenProveedorCC.
                                            ItemFragment.esCentralCompras = false;
                                        }
                                    })
                                    .setNegativeButton("Pedidos a Central de Compras", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            pedidoCC(input);
                                            // With true here, pedidoCC's accept button fetches the
                                            // provider through ObtenProveedorCC.
                                            ItemFragment.esCentralCompras = true;
                                        }
                                    })
                            ;
                            AlertDialog ad = builderDialog.create();
                            ad.show();
                            // Dismissing the chooser with either button clears apretado.
                            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    apretado = false;
                                }
                            });
                        } else if (pedidos_n) {
                            // Only supplier orders allowed: there is no chooser. The normal path
                            // starts directly, and the flag is set once it returns.
                            pedidoNormal(input);
                            ItemFragment.esCentralCompras = false;
                        } else if (pedidos_cc) {
                            pedidoCC(input);
                            ItemFragment.esCentralCompras = true;
                        } else {
                            // Neither flag is set, so the only effect is releasing the guard.
                            apretado = false;
                        }

                    } else {
                        // Si la conexión es local se procede de la forma de siempre.
                        builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Names that are empty after trimming, such as "   ", are rejected
                                // with an error alert. An accepted name is stored untrimmed.
                                if (input.getText().toString().trim().length() != 0) {
                                    Lista nueva_lista = new Lista(input.getText().toString());
                                    nombre_listas.add(nueva_lista);
                                    // ListasFragment now refers to this same list object, new
                                    // entry included.
                                    ListasFragment.nombre_listas = nombre_listas;

                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    // The new list is the last element, so its index is size()-1.
                                    // With three saved lists the new one gets index 3.
                                    ItemFragment myFragment = new ItemFragment(nombre_listas.size() - 1);
                                    Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                                } else {
                                    // The name dialog has already closed when this alert appears,
                                    // so the user starts again from the button.
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                    alertDialogBuilder.setTitle("Error");
                                    alertDialogBuilder.setMessage(getResources().getString(R.string.revisar_campos2))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialogBuilder.show();
                                }
                            }
                        });
                        // Cancel hides the forced keyboard and closes the dialog. Because of
                        // setCancelable(false), the accept and cancel buttons are the only ways
                        // out.
                        builder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });
                        // The guard was already cleared in local mode, so it does not wait for
                        // this dialog to close.
                        builder.show();
                    }
                }
            }
        });
    }



    /**
     * Central purchasing order creation. If a saved document exists at the index-7 path, the user
     * may resume it, keep it or delete it. Otherwise central purchasing providers are fetched and
     * shown in dialog2 with a name filter, and the accepted provider's product template opens in
     * ItemFragment as a new list.
     */
    private void pedidoCC(EditText input) {
        // Comprobamos si existe un recuento sin terminar y nos tiene que volver a acceder a esa lista.
        File list = new File(Utilities.getPathByNumJson(7));
        // Only the file's existence is checked here. Its contents are read only if the user
        // chooses to resume.
        if (list.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Tiene un documento en curso, ¿Desea seguir editandolo?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            // The first saved order is resumed. Its provider id and name go into
                            // ItemFragment before the fetch, because ObtenProveedor builds its URL
                            // from ItemFragment.idProveedor.
                            ArrayList<Pedido> pedidos = JSONPedidos.readPedidoGuardado(Utilities.getPathByNumJson(7));
                            Pedido pedido = pedidos.get(0);

                            ItemFragment.idProveedor = pedido.getId_proveedor();
                            ItemFragment.distribuidor = pedido.getNombre_proveedor();
                            String productos=null;
                            try {
                                // The resume path always uses ObtenProveedor, which shows no
                                // progress dialog of its own. The returned text is not used; the
                                // template is read back from file below.
                                productos = new ObtenProveedor().execute().get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ArrayList<Producto> productos_prov=JSONProveedores.readProveedor().getPlantillaPedidos();
                            // Copies saved quantities onto the fetched template: each saved line
                            // sets cantidadPedida on every template product with the same id.
                            // Example: a line for article 5 with quantity 3 sets 3 on product 5.
                            // Products without a line keep their template value, and a repeated
                            // article id ends with the last line's quantity.
                            for(int i=0;i<pedido.getLin_ped().size();i++){
                                for(int j=0;j<productos_prov.size();j++){
                                    if(productos_prov.get(j).getId()==pedido.getLin_ped().get(i).getId_articulo()){
                                        productos_prov.get(j).setCantidadPedida(pedido.getLin_ped().get(i).getCantidad());
                                    }
                                }
                            }
                            // Cleared and refilled in place, whereas the new-document path assigns
                            // a new list to ItemFragment.productos.
                            ItemFragment.productos.clear();
                            ItemFragment.productos.addAll(productos_prov);
                            ItemFragment.ordenarLista();
                            // The static product list and flags must be ready before the
                            // ItemFragment below is created.
                            ItemFragment.vieneDeCamara = true;

                            // The constructor receives the number of saved lines minus one. With
                            // four saved lines it gets 3.
                            ItemFragment myFragment = new ItemFragment(pedido.getLin_ped().size()-1);
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Declining to resume asks a second question. Guardar leaves the file,
                            // so the same question returns on the next attempt. Borrar deletes it,
                            // so the next attempt goes straight to the provider list.
                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder2.setMessage("¿Desea guardar o borrar el documento?")
                                    .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Borrar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // list is the file object captured from the enclosing
                                            // method; delete() removes the saved document.
                                            list.delete();
                                        }
                                    });
                            AlertDialog alertDialogBorrar = alertDialogBuilder2.create();
                            alertDialogBorrar.show();
                        }
                    });

            AlertDialog alertDialogN = alertDialogBuilder.create();
            alertDialogN.show();
            // The guard is released right after the question is shown, without waiting for an
            // answer.
            apretado = false;
        } else {
            // New-document path: the saved lists are read so the accepted name can be appended to
            // them.
            final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
            ArrayList<Proveedor> proveedoresCC=new ArrayList<Proveedor>();

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!preferences.getString("tipo_conexion","local").equals("API")) {
                // Si es conexión local tengo que abrir el teclado en esta pantalla.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                apretado = false;
            }
            // With no active network the fetch is skipped, and the else branch shows the
            // connection alert and releases the guard.
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {


                    try {
                        // Shown here and closed by ObtenProveedoresCC's onPostExecute two seconds
                        // after that task completes.
                        progressBar = new ProgressDialog(ctx);
                        progressBar.setMessage("Cargando proveedores...");
                        progressBar.show();
                        // Blocks until the provider list has been fetched and written to the
                        // index-3 file. The returned text is discarded, and the list is read back
                        // through JSONProveedores.readProveedores.
                        new ObtenProveedoresCC().execute().get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cargamos la lista de proveedores
                    ArrayList<Proveedor> proveedores = JSONProveedores.readProveedores();



                    // Keeps only providers flagged isEsCentralCompras. ObtenProveedoresCC and
                    // ObtenProveedores call the same endpoint, so this filter is what separates
                    // the two order types.
                    for (int i = 0; i < proveedores.size(); i++) {
                        if (proveedores.get(i).isEsCentralCompras()) {
                            proveedoresCC.add(proveedores.get(i));
                        }
                    }
                    proveedores.clear();
                    proveedores.addAll(proveedoresCC);


                    // A second, unfiltered copy is kept in Main2Activity.proveedors, because the
                    // name filter below clears and refills proveedores on every keystroke.
                    Main2Activity.proveedors = new ArrayList<>();
                    Main2Activity.proveedors.addAll(proveedoresCC);

                    // Built after get() returns but shown by ObtenProveedoresCC's delayed
                    // runnable. That runnable fires after this method has finished setting the
                    // dialog up.
                    dialog2 = new Dialog(getContext());
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.setCancelable(true);
                    dialog2.setContentView(R.layout.layout_show_proveedores);
                    ListView lista = (ListView) dialog2.findViewById(R.id.lvproveedores);
                    EditText etFiltroProv = (EditText) dialog2.findViewById(R.id.etFiltroProv);
                    FloatingActionButton btAceptar = (FloatingActionButton) dialog2.findViewById(R.id.btAceptar);
                    // The adapter wraps proveedores itself, so changing that list and calling
                    // notifyDataSetChanged updates the rows.
                    ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>
                            (getContext(), R.layout.list_item, proveedores);
                    lista.setAdapter(adaptador);

                    final View[] viewAnt = {null};
                    // This starts at 0, so pressing accept without tapping a row picks the first
                    // provider shown in the list.
                    final int[] seleccionado = {0};
                    // Highlights the tapped row and resets the previously tapped one to white.
                    // viewAnt and seleccionado are one-element arrays because locals captured by
                    // anonymous classes must be effectively final.
                    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (viewAnt[0] != null) {
                                viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                            viewAnt[0] = view;
                            seleccionado[0] = position;
                        }
                    });

                    etFiltroProv.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each text change restarts from the full copy in
                            // Main2Activity.proveedors and keeps names containing the typed text,
                            // ignoring case. Example: with Norte and Sur, typing "OR" leaves only
                            // Norte, and clearing the field restores both.
                            ArrayList<Proveedor> filtrados = new ArrayList<>();
                            proveedores.clear();
                            proveedores.addAll(Main2Activity.proveedors);

                            if (!s.toString().isEmpty()) {
                                for (int i = 0; i < proveedores.size(); i++) {
                                    String prov = proveedores.get(i).getNombre().toLowerCase();
                                    if (prov.contains(etFiltroProv.getText().toString().toLowerCase())) {
                                        filtrados.add(proveedores.get(i));
                                    }
                                }
                                proveedores.clear();
                                proveedores.addAll(filtrados);
                                adaptador.notifyDataSetChanged();
                            } else {
                                proveedores.clear();
                                proveedores.addAll(Main2Activity.proveedors);
                                adaptador.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    btAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // seleccionado is not reset when the filter changes. The index is read
                            // against whatever list is shown when accept is pressed.
                            ItemFragment.idProveedor = proveedores.get(seleccionado[0]).getId();
                            ItemFragment.distribuidor = proveedores.get(seleccionado[0]).getNombre();
                            String productos = null;
                            try {
                                // The caller set ItemFragment.esCentralCompras after pedidoCC
                                // returned, so by the time this button is tapped the flag reflects
                                // the chooser.
                                if (ItemFragment.esCentralCompras) {
                                    productos = new ObtenProveedorCC().execute().get();
                                } else {
                                    productos = new ObtenProveedor().execute().get();
                                }
                            } catch (ExecutionException e1) {
                                e1.printStackTrace();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // The template is read from file twice, once for each static list,
                            // after the provider fetch above has rewritten it on success.
                            ItemFragment.productos = JSONProveedores.readProveedor().getPlantillaPedidos();
                            ItemFragment.productos2 = JSONProveedores.readProveedor().getPlantillaPedidos();

                            // The name typed in the outer dialog becomes a new list. It is
                            // appended and shared with ListasFragment before ItemFragment opens on
                            // its index.
                            Lista nueva_lista = new Lista(input.getText().toString());
                            nombre_listas.add(nueva_lista);
                            ListasFragment.nombre_listas = nombre_listas;

                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            ItemFragment myFragment = new ItemFragment(nombre_listas.size() - 1);
                            // Dismissing dialog2 before the transaction fires the dismiss listener
                            // below, which clears apretado.
                            dialog2.dismiss();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    });
                    // Closing the picker with back or an outside tap also clears the guard through
                    // this listener.
                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            apretado = false;
                        }
                    });

            } else {
                // No network: the connection alert is shown and the guard released, so the button
                // works again.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage("Error en la conexión. Revise su conexión a internet.")
                        .setPositiveButton("Aceptar", null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                apretado = false;
            }
        }
    }

    /**
     * Supplier-order creation, following the same flow as pedidoCC. The saved document at the
     * index-8 path is offered for resuming; otherwise providers not flagged isEsCentralCompras are
     * listed after ObtenProveedores has fetched them.
     */
    private void pedidoNormal(EditText input) {
        // Comprobamos si existe un recuento sin terminar y nos tiene que volver a acceder a esa lista.
        File list = new File(Utilities.getPathByNumJson(8));
        // Only existence matters for the choice. The file is parsed only when the user answers Si.
        if (list.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Tiene un documento en curso, ¿Desea seguir editandolo?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            // Reads the first order saved at the index-8 path. Its provider id
                            // must be in ItemFragment.idProveedor before ObtenProveedor builds its
                            // URL.
                            ArrayList<Pedido> pedidos = JSONPedidos.readPedidoGuardado(Utilities.getPathByNumJson(8));
                            Pedido pedido = pedidos.get(0);

                            ItemFragment.idProveedor = pedido.getId_proveedor();
                            ItemFragment.distribuidor = pedido.getNombre_proveedor();
                            String productos=null;
                            try {
                                productos = new ObtenProveedor().execute().get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ArrayList<Producto> productos_prov=JSONProveedores.readProveedor().getPlantillaPedidos();
                            // Product ids are matched against each saved line's article id. With 3
                            // lines and 50 template products this makes 150 comparisons, and the
                            // last matching line wins.
                            for(int i=0;i<pedido.getLin_ped().size();i++){
                                for(int j=0;j<productos_prov.size();j++){
                                    if(productos_prov.get(j).getId()==pedido.getLin_ped().get(i).getId_articulo()){
                                        productos_prov.get(j).setCantidadPedida(pedido.getLin_ped().get(i).getCantidad());
                                    }
                                }
                            }
                            ItemFragment.productos.clear();
                            ItemFragment.productos.addAll(productos_prov);
                            // ordenarLista runs on the refilled static list before the fragment is
                            // created.
                            ItemFragment.ordenarLista();
                            ItemFragment.vieneDeCamara = true;

                            // Same constructor argument as the central purchasing resume path:
                            // saved line count minus one.
                            ItemFragment myFragment = new ItemFragment(pedido.getLin_ped().size()-1);
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder2.setMessage("¿Desea guardar o borrar el documento?")
                                    .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Borrar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // After deletion the next attempt on this path goes
                                            // straight to the provider list.
                                            list.delete();
                                        }
                                    });
                            AlertDialog alertDialogBorrar = alertDialogBuilder2.create();
                            alertDialogBorrar.show();

                        }
                    });

            AlertDialog alertDialogN = alertDialogBuilder.create();
            alertDialogN.show();
            // Released immediately, whichever answer the user later gives.
            apretado = false;
        }else {
            // The accepted list name is appended to this list inside the accept button.
            final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
            ArrayList<Proveedor> proveedoresNormal=new ArrayList<Proveedor>();

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!preferences.getString("tipo_conexion","local").equals("API")) {
                // Si es conexión local tengo que abrir el teclado en esta pantalla.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                apretado = false;
            }
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Provider loading depends on an active connection; otherwise the else branch shows
            // the alert and releases the guard.
            if (netInfo != null && netInfo.isConnected()) {


                    try {
                        progressBar = new ProgressDialog(ctx);
                        progressBar.setMessage("Cargando proveedores...");
                        progressBar.show();
                        // Fetches the same endpoint as ObtenProveedoresCC and writes the reply to
                        // the index-3 file. The list is then read through
                        // JSONProveedores.readProveedores.
                        new ObtenProveedores().execute().get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cargamos la lista de proveedores
                    ArrayList<Proveedor> proveedores = JSONProveedores.readProveedores();

                    // The filter is inverted here: providers flagged isEsCentralCompras are
                    // dropped. If none remain, the picker is empty.
                    for (int i = 0; i < proveedores.size(); i++) {
                        if (!proveedores.get(i).isEsCentralCompras()) {
                            proveedoresNormal.add(proveedores.get(i));
                        }
                    }
                    proveedores.clear();
                    proveedores.addAll(proveedoresNormal);
                    // The unfiltered reference set for the name filter, replaced on each call so
                    // it matches this picker.
                    Main2Activity.proveedors = new ArrayList<>();
                    Main2Activity.proveedors.addAll(proveedoresNormal);

                    // Built here after the fetch and shown later by ObtenProveedores' delayed
                    // runnable.
                    dialog2 = new Dialog(getContext());
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.setCancelable(true);
                    dialog2.setContentView(R.layout.layout_show_proveedores);
                    ListView lista = (ListView) dialog2.findViewById(R.id.lvproveedores);
                    EditText etFiltroProv = (EditText) dialog2.findViewById(R.id.etFiltroProv);
                    FloatingActionButton btAceptar = (FloatingActionButton) dialog2.findViewById(R.id.btAceptar);
                    ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>
                            (getContext(), R.layout.list_item, proveedores);
                    lista.setAdapter(adaptador);

                    final View[] viewAnt = {null};
                    // Starts at 0, as in the central purchasing picker, so accepting without a tap
                    // uses the first provider shown.
                    final int[] seleccionado = {0};
                    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (viewAnt[0] != null) {
                                viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                            viewAnt[0] = view;
                            seleccionado[0] = position;
                        }
                    });

                    etFiltroProv.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Filtering rebuilds from Main2Activity.proveedors on every change, so
                            // deleting characters brings back providers hidden earlier.
                            ArrayList<Proveedor> filtrados = new ArrayList<>();
                            proveedores.clear();
                            proveedores.addAll(Main2Activity.proveedors);

                            if (!s.toString().isEmpty()) {
                                for (int i = 0; i < proveedores.size(); i++) {
                                    String prov = proveedores.get(i).getNombre().toLowerCase();
                                    if (prov.contains(etFiltroProv.getText().toString().toLowerCase())) {
                                        filtrados.add(proveedores.get(i));
                                    }
                                }
                                proveedores.clear();
                                proveedores.addAll(filtrados);
                                adaptador.notifyDataSetChanged();
                            } else {
                                proveedores.clear();
                                proveedores.addAll(Main2Activity.proveedors);
                                adaptador.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    btAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemFragment.idProveedor = proveedores.get(seleccionado[0]).getId();
                            ItemFragment.distribuidor = proveedores.get(seleccionado[0]).getNombre();
                            String productos = null;
                            try {
                                // The choice between ObtenProveedorCC and ObtenProveedor still
                                // follows ItemFragment.esCentralCompras at the moment of the tap.
                                if (ItemFragment.esCentralCompras) {
                                    productos = new ObtenProveedorCC().execute().get();
                                } else {
                                    productos = new ObtenProveedor().execute().get();
                                }
                            } catch (ExecutionException e1) {
                                e1.printStackTrace();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Both static lists come from the file the fetch above rewrote on
                            // success; if the fetch failed they reflect the file's earlier
                            // content.
                            ItemFragment.productos = JSONProveedores.readProveedor().getPlantillaPedidos();
                            ItemFragment.productos2 = JSONProveedores.readProveedor().getPlantillaPedidos();

                            Lista nueva_lista = new Lista(input.getText().toString());
                            nombre_listas.add(nueva_lista);
                            ListasFragment.nombre_listas = nombre_listas;

                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            ItemFragment myFragment = new ItemFragment(nombre_listas.size() - 1);
                            // Closing dialog2 clears apretado through its dismiss listener before
                            // ItemFragment is added.
                            dialog2.dismiss();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    });
                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            apretado = false;
                        }
                    });

            } else {

                    // No connection: alert only, with the guard released.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setMessage("Error en la conexión. Revise su conexión a internet.")
                            .setPositiveButton("Aceptar", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    apretado = false;

            }
        }
    }

    /**
     * Browsing central purchasing orders. A saved order at the index-9 path can be resumed
     * straight into ItemFragment. Otherwise the user picks a central purchasing provider, that
     * provider's order headers are fetched, and ListasFragment opens on them.
     */
    private void consultarPedidoCC(EditText input) {
        // Comprobamos si existe un recuento sin terminar y nos tiene que volver a acceder a esa lista.
        File list = new File(Utilities.getPathByNumJson(9));
        if (list.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Tiene un documento en curso, ¿Desea seguir editandolo?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            // readPedidoAlbaranGuardado loads the saved document. Its number goes
                            // to ListasFragment.numPed, and its lines replace
                            // ItemFragment.lineas_pedidos in place.
                            ArrayList<Pedido> albaran = JSONPedidos.readPedidoAlbaranGuardado(Utilities.getPathByNumJson(9));
                            Pedido albt = albaran.get(0);
                            ListasFragment.numPed = albt.getNumero();

                            ItemFragment.idProveedor = albt.getId_proveedor();
                            ItemFragment.distribuidor = albt.getNombre_proveedor();

                            ItemFragment.lineas_pedidos.clear();
                            ItemFragment.lineas_pedidos.addAll(albt.getLin_ped());

                            // pedidoConNumero is set to true on both order-browsing resume paths,
                            // before ItemFragment is created.
                            ItemFragment.pedidoConNumero = true;

                            // The constructor receives the saved line count minus one, as in the
                            // other resume paths.
                            ItemFragment myFragment = new ItemFragment(albt.getLin_ped().size()-1);
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder2.setMessage("¿Desea guardar o borrar el documento?")
                                    .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Borrar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Removing the saved file sends the next attempt to
                                            // the provider picker.
                                            list.delete();
                                        }
                                    });
                            AlertDialog alertDialogBorrar = alertDialogBuilder2.create();
                            alertDialogBorrar.show();

                        }
                    });

            AlertDialog alertDialogN = alertDialogBuilder.create();
            alertDialogN.show();
            // The guard is cleared without waiting for the answer.
            apretado = false;
        }else {
            // The saved lists are not cleared in API mode on this path, unlike in consultarPedido.
            final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
            ArrayList<Proveedor> proveedoresCC=new ArrayList<Proveedor>();

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!preferences.getString("tipo_conexion","local").equals("API")) {
                // Si es conexión local tengo que abrir el teclado en esta pantalla.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                apretado = false;
            }

            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {


                    try {
                        progressBar = new ProgressDialog(ctx);
                        progressBar.setMessage("Cargando proveedores...");
                        progressBar.show();
                        // Blocks until the provider list is stored. Its onPostExecute later closes
                        // the progress dialog and shows dialog2.
                        new ObtenProveedoresCC().execute().get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Cargamos la lista de proveedores
                    ArrayList<Proveedor> proveedores = JSONProveedores.readProveedores();

                    // Keeps only providers flagged isEsCentralCompras, the same filter as
                    // pedidoCC.
                    for (int i = 0; i < proveedores.size(); i++) {
                        if (proveedores.get(i).isEsCentralCompras()) {
                            proveedoresCC.add(proveedores.get(i));
                        }
                    }
                    proveedores.clear();
                    proveedores.addAll(proveedoresCC);

                    // Copies proveedores after it has been narrowed, so the filter's full set is
                    // only the central purchasing providers.
                    Main2Activity.proveedors = new ArrayList<>();
                    Main2Activity.proveedors.addAll(proveedores);

                    dialog2 = new Dialog(getContext());
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.setCancelable(true);
                    dialog2.setContentView(R.layout.layout_show_proveedores);
                    ListView lista = (ListView) dialog2.findViewById(R.id.lvproveedores);
                    EditText etFiltroProv = (EditText) dialog2.findViewById(R.id.etFiltroProv);
                    FloatingActionButton btAceptar = (FloatingActionButton) dialog2.findViewById(R.id.btAceptar);
                    ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>
                            (getContext(), R.layout.list_item, proveedores);
                    lista.setAdapter(adaptador);

                    final View[] viewAnt = {null};
                    // Starts at 0, so an accept without a tap picks the first provider in the
                    // displayed list.
                    final int[] seleccionado = {0};
                    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (viewAnt[0] != null) {
                                viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                            viewAnt[0] = view;
                            seleccionado[0] = position;
                        }
                    });

                    etFiltroProv.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Case-insensitive substring filter over the full copy. An empty field
                            // restores every provider.
                            ArrayList<Proveedor> filtrados = new ArrayList<>();
                            proveedores.clear();
                            proveedores.addAll(Main2Activity.proveedors);

                            if (!s.toString().isEmpty()) {
                                for (int i = 0; i < proveedores.size(); i++) {
                                    String prov = proveedores.get(i).getNombre().toLowerCase();
                                    if (prov.contains(etFiltroProv.getText().toString().toLowerCase())) {
                                        filtrados.add(proveedores.get(i));
                                    }
                                }
                                proveedores.clear();
                                proveedores.addAll(filtrados);
                                adaptador.notifyDataSetChanged();
                            } else {
                                proveedores.clear();
                                proveedores.addAll(Main2Activity.proveedors);
                                adaptador.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    btAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The chosen provider's id is stored before the header task runs,
                            // because that task reads ItemFragment.idProveedor to build its URL.
                            ItemFragment.idProveedor = proveedores.get(seleccionado[0]).getId();
                            ItemFragment.distribuidor = proveedores.get(seleccionado[0]).getNombre();
                            String cabeceras = null;
                            try {
                                // Chooses the header endpoint: cloud/central/documents/purchase
                                // when esCentralCompras is true, cloud/documents/purchase
                                // otherwise. Both write their array to the index-5 file.
                                if (ItemFragment.esCentralCompras) {
                                    cabeceras = new ObtenCabeceraPedidosCC().execute().get();
                                } else {
                                    cabeceras = new ObtenCabeceraPedidos().execute().get();
                                }
                            } catch (ExecutionException e1) {
                                e1.printStackTrace();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Loaded through JSONPedidos.readPedido after the header task has
                            // finished. A null result from the task leaves the header file with
                            // its earlier content.
                            ListasFragment.pedidos = JSONPedidos.readPedido();

                            // The typed name is appended as a new list, and the list is shared
                            // with ListasFragment.
                            Lista nueva_lista = new Lista(input.getText().toString());
                            nombre_listas.add(nueva_lista);
                            ListasFragment.nombre_listas = nombre_listas;

                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // This path opens ListasFragment with the loaded headers instead of
                            // ItemFragment.
                            ListasFragment myFragment = new ListasFragment();
                            dialog2.dismiss();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    });
                    // Any dismissal of the picker clears the guard.
                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            apretado = false;
                        }
                    });

            } else {
                // No connection: alert and guard release only.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage("Error en la conexión. Revise su conexión a internet.")
                        .setPositiveButton("Aceptar", null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                apretado = false;
            }
        }
    }

    /**
     * Browsing supplier orders, mirroring consultarPedidoCC: resume from the index-10 file, or
     * pick a provider not flagged isEsCentralCompras, fetch its order headers and open
     * ListasFragment.
     */
    private void consultarPedido(EditText input) {
        // Comprobamos si existe un recuento sin terminar y nos tiene que volver a acceder a esa lista.
        File list = new File(Utilities.getPathByNumJson(10));
        if (list.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Tiene un documento en curso, ¿Desea seguir editandolo?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            // Reads the first saved document at the index-10 path and restores its
                            // number, provider and lines into the static fields.
                            ArrayList<Pedido> albaran = JSONPedidos.readPedidoAlbaranGuardado(Utilities.getPathByNumJson(10));
                            Pedido albt = albaran.get(0);
                            ListasFragment.numPed = albt.getNumero();

                            ItemFragment.idProveedor = albt.getId_proveedor();
                            ItemFragment.distribuidor = albt.getNombre_proveedor();

                            ItemFragment.lineas_pedidos.clear();
                            ItemFragment.lineas_pedidos.addAll(albt.getLin_ped());

                            // Same flag as the central purchasing resume, set before the fragment
                            // is built.
                            ItemFragment.pedidoConNumero = true;

                            ItemFragment myFragment = new ItemFragment(albt.getLin_ped().size()-1);
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder2.setMessage("¿Desea guardar o borrar el documento?")
                                    .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Borrar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Deleting the file means the next attempt fetches
                                            // providers instead of asking again.
                                            list.delete();
                                        }
                                    });
                            AlertDialog alertDialogBorrar = alertDialogBuilder2.create();
                            alertDialogBorrar.show();

                        }
                    });

            AlertDialog alertDialogN = alertDialogBuilder.create();
            alertDialogN.show();
            // Released as soon as the question is shown.
            apretado = false;
        }else {
            final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
            // In API mode the saved local lists are cleared, so after accept ListasFragment
            // receives a list holding only the newly named entry.
            if (preferences.getString("tipo_conexion","local").equals("API")) {
                // Como se consulta las listas desde el servidor se pueden borrar las existentes.
                nombre_listas.clear();
            }
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!preferences.getString("tipo_conexion","local").equals("API")) {
                // Si es conexión local tengo que abrir el teclado en esta pantalla.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                apretado = false;
            }

            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {

                    try {
                        progressBar = new ProgressDialog(ctx);
                        progressBar.setMessage("Cargando proveedores...");
                        progressBar.show();
                        // Fetches and stores the provider list. The picker appears two seconds
                        // after completion through ObtenProveedores' onPostExecute.
                        new ObtenProveedores().execute().get();

                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Cargamos la lista de proveedores
                    ArrayList<Proveedor> proveedores = JSONProveedores.readProveedores();

                    // Collects providers not flagged isEsCentralCompras into an auxiliary list,
                    // which then replaces the contents of proveedores.
                    ArrayList<Proveedor> proveedorasAux = new ArrayList<>();
                    for (int i = 0; i < proveedores.size(); i++) {
                        if (!proveedores.get(i).isEsCentralCompras()) {
                            proveedorasAux.add(proveedores.get(i));
                        }
                    }
                    proveedores.clear();
                    proveedores.addAll(proveedorasAux);
                    // Full reference copy for the filter, taken after narrowing.
                    Main2Activity.proveedors = new ArrayList<>();
                    Main2Activity.proveedors.addAll(proveedores);

                    // Replaces any earlier picker. The delayed show in ObtenProveedores will
                    // display this one.
                    dialog2 = new Dialog(getContext());
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.setCancelable(true);
                    dialog2.setContentView(R.layout.layout_show_proveedores);
                    ListView lista = (ListView) dialog2.findViewById(R.id.lvproveedores);
                    EditText etFiltroProv = (EditText) dialog2.findViewById(R.id.etFiltroProv);
                    FloatingActionButton btAceptar = (FloatingActionButton) dialog2.findViewById(R.id.btAceptar);
                    ArrayAdapter<Proveedor> adaptador = new ArrayAdapter<Proveedor>
                            (getContext(), R.layout.list_item, proveedores);
                    lista.setAdapter(adaptador);

                    final View[] viewAnt = {null};
                    // Default 0: accepting without a tap takes the first provider shown.
                    final int[] seleccionado = {0};
                    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (viewAnt[0] != null) {
                                viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                            viewAnt[0] = view;
                            seleccionado[0] = position;
                        }
                    });

                    etFiltroProv.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Rebuilds from the full copy on every keystroke and keeps names
                            // containing the typed text, ignoring case.
                            ArrayList<Proveedor> filtrados = new ArrayList<>();
                            proveedores.clear();
                            proveedores.addAll(Main2Activity.proveedors);

                            if (!s.toString().isEmpty()) {
                                for (int i = 0; i < proveedores.size(); i++) {
                                    String prov = proveedores.get(i).getNombre().toLowerCase();
                                    if (prov.contains(etFiltroProv.getText().toString().toLowerCase())) {
                                        filtrados.add(proveedores.get(i));
                                    }
                                }

                                proveedores.clear();
                                proveedores.addAll(filtrados);
                                adaptador.notifyDataSetChanged();
                            } else {
                                proveedores.clear();
                                proveedores.addAll(Main2Activity.proveedors);
                                adaptador.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    btAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The provider id must be stored before the header request below,
                            // which puts it in the URL.
                            ItemFragment.idProveedor = proveedores.get(seleccionado[0]).getId();
                            ItemFragment.distribuidor = proveedores.get(seleccionado[0]).getNombre();
                            String cabeceras = null;
                            try {
                                // Header endpoint chosen by ItemFragment.esCentralCompras at the
                                // time of the tap, as in consultarPedidoCC.
                                if (ItemFragment.esCentralCompras) {
                                    cabeceras = new ObtenCabeceraPedidosCC().execute().get();
                                } else {
                                    cabeceras = new ObtenCabeceraPedidos().execute().get();
                                }
                            } catch (ExecutionException e1) {
                                e1.printStackTrace();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Reads the headers back through JSONPedidos.readPedido once the task
                            // has finished.
                            ListasFragment.pedidos = JSONPedidos.readPedido();

                            // The new named list is appended to the list that was cleared above in
                            // API mode.
                            Lista nueva_lista = new Lista(input.getText().toString());
                            nombre_listas.add(nueva_lista);
                            ListasFragment.nombre_listas = nombre_listas;

                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // ListasFragment is created after the static lists and headers are in
                            // place.
                            ListasFragment myFragment = new ListasFragment();
                            dialog2.dismiss();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, myFragment).commit();
                        }
                    });
                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            apretado = false;
                        }
                    });

            } else {
                // No connection: only the alert is shown, and the guard is cleared.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage("Error en la conexión. Revise su conexión a internet.")
                        .setPositiveButton("Aceptar", null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                apretado = false;
            }
        }
    }

    // Consulta proveedor
    public static class ObtenProveedorCC extends AsyncTask<Void, Void, String> {
        /**
         * Fetches one provider with its order templates for ItemFragment.idProveedor and the
         * current terminal, and writes the JSON object to the index-3 file. This field hides the
         * fragment's static progressBar, so the onPreExecute and onPostExecute below open and
         * close only this task's own dialog.
         */
        ProgressDialog progressBar;

        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();
            // onPreExecute runs on the thread that calls execute(), here the main thread inside a
            // click, so the dialog is created before the caller blocks in get().
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Cargando proveedor...");
            progressBar.show();
        }

        /**
         * Posted to the main thread after doInBackground. With the caller blocked in get(), it
         * runs only once the click handler has returned.
         */
        protected void onPostExecute(String result) {
            progressBar.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            // r starts empty, so a failed request makes new JSONObject("") throw. json_proveedor
            // then stays null, and the method returns null without writing the file.
            String r = "";
            JSONObject json_proveedor = null;
            // Defaults to 1. The loop takes the id of the last terminal whose toString() equals
            // the stored terminal text, so with no match terminal 1 is queried.
            int idTe = 1;
            String token = JSONToken.readAccessTocken();
            try {

                ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
                String terminal = preferences.getString("terminal", "");
                for (int j = 0; j < terminales.size(); j++) {
                    if (terminales.get(j).toString().equals(terminal)) {
                        idTe = terminales.get(j).getId();
                    }
                }
                // templates=1 is part of the URL; the reply is treated as a single JSON object.
                r = conexionAPI.get(token, "cloud/providers/" + ItemFragment.idProveedor + "?templates=1&terminal=" + idTe);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_proveedor = new JSONObject(r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null return leaves the index-3 file as it was.
            if (json_proveedor == null) return null;
            // Se guarda json para leerlo desde otro sitio.
            ConfiguracionFragment.compruebaYcopia(json_proveedor.toString(), Utilities.getPathByNumJson(3));

            return json_proveedor.toString();
        }
    }

    // Consulta proveedor
    public static class ObtenProveedor extends AsyncTask<Void, Void, String> {
        /**
         * Sends the same request as ObtenProveedorCC and writes the same index-3 file, but its
         * callbacks show and close no dialog.
         */
        ProgressDialog progressBar;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String r = "";
            JSONObject json_proveedor = null;
            int idTe = 1;
            String token = JSONToken.readAccessTocken();
            try {

                // The terminal is found by comparing toString() with the stored preference.
                // ObtenCabecerasDocusStock and ObtenProducto instead compare the id with the
                // preference's first word.
                ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
                String terminal = preferences.getString("terminal", "");
                for (int j = 0; j < terminales.size(); j++) {
                    if (terminales.get(j).toString().equals(terminal)) {
                        idTe = terminales.get(j).getId();
                    }
                }
                r = conexionAPI.get(token, "cloud/providers/" + ItemFragment.idProveedor + "?templates=1&terminal=" + idTe);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_proveedor = new JSONObject(r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A reply that is not a JSON object ends here with null, and nothing is written.
            if (json_proveedor == null) return null;
            // Se guarda json para leerlo desde otro sitio.
            ConfiguracionFragment.compruebaYcopia(json_proveedor.toString(), Utilities.getPathByNumJson(3));

            return json_proveedor.toString();
        }
    }

    // Devuelve las cabeceras de los pedidos del proveedor para el terminal seleccionado.
    public static class ObtenCabeceraPedidos extends AsyncTask<Void, Void, String> {
        /**
         * Fetches the purchase document headers for the current terminal and
         * ItemFragment.idProveedor, and writes the array to the index-5 file.
         */
        ProgressDialog progressBar;

        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            // If the request throws, p stays null. Building a JSONArray from null then fails, and
            // the general catch below turns that into a null return.
            String p = null;
            JSONArray json_cabeceras = null;

            String token = JSONToken.readAccessTocken();
            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idTe = 1;
            // Same terminal lookup as the provider tasks: the last match by toString() wins, and
            // the default is 1.
            for (int j = 0; j < terminales.size(); j++) {
                if (terminales.get(j).toString().equals(terminal)) {
                    idTe = terminales.get(j).getId();
                }
            }
            try {
                // Both query parameters come from static state: the looked-up terminal id and the
                // provider chosen in the picker.
                p = conexionAPI.get(token, "cloud/documents/purchase?terminal=" + idTe + "&proveedor=" + ItemFragment.idProveedor);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_cabeceras = new JSONArray(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nothing is written unless the reply parsed as an array.
            if (json_cabeceras == null) {
                return null;
            }
            ConfiguracionFragment.compruebaYcopia(json_cabeceras.toString(), Utilities.getPathByNumJson(5));

            return json_cabeceras.toString();
        }
    }

    // pausado = 1 -> En marcha, = 2 -> pausado
    public static class ObtenCabecerasDocusStock extends AsyncTask<Void, Void, String> {
        /**
         * Queries stock documents for the terminal with the current pausado value. It returns the
         * raw response text, not the parsed array, so the caller's comparison with "[]" sees
         * exactly what the server sent.
         */
        ProgressDialog progressBar;

        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String p = null;
            JSONArray json_documentos = null;

            String token = JSONToken.readAccessTocken();

            // The terminal preference must begin with a numeric id, followed by a space or the end
            // of the text. Integer.valueOf throws otherwise, for instance on the default empty
            // string.
            String[] datoTerminal = preferences.getString("terminal", "").split(" ");

            idTerminal = Integer.valueOf(datoTerminal[0]);

            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();

            // Compares each terminal's id, as text, with that first word. Example: terminal id 12
            // matches a preference beginning "12 ". idalmacen keeps its earlier value when nothing
            // matches.
            for (int j = 0; j < terminales.size(); j++) {
                if ((terminales.get(j).getId() + "").equals(datoTerminal[0])) {
                    idalmacen = terminales.get(j).getIdAlmacen();
                }
            }
            try {
                // pausado is read here, on the background thread, after the caller has set it.
                p = conexionAPI.get(token, "cloud/documents/stock?pausado="+pausado+"&terminal=" + idTerminal);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_documentos = new JSONArray(p);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The response is stored at path 13 so the regularisation screen can read the document
            // headers. A missing reply (null) or one that is not an array is not stored.
            if (json_documentos != null)
                ConfiguracionFragment.compruebaYcopia(json_documentos.toString(), Utilities.getPathByNumJson(13));


            // p is returned even when it could not be parsed, so both null and non-array text
            // reach the caller.
            return p;
        }
    }

    // Consulta el stock de los productos del almacén del terminal.
    public static class ObtenProducto extends AsyncTask<Void, Void, String> {

        /**
         * Fetches the stock of store idalmacen and writes it to the index-11 file. idalmacen is
         * recomputed from the terminal preference before the request.
         */
        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();

        }


        /**
         * Closes the fragment's static progressBar, which the regularisation handler opened. The
         * call is skipped if no dialog has been created yet.
         */
        protected void onPostExecute(String result) {
            if(progressBar!=null) {
                progressBar.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String p = null;
            JSONArray json_stock = null;

            String token = JSONToken.readAccessTocken();

            // Same parsing as ObtenCabecerasDocusStock, so the same numeric-id requirement on the
            // preference applies.
            String[] datoTerminal = preferences.getString("terminal", "").split(" ");

            idTerminal = Integer.valueOf(datoTerminal[0]);

            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();

            // Overwrites idalmacen only when a terminal id matches the first word; otherwise the
            // previous store id is queried.
            for (int j = 0; j < terminales.size(); j++) {
                if ((terminales.get(j).getId() + "").equals(datoTerminal[0])) {
                    idalmacen = terminales.get(j).getIdAlmacen();
                }
            }
            try {
                // The store id alone selects the stock; the terminal id is not part of this URL.
                p = conexionAPI.get(token, "cloud/stocks?stock_product_stores=" + idalmacen);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_stock = new JSONArray(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ConfiguracionFragment.compruebaYcopia(json_stock.toString(), Utilities.getPathByNumJson(11));


            // Returns the raw reply text, as ObtenCabecerasDocusStock does.
            return p;
        }
    }

    //Envía la regularización del stock
    public static class EnviaRegularizacion extends AsyncTask<Void, Void, String> {
        /**
         * JSON body given at construction and POSTed to cloud/documents/stock. The reply object is
         * written to the index-14 file.
         */
        String json;

        public EnviaRegularizacion(String documento) {
            json=documento;
        }


        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String r = "";
            JSONObject json_respuesta = null;
            String token = JSONToken.readAccessTocken();
            try {
                // Any exception from the POST is printed, and r stays empty.
                r = conexionAPI.post(token, json,"cloud/documents/stock");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A reply that is not a JSON object, including the empty string left by a failed POST,
            // makes the parse throw JSONException. The method then returns "" without writing the
            // file.
            try {
                json_respuesta = new JSONObject(r);
                // Se guarda json para leerlo desde otro sitio.
                ConfiguracionFragment.compruebaYcopia(json_respuesta.toString(), Utilities.getPathByNumJson(14));

                r=json_respuesta.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }catch(Exception e) {

            }

            // If an exception other than JSONException occurs after parsing, r still holds the raw
            // reply text and is returned.
            return r;
        }
    }

    /**
     * Sends a DELETE for stock document num with the given JSON body. It returns the reply
     * re-serialised as a JSON object, or "" when the reply is not an object. Nothing is written to
     * a file.
     */
    public static class EliminarRegularizacion extends AsyncTask<Void, Void, String> {
        String json;
        int num;

        public EliminarRegularizacion(String enviar, int numero) {
            json=enviar;
            num=numero;
        }


        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String r = "";
            JSONObject json_respuesta = null;
            String token = JSONToken.readAccessTocken();
            try {
                // The document number is appended to the path; the body is passed separately.
                r = conexionAPI.delete(token,"cloud/documents/stock/"+num,json);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An empty r from a failed request fails to parse here, giving "".
                json_respuesta = new JSONObject(r);


                r=json_respuesta.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }catch(Exception e) {

            }

            return r;
        }
    }

    // Consulta los proveedores del terminal
    public static class ObtenProveedoresCC extends AsyncTask<Void, Void, String> {


        /**
         * Fetches the provider list for the current terminal. The request is the same as in
         * ObtenProveedores; the central purchasing filter is applied by the callers.
         */
        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();


        }


        /**
         * The Handler is created on the main thread, where onPostExecute runs. After two seconds
         * it closes the static progressBar and shows dialog2. By then the calling method has built
         * dialog2 and returned, so the dialog shown is the one built for this fetch.
         */
        protected void onPostExecute(String result) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressBar!=null) {
                        progressBar.dismiss();
                    }

                    // dialog2 is shown even when doInBackground returned "" after a failed
                    // request. The picker then lists whatever the provider file already held.
                    dialog2.show();
                }
            }, 2000);
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String p = null;
            JSONArray json_proveedor = null;

            String token = JSONToken.readAccessTocken();


            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idTe = 1;
            for (int j = 0; j < terminales.size(); j++) {
                if (terminales.get(j).toString().equals(terminal)) {
                    idTe = terminales.get(j).getId();
                }
            }
            try {
                // Returns all providers for the terminal; the URL carries no central purchasing
                // filter.
                p = conexionAPI.get(token, "cloud/providers?terminal=" + idTe);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Both a JSONException and any other failure, such as a null p, leave
                // json_proveedor null.
                json_proveedor = new JSONArray(p);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed request or a reply that is not a list is reported to the user and returns "".
            // In that case the provider file is not rewritten.
            if (json_proveedor == null) {
                // doInBackground runs off the main thread, so the Toast is posted to the main
                // looper. It uses the static ctx, which must still be set.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, "Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.", Toast.LENGTH_LONG).show());
                return "";
            }
            // Se guarda json para leerlo desde otro sitio.
            ConfiguracionFragment.compruebaYcopia(json_proveedor.toString(), Utilities.getPathByNumJson(3));

            return json_proveedor.toString();
        }
    }

    // Consulta proveedores
    public static class ObtenProveedores extends AsyncTask<Void, Void, String> {

        /**
         * Same request, file and delayed display as ObtenProveedoresCC. Its callers, pedidoNormal
         * and consultarPedido, keep the providers not flagged as central purchasing.
         */
        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();
        }


        /**
         * Two seconds after completion it closes the static progressBar and shows the dialog2 that
         * the caller built after get() returned.
         */
        protected void onPostExecute(String result) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressBar!=null) {
                        progressBar.dismiss();
                    }

                    // Shown even after a failed fetch; the caller built the picker from the file's
                    // earlier content in that case.
                    dialog2.show();
                }
            }, 2000);
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String p = null;
            JSONArray json_proveedor = null;

            String token = JSONToken.readAccessTocken();


            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idTe = 1;
            for (int j = 0; j < terminales.size(); j++) {
                if (terminales.get(j).toString().equals(terminal)) {
                    idTe = terminales.get(j).getId();
                }
            }
            try {
                p = conexionAPI.get(token, "cloud/providers?terminal=" + idTe);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_proveedor = new JSONArray(p);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure the Toast is posted and "" is returned, so compruebaYcopia is skipped and
            // the provider file keeps its earlier content.
            if (json_proveedor == null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, "Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.", Toast.LENGTH_LONG).show());
                return "";
            }
            // Se guarda json para leerlo desde otro sitio.
            ConfiguracionFragment.compruebaYcopia(json_proveedor.toString(), Utilities.getPathByNumJson(3));

            return json_proveedor.toString();
        }
    }

    // Devuelve las cabeceras de los pedidos a la central de compras del proveedor para el terminal seleccionado.
    public static class ObtenCabeceraPedidosCC extends AsyncTask<Void, Void, String> {
        /**
         * Fetches central purchasing order headers for the terminal and ItemFragment.idProveedor.
         * It shows its own progress dialog, held in this field, which hides the fragment's static
         * one.
         */
        ProgressDialog progressBar;

        protected void onPreExecute() {
            // para el progress bar
            super.onPreExecute();

            // Created in onPreExecute on the calling main thread, before the caller blocks in
            // get().
            progressBar = new ProgressDialog(ctx);
            progressBar.setMessage("Cargando pedidos...");
            progressBar.show();
        }

        protected void onPostExecute(String result) {

            // Closes only this task's dialog, after the caller's click handler has returned.
            progressBar.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            String p = null;
            JSONArray json_cabeceras = null;

            String token = JSONToken.readAccessTocken();

            ArrayList<Terminal> terminales = JSONTerminales.readTerminales();
            String terminal = preferences.getString("terminal", "");
            int idTe = 1;
            for (int j = 0; j < terminales.size(); j++) {
                if (terminales.get(j).toString().equals(terminal)) {
                    idTe = terminales.get(j).getId();
                }
            }
            try {
                // Differs from ObtenCabeceraPedidos only in the central path segment of the URL.
                p = conexionAPI.get(token, "cloud/central/documents/purchase?terminal=" + idTe+"&proveedor="+ItemFragment.idProveedor);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                json_cabeceras = new JSONArray(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed request or a non-array reply returns null without touching the header file.
            if (json_cabeceras == null) {
                return null;
            }
            // Writes the same index-5 file as ObtenCabeceraPedidos, so the two header fetches
            // replace each other's content.
            ConfiguracionFragment.compruebaYcopia(json_cabeceras.toString(), Utilities.getPathByNumJson(5));

            return json_cabeceras.toString();
        }
    }
}
