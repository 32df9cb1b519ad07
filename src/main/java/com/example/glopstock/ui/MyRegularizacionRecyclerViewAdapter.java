/*
 * Shows regularisation lines in a RecyclerView and writes the counts typed into each row back into
 * the line objects. Each row shows a description, a stock value, an editable new-stock field, a
 * packaging description and a selection switch. A row's text watcher and key listener parse the
 * typed value into the line, then copy lines from mValues into the fragment's static
 * regularizacions list by matching product id. The adapter shares the fragment's static context,
 * filter field, select-all switch, counter and ordenarLista. A holder's p is set when its field
 * gains focus, and only the line at the bound position whose product id matches p takes the edit.
 */
package com.example.glopstock.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.R;
import com.example.glopstock.models.Linea_Regularizacion;
import com.example.glopstock.ui.listas.RegularizacionFragment;

import java.util.ArrayList;
import java.util.List;

import static com.example.glopstock.ui.listas.RegularizacionFragment.cbSeleccionar;
import static com.example.glopstock.ui.listas.RegularizacionFragment.contAnadidos;
import static com.example.glopstock.ui.listas.RegularizacionFragment.ctx;
import static com.example.glopstock.ui.listas.RegularizacionFragment.etFiltro;
import static com.example.glopstock.ui.listas.RegularizacionFragment.ordenarLista;
import static com.example.glopstock.ui.listas.RegularizacionFragment.regularizacions;

public class MyRegularizacionRecyclerViewAdapter extends RecyclerView.Adapter<MyRegularizacionRecyclerViewAdapter.ViewHolder> {

    /**
     * Rows shown right now; it can be the shared regularizacions list itself (setData) or another
     * list passed to setDataProduct.
     */
    private List<Linea_Regularizacion> mValues;
/**
 * Last text read from a quantity field; it is an adapter field, so every holder's watcher and key
 * listener read and write the same value.
 */
String global = "";

    /**
     * A null list becomes an empty one, so getItemCount and getData work on it.
     */
    public MyRegularizacionRecyclerViewAdapter(List<Linea_Regularizacion> items) {
        mValues = items;

        if(mValues == null){
            mValues = new ArrayList<>();
        }
        Log.i("CANT", ""+mValues.size());
    }

    /**
     * Appends one line to the current list and redraws every row.
     */
    public void getData(Linea_Regularizacion p) {

        mValues.add(p);
        notifyDataSetChanged();
    }

    /**
     * After this call, edits go straight into the fragment's shared list, because mValues and
     * regularizacions are then the same object.
     */
    public void setData() {
        mValues = RegularizacionFragment.regularizacions;
        notifyDataSetChanged();
    }

    /**
     * Uses the given list as it is, and any exception thrown while notifying is ignored.
     */
    public void setDataProduct(ArrayList<Linea_Regularizacion> productsLocal) {
        mValues = productsLocal;
        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_products_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.tvDescripcion.setText(mValues.get(position).getDescripcion() + "");
        holder.tvStock.setText(mValues.get(position).getStock() + "");
        // A negative nuevo_stock means no value was entered (an emptied field stores -1.0), so the
        // field is left blank.
        if (mValues.get(position).getNuevo_stock() >= 0) {
            holder.etPedidoCant.setText(mValues.get(position).getNuevo_stock() + "");

        }else {
            holder.etPedidoCant.setText("");
        }

        holder.tvTipoEnvase2.setText(mValues.get(position).getDescripcion_envase());
        // Listeners are attached after the texts are set.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTipoEnvase2;
        public final TextView tvDescripcion;
        public final TextView tvStock;
        public final TextView mPedMinView;
        public final EditText etPedidoCant;
        public final Switch checkBox;
        public Linea_Regularizacion mItem;
        /**
         * Line whose quantity field last gained focus in this holder; the edit paths compare
         * product ids against it.
         */
        Linea_Regularizacion p = new Linea_Regularizacion();
        /**
         * Kept so the next bind can detach it before adding a new one.
         */
        TextWatcher watcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mPedMinView = view.findViewById(R.id.ped_min);
            etPedidoCant = view.findViewById(R.id.etCantidadPedido);
            tvDescripcion = view.findViewById(R.id.tvDescrip);
            tvStock = view.findViewById(R.id.tvStock);
            tvTipoEnvase2 = view.findViewById(R.id.tvTipoEnvase);
            checkBox = view.findViewById(R.id.cbItem);

        }

