/*
 * Converts purchase orders (Pedido with Lineas_Pedidos) to and from JSON text using json-simple
 * for reading and plain string concatenation for writing. The four create methods read static
 * fields of ItemFragment (esCentralCompras, and for the saved variants distribuidor and
 * idProveedor) at call time, so those must hold the current order's values before a call.
 * readPedido parses a JSON array of orders from a fixed path. readPedidoGuardado and
 * readPedidoAlbaranGuardado each parse a single order object from a caller-given path, matching
 * the layouts written by createJsonGuardado and createPedidoAlbaranGuardado. Every field is parsed
 * inside its own try block, so a missing key or malformed value leaves that model field at its
 * default instead of aborting the read. readPedido(int, int) picks one order out of readPedido's
 * result.
 */
package com.example.glopstock.json;

import com.example.glopstock.Utilities;
import com.example.glopstock.models.Lineas_Pedidos;
import com.example.glopstock.models.Pedido;
import com.example.glopstock.ui.listas.ItemFragment;

import java.io.FileReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds only static constants and static methods; no instance state is kept between calls, and
 * every reader reopens and reparses its file on each call.
 */
public class JSONPedidos {

    /**
     * Path of the file parsed by readPedido(), resolved once through Utilities when the class is
     * initialised, so a later change in what Utilities returns is not seen here.
     */
    private static final String SDpedidosJSON = Utilities.getPathByNumJson(5);
    private static final String SDpedidosJSONGuardado = Utilities.getPathByNumJson(7);
    /**
     * Key names passed to JSONObject.get on each order object by the read methods; a key absent
     * from the object makes get return null, and the following toString throws, which the
     * per-field catch swallows.
     */
    private static final String IVA1 = "tax1";
    private static final String IVA2 = "tax2";
    private static final String IVA3 = "tax3";
    private static final String IVA4 = "tax4";
    private static final String IVA5 = "tax5";
    private static final String BASE1 = "base1";
    private static final String BASE2 = "base2";
    private static final String BASE3 = "base3";
    private static final String BASE4 = "base4";
    private static final String BASE5 = "base5";
    private static final String TOTAL_IVA1 = "total_tax1";
    private static final String TOTAL_IVA2 = "total_tax2";
    private static final String TOTAL_IVA3 = "total_tax3";
    private static final String TOTAL_IVA4 = "total_tax4";
    private static final String TOTAL_IVA5 = "total_tax5";
    private static final String ESTADO_PEDIDO = "order_status";
    private static final String TOTAL_DOCUMENTO = "total_doc";
    private static final String FECHA_RECEPT_FRA = "fecha_recept_fra";
    private static final String ID_ALMACEN_DESTINO = "id_almacen_destino";
    private static final String ID_TERMINAL_CABECERA = "terminal_id";
    private static final String SUMA_BASES = "sum_bases";
    private static final String SUMA_IVAS = "sum_taxes";
    private static final String NOMBRE_PROVEEDOR = "provider_name";
    private static final String FECHA_ENTREGA = "delivery_date";
    private static final String FECHA_CREACION = "creation_date";
    private static final String NUM_DOC = "num_doc";
    private static final String ID_TIPO = "type_id";
    private static final String ID_SERIE = "serie_id";
    private static final String ID_PROVEEDOR = "provider_id";
    /**
     * Keys looked up on each element of the "lines" array; LINEA carries the line number that
     * createPedidoAlbaran and createPedidoAlbaranGuardado write back out.
     */
    private static final String LINEA = "line";
    private static final String LINES = "lines";
    private static final String ID_ARTICULO = "product_id";
    private static final String DESCRIPCION_ARTICULO = "product_name";
    private static final String PRECIO = "price";
    /**
     * readPedido takes the ordered quantity from this key and subtracts SERVIDO from it, while the
     * saved-file readers use PRODUCT_AMOUNT instead.
     */
    private static final String CANTIDAD = "product_ud";
    private static final String DTO = "dto";
    private static final String ID_ENVASE = "package_id";
    private static final String TOTAL_DTO = "total_dto";
    private static final String ID_EMPLEADO = "employee_id";
    private static final String TERMINAL_ID = "terminal_id";
    /**
     * Used twice in readPedido: once to reduce the line quantity and again to store the delivered
     * amount on the line via setServido.
     */
    private static final String SERVIDO = "delivered";
    private static final String TOTAL_BRUTO = "total_bruto";
    private static final String TOTAL_LINEA = "total_line";
    private static final String IVA = "tax";
    private static final String TOTAL_IVA = "total_tax";
    private static final String BASE_IMP_IVA = "tax_amount";
    private static final String ID_PRODUCT = "product_id";
    private static final String ID_PROVIDER = "provider_id";
    /**
     * Key written for each line by all four create methods, and read back as the line quantity
     * only by readPedidoGuardado and readPedidoAlbaranGuardado.
     */
    private static final String PRODUCT_AMOUNT = "product_amount";

