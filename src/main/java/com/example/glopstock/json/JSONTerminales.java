/*
 * Reads the terminals file, a JSON array of objects, into a list of Terminal objects. Each element
 * must carry a description and an id. Group, default employee and warehouse ids are optional. The
 * path is resolved once, when the class is loaded, so readTerminales always reads the same file.
 */
package com.example.glopstock.json;

import com.example.glopstock.Utilities;
import com.example.glopstock.models.Terminal;

import java.io.FileReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSONTerminales {
    /**
     * Resolved through Utilities.getPathByNumJson with slot 2; JSONToken uses slot 1.
     */
    private static final String SDterminalesJSON = Utilities.getPathByNumJson(2);

    /**
     * The JSON keys read from each array element; they must match the file's field names exactly.
     */
    static String JSON_ID = "terminal_id";
    static String JSON_DESCRIPCION = "description";
    static String JSON_ID_GRUPO = "terminal_groups_id";
    static String JSON_ID_EMPLEADO = "employee_id";
    static String JSON_ID_ALMACEN = "warehouse_id";

    public static ArrayList<Terminal> readTerminales()  {
        // Crear instancia de JSONparser
        JSONParser jsonParser = new JSONParser();
        Terminal t;
        ArrayList<Terminal>terminales = new ArrayList<>();
        try (FileReader lector = new FileReader(SDterminalesJSON)) {
            // Obtener objeto de JSONArray
            JSONArray terminalesArray = (JSONArray) jsonParser.parse(lector);
            // A missing description or id throws, and the outer catch ends the loop, so terminals
            // already added are still returned and the rest are dropped.
            for (int i = 0; i < terminalesArray.size(); i++) {
                t = new Terminal();
                JSONObject terminal = (JSONObject) terminalesArray.get(i);

                    t.setDescripcion(terminal.get(JSON_DESCRIPCION).toString());
                    t.setId(Integer.valueOf(terminal.get(JSON_ID).toString()));
                    // Each optional id has its own catch, so a missing or non-numeric value only
                    // skips that setter; the Terminal is still added.
                    try{
                        t.setIdGrupo(Integer.valueOf(terminal.get(JSON_ID_GRUPO).toString()));
                    }catch (Exception ignored){}
                    try{
                        t.setIdEmpleadoDefecto(Integer.valueOf(terminal.get(JSON_ID_EMPLEADO).toString()));
                    }catch (Exception ignored){}
                    try{
                        t.setIdAlmacen(Integer.valueOf(terminal.get(JSON_ID_ALMACEN).toString()));
                    }catch (Exception ignored){}

                    terminales.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return terminales;
    }
}
