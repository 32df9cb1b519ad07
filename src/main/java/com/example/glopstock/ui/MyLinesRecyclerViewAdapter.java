/*
 * Shows order lines with a description, an editable quantity and a selection Switch, writes edits
 * back to the line objects and shares them with ItemFragment.lineas_pedidos. Typing a quantity
 * marks the line selected, stores the parsed number, makes lineas_pedidos hold the same instances
 * as the adapter's list and recounts the selected lines into contAnadidos. Each holder tracks its
 * focused line in p, which is set when the field gains focus; losing focus calls ordenarLista. The
 * tipo_conexion preference, "local" by default, decides whether Switch state lives on the lines or
 * on ItemFragment.articulos.
 */
package com.example.glopstock.ui;

import static com.example.glopstock.ui.listas.ItemFragment.articulos;
import static com.example.glopstock.ui.listas.ItemFragment.cbSeleccionar;
import static com.example.glopstock.ui.listas.ItemFragment.contAnadidos;
import static com.example.glopstock.ui.listas.ItemFragment.ctx;
import static com.example.glopstock.ui.listas.ItemFragment.lineas_pedidos;
import static com.example.glopstock.ui.listas.ItemFragment.ordenarLista;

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
import com.example.glopstock.models.Lineas_Pedidos;
import com.example.glopstock.ui.listas.ItemFragment;

import java.util.ArrayList;
import java.util.List;

public class MyLinesRecyclerViewAdapter extends RecyclerView.Adapter<MyLinesRecyclerViewAdapter.ViewHolder> {

    private List<Lineas_Pedidos> mValues;
    /**
     * Last text read from a quantity field; it is one adapter field, shared by the watchers and
     * key listeners of all holders.
     */
    String global = "";


    public MyLinesRecyclerViewAdapter(List<Lineas_Pedidos> items) {
        mValues = items;
        // A null list becomes an empty one so that getItemCount and getData still work.
        if(mValues==null) mValues = new ArrayList<>();
        Log.i("CANT",mValues.size()+"");
    }


    public void getData(Lineas_Pedidos linea){

        // Appends to the current list object, which after setData is lineas_pedidos itself.
        mValues.add(linea);

        notifyDataSetChanged();
    }

    public void setData(){
        mValues = ItemFragment.lineas_pedidos;
        notifyDataSetChanged();
    }

    /**
     * Any exception from the redraw is swallowed; the new list stays set either way.
     */
    public void setDataProduct(ArrayList<Lineas_Pedidos> items) {
        mValues = items;
        try{
            notifyDataSetChanged();
        }catch (Exception e){

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_products_item, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        holder.tvDescripcion.setText(mValues.get(position).getDescripcion_articulo()+"");

        // The watcher of the line this holder showed before must not take the setText below.
        holder.etPedidoCant.removeTextChangedListener(holder.watcher);
        // A negative quantity shows an empty field, while zero and above show the number: 3.0
        // shows "3.0".
        if(mValues.get(position).getCantidad()>=0){
            holder.etPedidoCant.setText(mValues.get(position).getCantidad()+"");
        }
        else{
            holder.etPedidoCant.setText("");
        }


        holder.bind(position);
    }




    @Override
    public int getItemCount() {
        return mValues.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder  {
        public final View mView;
        public final TextView tvDescripcion;
        public final TextView tvStock;
        public final TextView tvTipoEnvase2;
        public final EditText etPedidoCant;
        public final TextView mPedMinView;
        public final Switch checkBox;
        public Lineas_Pedidos mItem;

        /**
         * Line whose field last gained focus; an empty placeholder until then, with its
         * line number compared.
         */
        Lineas_Pedidos p = new Lineas_Pedidos();
        TextWatcher watcher;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPedMinView = (TextView) view.findViewById(R.id.ped_min);
            etPedidoCant = (EditText) view.findViewById(R.id.etCantidadPedido);
            tvDescripcion = (TextView) view.findViewById(R.id.tvDescrip);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
            tvTipoEnvase2 = (TextView) view.findViewById(R.id.tvTipoEnvase);

            checkBox = view.findViewById(R.id.cbItem);

        }

        public void bind(final int posicion) {


            // The handlers read tipo_conexion on every click, so a change of mode applies without
            // rebinding.
            final SharedPreferences preferences = ctx.getSharedPreferences("shared_prefs",Context.MODE_PRIVATE);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In API mode selection lives on the row's line (the object lineas_pedidos
                    // also holds), otherwise on articulos, whose positions must match the rows.
                    if(preferences.getString("tipo_conexion","local").equals("API")){
                            if(checkBox.isChecked()){

                                mValues.get(posicion).setSeleccionado(true);
                                // cbSeleccionar is checked only if every entry of lineas_pedidos
                                // is selected, which relies on this line object also being in that
                                // list.
                                boolean todos = false;

                                for(int i=0;i<lineas_pedidos.size();i++){

                                    if(lineas_pedidos.get(i).isSeleccionado()){
                                        todos=true;
                                    }
                                    else{
                                        todos=false;
                                        break;
                                    }

                                }
                                if(todos){
                                    cbSeleccionar.setChecked(true);
                                }

                            }
                            else{
                                mValues.get(posicion).setSeleccionado(false);
                                cbSeleccionar.setChecked(false);

                            }
                    }
                    else{
                            if(checkBox.isChecked()){

                                // Local mode marks articulos at this row position and applies the
                                // same all-selected test over articulos.
                                articulos.get(posicion).setSeleccionado(true);
                                boolean todos = false;

                                for(int i=0;i<articulos.size();i++){

                                    if(articulos.get(i).isSeleccionado()){
                                        todos=true;
                                    }
                                    else{
                                        todos=false;
                                        break;
                                    }

                                }
                                if(todos){
                                    cbSeleccionar.setChecked(true);
                                }

                            }
                            else{
                                articulos.get(posicion).setSeleccionado(false);
                                cbSeleccionar.setChecked(false);

                            }

                    }




                }
            });
            // Set after the listener is attached, so the switch shows the stored state; setChecked
            // does not raise OnClickListener.
            if(preferences.getString("tipo_conexion","local").equals("API")){

                checkBox.setChecked(mValues.get(posicion).isSeleccionado());
            }
            else{
                checkBox.setChecked(articulos.get(posicion).isSeleccionado());
            }

