/*
 * Holds one order line: the document keys (type, series, number), the line number, the article,
 * and price, quantity, discount, tax and totals. It also keeps a destination warehouse and two UI
 * flags. Every value is stored exactly as set: no setter derives or recomputes another field, so
 * the totals agree with price, quantity, discount and tax only if callers keep them in step.
 */
package com.example.glopstock.models;

public class Lineas_Pedidos {
    /**
     * Together with idSerie and numero, this identifies the owning order; Pedido.getLin_ped keeps
     * a line only when all three match the order's id_tipo, id_serie and numero.
     */
    private int idTipo;
    private int idSerie;
    private int numero;
    /**
     * Position of the line within its order, distinct from numero, which is the order's number.
     */
    private int linea;
    private int id_articulo;
    private String descripcion_articulo;
    private double precio;
    private double cantidad;
    /**
     * Stored as given; nothing here applies it to precio or cantidad.
     */
    private double dto;
    private double total_linea;
    private double iva;
    private double base_imp_linea;
    private int id_envase;
    /**
     * Several derived amounts declared together; servido is the served quantity beside the ordered
     * cantidad.
     */
    private double total_iva, total_dto, total_bruto, servido;
    private int id_almacenDestino;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean seleccionado=false;
    private boolean cantModificada=false;
    /**
     * Leaves every numeric field 0 and descripcion_articulo null.
     */
    public Lineas_Pedidos(){

    }

    public int getIdTipo() {
        return idTipo;
    }

    public void setIdTipo(int idTipo) {
        this.idTipo = idTipo;
    }

    public int getIdSerie() {
        return idSerie;
    }

    public void setIdSerie(int idSerie) {
        this.idSerie = idSerie;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public int getLinea() {
        return linea;
    }

    public void setLinea(int linea) {
        this.linea = linea;
    }

    public int getId_articulo() {
        return id_articulo;
    }

    public void setId_articulo(int id_articulo) {
        this.id_articulo = id_articulo;
    }

    public String getDescripcion_articulo() {
        return descripcion_articulo;
    }

    public void setDescripcion_articulo(String descripcion_articulo) {
        this.descripcion_articulo = descripcion_articulo;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public double getCantidad() {
        return cantidad;
    }

    /**
     * Does not touch cantModificada; callers set that flag separately.
     */
    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public double getDto() {
        return dto;
    }

    public void setDto(double dto) {
        this.dto = dto;
    }

    public double getTotal_linea() {
        return total_linea;
    }

    public void setTotal_linea(double total_linea) {
        this.total_linea = total_linea;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public double getBase_imp_linea() {
        return base_imp_linea;
    }

    public void setBase_imp_linea(double base_imp_linea) {
        this.base_imp_linea = base_imp_linea;
    }

    public int getId_envase() {
        return id_envase;
    }

    public void setId_envase(int id_envase) {
        this.id_envase = id_envase;
    }

    public double getTotal_iva() {
        return total_iva;
    }

    public void setTotal_iva(double total_iva) {
        this.total_iva = total_iva;
    }

    public double getTotal_dto() {
        return total_dto;
    }

    public void setTotal_dto(double total_dto) {
        this.total_dto = total_dto;
    }

    public double getTotal_bruto() {
        return total_bruto;
    }

    public void setTotal_bruto(double total_bruto) {
        this.total_bruto = total_bruto;
    }

    public double getServido() {
        return servido;
    }

    public void setServido(double servido) {
        this.servido = servido;
    }

    public int getId_almacenDestino() {
        return id_almacenDestino;
    }

    public void setId_almacenDestino(int id_almacenDestino) {
        this.id_almacenDestino = id_almacenDestino;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    public boolean isCantModificada() {
        return cantModificada;
    }

    public void setCantModificada(boolean cantModificada) {
        this.cantModificada = cantModificada;
    }
}