    /**
     * Builds the JSON body for a new order from pedido's product selection (getProductosPedidos),
     * not from its order lines. isEnviar adds an "enviar" flag. The text is assembled by hand, so
     * every value is written as a quoted string, including numbers.
     */
    public static String createJson(Pedido pedido, boolean isEnviar) {
        // Read from ItemFragment's static field at call time, so the output depends on UI state,
        // not on pedido.
        boolean es_central = ItemFragment.esCentralCompras;
        String result = "{";

        // In this method is_central is written as the quoted string "1" or "0", unlike the saved
        // and albaran variants, which write a bare number.
        if (es_central) {
            result += "\n" +
                    "    \"is_central\": \"1\",\n";
        } else {
            result += "\n" +
                    "    \"is_central\": \"0\",\n";
        }
        // When isEnviar is false the "enviar" key is left out entirely rather than written as "0".
        if(isEnviar){
            result += "\n" +
                    "    \"enviar\": \"1\",\n";
        }
        // terminal_id and provider_id come from pedido's getters, and their string form is
        // inserted between quotes as is.
        result += "\n" +
                "    \"terminal_id\": \"" + pedido.getIdTerminal() + "\"," +
                "\n   \"provider_id\": \"" + pedido.getId_proveedor() + "\"," +
                "\n  \"lines\": [\n  ";

        // One object per selected product, holding only its id and the requested quantity from
        // getCantidadPedida.
        for (int i=0;i<pedido.getProductosPedidos().size();i++){
            result += "{" +
                    "\n" +
                    "      \"product_id\": \"" + pedido.getProductosPedidos().get(i).getId() + "\"," +
                    "\n" +
                    "    \"product_amount\": \"" + pedido.getProductosPedidos().get(i).getCantidadPedida() + "\"" +
                    "\n" +
                    "   }";
            // A comma is appended after every element except the last; with three products, commas
            // follow indices 0 and 1 only, so the array stays valid JSON.
            if(i!=pedido.getProductosPedidos().size()-1){
                result += ",";
            }
        }

        // Closes the lines array and the root object; with an empty product list the result still
        // parses, giving "lines": [] with only whitespace inside.
        result += "\n" +
                "   ]" +
                "\n" +
                "     }" ;

        return result;
    }

    /**
     * Like createJson, but for the saved copy. It adds provider_name from
     * ItemFragment.distribuidor and a product_name per line, both escaped, and writes is_central
     * as a bare number instead of a string. readPedidoGuardado reads this layout back.
     */
    public static String createJsonGuardado(Pedido pedido, boolean isEnviar) {
        // Flag read from ItemFragment at call time, as in createJson.
        boolean es_central = ItemFragment.esCentralCompras;
        String result = "{";
        // The provider name comes from the static ItemFragment.distribuidor rather than from
        // pedido; JSONObject.escape quotes characters such as double quotes and backslashes so the
        // name cannot break the string literal.
        String provider_name = "\n"+
                "    \"provider_name\": \"" + JSONObject.escape(ItemFragment.distribuidor) + "\"," +
                "\n";

        String enviar = "";
        if(isEnviar){
            enviar = "\n" +
                    "    \"enviar\": \"1\",\n";
        }

        String central = "\n" +
                "    \"is_central\": 0,\n";
        // Both branches assign the bare numeric form; none of the read methods in this class reads
        // is_central back.
        if (es_central) {
            central = "\n" +
                    "    \"is_central\": 1,\n";
        }else{
            central = "\n" +
                    "    \"is_central\": 0,\n";
        }

        // Pieces are appended in this order: provider_name, is_central, optional enviar, then the
        // same terminal_id, provider_id and lines section as createJson.
        result += provider_name;
        result += central;
        result += enviar;
        result += "\n" +
                "    \"terminal_id\": \"" + pedido.getIdTerminal() + "\"," +
                "\n   \"provider_id\": \"" + pedido.getId_proveedor() + "\"," +
                "\n  \"lines\": [\n  ";

        for (int i=0;i<pedido.getProductosPedidos().size();i++){
            // Each line gets the product's display name, escaped like the provider name;
            // readPedidoGuardado stores it as the line description because DESCRIPCION_ARTICULO is
            // also "product_name".
            String product_name = "\n" +
                    "    \"product_name\": \"" + JSONObject.escape(pedido.getProductosPedidos().get(i).getNombre()) + "\"," +
                    "\n";
            result += "{";
            result += product_name;
            result += "      \"product_id\": \"" + pedido.getProductosPedidos().get(i).getId() + "\"," +
                    "\n" +
                    "    \"product_amount\": \"" + pedido.getProductosPedidos().get(i).getCantidadPedida() + "\"" +
                    "\n" +
                    "   }";
            // Same rule as in createJson: a comma goes between elements, never after the last one.
            if(i!=pedido.getProductosPedidos().size()-1){
                result += ",";
            }
        }

        result += "\n" +
                "   ]" +
                "\n" +
                "     }" ;

        return result;
    }

