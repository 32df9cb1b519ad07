/*
 * Holds an order header: document keys (type, series, number), supplier, dates kept as strings,
 * and up to five tax bases with their rates and tax amounts. It also holds document totals, the
 * destination warehouse, and two lists: products being ordered and order lines. The lines are
 * filtered on read, so getLin_ped returns only lines whose type, series and number match this
 * header. The list passed to setLin_ped must be set before that getter is called, and it is shrunk
 * in place by it.
 */
package com.example.glopstock.models;

import java.util.ArrayList;

public class Pedido {
    private int idTerminal;
    private int id_tipo;
    private int id_serie;
    private int numero;
    /**
     * Dates are held as plain strings; nothing here parses or checks their format.
     */
    private String fecha_creacion;
    private int id_proveedor;
    private String nombre_proveedor;
    private String fecha_entrega, fechaRecepFact;
    /**
     * Five tax slots: baseN is the taxable base, ivaN the rate and total_ivaN the tax amount. Each
     * is stored independently, with no arithmetic between them.
     */
    private double base1, base2, base3, base4, base5;
    private double iva1, iva2, iva3, iva4, iva5;
    private double total_iva1, total_iva2, total_iva3, total_iva4, total_iva5;
    /**
     * Totals stored as given; nothing here sums the five slots into them.
     */
    private double suma_bases, suma_ivas, total_documento;
    private int id_almacen_destino;
    /**
     * Products chosen for the order; the constructor stores the caller's list reference, so later
     * changes to that list show here.
     */
    private ArrayList<Producto> productosPedidos;
    /**
     * Null after the no-argument constructor until setLin_ped is called.
     */
    private ArrayList<Lineas_Pedidos> lin_ped;
    /**
     * Not used: the constructor fills id_proveedor, the field getId_proveedor and setId_proveedor
     * use.
     */
    private int idProveedor;
    private int estadoPedido;
    private int idTerminalCabecera;
    private int idEmpleado;
    /**
     * Fills only terminal, supplier and products; every other field keeps its default: 0, null or
     * an empty value.
     */
    public Pedido(int idTerminal,int idProveedor,ArrayList<Producto>productosPedidos){
        this.idTerminal=idTerminal;
        this.id_proveedor = idProveedor;
        this.productosPedidos=productosPedidos;
    }
    public Pedido(){

    }

    public int getIdTerminal() {
        return idTerminal;
    }

    public void setIdTerminal(int idTerminal) {
        this.idTerminal = idTerminal;
    }

    public  ArrayList<Producto> getProductosPedidos() {
        return productosPedidos;
    }

    public void setProductosPedidos( ArrayList<Producto> productosPedidos) {
        this.productosPedidos = productosPedidos;
    }

    public int getId_tipo() {
        return id_tipo;
    }

    public void setId_tipo(int id_tipo) {
        this.id_tipo = id_tipo;
    }

    public int getId_serie() {
        return id_serie;
    }

