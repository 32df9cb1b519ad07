package com.example.glopstock.models;

import java.util.ArrayList;

/**
 * A supplier. The order template (plantillaPedidos) is only filled when the supplier detail is
 * read; it is never null.
 */
public class Proveedor {
    private int id;
    private String nombre = "";
    private boolean esCentralCompras = false;
    private ArrayList<Producto> plantillaPedidos;

    public Proveedor(){
        plantillaPedidos = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isEsCentralCompras() {
        return esCentralCompras;
    }

    public void setEsCentralCompras(boolean esCentralCompras) {
        this.esCentralCompras = esCentralCompras;
    }

    public ArrayList<Producto> getPlantillaPedidos() {
        return plantillaPedidos;
    }

    /**
     * Text of the row in the supplier pickers.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