    /**
     * Builds the JSON for turning an existing order into a delivery note. The source order is
     * identified by type_id, serie_id and num_doc, and each entry of getLin_ped becomes a line
     * with its line number, product id and quantity. No terminal_id, provider_id or enviar key is
     * written.
     */
    public static String createPedidoAlbaran(Pedido pedido) {
        // Read at call time from ItemFragment, so the caller must have set it for the order being
        // converted.
        boolean es_central = ItemFragment.esCentralCompras;
        String result = "{" +
                "\n";
        if (es_central){
            result += "\n" +
                    "    \"is_central\": 1,\n";
        }else{
            result += "\n" +
                    "    \"is_central\": 0,\n";
        }
        // The header starts directly with type_id, so is_central is the only key before it; the
        // three identifiers come from pedido's getters.
        result += "    \"type_id\": \"" + pedido.getId_tipo() + "\"," +
                "\n   \"serie_id\": \"" + pedido.getId_serie() + "\"," +
                "\n   \"num_doc\": \"" + pedido.getNumero() + "\"," +
                "\n  \"lines\": [\n  ";

        // Iterates the order lines, not getProductosPedidos; when pedido came from readPedido,
        // getCantidad is the pending quantity, ordered minus delivered, which readPedido computed.
        for (int i=0;i<pedido.getLin_ped().size();i++){
            result += "{" +
                    "\n" +
                    "      \"line\": \"" + pedido.getLin_ped().get(i).getLinea() + "\"," +
                    "\n" +
                    "      \"product_id\": \"" + pedido.getLin_ped().get(i).getId_articulo() + "\"," +
                    "\n" +
                    "    \"product_amount\": \"" + pedido.getLin_ped().get(i).getCantidad() + "\"" +
                    "\n" +
                    "   }";
            // Comma between line objects only, keeping the array valid for any line count
            // including one.
            if(i!=pedido.getLin_ped().size()-1){
                result += ",";
            }
        }

        result += "\n" +
                "   ]" +
                "\n" +
                "     }" ;



        return result ;
    }

    /**
     * Saved-copy variant of createPedidoAlbaran. It adds provider_id and provider_name taken from
     * ItemFragment's static fields, and adds per-line is_selected and product_name plus the line's
     * own type, series and number, so readPedidoAlbaranGuardado can rebuild the lines and their
     * checkbox state.
     */
    public static String createPedidoAlbaranGuardado(Pedido pedido) {
        boolean es_central = ItemFragment.esCentralCompras;
        // Defaults to the numeric 0 form and is replaced by 1 only when the static flag is set.
        String central = "\n" +
                "    \"is_central\": 0,\n";
        if (es_central){
            central = "\n" +
                    "    \"is_central\": 1,\n";
        }
        String provider_name = "\n"+
                "    \"provider_name\": \"" + JSONObject.escape(ItemFragment.distribuidor) + "\"," +
                "\n";
        // provider_id here comes from ItemFragment.idProveedor, not from pedido.getId_proveedor(),
        // so both must refer to the same provider for the saved copy to match the order.
        String id_proveedor = "\n"+
                "    \"provider_id\": \"" + ItemFragment.idProveedor + "\"," +
                "\n";
        // Header key order: is_central, provider_id, provider_name, then the order's type_id,
        // serie_id and num_doc.
        String result = "{" + central + id_proveedor + provider_name +
                "\n    \"type_id\": \"" + pedido.getId_tipo() + "\"," +
                "\n   \"serie_id\": \"" + pedido.getId_serie() + "\"," +
                "\n   \"num_doc\": \"" + pedido.getNumero() + "\"," +
                "\n  \"lines\": [\n  ";

        for (int i=0;i<pedido.getLin_ped().size();i++){
            // is_selected is written as the string "1" for selected lines and "0" otherwise;
            // readPedidoAlbaranGuardado treats only an exact "1" as selected.
            String seleccionado = "\n" +
                    "    \"is_selected\": \"0\",\n";
            if(pedido.getLin_ped().get(i).isSeleccionado()){
                seleccionado = "\n" +
                        "    \"is_selected\": \"1\",\n";
            }
            // The description is escaped so quotes or backslashes in a product name keep the JSON
            // parseable.
            String product_name = "\n" +
                    "    \"product_name\": \"" + JSONObject.escape(pedido.getLin_ped().get(i).getDescripcion_articulo()) + "\"," +
                    "\n";
            // Each line repeats the type, series and number from the line's own getters, which may
            // differ from the header values if lines were gathered from several orders.
            result += "{" + seleccionado + product_name+
                    "    \"type_id\": \"" + pedido.getLin_ped().get(i).getIdTipo() + "\"," +
                    "\n   \"serie_id\": \"" + pedido.getLin_ped().get(i).getIdSerie() + "\"," +
                    "\n   \"num_doc\": \"" + pedido.getLin_ped().get(i).getNumero() + "\"," +
                    "\n" +
                    "      \"line\": \"" + pedido.getLin_ped().get(i).getLinea() + "\"," +
                    "\n" +
                    "      \"product_id\": \"" + pedido.getLin_ped().get(i).getId_articulo() + "\"," +
                    "\n" +
                    "    \"product_amount\": \"" + pedido.getLin_ped().get(i).getCantidad() + "\"" +
                    "\n" +
                    "   }";
            // Comma only between line objects, as in the other builders.
            if(i!=pedido.getLin_ped().size()-1){
                result += ",";
            }
        }

        result += "\n" +
                "   ]" +
                "\n" +
                "     }" ;



        return result ;
    }

