/*
 * Shows products as list rows (description, minimum order, stock, container type and ordered
 * quantity) and writes quantities typed into each row back into the products. It shares its data
 * through static state: the static mValues list here, plus ItemFragment's productos, articulos,
 * cbSeleccionar, tvCant, etFiltro, ctx and contAnadidos. Each bind gives the row's holder new
 * listeners that capture the row position. Focus must reach a quantity field before its typed text
 * is saved, because focus sets the holder's p, and the text watcher, Enter key and click handlers
 * save only for the product whose id matches p. After a save, the matching entries in
 * ItemFragment.productos are updated and the list is re-sorted through ItemFragment.ordenarLista.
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
import com.example.glopstock.models.Producto;
import com.example.glopstock.ui.listas.ItemFragment;

import java.util.ArrayList;
import java.util.List;

public class MyProductRecyclerViewAdapter extends RecyclerView.Adapter<MyProductRecyclerViewAdapter.ViewHolder> {

    /**
     * Static, so every adapter instance and every holder read the same list; each constructor call
     * and each setter replaces it for all of them.
     */
    public static List<Producto> mValues;

    /**
     * Holds only the most recently inflated row view; it is overwritten on every
     * onCreateViewHolder call.
     */
    View v;

    /**
     * A null list becomes an empty ArrayList, so getItemCount and getData work with no products.
     */
    public MyProductRecyclerViewAdapter(List<Producto> items) {
        mValues = items;

        if(mValues==null) mValues=new ArrayList<Producto>();
        Log.i("CANT", ""+mValues.size());
    }

    /**
     * Appends to the shared list and redraws every row rather than a single inserted position.
     */
    public void getData(Producto p){
        mValues.add(p);
        notifyDataSetChanged();
    }

    /**
     * Points mValues at the very list object ItemFragment.productos, so after this call an edit
     * made through either name shows in both.
     */
    public void setData(){
        mValues=ItemFragment.productos;
        notifyDataSetChanged();
    }

    /**
     * The list is replaced before the notify, so the swap holds even when the notify throws,
     * because any exception from it is ignored.
     */
    public void setDataProduct(ArrayList<Producto> productos) {
        mValues = productos;
        try {
            notifyDataSetChanged();
        } catch (Exception e) {}

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Carga el layout del elemento de la lista
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_products_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // mItem is stored here, but the listeners below read the product through mValues and the
        // position instead.
        holder.mItem = mValues.get(position);
        //carga de datos a los campos
        holder.mPedMinView.setText("Min: "+mValues.get(position).getParametros().getPedidoMinimo());
        //Mirar si es TyC y si es configura el detalle adicional del producto
        if(mValues.get(position).isTyC()){
            // Name, size, color and complements are joined with single spaces; products that are
            // not TyC show only the name.
            holder.tvDescripcion.setText(mValues.get(position).getNombre()+" "+mValues.get(position).getTalla()+" "+mValues.get(position).getColor()+" "+mValues.get(position).getComplementos());
        }else{
            holder.tvDescripcion.setText(""+mValues.get(position).getNombre());
        }
        holder.tvStock.setText("Stock: "+mValues.get(position).getParametros().getStock());
        holder.tvTipoEnvase2.setText(""+mValues.get(position).getTipoEnvase());
        // Recycled holders keep their old text, so the field is always reset, and a quantity of
        // zero or less shows as an empty field rather than as 0.
        if(mValues.get(position).getCantidadPedida()>0){
            holder.etPedidoCant.setText(""+mValues.get(position).getCantidadPedida());
        }else{
            holder.etPedidoCant.setText("");
        }
        // The texts above are set before bind swaps the listeners, so the previous watcher still
        // sees these setText calls; it acts only while the field has focus.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row views and carries state between this row's listeners: p is the product
     * captured on focus and global is the last text read from the quantity field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;//Es el layout

        public final TextView tvStock;
        public final TextView tvDescripcion;
        public final TextView tvTipoEnvase2;
        public final TextView mPedMinView;
        public final Switch checkBox;
        public final EditText etPedidoCant;
        public Producto mItem;
        /**
         * Until the field gains focus, p is a fresh Producto, and saves go through only where a
         * listed product's id equals p's id.
         */
        Producto p = new Producto();
        /**
         * Last text read from the quantity field; an empty value saves a quantity of 0.
         */
        String global="";
        /**
         * Kept so the next bind can remove this watcher before adding a new one, which stops
         * watchers piling up on a recycled field.
         */
        TextWatcher watcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;


            mPedMinView = (TextView) view.findViewById(R.id.ped_min);
            etPedidoCant = (EditText) view.findViewById(R.id.etCantidadPedido);
            tvDescripcion = (TextView) view.findViewById(R.id.tvDescrip);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
            tvTipoEnvase2 = (TextView) view.findViewById(R.id.tvTipoEnvase);
            checkBox = (Switch) view.findViewById(R.id.cbItem);//Check box
            // GONE means the switch is neither shown nor laid out, yet bind still sets its
            // listener and its checked state.
            checkBox.setVisibility(View.GONE);//Oculto
        }

        /**
         * Runs on every onBindViewHolder. The set...Listener calls replace the previous handlers,
         * while the text watcher has to be removed explicitly.
         */
        public void bind(final int posicion) {//Aqui se cargan las caracteristicas como los listener...

                //Listener para un solo-checkbox
            final SharedPreferences preferences = ItemFragment.ctx.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Revisar donde esta conectado
                    if(preferences.getString("tipo_conexion", "local").equals("API")){
                        // The master checkbox is checked only if every product is selected, and
                        // the loop stops at the first unselected one. For example, with
                        // [true,false,true] it breaks at index 1 and leaves the master as it was.
                        // An empty list also leaves it unchecked.
                        if (checkBox.isChecked()) {//Si se encuentra marcado
                            mValues.get(posicion).setSeleccionado(true);
                            boolean bandera=false;
                            for(int i=0;i<ItemFragment.productos.size();i++){
                                if(ItemFragment.productos.get(i).isSeleccionado()){
                                    bandera=true;
                                }else{
                                    bandera=false;
                                    break;
                                }
                            }//for
                            if(bandera){
                                ItemFragment.cbSeleccionar.setChecked(true);
                            }
                        }else{
                            mValues.get(posicion).setSeleccionado(false);
                            // Unchecking any row clears the master checkbox whatever the other
                            // rows hold.
                            ItemFragment.cbSeleccionar.setChecked(false);
                        }
                    }else{
                        if (checkBox.isChecked()) {//Si se encuentra marcado
                            // Indexes articulos by the adapter position, so articulos needs an
                            // entry at every position this adapter shows.
                            ItemFragment.articulos.get(posicion).setSeleccionado(true);
                            boolean bandera=false;
                            for(int i=0;i<ItemFragment.articulos.size();i++){
                                if(ItemFragment.articulos.get(i).isSeleccionado()){
                                    bandera=true;
                                }else{
                                    bandera=false;
                                    break;
                                }
                            }//for
                            if(bandera){
                                ItemFragment.cbSeleccionar.setChecked(true);
                            }
                        }else{
                            ItemFragment.articulos.get(posicion).setSeleccionado(false);
                            ItemFragment.cbSeleccionar.setChecked(false);
                        }
                    }//if
                }
            });
            // setChecked does not fire the OnClickListener, so restoring the state here does not
            // change the selection flags.
            if(preferences.getString("tipo_conexion", "local").equals("API")){
                checkBox.setChecked(mValues.get(posicion).isSeleccionado());
            }else{
                checkBox.setChecked(ItemFragment.articulos.get(posicion).isSeleccionado());
            }
            
            //Listener para el edit-text
            // One watcher per holder: the one its previous bind added is removed first.
            etPedidoCant.removeTextChangedListener(watcher);
            etPedidoCant.addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Requiring focus keeps the setText calls in onBindViewHolder, made on
                    // unfocused fields, from writing quantities.
                    if(etPedidoCant.isFocused()){

                        //Guardo la información actual del edit-text

                        global=etPedidoCant.getText().toString();

                        // Picks the last index in mValues whose id matches p; if none match,
                        // indice stays 0 and the id check below skips the update.
                        int indice = 0;
                        for(int i=0;i<mValues.size();i++){
                            if(mValues.get(i).getId() == p.getId()){
                                indice=i;
                            }
                        }

                        if(mValues.get(indice).getId() == p.getId()){

                            // "1.5" saves 1.5. Text that is not a number, such as "1,5", makes
                            // Double.valueOf throw, the exception is caught, and the previous
                            // quantity stays.
                            if(!global.isEmpty()){
                                try{
                                    mValues.get(indice).setCantidadPedida(Double.valueOf(global));
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }else{
                                mValues.get(indice).setCantidadPedida(0);
                            }

                            //Reviso si exite en la lista completa para cambiar el valor
                            for(int i=0;i<ItemFragment.productos.size();i++){

                                // Checks every pair of entries across the full and filtered lists,
                                // so the work grows with the product of their sizes.
                                for(int j=0;j<mValues.size();j++){
                                    if(ItemFragment.productos.get(i).getId() == mValues.get(j).getId()){
                                            // Replaces the entry in the full list with the object
                                            // from the filtered list, matched by id, so both
                                            // lists hold the same object afterwards.
                                            ItemFragment.productos.set(i,mValues.get(j));
                                    }
                                }
                            }
                        }

                        // The counter is rebuilt from scratch on each change. For example,
                        // quantities [2, 0, 1.5] give 2, so the label reads "Total artículos en
                        // plantilla 3 / añadidos al documento 2".
                        ItemFragment.contAnadidos = 0;
                        for(int i=0;i < ItemFragment.productos.size();i++){
                            if(ItemFragment.productos.get(i).getCantidadPedida() > 0){
                                ItemFragment.contAnadidos = ItemFragment.contAnadidos + 1;
                            }
                        }
                        ItemFragment.tvCant.setText("Total artículos en plantilla "+ItemFragment.productos.size()+" / añadidos al documento "+ ItemFragment.contAnadidos);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            //Lísteners para el edit-text
            etPedidoCant.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        // Captures the product object at this row's bound position as p, which the
                        // watcher and key handlers compare by id; losing focus re-sorts the list.
                        p = mValues.get(posicion);//Se pasa como referencia
                    }else{
                        ItemFragment.ordenarLista();
                    }
                }
            });
                //Lisener del enter
            etPedidoCant.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The focus is cleared first, so the focus listener re-sorts the list and the
                    // watcher stops reacting. The save then uses global as last read, without
                    // reading the field again.
                    if(keyCode == KeyEvent.KEYCODE_ENTER){//keyCode 66 del Enter
                        etPedidoCant.clearFocus();//Quito el foco del componente
                        if(mValues.get(posicion).getId() == p.getId()){

                            if(!global.isEmpty()){

                                // As in the watcher, text that is not a number leaves the previous
                                // quantity unchanged.
                                try{
                                    mValues.get(posicion).setCantidadPedida(Double.valueOf(global));
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                mValues.get(posicion).setCantidadPedida(0);
                            }

                            //Reviso si exite en la lista completa para cambiar el valor
                            for(int i=0;i<ItemFragment.productos.size();i++){

                                for(int j=0;j<mValues.size();j++){
                                    if(ItemFragment.productos.get(i).getId() == mValues.get(j).getId()){
                                            // Here the quantity is copied onto the existing entry
                                            // in the full list, unlike the watcher, which replaces
                                            // the whole object.
                                            if(ItemFragment.productos.get(i).getCantidadPedida()!=mValues.get(j).getCantidadPedida()){
                                                ItemFragment.productos.get(i).setCantidadPedida(mValues.get(j).getCantidadPedida());
                                            }
                                    }
                                }
                            }

//Vuelvo a reordenar la lista despues de buscar
                            if(mValues.size()==1){//Solo me devolvio 1 resultado
                                //reseteo el contenido del edit-test
                                ItemFragment.etFiltro.setText("");
                                //cargo los productos de nuevo en mi lista mValues
                                setDataProduct(ItemFragment.productos);

                                ItemFragment.ordenarLista();
                            }else{
                                ItemFragment.ordenarLista();
                            }
                        }
                        // Returning true consumes Enter, so the field does not handle the key
                        // itself.
                        return true;
                    }else if((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || keyCode == KeyEvent.KEYCODE_DEL){//Teclas numericas o borrar
                        global=etPedidoCant.getText().toString();


                        if(mValues.get(posicion).getId() == p.getId()){

                            if(!global.isEmpty()){
                                try{
                                    mValues.get(posicion).setCantidadPedida(Double.valueOf(global));
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }else{
                                mValues.get(posicion).setCantidadPedida(0);
                            }

                            //Reviso si exite en la lista completa para cambiar el valor
                            for(int i=0;i<ItemFragment.productos.size();i++){

                                for(int j=0;j<mValues.size();j++){
                                    if(ItemFragment.productos.get(i).getId() == mValues.get(j).getId()){
                                            ItemFragment.productos.set(i,mValues.get(j));
                                    }
                                }
                            }
                        }
                    }
                    // Returning false lets digits, delete and every other key reach the field.
                    return false;
                }
            });
                //Click sobre el edit-text
            etPedidoCant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves using the last text held in global, without reading the field again.
                    guardarCantidad(posicion);
                }
            });

        }

        /**
         * Does the same save as the Enter handler, but replaces the full-list entry with the
         * filtered object when the quantities differ, then re-sorts the list. It does nothing
         * unless the product at this position has p's id.
         */
        private void guardarCantidad(int posicion){

                           if(mValues.get(posicion).getId() == p.getId()){

                            if(!global.isEmpty()){

                                try{
                                    mValues.get(posicion).setCantidadPedida(Double.valueOf(global));
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                mValues.get(posicion).setCantidadPedida(0);
                            }


                            //Reviso si exite en la lista completa para cambiar el valor
                            for(int i=0;i<ItemFragment.productos.size();i++){

                                for(int j=0;j<mValues.size();j++){
                                    if(ItemFragment.productos.get(i).getId() == mValues.get(j).getId()){
                                            if(ItemFragment.productos.get(i).getCantidadPedida()!=mValues.get(j).getCantidadPedida()){
                                                ItemFragment.productos.set(i,mValues.get(j));
                                            }
                                    }
                                }
                            }

                            ItemFragment.ordenarLista();


                            }
                        }

        @Override
        public String toString() {
            // Adds the row's description to the default holder text, for use in log output.
            return super.toString() + " '" + tvDescripcion.getText() + "'";
        }
    }

}