            // onBindViewHolder removed the holder's previous watcher, so one runs per keystroke.
            etPedidoCant.addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Reads the field itself, which already holds the changed text at this point.
                    global = etPedidoCant.getText().toString();

                    int indice = 0;

                    for (int i = 0; i < mValues.size(); i++) {
                        // Finds the last line whose number equals the focused line's; indice
                        // stays 0 when none matches.
                        if(mValues.get(i).getLinea() == p.getLinea()){
                            indice=i;
                        }
                    }

                    // Rechecked because indice defaults to 0 and row 0 may not be the focused line.
                    if(mValues.get(indice).getLinea() == p.getLinea()){

                        // Any edit of the focused line marks it selected, even when the field is
                        // left empty.
                        mValues.get(indice).setSeleccionado(true);

                        // For example, "2.5" stores 2.5, an empty field stores 0.0, and text that
                        // Double.valueOf rejects, such as "2,5", leaves the quantity unchanged.
                        if(!global.isEmpty()){

                            try {
                                mValues.get(indice).setCantidad(Double.valueOf(global));
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                        else {
                            mValues.get(indice).setCantidad(0.0);
                        }

                        // Replaces lineas_pedidos entries with the mValues objects of the same
                        // line number, so both lists hold the same instances.
                        for (int i = 0; i < lineas_pedidos.size(); i++) {

                            for (int j = 0; j < mValues.size(); j++) {

                                if(lineas_pedidos.get(i).getLinea() == mValues.get(j).getLinea()){

                                    lineas_pedidos.set(i,mValues.get(j));

                                }

                            }

                        }


                    }

                    // Recounted from scratch on every change, so contAnadidos equals the number of
                    // selected entries in lineas_pedidos, for example 2 when two of five are
                    // selected.
                    contAnadidos = 0;

                    for (int i = 0; i < lineas_pedidos.size(); i++) {

                        if(lineas_pedidos.get(i).isSeleccionado()){
                            contAnadidos +=1;
                        }

                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Focusing selects the whole text, so the first digit typed replaces the old quantity.
            etPedidoCant.setSelectAllOnFocus(true);

            etPedidoCant.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {

                    // Gaining focus records this row's line in p for the watcher; losing focus
                    // re-sorts the list through ordenarLista.
                    if(b){
                        p = mValues.get(posicion);
                    }
                    else{
                        ordenarLista();
                    }

                }
            });

            etPedidoCant.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Enter drops focus, which runs the sort in the focus listener; returning true
                    // consumes the key.
                    if(i==KeyEvent.KEYCODE_ENTER){

                        etPedidoCant.clearFocus();

                        return true;

                    }
                    else if((i>=KeyEvent.KEYCODE_0 && i<=KeyEvent.KEYCODE_9) || i == KeyEvent.KEYCODE_DEL){

                        mValues.get(posicion).setSeleccionado(true);

                        global = etPedidoCant.getText().toString();

                            if(mValues.get(posicion).getLinea() == p.getLinea()){

                                if(!global.isEmpty()){
                                    try {
                                        mValues.get(posicion).setCantidad(Double.valueOf(global));
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    mValues.get(posicion).setCantidad(0.0);
                                }

                                for (int i1 = 0; i1 < lineas_pedidos.size(); i1++) {

                                    for (int j = 0; j < mValues.size(); j++) {

                                        if(lineas_pedidos.get(i1).getLinea() == mValues.get(j).getLinea()){

                                            lineas_pedidos.set(i1,mValues.get(j));

                                        }

                                    }

                                }

                        }

                    }

                    // Returning false lets the EditText still handle the key, so the typed
                    // character still reaches the field.
                    return false;
                }
            });


        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvDescripcion.getText() + "'";
        }
    }
}