    /**
     * Parses the order list file into Pedido objects, leaving out orders whose "convertido" value
     * is 1 or 2. Each line's quantity is reduced by what was already delivered, and only lines
     * with a remaining quantity above zero are kept. If the file cannot be opened or parsed, the
     * result is an empty list.
     */
    public static ArrayList<Pedido> readPedido() {
        // Orders are appended as they are read, so if parsing fails partway the orders read so far
        // are still returned.
        ArrayList<Pedido> result_pedido = new ArrayList<>() ;
        ArrayList<Lineas_Pedidos> lin_ped = new ArrayList<>() ;

        // try-with-resources closes the reader even when parsing throws; a missing file raises
        // FileNotFoundException, handled by the outer catch.
        try (FileReader leerPedido = new FileReader(SDpedidosJSON)) {
            JSONParser parser = new JSONParser();
            Object objetoPedido = parser.parse(leerPedido);
            // The file's root must be a JSON array; any other root throws ClassCastException here
            // and the method returns an empty list.
            JSONArray pedidosJSONArray = (JSONArray) objetoPedido;

            for (int i = 0; i < pedidosJSONArray.size(); i++) {
                Pedido pedido = new Pedido();
                JSONObject p = (JSONObject) pedidosJSONArray.get(i);

                // Each field has its own try: json-simple gives whole numbers as Long, so
                // "type_id": 3 becomes "3" and then 3, while a missing key or a value such as
                // "3.5" throws and leaves the field unset without affecting the others.
                try {
                    pedido.setId_tipo(Integer.valueOf(p.get(ID_TIPO).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setId_serie(Integer.valueOf(p.get(ID_SERIE).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setNumero(Integer.valueOf(p.get(NUM_DOC).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setFecha_creacion(p.get(FECHA_CREACION).toString());
                }catch (Exception e){

                }
                try {
                    pedido.setId_proveedor(Integer.valueOf(p.get(ID_PROVEEDOR).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setNombre_proveedor(p.get(NOMBRE_PROVEEDOR).toString());
                }catch (Exception e){

                }
                try {
                    pedido.setFecha_entrega(p.get(FECHA_ENTREGA).toString());
                }catch (Exception e){

                }

                try {
                    pedido.setBase1(Double.valueOf(p.get(BASE1).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setBase2(Double.valueOf(p.get(BASE2).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setBase3(Double.valueOf(p.get(BASE3).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setBase4(Double.valueOf(p.get(BASE4).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setBase5(Double.valueOf(p.get(BASE5).toString()));
                }catch (Exception e){

                }

                try {
                    pedido.setIva1(Double.valueOf(p.get(IVA1).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIva2(Double.valueOf(p.get(IVA2).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIva3(Double.valueOf(p.get(IVA3).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIva4(Double.valueOf(p.get(IVA4).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIva5(Double.valueOf(p.get(IVA5).toString()));
                }catch (Exception e){

                }

                try {
                    pedido.setTotal_iva1(Double.valueOf(p.get(TOTAL_IVA1).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setTotal_iva2(Double.valueOf(p.get(TOTAL_IVA2).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setTotal_iva3(Double.valueOf(p.get(TOTAL_IVA3).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setTotal_iva4(Double.valueOf(p.get(TOTAL_IVA4).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setTotal_iva5(Double.valueOf(p.get(TOTAL_IVA5).toString()));
                }catch (Exception e){

                }

                try {
                    pedido.setSuma_bases(Double.valueOf(p.get(SUMA_BASES).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setSuma_ivas(Double.valueOf(p.get(SUMA_IVAS).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setTotal_documento(Double.valueOf(p.get(TOTAL_DOCUMENTO).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setId_almacen_destino(Integer.valueOf(p.get(ID_ALMACEN_DESTINO).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setFechaRecepFact(p.get(FECHA_RECEPT_FRA).toString());
                }catch (Exception e){

                }
                try {
                    pedido.setEstadoPedido(Integer.valueOf(p.get(ESTADO_PEDIDO).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIdTerminal(Integer.valueOf(p.get(TERMINAL_ID).toString()));
                }catch (Exception e){

                }
                try {
                    pedido.setIdEmpleado(Integer.valueOf(p.get(ID_EMPLEADO).toString()));
                }catch (Exception e){

                }

                // Stays false when "convertido" is missing or not an integer, so such orders are
                // kept.
                boolean isConvertido = false;

                try {
                    // Values 1 and 2 mark an order as converted; for example 0 keeps the order,
                    // while 2 excludes it from the result.
                    if (Integer.valueOf(p.get("convertido").toString()) == 1 || Integer.valueOf(p.get("convertido").toString()) == 2) {
                        isConvertido = true;
                    }
                }catch (Exception e){

                }

                // Stays null if "lines" is absent; the array.size() call below then throws and the
                // order ends up with an empty line list.
                JSONArray array = null;
                try {
                    array = (JSONArray) p.get(LINES);
                }catch (Exception e){

                }
                // A new list per order is required because the previous order's Pedido still holds
                // the old list; reusing it would pile every order's lines into each Pedido.
                lin_ped = new ArrayList<>();
                // Any failure while reading the lines stops reading the remaining lines of this order
                try {
                    for (int j = 0; j < array.size(); j++) {
                        Lineas_Pedidos linea_pedido = new Lineas_Pedidos();
                        JSONObject l = (JSONObject) array.get(j);
                        try {
                            linea_pedido.setIdTipo(Integer.valueOf(l.get(ID_TIPO).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setIdSerie(Integer.valueOf(l.get(ID_SERIE).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setNumero(Integer.valueOf(l.get(NUM_DOC).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setLinea(Integer.valueOf(l.get(LINEA).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setId_articulo(Integer.valueOf(l.get(ID_ARTICULO).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setDescripcion_articulo(l.get(DESCRIPCION_ARTICULO).toString());
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setPrecio(Double.valueOf(l.get(PRECIO).toString()));
                        }catch (Exception e){

                        }
                        try{
                            // Pending quantity = product_ud − delivered; for example 10 ordered
                            // with 4 delivered gives 6, and 10 with 10 delivered gives 0, so that
                            // line is dropped below.
                            linea_pedido.setCantidad( Double.valueOf(l.get(CANTIDAD).toString()) - Double.valueOf(l.get(SERVIDO).toString()));
                        }catch (Exception e){
                            // Used when "delivered" is missing or unparsable; if product_ud is
                            // missing too, this throws past the line's own catch and the outer
                            // catch ends the loop for this order.
                            linea_pedido.setCantidad( Double.valueOf(l.get(CANTIDAD).toString()) );
                        }

                        try {
                            linea_pedido.setDto(Double.valueOf(l.get(DTO).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setTotal_linea(Double.valueOf(l.get(TOTAL_LINEA).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setIva(Double.valueOf(l.get(IVA).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setBase_imp_linea(Double.valueOf(l.get(BASE_IMP_IVA).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setId_envase(Integer.valueOf(l.get(ID_ENVASE).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setTotal_iva(Double.valueOf(l.get(TOTAL_IVA).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setTotal_dto(Double.valueOf(l.get(TOTAL_DTO).toString()));
                        }catch (Exception e){

                        }
                        try {
                            linea_pedido.setTotal_bruto(Double.valueOf(l.get(TOTAL_BRUTO).toString()));
                        }catch (Exception e){

                        }

                        // The delivered amount is also stored by itself, separately from the
                        // already-reduced quantity.
                        try {
                            linea_pedido.setServido(Double.valueOf(l.get(SERVIDO).toString()));
                        }catch (Exception e){

                        }

                        try {
                            linea_pedido.setId_almacenDestino(Integer.valueOf(l.get(ID_ALMACEN_DESTINO).toString()));
                        }catch (Exception e){

                        }
                        //Si cantidad > 0 se añadan las lineas
                        if(linea_pedido.getCantidad()>0){
                            lin_ped.add(linea_pedido);
                        }


                    }
                }catch (Exception e){

                }
                // The order receives the filtered line list, which is empty when no line has a
                // positive pending quantity.
                try {
                    pedido.setLin_ped(lin_ped);
                }catch (Exception e){

                }

                //Si pedido está convertido para albarán o factura, no se leen los pedidos.
                if(!isConvertido){
                    result_pedido.add(pedido);
                }

            }
        } catch (Exception e) {
            // Any failure in opening, parsing or reading the root array ends the read; the trace
            // is printed and the orders collected before the failure are returned.
            e.printStackTrace();
        }

        return result_pedido;
    }

    /**
     * Reads one saved order written by createJsonGuardado and returns it as a list of zero or one
     * elements. Unlike readPedido it does not check "convertido", does not subtract delivered
     * amounts and keeps every line, including lines with a quantity of zero.
     */
    public static ArrayList<Pedido> readPedidoGuardado(String SDpedidosJSON) {
        ArrayList<Pedido> result_pedido = new ArrayList<>() ;
        ArrayList<Lineas_Pedidos> lin_ped = new ArrayList<>() ;
        // The parameter shadows the static field of the same name, so the caller's path is opened,
        // not the class's fixed order file.
        try (FileReader leerPedido = new FileReader(SDpedidosJSON)) {
            JSONParser parser = new JSONParser();
            Object objetoPedido = parser.parse(leerPedido);
            Pedido pedido = new Pedido();
            // The root must be a single JSON object; an array root throws here and the result is
            // an empty list.
            JSONObject p = (JSONObject) objetoPedido;

            // Saved files from createJsonGuardado carry only provider_name, terminal_id and
            // provider_id among these header keys, so the others stay at their Pedido defaults.
            try {
                pedido.setId_tipo(Integer.valueOf(p.get(ID_TIPO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setId_serie(Integer.valueOf(p.get(ID_SERIE).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setNumero(Integer.valueOf(p.get(NUM_DOC).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setFecha_creacion(p.get(FECHA_CREACION).toString());
            }catch (Exception e){

            }
            try {
                pedido.setId_proveedor(Integer.valueOf(p.get(ID_PROVEEDOR).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setNombre_proveedor(p.get(NOMBRE_PROVEEDOR).toString());
            }catch (Exception e){

            }
            try {
                pedido.setFecha_entrega(p.get(FECHA_ENTREGA).toString());
            }catch (Exception e){

            }

            try {
                pedido.setBase1(Double.valueOf(p.get(BASE1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase2(Double.valueOf(p.get(BASE2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase3(Double.valueOf(p.get(BASE3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase4(Double.valueOf(p.get(BASE4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase5(Double.valueOf(p.get(BASE5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setIva1(Double.valueOf(p.get(IVA1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva2(Double.valueOf(p.get(IVA2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva3(Double.valueOf(p.get(IVA3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva4(Double.valueOf(p.get(IVA4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva5(Double.valueOf(p.get(IVA5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setTotal_iva1(Double.valueOf(p.get(TOTAL_IVA1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva2(Double.valueOf(p.get(TOTAL_IVA2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva3(Double.valueOf(p.get(TOTAL_IVA3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva4(Double.valueOf(p.get(TOTAL_IVA4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva5(Double.valueOf(p.get(TOTAL_IVA5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setSuma_bases(Double.valueOf(p.get(SUMA_BASES).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setSuma_ivas(Double.valueOf(p.get(SUMA_IVAS).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_documento(Double.valueOf(p.get(TOTAL_DOCUMENTO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setId_almacen_destino(Integer.valueOf(p.get(ID_ALMACEN_DESTINO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setFechaRecepFact(p.get(FECHA_RECEPT_FRA).toString());
            }catch (Exception e){

            }
            try {
                pedido.setEstadoPedido(Integer.valueOf(p.get(ESTADO_PEDIDO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIdTerminal(Integer.valueOf(p.get(TERMINAL_ID).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIdEmpleado(Integer.valueOf(p.get(ID_EMPLEADO).toString()));
            }catch (Exception e){

            }
            // Null when "lines" is missing; the loop then throws at once and the order is returned
            // with no lines.
            JSONArray array = null;
            try {
                array = (JSONArray) p.get(LINES);
            }catch (Exception e){

            }
            // A failure on one line element, such as a non-object entry, stops reading the later
            // lines; lines already added are kept.
            try {
                for (int j = 0; j < array.size(); j++) {
                    Lineas_Pedidos linea_pedido = new Lineas_Pedidos();
                    JSONObject l = (JSONObject) array.get(j);
                    try {
                        linea_pedido.setIdTipo(Integer.valueOf(l.get(ID_TIPO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setIdSerie(Integer.valueOf(l.get(ID_SERIE).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setNumero(Integer.valueOf(l.get(NUM_DOC).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setLinea(Integer.valueOf(l.get(LINEA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_articulo(Integer.valueOf(l.get(ID_ARTICULO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setDescripcion_articulo(l.get(DESCRIPCION_ARTICULO).toString());
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setPrecio(Double.valueOf(l.get(PRECIO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        // The quantity is product_amount as written by createJsonGuardado from
                        // getCantidadPedida, with no delivered amount subtracted.
                        linea_pedido.setCantidad(Double.valueOf(l.get(PRODUCT_AMOUNT).toString()));
                    }catch (Exception e){

                    }

                    try {
                        linea_pedido.setDto(Double.valueOf(l.get(DTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_linea(Double.valueOf(l.get(TOTAL_LINEA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setIva(Double.valueOf(l.get(IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setBase_imp_linea(Double.valueOf(l.get(BASE_IMP_IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_envase(Integer.valueOf(l.get(ID_ENVASE).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_iva(Double.valueOf(l.get(TOTAL_IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_dto(Double.valueOf(l.get(TOTAL_DTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_bruto(Double.valueOf(l.get(TOTAL_BRUTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setServido(Double.valueOf(l.get(SERVIDO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_almacenDestino(Integer.valueOf(l.get(ID_ALMACEN_DESTINO).toString()));
                    }catch (Exception e){

                    }

                    // Every parsed line is added, with no check on the quantity.
                    lin_ped.add(linea_pedido);
                }
            }catch (Exception e){

            }
            // Sets the collected lines; an empty list when none could be read.
            try {
                pedido.setLin_ped(lin_ped);
            }catch (Exception e){

            }

            // Reached only if the file opened and its root was an object, which makes this a
            // one-element list.
            result_pedido.add(pedido);
        } catch (Exception e) {
            // On failure the trace is printed and the empty list is returned.
            e.printStackTrace();
        }

        return result_pedido;
    }

    /**
     * Reads one saved delivery-note draft written by createPedidoAlbaranGuardado, restoring each
     * line's selection flag together with its type, series, number and line number. Like
     * readPedidoGuardado, it returns a list of zero or one orders and applies no quantity filter.
     */
    public static ArrayList<Pedido> readPedidoAlbaranGuardado(String SDpedidosJSON) {
        ArrayList<Pedido> result_pedido = new ArrayList<>() ;
        ArrayList<Lineas_Pedidos> lin_ped = new ArrayList<>() ;
        // As in readPedidoGuardado, the path comes from the caller and shadows the static field.
        try (FileReader leerPedido = new FileReader(SDpedidosJSON)) {
            JSONParser parser = new JSONParser();
            Object objetoPedido = parser.parse(leerPedido);
            Pedido pedido = new Pedido();
            JSONObject p = (JSONObject) objetoPedido;

            // Header type_id, serie_id, num_doc, provider_id and provider_name are present in
            // files from createPedidoAlbaranGuardado; the remaining keys are absent there and are
            // skipped.
            try {
                pedido.setId_tipo(Integer.valueOf(p.get(ID_TIPO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setId_serie(Integer.valueOf(p.get(ID_SERIE).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setNumero(Integer.valueOf(p.get(NUM_DOC).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setFecha_creacion(p.get(FECHA_CREACION).toString());
            }catch (Exception e){

            }
            try {
                pedido.setId_proveedor(Integer.valueOf(p.get(ID_PROVEEDOR).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setNombre_proveedor(p.get(NOMBRE_PROVEEDOR).toString());
            }catch (Exception e){

            }
            try {
                pedido.setFecha_entrega(p.get(FECHA_ENTREGA).toString());
            }catch (Exception e){

            }

            try {
                pedido.setBase1(Double.valueOf(p.get(BASE1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase2(Double.valueOf(p.get(BASE2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase3(Double.valueOf(p.get(BASE3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase4(Double.valueOf(p.get(BASE4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setBase5(Double.valueOf(p.get(BASE5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setIva1(Double.valueOf(p.get(IVA1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva2(Double.valueOf(p.get(IVA2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva3(Double.valueOf(p.get(IVA3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva4(Double.valueOf(p.get(IVA4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIva5(Double.valueOf(p.get(IVA5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setTotal_iva1(Double.valueOf(p.get(TOTAL_IVA1).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva2(Double.valueOf(p.get(TOTAL_IVA2).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva3(Double.valueOf(p.get(TOTAL_IVA3).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva4(Double.valueOf(p.get(TOTAL_IVA4).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_iva5(Double.valueOf(p.get(TOTAL_IVA5).toString()));
            }catch (Exception e){

            }

            try {
                pedido.setSuma_bases(Double.valueOf(p.get(SUMA_BASES).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setSuma_ivas(Double.valueOf(p.get(SUMA_IVAS).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setTotal_documento(Double.valueOf(p.get(TOTAL_DOCUMENTO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setId_almacen_destino(Integer.valueOf(p.get(ID_ALMACEN_DESTINO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setFechaRecepFact(p.get(FECHA_RECEPT_FRA).toString());
            }catch (Exception e){

            }
            try {
                pedido.setEstadoPedido(Integer.valueOf(p.get(ESTADO_PEDIDO).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIdTerminal(Integer.valueOf(p.get(TERMINAL_ID).toString()));
            }catch (Exception e){

            }
            try {
                pedido.setIdEmpleado(Integer.valueOf(p.get(ID_EMPLEADO).toString()));
            }catch (Exception e){

            }
            JSONArray array = null;
            try {
                array = (JSONArray) p.get(LINES);
            }catch (Exception e){

            }
            // A failure on one line element ends reading the remaining lines; earlier lines stay
            // in the list.
            try {
                for (int j = 0; j < array.size(); j++) {
                    Lineas_Pedidos linea_pedido = new Lineas_Pedidos();
                    JSONObject l = (JSONObject) array.get(j);
                    try {
                        linea_pedido.setIdTipo(Integer.valueOf(l.get(ID_TIPO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        // Only the exact string "1" marks a line as selected, so "0" or any other
                        // text clears it; a missing key leaves the line's default untouched.
                        if(l.get("is_selected").toString().equals("1")){
                            linea_pedido.setSeleccionado(true);
                        }else{
                            linea_pedido.setSeleccionado(false);
                        }
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setIdSerie(Integer.valueOf(l.get(ID_SERIE).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setNumero(Integer.valueOf(l.get(NUM_DOC).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setLinea(Integer.valueOf(l.get(LINEA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_articulo(Integer.valueOf(l.get(ID_ARTICULO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setDescripcion_articulo(l.get(DESCRIPCION_ARTICULO).toString());
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setPrecio(Double.valueOf(l.get(PRECIO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        // The quantity is product_amount, i.e. the getCantidad value that
                        // createPedidoAlbaranGuardado saved, taken as is.
                        linea_pedido.setCantidad(Double.valueOf(l.get(PRODUCT_AMOUNT).toString()));
                    }catch (Exception e){

                    }

                    try {
                        linea_pedido.setDto(Double.valueOf(l.get(DTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_linea(Double.valueOf(l.get(TOTAL_LINEA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setIva(Double.valueOf(l.get(IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setBase_imp_linea(Double.valueOf(l.get(BASE_IMP_IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_envase(Integer.valueOf(l.get(ID_ENVASE).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_iva(Double.valueOf(l.get(TOTAL_IVA).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_dto(Double.valueOf(l.get(TOTAL_DTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setTotal_bruto(Double.valueOf(l.get(TOTAL_BRUTO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setServido(Double.valueOf(l.get(SERVIDO).toString()));
                    }catch (Exception e){

                    }
                    try {
                        linea_pedido.setId_almacenDestino(Integer.valueOf(l.get(ID_ALMACEN_DESTINO).toString()));
                    }catch (Exception e){

                    }

                    // All lines are kept, selected or not, so the caller can restore the full list
                    // with its checkbox states.
                    lin_ped.add(linea_pedido);
                }
            }catch (Exception e){

            }
            try {
                pedido.setLin_ped(lin_ped);
            }catch (Exception e){

            }

            // Only reached when the root parsed as an object, giving a one-element list.
            result_pedido.add(pedido);
        } catch (Exception e) {
            // Any open or parse failure prints the trace and returns the empty list.
            e.printStackTrace();
        }

        return result_pedido;
    }

    /**
     * Finds the order with the given document number and series among those readPedido() returns,
     * so converted orders and fully delivered lines are already filtered out. Each call re-reads
     * and re-parses the whole file.
     */
    public static Pedido readPedido(int numDoc, int idSerie) {
        ArrayList<Pedido> result_pedido = readPedido();
        // Returned as is when nothing matches, so callers get a blank Pedido rather than null and
        // must check its fields to detect "not found".
        Pedido pedido = new Pedido() ;


        // The scan does not stop at a match, so when two orders share number and series the later
        // one in the file wins; for example, matches at indices 1 and 4 return index 4.
        for (int i=0;i<result_pedido.size();i++){
            if(result_pedido.get(i).getNumero() == numDoc && result_pedido.get(i).getId_serie() == idSerie ){
                pedido = result_pedido.get(i);
            }
        }




        // Either the last matching order or the blank Pedido created above.
        return pedido;
    }

}
