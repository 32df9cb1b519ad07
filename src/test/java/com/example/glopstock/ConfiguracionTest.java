/*
 * Drives the settings screen reached from the drawer and checks what each step stores. The helpers
 * chain the dialogs in the app's order, each returning the dialog shown next, as in
 * credenciales(clave(elegirModo(R.id.rbAPI), password), id, secret). So clave has to get the
 * password dialog and credenciales the API options dialog. The tests check the shared preferences,
 * token file 1, terminal file 2, the terminal spinner, the lnBloque1 block and the drawer items.
 * Network and server failures are brought in between steps, so the steps before them still
 * succeed.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.glop.androidconnector.ConexionAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs: export settings, connection mode behind the distributor password, API credentials, terminal and options. */
public class ConfiguracionTest extends PruebaApp {

    /** From the app's start to the settings screen through the drawer. */
    private void abrirAjustes() {
        arrancar();
        pulsarMenu(R.id.nav_slideshow);
    }

    private void escribirEn(Dialog d, int id, String t) {
        ((EditText) d.findViewById(id)).setText(t);
    }

    /** btConfigNube of the settings screen on top, then the chosen mode and accept; returns the dialog shown next (the password one for API). */
    private Dialog elegirModo(int rb) {
        pulsar(arriba().getView().findViewById(R.id.btConfigNube));
        Dialog tipo = dialogo();
        ((RadioButton) tipo.findViewById(rb)).setChecked(true);
        pulsar(tipo.findViewById(R.id.btAceptarTipo));
        return dialogo();
    }

    /** Types the password in the distributor dialog and taps Acceder; returns the dialog shown next. */
    private Dialog clave(Dialog pass, String p) {
        escribirEn(pass, R.id.etPass, p);
        pulsar(pass.findViewById(R.id.btAcceder));
        return dialogo();
    }

    /** In the API options dialog: "button", then id and secret and accept; returns the dialog shown next. */
    private Dialog credenciales(Dialog api, String id, String secreto) {
        // "button" opens the credentials dialog; its fields are filled before btAceptar sends
        // them.
        pulsar(api.findViewById(R.id.button));
        Dialog con = dialogo();
        escribirEn(con, R.id.etIdCliente, id);
        escribirEn(con, R.id.etSecretCliente, secreto);
        pulsar(con.findViewById(R.id.btAceptar));
        return dialogo();
    }

    private static String cadena(int id) {
        // Reads the expected message from the app's own resources, so the assertion follows the
        // app's text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void exportacionGuardaSeparadorNombreExtensionYCorreo() {
        abrirAjustes();
        ((EditText) app.findViewById(R.id.etSeparador)).setText(",");
        ((EditText) app.findViewById(R.id.etNombreFichero)).setText("stock");
        // Tapped rather than set checked, so the listener that picks ".csv" runs.
        pulsar(app.findViewById(R.id.rbCsv));
        // Tapping the field opens an AlertDialog whose view is an EditText; its positive button
        // puts the typed address into the screen.
        pulsar(app.findViewById(R.id.etCorreo));
        AlertDialog correo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(correo).getView()).setText("tienda@ejemplo.es");
        pulsar(correo.getButton(AlertDialog.BUTTON_POSITIVE));
        // One save stores the separator, name, extension and address together and shows the
        // success toast.
        pulsar(app.findViewById(R.id.fbGuardar));

        assertEquals("Guardado con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals(",", prefs().getString("separador", null));
        assertEquals("stock", prefs().getString("nombre", null));
        assertEquals(".csv", prefs().getString("extension", null));
        assertEquals("tienda@ejemplo.es", prefs().getString("correo", null));
    }

