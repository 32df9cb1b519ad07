/*
 * Robolectric tests of API-mode purchase orders, run against a local ServidorAPI held in servidor.
 * Before each test, static flags of the order screens are reset. Each test writes the
 * pedidos_normales, pedidos_cc and envio_correo preferences before arrancar, which decides whether
 * a type chooser or the supplier picker HomeFragment.dialog2 comes first. Tests type quantities
 * into rows of the static ItemFragment.recyclerView and then read orders back from the server
 * through ConexionAPI. Drafts appear as JSON files at getPathByNumJson indexes 8 (supplier) and 7
 * (central). The h1600dp qualifier gives a tall screen, so the row helpers, which see only
 * laid-out children, can reach each template row.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.ui.Activity_filtro;
import com.example.glopstock.ui.home.HomeFragment;
import com.example.glopstock.ui.listas.ItemFragment;
import com.glop.androidconnector.ConexionAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servidor.ServidorAPI;

/** Jobs: purchase orders to suppliers and to the central purchasing office (API mode). */
@Config(qualifiers = "h1600dp")
public class PedidosTest extends PruebaApp {

    @Before
    public void estadoInicial() throws Exception {
        modoAPI();
        // Static state of the order screens survives earlier tests.
        HomeFragment.apretado = false;
        ItemFragment.vieneDeCamara = false;
        ItemFragment.pedidoConNumero = false;
        Activity_filtro.filtroActivo = false;
    }

