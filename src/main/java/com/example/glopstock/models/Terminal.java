package com.example.glopstock.models;

/**
 * A point-of-sale terminal. The optional ids keep 0 when the file does not give them.
 */
public class Terminal {
    private int id;
    private String descripcion = "";
    private int idGrupo;
    private int idEmpleadoDefecto;
    private int idAlmacen;

    public Terminal(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setIdGrupo(int idGrupo) {
        this.idGrupo = idGrupo;
    }

    public void setIdEmpleadoDefecto(int idEmpleadoDefecto) {
        this.idEmpleadoDefecto = idEmpleadoDefecto;
    }

    public int getIdAlmacen() {
        return idAlmacen;
    }

    public void setIdAlmacen(int idAlmacen) {
        this.idAlmacen = idAlmacen;
    }

    /**
     * The "terminal" preference is saved from this text and its first token is parsed back as
     * the id, e.g. "4 Caja 1".
     */
    @Override
    public String toString() {
        return id + " " + descripcion;
    }
}
