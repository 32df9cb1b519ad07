/*
 * Filters the product list shown by ItemFragment by size, colour and complement, and hands the
 * result back to that fragment's RecyclerView. On creation it takes the fragment's static product
 * list and collects each distinct non-null size, colour and complement into full lists and into
 * shown lists that back three ArrayAdapters. Three buttons each open a dialog with a searchable
 * list. Accepting a value stores it in a field and narrows the other two shown lists to values
 * found in products that match the choices made so far, and because the dialogs share those lists
 * and adapters, a dialog opened later sees that narrowing. The confirm button keeps the products
 * matching every chosen value, puts them in a new adapter on the fragment's RecyclerView, closes
 * the activity and records in static fields the result and whether it removed anything.
 */
package com.example.glopstock.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.glopstock.R;
import com.example.glopstock.models.Producto;
import com.example.glopstock.ui.listas.ItemFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * One filtering session lives in the instance fields, while the three public static fields stay
 * reachable from outside the activity after it finishes.
 */
public class Activity_filtro extends Activity {

    /**
     * The full product list, the same object as ItemFragment.productos once onCreate runs; this
     * class only reads it.
     */
    public static ArrayList<Producto> productos;
    /**
     * Products kept by the last confirmed filter; created empty in setUI and filled only by the
     * confirm button.
     */
    public static ArrayList<Producto> productos2;

    /**
     * Every distinct size, colour and complement found in productos, in first-seen order. Nothing
     * here removes entries from them, so the search boxes rebuild the shown lists from them.
     */
    private ArrayList<String> tallas;
    private ArrayList<String> colores;
    private ArrayList<String> complemento;

    /**
     * The lists the dialogs actually show, each backing one adapter. They start equal to the full
     * lists and are cleared and refilled in place by the search boxes and accept buttons; the
     * adapters hold these same objects, so they are edited, not replaced.
     */
    private ArrayList<String> tallas_02;
    private ArrayList<String> colores_02;
    private ArrayList<String> complemento_02;
    /**
     * The value accepted in each dialog, null until one is accepted; the confirm button turns null
     * into "", which then means no criterion for that attribute.
     */
    private String tallas2;
    ArrayAdapter adapterTalla;
    private String colores2;
    ArrayAdapter adapterColor;
    private String complementos2;
    ArrayAdapter adapterComplemento;

    private ArrayList<Producto> productAUX;
    /**
     * Set by the confirm button to true when the result holds fewer products than productos and to
     * false when it holds as many; onCreate resets it to false.
     */
    public static boolean filtroActivo;

