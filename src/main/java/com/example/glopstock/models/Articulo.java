/*
 * Holds a scanned code with a quantity and a selection flag. Quantities are rounded to eight
 * decimals when set through either the two-argument constructor or setCant.
 */
package com.example.glopstock.models;

public class Articulo {
    private String cod;
    private double cant;
    private boolean seleccionado =false;

    /**
     * Skips rounding; cant stays 0.0 and cod null.
     */
    public Articulo(){

    }

    public Articulo (String codEAN,double cantidad){
        cod = codEAN;
        // Multiplying by 1e8, rounding to a long and dividing back keeps eight decimals:
        // 1.123456789 becomes 112345678.9, rounds to 112345679 and gives 1.12345679.
        cant = Math.round(cantidad * 100000000d) / 100000000d;
    }

    public String getCod() {
        return cod;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public double getCant() {
        return cant;
    }

    public void setCant(double cantidad) {
        cant = Math.round(cantidad * 100000000d) / 100000000d;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    @Override
    public String toString() {
        return "Articulo{" +
                "cod='" + cod + '\'' +
                ", cant=" + cant +
                '}';
    }
}