    @Test
    public void exportacionRechazaCamposYCorreoInvalidos() {
        abrirAjustes();
        EditText separador = app.findViewById(R.id.etSeparador);
        EditText nombre = app.findViewById(R.id.etNombreFichero);
        // Each case must be rejected: a two-character separator, an empty separator, and a name
        // made only of spaces.
        String[][] casos = {{";;", "inventario"}, {"", "inventario"}, {";", "  "}};
        for (String[] c : casos) {
            separador.setText(c[0]);
            nombre.setText(c[1]);
            pulsar(app.findViewById(R.id.fbGuardar));
            assertEquals(cadena(R.string.revisar_campos), mensaje());
        }
        separador.setText(";");
        nombre.setText("inventario");
        ((EditText) app.findViewById(R.id.etCorreo)).setText("tienda@");
        pulsar(app.findViewById(R.id.fbGuardar));
        assertEquals(cadena(R.string.revisar_correo), mensaje());
        // No rejected save, of either kind, may write preferences.
        assertFalse(prefs().contains("separador"));
        assertFalse(prefs().contains("correo"));
    }

    @Test
    public void modoAPIConClaveDelDistribuidorAbreLasOpcionesAPI() {
        abrirAjustes();
        // The accepted password stores API mode at once, opens the options dialog with the
        // terminal spinner and hides lnBloque1.
        Dialog api = clave(elegirModo(R.id.rbAPI), "cafeconleche");
        assertEquals("API", prefs().getString("tipo_conexion", null));
        assertNotNull(api.findViewById(R.id.spTerminales));
        assertTrue(api.isShowing());
        assertEquals(View.GONE, app.findViewById(R.id.lnBloque1).getVisibility());
    }

    @Test
    public void claveErroneaAvisaYCerrarSinCredencialesVuelveALocal() {
        abrirAjustes();
        Dialog pass = elegirModo(R.id.rbAPI);
        // A wrong password shows the warning, but tipo_conexion is already API from choosing the
        // mode.
        clave(pass, "cafe");
        assertEquals("Revise las credenciales de acceso introducidas.", mensaje());
        assertEquals("API", prefs().getString("tipo_conexion", null));
        pass.cancel();
        // Lets the cancel listener run; with no credentials stored it goes back to local and shows
        // lnBloque1 again.
        esperar();
        assertEquals("local", prefs().getString("tipo_conexion", null));
        assertEquals(View.VISIBLE, app.findViewById(R.id.lnBloque1).getVisibility());
    }

    @Test
    public void cerrarLaClaveConCredencialesGuardadasMantieneAPI() throws Exception {
        // Stored id and secret are the difference from the previous test: cancelling the password
        // dialog now keeps API.
        prefs().edit().putString("id_cliente", "cliente-demo").putString("secret_cliente", "secreto-demo").commit();
        abrirAjustes();
        elegirModo(R.id.rbAPI).cancel();
        esperar();
        assertEquals("API", prefs().getString("tipo_conexion", null));
    }

    @Test
    public void modoLocalDesdeAPIGuardaLocal() throws Exception {
        modoAPI();
        abrirAjustes();
        assertEquals(View.GONE, app.findViewById(R.id.lnBloque1).getVisibility());
        elegirModo(R.id.rbLocal);
        assertEquals("local", prefs().getString("tipo_conexion", null));
        assertEquals(View.VISIBLE, app.findViewById(R.id.lnBloque1).getVisibility());
    }

    @Test
    public void credencialesDanTokenYTerminales() throws Exception {
        abrirAjustes();
        // The whole chain with valid credentials leaves a token the server accepts and a terminal
        // list in file 2.
        Dialog api = credenciales(clave(elegirModo(R.id.rbAPI), "cafeconleche"), "cliente-demo", "secreto-demo");

        assertEquals("{\"message\":\"Authenticated\"}", new ConexionAPI().post(token(), "a", "auth/oauth/token/valid"));
        assertTrue(leer(Utilities.getPathByNumJson(2)).contains("Cocina"));
        Spinner sp = api.findViewById(R.id.spTerminales);
        assertEquals(View.VISIBLE, sp.getVisibility());
        // Three terminals in server order: item 0 is "1 Caja 1" and item 2 is "3 Cocina".
        assertEquals(3, sp.getAdapter().getCount());
        assertEquals("1 Caja 1", sp.getAdapter().getItem(0).toString());
        assertEquals("3 Cocina", sp.getAdapter().getItem(2).toString());
        assertEquals("API", prefs().getString("tipo_conexion", null));
    }

