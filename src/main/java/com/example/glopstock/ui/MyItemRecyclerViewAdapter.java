/*
 * Lists ItemFragment's articles, each with a code, a quantity and a Switch, and keeps
 * ItemFragment.cbSeleccionar checked only while every article is selected. Selection reads and
 * writes ItemFragment.articulos by row position rather than the adapter's own list, so the two
 * must stay aligned; setData makes them the same list. getData appends one article and redraws.
 */
package com.example.glopstock.ui;

import static com.example.glopstock.ui.listas.ItemFragment.articulos;
import static com.example.glopstock.ui.listas.ItemFragment.cbSeleccionar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.R;
import com.example.glopstock.models.Articulo;
import com.example.glopstock.ui.listas.ItemFragment;

import java.util.List;

public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    private List<Articulo> mValues;

    public MyItemRecyclerViewAdapter(List<Articulo> items) {
        mValues = items;
        Log.i("CANT",mValues.size()+"");
    }


    public void getData(Articulo art){

        // Adds to the list object given to the constructor or taken in setData, so any other
        // holder of that list also sees the new article.
        mValues.add(art);
        this.notifyDataSetChanged();
    }

    public void setData(){
        mValues = ItemFragment.articulos;
        this.notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound article in mItem; bind itself works from articulos at the
        // same position.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).getCod());
        holder.mContentView.setText(mValues.get(position).getCant()+"");
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final Switch checkBox;
        public Articulo mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.ped_min);
            mContentView = (TextView) view.findViewById(R.id.tvDescrip);
            checkBox = view.findViewById(R.id.cbItem);


        }

        public void bind(final int posicion) {


            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(checkBox.isChecked()){

                        // cbSeleccionar is checked only when the loop finds every article
                        // selected, and any uncheck clears it; an empty articulos never checks it.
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
            });

            // Restores the stored state after the listener is attached; setChecked does not raise
            // OnClickListener, so no data changes here.
            checkBox.setChecked(articulos.get(posicion).isSeleccionado());


        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
