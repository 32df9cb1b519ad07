/*
 * Lists stock documents and lets the user create, open, delete, share or mail them. The
 * "tipo_conexion" preference picks one of two modes. In local mode the rows are the documents
 * stored through JSONListas. In API mode each row is a purchase order fetched for the chosen
 * supplier, and the main action opens that order. setUI reads preferences, may refresh order
 * headers, builds nombre_listas, binds it to the RecyclerView and then calls listeners to wire the
 * buttons. The static fields are shared with the nested AsyncTask classes and with other screens,
 * so ctx and preferences must be set before any task runs.
 */
package com.example.glopstock.ui.listas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.JavaMail;
import com.example.glopstock.Main2Activity;
import com.example.glopstock.R;
import com.example.glopstock.Utilities;
import com.example.glopstock.json.JSONListas;
import com.example.glopstock.json.JSONPedidos;
import com.example.glopstock.json.JSONProveedores;
import com.example.glopstock.json.JSONTerminales;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Articulo;
import com.example.glopstock.models.Lista;
import com.example.glopstock.models.Pedido;
import com.example.glopstock.models.Proveedor;
import com.example.glopstock.models.Terminal;
import com.example.glopstock.ui.ListAdapter;
import com.example.glopstock.ui.configuracion.ConfiguracionFragment;
import com.example.glopstock.ui.home.HomeFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Clase ListasFragment
 * Fragment correspondiente al ListHome, donde se puede seleccionar el proveedor, ver las listas existentes y crear nuevas
 */
public class ListasFragment extends Fragment implements ListAdapter.OnItemClickListener {

    /**
     * RecyclerView that shows nombre_listas through adapter, one row per document or order.
     */
    private RecyclerView listView;
    /**
     * Rows on screen. In local mode these are the stored documents; in API mode there is one Lista
     * per order, named "number creation-date". The delete handlers replace it by reference, and
     * the new-document handler assigns it too.
     */
    public static ArrayList<Lista> nombre_listas;
    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;
    private static ImageView lupa;
    /**
     * Static so the static AsyncTask classes can read the "terminal" entry. setUI assigns it
     * before any task is started from this screen.
     */
    private static SharedPreferences preferences;
    /**
     * Separator placed between code and quantity in each exported line. It comes from the
     * "separador" preference, with ";" as the default.
     */
    private String separador;
    /**
     * Name and extension of the export file written by crearFichero, read from preferences in
     * setUI. The defaults are "inventario" and ".txt".
     */
    public static String extension, nombreFichero;
    private FloatingActionButton fabNuevoDoc,btCompartir, btModificar, btEliminar, btEnviar;
    /**
     * Filter field. Each change narrows the rows the adapter shows without changing nombre_listas
     * itself.
     */
    public static EditText etFiltro;
    private static ImageView btReset;
    private TextView tvCabecera;
    private TextView tvDistribuidor;
    /**
     * Header checkbox that selects or clears every row of nombre_listas at once.
     */
    public static CheckBox cbTodos;
    /**
     * Holds "API" or "local", copied from the "tipo_conexion" preference each time setUI runs.
     */
    public static String conexion;
    /**
     * Orders from the remote service, sorted ascending by number in setUI. They are reloaded only
     * when returning from an order; otherwise the previous contents are reused.
     */
    public static ArrayList<Pedido> pedidos = new ArrayList<>();
    /**
     * Order number put into the URL by ObtenerPedidos and ObtenerPedidosCC. btModificar sets it
     * from the selected row's name.
     */
    public static int numPed = 0;
    private View v;
    /**
     * Static context that the AsyncTasks use to build their ProgressDialog. onCreateView sets it
     * before setUI can start a task.
     */
    public static Context ctx;

    /**
     * Inflado de la vista correspondiente al Fragment
     * @param inflater -- Inflater de la vista correspondiente
     * @param container -- ViewGroup de la vista correspondiente
     * @param savedInstanceState -- Bundle respondiente de la actividad padre
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Assigned before setUI because setUI may start a header task whose onPreExecute needs
        // this context.
        ctx = getContext();

        // Closes the navigation drawer so the list is visible as soon as the screen opens.
        Main2Activity.navigationView.getMenu().close();
        Main2Activity.drawer.closeDrawer(Gravity.LEFT);

        setUI();
        return v;
    }

    /**
     * Método para inicializar la UI y las variables correspondientes
     */
    private void setUI() {
        // Same preferences file that sendMail opens, so both read the same "correo" and connection
        // settings.
        preferences = getContext().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);