    @Test
    public void secretoErroneoAvisaYNoDejaTokenValido() throws Exception {
        abrirAjustes();
        credenciales(clave(elegirModo(R.id.rbAPI), "cafeconleche"), "cliente-demo", "otro");
        assertTrue(mensaje().contains("Revise los campos introducidos"));
        // Checked by content, not by file existence: after a wrong secret, file 1 holds no
        // access_token.
        assertFalse(leer(Utilities.getPathByNumJson(1)).contains("access_token"));
    }

    @Test
    public void credencialesSinRedAvisan() {
        abrirAjustes();
        Dialog api = clave(elegirModo(R.id.rbAPI), "cafeconleche");
        // The network is cut only after the password step, so just the credentials request fails;
        // no token file is created.
        sinRed();
        credenciales(api, "cliente-demo", "secreto-demo");
        assertTrue(mensaje().contains("Revise su conexión"));
        assertFalse(new File(Utilities.getPathByNumJson(1)).exists());
    }

    @Test
    public void terminalYOpcionesSeGuardanYElMenuLasSigue() throws Exception {
        modoAPI();
        // the state job 3 leaves: token and terminal list saved
        escribir(Utilities.getPathByNumJson(2), new ConexionAPI().get(token(), "cloud/terminals"));
        // Starts with the opposite of the values set later, so the final assertions show that the
        // save changed them.
        prefs().edit().putBoolean("crear_docs", true).putBoolean("regularizar_docs", false).commit();
        abrirAjustes();
        Menu menu = Main2Activity.navigationView.getMenu();
        assertFalse(menu.findItem(R.id.nav_regularizar).isVisible());
        // Una clave errónea antes: el segundo cambio de modo es el que guarda.
        Dialog pass = elegirModo(R.id.rbAPI);
        clave(pass, "cafe");
        pass.cancel();
        esperar();
        // The second mode change, with the right password, opens the options dialog whose accept
        // saves.
        Dialog api = clave(elegirModo(R.id.rbAPI), "cafeconleche");

        // The filter "coc" keeps only "3 Cocina" of the three terminals, so the count is 1 and
        // selection 0 picks it.
        escribirEn(api, R.id.etFiltroTerminal, "coc");
        Spinner sp = api.findViewById(R.id.spTerminales);
        assertEquals(1, sp.getAdapter().getCount());
        sp.setSelection(0);
        ((CheckBox) api.findViewById(R.id.cbCrear)).setChecked(false);
        ((CheckBox) api.findViewById(R.id.cbRegularizacion)).setChecked(true);
        ((CheckBox) api.findViewById(R.id.cbEnvio)).setChecked(true);
        // Saves the terminal, the three options and doc_predeterminado "Pedido"; the drawer then
        // hides nav_conf and shows nav_regularizar.
        pulsar(api.findViewById(R.id.btAceptar));

        assertEquals("Guardado con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals("3 Cocina", prefs().getString("terminal", null));
        assertEquals("Pedido", prefs().getString("doc_predeterminado", null));
        assertFalse(prefs().getBoolean("crear_docs", true));
        assertTrue(prefs().getBoolean("regularizar_docs", false));
        assertTrue(prefs().getBoolean("envio_correo", false));
        assertFalse(menu.findItem(R.id.nav_conf).isVisible());
        assertTrue(menu.findItem(R.id.nav_regularizar).isVisible());
    }

    @Test
    public void credencialesSinServidorAvisan() {
        abrirAjustes();
        Dialog api = clave(elegirModo(R.id.rbAPI), "cafeconleche");
        // The server stops after the password step, so the credentials request gets no reply; this
        // gives the fields warning, not the connection one, and no token file.
        servidor.parar();
        credenciales(api, "cliente-demo", "secreto-demo");
        assertTrue(mensaje().contains("Revise los campos introducidos"));
        assertFalse(new File(Utilities.getPathByNumJson(1)).exists());
    }
}