    public void setId_serie(int id_serie) {
        this.id_serie = id_serie;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getFecha_creacion() {
        return fecha_creacion;
    }

    public void setFecha_creacion(String fecha_creacion) {
        this.fecha_creacion = fecha_creacion;
    }

    public int getId_proveedor() {
        return id_proveedor;
    }

    public void setId_proveedor(int id_proveedor) {
        this.id_proveedor = id_proveedor;
    }

    public String getNombre_proveedor() {
        return nombre_proveedor;
    }

    public void setNombre_proveedor(String nombre_proveedor) {
        this.nombre_proveedor = nombre_proveedor;
    }

    public String getFecha_entrega() {
        return fecha_entrega;
    }

    public void setFecha_entrega(String fecha_entrega) {
        this.fecha_entrega = fecha_entrega;
    }

    public double getBase1() {
        return base1;
    }

    public void setBase1(double base1) {
        this.base1 = base1;
    }

    public double getBase2() {
        return base2;
    }

    public void setBase2(double base2) {
        this.base2 = base2;
    }

    public double getBase3() {
        return base3;
    }

    public void setBase3(double base3) {
        this.base3 = base3;
    }

    public double getBase4() {
        return base4;
    }

    public void setBase4(double base4) {
        this.base4 = base4;
    }

    public double getBase5() {
        return base5;
    }

    public void setBase5(double base5) {
        this.base5 = base5;
    }

    public double getIva1() {
        return iva1;
    }

    public void setIva1(double iva1) {
        this.iva1 = iva1;
    }

    public double getIva2() {
        return iva2;
    }

    public void setIva2(double iva2) {
        this.iva2 = iva2;
    }

    public double getIva3() {
        return iva3;
    }

    public void setIva3(double iva3) {
        this.iva3 = iva3;
    }

    public double getIva4() {
        return iva4;
    }

    public void setIva4(double iva4) {
        this.iva4 = iva4;
    }

    public double getIva5() {
        return iva5;
    }

    public void setIva5(double iva5) {
        this.iva5 = iva5;
    }

    public double getTotal_iva1() {
        return total_iva1;
    }

    public void setTotal_iva1(double total_iva1) {
        this.total_iva1 = total_iva1;
    }

    public double getTotal_iva2() {
        return total_iva2;
    }

    public void setTotal_iva2(double total_iva2) {
        this.total_iva2 = total_iva2;
    }

    public double getTotal_iva3() {
        return total_iva3;
    }

    public void setTotal_iva3(double total_iva3) {
        this.total_iva3 = total_iva3;
    }

    public double getTotal_iva4() {
        return total_iva4;
    }

    public void setTotal_iva4(double total_iva4) {
        this.total_iva4 = total_iva4;
    }

    public double getTotal_iva5() {
        return total_iva5;
    }

    public void setTotal_iva5(double total_iva5) {
        this.total_iva5 = total_iva5;
    }

    public double getSuma_bases() {
        return suma_bases;
    }

    public void setSuma_bases(double suma_bases) {
        this.suma_bases = suma_bases;
    }

    public double getSuma_ivas() {
        return suma_ivas;
    }

    public void setSuma_ivas(double suma_ivas) {
        this.suma_ivas = suma_ivas;
    }

    public double getTotal_documento() {
        return total_documento;
    }

    public void setTotal_documento(double total_documento) {
        this.total_documento = total_documento;
    }

    public int getId_almacen_destino() {
        return id_almacen_destino;
    }

    public void setId_almacen_destino(int id_almacen_destino) {
        this.id_almacen_destino = id_almacen_destino;
    }

    public String getFechaRecepFact() {
        return fechaRecepFact;
    }

    public void setFechaRecepFact(String fechaRecepFact) {
        this.fechaRecepFact = fechaRecepFact;
    }

    public int getEstadoPedido() {
        return estadoPedido;
    }

    public void setEstadoPedido(int estadoPedido) {
        this.estadoPedido = estadoPedido;
    }

    public int getIdTerminalCabecera() {
        return idTerminalCabecera;
    }

    public void setIdTerminalCabecera(int idTerminalCabecera) {
        this.idTerminalCabecera = idTerminalCabecera;
    }

    public int getIdEmpleado() {
        return idEmpleado;
    }

    public void setIdEmpleado(int idEmpleado) {
        this.idEmpleado = idEmpleado;
    }

    /**
     * Keeps only the lines whose number, type and series all equal this order's. For example, with
     * numero 5, id_tipo 1 and id_serie 2, a line (5, 1, 2) stays and a line (6, 1, 2) is removed.
     */
    public ArrayList<Lineas_Pedidos> getLin_ped() {
        ArrayList<Lineas_Pedidos> auxLin_ped=new ArrayList<>();
        // Throws NullPointerException if setLin_ped was never called, since lin_ped is then null.
        for(int i=0;i<lin_ped.size();i++){
            if(lin_ped.get(i).getNumero()==getNumero()&&getId_tipo()==lin_ped.get(i).getIdTipo()&&getId_serie()==lin_ped.get(i).getIdSerie()){
                auxLin_ped.add(lin_ped.get(i));
            }
        }
        // Clearing and refilling the same list object rather than returning auxLin_ped also
        // removes the non-matching lines from the list the caller passed to setLin_ped, and from
        // any other holder of that list.
        lin_ped.clear();
        lin_ped.addAll(auxLin_ped);
        return lin_ped;
    }

    public void setLin_ped(ArrayList<Lineas_Pedidos> lin_ped) {
        this.lin_ped = lin_ped;
    }
}
