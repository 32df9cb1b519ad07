/*
 * Builds absolute paths for the app's JSON files from a small integer code. All the files sit in
 * one InventarioGlop folder under the external storage root, and code 0 also creates that folder
 * when it is absent.
 */
package com.example.glopstock;

import android.os.Environment;

import java.io.File;

public class Utilities {

    /**
     * Read once when the class loads. Every path is built from this root, and the folder name ends
     * in a slash so file names can be appended directly.
     */
    public static String SDcardPath = Environment.getExternalStorageDirectory().getPath();
    public static String SDcardPathInventario = SDcardPath + "/InventarioGlop/";
    public static final String EMAIL = "noreply@mail.example";
    public static final String PASSWORD = "YOUR_PASSWORD";

    /**
     * Base names for codes 0 to 6; codes 7 to 14 use literal names inside the switch.
     */
    private static String listas = "listas";
    private static String token = "token";
    private static String terminales = "terminales";
    private static String proveedores = "proveedores";
    private static String productos = "productos";
    private static String pedidos = "pedidos";
    private static String filtro = "pruebasfiltros";
    private static String ruta = "Este equipo/Redmi Note 9/Almacenamiento interno compartido/InventarioGlop/";

    /**DEVUELVE LA RUTA DEL FICHERO RAIZ/InventarioGlop/NOMBRE+.JSON QUE CORRESPONDE AL NUMERO PASADO,
     SI EL NUMERO NO CORRESPONDE A NINGUN FICHERO DEVUELVE NULL**/
    public static String getPathByNumJson(int num) {
        // Maps codes 0 to 14 to file names; for example 10 gives the root followed by
        // /InventarioGlop/albaran.json. Any other code falls through and the method returns null.
        switch (num) {
            //CREA LA CARPETA SI NO EXISTE
            case 0:
                // Only this case creates the folder, and mkdir makes just the last level, so the
                // storage root must already exist. Other codes return a path without checking for
                // the folder.
                if(!new File(SDcardPathInventario).exists()){
                    new File(SDcardPathInventario).mkdir();
                }
                return SDcardPathInventario + listas + ".json";

            case 1:
                return SDcardPathInventario + token + ".json";

            case 2:
                return SDcardPathInventario + terminales + ".json";

            case 3:
                return SDcardPathInventario + proveedores + ".json";

            case 4:
                return SDcardPathInventario + productos + ".json";

            case 5:
                return SDcardPathInventario + pedidos + ".json";

            case 6:
                return SDcardPathInventario + filtro + ".json";

            case 7:
                return SDcardPathInventario + "pedidoCC" + ".json";

            case 8:
                return SDcardPathInventario + "pedido" + ".json";

            case 9:
                return SDcardPathInventario + "albaranCC" + ".json";

            case 10:
                return SDcardPathInventario + "albaran" + ".json";
            case 11:
                return SDcardPathInventario + "stock_regularizacion" + ".json";
            case 12:
                return SDcardPathInventario + "stock_regularizacion_save" + ".json";
            case 13:
                return SDcardPathInventario + "stock_regularizacion_documento" + ".json";
            case 14:
                return SDcardPathInventario + "cabecera_inicial" + ".json";




        }
        return null;
    }

}
