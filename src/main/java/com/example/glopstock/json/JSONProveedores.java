package com.example.glopstock.json;

import com.example.glopstock.Utilities;
import com.example.glopstock.models.Parametros;
import com.example.glopstock.models.Producto;
import com.example.glopstock.models.Proveedor;

import java.io.FileReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the supplier file at the path Utilities gives for index 3. It holds either the supplier
 * list (a top-level array) or one supplier with its order template (an object), whichever was
 * fetched last.
 */
public class JSONProveedores {
    private static final String SDproveedoresJSON = Utilities.getPathByNumJson(3);

    static String JSON_ID = "provider_id";
    static String JSON_NOMBRE = "name";
    static String JSON_CENTRAL = "is_central";
    static String JSON_PLANTILLA = "templates";

    static String JSON_ID_PRODUCTO = "product_id";
    static String JSON_NOMBRE_PRODUCTO = "product_name";
    static String JSON_CODIGO_BARRAS = "barcode";
    static String JSON_CODIGO_BARRAS_LIBRE = "free_barcode";
    static String JSON_CODIGO_BARRAS_FORMATO = "format_barcode";
    static String JSON_NAME_POS = "name_pos";
    static String JSON_FECHA_CREACION = "creation_date";
    static String JSON_FECHA_MODIFICACION = "modification_date";
    static String JSON_ID_GRUPO_COCINA = "kitchen_group_id";
    static String JSON_GRUPO_COCINA = "kitchen_group_name";
    static String JSON_ID_FORMATO = "package_id";
    static String JSON_ENVASE = "package_name";
    static String JSON_TALLA = "size";
    static String JSON_COLOR = "color";
    static String JSON_COMPLEMENTOS = "complements";
    static String JSON_TYC = "tyc";
    static String JSON_PARAMETROS = "parameters";
    static String JSON_PEDIDO_MINIMO = "min_order";
    static String JSON_STOCK = "stock";

    /**
     * Returns a new list on every call, never null. It is empty when the file is missing, cannot
     * be parsed or holds a supplier object instead of the list. An entry without a numeric id or
     * a name is skipped.
     */
    public static ArrayList<Proveedor> readProveedores() {
        JSONParser jsonParser = new JSONParser();
        ArrayList<Proveedor> proveedores = new ArrayList<>();
        try {
            Object leido = jsonParser.parse(new FileReader(SDproveedoresJSON));
            if (leido instanceof JSONArray) {
                JSONArray proveedoresArray = (JSONArray) leido;
                for (int i = 0; i < proveedoresArray.size(); i++) {
                    try {
                        proveedores.add(leeProveedor((JSONObject) proveedoresArray.get(i)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proveedores;
    }

    /**
     * Reads the supplier detail with its order template. Every call reads the file again and
     * builds new Producto objects. Never returns null: when the file is missing or is not a
     * supplier object, an empty supplier with an empty template comes back. A template product
     * without a numeric id or a name is skipped.
     */
    public static Proveedor readProveedor() {
        JSONParser jsonParser = new JSONParser();
        Proveedor proveedor = new Proveedor();
        try {
            Object leido = jsonParser.parse(new FileReader(SDproveedoresJSON));
            if (leido instanceof JSONObject) {
                JSONObject p = (JSONObject) leido;
                try {
                    proveedor = leeProveedor(p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONArray plantilla = (JSONArray) p.get(JSON_PLANTILLA);
                if (plantilla != null) {
                    for (int i = 0; i < plantilla.size(); i++) {
                        try {
                            proveedor.getPlantillaPedidos().add(leeProducto((JSONObject) plantilla.get(i)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proveedor;
    }

    /**
     * The id and the name are required and throw when missing; is_central ("1"/"0" or 1/0) is
     * optional and means not central when absent.
     */
    private static Proveedor leeProveedor(JSONObject p) {
        Proveedor proveedor = new Proveedor();
        proveedor.setId(Integer.valueOf(p.get(JSON_ID).toString()));
        proveedor.setNombre(p.get(JSON_NOMBRE).toString());
        try {
            proveedor.setEsCentralCompras(Integer.valueOf(p.get(JSON_CENTRAL).toString()) == 1);
        } catch (Exception ignored) {}
        return proveedor;
    }

    /**
     * Builds the product from the empty constructor, so size, colour and complements stay "" when
     * absent and the ordered amount is 0. The id and the name are required. Without a "tyc" value
     * the product counts as TyC when it has a size, colour or complements.
     */
    private static Producto leeProducto(JSONObject j) {
        Producto producto = new Producto();
        producto.setId(Integer.valueOf(j.get(JSON_ID_PRODUCTO).toString()));
        producto.setNombre(j.get(JSON_NOMBRE_PRODUCTO).toString());
        producto.setCodigoBarras(texto(j, JSON_CODIGO_BARRAS));
        producto.setCodigoBarrasLibre(texto(j, JSON_CODIGO_BARRAS_LIBRE));
        producto.setCodigoBarrasFormato(texto(j, JSON_CODIGO_BARRAS_FORMATO));
        producto.setNamePos(texto(j, JSON_NAME_POS));
        producto.setFechaCreacion(texto(j, JSON_FECHA_CREACION));
        producto.setFechaModificacion(texto(j, JSON_FECHA_MODIFICACION));
        producto.setDescripcion_grupoCocina(texto(j, JSON_GRUPO_COCINA));
        producto.setTipoEnvase(j.get(JSON_ENVASE) != null ? j.get(JSON_ENVASE).toString() : "");
        try {
            producto.setIdGrupoCocina(Integer.valueOf(j.get(JSON_ID_GRUPO_COCINA).toString()));
        } catch (Exception ignored) {}
        try {
            producto.setIdFormato(Integer.valueOf(j.get(JSON_ID_FORMATO).toString()));
        } catch (Exception ignored) {}
        if (j.get(JSON_TALLA) != null) {
            producto.setTalla(j.get(JSON_TALLA).toString());
        }
        if (j.get(JSON_COLOR) != null) {
            producto.setColor(j.get(JSON_COLOR).toString());
        }
        if (j.get(JSON_COMPLEMENTOS) != null) {
            producto.setComplementos(j.get(JSON_COMPLEMENTOS).toString());
        }
        try {
            producto.setTyC(Integer.valueOf(j.get(JSON_TYC).toString()) == 1);
        } catch (Exception e) {
            producto.setTyC(!producto.getTalla().isEmpty() || !producto.getColor().isEmpty()
                    || !producto.getComplementos().isEmpty());
        }

        double pedidoMinimo = 0;
        double stock = 0;
        JSONObject parametros = null;
        try {
            parametros = (JSONObject) j.get(JSON_PARAMETROS);
        } catch (Exception ignored) {}
        if (parametros != null) {
            try {
                pedidoMinimo = Double.valueOf(parametros.get(JSON_PEDIDO_MINIMO).toString());
            } catch (Exception ignored) {}
            try {
                stock = Double.valueOf(parametros.get(JSON_STOCK).toString());
            } catch (Exception ignored) {}
        }
        producto.setParametros(new Parametros(pedidoMinimo, stock));
        return producto;
    }

    /**
     * The text of an optional key, or null when it is absent or JSON null.
     */
    private static String texto(JSONObject j, String clave) {
        Object valor = j.get(clave);
        return valor == null ? null : valor.toString();
    }
}
