/*
 * Shows lists in a RecyclerView and lets the user pick them with a check control on each row,
 * keeping the selection in ListasFragment.nombre_listas and the "all" box cbTodos in step. The row
 * data sit in a static list that the constructor, getData and setData replace, so every instance
 * of the adapter shares whichever list was set last. The fragment's conexion value chooses both
 * the row layout in onCreateViewHolder and how bind splits each name. Each holder looks up
 * whichever of a CheckBox or a Switch its layout holds under cbLista, and bind wires only the one
 * that was found.
 */
package com.example.glopstock.ui;

import static com.example.glopstock.ui.listas.ListasFragment.cbTodos;
import static com.example.glopstock.ui.listas.ListasFragment.conexion;
import static com.example.glopstock.ui.listas.ListasFragment.nombre_listas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.R;
import com.example.glopstock.json.JSONListas;
import com.example.glopstock.models.Lista;

import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {


    /**
     * Static, so one list serves all instances; onBindViewHolder and the Switch handler index it
     * by row position.
     */
    private static ArrayList<Lista> listas;
    private final OnItemClickListener listener;

    //Cargo arrayList de listas
    public void getData(){
            // Replaces the shared list with what JSONListas.readListasJSON returns and redraws
            // every row.
            listas = JSONListas.readListasJSON();
            this.notifyDataSetChanged();

    }

    /**
     * Swaps in the caller's list, whose element type is not checked here, and redraws every row.
     */
    public void setData(ArrayList list){
        listas = list;
        this.notifyDataSetChanged();
    }


    public ListAdapter(ArrayList<Lista> listas, OnItemClickListener listener) {
        ListAdapter.listas = listas;
        this.listener = listener;
    }


    @Override
    // inflates the row layout from xml when needed
    //return a new holder instance
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // In API mode rows use listview_ped, which bind fills with a name and a date; any other
        // mode uses the plain listview layout.
        if(conexion.equals("API")){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_ped, parent, false);
        }
        else{
            // xml file for the recyclerview item
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview, parent, false);
        }
        return new MyViewHolder(view);
    }

    // binds the data from the ArrayList to each TextView in a row
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Passes the adapter position so the check handlers can reach the matching entries in
        // nombre_listas and listas.
        holder.bind(listas.get(position), listener,position);
    }

    @Override
    public int getItemCount() {
        return listas.size();
    }


    // stores and recycles views as they are scrolled off screen
    static class MyViewHolder extends RecyclerView.ViewHolder   {
        TextView nombre;
        CardView card;
        TextView fecha;
        CheckBox cbLista;
        Switch cbList;



        public MyViewHolder(View view) {
            super(view);

            nombre = view.findViewById(R.id.tvNombre);

            // findViewById is generic, so assigning a view of another type to this field fails its
            // cast; the catch then leaves the field null.
            try{
                card = view.findViewById(R.id.cv);
            }
            catch (Exception e){

            }

            try{
                fecha = view.findViewById(R.id.textView27);
            }
            catch (Exception e){

            }

            try {

                // CheckBox and Switch read the same id, so for a given layout at most one of
                // cbLista and cbList gets set; the other stays null because its cast fails or no
                // view is found.
                cbLista = view.findViewById(R.id.cbLista);

            }
            catch (Exception e ){

            }

            try {

                cbList = view.findViewById(R.id.cbLista);

            }
            catch (Exception e ){

            }





        }




        public void bind(final Lista lista, final OnItemClickListener listener,final int posicion) {

            // In API mode the name holds two space-separated parts: for "ABC X1", nombre shows
            // "ABC" and fecha shows "X1". Other modes show the whole name.
            String[] parts = lista.getNombre().split(" ");

            if(conexion.equals("API")){

                nombre.setText(parts[0]);

            }
            else{
                nombre.setText(lista.getNombre());

            }
            if(conexion.equals("API")){

                fecha.setText(parts[1]);

            }

            // When this row holds a Switch, cbLista is null and the call throws; the catch skips
            // the CheckBox wiring.
            try {

                cbLista.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Checking marks the entry at this position, and cbTodos is checked only
                        // when the loop below finds every entry selected; unchecking always clears
                        // cbTodos.
                        if(cbLista.isChecked()){

                            nombre_listas.get(posicion).setSeleccionado(true);

                            boolean todos = false;

                            for(int i=0;i<nombre_listas.size();i++){

                                if(nombre_listas.get(i).isSeleccionado()){
                                    todos=true;
                                }
                                else{
                                    todos=false;
                                    break;
                                }

                            }
                            if(todos){
                                cbTodos.setChecked(true);
                            }

                        }
                        else{
                            nombre_listas.get(posicion).setSeleccionado(false);
                            cbTodos.setChecked(false);

                        }




                    }
                });

                // Runs after the listener is attached; setChecked does not raise OnClickListener,
                // so restoring a recycled row's state changes no data.
                cbLista.setChecked(nombre_listas.get(posicion).isSeleccionado());


            }
            catch (Exception e ){

            }

            try {

                // A one-element array so the anonymous listener can write to it; at bind time it
                // is still false.
                final boolean[] seleccionado = {false};

                cbList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(cbList.isChecked()){

                            // Matches entries by name rather than by position, so every
                            // nombre_listas entry with this row's name is marked.
                            for (int i = 0; i < nombre_listas.size(); i++) {

                                if(nombre_listas.get(i).getNombre().equals(listas.get(posicion).getNombre())){

                                    nombre_listas.get(i).setSeleccionado(true);
                                    listas.get(posicion).setSeleccionado(true);


                                }

                            }

                            boolean todos = false;

                            for(int i=0;i<nombre_listas.size();i++){

                                if(nombre_listas.get(i).isSeleccionado()){
                                    todos=true;
                                }
                                else{
                                    todos=false;
                                    break;
                                }

                            }
                            if(todos){
                                cbTodos.setChecked(true);
                            }

                        }
                        else{

                            for (int i = 0; i < nombre_listas.size(); i++) {

                                if(nombre_listas.get(i).getNombre().equals(listas.get(posicion).getNombre())){

                                    nombre_listas.get(i).setSeleccionado(false);
                                    listas.get(posicion).setSeleccionado(false);
                                }

                            }
                            cbTodos.setChecked(false);

                        }


                        // Counts the selected entries after the toggle. With one list already on,
                        // switching on a second gives cont 2, so the branch below switches the new
                        // one back off and a second list cannot be added this way.
                        int cont = 0;

                        for (int i = 0; i < nombre_listas.size(); i++) {

                            if(nombre_listas.get(i).isSeleccionado()){

                                seleccionado[0] =true;
                                cont +=1;

                            }

                        }


                        if(seleccionado[0] && cont>=2){
                            for (int i = 0; i < nombre_listas.size(); i++) {

                                if(nombre_listas.get(i).getNombre().equals(listas.get(posicion).getNombre())){

                                    cbList.setChecked(false);
                                    nombre_listas.get(i).setSeleccionado(false);
                                    listas.get(posicion).setSeleccionado(false);


                                }
                            }
                        }
                        else{
                            // Otherwise the switch is resynced from the stored flag of the entry
                            // with this row's name.
                            for (int i = 0; i < nombre_listas.size(); i++) {
                                if(nombre_listas.get(i).getNombre().equals(listas.get(posicion).getNombre())){


                                    cbList.setChecked(nombre_listas.get(i).isSeleccionado());

                                }

                            }
                        }


                    }
                });

                // The flag is still false here, so the switch always takes the stored state of the
                // entry named like this row.
                if(!seleccionado[0]) {
                    for (int i = 0; i < nombre_listas.size(); i++) {

                        if(nombre_listas.get(i).getNombre().equals(listas.get(posicion).getNombre())){

                            cbList.setChecked(nombre_listas.get(i).isSeleccionado());

                        }

                    }
                }


            }
            catch (Exception e ){

            }


        }

    }
    public interface OnItemClickListener {
        void onItemClick(String item);

    }
}
