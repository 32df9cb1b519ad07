package com.example.glopstock.models;

import java.util.ArrayList;

/**
 * A named list of scanned articles (a local document or, in API mode, the row of an order).
 * The selection flag is only kept in memory.
 */
public class Lista {
    private String nombre;
    private ArrayList<Articulo> articulos;
    private boolean seleccionado;

    public Lista(){
        articulos = new ArrayList<>();
        seleccionado = false;
    }

    public Lista(String nombre){
        this();
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public ArrayList<Articulo> getArticulos() {
        return articulos;
    }

    public void setArticulos(ArrayList<Articulo> articulos) {
        this.articulos = articulos;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
}
