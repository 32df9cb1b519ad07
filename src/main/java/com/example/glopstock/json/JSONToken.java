/*
 * Reads the access_token value from the token JSON file at slot 1 of Utilities.getPathByNumJson.
 * It returns an empty string on any failure.
 */
package com.example.glopstock.json;

import com.example.glopstock.Utilities;

import java.io.FileReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSONToken  {
    private static final String SDtockenJSON = Utilities.getPathByNumJson(1);
    private static String JSONAccessTockem = "access_token";
    private static String JSONExpiresIn = "expires_in";
    private static String JSONTockenType = "token_type";

    public static String readAccessTocken() {
        String tocken;
        // Crear instancia de JSONparser
        JSONParser jsonParser = new JSONParser();

        try (FileReader lector = new FileReader(SDtockenJSON)) {
            // Obtener objeto de JSONObject
            JSONObject obj = (JSONObject) jsonParser.parse(lector);
            // A missing key makes get return null, so toString throws and the catch returns "",
            // the same result as a missing file.
            tocken= obj.get(JSONAccessTockem).toString();

        } catch (Exception e) {
            e.printStackTrace();
            tocken = "";
        }
        return tocken;
    }
}
