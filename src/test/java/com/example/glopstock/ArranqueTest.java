/*
 * Checks the start of Main2Activity in local and API mode. Each test first sets up the mode, the
 * token file, the network or the server, and only then calls arrancar, because the check and
 * renewal of the token happen during the start. The assertions then read the title, the home
 * blocks, the drawer items, the stored token and the message shown.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.glop.androidconnector.ConexionAPI;

import org.junit.Test;

/** Job: the app's start, in local and API mode (token check and renewal). */
public class ArranqueTest extends PruebaApp {

    @Test
    public void arranqueLocalMuestraInicioSinRegularizar() {
        arrancar();
        // Local mode: the new and view blocks are shown, while the regularize block and its drawer
        // item are hidden.
        assertEquals("Inicio", app.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, app.findViewById(R.id.lnNuevo).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.lnVer).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.lnRegularizar).getVisibility());
        assertFalse(Main2Activity.navigationView.getMenu().findItem(R.id.nav_regularizar).isVisible());
    }

    @Test
    public void arranqueAPIRenuevaUnTokenCaducado() throws Exception {
        modoAPI();
        // An unknown token forces a renewal; the post to the validation endpoint shows that the
        // new token is accepted by the server.
        escribir(Utilities.getPathByNumJson(1), "{\"access_token\":\"caducado\"}");
        arrancar();
        String nuevo = token();
        assertNotEquals("caducado", nuevo);
        assertEquals("{\"message\":\"Authenticated\"}", new ConexionAPI().post(nuevo, "a", "auth/oauth/token/valid"));
        assertEquals(View.VISIBLE, app.findViewById(R.id.lnRegularizar).getVisibility());
    }

    @Test
    public void arranqueAPIConTokenValidoLoConserva() throws Exception {
        modoAPI();
        // Read before the start, so equality afterwards shows that a valid token is not replaced.
        String antes = token();
        arrancar();
        assertEquals(antes, token());
    }

    @Test
    public void arranqueAPISinRedAvisa() throws Exception {
        modoAPI();
        sinRed();
        arrancar();
        assertTrue(mensaje().contains("Revise su conexión"));
    }

    @Test
    public void arranqueAPISinRespuestaONoJSONAvisaYConservaElToken() throws Exception {
        String aviso = "Error en la conexión. Revise los campos introducidos e intentelo de nuevo.";
        modoAPI();
        String antes = token();
        // With the server stopped there is no response; the second start then gets a non-JSON
        // reply, and both must give the same warning.
        servidor.parar();
        arrancar();
        assertEquals(aviso, mensaje());
        // Clears the first dialog, so the second check cannot pass on the earlier one.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        respuestaNoJSON();
        arrancar();
        assertEquals(aviso, mensaje());
        assertEquals(antes, token());
    }
}