    @Test
    public void pedidoAProveedorDesdeInicioLlegaAlServidor() throws Exception {
        // Only supplier orders are enabled, so Nuevo opens the picker with no type chooser;
        // envio_correo adds a second, e-mail question after the send confirmation.
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false)
                .putBoolean("envio_correo", true).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        // The search "harinas" must leave one row, which is then tapped.
        elegirProveedor("harinas", "Harinas y Aceites");
        View plantilla = arriba().getView();
        assertEquals("Plantilla de pedido", texto(plantilla, R.id.tvDocumento));
        assertEquals("Harinas y Aceites", texto(plantilla, R.id.tvDistribuidor));
        assertEquals(Arrays.asList("Harina de trigo", "Aceite de oliva"), filas());
        // Typing 5 for Harina de trigo should reach the server as a line with product_id 200 and
        // product_ud 5.0 for supplier 11.
        cantidad("Harina de trigo", "5");
        pulsar(plantilla.findViewById(R.id.fabEnviar));
        // The two confirmations come in this order: send, then e-mail to the supplier.
        responder("¿Desea enviar el documento?", DialogInterface.BUTTON_POSITIVE);
        responder("¿Desea enviar el documento por correo electronico al proveedor?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedido enviado con éxito.", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof HomeFragment);
        // Orders are queried by terminal 1 and supplier 11; one result means this send created
        // exactly one.
        JSONArray pedidos = pedidos("cloud/documents/purchase?terminal=1&proveedor=11");
        assertEquals(1, pedidos.length());
        JSONObject linea = pedidos.getJSONObject(0).getJSONArray("lines").getJSONObject(0);
        assertEquals(200, linea.getInt("product_id"));
        assertEquals(5.0, linea.getDouble("product_ud"), 0);
    }

    @Test
    public void pedidoACentralConSelectorDeTipoLlegaAlServidor() throws Exception {
        // Both kinds enabled: the chooser; the e-mail question is never asked for the central.
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", true)
                .putBoolean("envio_correo", true).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        // NEGATIVE on the chooser picks central purchasing, whose picker has a single row.
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_NEGATIVE);
        ListView lista = HomeFragment.dialog2.findViewById(R.id.lvproveedores);
        assertEquals(1, lista.getAdapter().getCount());
        elegirProveedor("Central de compras");
        assertEquals("Central de compras", texto(arriba().getView(), R.id.tvDistribuidor));
        cantidad("Refresco cola 33cl", "24");
        // Two variants of one product share the name "Camiseta": the typed one is the one ordered.
        cantidad("Camiseta L Azul Logo", "7");
        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        responder("¿Desea enviar el documento?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pedido enviado con éxito.", ShadowToast.getTextOfLatestToast());
        // The central endpoint lists two orders; the new one is at index 1 with num_doc 3.
        JSONArray pedidos = pedidos("cloud/central/documents/purchase?terminal=1&proveedor=20");
        assertEquals(2, pedidos.length());
        JSONObject nuevo = pedidos.getJSONObject(1);
        assertEquals(3, nuevo.getInt("num_doc"));
        JSONArray lineas = nuevo.getJSONArray("lines");
        assertEquals(2, lineas.length());
        List<String> recibido = new ArrayList<>();
        for (int i = 0; i < lineas.length(); i++) {
            recibido.add(lineas.getJSONObject(i).getInt("product_id") + " x" + lineas.getJSONObject(i).getDouble("product_ud"));
        }
        // containsAll is used because line order is not fixed; each entry reads product_id, " x",
        // then quantity, e.g. "301 x7.0".
        assertTrue(recibido.toString(), recibido.containsAll(Arrays.asList("101 x24.0", "301 x7.0")));
    }

    @Test
    public void buscarYEscanearEstrechanLaPlantilla() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Bebidas del Norte");
        assertEquals(3, filas().size());
        cantidad("Agua mineral 50cl", "24");
        EditText buscar = arriba().getView().findViewById(R.id.etFiltro);
        // The search matches "COLA" against "Refresco cola 33cl" regardless of case; btReset
        // brings back all three rows.
        buscar.setText("COLA");
        assertEquals(Arrays.asList("Refresco cola 33cl"), filas());
        pulsar(arriba().getView().findViewById(R.id.btReset));
        assertEquals(3, filas().size());
        // The camera, then a scan of the water's packaging barcode: the app restarts filtered.
        ItemFragment plantilla = (ItemFragment) arriba();
        // imageView7 opens the camera; handleResult is then called directly with the water's
        // barcode, and the activity finishes.
        pulsar(plantilla.getView().findViewById(R.id.imageView7));
        plantilla.handleResult(new com.google.zxing.Result("8410000101004", null, null, null));
        esperar();
        assertTrue(app.isFinishing());
        // app is rebuilt from the Intent the scan started, so later helpers act on the new
        // activity.
        app = Robolectric.buildActivity(Main2Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        esperar();
        assertEquals("8410000101004", texto(arriba().getView(), R.id.etFiltro));
        assertEquals(Arrays.asList("Agua mineral 50cl"), filas());
        // The 24 typed before the scan survives the restart.
        assertEquals("24.0", cantidadDe("Agua mineral 50cl"));
        // Back after the scan asks to leave the template, as before it.
        app.onBackPressed();
        assertEquals("Salir", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void filtroDeTallaColorYComplementoEstrechaLaPlantilla() throws Exception {
        // Only central orders are enabled, so Nuevo goes straight to the picker.
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Central de compras");
        assertEquals(3, filas().size());
        View btFiltro = arriba().getView().findViewById(R.id.btFiltro);
        assertEquals(View.VISIBLE, btFiltro.getVisibility());
        pulsar(btFiltro);
        // The filter screen is built from the Intent that btFiltro started.
        Activity_filtro filtro = Robolectric.buildActivity(Activity_filtro.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Size dialog: search "l", tap the one row left, accept; then confirm the filter.
        pulsar(filtro.findViewById(R.id.fabTallas));
        Dialog tallas = dialogo();
        assertEquals("Selección de talla", texto(tallas.getWindow().getDecorView(), R.id.textView22));
        ((EditText) tallas.findViewById(R.id.etFiltroProv)).setText("l");
        ListView lista = tallas.findViewById(R.id.lvproveedores);
        assertEquals(1, lista.getAdapter().getCount());
        tocarFila(lista, "L");
        pulsar(tallas.findViewById(R.id.btAceptar));
        pulsar(filtro.findViewById(R.id.btConfirmarFiltro));
        // Confirming finishes the filter, sets the static filtroActivo, and narrows the template
        // to the L variant.
        assertTrue(filtro.isFinishing());
        assertTrue(Activity_filtro.filtroActivo);
        assertEquals(Arrays.asList("Camiseta L Azul Logo"), filas());
    }

    @Test
    public void borradorSeGuardaYSeRetomaConSusCantidades() throws Exception {
        // With this test's preferences the type chooser is shown; POSITIVE picks supplier orders.
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_POSITIVE);
        elegirProveedor("Bebidas del Norte");
        cantidad("Cerveza tercio", "3");
        // Saving writes the supplier draft to index 8 and returns to HomeFragment.
        pulsar(arriba().getView().findViewById(R.id.fabGuardar));
        assertEquals("Guardado con éxito.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Utilities.getPathByNumJson(8)).exists());
        assertTrue(arriba() instanceof HomeFragment);
        pulsar(arriba().getView().findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_POSITIVE);
        // Starting a supplier order again finds the draft and offers to resume it.
        responder("Tiene un documento en curso, ¿Desea seguir editandolo?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(arriba() instanceof ItemFragment);
        assertEquals("Bebidas del Norte", texto(arriba().getView(), R.id.tvDistribuidor));
        assertEquals(Arrays.asList("Cerveza tercio", "Agua mineral 50cl", "Refresco cola 33cl"), filas());
        // The resumed draft restores typed quantities; untouched rows show an empty field.
        assertEquals("3.0", cantidadDe("Cerveza tercio"));
        assertEquals("", cantidadDe("Agua mineral 50cl"));
    }

    @Test
    public void borradorDeCentralSeBorraAlNoRetomarlo() throws Exception {
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_NEGATIVE);
        // elegirProveedor(null) taps no row; Aceptar takes the single central row.
        elegirProveedor(null);
        cantidad("Refresco cola 33cl", "30");
        pulsar(arriba().getView().findViewById(R.id.fabGuardar));
        File borrador = new File(Utilities.getPathByNumJson(7));
        assertTrue(borrador.exists());
        pulsar(arriba().getView().findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_NEGATIVE);
        // Refusing to resume and then choosing NEGATIVE on save-or-delete removes the central
        // draft at index 7.
        responder("Tiene un documento en curso, ¿Desea seguir editandolo?", DialogInterface.BUTTON_NEGATIVE);
        responder("¿Desea guardar o borrar el documento?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(borrador.exists());
    }

    @Test
    public void menuLateralSinTocarProveedorTomaElPrimeroQueSeVe() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsarMenu(R.id.nav_conf);
        // After the search, Aceptar with no row tapped takes the one supplier still visible.
        elegirProveedor("aceites", null);
        assertEquals("Plantilla de pedido", texto(arriba().getView(), R.id.tvDocumento));
        assertEquals("Harinas y Aceites", texto(arriba().getView(), R.id.tvDistribuidor));
        assertEquals(Arrays.asList("Harina de trigo", "Aceite de oliva"), filas());
    }

    @Test
    public void sinLineasOBajoElPedidoMinimoNoSeEnvia() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Bebidas del Norte");
        View enviar = arriba().getView().findViewById(R.id.fabEnviar);
        // The same warning covers both an empty order and 12 + 10 units that stay below Bebidas
        // del Norte's minimum; the server still lists a single order for supplier 10.
        String aviso = "Revise que la cantidad introducida supere el pedido minimo (Min:) del proveedor";
        pulsar(enviar);
        responder(aviso, DialogInterface.BUTTON_POSITIVE);
        cantidad("Refresco cola 33cl", "12");
        cantidad("Agua mineral 50cl", "10");
        pulsar(enviar);
        responder(aviso, DialogInterface.BUTTON_POSITIVE);
        assertTrue(arriba() instanceof ItemFragment);
        assertEquals(1, pedidos("cloud/documents/purchase?terminal=1&proveedor=10").length());
    }

    @Test
    public void sinRedAlEmpezarUnPedidoAvisa() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        // sinRed is applied after startup, so the check happens when Nuevo is pressed and no draft
        // file 3 is created.
        sinRed();
        pulsar(app.findViewById(R.id.lnNuevo));
        assertEquals("Error en la conexión. Revise su conexión a internet.", mensaje());
        assertFalse(new File(Utilities.getPathByNumJson(3)).exists());
    }

    // ---------------------------------------------------------------- ayudas

    private void elegirProveedor(String nombre) {
        elegirProveedor(null, nombre);
    }

    /** In the picker: types the search (if any), taps the supplier's row (if any), then Aceptar. */
    private void elegirProveedor(String buscar, String nombre) {
        Dialog picker = HomeFragment.dialog2;
        assertTrue(picker.isShowing());
        ListView lista = picker.findViewById(R.id.lvproveedores);
        if (buscar != null) {
            ((EditText) picker.findViewById(R.id.etFiltroProv)).setText(buscar);
            // A search must leave exactly one row, or the test fails here.
            assertEquals(1, lista.getAdapter().getCount());
        }
        if (nombre != null) {
            tocarFila(lista, nombre);
        }
        pulsar(picker.findViewById(R.id.btAceptar));
    }

    private static void tocarFila(ListView lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i).toString().equals(texto)) {
                // A fresh row view is built so performItemClick passes the same position and id as
                // a real tap.
                View fila = lista.getAdapter().getView(i, null, lista);
                lista.performItemClick(fila, i, lista.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test, naming the missing text.
        throw new AssertionError("Sin fila " + texto);
    }

    /** Descriptions shown in the template rows, top to bottom. */
    private static List<String> filas() {
        esperar();
        List<String> r = new ArrayList<>();
        RecyclerView rv = ItemFragment.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            r.add(texto(rv.getChildAt(i), R.id.tvDescrip));
        }
        return r;
    }

    /** Types a quantity into the row of that product, as a user would, and leaves the field. */
    private static void cantidad(String producto, String valor) {
        esperar();
        RecyclerView rv = ItemFragment.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texto(rv.getChildAt(i), R.id.tvDescrip).equals(producto)) {
                EditText et = rv.getChildAt(i).findViewById(R.id.etCantidadPedido);
                // Focus is requested before setText and cleared after, so the field's focus
                // handling runs as for a user.
                et.requestFocus();
                et.setText(valor);
                et.clearFocus();
                esperar();
                return;
            }
        }
        throw new AssertionError("Sin fila " + producto);
    }

    private static String cantidadDe(String producto) {
        RecyclerView rv = ItemFragment.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texto(rv.getChildAt(i), R.id.tvDescrip).equals(producto)) {
                // Returns the field's text, which is "" for a row never typed into.
                return texto(rv.getChildAt(i), R.id.etCantidadPedido);
            }
        }
        throw new AssertionError("Sin fila " + producto);
    }

    /** Checks the latest alert's message and presses one of its buttons. */
    private static void responder(String mensaje, int boton) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match exactly before the button is pressed, so an unexpected dialog
        // fails here.
        assertEquals(mensaje, shadowOf(d).getMessage().toString());
        d.getButton(boton).performClick();
        esperar();
    }

    private JSONArray pedidos(String ruta) throws Exception {
        // Reads the server's raw reply for the route with the test token and parses it as a JSON
        // array.
        return new JSONArray(new ConexionAPI().get(token(), ruta));
    }

    @Test
    public void sinServidorLaCentralAvisaYCierraLaCarga() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        arrancar();
        // With the server stopped after startup, Nuevo toasts the supplier notice and dismisses
        // the progress bar.
        servidor.parar();
        pulsar(app.findViewById(R.id.lnNuevo));
        assertEquals("Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(HomeFragment.progressBar.isShowing());
    }

    @Test
    public void sinServidorAlElegirLaCentralSeCierraLaCarga() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        // Here the server stops after the picker opened; accepting the central must leave no
        // ProgressDialog showing.
        servidor.parar();
        elegirProveedor("Central de compras");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void nuevoSinRedAvisaYConRedAbreLaCentral() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        arrancar();
        // The active network is kept before sinRed, so it can be restored at the end of the test.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        sinRed();
        pulsar(app.findViewById(R.id.lnNuevo));
        assertEquals("Error en la conexión. Revise su conexión a internet.", mensaje());
        shadowOf(cm).setActiveNetworkInfo(red);
        pulsar(app.findViewById(R.id.lnNuevo));
        assertTrue(HomeFragment.dialog2.isShowing());
    }

    @Test
    public void borradorConComillasEnLosNombresSeRetoma() throws Exception {
        // The server is restarted from a temporary seed where \\\" in the Java text becomes \" in
        // the JSON, so the names contain real quote characters.
        servidor.parar();
        File semilla = File.createTempFile("semilla", ".json");
        semilla.deleteOnExit();
        escribir(semilla.getPath(), leer("stubs/semilla.json").replace("Cerveza tercio", "Cerveza \\\"tercio\\\"")
                .replace("Bebidas del Norte", "Bebidas \\\"del Norte\\\""));
        // Port 0 takes a free port; conexionapi.url points at the new server, and modoAPI runs
        // again.
        servidor = ServidorAPI.iniciar(0, semilla.getPath());
        System.setProperty("conexionapi.url", servidor.getUrl());
        modoAPI();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_POSITIVE);
        elegirProveedor("Bebidas \"del Norte\"");
        cantidad("Cerveza \"tercio\"", "3");
        pulsar(arriba().getView().findViewById(R.id.fabGuardar));
        pulsar(arriba().getView().findViewById(R.id.lnNuevo));
        responder("¿Crear pedidos a proveedores o pedidos de la central de compras?", DialogInterface.BUTTON_POSITIVE);
        responder("Tiene un documento en curso, ¿Desea seguir editandolo?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bebidas \"del Norte\"", texto(arriba().getView(), R.id.tvDistribuidor));
        assertEquals("3.0", cantidadDe("Cerveza \"tercio\""));
    }

    @Test
    public void proveedoresSinRespuestaOSinListaAvisanDesdeElMenu() throws Exception {
        // Three failures give the same toast: a stopped server on both menu entries, and a reply
        // that is not JSON.
        String aviso = "Compruebe tener almenos un proveedor asignado al terminal sobre el que se está trabajando.";
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        servidor.parar();
        pulsarMenu(R.id.nav_conf);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes sure the next assertion sees a new toast, not the previous
        // one.
        ShadowToast.reset();
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        pulsarMenu(R.id.nav_gallery);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        // A reply that is not a list of suppliers, such as a web page, gives the same notice.
        ShadowToast.reset();
        respuestaNoJSON();
        pulsarMenu(R.id.nav_conf);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consultaDesdeElMenuConBusquedaTomaElProveedorQueSeVe() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsarMenu(R.id.nav_gallery);
        elegirProveedor("aceites", "Harinas y Aceites");
        // The menu query stores the visible supplier in the static distribuidor, and
        // ListasFragment.pedidos stays empty.
        assertEquals("Harinas y Aceites", ItemFragment.distribuidor);
        assertEquals(0, com.example.glopstock.ui.listas.ListasFragment.pedidos.size());
    }

    @Test
    public void filtroDeTallaTomaEsaTallaExactaYNoFallaConProductosSinTalla() throws Exception {
        // An XL product checks that size "L" matches exactly, not as a substring; a product with
        // null size, colour and complement must not break the filter.
        plantillaCentral();
        // An XL variant (whose size contains "L") and a product with no size, colour or complement.
        com.example.glopstock.models.Producto xl = producto(302, "Camiseta XL");
        xl.setTalla("XL");
        com.example.glopstock.models.Producto gorra = producto(303, "Gorra");
        gorra.setTalla(null);
        gorra.setColor(null);
        gorra.setComplementos(null);
        ItemFragment.productos.addAll(Arrays.asList(xl, gorra));
        ItemFragment.adapterPr.notifyDataSetChanged();
        Activity_filtro filtro = abrirFiltro();
        pulsar(filtro.findViewById(R.id.fabTallas));
        tocarFila(dialogo().findViewById(R.id.lvproveedores), "L");
        pulsar(dialogo().findViewById(R.id.btAceptar));
        pulsar(filtro.findViewById(R.id.btConfirmarFiltro));
        assertEquals(Arrays.asList("Camiseta L Azul Logo"), filas());
    }

    @Test
    public void filtroDeComplementoYDeColorTomanLaFilaQueSeVeTrasBuscar() throws Exception {
        plantillaCentral();
        // Complement: accept with no row left after a search does nothing; then the row tapped.
        Activity_filtro filtro = abrirFiltro();
        pulsar(filtro.findViewById(R.id.fabComplementos));
        Dialog complementos = dialogo();
        EditText buscar = complementos.findViewById(R.id.etFiltroProv);
        buscar.setText("zzz");
        pulsar(complementos.findViewById(R.id.btAceptar));
        assertTrue(complementos.isShowing());
        buscar.setText("lo");
        tocarFila(complementos.findViewById(R.id.lvproveedores), "Logo");
        pulsar(complementos.findViewById(R.id.btAceptar));
        pulsar(filtro.findViewById(R.id.btConfirmarFiltro));
        assertEquals(Arrays.asList("Camiseta L Azul Logo"), filas());
        // Colour: "Rojo" tapped, then a search that leaves only "Azul": accept takes "Azul".
        filtro = abrirFiltro();
        pulsar(filtro.findViewById(R.id.fabColores));
        Dialog colores = dialogo();
        // "Rojo" is tapped first, but after the "az" search Aceptar takes the only visible row,
        // "Azul".
        tocarFila(colores.findViewById(R.id.lvproveedores), "Rojo");
        ((EditText) colores.findViewById(R.id.etFiltroProv)).setText("az");
        pulsar(colores.findViewById(R.id.btAceptar));
        pulsar(filtro.findViewById(R.id.btConfirmarFiltro));
        assertEquals(Arrays.asList("Camiseta L Azul Logo"), filas());
    }

    @Test
    public void cantidadConSoloUnPuntoNoCierraLaPlantilla() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Bebidas del Norte");
        cantidad("Cerveza tercio", "3");
        // A lone decimal point, then a click on the field and Enter: the 3 typed before stays.
        EditText et = campo("Cerveza tercio");
        et.requestFocus();
        et.setText(".");
        pulsar(et);
        et.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        esperar();
        assertTrue(arriba() instanceof ItemFragment);
        assertEquals(3.0, ItemFragment.productos.get(0).getCantidadPedida(), 0);
        assertEquals("Cerveza tercio", ItemFragment.productos.get(0).getNombre());
    }

    @Test
    public void conBusquedaElInterruptorDeLaFilaMarcaSuProducto() throws Exception {
        prefs().edit().putBoolean("pedidos_normales", true).putBoolean("pedidos_cc", false).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Bebidas del Norte");
        ((EditText) arriba().getView().findViewById(R.id.etFiltro)).setText("cerv");
        assertEquals(Arrays.asList("Cerveza tercio"), filas());
        // The row's switch (hidden on this screen) selects the product that row shows.
        pulsar(ItemFragment.recyclerView.getChildAt(0).findViewById(R.id.cbItem));
        List<String> marcados = new ArrayList<>();
        for (com.example.glopstock.models.Producto p : ItemFragment.productos) {
            if (p.isSeleccionado()) marcados.add(p.getNombre());
        }
        assertEquals(Arrays.asList("Cerveza tercio"), marcados);
    }

    /**
     * Opens the central template through the picker with central orders only.
     */
    private void plantillaCentral() {
        prefs().edit().putBoolean("pedidos_normales", false).putBoolean("pedidos_cc", true).commit();
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        elegirProveedor("Central de compras");
    }

    /** The filter screen as the template's filter button starts it. */
    private Activity_filtro abrirFiltro() {
        pulsar(arriba().getView().findViewById(R.id.btFiltro));
        return Robolectric.buildActivity(Activity_filtro.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds a minimal product with id, name and Parametros; the caller sets the other fields.
     */
    private static com.example.glopstock.models.Producto producto(int id, String nombre) {
        com.example.glopstock.models.Producto p = new com.example.glopstock.models.Producto();
        p.setId(id);
        p.setNombre(nombre);
        p.setParametros(new com.example.glopstock.models.Parametros(1, 0));
        return p;
    }

    /**
     * Returns the quantity field itself, so the test can send key events to it.
     */
    private static EditText campo(String producto) {
        esperar();
        RecyclerView rv = ItemFragment.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texto(rv.getChildAt(i), R.id.tvDescrip).equals(producto)) {
                return rv.getChildAt(i).findViewById(R.id.etCantidadPedido);
            }
        }
        throw new AssertionError("Sin fila " + producto);
    }
}