        /**
         * Este metodo se encarga de controlar el EditText mediante listeners
         * cada vez que se modifica.
         * Luego actualiza el objeto contenido en la lista de mValues que muestra el RecyclerView
         * y lo sustituye dentro de la lista global regularizacions.
         *
         * @param posicion posicion del elemento en mValues
         */
        public void bind(final int posicion) {
            // The stock column is hidden unless the preference "ocultar_stock" is stored as false,
            // since it defaults to true.
            SharedPreferences prefs = ctx.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

            if (prefs.getBoolean("ocultar_stock", true)) {
                tvStock.setVisibility(View.GONE);
            } else {
                tvStock.setVisibility(View.VISIBLE);

            }
            checkBox.setChecked(mValues.get(posicion).isSeleccionado());
            // One watcher per holder: the one its previous bind added is removed first.
            etPedidoCant.removeTextChangedListener(watcher);
            etPedidoCant.addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                 // Reads the field's full text, not the changed span s.
                 global = etPedidoCant.getText().toString();
                    // Applies the edit only if the line at this position is the one that gained
                    // focus in this holder.
                    if (mValues.get(posicion).getId_product() == p.getId_product()) {
                        mValues.get(posicion).setSeleccionado(true);


                        if (!global.isEmpty()) {
                            try {
                                // For example, "12" stores 12.0, marks the line edited and stamps
                                // its time; text Double.valueOf cannot parse throws, and the
                                // exception is caught, so the earlier values stay.
                                mValues.get(posicion).setNuevo_stock(Double.valueOf(global));
                                mValues.get(posicion).setFechaHora();
                                mValues.get(posicion).setEditada(true);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // An emptied field stores -1.0, which onBindViewHolder shows as a
                            // blank field.
                            mValues.get(posicion).setNuevo_stock(-1.0);
                        }
                        // Each shared entry is replaced by the mValues line with the same product
                        // id, so a filtered list's edits reach the full list; this is
                        // mValues.size() × regularizacions.size() comparisons.
                        for (int i = 0; i < regularizacions.size(); i++) {
                            for (int j = 0; j < mValues.size(); j++) {
                                if (regularizacions.get(i).getId_product() == mValues.get(j).getId_product()) {
                                    regularizacions.set(i, mValues.get(j));
                                }
                            }
                        }

                    }
// The count is rebuilt from zero over the whole shared list on every text change, even when the
// focus check failed. For example, three selected lines give 3.
contAnadidos= 0;
                    for (int i = 0; i < regularizacions.size(); i++) {
                        if(regularizacions.get(i).isSeleccionado()){
                            contAnadidos += 1;
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Focusing selects the whole value, so typing replaces it instead of adding to it.
            etPedidoCant.setSelectAllOnFocus(true);
            etPedidoCant.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
// Gaining focus records the line being edited; losing focus reorders the list through
// ordenarLista.
p =mValues.get(posicion);

                    } else {
                        ordenarLista();
                    }

                }
            });


            etPedidoCant.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Clearing focus fires the focus listener, which reorders. The same update
                        // follows, but unlike the text watcher it leaves the selection flag
                        // unchanged.
                        etPedidoCant.clearFocus();

                        if (mValues.get(posicion).getId_product() == p.getId_product()) {



                            if (!global.isEmpty()) {
                                try {
                                    mValues.get(posicion).setNuevo_stock(Double.valueOf(global));
                                    mValues.get(posicion).setFechaHora();
                                    mValues.get(posicion).setEditada(true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            } else {
                                mValues.get(posicion).setNuevo_stock(-1.0);

                            }
                            for (int i = 0; i < regularizacions.size(); i++) {
                                for (int j = 0; j < mValues.size(); j++) {
                                    if (regularizacions.get(i).getId_product() == mValues.get(j).getId_product()) {
                                        regularizacions.set(i, mValues.get(j));
                                    }
                                }
                            }
                            // With a single-row filtered result, the filter text is cleared and
                            // the full shared list is shown again before sorting.
                            if (mValues.size() == 1) {
                                etFiltro.setText("");
                                setDataProduct(regularizacions);
                                ordenarLista();
                            } else {
                                ordenarLista();
                            }

                        }

                        // Returning true consumes Enter, so the field gets no newline.
                        return true;
                    } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || keyCode == KeyEvent.KEYCODE_DEL) {
                        // Digits and delete mark the line selected before the focus check. The
                        // text read next is the text as it stood before this key, because this
                        // listener runs before the EditText handles the key.
                        mValues.get(posicion).setSeleccionado(true);
                        global = etPedidoCant.getText().toString();
                        if (mValues.get(posicion).getId_product() == p.getId_product()) {



                            if (!global.isEmpty()) {
                                try {
                                    mValues.get(posicion).setNuevo_stock(Double.valueOf(global));
                                    mValues.get(posicion).setFechaHora();
                                    mValues.get(posicion).setEditada(true);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                mValues.get(posicion).setNuevo_stock(-1.0);

                            }
                            for (int i = 0; i < regularizacions.size(); i++) {
                                for (int j = 0; j < mValues.size(); j++) {
                                    if (regularizacions.get(i).getId_product() == mValues.get(j).getId_product()) {
                                        regularizacions.set(i, mValues.get(j));
                                    }
                                }
                            }

                        }

                    }

                    // Returning false lets the EditText apply the digit or deletion as usual.
                    return false;
                }
            });


            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The switch changes the data only when "tipo_conexion" is "API" (default
                    // "local"); otherwise a click toggles it on screen only.
                    if (prefs.getString("tipo_conexion", "local").equals("API")) {


                        if (checkBox.isChecked()) {

                            mValues.get(posicion).setSeleccionado(true);

                            // Marca "seleccionar todo" solo si todas las lineas estan seleccionadas
                            boolean todos = false;
                            for (int i = 0; i < regularizacions.size(); i++) {
                                if (regularizacions.get(i).isSeleccionado()) {
                                    todos = true;
                                } else {
                                    todos = false;
                                    break;
                                }
                            }

                            if (todos) {
                                cbSeleccionar.setChecked(true);
                            }


                        } else {
                            // Unchecking any one line always unchecks the select-all switch.
                            mValues.get(posicion).setSeleccionado(false);

                            cbSeleccionar.setChecked(false);
                        }
                    }
                }
            });

        }


        @Override
        public String toString() {
            // Adds the shown description to the default holder text.
            return super.toString() + " '" + tvDescripcion.getText() + "'";
        }
    }
}
