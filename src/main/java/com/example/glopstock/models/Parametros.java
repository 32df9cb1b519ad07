package com.example.glopstock.models;

/**
 * Order parameters of a template product: the minimum order amount and the current stock.
 */
public class Parametros {
    private double pedidoMinimo;
    private double stock;

    public Parametros(double pedidoMinimo, double stock){
        this.pedidoMinimo = pedidoMinimo;
        this.stock = stock;
    }

    public double getPedidoMinimo() {
        return pedidoMinimo;
    }

    public double getStock() {
        return stock;
    }
}
