package com.example.glopstock;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.glop.androidconnector.ConexionAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import static org.robolectric.Shadows.shadowOf;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import servidor.ServidorAPI;

/**
 * Base of the app's tests: a fresh stand-in API server on a loopback port for each test, the
 * app's folder emptied, and helpers to start the app and drive it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    protected ServidorAPI servidor;
    protected Main2Activity app;

    @Before
    public void prepararEntorno() {
        servidor = ServidorAPI.iniciar(0, "stubs/semilla.json");
        System.setProperty("conexionapi.url", servidor.getUrl());
        File carpeta = new File(Utilities.SDcardPathInventario);
        carpeta.mkdirs();
        for (File f : carpeta.listFiles()) f.delete();
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }

    /** API mode on terminal 1 of the seed, with the seed's credentials and a valid token saved. */
    protected void modoAPI() throws Exception {
        prefs().edit().putString("tipo_conexion", "API").putString("id_cliente", "cliente-demo")
                .putString("secret_cliente", "secreto-demo").putString("terminal", "1 Caja 1").commit();
        escribir(Utilities.getPathByNumJson(1), new ConexionAPI().getTocken("cliente-demo", "secreto-demo"));
    }

    protected static void escribir(String ruta, String texto) throws Exception {
        try (FileWriter w = new FileWriter(ruta)) {
            w.write(texto);
        }
    }

    /** The file's content as UTF-8 text. */
    protected static String leer(String ruta) throws Exception {
        return new String(Files.readAllBytes(new File(ruta).toPath()), "UTF-8");
    }

    protected static String token() throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(Utilities.getPathByNumJson(1)).toPath()))).getString("access_token");
    }

    protected Main2Activity arrancar() {
        app = Robolectric.buildActivity(Main2Activity.class).setup().get();
        esperar();
        return app;
    }

    /**
     * Lets the background tasks and the main looper's posts (delayed ones too) run, until no task
     * is left running and the main looper is idle.
     */
    protected static void esperar() {
        ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            if (i >= 10 && hilos.getActiveCount() == 0 && hilos.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Taps a view and lets what it starts run. */
    protected static void pulsar(View v) {
        v.performClick();
        esperar();
    }

    protected void pulsarMenu(int id) {
        Main2Activity.navigationView.getMenu().performIdentifierAction(id, 0);
        esperar();
    }

    /** The fragment added last on the activity's manager. */
    protected Fragment arriba() {
        List<Fragment> f = Main2Activity.manager.getFragments();
        return f.get(f.size() - 1);
    }

    protected static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest AlertDialog. */
    protected static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Switches the network off: no active network. */
    protected static void sinRed() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private com.sun.net.httpserver.HttpServer web;

    /** Points the app at a server that answers every request with a web page instead of JSON. */
    protected void respuestaNoJSON() throws Exception {
        web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            byte[] pagina = "<html>Servicio no disponible</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, pagina.length);
            ex.getResponseBody().write(pagina);
            ex.close();
        });
        web.start();
        System.setProperty("conexionapi.url", "http://127.0.0.1:" + web.getAddress().getPort());
    }

    @After
    public void pararWeb() {
        if (web != null) web.stop(0);
    }

    /**
     * Runs a step and returns what a background task threw meanwhile, or null. A task that throws
     * ends the app on a device; here it is only recorded.
     */
    protected static Throwable falloDeFondo(Runnable paso) {
        Throwable[] fallo = {null};
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> fallo[0] = e);
        try {
            paso.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(antes);
        }
        return fallo[0];
    }
}
