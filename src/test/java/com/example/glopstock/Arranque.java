/*
 * Starts ServidorAPI from the seed file, puts its URL in the conexionapi.url system property,
 * stores API-mode preferences and an empty token, then builds Main2Activity under Robolectric. It
 * prints the token, the title, the visible drawer items and the home texts, and writes one
 * screenshot of the home screen and one with the drawer open. The order matters: the server, the
 * property, the preferences and the token file must all be in place before the activity is built,
 * and the server is stopped only after the last capture.
 */
package com.example.glopstock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import servidor.ServidorAPI;

/**
 * The app's start here: Robolectric hosts Main2Activity as Android would, in API mode, with the
 * stand-in API server on a loopback port. Prints the texts on screen and writes target/arranque.png (home)
 * and target/arranque_menu.png (drawer open). Run: mvn test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorAPI servidor = ServidorAPI.iniciar(0, "stubs/semilla.json");
        // Set before the activity is built, so the address is already there when the start runs.
        System.setProperty("conexionapi.url", servidor.getUrl());
        // A device set up in API mode with the seed's credentials; the start renews the token.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putString("tipo_conexion", "API").putString("id_cliente", "cliente-demo")
                .putString("secret_cliente", "secreto-demo").putString("terminal", "1 Caja 1").commit();
        // The inventory folder has to exist, or the FileOutputStream below throws
        // FileNotFoundException.
        new File(Utilities.SDcardPathInventario).mkdirs();
        // Token file number 1 gets an empty access_token, so the start has a token to check and
        // renew.
        try (FileOutputStream token = new FileOutputStream(Utilities.getPathByNumJson(1))) {
            token.write("{\"access_token\":\"\"}".getBytes());
        }
        Main2Activity app = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Runs the tasks queued on the main looper during setup, so the printed token and title
        // are those left by the finished start.
        ShadowLooper.idleMainLooper();
        System.out.println("Token: " + com.example.glopstock.json.JSONToken.readAccessTocken());
        System.out.println("Título: " + app.getSupportActionBar().getTitle());
        Menu menu = Main2Activity.navigationView.getMenu();
        // Only visible items are printed, because the drawer menu holds items that are hidden in
        // the current mode.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("Menú: " + menu.getItem(i).getTitle());
        }
        View raiz = app.getWindow().getDecorView();
        textos(app.findViewById(R.id.linearLayout2));
        captura(raiz, "target/arranque.png");
        Main2Activity.drawer.openDrawer(Gravity.LEFT);
        // Gives the drawer one second of looper time, so the capture shows it fully open.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        captura(raiz, "target/arranque_menu.png");
        servidor.parar();
    }

    /**
     * Walks the view tree depth first; isShown is false when the view or any ancestor is not
     * visible, so hidden texts are skipped.
     */
    private static void textos(View v) {
        if (v instanceof TextView && v.isShown()) System.out.println("Pantalla: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void captura(View v, String fichero) throws Exception {
        // Measures at the view's current size, or 480 by 800 when it has not been laid out yet; a
        // width of 0, for example, becomes 480.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() > 0 ? v.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight() > 0 ? v.getHeight() : 800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // Read after layout, so the bitmap has the measured size and is never 0 by 0.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(fichero))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + fichero);
    }
}
