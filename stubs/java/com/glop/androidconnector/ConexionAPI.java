/*
 * Stand-in for the outside connector library (com.glop.androidconnector) that the app imports.
 * It is not that library: it only offers the members the app calls, doing plain HTTP with
 * java.net.HttpURLConnection. The base URL comes from the system property "conexionapi.url"
 * (for example the stand-in server in stubs/java/servidor).
 */
package com.glop.androidconnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;

public class ConexionAPI {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TIEMPO_ESPERA = 10000;

    public ConexionAPI() {
    }

    /**
     * Pide un token con credenciales de cliente: POST auth/oauth/token.
     */
    public String getTocken(String idCliente, String secretCliente) throws IOException {
        String cuerpo = "{\"grant_type\":\"client_credentials\",\"client_id\":" + texto(idCliente)
                + ",\"client_secret\":" + texto(secretCliente) + "}";
        return peticion("POST", null, "auth/oauth/token", cuerpo);
    }

    public String get(String token, String path) throws IOException {
        return peticion("GET", token, path, null);
    }

    public String post(String token, String body, String path) throws IOException {
        return peticion("POST", token, path, body);
    }

    public String put(String token, String path, String body) throws IOException {
        return peticion("PUT", token, path, body);
    }

    /**
     * DELETE con cuerpo; si la plataforma no deja escribir en un DELETE se repite sin cuerpo.
     */
    public String delete(String token, String path, String body) throws IOException {
        try {
            return peticion("DELETE", token, path, body);
        } catch (ProtocolException e) {
            return peticion("DELETE", token, path, null);
        }
    }

    /**
     * Devuelve el cuerpo de la respuesta tal cual, sea cual sea el código HTTP; nunca null.
     * Solo lanza IOException si falla el transporte.
     */
    private String peticion(String metodo, String token, String path, String cuerpo) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            con.setRequestMethod(metodo);
            con.setConnectTimeout(TIEMPO_ESPERA);
            con.setReadTimeout(TIEMPO_ESPERA);
            con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json");
            if (token != null) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (cuerpo != null) {
                byte[] datos = cuerpo.getBytes(UTF8);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                con.setDoOutput(true);
                con.setFixedLengthStreamingMode(datos.length);
                OutputStream salida = con.getOutputStream();
                try {
                    salida.write(datos);
                } finally {
                    salida.close();
                }
            }
            int codigo = con.getResponseCode();
            InputStream entrada = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
            return leer(entrada);
        } finally {
            con.disconnect();
        }
    }

    private static String url(String path) {
        String base = System.getProperty("conexionapi.url", "");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return base + "/" + p;
    }

    private static String leer(InputStream entrada) throws IOException {
        if (entrada == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = entrada.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            entrada.close();
        }
    }

    /**
     * Cadena JSON entre comillas, escapando lo necesario; null se envía como "".
     */
    private static String texto(String s) {
        StringBuilder sb = new StringBuilder("\"");
        String v = s == null ? "" : s;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
