/*
 * Holds one stock regularization line: the product, its current and new stock, the warehouse, the
 * document identifiers (series, type, number) and a timestamp. The timestamp can come from the
 * current clock, from a Date, or from a "year-month-day time" string. It is written out as
 * "dd/MM/yyyy HH:mm:ss". A selection flag and an edited flag sit beside the data, and neither is
 * changed by the class itself.
 */
package com.example.glopstock.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Linea_Regularizacion {
    private int id_product;
    private String descripcion;
    private String descripcion_envase;
    /**
     * Current stock; nuevo_stock is the value proposed for it.
     */
    private double stock;
    private double nuevo_stock;
    private int id_almacen;
    private String descipcion_almacen;
    private boolean seleccionado=false;
    private int serie_id;
    private int type_id;
    private int numero;
    /**
     * Only set by the setFechaHora overloads; getFechaHora needs one of them to have run.
     */
    private Date date;
    private boolean editada;
    private String codigo_barras;
    public Linea_Regularizacion(){
        // nuevo_stock starts at -1 rather than 0, so a line whose new stock was never entered
        // differs from one set to zero.
        nuevo_stock = -1;
    }

    public String getDescripcion_envase() {
        return descripcion_envase;
    }

    public void setDescripcion_envase(String descripcion_envase) {
        this.descripcion_envase = descripcion_envase;
    }

    public int getId_product() {
        return id_product;
    }

    public void setId_product(int id_product) {
        this.id_product = id_product;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public double getNuevo_stock() {
        return nuevo_stock;
    }

    public void setNuevo_stock(double nuevo_stock) {
        this.nuevo_stock = nuevo_stock;
    }

    public int getId_almacen() {
        return id_almacen;
    }

    public void setId_almacen(int id_almacen) {
        this.id_almacen = id_almacen;
    }

    public String getDescipcion_almacen() {
        return descipcion_almacen;
    }

    public void setDescipcion_almacen(String descipcion_almacen) {
        this.descipcion_almacen = descipcion_almacen;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    public void setFechaHora(){
        // Takes the current instant from Calendar in the default time zone and locale.
        date= Calendar.getInstance().getTime();
    }
    public void setFechaHora(Date date){
        this.date=date;
    }
    public Date getFecha() {
        return date;
    }

    /**
     * Expects the date and the time separated by one space, with the date written year-month-day.
     * It reorders the date to day/month/year and parses it with the output pattern.
     */
    public void setFechaHora(String fechaHora){
        String hora, bd;
        String dia, mes, anyo;
        try {
            // Only ParseException is caught; a string with no space or fewer than three date parts
            // throws ArrayIndexOutOfBoundsException to the caller.
            String[] parts = fechaHora.split(" ");
            hora = parts[1];
            bd = parts[0];

            parts = bd.split("-");
            dia = parts[2];
            mes = parts[1];
            anyo = parts[0];

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            date = format.parse(dia + "/" + mes + "/" + anyo + " " + hora);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Formats with the same pattern setFechaHora(String) parses, so a formatted value converted
     * back to year-month-day parses again.
     */
    public String getFechaHora(){
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public int getSerie_id() {
        return serie_id;
    }

    public void setSerie_id(int serie_id) {
        this.serie_id = serie_id;
    }

    public boolean isEditada() {
        return editada;
    }

    public void setEditada(boolean editada) {
        this.editada = editada;
    }

    public String getCodigo_barras() {
        return codigo_barras;
    }

    public void setCodigo_barras(String codigo_barras) {
        this.codigo_barras = codigo_barras;
    }
}
