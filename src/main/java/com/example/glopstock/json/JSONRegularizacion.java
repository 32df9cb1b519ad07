package com.example.glopstock.json;

import com.example.glopstock.Utilities;
import com.example.glopstock.models.Linea_Regularizacion;
import com.example.glopstock.ui.home.HomeFragment;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stock regularisation documents: reads the stock rows (path 11), the saved paused document
 * (path 13) and the header of the document just created (path 14), and builds the bodies sent to
 * cloud/documents/stock.
 */
public class JSONRegularizacion {
    private static final String SDstockJSON = Utilities.getPathByNumJson(11);
    private static final String SDdocumentoJSON = Utilities.getPathByNumJson(13);
    private static final String SDcabeceraJSON = Utilities.getPathByNumJson(14);

    static String JSON_NUM_DOC = "num_doc";
    static String JSON_ID_TIPO = "type_id";
    static String JSON_ID_SERIE = "serie_id";
    static String JSON_ID_TERMINAL = "terminal_id";
    static String JSON_ID_ALMACEN = "warehouse_id";
    static String JSON_TERMINAR = "terminar";
    static String JSON_LINES = "lines";
    static String JSON_ID_PRODUCTO = "product_id";
    static String JSON_NOMBRE_PRODUCTO = "product_name";
    static String JSON_ENVASE = "package_name";
    static String JSON_STOCK = "stock";
    static String JSON_NUEVO_STOCK = "new_stock";
    static String JSON_ALMACEN = "warehouse_name";
    static String JSON_CODIGO_BARRAS = "barcode";
    static String JSON_FECHA = "date";

    /**
     * Body that creates a new stock document for HomeFragment's current terminal and warehouse
     * (0 when they were not resolved, which the server takes as any terminal).
     */
    public static String crearJSON(ArrayList<Linea_Regularizacion> lineas, boolean terminar) {
        return "{" +
                "\n    \"" + JSON_ID_TERMINAL + "\": " + HomeFragment.idTerminal + "," +
                "\n    \"" + JSON_ID_ALMACEN + "\": " + HomeFragment.idalmacen + "," +
                "\n    \"" + JSON_TERMINAR + "\": " + (terminar ? 1 : 0) + "," +
                "\n    \"" + JSON_LINES + "\": " + crearLineas(lineas) +
                "\n}";
    }

    /**
     * Body of the edit of the open document. The header is taken from the first line, so the list
     * must not be empty. terminar=true applies the new stocks and closes the document; false keeps
     * it paused.
     */
    public static String crearEdicionJSON(ArrayList<Linea_Regularizacion> lineas, boolean terminar) {
        Linea_Regularizacion cabecera = lineas.get(0);
        return "{" +
                "\n    \"" + JSON_NUM_DOC + "\": " + cabecera.getNumero() + "," +
                "\n    \"" + JSON_ID_TIPO + "\": " + cabecera.getType_id() + "," +
                "\n    \"" + JSON_ID_SERIE + "\": " + cabecera.getSerie_id() + "," +
                "\n    \"" + JSON_TERMINAR + "\": " + (terminar ? 1 : 0) + "," +
                "\n    \"" + JSON_LINES + "\": " + crearLineas(lineas) +
                "\n}";
    }

    /**
     * Body of the deletion of a stock document. The callers pass the header fields as number,
     * series, type.
     */
    public static String crearJSONBorrado(int numDoc, int serieId, int typeId) {
        return "{" +
                "\n    \"" + JSON_NUM_DOC + "\": " + numDoc + "," +
                "\n    \"" + JSON_ID_TIPO + "\": " + typeId + "," +
                "\n    \"" + JSON_ID_SERIE + "\": " + serieId +
                "\n}";
    }