    /**
     * productos must be assigned before setUI runs, because setUI reads it to fill the value
     * lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the window does not close the activity, so it ends through the confirm
        // or cancel button or the back key.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_filtro);
        // A reference assignment, not a copy: filtering only reads this list and builds productos2
        // separately, so the fragment's full list stays whole for the next filter.
        productos = ItemFragment.productos;
        // Reset here so a session closed with cancel reports no active filter.
        filtroActivo = false;
        setUI();
    }

    /**
     * Creates and fills the lists, binds the buttons and wires the three dialogs plus the confirm
     * and cancel actions; everything later in the session happens inside these listeners.
     */
    private void setUI() {
        tallas = new ArrayList<>();
        colores = new ArrayList<>();
        complemento = new ArrayList<>();

        tallas_02 = new ArrayList<>();
        colores_02 = new ArrayList<>();
        complemento_02 = new ArrayList<>();
        // Recreated on each onCreate, so each filter session starts from an empty result rather
        // than adding to the previous one.
        productos2 = new ArrayList<>();
        productAUX = new ArrayList<>();
        FloatingActionButton btConfirmar, fabTallas, fabColores, fabComplementos;
        ImageView btCancelar;
        btConfirmar = findViewById(R.id.btConfirmarFiltro);
        btCancelar = findViewById(R.id.btCancelarFiltro);
        btConfirmar.setBackgroundColor(getResources().getColor(R.color.purple_200));

        // Must run after the lists above exist, since it adds to both the full lists and the shown
        // _02 lists; with no products it shows a toast and leaves them empty.
        obtenerTallasColoresComplementos();
        fabTallas = findViewById(R.id.fabTallas);
        fabColores = findViewById(R.id.fabColores);
        fabComplementos = findViewById(R.id.fabComplementos);
        fabTallas.setBackgroundColor(getResources().getColor(R.color.purple_200));
        fabColores.setBackgroundColor(getResources().getColor(R.color.purple_200));
        fabComplementos.setBackgroundColor(getResources().getColor(R.color.purple_200));

        // Each adapter keeps the _02 list passed here as its data, so edits to that list show up
        // once notifyDataSetChanged is called on it. One adapter per kind serves every dialog
        // opened during the session.
        adapterColor = new ArrayAdapter<>(Activity_filtro.this, R.layout.list_item_filtro, colores_02);
        adapterComplemento = new ArrayAdapter<>(Activity_filtro.this, R.layout.list_item_filtro, complemento_02);
        adapterTalla = new ArrayAdapter<>(Activity_filtro.this, R.layout.list_item_filtro, tallas_02);

        // Each click builds a new dialog with its own selection state, while the list it shows and
        // the chosen-value fields are shared with the other two dialogs.
        fabColores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new Dialog(Activity_filtro.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                // The three dialogs share this layout; they differ only in title, adapter and
                // which list and field the accept button uses.
                dialog.setContentView(R.layout.layout_show_proveedores);
                ListView listView = dialog.findViewById(R.id.lvproveedores);
                TextView titulo = dialog.findViewById(R.id.textView22);
                titulo.setText("Selección de color");
                EditText etFiltro = dialog.findViewById(R.id.etFiltroProv);
                FloatingActionButton btAceptar = dialog.findViewById(R.id.btAceptar);
                listView.setAdapter(adapterColor);

                // One-element arrays let the anonymous listeners below change values captured from
                // this method, since captured locals must be effectively final. viewAnt holds the
                // row last highlighted.
                final View[] viewAnt = {null};
                // Starts at 0, and the search box sets it back to 0, so pressing accept without
                // tapping a row takes the first entry shown; with none shown accept does nothing.
                final int[] seleccionado = {0};

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Only one row is highlighted at a time: the previous row goes back to
                        // white before the tapped one turns teal, and the tapped position becomes
                        // the selection.
                        if (viewAnt[0] != null) {
                            viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                        }
                        view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                        viewAnt[0] = view;
                        seleccionado[0] = i;
                    }
                });

                // Only onTextChanged does work; the other two callbacks are required by
                // TextWatcher and left empty.
                etFiltro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Each keystroke starts from the full colours list, so any narrowing made
                        // by the size or complement dialog is replaced by the full list filtered
                        // by the typed text.
                        ArrayList<String> colores_03 = new ArrayList<>();
                        seleccionado[0] = 0;
                        colores_02.clear();
                        colores_02.addAll(colores);
                        // The match is a case-insensitive substring test: with colours Rojo, Azul
                        // and Rosa, typing "RO" keeps Rojo and Rosa. Clearing the box shows every
                        // colour again.
                        if (!charSequence.toString().isEmpty()) {
                            for (int x = 0; x < colores_02.size(); x++) {
                                if (colores_02.get(x).toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                                    colores_03.add(colores_02.get(x));
                                }
                            }
                            colores_02.clear();
                            colores_02.addAll(colores_03);
                            adapterColor.notifyDataSetChanged();
                        } else {
                            colores_02.clear();
                            colores_02.addAll(colores);
                            adapterColor.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                // Accepting stores the choice and closes the dialog, then narrows the size and
                // complement lists so their dialogs offer only values that occur together with
                // this colour.
                btAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored position is looked up in the colours list the dialog shows.
                        if (colores_02.isEmpty()) return;
                        colores2 = colores_02.get(seleccionado[0]);
                        dialog.dismiss();
                        // Local copies with null turned into "" so they can be passed to coincide,
                        // which calls isEmpty on its first argument.
                        String talla = tallas2;
                        String color = colores2;
                        String complemento = complementos2;
                        if (talla == null) {
                            talla = "";
                        }
                        if (color == null) {
                            color = "";
                        }
                        if (complemento == null) {
                            complemento = "";
                        }
                        // Which lists are rebuilt depends on which of the other two values are
                        // still unset; when both are already set, none of the three branches runs
                        // and the lists keep their entries.
                        if (talla == "" && complemento == "") {
                            // For example, with products (M, Rojo, Bolso), (L, Rojo, no
                            // complement) and (M, Azul, Gorra), accepting Rojo leaves sizes M and
                            // L and the single complement Bolso.
                            tallas_02.clear();
                            complemento_02.clear();
                            // Only products whose colour is the chosen one add their size
                            // and complement to the other dialogs' lists. Values are added at most
                            // once.
                            for (int x = 0; x < productos.size(); x++) {
                                // A product with no size adds nothing to the size list, and the
                                // complement check below works the same way.
                                if (productos.get(x).getTalla() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(color, productos.get(x).getColor())) {
                                            if (!tallas_02.contains(productos.get(x).getTalla())) {
                                                tallas_02.add(productos.get(x).getTalla());
                                            }
                                        }
                                    }
                                }
                                if (productos.get(x).getComplementos() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(color, productos.get(x).getColor())) {
                                            if (!complemento_02.contains(productos.get(x).getComplementos())) {
                                                complemento_02.add(productos.get(x).getComplementos());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (talla != "" && complemento == "") {
                            // Size already chosen, complement not: only the complement list is
                            // rebuilt, from products matching both the colour and the size, and
                            // the size list keeps what it shows.
                            complemento_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getComplementos() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(color, productos.get(x).getColor())) {
                                            if (coincide(talla, productos.get(x).getTalla())) {
                                                if (!complemento_02.contains(productos.get(x).getComplementos())) {
                                                    complemento_02.add(productos.get(x).getComplementos());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (talla == "" && complemento != "") {
                            // Complement already chosen, size not: only the size list is rebuilt,
                            // from products matching both the colour and the complement.
                            tallas_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getTalla() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(color, productos.get(x).getColor())) {
                                            if (coincide(complemento, productos.get(x).getComplementos())) {
                                                if (!tallas_02.contains(productos.get(x).getTalla())) {
                                                    tallas_02.add(productos.get(x).getTalla());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // All three adapters are told to redraw, covering whichever lists the
                        // branch above rebuilt.
                        adapterColor.notifyDataSetChanged();
                        adapterTalla.notifyDataSetChanged();
                        adapterComplemento.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        });
        fabComplementos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built like the colour dialog, but it shows adapterComplemento and its accept
                // stores complementos2.
                Dialog dialog = new Dialog(Activity_filtro.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.layout_show_proveedores);
                ListView listView = dialog.findViewById(R.id.lvproveedores);
                EditText etFiltro = dialog.findViewById(R.id.etFiltroProv);
                FloatingActionButton btAceptar = dialog.findViewById(R.id.btAceptar);
                TextView titulo = dialog.findViewById(R.id.textView22);
                titulo.setText("Selección de complemento");
                listView.setAdapter(adapterComplemento);

                final View[] viewAnt = {null};
                // Same rule as the colour dialog: position 0 until a row is tapped, and back to 0
                // on each keystroke.
                final int[] seleccionado = {0};

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (viewAnt[0] != null) {
                            viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                        }
                        view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                        viewAnt[0] = view;
                        seleccionado[0] = i;
                    }
                });

                // Same search behaviour as the colour dialog, applied to the complement lists.
                etFiltro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Rebuilt from the full complement list on every keystroke, dropping
                        // narrowing done by the other dialogs; the text match ignores case.
                        ArrayList<String> complementos_03 = new ArrayList<>();
                        seleccionado[0] = 0;
                        complemento_02.clear();
                        complemento_02.addAll(complemento);
                        if (!charSequence.toString().isEmpty()) {
                            for (int x = 0; x < complemento_02.size(); x++) {
                                if (complemento_02.get(x).toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                                    complementos_03.add(complemento_02.get(x));
                                }
                            }
                            complemento_02.clear();
                            complemento_02.addAll(complementos_03);
                            adapterComplemento.notifyDataSetChanged();
                        } else {
                            complemento_02.clear();
                            complemento_02.addAll(complemento);
                            adapterComplemento.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                // Accepting a complement narrows the colour and size lists in the same way,
                // depending on which of those are still unset.
                btAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored position is looked up in the complement list the dialog shows.
                        if (complemento_02.isEmpty()) return;
                        complementos2 = complemento_02.get(seleccionado[0]);
                        dialog.dismiss();
                        // Locals with null mapped to "", as in the colour dialog, so coincide can
                        // take them.
                        String color = colores2;
                        String complemento = complementos2;
                        String talla = tallas2;
                        if (talla == null) {
                            talla = "";
                        }
                        if (color == null) {
                            color = "";
                        }
                        if (complemento == null) {
                            complemento = "";
                        }
                        // Same three cases as the colour dialog, with the complement as the fixed
                        // value: the colour and size lists are narrowed to products whose
                        // complement is it.
                        if (color == "" && talla == "") {
                            colores_02.clear();
                            tallas_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getColor() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            if (!colores_02.contains(productos.get(x).getColor())) {
                                                colores_02.add(productos.get(x).getColor());
                                            }
                                        }
                                    }
                                }
                                if (productos.get(x).getTalla() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            if (!tallas_02.contains(productos.get(x).getTalla())) {
                                                tallas_02.add(productos.get(x).getTalla());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (color != "" && talla == "") {
                            // Colour already chosen, size not: the size list is rebuilt from
                            // products matching both the complement and the colour.
                            tallas_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getTalla() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            if (coincide(color, productos.get(x).getColor())) {
                                                if (!tallas_02.contains(productos.get(x).getTalla())) {
                                                    tallas_02.add(productos.get(x).getTalla());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (color == "" && talla != "") {
                            // Size already chosen, colour not: the colour list is rebuilt from
                            // products matching both the complement and the size.
                            colores_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getColor() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            if (coincide(talla, productos.get(x).getTalla())) {
                                                if (!colores_02.contains(productos.get(x).getColor())) {
                                                    colores_02.add(productos.get(x).getColor());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Redraws all three lists; if both other values were already set, nothing
                        // was rebuilt and the lists show what they did before.
                        adapterColor.notifyDataSetChanged();
                        adapterTalla.notifyDataSetChanged();
                        adapterComplemento.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        });

        fabTallas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Third copy of the dialog pattern, showing adapterTalla and storing the accepted
                // row in tallas2.
                Dialog dialog = new Dialog(Activity_filtro.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.layout_show_proveedores);
                ListView listView = dialog.findViewById(R.id.lvproveedores);
                EditText etFiltro = dialog.findViewById(R.id.etFiltroProv);
                FloatingActionButton btAceptar = dialog.findViewById(R.id.btAceptar);
                TextView titulo = dialog.findViewById(R.id.textView22);
                titulo.setText("Selección de talla");
                listView.setAdapter(adapterTalla);
                final View[] viewAnt = {null};
                final int[] seleccionado = {0};

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (viewAnt[0] != null) {
                            viewAnt[0].setBackgroundColor(getResources().getColor(R.color.white));
                        }
                        view.setBackgroundColor(getResources().getColor(R.color.teal_300));
                        viewAnt[0] = view;
                        seleccionado[0] = i;
                    }
                });

                etFiltro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Filters the full size list by the typed text, ignoring case; position 0
                        // becomes the selection again because the rows under the old position have
                        // changed.
                        ArrayList<String> tallas_03 = new ArrayList<>();
                        seleccionado[0] = 0;
                        tallas_02.clear();
                        tallas_02.addAll(tallas);
                        if (!charSequence.toString().isEmpty()) {
                            for (int x = 0; x < tallas_02.size(); x++) {
                                if (tallas_02.get(x).toLowerCase().contains(etFiltro.getText().toString().toLowerCase())) {
                                    tallas_03.add(tallas_02.get(x));
                                }
                            }
                            tallas_02.clear();
                            tallas_02.addAll(tallas_03);
                            adapterTalla.notifyDataSetChanged();
                        } else {
                            tallas_02.clear();
                            tallas_02.addAll(tallas);
                            adapterTalla.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                // Accepting a size narrows the colour and complement lists depending on which of
                // those are still unset.
                btAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored position is looked up in the size list the dialog shows.
                        if (tallas_02.isEmpty()) return;
                        tallas2 = tallas_02.get(seleccionado[0]);
                        dialog.dismiss();
                        // Null turned into "" for the colour and complement not yet chosen, so the
                        // branch below can tell which lists to rebuild.
                        String color = colores2;
                        String complemento = complementos2;
                        String talla = tallas2;
                        if (talla == null) {
                            talla = "";
                        }
                        if (color == null) {
                            color = "";
                        }
                        if (complemento == null) {
                            complemento = "";
                        }
                        // Same three cases as the other dialogs, with the size as the fixed value:
                        // the colour and complement lists are narrowed to products whose size
                        // is it.
                        if (color == "" && complemento == "") {
                            // With the example products from the colour dialog, choosing M here
                            // gives colours Rojo and Azul and complements Bolso and Gorra.
                            colores_02.clear();
                            complemento_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getColor() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(talla, productos.get(x).getTalla())) {
                                            if (!colores_02.contains(productos.get(x).getColor())) {
                                                colores_02.add(productos.get(x).getColor());
                                            }
                                        }
                                    }
                                }
                                if (productos.get(x).getComplementos() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(talla, productos.get(x).getTalla())) {
                                            if (!complemento_02.contains(productos.get(x).getComplementos())) {
                                                complemento_02.add(productos.get(x).getComplementos());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (color != "" && complemento == "") {
                            // Colour chosen, complement not: complements come from products
                            // matching both the size and the colour.
                            complemento_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getComplementos() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(talla, productos.get(x).getTalla())) {
                                            if (coincide(color, productos.get(x).getColor())) {
                                                if (!complemento_02.contains(productos.get(x).getComplementos())) {
                                                    complemento_02.add(productos.get(x).getComplementos());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (color == "" && complemento != "") {
                            // Complement chosen, colour not: colours come from products matching
                            // both the size and the complement.
                            colores_02.clear();
                            for (int x = 0; x < productos.size(); x++) {
                                if (productos.get(x).getColor() != null) {
                                    for (int index = 0; index < productos.size(); index++) {
                                        if (coincide(talla, productos.get(x).getTalla())) {
                                            if (coincide(complemento, productos.get(x).getComplementos())) {
                                                if (!colores_02.contains(productos.get(x).getColor())) {
                                                    colores_02.add(productos.get(x).getColor());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        adapterColor.notifyDataSetChanged();
                        adapterTalla.notifyDataSetChanged();
                        adapterComplemento.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        });

        // Applies every chosen value at once. A value left unchosen is "", and an empty
        // criterion lets every product through.
        btConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unset choices become "" in the fields themselves, so the equals calls below
                // never meet null.
                if (tallas2 == null) {
                    tallas2 = "";
                }
                if (colores2 == null) {
                    colores2 = "";
                }
                if (complementos2 == null) {
                    complementos2 = "";
                }
                // The branch is picked by the first value set, in the order size, colour,
                // complement, with a last branch for none; each branch then filters by all three
                // values in the same way.
                if (!tallas2.equals("")) {
                    if (tallas2.equals("")) {
                        Toast.makeText(getApplicationContext(), "Debes dejar vacio una o las dos opciones de la tallas", Toast.LENGTH_LONG).show();
                    } else {
                        // Copies the chosen values; one left as "" matches every product in
                        // coincide.
                        String talla = "";
                        String color = "";
                        String complemento = "";
                        if (!tallas2.equals("")) {
                            talla = tallas2;
                        }

                        if (!colores2.equals("")) {
                            color = colores2;
                        }
                        if (!complementos2.equals("")) {
                            complemento = complementos2;
                        }
                        // A product is kept only if its size, colour and complement each equal
                        // the chosen value. With nothing chosen, every product is copied.
                        for (int x = 0; x < productos.size(); x++) {
                            // For example, with M and Rojo chosen and no complement, of (M, Rojo,
                            // Bolso), (L, Rojo, none) and (M, Azul, Gorra) only the first is kept.
                            if (coincide(talla, productos.get(x).getTalla())) {
                                if (coincide(color, productos.get(x).getColor())) {
                                    if (coincide(complemento, productos.get(x).getComplementos())) {
                                        productos2.add(productos.get(x));
                                    }
                                }
                            }
                        }
                        // Replaces the fragment's static adapter with one over productos2 and sets
                        // it on the fragment's static RecyclerView, so the list screen shows the
                        // result when this activity closes; both static fields must already be set
                        // by ItemFragment.
                        ItemFragment.adapterPr = new MyProductRecyclerViewAdapter(productos2);
                        ItemFragment.recyclerView.setAdapter(ItemFragment.adapterPr);
                        ItemFragment.adapterPr.notifyDataSetChanged();
                        // finish only asks for the activity to close, so the lines after it still
                        // run and set filtroActivo.
                        finish();
                        // Compares counts: with 10 products and 4 kept the filter is active; if
                        // all 10 pass, it is not.
                        if (productos.size() == productos2.size()) {
                            filtroActivo = false;
                        } else {
                            filtroActivo = true;
                        }
                    }
                } else {
                    // Reached when no size was chosen but a colour was.
                    if (!colores2.equals("")) {
                        if (colores2.equals("")) {
                            Toast.makeText(getApplicationContext(), "Debes dejar vacio una o las dos opciones de los colores", Toast.LENGTH_LONG).show();
                        } else {

                            String talla = "";
                            String color = "";
                            String complemento = "";
                            if (!tallas2.equals("")) {
                                talla = tallas2;
                            }

                            if (!colores2.equals("")) {
                                color = colores2;
                            }
                            if (!complementos2.equals("")) {
                                complemento = complementos2;
                            }
                            for (int x = 0; x < productos.size(); x++) {
                                if (coincide(talla, productos.get(x).getTalla())) {
                                    if (coincide(color, productos.get(x).getColor())) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            productos2.add(productos.get(x));
                                        }
                                    }
                                }
                            }
                            ItemFragment.adapterPr = new MyProductRecyclerViewAdapter(productos2);
                            ItemFragment.recyclerView.setAdapter(ItemFragment.adapterPr);
                            ItemFragment.adapterPr.notifyDataSetChanged();
                            finish();
                            if (productos.size() == productos2.size()) {
                                filtroActivo = false;
                            } else {
                                filtroActivo = true;
                            }
                        }
                    } else if (!complementos2.equals("")) {
                        // Reached when neither size nor colour was chosen, only a complement.
                        if (complementos2.equals("")) {
                            Toast.makeText(getApplicationContext(), "Debes dejar vacio una o las dos opciones de los complementos", Toast.LENGTH_LONG).show();
                        } else {
                            String talla = "";
                            String color = "";
                            String complemento = "";
                            if (!tallas2.equals("")) {
                                talla = tallas2;
                            }

                            if (!colores2.equals("")) {
                                color = colores2;
                            }
                            if (!complementos2.equals("")) {
                                complemento = complementos2;
                            }
                            for (int x = 0; x < productos.size(); x++) {
                                if (coincide(talla, productos.get(x).getTalla())) {
                                    if (coincide(color, productos.get(x).getColor())) {
                                        if (coincide(complemento, productos.get(x).getComplementos())) {
                                            productos2.add(productos.get(x));
                                        }
                                    }
                                }
                            }
                            ItemFragment.adapterPr = new MyProductRecyclerViewAdapter(productos2);
                            ItemFragment.recyclerView.setAdapter(ItemFragment.adapterPr);
                            ItemFragment.adapterPr.notifyDataSetChanged();
                            finish();
                            if (productos.size() == productos2.size()) {
                                filtroActivo = false;
                            } else {
                                filtroActivo = true;
                            }
                        }
                    } else {
                        // Nothing chosen: every criterion is "", so each product is copied into
                        // productos2 and filtroActivo ends false.
                        String talla = "";
                        String color = "";
                        String complemento = "";
                        if (!tallas2.equals("")) {
                            talla = tallas2;
                        }
                        if (!colores2.equals("")) {
                            color = colores2;
                        }
                        if (!complementos2.equals("")) {
                            complemento = complementos2;
                        }
                        for (int x = 0; x < productos.size(); x++) {
                            if (coincide(talla, productos.get(x).getTalla())) {
                                if (coincide(color, productos.get(x).getColor())) {
                                    if (coincide(complemento, productos.get(x).getComplementos())) {
                                        productos2.add(productos.get(x));
                                    }
                                }
                            }
                        }
                        ItemFragment.adapterPr = new MyProductRecyclerViewAdapter(productos2);
                        ItemFragment.recyclerView.setAdapter(ItemFragment.adapterPr);
                        ItemFragment.adapterPr.notifyDataSetChanged();
                        finish();
                        if (productos.size() == productos2.size()) {
                            filtroActivo = false;
                        } else {
                            filtroActivo = true;
                        }
                    }
                }
            }
        });
        // Closes without touching the fragment's adapter, so the list screen keeps what it showed
        // and filtroActivo keeps the false set in onCreate.
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Collects every distinct non-null size, colour and complement of productos, in the order
     * first met, into both the full lists and the shown lists. For the example products used
     * above, sizes become M and L, colours Rojo and Azul, and complements Bolso and Gorra.
     */
    private void obtenerTallasColoresComplementos() {

        // With no products, a toast says so and all six lists stay empty, so each dialog shows
        // nothing and its accept button returns at once.
        if (!productos.isEmpty()) {
            for (int x = 0; x < productos.size(); x++) {
                // Null values are skipped, so a product lacking a size adds no entry to the size
                // lists; colours and complements below follow the same rule.
                if (productos.get(x).getTalla() != null) {
                    for (int index = 0; index < productos.size(); index++) {
                        // The contains check keeps each value once, and the full and shown lists
                        // receive the same values in the same order, so both start equal.
                        if (!tallas.contains(productos.get(x).getTalla())) {
                            tallas.add(productos.get(x).getTalla());
                            tallas_02.add(productos.get(x).getTalla());
                        }
                    }
                }
                if (productos.get(x).getColor() != null) {
                    for (int index = 0; index < productos.size(); index++) {
                        if (!colores.contains(productos.get(x).getColor())) {
                            colores.add(productos.get(x).getColor());
                            colores_02.add(productos.get(x).getColor());
                        }
                    }
                }
                if (productos.get(x).getComplementos() != null) {
                    for (int index = 0; index < productos.size(); index++) {
                        if (!complemento.contains(productos.get(x).getComplementos())) {
                            complemento.add(productos.get(x).getComplementos());
                            complemento_02.add(productos.get(x).getComplementos());
                        }
                    }
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "No existen productos", Toast.LENGTH_LONG).show();
        }
    }

    /** True when nothing is chosen ("") or the product's value is exactly the chosen one. */
    private static boolean coincide(String elegido, String valor) {
        // elegido must not be null, which is why callers map null to "" first. A null valor fails
        // equals, so a product without, say, a colour passes only when no colour is chosen.
        return elegido.isEmpty() || elegido.equals(valor);
    }
}
