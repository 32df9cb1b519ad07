/*
 * Drives, under Robolectric, the flow where a supplier's pending orders are listed, reviewed in
 * ItemFragment and converted to delivery notes against the server reached through ConexionAPI. It
 * also covers the offline queue in conexionFallida.bd, which keeps failed sends and resends them
 * when a connectivity broadcast arrives. Each test calls modoPedidos before arrancar, so the
 * preferences and the terminals file already exist when the app starts. The helpers fila,
 * elegirProveedor and aceptar operate the views, while pedidosServidor and cola read back the
 * server's pending orders and the queue rows that the assertions compare. The seeded data the
 * tests rely on includes order 1 of "Bebidas del Norte" on terminal 1, with lines of 48.0 and 1.5.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.ui.home.HomeFragment;
import com.example.glopstock.ui.listas.ItemFragment;
import com.example.glopstock.ui.listas.ListasFragment;
import com.glop.androidconnector.ConexionAPI;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs: consult a supplier's orders and convert one to a delivery note; offline queue and resend. */
public class AlbaranesTest extends PruebaApp {

    /** API mode with only supplier orders allowed, and the terminals the API settings saved. */
    private void modoPedidos(boolean cc) throws Exception {
        // API mode must be set first; the flags then enable exactly one kind of order:
        // pedidos_normales when cc is false and pedidos_cc when it is true.
        modoAPI();
        prefs().edit().putBoolean("ver_docs", true).putBoolean("pedidos_normales", !cc)
                .putBoolean("pedidos_cc", cc).commit();
        // Stores the server's cloud/terminals answer in the file at path index 2, so the app
        // starts with a terminal list already on disk.
        escribir(Utilities.getPathByNumJson(2), new ConexionAPI().get(token(), "cloud/terminals"));
    }

