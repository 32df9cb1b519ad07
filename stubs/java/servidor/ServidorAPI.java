/*
 * Stand-in for the shop's cloud API, for tests and manual runs only (it is not that API).
 * A small HTTP server on the loopback interface (JDK com.sun.net.httpserver) that keeps its
 * state in memory, loaded from a seed file (stubs/semilla.json), and answers the endpoints the
 * app calls through ConexionAPI: token, terminals, providers, purchase orders, stock documents
 * and warehouse stock. Every reply is 200 with compact JSON of the type the app expects, also
 * on errors.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorAPI {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long DURACION_TOKEN = 3600;
    private static final int TIPO_PEDIDO = 1;
    private static final int TIPO_DOC_STOCK = 3;

    private final HttpServer servidor;
    private final List<Object> clientes, almacenes, terminales, productos, proveedores, stocks, pedidos, documentos;
    private final Map<String, Long> tokens = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    private int siguienteDocStock = 1;

    /** Error que se contesta con el tipo JSON que espera la ruta. */
    private static class Fallo extends RuntimeException {
        Fallo(String codigo) {
            super(codigo);
        }
    }

    /**
     * Arranca el servidor en 127.0.0.1 (puerto 0 = uno libre) con el estado de la semilla.
     */
    public static ServidorAPI iniciar(int puerto, String semilla) {
        try {
            Map<String, Object> s = obj(parsear(new String(Files.readAllBytes(Paths.get(semilla)), UTF8)));
            return new ServidorAPI(puerto, s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ServidorAPI(int puerto, Map<String, Object> s) throws IOException {
        clientes = lista(s.get("clientes"));
        almacenes = lista(s.get("almacenes"));
        terminales = lista(s.get("terminales"));
        productos = lista(s.get("productos"));
        proveedores = lista(s.get("proveedores"));
        stocks = lista(s.get("stocks"));
        pedidos = lista(s.get("pedidos"));
        documentos = lista(s.get("documentos_stock"));
        for (Object d : documentos) {
            siguienteDocStock = Math.max(siguienteDocStock, entero(obj(d).get("num_doc"), 0) + 1);
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                atender(ex);
            }
        });
        servidor.start();
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    public String getUrl() {
        InetAddress dir = servidor.getAddress().getAddress();
        String host = dir instanceof Inet6Address ? "[" + dir.getHostAddress() + "]" : dir.getHostAddress();
        return "http://" + host + ":" + getPuerto();
    }

    public void parar() {
        servidor.stop(0);
    }

    public static void main(String[] args) {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String semilla = args.length > 1 ? args[1] : "stubs/semilla.json";
        ServidorAPI s = iniciar(puerto, semilla);
        System.out.println(s.getUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        try {
            String metodo = ex.getRequestMethod().toUpperCase();
            String ruta = ex.getRequestURI().getRawPath();
            while (ruta.startsWith("/")) {
                ruta = ruta.substring(1);
            }
            while (ruta.endsWith("/")) {
                ruta = ruta.substring(0, ruta.length() - 1);
            }
            Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String cuerpo = leer(ex.getRequestBody());
            String respuesta;
            synchronized (this) {
                respuesta = responder(metodo, ruta, q, auth, cuerpo);
            }
            byte[] datos = respuesta.getBytes(UTF8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, datos.length);
            OutputStream salida = ex.getResponseBody();
            salida.write(datos);
            salida.close();
        } finally {
            ex.close();
        }
    }

    private String responder(String metodo, String ruta, Map<String, String> q, String auth, String cuerpo) {
        if (ruta.equals("auth/oauth/token") && metodo.equals("POST")) {
            return json(token(cuerpo));
        }
        if (ruta.equals("auth/oauth/token/valid") && metodo.equals("POST")) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("message", tokenValido(auth) ? "Authenticated" : "Unauthenticated.");
            return json(r);
        }
        if (!ruta.startsWith("cloud/")) {
            return error("not_found");
        }
        // cloud/central/... es la misma ruta para las centrales de compras
        String recurso = ruta.substring("cloud/".length());
        boolean central = recurso.startsWith("central/");
        if (central) {
            recurso = recurso.substring("central/".length());
        }
        String id = null;
        if (recurso.startsWith("providers/") || recurso.startsWith("documents/purchase/")
                || recurso.startsWith("documents/stock/")) {
            id = recurso.substring(recurso.lastIndexOf('/') + 1);
            recurso = recurso.substring(0, recurso.lastIndexOf('/')) + "/{id}";
        }
        String clave = metodo + " " + recurso;
        // Tipo de respuesta de la ruta: lista en los GET de listados y en los PUT
        boolean esLista = clave.equals("GET terminals") || clave.equals("GET providers")
                || clave.equals("GET documents/purchase") || clave.equals("GET documents/stock")
                || clave.equals("GET stocks") || clave.equals("PUT documents/purchase/{id}")
                || clave.equals("PUT documents/stock/{id}");
        try {
            if (!tokenValido(auth)) {
                throw new Fallo("unauthenticated");
            }
            switch (clave) {
                case "GET terminals":
                    return json(terminales);
                case "GET providers":
                    return json(listarProveedores(q));
                case "GET providers/{id}":
                    return json(detalleProveedor(entero(id, -1), q));
                case "GET documents/purchase":
                    return json(listarPedidos(central, q));
                case "POST documents/purchase":
                    return json(crearPedido(central, obj(parsear(cuerpo))));
                case "PUT documents/purchase/{id}":
                    return json(convertirPedido(entero(id, -1), q, obj(parsear(cuerpo))));
                case "GET documents/stock":
                    return json(listarDocumentos(q));
                case "POST documents/stock":
                    return json(crearDocumento(obj(parsear(cuerpo))));
                case "PUT documents/stock/{id}":
                    return json(editarDocumento(obj(parsear(cuerpo))));
                case "DELETE documents/stock/{id}":
                    return json(borrarDocumento(id));
                case "GET stocks":
                    return json(listarStocks(q));
                default:
                    return error("not_found");
            }
        } catch (Fallo f) {
            return esLista ? errorLista(metodo, f.getMessage()) : error(f.getMessage());
        } catch (RuntimeException e) {
            return esLista ? errorLista(metodo, "bad_request") : error("bad_request");
        }
    }

    // ---------------------------------------------------------------- token

    private Map<String, Object> token(String cuerpo) {
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Object> b;
        try {
            b = obj(parsear(cuerpo));
        } catch (RuntimeException e) {
            r.put("error", "invalid_request");
            return r;
        }
        if (!"client_credentials".equals(b.get("grant_type"))) {
            r.put("error", "unsupported_grant_type");
            return r;
        }
        for (Object c : clientes) {
            Map<String, Object> cliente = obj(c);
            if (cliente.get("client_id").equals(b.get("client_id"))
                    && cliente.get("client_secret").equals(b.get("client_secret"))) {
                byte[] bytes = new byte[20];
                azar.nextBytes(bytes);
                StringBuilder t = new StringBuilder();
                for (byte x : bytes) {
                    t.append(String.format("%02x", x & 0xff));
                }
                tokens.put(t.toString(), System.currentTimeMillis() + DURACION_TOKEN * 1000);
                r.put("access_token", t.toString());
                r.put("token_type", "Bearer");
                r.put("expires_in", DURACION_TOKEN);
                return r;
            }
        }
        r.put("error", "invalid_client");
        return r;
    }

    private boolean tokenValido(String auth) {
        if (auth == null || !auth.trim().startsWith("Bearer")) {
            return false;
        }
        Long caduca = tokens.get(auth.trim().substring("Bearer".length()).trim());
        return caduca != null && caduca > System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- proveedores

    private List<Object> listarProveedores(Map<String, String> q) {
        List<Object> r = new ArrayList<>();
        for (Object o : proveedores) {
            Map<String, Object> p = obj(o);
            if (disponible(p, q)) {
                r.add(cabeceraProveedor(p));
            }
        }
        return r;
    }

    private Map<String, Object> detalleProveedor(int id, Map<String, String> q) {
        Map<String, Object> p = buscar(proveedores, "provider_id", id);
        if (p == null || !disponible(p, q)) {
            throw new Fallo("provider_not_found");
        }
        Map<String, Object> r = cabeceraProveedor(p);
        if ("1".equals(q.get("templates"))) {
            Map<String, Object> terminal = buscar(terminales, "terminal_id", entero(q.get("terminal"), 0));
            int almacen = terminal == null ? 0 : entero(terminal.get("warehouse_id"), 0);
            List<Object> plantilla = new ArrayList<>();
            for (Object o : lista(p.get("templates"))) {
                Map<String, Object> t = obj(o);
                Map<String, Object> producto = buscar(productos, "product_id", entero(t.get("product_id"), 0));
                if (producto == null) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>(producto);
                for (String k : new String[]{"size", "color", "complements"}) {
                    if (item.get(k) == null) {
                        item.put(k, "");
                    }
                }
                if (item.get("tyc") == null) {
                    boolean tyc = !(item.get("size") + "" + item.get("color") + item.get("complements")).isEmpty();
                    item.put("tyc", tyc ? 1 : 0);
                }
                Map<String, Object> fila = filaStock(entero(producto.get("product_id"), 0), almacen);
                Map<String, Object> parametros = new LinkedHashMap<>();
                parametros.put("min_order", numero(real(t.get("min_order"), 0)));
                parametros.put("stock", numero(fila == null ? 0 : real(fila.get("stock"), 0)));
                item.put("parameters", parametros);
                plantilla.add(item);
            }
            r.put("templates", plantilla);
        }
        return r;
    }

    /** Sin lista "terminals" en la semilla el proveedor sirve a todos los terminales. */
    private static boolean disponible(Map<String, Object> p, Map<String, String> q) {
        if (q.get("terminal") == null || p.get("terminals") == null) {
            return true;
        }
        int t = entero(q.get("terminal"), 0);
        for (Object o : lista(p.get("terminals"))) {
            if (entero(o, -1) == t) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> cabeceraProveedor(Map<String, Object> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("provider_id", p.get("provider_id"));
        r.put("name", p.get("name"));
        r.put("is_central", entero(p.get("is_central"), 0));
        return r;
    }

    // ---------------------------------------------------------------- pedidos de compra

    private List<Object> listarPedidos(boolean central, Map<String, String> q) {
        List<Object> r = new ArrayList<>();
        for (Object o : pedidos) {
            Map<String, Object> p = obj(o);
            int convertido = entero(p.get("convertido"), 0);
            if (entero(p.get("is_central"), 0) != (central ? 1 : 0) || convertido == 1 || convertido == 2
                    || (q.get("terminal") != null && entero(p.get("serie_id"), 0) != entero(q.get("terminal"), 0))
                    || (q.get("proveedor") != null && entero(p.get("provider_id"), 0) != entero(q.get("proveedor"), 0))) {
                continue;
            }
            Map<String, Object> copia = new LinkedHashMap<>(p);
            List<Object> lineas = new ArrayList<>();
            for (Object l : lista(p.get("lines"))) {
                if (pendiente(obj(l)) > 0) {
                    lineas.add(l);
                }
            }
            copia.put("lines", lineas);
            r.add(copia);
        }
        return r;
    }

    private Map<String, Object> crearPedido(boolean central, Map<String, Object> b) {
        int terminal = entero(b.get("terminal_id"), 0);
        Map<String, Object> proveedor = buscar(proveedores, "provider_id", entero(b.get("provider_id"), 0));
        if (buscar(terminales, "terminal_id", terminal) == null) {
            throw new Fallo("terminal_not_found");
        }
        if (proveedor == null) {
            throw new Fallo("provider_not_found");
        }
        int numero = 1;
        for (Object o : pedidos) {
            if (entero(obj(o).get("serie_id"), 0) == terminal) {
                numero = Math.max(numero, entero(obj(o).get("num_doc"), 0) + 1);
            }
        }
        List<Object> lineas = new ArrayList<>();
        double total = 0;
        for (Object o : lista(b.get("lines"))) {
            Map<String, Object> l = obj(o);
            Map<String, Object> producto = buscar(productos, "product_id", entero(l.get("product_id"), 0));
            if (producto == null) {
                throw new Fallo("product_not_found");
            }
            double cantidad = real(l.get("product_amount"), 0);
            if (cantidad <= 0) {
                continue;
            }
            double precio = real(producto.get("price"), 0);
            Map<String, Object> linea = new LinkedHashMap<>();
            linea.put("type_id", TIPO_PEDIDO);
            linea.put("serie_id", terminal);
            linea.put("num_doc", numero);
            linea.put("line", lineas.size() + 1);
            linea.put("product_id", producto.get("product_id"));
            linea.put("product_name", producto.get("product_name"));
            linea.put("product_ud", numero(cantidad));
            linea.put("delivered", 0);
            linea.put("price", numero(precio));
            linea.put("total_line", numero(redondear(precio * cantidad)));
            linea.put("package_id", producto.get("package_id"));
            lineas.add(linea);
            total += precio * cantidad;
        }
        if (lineas.isEmpty()) {
            throw new Fallo("no_lines");
        }
        Map<String, Object> pedido = new LinkedHashMap<>();
        pedido.put("type_id", TIPO_PEDIDO);
        pedido.put("serie_id", terminal);
        pedido.put("num_doc", numero);
        pedido.put("terminal_id", terminal);
        pedido.put("provider_id", proveedor.get("provider_id"));
        pedido.put("provider_name", proveedor.get("name"));
        pedido.put("creation_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        pedido.put("is_central", central ? 1 : 0);
        pedido.put("convertido", 0);
        pedido.put("total_doc", numero(redondear(total)));
        pedido.put("lines", lineas);
        pedidos.add(pedido);

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("tipo", TIPO_PEDIDO);
        r.put("serie", terminal);
        r.put("numero", numero);
        return r;
    }

    /** Suma a "delivered" lo recibido por línea; sin nada pendiente el pedido queda convertido. */
    private List<Object> convertirPedido(int numero, Map<String, String> q, Map<String, Object> b) {
        int serie = q.get("terminal") != null ? entero(q.get("terminal"), 0) : entero(b.get("serie_id"), 0);
        Map<String, Object> pedido = null;
        for (Object o : pedidos) {
            if (entero(obj(o).get("num_doc"), 0) == numero && entero(obj(o).get("serie_id"), 0) == serie) {
                pedido = obj(o);
            }
        }
        if (pedido == null) {
            throw new Fallo("order_not_found");
        }
        List<Object> lineasPedido = lista(pedido.get("lines"));
        List<Map<String, Object>> destino = new ArrayList<>();
        List<Double> cantidades = new ArrayList<>();
        for (Object o : lista(b.get("lines"))) {
            Map<String, Object> l = obj(o);
            Map<String, Object> linea = l.get("line") != null
                    ? buscar(lineasPedido, "line", entero(l.get("line"), 0))
                    : buscar(lineasPedido, "product_id", entero(l.get("product_id"), 0));
            if (linea == null) {
                throw new Fallo("line_not_found");
            }
            destino.add(linea);
            cantidades.add(real(l.get("product_amount"), 0));
        }
        for (int i = 0; i < destino.size(); i++) {
            Map<String, Object> linea = destino.get(i);
            linea.put("delivered", numero(redondear(real(linea.get("delivered"), 0) + cantidades.get(i))));
        }
        boolean quedaPendiente = false;
        for (Object o : lineasPedido) {
            quedaPendiente |= pendiente(obj(o)) > 0;
        }
        if (!quedaPendiente) {
            pedido.put("convertido", 1);
        }
        return new ArrayList<>();
    }

    private static double pendiente(Map<String, Object> linea) {
        return real(linea.get("product_ud"), 0) - real(linea.get("delivered"), 0);
    }

    // ---------------------------------------------------------------- documentos de stock

    private List<Object> listarDocumentos(Map<String, String> q) {
        List<Object> r = new ArrayList<>();
        for (Object o : documentos) {
            Map<String, Object> d = obj(o);
            int terminal = entero(d.get("terminal_id"), 0);
            if ((q.get("pausado") == null || entero(d.get("pausado"), 0) == entero(q.get("pausado"), 0))
                    && (q.get("terminal") == null || terminal == entero(q.get("terminal"), 0))) {
                r.add(d);
            }
        }
        return r;
    }

    /** Documento nuevo abierto (pausado 0); con terminal 0 o ausente no es de ningún terminal. */
    private Map<String, Object> crearDocumento(Map<String, Object> b) {
        int terminal = entero(b.get("terminal_id"), 0);
        Map<String, Object> t = buscar(terminales, "terminal_id", terminal);
        if (terminal != 0 && t == null) {
            throw new Fallo("terminal_not_found");
        }
        int almacen = entero(b.get("warehouse_id"), 0);
        if (almacen == 0 && t != null) {
            almacen = entero(t.get("warehouse_id"), 0);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("num_doc", siguienteDocStock++);
        d.put("type_id", TIPO_DOC_STOCK);
        d.put("serie_id", terminal);
        d.put("terminal_id", terminal);
        d.put("warehouse_id", almacen);
        d.put("pausado", 0);
        d.put("lines", lineasStock(b.get("lines"), almacen));
        documentos.add(d);
        return d;
    }

    /**
     * Busca el documento por el num_doc del cuerpo. terminar 0: guarda las líneas y lo pausa (2);
     * terminar 1: fija el stock de cada producto en su almacén y cierra (quita) el documento.
     */
    private List<Object> editarDocumento(Map<String, Object> b) {
        Map<String, Object> d = buscar(documentos, "num_doc", entero(b.get("num_doc"), -1));
        if (d == null) {
            throw new Fallo("document_not_found");
        }
        List<Object> lineas = lineasStock(b.get("lines"), entero(d.get("warehouse_id"), 0));
        Object terminar = b.get("terminar");
        if (Boolean.TRUE.equals(terminar) || (!(terminar instanceof Boolean) && entero(terminar, 0) == 1)) {
            for (Object o : lineas) {
                if (entero(obj(o).get("warehouse_id"), 0) == 0) {
                    throw new Fallo("warehouse_not_found");
                }
            }
            for (Object o : lineas) {
                Map<String, Object> l = obj(o);
                int producto = entero(l.get("product_id"), 0);
                int almacen = entero(l.get("warehouse_id"), 0);
                Map<String, Object> fila = filaStock(producto, almacen);
                if (fila == null) {
                    fila = new LinkedHashMap<>();
                    fila.put("product_id", producto);
                    fila.put("warehouse_id", almacen);
                    stocks.add(fila);
                }
                fila.put("stock", l.get("new_stock"));
            }
            documentos.remove(d);
        } else {
            d.put("lines", lineas);
            d.put("pausado", 2);
        }
        return new ArrayList<>();
    }

    private Map<String, Object> borrarDocumento(String id) {
        Map<String, Object> d = null;
        try {
            d = buscar(documentos, "num_doc", entero(id, -1));
        } catch (NumberFormatException ignorada) {
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("deleted", d != null && documentos.remove(d));
        return r;
    }

    /** Líneas de documento de stock normalizadas: product_id, warehouse_id, stock, new_stock, date. */
    private List<Object> lineasStock(Object entrada, int almacenDocumento) {
        List<Object> r = new ArrayList<>();
        if (entrada == null) {
            return r;
        }
        for (Object o : lista(entrada)) {
            Map<String, Object> l = obj(o);
            int producto = entero(l.get("product_id"), 0);
            if (buscar(productos, "product_id", producto) == null) {
                throw new Fallo("product_not_found");
            }
            if (l.get("new_stock") == null) {
                throw new Fallo("new_stock_missing");
            }
            int almacen = entero(l.get("warehouse_id"), 0);
            Map<String, Object> linea = new LinkedHashMap<>();
            linea.put("product_id", producto);
            linea.put("warehouse_id", almacen != 0 ? almacen : almacenDocumento);
            linea.put("stock", numero(real(l.get("stock"), 0)));
            linea.put("new_stock", numero(real(l.get("new_stock"), 0)));
            linea.put("date", l.get("date") != null ? l.get("date").toString()
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            r.add(linea);
        }
        return r;
    }

    // ---------------------------------------------------------------- stock por almacén

    private List<Object> listarStocks(Map<String, String> q) {
        List<Object> r = new ArrayList<>();
        for (Object o : stocks) {
            Map<String, Object> s = obj(o);
            int almacen = entero(s.get("warehouse_id"), 0);
            Map<String, Object> producto = buscar(productos, "product_id", entero(s.get("product_id"), 0));
            if (producto == null || (q.get("stock_product_stores") != null
                    && almacen != entero(q.get("stock_product_stores"), 0))) {
                continue;
            }
            Map<String, Object> a = buscar(almacenes, "warehouse_id", almacen);
            Map<String, Object> fila = new LinkedHashMap<>();
            fila.put("product_id", producto.get("product_id"));
            fila.put("product_name", producto.get("product_name"));
            fila.put("package_name", producto.get("package_name"));
            fila.put("stock", numero(real(s.get("stock"), 0)));
            fila.put("warehouse_id", almacen);
            fila.put("warehouse_name", a == null ? "" : a.get("name"));
            fila.put("barcode", producto.get("barcode"));
            r.add(fila);
        }
        return r;
    }

    private Map<String, Object> filaStock(int producto, int almacen) {
        for (Object o : stocks) {
            Map<String, Object> s = obj(o);
            if (entero(s.get("product_id"), 0) == producto && entero(s.get("warehouse_id"), 0) == almacen) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- utilidades

    private static String json(Object o) {
        return JSONValue.toJSONString(o);
    }

    private static String error(String codigo) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", codigo);
        return json(r);
    }

    /** En un GET la lista vacía; en un PUT una lista no vacía, porque "[]" es éxito. */
    private static String errorLista(String metodo, String codigo) {
        return metodo.equals("GET") ? "[]" : "[" + error(codigo) + "]";
    }

    private static Map<String, Object> buscar(List<Object> lista, String clave, int valor) {
        for (Object o : lista) {
            Map<String, Object> m = obj(o);
            if (m.get(clave) != null && entero(m.get(clave), Integer.MIN_VALUE) == valor) {
                return m;
            }
        }
        return null;
    }

    /** Acepta números o textos numéricos ("3", "3.0", "1.0E7"); vacío o null da el valor por defecto. */
    private static int entero(Object o, int defecto) {
        return (int) real(o, defecto);
    }

    private static double real(Object o, double defecto) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o == null || o.toString().trim().isEmpty()) {
            return defecto;
        }
        return Double.parseDouble(o.toString().trim());
    }

    /** Los enteros salen sin decimales (10 y no 10.0). */
    private static Object numero(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return (long) d;
        }
        return d;
    }

    private static double redondear(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map)) {
            throw new Fallo("bad_request");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> lista(Object o) {
        if (o == null) {
            return new ArrayList<>();
        }
        if (!(o instanceof List)) {
            throw new Fallo("bad_request");
        }
        return (List<Object>) o;
    }

    /** JSON a LinkedHashMap/ArrayList para conservar el orden de las claves. */
    @SuppressWarnings("rawtypes")
    private static Object parsear(String texto) {
        try {
            return new JSONParser().parse(texto, new ContainerFactory() {
                @Override
                public Map createObjectContainer() {
                    return new LinkedHashMap();
                }

                @Override
                public List creatArrayContainer() {
                    return new ArrayList();
                }
            });
        } catch (Exception e) {
            throw new Fallo("bad_request");
        }
    }

    private static Map<String, String> consulta(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String par : raw.split("&")) {
            if (par.isEmpty()) {
                continue;
            }
            int igual = par.indexOf('=');
            String k = igual < 0 ? par : par.substring(0, igual);
            String v = igual < 0 ? "" : par.substring(igual + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static String leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = entrada.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF8);
    }
}
