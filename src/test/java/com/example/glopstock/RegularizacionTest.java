/*
 * Drives the stock-regularisation screen end to end against the loopback API server that PruebaApp
 * starts, in API mode. Each test seeds preferences and the terminal list, starts Main2Activity,
 * works the UI through pulsar, contar, pulsarMenu and botonDialogo, then checks the server's stock
 * documents and stock levels directly through ConexionAPI with the saved token. Static fields on
 * RegularizacionFragment, HomeFragment and ItemFragment survive between tests in the same JVM, so
 * they are reset before the activity starts. Tests vary the terminal, the network state and
 * whether the server is still running.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.ui.home.HomeFragment;
import com.example.glopstock.ui.listas.RegularizacionFragment;
import com.glop.androidconnector.ConexionAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs: stock regularisation in API mode (start or resume, count, pause, finish, delete on exit). */
public class RegularizacionTest extends PruebaApp {

    /** API mode with regularisation allowed and the terminals saved, as the settings leave them. */
    private void prepararRegularizacion(String terminal) throws Exception {
        // modoAPI writes the token file that token() reads, so it has to run before the terminals
        // request below.
        modoAPI();
        // The terminal given here overrides the "1 Caja 1" that modoAPI saved; the blocking test
        // passes "2 Caja 2".
        prefs().edit().putBoolean("regularizar_docs", true).putString("terminal", terminal).commit();
        // Saves the server's terminal list as the app's second JSON file, fetched with the same
        // token.
        escribir(Utilities.getPathByNumJson(2), new ConexionAPI().get(token(), "cloud/terminals"));
        // Both statics outlive a test, so a list or camera flag left by an earlier test would
        // otherwise reach the next fragment.
        RegularizacionFragment.regularizacions = new java.util.ArrayList<>();
        RegularizacionFragment.vieneDeCamare = false;
    }

    /**
     * Opens regularisation from the home screen's tile, the path other than the navigation menu.
     */
    private void regularizarDesdeInicio() {
        pulsar(app.findViewById(R.id.lnRegularizar));
    }

    /**
     * The query is appended as is, so it must start with "?" or be empty; an empty query lists
     * every stock document, whatever its terminal.
     */
    private JSONArray documentos(String consulta) throws Exception {
        return new JSONArray(new ConexionAPI().get(token(), "cloud/documents/stock" + consulta));
    }

    /**
     * Linear search of the server's stock list for the product id; returns -1 when the product is
     * absent, which fails any assertEquals against a real stock.
     */
    private double stockServidor(int producto) throws Exception {
        JSONArray s = new JSONArray(new ConexionAPI().get(token(), "cloud/stocks?stock_product_stores=1"));
        for (int i = 0; i < s.length(); i++) {
            if (s.getJSONObject(i).getInt("product_id") == producto) return s.getJSONObject(i).getDouble("stock");
        }
        return -1;
    }

