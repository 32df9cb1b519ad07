/*
 * Holds a catalog product: id, names, barcodes, creation and change dates, kitchen group, format
 * and container type, parameters, ordered quantity, and size, colour and add-on strings. A flag
 * marks whether size and colour apply. Instances come from an empty constructor, a full
 * constructor, or an Android Parcel read in a fixed field order. Which of the three was used
 * decides whether the size, colour and add-on strings start empty or null.
 */
package com.example.glopstock.models;

import android.os.Parcel;

public class Producto {
    /**
     * UI selection state; false by default and kept when reading from a Parcel.
     */
    private boolean seleccionado = false;
    private int id;

    private String nombre;
    /**
     * codigoBarras, codigoBarrasLibre and codigoBarrasFormato are separate fields, each set only
     * through its own setter or constructor argument; none is derived from another.
     */
    private String codigoBarras;
    private String codigoBarrasLibre;
    private String codigoBarrasFormato;
    private String namePos;
    private String fechaCreacion;
    private String fechaModificacion;
    private int idGrupoCocina;
    private String descripcion_grupoCocina;
    private Parametros parametros;
    private int idFormato;
    private String tipoEnvase;
    /**
     * Quantity requested for this product in an order; only the Parcel constructor and
     * setCantidadPedida set it.
     */
    private double cantidadPedida;
    private String talla;
    private String color;
    private String complementos;
    /**
     * Starts false; no constructor sets it, including the Parcel one.
     */
    private boolean isTyC=false;

    /**
     * Size, colour and add-ons start as empty strings, so string operations on them do not hit
     * null; the other constructors do not do this.
     */
    public Producto(){
        talla="";
        color="";
        complementos="";
    }
    /**
     * Leaves talla, color, complementos, both extra barcodes and cantidadPedida unset, so the
     * three strings are null here, unlike with the empty constructor.
     */
    public Producto(int id,String nombre,String codigoBarras,String descripcion_grupoCocina,String namePos,
                    String fechaCreacion,String fechaModificacion,int idGrupoCocina,Parametros parametros,
                    int idFormato,String tipoEnvase){
        this.id=id;
        this.nombre=nombre;
        this.codigoBarras=codigoBarras;
        this.namePos=namePos;
        this.fechaCreacion=fechaCreacion;
        this.fechaModificacion=fechaModificacion;
        this.idGrupoCocina=idGrupoCocina;
        this.parametros=parametros;
        this.idFormato=idFormato;
        this.descripcion_grupoCocina=descripcion_grupoCocina;
        this.tipoEnvase=tipoEnvase;

    }

    /**
     * Reads values in strict sequence: an int, six strings, an int, a string, an int, a double, a
     * byte, then three strings. The Parcel must have been written with exactly these types in this
     * order, or later fields are read from the wrong offsets.
     */
    protected Producto(Parcel in) {
        id = in.readInt();
        nombre = in.readString();
        codigoBarras = in.readString();
        namePos = in.readString();
        fechaCreacion = in.readString();
        fechaModificacion = in.readString();
        tipoEnvase = in.readString();
        idGrupoCocina = in.readInt();
        descripcion_grupoCocina = in.readString();
        idFormato = in.readInt();
        cantidadPedida = in.readDouble();
        // The boolean travels as a byte; any non-zero value means selected.
        seleccionado = in.readByte()!=0;
        // These three come from the Parcel and may be null; the empty-string defaults of the
        // no-argument constructor do not apply here.
        talla = in.readString();
        color = in.readString();
        // parametros, codigoBarrasLibre, codigoBarrasFormato and isTyC are not read, so they stay
        // null or false after this constructor.
        complementos = in.readString();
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

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getNamePos() {
        return namePos;
    }

    public void setNamePos(String namePos) {
        this.namePos = namePos;
    }

    public String getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(String fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }

    public int getIdGrupoCocina() {
        return idGrupoCocina;
    }

    public void setIdGrupoCocina(int idGrupoCocina) {
        this.idGrupoCocina = idGrupoCocina;
    }

    public Parametros getParametros() {
        return parametros;
    }

    public void setParametros(Parametros parametros) {
        this.parametros = parametros;
    }

    public int getIdFormato() {
        return idFormato;
    }

    public void setIdFormato(int idFormato) {
        this.idFormato = idFormato;
    }

    public String getDescripcion_grupoCocina() {
        return descripcion_grupoCocina;
    }

    public void setDescripcion_grupoCocina(String descripcion_grupoCocina) {
        this.descripcion_grupoCocina = descripcion_grupoCocina;
    }

    public String getTipoEnvase() {
        return tipoEnvase;
    }

    public void setTipoEnvase(String tipoEnvase) {
        this.tipoEnvase = tipoEnvase;
    }

    public double getCantidadPedida() {
        return cantidadPedida;
    }

    public void setCantidadPedida(double cantidadPedida) {
        this.cantidadPedida = cantidadPedida;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    public String getTalla() {
        return talla;
    }

    public void setTalla(String talla) {
        this.talla = talla;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getComplementos() {
        return complementos;
    }

    public void setComplementos(String complementos) {
        this.complementos = complementos;
    }

    public boolean isTyC() {
        return isTyC;
    }

    /**
     * The setter name drops the "is" prefix of the field, so callers use setTyC and isTyC.
     */
    public void setTyC(boolean tyC) {
        isTyC = tyC;
    }

    public String getCodigoBarrasFormato() {
        return codigoBarrasFormato;
    }

    public void setCodigoBarrasFormato(String codigoBarrasFormato) {
        this.codigoBarrasFormato = codigoBarrasFormato;
    }

    public String getCodigoBarrasLibre() {
        return codigoBarrasLibre;
    }

    public void setCodigoBarrasLibre(String codigoBarrasLibre) {
        this.codigoBarrasLibre = codigoBarrasLibre;
    }

}