    /** Picks a supplier by name in the picker dialog and accepts it. */
    private static void elegirProveedor(String nombre) {
        // The supplier picker is expected to be the dialog on screen when this helper runs.
        Dialog d = dialogo();
        ListView lv = d.findViewById(R.id.lvproveedores);
        // Rows are matched on the adapter item's toString, which for Proveedor is the name. There
        // is no break, so every row with that name gets clicked.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().equals(nombre)) {
                // performItemClick needs the row view, so it is built through the adapter's
                // getView with the list as parent.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
            }
        }
        pulsar(d.findViewById(R.id.btAceptar));
    }

    /**
     * Robolectric does not lay out views by itself. Measuring and laying out into a 1000 by 2000
     * box binds the visible holders; without it findViewHolderForAdapterPosition returns null and
     * the itemView access throws.
     */
    private static View fila(RecyclerView rv, int pos) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Only rows that fit in that 2000 pixel box have a holder, so a later row must be scrolled
        // into view first.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void aceptar() {
        ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // esperar follows the click so the assertions run after the work the confirmation starts.
        esperar();
    }

    /** Pending orders of a supplier on terminal 1, as the server lists them (own token). */
    private String pedidosServidor(String central, int proveedor) throws Exception {
        // The token is requested here rather than taken from the app's token file, so this check
        // still works after a test overwrites that file with an expired token.
        ConexionAPI api = new ConexionAPI();
        String t = new org.json.JSONObject(api.getTocken("cliente-demo", "secreto-demo")).getString("access_token");
        // central is "" or "central/", which gives cloud/documents/purchase or
        // cloud/central/documents/purchase. The terminal is always 1.
        return api.get(t, "cloud/" + central + "documents/purchase?terminal=1&proveedor=" + proveedor);
    }

    /** A second pending order of "Bebidas del Norte" on terminal 1 (12 colas); returns its number. */
    private int segundoPedido() throws Exception {
        // Posts an order of 12 units of product 101 for supplier 10 on terminal 1.
        new ConexionAPI().post(token(), "{\"terminal_id\":\"1\",\"provider_id\":\"10\",\"lines\":"
                + "[{\"product_id\":\"101\",\"product_amount\":\"12.0\"}]}", "cloud/documents/purchase");
        // The new order is expected at index 1 of the server list, after the seeded order 1.
        return new JSONArray(pedidosServidor("", 10)).getJSONObject(1).getInt("num_doc");
    }

    /** From the home tile Ver, the supplier's order in the given row opened for review. */
    private View revisar(String proveedor, int fila) {
        // Ver opens the supplier picker. After a supplier is picked, the order in the given row is
        // ticked and btModificar opens its review.
        pulsar(app.findViewById(R.id.lnVer));
        elegirProveedor(proveedor);
        View lista = arriba().getView();
        pulsar(fila((RecyclerView) lista.findViewById(R.id.listView), fila).findViewById(R.id.cbLista));
        pulsar(lista.findViewById(R.id.btModificar));
        // The fragment on top after btModificar is the review screen, and its view is returned.
        return arriba().getView();
    }

    @Test
    public void consultarPedidoYConvertirUnaLineaEnAlbaran() throws Exception {
        // false selects normal supplier orders, which the seeded "Bebidas del Norte" data belongs
        // to.
        modoPedidos(false);
        arrancar();
        pulsar(app.findViewById(R.id.lnVer));
        elegirProveedor("Bebidas del Norte");

        assertTrue(arriba() instanceof ListasFragment);
        View lista = arriba().getView();
        assertEquals("Bebidas del Norte", texto(lista, R.id.textView26));
        RecyclerView rv = lista.findViewById(R.id.listView);
        assertEquals(1, rv.getAdapter().getItemCount());
        View pedido = fila(rv, 0);
        assertEquals("1", texto(pedido, R.id.tvNombre));
        assertEquals("2024-05-02", texto(pedido, R.id.textView27));
        pulsar(pedido.findViewById(R.id.cbLista));
        pulsar(lista.findViewById(R.id.btModificar));

        assertTrue(arriba() instanceof ItemFragment);
        View revision = arriba().getView();
        assertEquals("REVISIÓN DE PEDIDO", texto(revision, R.id.tvDocumento));
        RecyclerView lineas = revision.findViewById(R.id.list);
        assertEquals(2, lineas.getAdapter().getItemCount());
        View agua = fila(lineas, 0);
        assertEquals("Agua mineral 50cl", texto(agua, R.id.tvDescrip));
        // Amounts are shown as doubles, so 48 appears as "48.0".
        assertEquals("48.0", texto(agua, R.id.etCantidadPedido));
        assertEquals("1.5", texto(fila(lineas, 1), R.id.etCantidadPedido));
        // Only the first line is ticked, so the conversion covers that line alone.
        pulsar(agua.findViewById(R.id.cbItem));
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();

        assertEquals("Pedido convertido a albarán con éxito", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof ListasFragment);
        // One order is still pending and keeps only its untouched second line, which shows that
        // exactly the ticked line was delivered.
        JSONArray quedan = new JSONArray(pedidosServidor("", 10));
        assertEquals(1, quedan.length());
        JSONArray pendientes = quedan.getJSONObject(0).getJSONArray("lines");
        assertEquals(1, pendientes.length());
        assertEquals("Cerveza tercio", pendientes.getJSONObject(0).getString("product_name"));
    }

    @Test
    public void menuLateralConsultaLosPedidosDelProveedor() throws Exception {
        modoPedidos(false);
        // The terminal preference uses the "id description" form that Terminal.toString writes;
        // its first token, 3, is the id.
        prefs().edit().putString("terminal", "3 Cocina").commit();
        arrancar();
        // The side menu entry opens the same supplier picker as the Ver tile.
        pulsarMenu(R.id.nav_gallery);
        // The row tapped after a search is the supplier opened.
        ((EditText) dialogo().findViewById(R.id.etFiltroProv)).setText("harinas");
        elegirProveedor("Harinas y Aceites");

        assertTrue(arriba() instanceof ListasFragment);
        assertEquals("Harinas y Aceites", texto(arriba().getView(), R.id.textView26));
        RecyclerView rv = arriba().getView().findViewById(R.id.listView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("1", texto(fila(rv, 0), R.id.tvNombre));
    }

    @Test
    public void consultarPedidoCCYConvertirloEntero() throws Exception {
        // true enables central purchasing orders, listed under cloud/central.
        modoPedidos(true);
        arrancar();
        pulsar(app.findViewById(R.id.lnVer));
        elegirProveedor("Central de compras");

        View lista = arriba().getView();
        RecyclerView rv = lista.findViewById(R.id.listView);
        assertEquals(1, rv.getAdapter().getItemCount());
        View pedido = fila(rv, 0);
        assertEquals("2", texto(pedido, R.id.tvNombre));
        pulsar(pedido.findViewById(R.id.cbLista));
        pulsar(lista.findViewById(R.id.btModificar));

        View revision = arriba().getView();
        assertEquals(2, ((RecyclerView) revision.findViewById(R.id.list)).getAdapter().getItemCount());
        // cbSeleccionar ticks every line of the review, so the whole order is converted.
        pulsar(revision.findViewById(R.id.cbSeleccionar));
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();

        assertEquals("Pedido convertido a albarán con éxito", ShadowToast.getTextOfLatestToast());
        // An empty server list means order 2 was fully delivered, and the app's list drops it as
        // well.
        assertEquals("[]", pedidosServidor("central/", 20));
        assertTrue(arriba() instanceof ListasFragment);
        assertEquals(0, ((RecyclerView) arriba().getView().findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void revisionConDosLineasDelMismoNombreRecibeLaTecleada() throws Exception {
        modoPedidos(true);
        // A second central order with two lines of 5.0 (products 300 and 301) becomes row 1 of the
        // order list.
        new ConexionAPI().post(token(), "{\"terminal_id\":\"1\",\"provider_id\":\"20\",\"lines\":[{\"product_id\":\"300\","
                + "\"product_amount\":\"5.0\"},{\"product_id\":\"301\",\"product_amount\":\"5.0\"}]}", "cloud/central/documents/purchase");
        arrancar();
        View revision = revisar("Central de compras", 1);
        RecyclerView lineas = revision.findViewById(R.id.list);
        assertEquals("Camiseta", texto(fila(lineas, 1), R.id.tvDescrip));
        EditText cant = fila(lineas, 0).findViewById(R.id.etCantidadPedido);
        cant.requestFocus();
        cant.setText("4");
        // clearFocus commits the typed amount to the line before the other row is checked.
        cant.clearFocus();
        esperar();
        // The second line keeps its 5.0, so the typed amount went only to the line whose field was
        // edited, not to another line with the same name.
        assertEquals("5.0", texto(fila(lineas, 1), R.id.etCantidadPedido));
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();

        assertEquals("Pedido convertido a albarán con éxito", ShadowToast.getTextOfLatestToast());
        JSONArray quedan = new JSONArray(pedidosServidor("central/", 20)).getJSONObject(1).getJSONArray("lines");
        // The server reports 4.0 delivered on the edited line and 0.0 on the other one.
        assertEquals(4.0, quedan.getJSONObject(0).getDouble("delivered"), 0);
        assertEquals(0.0, quedan.getJSONObject(1).getDouble("delivered"), 0);
    }

    @Test
    public void reglasDeSeleccionDePedidoYDeLineas() throws Exception {
        modoPedidos(false);
        // A second pending order of the same supplier on this terminal.
        segundoPedido();
        // This snapshot of the server list is compared at the end to prove that the refused
        // conversion sent nothing.
        String antes = pedidosServidor("", 10);
        arrancar();
        pulsar(app.findViewById(R.id.lnVer));
        elegirProveedor("Bebidas del Norte");
        View lista = arriba().getView();
        RecyclerView rv = lista.findViewById(R.id.listView);
        assertEquals(2, rv.getAdapter().getItemCount());

        // Nothing selected: error, and the screen stays.
        pulsar(lista.findViewById(R.id.btModificar));
        // With no order ticked, btModificar shows the select_doc message instead of opening a
        // review.
        assertEquals(app.getString(R.string.select_doc), shadowOf((AlertDialog) dialogo()).getMessage().toString());
        dialogo().dismiss();
        assertTrue(arriba() instanceof ListasFragment);

        // A second order cannot be selected next to the first one.
        pulsar(fila(rv, 0).findViewById(R.id.cbLista));
        android.widget.Switch segundo = fila(rv, 1).findViewById(R.id.cbLista);
        pulsar(segundo);
        // Only one order can be ticked at a time, so the second switch stays off.
        assertFalse(segundo.isChecked());
        pulsar(lista.findViewById(R.id.btModificar));
        View revision = arriba().getView();
        assertEquals("REVISIÓN DE PEDIDO", texto(revision, R.id.tvDocumento));
        // The review shows the first order, whose first line is the water.
        assertEquals("Agua mineral 50cl", texto(fila((RecyclerView) revision.findViewById(R.id.list), 0), R.id.tvDescrip));

        // Converting with no line selected is refused and sends nothing.
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();
        // Converting with no line ticked shows an error toast and leaves the review screen on top.
        assertEquals("ERROR. No hay ningun producto seleccionado.", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof ItemFragment);
        assertEquals(antes, pedidosServidor("", 10));
    }

    @Test
    public void borradorDeRevisionSeRetomaYSeConvierteEsePedido() throws Exception {
        modoPedidos(false);
        int segundo = segundoPedido();
        arrancar();
        View revision = revisar("Bebidas del Norte", 1);
        pulsar(fila((RecyclerView) revision.findViewById(R.id.list), 0).findViewById(R.id.cbItem));
        pulsar(revision.findViewById(R.id.fabGuardar));
        assertEquals("Guardado con éxito.", ShadowToast.getTextOfLatestToast());
        // The saved draft in the file at path 10 names the reviewed order and holds only the
        // ticked line.
        org.json.JSONObject borrador = new org.json.JSONObject(leer(Utilities.getPathByNumJson(10)));
        assertEquals(String.valueOf(segundo), borrador.getString("num_doc"));
        assertEquals(1, borrador.getJSONArray("lines").length());

        // After a fresh start the draft is resumed with its line and converted to that order.
        ListasFragment.numPed = 0;
        arrancar();
        pulsar(app.findViewById(R.id.lnVer));
        // On the restarted app, Ver first asks whether to resume the draft; accepting it opens the
        // review directly.
        aceptar();
        assertTrue(arriba() instanceof ItemFragment);
        revision = arriba().getView();
        RecyclerView lineas = revision.findViewById(R.id.list);
        assertEquals(1, lineas.getAdapter().getItemCount());
        // The resumed review shows only the draft's line, the single line of the second order.
        assertEquals("Refresco cola 33cl", texto(fila(lineas, 0), R.id.tvDescrip));
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();
        assertEquals("Pedido convertido a albarán con éxito", ShadowToast.getTextOfLatestToast());
        JSONArray quedan = new JSONArray(pedidosServidor("", 10));
        assertEquals(1, quedan.length());
        // Only order 1 stays pending, so the conversion went to the draft's order.
        assertEquals(1, quedan.getJSONObject(0).getInt("num_doc"));
    }

    // ---------------------------------------------------------------- offline queue

    private static ConnectivityManager red() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The network comes back: connectivity broadcast through the app context. */
    private static void vuelveLaRed() {
        // Marks a connected WiFi network as the active one before the broadcast, so a receiver
        // that checks connectivity sees it as up.
        shadowOf(red()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast goes through the application context, where a receiver registered by the
        // app can hear it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        esperar();
    }

    /** Rows of the offline queue as "TYPE ID_PED ID_TER IS_CC". */
    private String cola() {
        StringBuilder r = new StringBuilder();
        // Opened read-only, so checking the queue never changes it. Rows come back in SQLite's
        // default order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("conexionFallida.bd").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT TYPE, ID_PED, ID_TER, IS_CC FROM fallo_conexion", null)) {
            while (c.moveToNext()) {
                // Each row becomes "TYPE ID_PED ID_TER IS_CC;". An empty ID_PED and ID_TER give
                // "post_documento   0;", with three spaces.
                r.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ')
                        .append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
            }
        }
        return r.toString();
    }

    /** Reviews the order in the given row of "Bebidas del Norte", ticks its first line and converts it offline. */
    private void convertirSinRed(int pedido) {
        // The review is loaded while the network is up. The network is cut just before sending, so
        // only the conversion call fails.
        View revision = revisar("Bebidas del Norte", pedido);
        pulsar(fila((RecyclerView) revision.findViewById(R.id.list), 0).findViewById(R.id.cbItem));
        sinRed();
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();
    }

    /** Order screen of "Bebidas del Norte" with 3 beer crates, sent while the network is down. */
    private void enviarPedidoSinRed() throws Exception {
        modoPedidos(false);
        arrancar();
        // lnNuevo opens a new order on the supplier's order template.
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Bebidas del Norte");
        View plantilla = arriba().getView();
        assertEquals("Plantilla de pedido", texto(plantilla, R.id.tvDocumento));
        RecyclerView rv = plantilla.findViewById(R.id.list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (texto(fila(rv, i), R.id.tvDescrip).equals("Cerveza tercio")) {
                EditText cant = fila(rv, i).findViewById(R.id.etCantidadPedido);
                cant.requestFocus();
                // Sets the amount of the "Cerveza tercio" line to 3, so the order has that one
                // line to send.
                cant.setText("3");
            }
        }
        // The network is cut after the order is built, so only the send fails.
        sinRed();
        pulsar(plantilla.findViewById(R.id.fabEnviar));
        aceptar();
        assertEquals("Error enviando el pedido.", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof HomeFragment);
        // A failed new order is queued as post_documento with no order number or terminal and
        // IS_CC 0, and the app returns to HomeFragment.
        assertEquals("post_documento   0;", cola());
    }

    @Test
    public void pedidoSinRedSeEncolaYSeReenviaAlVolverLaRed() throws Exception {
        enviarPedidoSinRed();
        // While offline the server still holds only the seeded order.
        assertEquals(1, new JSONArray(pedidosServidor("", 10)).length());

        vuelveLaRed();
        JSONArray pedidos = new JSONArray(pedidosServidor("", 10));
        assertEquals(2, pedidos.length());
        JSONArray lineas = pedidos.getJSONObject(1).getJSONArray("lines");
        assertEquals(1, lineas.length());
        // After the resend the server has a second order with product 102 and 3.0 units, and the
        // queue is empty.
        assertEquals(102, lineas.getJSONObject(0).getInt("product_id"));
        assertEquals(3.0, lineas.getJSONObject(0).getDouble("product_ud"), 0);
        assertEquals("", cola());
    }

    @Test
    public void reenvioSinTipoEnLaRespuestaConservaLaFila() throws Exception {
        enviarPedidoSinRed();
        // The token expired while offline: the server answers with an error object.
        escribir(Utilities.getPathByNumJson(1), "{\"access_token\":\"caducado\"}");

        vuelveLaRed();
        // The row stays queued and no order reaches the server.
        assertEquals("post_documento   0;", cola());
        assertEquals(1, new JSONArray(pedidosServidor("", 10)).length());
    }

    @Test
    public void conversionSinRedSeEncolaYSeReenviaAlVolverLaRed() throws Exception {
        modoPedidos(false);
        int segundo = segundoPedido();
        arrancar();
        // Ver while offline warns, and answers again once the network is back.
        sinRed();
        pulsar(app.findViewById(R.id.lnVer));
        // Ver while offline gives the connection warning instead of the picker.
        assertEquals("Error en la conexión. Revise su conexión a internet.", mensaje());
        vuelveLaRed();
        // The network is brought back first because the review must load from the server;
        // convertirSinRed cuts it again just before sending.
        convertirSinRed(1);

        assertEquals("Error convirtiendo a albarán.", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof HomeFragment);
        // A failed conversion is queued with its order number, terminal 1 and IS_CC 0.
        assertEquals("put_conversion " + segundo + " 1 0;", cola());
        assertEquals(2, new JSONArray(pedidosServidor("", 10)).length());

        vuelveLaRed();
        JSONArray quedan = new JSONArray(pedidosServidor("", 10));
        assertEquals(1, quedan.length());
        // After the resend only order 1 is pending and it keeps both of its lines, so the second
        // order was the one converted.
        assertEquals(2, quedan.getJSONObject(0).getJSONArray("lines").length());
        assertEquals("", cola());
    }

    /** Body of the queued conversion of the whole order 1 of "Bebidas del Norte" on terminal 1. */
    private static final String CONVERSION = "{\"is_central\": 0, \"type_id\": \"1\", \"serie_id\": \"1\", \"num_doc\": \"1\", \"lines\": ["
            + "{\"line\": \"1\", \"product_id\": \"100\", \"product_amount\": \"48.0\"},"
            + "{\"line\": \"2\", \"product_id\": \"102\", \"product_amount\": \"1.5\"}]}";

    /** The offline queue an older install left: its database version, its columns after ID, one row. */
    private static void colaAntigua(int version, String columnas, Object... fila) {
        // Databases may not have a folder yet under Robolectric, so the parent folder is created
        // before the file is opened.
        java.io.File f = RuntimeEnvironment.getApplication().getDatabasePath("conexionFallida.bd");
        f.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null)) {
            // Every listed column becomes TEXT after the ID. For example "JSON, TYPE, ID_PED,
            // ID_TER" turns into "JSON TEXT, TYPE TEXT, ID_PED TEXT, ID_TER TEXT".
            db.execSQL("CREATE TABLE fallo_conexion (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + columnas.replace(",", " TEXT,") + " TEXT)");
            // Each column name is replaced by "?", so the values in fila bind in the same order as
            // columns.
            db.execSQL("INSERT INTO fallo_conexion (" + columnas + ") VALUES (" + columnas.replaceAll("\\w+", "?") + ")", fila);
            // The stored user version tells the app which schema the file has when it opens it.
            db.setVersion(version);
        }
    }

    @Test
    public void colaDeUnaVersionQueYaTeniaIsCcSeReenviaTrasActualizar() throws Exception {
        // In this column order the values mean ID_PED 1, IS_CC 0 and ID_TER 1, which together with
        // CONVERSION convert the whole order 1.
        colaAntigua(2, "JSON, TYPE, ID_PED, IS_CC, ID_TER", CONVERSION, "put_conversion", "1", "0", "1");
        modoPedidos(false);
        arrancar();
        vuelveLaRed();
        // The server's list for supplier 10 is empty, so the old row was resent after the upgrade.
        assertEquals("[]", pedidosServidor("", 10));
        assertEquals("", cola());
    }

    @Test
    public void colaDeUnaVersionSinIsCcSeReenviaConSuTerminalTrasActualizar() throws Exception {
        // Version 1 has no IS_CC column. The row has ID_PED 1 and ID_TER 1 and must still be
        // resent with its terminal.
        colaAntigua(1, "JSON, TYPE, ID_PED, ID_TER", CONVERSION, "put_conversion", "1", "1");
        modoPedidos(false);
        arrancar();
        vuelveLaRed();
        assertEquals("[]", pedidosServidor("", 10));
        assertEquals("", cola());
    }

    @Test
    public void conversionEncoladaSinRespuestaDelServidorSigueEnLaCola() throws Exception {
        modoPedidos(false);
        arrancar();
        convertirSinRed(0);
        assertEquals("put_conversion 1 1 0;", cola());

        // With the server stopped, the resend gets no answer and the row must stay queued.
        servidor.parar();
        vuelveLaRed();
        assertEquals("put_conversion 1 1 0;", cola());
    }

    @Test
    public void verTrasUnaConversionSinRedYSinServidorCierraLaEspera() throws Exception {
        modoPedidos(false);
        arrancar();
        // The failed conversion is queued and the app returns to HomeFragment. The network then
        // returns while the server is still running.
        convertirSinRed(0);
        assertTrue(arriba() instanceof HomeFragment);
        vuelveLaRed();

        // The server stops while the supplier picker is open: the order list gets no headers.
        pulsar(app.findViewById(R.id.lnVer));
        servidor.parar();
        // falloDeFondo runs the pick and the test expects null from it. The list screen is then on
        // top and no dialog is left showing.
        assertEquals(null, falloDeFondo(() -> elegirProveedor("Bebidas del Norte")));
        assertTrue(arriba() instanceof ListasFragment);
        assertFalse(dialogo().isShowing());
    }

    @Test
    public void revisionConBusquedaConvierteLaLineaMarcadaQueSeVe() throws Exception {
        modoPedidos(false);
        arrancar();
        View revision = revisar("Bebidas del Norte", 0);
        ((EditText) revision.findViewById(R.id.etFiltro)).setText("cerv");
        esperar();
        RecyclerView lineas = revision.findViewById(R.id.list);
        assertEquals("Cerveza tercio", texto(fila(lineas, 0), R.id.tvDescrip));
        // The tick applies to the line shown in that row, not to the line at that position in the
        // full list.
        pulsar(fila(lineas, 0).findViewById(R.id.cbItem));
        pulsar(revision.findViewById(R.id.fabEnviar));
        aceptar();

        assertEquals("Pedido convertido a albarán con éxito", ShadowToast.getTextOfLatestToast());
        JSONArray quedan = new JSONArray(pedidosServidor("", 10)).getJSONObject(0).getJSONArray("lines");
        assertEquals(1, quedan.length());
        // Only the water stays pending, so the beer, the line shown in the filtered list, was the
        // one converted.
        assertEquals("Agua mineral 50cl", quedan.getJSONObject(0).getString("product_name"));
    }

    @Test
    public void revisionLargaConservaLaCantidadTecleadaAlDesplazarse() throws Exception {
        modoPedidos(false);
        StringBuilder l = new StringBuilder();
        // Builds 40 lines of product 101 with amounts 1 to 40, enough that the list must scroll.
        for (int i = 1; i <= 40; i++) {
            l.append(i > 1 ? "," : "").append("{\"product_id\":\"101\",\"product_amount\":\"").append(i).append("\"}");
        }
        new ConexionAPI().post(token(), "{\"terminal_id\":\"1\",\"provider_id\":\"10\",\"lines\":[" + l + "]}",
                "cloud/documents/purchase");
        arrancar();
        View revision = revisar("Bebidas del Norte", 1);
        RecyclerView lineas = revision.findViewById(R.id.list);
        EditText cant = fila(lineas, 0).findViewById(R.id.etCantidadPedido);
        cant.requestFocus();
        cant.setText("4");
        // Scrolling away recycles the row's holder for later lines; then back to the top.
        for (int i = 0; i < 30; i++) lineas.scrollBy(0, 98);
        for (int i = 0; i < 30; i++) lineas.scrollBy(0, -98);
        esperar();
        // After scrolling back, the first row still shows the typed 4.0 instead of its original 1,
        // and the static line list holds the same amount.
        assertEquals("4.0", texto(fila(lineas, 0), R.id.etCantidadPedido));
        assertEquals(4.0, ItemFragment.lineas_pedidos.get(0).getCantidad(), 0);
    }
}