    /**
     * One object per line. A line without a date takes the current time; the date is written
     * "yyyy-MM-dd HH:mm:ss", the format setFechaHora(String) reads back.
     */
    private static String crearLineas(ArrayList<Linea_Regularizacion> lineas) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = "[";
        for (int i = 0; i < lineas.size(); i++) {
            Linea_Regularizacion l = lineas.get(i);
            Date fecha = l.getFecha() != null ? l.getFecha() : Calendar.getInstance().getTime();
            result += "\n      {" +
                    "\n        \"" + JSON_NUM_DOC + "\": " + l.getNumero() + "," +
                    "\n        \"" + JSON_ID_TIPO + "\": " + l.getType_id() + "," +
                    "\n        \"" + JSON_ID_SERIE + "\": " + l.getSerie_id() + "," +
                    "\n        \"" + JSON_ID_PRODUCTO + "\": " + l.getId_product() + "," +
                    "\n        \"" + JSON_ID_ALMACEN + "\": " + l.getId_almacen() + "," +
                    "\n        \"" + JSON_STOCK + "\": " + l.getStock() + "," +
                    "\n        \"" + JSON_NUEVO_STOCK + "\": " + l.getNuevo_stock() + "," +
                    "\n        \"" + JSON_FECHA + "\": \"" + formato.format(fecha) + "\"" +
                    "\n      }";
            if (i != lineas.size() - 1) {
                result += ",";
            }
        }
        result += "\n    ]";
        return result;
    }

    /**
     * One line per stock row of the file at path 11. nuevo_stock is left at -1 (not entered).
     * A row without a numeric product id or a name is skipped. Never returns null.
     */
    public static ArrayList<Linea_Regularizacion> readRegularizacion() {
        JSONParser jsonParser = new JSONParser();
        ArrayList<Linea_Regularizacion> lineas = new ArrayList<>();
        try {
            JSONArray stockArray = (JSONArray) jsonParser.parse(new FileReader(SDstockJSON));
            for (int i = 0; i < stockArray.size(); i++) {
                try {
                    JSONObject s = (JSONObject) stockArray.get(i);
                    Linea_Regularizacion l = new Linea_Regularizacion();
                    l.setId_product(Integer.valueOf(s.get(JSON_ID_PRODUCTO).toString()));
                    l.setDescripcion(s.get(JSON_NOMBRE_PRODUCTO).toString());
                    l.setDescripcion_envase(texto(s, JSON_ENVASE));
                    l.setDescipcion_almacen(texto(s, JSON_ALMACEN));
                    l.setCodigo_barras(texto(s, JSON_CODIGO_BARRAS));
                    try {
                        l.setStock(Double.valueOf(s.get(JSON_STOCK).toString()));
                    } catch (Exception ignored) {}
                    try {
                        l.setId_almacen(Integer.valueOf(s.get(JSON_ID_ALMACEN).toString()));
                    } catch (Exception ignored) {}
                    lineas.add(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lineas;
    }

    /**
     * The saved lines of the documents in the file at path 13, flattened. Every line takes the
     * number, type and series of its document. A line without a numeric product id is skipped;
     * a missing or malformed date leaves the date unset. Never returns null.
     */
    public static ArrayList<Linea_Regularizacion> readDocumento() {
        JSONParser jsonParser = new JSONParser();
        ArrayList<Linea_Regularizacion> lineas = new ArrayList<>();
        try {
            JSONArray documentos = (JSONArray) jsonParser.parse(new FileReader(SDdocumentoJSON));
            for (int i = 0; i < documentos.size(); i++) {
                JSONObject d = (JSONObject) documentos.get(i);
                int numero = entero(d, JSON_NUM_DOC), tipo = entero(d, JSON_ID_TIPO), serie = entero(d, JSON_ID_SERIE);
                JSONArray lines = (JSONArray) d.get(JSON_LINES);
                if (lines == null) {
                    continue;
                }
                for (int j = 0; j < lines.size(); j++) {
                    try {
                        JSONObject s = (JSONObject) lines.get(j);
                        Linea_Regularizacion l = new Linea_Regularizacion();
                        l.setId_product(Integer.valueOf(s.get(JSON_ID_PRODUCTO).toString()));
                        l.setNumero(numero);
                        l.setType_id(tipo);
                        l.setSerie_id(serie);
                        try {
                            l.setNuevo_stock(Double.valueOf(s.get(JSON_NUEVO_STOCK).toString()));
                        } catch (Exception ignored) {}
                        try {
                            l.setFechaHora(s.get(JSON_FECHA).toString());
                        } catch (Exception ignored) {}
                        lineas.add(l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lineas;
    }

    /**
     * "num_doc,type_id,serie_id" of the document created last (path 14). A value that cannot be
     * read is 0, so the callers always get three integers.
     */
    public static String leeCabecera() {
        JSONParser jsonParser = new JSONParser();
        int numero = 0, tipo = 0, serie = 0;
        try {
            JSONObject c = (JSONObject) jsonParser.parse(new FileReader(SDcabeceraJSON));
            numero = entero(c, JSON_NUM_DOC);
            tipo = entero(c, JSON_ID_TIPO);
            serie = entero(c, JSON_ID_SERIE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numero + "," + tipo + "," + serie;
    }

    /**
     * The integer of an optional key, or 0 when it is absent or not an integer.
     */
    private static int entero(JSONObject j, String clave) {
        try {
            return Integer.valueOf(j.get(clave).toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The text of an optional key, or null when it is absent or JSON null.
     */
    private static String texto(JSONObject j, String clave) {
        Object valor = j.get(clave);
        return valor == null ? null : valor.toString();
    }
}
