package com.example.glopstock.json;

import com.example.glopstock.Utilities;
import com.example.glopstock.models.Articulo;
import com.example.glopstock.models.Lista;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads and writes the local-mode lists in the file at the path Utilities gives for index 0:
 * [{"nombre":"Documento 1","articulos":[{"cod":"8412345678901","cant":2.0}]}].
 * Getting that path creates the InventarioGlop folder when it is missing, once, when this class
 * loads.
 */
public class JSONListas {
    private static final String SDlistasJSON = Utilities.getPathByNumJson(0);

    static String JSON_NOMBRE = "nombre";
    static String JSON_ARTICULOS = "articulos";
    static String JSON_COD = "cod";
    static String JSON_CANT = "cant";

    /**
     * Returns a new list on every call, never null. It is empty when the file is missing or cannot
     * be parsed; a failure in the middle keeps the lists read before it. The selection flag is not
     * stored, so every list comes back unselected.
     */
    public static ArrayList<Lista> readListasJSON() {
        JSONParser jsonParser = new JSONParser();
        ArrayList<Lista> listas = new ArrayList<>();
        try {
            JSONArray listasArray = (JSONArray) jsonParser.parse(new FileReader(SDlistasJSON));
            for (int i = 0; i < listasArray.size(); i++) {
                JSONObject l = (JSONObject) listasArray.get(i);
                Lista lista = new Lista(l.get(JSON_NOMBRE).toString());
                JSONArray articulos = (JSONArray) l.get(JSON_ARTICULOS);
                if (articulos != null) {
                    for (int j = 0; j < articulos.size(); j++) {
                        JSONObject a = (JSONObject) articulos.get(j);
                        lista.getArticulos().add(new Articulo(a.get(JSON_COD).toString(),
                                Double.valueOf(a.get(JSON_CANT).toString())));
                    }
                }
                listas.add(lista);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listas;
    }

    /**
     * Overwrites the file with every list given. Returns false when the file cannot be written.
     */
    public static boolean writeListasJSON(ArrayList<Lista> listas) {
        JSONArray listasArray = new JSONArray();
        for (Lista lista : listas) {
            JSONObject l = new JSONObject();
            JSONArray articulos = new JSONArray();
            for (Articulo articulo : lista.getArticulos()) {
                JSONObject a = new JSONObject();
                a.put(JSON_COD, articulo.getCod());
                a.put(JSON_CANT, articulo.getCant());
                articulos.add(a);
            }
            l.put(JSON_NOMBRE, lista.getNombre());
            l.put(JSON_ARTICULOS, articulos);
            listasArray.add(l);
        }
        try {
            FileWriter writer = new FileWriter(SDlistasJSON);
            writer.write(listasArray.toJSONString());
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