        listView = (RecyclerView) v.findViewById(R.id.listView);
        btEnviar = (FloatingActionButton) v.findViewById(R.id.btEnviar);
        etFiltro = (EditText) v.findViewById(R.id.etFiltro);
        btReset = (ImageView) v.findViewById(R.id.btReset);
        View lnFiltro = v.findViewById(R.id.lnFiltro);
        lnFiltro.setBackgroundColor(getResources().getColor(R.color.purple_200));
        lupa = (ImageView) v.findViewById(R.id.imageView3);
        btCompartir = v.findViewById(R.id.btCompartir);
        btModificar = v.findViewById(R.id.btModificar);
        btEliminar = (FloatingActionButton) v.findViewById(R.id.btEliminar);
        fabNuevoDoc = (FloatingActionButton) v.findViewById(R.id.fabNuevoDocumento);
        cbTodos = (CheckBox) v.findViewById(R.id.cbTodos);
        tvCabecera = (TextView) v.findViewById(R.id.textView16);
        tvDistribuidor = (TextView) v.findViewById(R.id.textView26);


        // Runs only once per return from an order screen, because the flag is cleared first. The
        // central-purchasing flag picks which header endpoint to call. get() blocks until
        // doInBackground ends, so pedidos is then read back from the stored file rather than from
        // resp. If the task fails, the exception is printed and pedidos keeps its previous
        // contents.
        if (ItemFragment.vieneDePedido) {
            ItemFragment.vieneDePedido = false;
            try {
                String resp;
                if(!ItemFragment.esCentralCompras) {
                    resp = new ObtenCabeceraPedidos().execute().get();
                }else{
                    resp = new ObtenCabeceraPedidosCC().execute().get();
                }
                pedidos = JSONPedidos.readPedido();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A null result means there is nothing stored, and the list starts empty. In API mode the
        // stored documents are ignored and the list is filled from pedidos further down.
        if (JSONListas.readListasJSON() != null) {
            if (preferences.getString("tipo_conexion", "local").equals("local")) {
                nombre_listas = JSONListas.readListasJSON();
            } else {// API
                nombre_listas = new ArrayList<>();
            }
        } else {
            nombre_listas = new ArrayList<>();
        }

        // Copies the orders to an array, sorts them ascending by number and refills the same
        // pedidos list, so anyone holding that reference sees the new order. For example, numbers
        // 7, 3, 5 become 3, 5, 7. Equal numbers compare as 0 and keep their relative order,
        // because Arrays.sort on objects is stable.
        Pedido[] pPedidos = new Pedido[pedidos.size()];
        pPedidos = pedidos.toArray(pPedidos);
        Arrays.sort(pPedidos, new Comparator<Pedido>() {
            @Override
            public int compare(Pedido o1, Pedido o2) {
                if (o1.getNumero() > o2.getNumero()) {
                    return 1;
                } else if (o1.getNumero() < o2.getNumero()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        List<Pedido> listaPedidos = Arrays.asList(pPedidos);
        pedidos.clear();
        pedidos.addAll(listaPedidos);

        // API mode hides the action bar and shows a header with the chosen supplier's name. It
        // then turns each sorted order into a row.
        if (preferences.getString("tipo_conexion", "local").equals("API")) {
            conexion = "API";
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            tvCabecera.setText("Comprobación de documentos");
            tvDistribuidor.setText(ItemFragment.distribuidor);
            tvCabecera.setBackgroundColor(getResources().getColor(R.color.teal_200));
            tvDistribuidor.setBackgroundColor(getResources().getColor(R.color.teal_200));
            tvCabecera.setTextColor(Color.WHITE);
            tvDistribuidor.setTextColor(Color.WHITE);
            for (int i = 0; i < pedidos.size(); i++) {
                Lista l = new Lista();
                // The row name starts with the order number followed by a space. btModificar
                // relies on that layout, because it takes the text before the first space as the
                // number. For example, order 12 with creation text D becomes "12 D".
                l.setNombre(pedidos.get(i).getNumero() + " " + pedidos.get(i).getFecha_creacion());
                nombre_listas.add(l);
            }
            adapter = new ListAdapter(nombre_listas, this);
            // Hides every local-only control. Only btModificar is left to open an order, plus the
            // filter row with its reset button.
            btEnviar.setVisibility(View.GONE);
            btCompartir.setVisibility(View.GONE);
            btEliminar.setVisibility(View.GONE);
            cbTodos.setVisibility(View.GONE);
            TextView text_View = v.findViewById(R.id.text_View);
            text_View.setVisibility(View.GONE);
            fabNuevoDoc.setVisibility(View.GONE);
        } else {
            TextView tvNumPedido = v.findViewById(R.id.textView29);
            btReset.setVisibility(View.GONE);
            btEnviar.setVisibility(View.GONE);
            tvNumPedido.setVisibility(View.GONE);
            TextView textView28 = v.findViewById(R.id.textView28);
            textView28.setVisibility(View.GONE);
            conexion = "local";
            v.findViewById(R.id.lnFiltro).setVisibility(View.GONE);
            v.findViewById(R.id.textView26).setVisibility(View.GONE);
            adapter = new ListAdapter(nombre_listas, this);
        }


        LinearLayout linearLayout = v.findViewById(R.id.linearLayout);
        // Keeps the action buttons in that row right-aligned and vertically centred.
        linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Fixed size lets the RecyclerView skip a relayout of itself when only its items change.
        listView.setHasFixedSize(true);
        RecyclerView.ItemDecoration dividerItemdecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        listView.addItemDecoration(dividerItemdecoration);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        // Read here, after the adapter is set, and used later by crearFichero when building the
        // export file.
        separador = preferences.getString("separador", ";");
        extension = preferences.getString("extension", ".txt");
        nombreFichero = preferences.getString("nombre", "inventario");

        // Runs last because the listeners capture the views and adapter assigned above.
        listeners();
    }

    /**
     * Método que pone los listeners a los diferentes botones que encontramos en la pantalla.
     */
    private void listeners() {
        // Creates a new document. In local mode it asks for a name; in API mode it asks for a
        // supplier and loads that supplier's order template.
        fabNuevoDoc.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para crear un nuevo documento.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Local copy of the stored documents that hides the static field. The new document
                // is appended to this copy, which is then assigned to the static field. That way
                // ItemFragment gets index size minus one, the new entry.
                final ArrayList<Lista> nombre_listas = JSONListas.readListasJSON();
                final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getResources().getString(R.string.nombre_lista));
                final EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // Default name is the documento string plus the stored count plus one; with 3
                // stored documents it ends in " 4". selectAll lets the first keystroke replace it.
                input.setText(getResources().getString(R.string.documento) + " " + (JSONListas.readListasJSON().size() + 1));
                input.selectAll();
                input.setGravity(Gravity.CENTER);
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // In API mode the name dialog is never shown, so the keyboard is not forced and
                // the new document keeps this default name.
                if (!preferences.getString("tipo_conexion", "local").equals("API")) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                alert.setCancelable(false);
                alert.setView(input);
                // The API path first checks for an active, connected network and only then
                // contacts the service.
                if (preferences.getString("tipo_conexion", "local").equals("API")) {
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {

                        String resp = null;
                        try {
                            // get() blocks until the supplier list has been fetched. The list is
                            // then read back through JSONProveedores rather than from resp.
                            resp = new HomeFragment.ObtenProveedores().execute().get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ArrayList<Proveedor> proveedors2 = JSONProveedores.readProveedores();
                        // Main2Activity.proveedors keeps the full, unfiltered list. proveedors2
                        // backs the adapter and is filtered in place.
                        Main2Activity.proveedors = new ArrayList<>();
                        Main2Activity.proveedors.addAll(proveedors2);

                        final Dialog dialog2 = new Dialog(getContext());
                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog2.setCancelable(true);
                        dialog2.setContentView(R.layout.layout_show_proveedores);

                        ListView lista = (ListView) dialog2.findViewById(R.id.lvproveedores);
                        EditText etFiltro = (EditText) dialog2.findViewById(R.id.etFiltroProv);
                        FloatingActionButton floatingActionButton = dialog2.findViewById(R.id.btAceptar);

                        final ArrayAdapter<Proveedor> adapter = new ArrayAdapter<Proveedor>(getContext(), R.layout.list_item, proveedors2);
                        lista.setAdapter(adapter);
                        // One-element arrays let the anonymous listeners change the selection,
                        // since captured locals must be effectively final. vAnt holds the last
                        // highlighted row so it can be set back to white.
                        final View[] vAnt = {null};
                        // Starts at 0, so pressing accept without tapping a row picks the first
                        // supplier in the current list. The index refers to positions in the
                        // filtered proveedors2, not in the full list.
                        final int[] seleccionado = new int[1];
                        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                if (vAnt[0] != null) {
                                    vAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                                }
                                view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                                vAnt[0] = view;
                                seleccionado[0] = i;
                            }
                        });
                        etFiltro.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Restores the full list on each change, then keeps the suppliers
                                // whose name contains the typed text, ignoring case. For example,
                                // "ab" keeps "Cabo". Empty text shows everything again.
                                ArrayList<Proveedor> lista_aux = new ArrayList<>();
                                proveedors2.clear();
                                proveedors2.addAll(Main2Activity.proveedors);
                                if (!charSequence.toString().isEmpty()) {
                                    for (int u = 0; u < proveedors2.size(); u++) {
                                        if (proveedors2.get(u).getNombre().toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                                            lista_aux.add(proveedors2.get(u));
                                        }
                                    }
                                    proveedors2.clear();
                                    proveedors2.addAll(lista_aux);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    proveedors2.clear();
                                    proveedors2.addAll(Main2Activity.proveedors);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });

                        floatingActionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // These supplier id and name values are read by
                                // HomeFragment.ObtenProveedor and by the header tasks. That is why
                                // they are set before the blocking fetch that follows.
                                ItemFragment.idProveedor = proveedors2.get(seleccionado[0]).getId();
                                ItemFragment.distribuidor = proveedors2.get(seleccionado[0]).getNombre();

                                String resp = null;
                                try {
                                    resp = new HomeFragment.ObtenProveedor().execute().get();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The supplier's order template becomes the product set for the
                                // new document.
                                ItemFragment.productos = JSONProveedores.readProveedor().getPlantillaPedidos();
                                Lista lista = new Lista(input.getText().toString());
                                nombre_listas.add(lista);
                                ListasFragment.nombre_listas = nombre_listas;
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                // Opens the editor for the new entry with add rather than replace,
                                // so this fragment stays underneath. The supplier dialog is
                                // dismissed first.
                                ItemFragment itemFragment = new ItemFragment(nombre_listas.size() - 1);
                                dialog2.dismiss();
                                Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, itemFragment).commit();
                            }
                        });

                        dialog2.show();
                    } else {//NO HAY CONEXION, SE PIDE QUE REVISE LA CONEXION Y SALIMOS
                        AlertDialog.Builder alertConexion = new AlertDialog.Builder(getContext());
                        alertConexion.setMessage("Error en la conexión. Revise su conexión a internet.")
                                .setPositiveButton("Aceptar", null);
                        alertConexion.create().show();
                    }

                } else {

                    alert.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Blank or whitespace-only names are rejected with an error dialog. A
                            // name that passes is stored exactly as typed, without trimming.
                            if (input.getText().toString().trim().length() != 0) {
                                Lista lista = new Lista(input.getText().toString());
                                nombre_listas.add(lista);
                                ListasFragment.nombre_listas = nombre_listas;
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                ItemFragment itemFragment = new ItemFragment(nombre_listas.size() - 1);
                                Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, itemFragment).commit();
                            } else {
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                alert.setTitle("Error");
                                alert.setMessage(getResources().getString(R.string.revisar_campos2))
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                alert.show();
                            }
                        }

                    });
                    alert.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Hides the keyboard before cancelling; the soft input was forced open
                            // for this dialog.
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });
                    alert.show();

                }
            }
        });


        // Sets or clears the flag on every row in nombre_listas, including rows hidden by the
        // filter. setData then refreshes the adapter.
        cbTodos.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el checkbox principal, para marcar o desmarcar todos los elementos de la lista.
             * @param view -- checkbox
             */
            @Override
            public void onClick(View view) {
                if (cbTodos.isChecked()) {
                    for (int i = 0; i < nombre_listas.size(); i++) {
                        nombre_listas.get(i).setSeleccionado(true);
                    }
                } else {
                    for (int i = 0; i < nombre_listas.size(); i++) {
                        nombre_listas.get(i).setSeleccionado(false);
                    }
                }
                adapter.setData(nombre_listas);
            }
        });

        btEliminar.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para borrar los documentos seleccionados.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Splits the rows in two: aux keeps the unselected ones to be stored, and
                // seleccionados lists the ones to delete.
                final ArrayList<Lista> aux = new ArrayList<>();
                ArrayList<Lista> seleccionados = new ArrayList<>();
                for (int i = 0; i < nombre_listas.size(); i++) {
                    if (!nombre_listas.get(i).isSeleccionado()) {
                        aux.add(nombre_listas.get(i));
                    } else {
                        seleccionados.add(nombre_listas.get(i));
                    }
                }
                // Joins the selected names with " -- " for the confirmation text. A, B and C give
                // "A -- B -- C", with no separator after the last one.
                String cadena = "";
                if (!seleccionados.isEmpty()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Borrado");
                    for (int i = 0; i < seleccionados.size(); i++) {
                        if (i == seleccionados.size() - 1) {
                            cadena += seleccionados.get(i).getNombre();
                        } else {
                            cadena += seleccionados.get(i).getNombre() + " -- ";
                        }
                    }
                    alert.setMessage(getResources().getString(R.string.borrar_docs) + "\n" + cadena)
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // On confirmation, the remaining documents are written to
                                    // storage first. nombre_listas then points at them and the
                                    // RecyclerView is asked to redraw. Cancelling leaves both
                                    // storage and selection untouched.
                                    JSONListas.writeListasJSON(aux);
                                    nombre_listas = aux;
                                    adapter.getData();
                                    listView.getAdapter().notifyDataSetChanged();
                                    dialogInterface.dismiss();
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                    alert.show();
                } else {
                    // Shown when nothing is selected, so nothing is deleted.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Error");
                    alert.setMessage(getResources().getString(R.string.select_doc))
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    alert.show();
                }
            }
        });

        btModificar.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para modificar un documento seleccionado.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Opens exactly one selected row: more than one gives an error, and none gives the
                // select-document error.
                ArrayList<Lista> listaMod = new ArrayList<>();
                for (int i = 0; i < nombre_listas.size(); i++) {
                    if (nombre_listas.get(i).isSeleccionado()) {
                        listaMod.add(nombre_listas.get(i));
                    }
                }
                if (listaMod.size() > 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Error");
                    alert.setMessage(getResources().getString(R.string.mas_de_un_doc))
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    alert.show();
                } else {

                    if (!listaMod.isEmpty()) {
                        if (preferences.getString("tipo_conexion", "local").equals("API")) {
                            // Parses the order number from the text before the first space, so "12
                            // D" gives 12. A name without a leading integer makes Integer.valueOf
                            // throw NumberFormatException.
                            numPed = Integer.valueOf(listaMod.get(0).getNombre().split(" ")[0]);

                            // Finds the id of the terminal whose toString equals the "terminal"
                            // preference. If several match, the last one wins; if none match, the
                            // id stays 0.
                            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
                            String term = preferences.getString("terminal", "");
                            int idTerminal = 0;
                            for (int x = 0; x < terminals.size(); x++) {
                                if (terminals.get(x).toString().equals(term)) {
                                    idTerminal = terminals.get(x).getId();
                                }
                            }

                            // Loads the lines of that order for that terminal into ItemFragment.
                            // The flags are set before the fragment is created so it can read
                            // them.
                            ItemFragment.lineas_pedidos = JSONPedidos.readPedido(numPed, idTerminal).getLin_ped();
                            ItemFragment.pedidoConNumero = true;
                            ItemFragment itemFragment = new ItemFragment();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, itemFragment).commit();
                        } else {
                            // The articles come from the selected list, and posi points the
                            // save at it.
                            ItemFragment.posi = nombre_listas.indexOf(listaMod.get(0));
                            // Index posi is taken from nombre_listas but used against a fresh read
                            // of storage. This lines up because in local mode nombre_listas was
                            // loaded from the same stored list.
                            ArrayList<Articulo> articulos = JSONListas.readListasJSON().get(ItemFragment.posi).getArticulos();
                            ItemFragment.articulos = articulos;
                            ItemFragment fragment = new ItemFragment();
                            Main2Activity.manager.beginTransaction().add(R.id.nav_host_fragment, fragment).commit();
                        }
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Error");
                        alert.setMessage(getResources().getString(R.string.select_doc))
                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        alert.show();
                    }
                }
            }
        });

        btCompartir.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para compartir un documento seleccionado.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Same split as delete: aux holds the rows to keep if the user later agrees to
                // remove the shared ones.
                final ArrayList<Lista> aux = new ArrayList<>();
                ArrayList<Lista> seleccionados = new ArrayList<>();
                for (int i = 0; i < nombre_listas.size(); i++) {
                    if (!nombre_listas.get(i).isSeleccionado()) {
                        aux.add(nombre_listas.get(i));

                    } else {
                        seleccionados.add(nombre_listas.get(i));
                    }
                }
                String cadena = "";
                // crearFichero returns null when nothing is selected, which leads to the error
                // branch. If the file does not exist afterwards, nothing is shown.
                File file = crearFichero();
                if (file != null) {
                    if (file.exists()) {
                        try {
                            // The authority must match a FileProvider declared by the app. A path
                            // outside its configured roots makes getUriForFile throw, and the
                            // catch below prints that error.
                            Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.example.glopstock.provider", file);

                            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                            // MIME type follows the extension preference: ".txt" gives "text/txt",
                            // and anything else gives "text/csv".
                            if (preferences.getString("extension", ".txt").equals(".txt")) {
                                intentShareFile.setType("text/txt");
                            } else {
                                intentShareFile.setType("text/csv");
                            }
                            intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);

                            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Context c = getContext();
                            // Grants access on the URI to every package that can handle this send
                            // intent, not only the one the user ends up choosing.
                            List<ResolveInfo> resInfoList = c.getPackageManager().queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                c.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            // startActivity returns at once, so the delete prompt appears without
                            // waiting for the share to finish.
                            startActivity(intentShareFile);

                            if (!seleccionados.isEmpty()) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setTitle("Borrado");
                                for (int i = 0; i < seleccionados.size(); i++) {
                                    if (i == seleccionados.size() - 1) {
                                        cadena += seleccionados.get(i).getNombre();
                                    } else {
                                        cadena += seleccionados.get(i).getNombre() + " -- ";
                                    }
                                }
                                alert.setMessage(getResources().getString(R.string.borrar_docs_enviados) + "\n" + cadena)
                                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                JSONListas.writeListasJSON(aux);
                                                nombre_listas = aux;
                                                adapter.getData();
                                                listView.getAdapter().notifyDataSetChanged();
                                                dialogInterface.dismiss();
                                                dialogInterface.cancel();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });

                                alert.show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Error");
                    alert.setMessage(getResources().getString(R.string.seleccion_fichero))
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    alert.show();
                }
            }
        });
        btEnviar.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para enviar un documento seleccionado por email.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Same split as share; the unselected rows are kept if the sent documents are
                // removed.
                final ArrayList<Lista> aux = new ArrayList<>();
                ArrayList<Lista> seleccionados = new ArrayList<>();
                for (int i = 0; i < nombre_listas.size(); i++) {
                    if (!nombre_listas.get(i).isSeleccionado()) {
                        aux.add(nombre_listas.get(i));

                    } else {
                        seleccionados.add(nombre_listas.get(i));
                    }
                }
                String cadena = "";
                // The export file is written before the address check, so it is rewritten even
                // when the address is rejected.
                File file = crearFichero();
                if (file != null) {
                    // Validates the stored address; an empty or missing "correo" fails the check
                    // and shows the review-address error.
                    if (validarEmail(preferences.getString("correo", ""))) {
                        // sendMail only starts the mailing. The delete prompt that follows does
                        // not wait for it to succeed.
                        sendMail();
                        if (!seleccionados.isEmpty()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle("Borrado");
                            for (int i = 0; i < seleccionados.size(); i++) {
                                if (i == seleccionados.size() - 1) {
                                    cadena += seleccionados.get(i).getNombre();
                                } else {
                                    cadena += seleccionados.get(i).getNombre() + " -- ";
                                }
                            }
                            alert.setMessage(getResources().getString(R.string.borrar_docs_enviados) + "\n" + cadena)
                                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            JSONListas.writeListasJSON(aux);
                                            nombre_listas = aux;
                                            adapter.getData();
                                            listView.getAdapter().notifyDataSetChanged();
                                            dialogInterface.dismiss();
                                            dialogInterface.cancel();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });

                            alert.show();
                        }
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Error");
                        alert.setMessage(getResources().getString(R.string.revisar_correo))
                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        alert.show();
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Error");
                    alert.setMessage(getResources().getString(R.string.seleccion_fichero))
                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    alert.show();
                }

            }
        });

        btReset.setOnClickListener(new View.OnClickListener() {
            /**
             * Método que gobierna el comportamiento del botón para resetear el filtrado del campo de búsqueda.
             * @param view -- botón
             */
            @Override
            public void onClick(View view) {
                // Clearing the text already fires the filter with "", which matches every row.
                // setData then sets the full list explicitly, and any exception it throws is
                // ignored.
                etFiltro.setText("");
                try {
                    adapter.setData(nombre_listas);
                }catch (Exception e){

                }
            }
        });

        etFiltro.addTextChangedListener(new TextWatcher() {

            /**
             * Método que gobierna y actualiza los datos del recyclerview mientras se escribe en el edittext del filtro
             * @param charSequence -- edittext
             * @param i -- parámetro sin uso
             * @param i1 -- parámetro sin uso
             * @param i2 -- parámetro sin uso
             */
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the rows whose name contains the typed text, ignoring case; an empty
                // string matches all. Only the adapter gets the filtered list, so nombre_listas
                // and its selection flags stay whole.
                ArrayList<Lista> auxLista = new ArrayList<>();
                for (int j = 0; j < nombre_listas.size(); j++) {
                    if (nombre_listas.get(j).getNombre().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        auxLista.add(nombre_listas.get(j));
                    }
                }
                adapter.setData(auxLista);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Metodo encargado de enviar el fichero generado en local mediante un email, usando la clase JavaMail
     */
    private void sendMail() {
        // Reads the address from the same "shared_prefs" file and starts JavaMail with it through
        // execute().
        SharedPreferences p = getContext().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        JavaMail j = new JavaMail(getContext(), p.getString("correo", ""), "ComprasGlop");
        j.execute();
    }

    /**
     * Método que valida si el email es correcto
     * @param email -- String con la dirección de correo electrónico completa a comprobar
     * @return Devuelve un booleano true si la comprobación es correcta, false en caso contrario
     */
    private boolean validarEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }


    /**
     * Método que crea un fichero en la ruta especificada con los artículos de los documentos seleccionados por pantalla
     * @return Devuelve un fichero que puede ser null si no se selecciona ningún documento o, si no es null, tendrá los elementos de la lista
     */
    private File crearFichero() {
        // Path is SDcardPathInventario plus name plus extension; with the defaults the file name
        // is "inventario.txt". FileWriter without append empties any earlier file at that path.
        File pathFichero = new File(Utilities.SDcardPathInventario + nombreFichero + extension);
        // Only rows flagged as selected are exported, in list order. If none are selected, null is
        // returned and nothing is written.
        ArrayList<Lista> seleccionados = new ArrayList<>();
        for (int i = 0; i < nombre_listas.size(); i++) {
            if (nombre_listas.get(i).isSeleccionado()) {
                seleccionados.add(nombre_listas.get(i));
            }
        }
        if (seleccionados.isEmpty()) {
            return null;
        } else {
            try (FileWriter fw = new FileWriter(pathFichero)) {
                String cadena = "";
                int i = 0;
                // Builds one line per article of every selected document, each as code, separator
                // and quantity. Code 1001 with quantity 5 and ";" gives "1001;5\n". There is no
                // header line and no break between documents.
                while (i < seleccionados.size()) {
                    for (int j = 0; j < seleccionados.get(i).getArticulos().size(); j++) {
                        cadena = cadena + seleccionados.get(i).getArticulos().get(j).getCod() +
                                separador + seleccionados.get(i).getArticulos().get(j).getCant() + "\n";
                    }
                    i++;
                }
                // The text is written only when there is content; the writer is closed either way.
                // With no articles the path is still returned, and the file there is left empty.
                if (cadena.length() != 0) {
                    fw.write(cadena);
                    fw.flush();
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pathFichero;
    }

    /**
     * Pulsar un elemento del recyclerview no realiza ninguna acción
     * @param cabecera
     */
    @Override
    public void onItemClick(String cabecera) {

    }

    // AsyncTask para obtener un pedido
    public static class ObtenerPedidos extends AsyncTask<Void, Void, String> {
        ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the calling thread in onPreExecute, using the static context set by
            // onCreateView.
            progressBar = new ProgressDialog(ListasFragment.ctx);
            progressBar.setMessage("Cargando pedido...");
            progressBar.show();
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI connector = new ConexionAPI();
            String response = null;
            JSONArray respArray = null;
            // Access token read from local storage; the request below sends it.
            String access_tocken = JSONToken.readAccessTocken();

            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            // Same terminal lookup as btModificar: the last terminal whose text equals the
            // preference wins, and the id falls back to 0.
            int idTerminal = 0;
            for (int x = 0; x < terminals.size(); x++) {
                if (terminals.get(x).toString().equals(term)) {
                    idTerminal = terminals.get(x).getId();
                }
            }

            try {
                // Path carries the order number; the terminal goes in an upper-case TERMINAL query
                // parameter. An IOException leaves response null.
                response = connector.get(access_tocken, "cloud/documents/purchase/" + numPed + "?TERMINAL=" + idTerminal);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // If the request failed, response is null and respArray stays null, so nothing is
                // stored and null is returned.
                respArray = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (respArray == null) {
                return null;
            }
            // Stores the raw JSON text at the path for slot 5. All four tasks write to that same
            // slot, so each result replaces the previous one.
            ConfiguracionFragment.compruebaYcopia(respArray.toString(), Utilities.getPathByNumJson(5));

            return respArray.toString();
        }
    }

    // AsyncTask para obtener un pedido de central de compras
    public static class ObtenerPedidosCC extends AsyncTask<Void, Void, String> {
        ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs ctx set, like every task here, because the dialog is created before the
            // request starts.
            progressBar = new ProgressDialog(ListasFragment.ctx);
            progressBar.setMessage("Cargando pedido...");
            progressBar.show();
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI connector = new ConexionAPI();
            String response = null;
            JSONArray respArray = null;
            String access_tocken = JSONToken.readAccessTocken();

            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            // Falls back to terminal 0 when no terminal matches the preference, as in
            // ObtenerPedidos.
            int idTerminal = 0;
            for (int x = 0; x < terminals.size(); x++) {
                if (terminals.get(x).toString().equals(term)) {
                    idTerminal = terminals.get(x).getId();
                }
            }

            try {
                // Same order number and TERMINAL parameter as the standard task, sent to the
                // central path.
                response = connector.get(access_tocken, "cloud/central/documents/purchase/" + numPed + "?TERMINAL=" + idTerminal);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                respArray = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed request or unparseable text leaves respArray null. The task then returns
            // null and stores nothing.
            if (respArray == null) {
                return null;
            }
            ConfiguracionFragment.compruebaYcopia(respArray.toString(), Utilities.getPathByNumJson(5));

            return respArray.toString();
        }
    }

    // AsyncTask para obtener cabecera de pedido
    public static class ObtenCabeceraPedidos extends AsyncTask<Void, Void, String> {
        ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(ListasFragment.ctx);
            progressBar.setMessage("Cargando pedidos...");
            progressBar.show();
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI connector = new ConexionAPI();
            String response = null;
            JSONArray respArray = null;
            String access_tocken = JSONToken.readAccessTocken();

            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            // This lookup falls back to terminal 1, not 0 as in the single-order tasks.
            int idTerminal = 1;
            for (int x = 0; x < terminals.size(); x++) {
                if (terminals.get(x).toString().equals(term)) {
                    idTerminal = terminals.get(x).getId();
                }
            }
            try {
                // Unlike the single-order tasks, the query parameters are lower-case "terminal"
                // and "proveedor".
                response = connector.get(access_tocken, "cloud/documents/purchase?terminal=" + idTerminal + "&proveedor=" + ItemFragment.idProveedor);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                respArray = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (respArray == null) {
                return null;
            }
            // Overwrites the same slot 5 file that setUI reads back through JSONPedidos.readPedido
            // after get() returns.
            ConfiguracionFragment.compruebaYcopia(respArray.toString(), Utilities.getPathByNumJson(5));

            return respArray.toString();
        }
    }

    // AsyncTask para obtener cabecera de pedido
    public static class ObtenCabeceraPedidosCC extends AsyncTask<Void, Void, String> {
        ProgressDialog progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(ListasFragment.ctx);
            progressBar.setMessage("Cargando pedidos...");
            progressBar.show();
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI connector = new ConexionAPI();
            String response = null;
            JSONArray respArray = null;
            String access_tocken = JSONToken.readAccessTocken();

            ArrayList<Terminal> terminals = JSONTerminales.readTerminales();
            String term = preferences.getString("terminal", "");
            // Falls back to terminal 1 when nothing matches, like the standard header task.
            int idTerminal = 1;
            for (int x = 0; x < terminals.size(); x++) {
                if (terminals.get(x).toString().equals(term)) {
                    idTerminal = terminals.get(x).getId();
                }
            }
            try {
                // Same terminal and supplier query as the standard header task, sent to the
                // central path.
                response = connector.get(access_tocken, "cloud/central/documents/purchase?terminal=" + idTerminal + "&proveedor=" + ItemFragment.idProveedor);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                respArray = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (respArray == null) {
                return null;
            }
            ConfiguracionFragment.compruebaYcopia(respArray.toString(), Utilities.getPathByNumJson(5));

            return respArray.toString();
        }
    }
}