    private RecyclerView lista() {
        // Forces a measure and layout pass at 1080 by 4000 pixels so the RecyclerView binds its
        // rows as children; until a layout has run, getChildCount can be zero.
        RecyclerView r = arriba().getView().findViewById(R.id.list);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 4000);
        return r;
    }

    /** The row that shows the given product description. */
    private View fila(String descripcion) {
        // Only bound rows are searched, so a row hidden by the etFiltro search is not found and
        // the helper throws.
        RecyclerView r = lista();
        for (int i = 0; i < r.getChildCount(); i++) {
            View f = r.getChildAt(i);
            if (texto(f, R.id.tvDescrip).equals(descripcion)) return f;
        }
        throw new AssertionError("sin fila " + descripcion);
    }

    /** Types a new stock in a row as a user does: focus the field, type, leave it. */
    private void contar(String descripcion, String cantidad) {
        // The field is focused before setText and cleared after it, as a user's edit would be;
        // tests then expect the text to read back as a decimal such as "25.0".
        EditText et = fila(descripcion).findViewById(R.id.etCantidadPedido);
        et.requestFocus();
        et.setText(cantidad);
        et.clearFocus();
        esperar();
    }

    /**
     * cual is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; the latest dialog must be an
     * AlertDialog or the cast fails.
     */
    private void botonDialogo(int cual) {
        ((AlertDialog) dialogo()).getButton(cual).performClick();
        esperar();
    }

    @Test
    public void nuevoDocumentoCuentaBuscaYEscanea() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        regularizarDesdeInicio();

        // Opening creates one document for terminal 1, not paused (pausado 0), listing five
        // products.
        assertTrue(arriba() instanceof RegularizacionFragment);
        JSONArray docs = documentos("?terminal=1");
        assertEquals(1, docs.length());
        assertEquals(0, docs.getJSONObject(0).getInt("pausado"));
        assertEquals(5, lista().getAdapter().getItemCount());

        contar("Agua mineral 50cl", "25");
        assertEquals("25.0", texto(fila("Agua mineral 50cl"), R.id.etCantidadPedido));

        ((EditText) arriba().getView().findViewById(R.id.etFiltro)).setText("cerv");
        esperar();
        assertEquals(1, lista().getAdapter().getItemCount());
        fila("Cerveza tercio");

        // imageView7 opens the scanner; handleResult gets an EAN-13 result built in the test,
        // since no camera runs.
        pulsar(arriba().getView().findViewById(R.id.imageView7));
        ((RegularizacionFragment) arriba()).handleResult(new Result("8410000001004", null, null, BarcodeFormat.EAN_13));
        Intent siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(3, siguiente.getIntExtra("Item", 0));
        // Robolectric only records the started Intent, so the activity it names is built by hand;
        // it returns to the regularisation with the scanned product alone and the earlier count
        // kept.
        app = Robolectric.buildActivity(Main2Activity.class, siguiente).setup().get();
        esperar();
        assertTrue(arriba() instanceof RegularizacionFragment);
        assertEquals(1, lista().getAdapter().getItemCount());
        assertEquals("25.0", texto(fila("Agua mineral 50cl"), R.id.etCantidadPedido));
    }

    @Test
    public void pausaGuardaLoSeleccionadoYAlReanudarLoMuestra() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        regularizarDesdeInicio();
        contar("Agua mineral 50cl", "25");
        contar("Cerveza tercio", "4");
        // Toggles the Switch on the Cerveza row; the saved document below holds only product 100,
        // so this row is left out.
        pulsar(fila("Cerveza tercio").findViewById(R.id.cbItem));

        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        // The positive button saves the document as paused instead of regularising.
        assertEquals("Guardar y no regularizar", ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        botonDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Regularización enviada con éxito.", ShadowToast.getTextOfLatestToast());
        // pausado=2 selects the paused documents.
        JSONArray pausados = documentos("?pausado=2&terminal=1");
        assertEquals(1, pausados.length());
        JSONArray lineas = pausados.getJSONObject(0).getJSONArray("lines");
        assertEquals(1, lineas.length());
        assertEquals(100, lineas.getJSONObject(0).getInt("product_id"));
        assertEquals(25.0, lineas.getJSONObject(0).getDouble("new_stock"), 0);

        // A fresh activity resumes the paused document through the menu: editando is set and no
        // second document is created.
        arrancar();
        pulsarMenu(R.id.nav_regularizar);
        assertTrue(arriba() instanceof RegularizacionFragment);
        assertTrue(RegularizacionFragment.editando);
        assertEquals(1, documentos("?terminal=1").length());
        View agua = fila("Agua mineral 50cl");
        assertEquals("25.0", texto(agua, R.id.etCantidadPedido));
        assertTrue(((Switch) agua.findViewById(R.id.cbItem)).isChecked());
        // The Cerveza count is empty after resuming because its line was never saved.
        assertEquals("", texto(fila("Cerveza tercio"), R.id.etCantidadPedido));

        // Salir de un documento reanudado con líneas lo conserva en el servidor.
        app.onBackPressed();
        // Confirming the exit of a resumed document with lines keeps it paused, whereas a new
        // document is deleted on exit.
        botonDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, documentos("?pausado=2&terminal=1").length());
    }

    @Test
    public void regularizarCambiaElStockDelServidor() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        regularizarDesdeInicio();
        contar("Cerveza tercio", "10");
        contar("Agua mineral 50cl", "25");
        // Con una búsqueda activa, el interruptor quita de la regularización la fila que se ve.
        ((EditText) arriba().getView().findViewById(R.id.etFiltro)).setText("cerv");
        esperar();
        pulsar(fila("Cerveza tercio").findViewById(R.id.cbItem));

        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        // The negative button of the first dialog leads to the regularisation confirmation.
        botonDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Confirmar Regularización", shadowOf((AlertDialog) dialogo()).getTitle().toString());
        botonDialogo(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Regularización enviada con éxito.", ShadowToast.getTextOfLatestToast());
        // Product 102 keeps 3.0 while 100 takes the 25 counted, and the document is consumed,
        // leaving none for terminal 1.
        assertEquals(3.0, stockServidor(102), 0);
        assertEquals(25.0, stockServidor(100), 0);
        assertEquals(0, documentos("?terminal=1").length());
    }

    @Test
    public void elMenuCreaElDocumentoConElTerminalYSuAlmacen() throws Exception {
        prepararRegularizacion("1 Caja 1");
        // Zeroing HomeFragment's terminal and warehouse ids makes the menu path work them out
        // itself; the document still gets warehouse 1.
        com.example.glopstock.ui.home.HomeFragment.idTerminal = 0;
        com.example.glopstock.ui.home.HomeFragment.idalmacen = 0;
        arrancar();
        pulsarMenu(R.id.nav_regularizar);

        assertTrue(arriba() instanceof RegularizacionFragment);
        JSONArray docs = documentos("?terminal=1");
        assertEquals(1, docs.length());
        assertEquals(1, docs.getJSONObject(0).getInt("warehouse_id"));
    }

    @Test
    public void salirDeUnDocumentoNuevoLoBorra() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        regularizarDesdeInicio();
        assertEquals(1, documentos("?terminal=1").length());

        app.onBackPressed();
        assertEquals("Salir", shadowOf((AlertDialog) dialogo()).getTitle().toString());
        botonDialogo(DialogInterface.BUTTON_POSITIVE);

        // The terminal-1 query comes back empty while the unfiltered list still holds one
        // document, the one the seed already had.
        assertEquals(0, documentos("?terminal=1").length());
        assertEquals(1, documentos("").length());
        assertTrue(arriba() instanceof com.example.glopstock.ui.home.HomeFragment);
    }

    @Test
    public void documentoEnMarchaEnElTPVBloquea() throws Exception {
        // Terminal 2 already has a document in progress on the server, so both entry paths must
        // show the blocking message.
        prepararRegularizacion("2 Caja 2");
        arrancar();
        regularizarDesdeInicio();
        assertTrue(mensaje().startsWith("Hay un documento de regularización en marcha desde el TPV"));
        // Cleared so the second check reads the dialog raised by the menu, not the one left by the
        // tile.
        ShadowAlertDialog.reset();
        pulsarMenu(R.id.nav_regularizar);
        assertTrue(mensaje().startsWith("Hay un documento de regularización en marcha desde el TPV"));

        assertEquals(1, documentos("").length());
        assertFalse(arriba() instanceof RegularizacionFragment);
    }

    @Test
    public void regularizarSinLineasAvisa() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        regularizarDesdeInicio();

        // Regularising with no counted lines shows a toast, stays on the fragment and leaves the
        // document unpaused.
        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        botonDialogo(DialogInterface.BUTTON_NEGATIVE);
        botonDialogo(DialogInterface.BUTTON_POSITIVE);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debe introducir una cantidad valida"));
        assertTrue(arriba() instanceof RegularizacionFragment);
        assertEquals(0, documentos("?terminal=1").getJSONObject(0).getInt("pausado"));
    }

    @Test
    public void sinRedNoSeEmpiezaNiSeEnvia() throws Exception {
        prepararRegularizacion("1 Caja 1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after sinRed sets the active network to null.
        android.net.NetworkInfo red = cm.getActiveNetworkInfo();
        arrancar();
        sinRed();
        regularizarDesdeInicio();
        assertEquals("Error en la conexión. Revise su conexión a internet.", mensaje());
        // With no network nothing is created: the unfiltered list still holds only the seed's
        // document.
        assertEquals(1, documentos("").length());

        shadowOf(cm).setActiveNetworkInfo(red);
        regularizarDesdeInicio();
        contar("Agua mineral 50cl", "25");
        sinRed();
        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        botonDialogo(DialogInterface.BUTTON_POSITIVE);

        // A failed send keeps the document open and unpaused, with the fragment still on top.
        assertTrue(ShadowToast.showedToast("Error enviando la regularizacion, revise su conexión a internet."));
        assertEquals(0, documentos("?terminal=1").getJSONObject(0).getInt("pausado"));
        assertTrue(arriba() instanceof RegularizacionFragment);
        // That toast alone, and the progress dialog closes.
        assertEquals("Error enviando la regularizacion, revise su conexión a internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogo().isShowing());
    }

    @Test
    public void laCamaraSeVuelveAPedirTrasNegarlaUnaVez() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        // After one denial Android offers a rationale for the camera.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        regularizarDesdeInicio();
        assertTrue(arriba() instanceof RegularizacionFragment);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void sinServidorAlRegularizarAvisa() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        // With the server stopped, falloDeFondo returning null means no background task threw; the
        // error dialog shows and the progress bar is hidden.
        servidor.parar();
        assertEquals(null, falloDeFondo(this::regularizarDesdeInicio));
        assertEquals("Error en la conexión. Revise su conexión a internet.", mensaje());
        assertFalse(HomeFragment.progressBar.isShowing());
    }

    @Test
    public void reanudarYGuardarConservaLaHoraDeMediodiaDeUnaLinea() throws Exception {
        prepararRegularizacion("1 Caja 1");
        // The line carries a midday time; resuming and saving must return the same date string.
        String cuerpo = "{\"terminal_id\": 1, \"lines\": [{\"product_id\": 100, \"new_stock\": 25, \"date\": \"2024-05-02 12:30:00\"}]}";
        int num = new org.json.JSONObject(new ConexionAPI().post(token(), cuerpo, "cloud/documents/stock")).getInt("num_doc");
        // cuerpo ends in "}]}", so the substring from its first '[' yields the lines array
        // followed by the brace that closes the object opened in the PUT body.
        new ConexionAPI().put(token(), "cloud/documents/stock/" + num, "{\"num_doc\": " + num + ", \"terminar\": 0, \"lines\": "
                + cuerpo.substring(cuerpo.indexOf('[')));
        arrancar();
        pulsarMenu(R.id.nav_regularizar);
        // terminar 0 leaves the document paused, so the menu resumes it.
        assertTrue(RegularizacionFragment.editando);

        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        botonDialogo(DialogInterface.BUTTON_POSITIVE);
        JSONArray lineas = documentos("?pausado=2&terminal=1").getJSONObject(0).getJSONArray("lines");
        assertEquals("2024-05-02 12:30:00", lineas.getJSONObject(0).getString("date"));
    }

    @Test
    public void sinRespuestaDelServidorElMenuNoAbreLaRegularizacion() throws Exception {
        prepararRegularizacion("1 Caja 1");
        arrancar();
        servidor.parar();
        // When the server is gone, the menu must not open the fragment, must throw nothing in the
        // background and must hide the progress bar.
        assertEquals(null, falloDeFondo(() -> pulsarMenu(R.id.nav_regularizar)));
        assertFalse(arriba() instanceof RegularizacionFragment);
        assertFalse(Main2Activity.progressBar.isShowing());
    }

    @Test
    public void salirDeUnPedidoConservaLaRegularizacionEnPausa() throws Exception {
        prepararRegularizacion("1 Caja 1");
        // Only normal orders are enabled, and pedidoConNumero is reset, so confirming the
        // configuration dialog opens ItemFragment.
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        com.example.glopstock.ui.listas.ItemFragment.pedidoConNumero = false;
        arrancar();
        regularizarDesdeInicio();
        contar("Agua mineral 50cl", "25");
        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        botonDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, documentos("?pausado=2&terminal=1").length());

        pulsarMenu(R.id.nav_conf);
        pulsar(com.example.glopstock.ui.home.HomeFragment.dialog2.findViewById(R.id.btAceptar));
        assertTrue(arriba() instanceof com.example.glopstock.ui.listas.ItemFragment);
        // Leaving the order back to home must not touch the paused regularisation on the server.
        app.onBackPressed();
        botonDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(arriba() instanceof com.example.glopstock.ui.home.HomeFragment);
        assertEquals(1, documentos("?pausado=2&terminal=1").length());
    }
}
