/*
 * Robolectric tests of local-mode document lists, run on the PruebaApp base and the private
 * helpers at the end of the class. Each test either seeds the JSON file at
 * Utilities.getPathByNumJson(0) or leaves it absent, drives the screens, and then checks both the
 * views and the JSON written back. A stored list is a JSON array of objects with "nombre" and
 * "articulos", where each article has a "cod" string and a "cant" double. The dialog helpers act
 * on the latest AlertDialog Robolectric recorded, so each call must come after the dialog it
 * targets has been shown. The export tests check the written file, the share Intent, and a mail
 * received by a GreenMail SMTP server on a free loopback port.
 */
package com.example.glopstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.glopstock.ui.listas.ItemFragment;
import com.example.glopstock.ui.listas.ListasFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Jobs of local mode: document lists, their articles, and their export (file share and e-mail). */
public class ListasLocalesTest extends PruebaApp {

    /**
     * Fixture of three documents whose quantities fix the expected exports: selecting documents 1
     * and 3 yields 111/2.0, 222/1.5 and 444/1.0, and document 2 alone yields 333/4.0.
     */
    private static final String LISTAS = "[{\"nombre\":\"Documento 1\",\"articulos\":[{\"cod\":\"111\",\"cant\":2.0},{\"cod\":\"222\",\"cant\":1.5}]},"
            + "{\"nombre\":\"Documento 2\",\"articulos\":[{\"cod\":\"333\",\"cant\":4.0}]},"
            + "{\"nombre\":\"Documento 3\",\"articulos\":[{\"cod\":\"444\",\"cant\":1.0}]}]";

    @Test
    public void crearListaDesdeInicioAnyadirArticulosYGuardar() throws Exception {
        // With one empty document already stored, the new-list dialog is expected to propose
        // "Documento 2".
        escribir(Utilities.getPathByNumJson(0), "[{\"nombre\":\"Documento 1\",\"articulos\":[]}]");
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        // The name dialog's custom view is the EditText itself, reached through the shadow.
        EditText nombre = (EditText) shadowOf(alerta()).getView();
        assertEquals("Documento 2", nombre.getText().toString());
        aceptar();
        // Accepting the name makes the article editor the top fragment, headed by the new name.
        View item = arriba().getView();
        assertEquals("Documento 2", texto(item, R.id.tvDocumento));

        // The article dialog stays open across several adds; the assertions pin the quantity
        // logic: two plus and one minus store 8410001 with 2.0, and one minus on the next code
        // leaves the field at 1.0.
        pulsar(item.findViewById(R.id.fabArticulo));
        Dialog d = alerta();
        ((EditText) d.findViewById(R.id.etCodebar)).setText("8410001");
        pulsar(d.findViewById(R.id.btMas));
        pulsar(d.findViewById(R.id.btMas));
        pulsar(d.findViewById(R.id.btMenos));
        pulsar(d.findViewById(R.id.btAnyadir));
        ((EditText) d.findViewById(R.id.etCodebar)).setText("8410002");
        pulsar(d.findViewById(R.id.btMenos));
        assertEquals("1.0", ((TextView) d.findViewById(R.id.etCanti)).getText().toString());
        pulsar(d.findViewById(R.id.btAnyadir));
        // Finalizing closes the dialog; each row shows the code in ped_min and the quantity in
        // tvDescrip.
        pulsar(d.findViewById(R.id.btFinalizar));
        assertFalse(d.isShowing());
        assertEquals("8410001", texto(fila(R.id.list, 0), R.id.ped_min));
        assertEquals("2.0", texto(fila(R.id.list, 0), R.id.tvDescrip));

        // Saving shows the toast, returns to ListasFragment and appends the new document after the
        // existing one.
        pulsar(item.findViewById(R.id.fabEnviar));
        assertEquals("Guardado correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(arriba() instanceof ListasFragment);
        JSONArray guardado = new JSONArray(leer(Utilities.getPathByNumJson(0)));
        // Two entries: the seeded empty "Documento 1" at index 0 and the new list at index 1, with
        // articles in the order they were added.
        assertEquals(2, guardado.length());
        assertEquals("Documento 2", guardado.getJSONObject(1).getString("nombre"));
        JSONArray articulos = guardado.getJSONObject(1).getJSONArray("articulos");
        assertEquals(2, articulos.length());
        assertEquals("8410001", articulos.getJSONObject(0).getString("cod"));
        assertEquals(2.0, articulos.getJSONObject(0).getDouble("cant"), 0);
        assertEquals("8410002", articulos.getJSONObject(1).getString("cod"));
        assertEquals(1.0, articulos.getJSONObject(1).getDouble("cant"), 0);
    }

    @Test
    public void listaDesdeMenuLateralModificarSeleccionarTodoYBorrar() throws Exception {
        // No file is seeded, so the name the menu path proposes is "Documento 1".
        arrancar();
        pulsarMenu(R.id.nav_conf);
        aceptar();
        View item = arriba().getView();
        assertEquals("Documento 1", texto(item, R.id.tvDocumento));
        anyadir(item, "A1", "B2", "C3");

        // Only row 1 (B2) is checked, so Modificar opens the dialog prefilled with that article's
        // code.
        pulsar(fila(R.id.list, 1).findViewById(R.id.cbItem));
        pulsar(item.findViewById(R.id.fbModificar));
        Dialog d = alerta();
        assertEquals("B2", ((TextView) d.findViewById(R.id.etCodebar)).getText().toString());
        ((EditText) d.findViewById(R.id.etCodebar)).setText("B22");
        ((EditText) d.findViewById(R.id.etCanti)).setText("7");
        // In edit mode the add button replaces the article in place and closes the dialog; the row
        // stays at position 1.
        pulsar(d.findViewById(R.id.btAnyadir));
        assertFalse(d.isShowing());
        assertEquals("B22", texto(fila(R.id.list, 1), R.id.ped_min));
        assertEquals("7.0", texto(fila(R.id.list, 1), R.id.tvDescrip));

        // Select-all checks all three rows; unchecking row 2 then clears select-all while rows 0
        // and 1 stay checked, so the delete removes A1 and B22 and leaves only C3.
        CompoundButton todos = item.findViewById(R.id.cbSeleccionar);
        pulsar(todos);
        for (int i = 0; i < 3; i++) {
            assertTrue(((CompoundButton) fila(R.id.list, i).findViewById(R.id.cbItem)).isChecked());
        }
        pulsar(fila(R.id.list, 2).findViewById(R.id.cbItem));
        assertFalse(todos.isChecked());
        pulsar(item.findViewById(R.id.fabEliminar));
        assertEquals(app.getString(R.string.borrar_item), mensaje());
        aceptar();
        assertEquals(1, ((RecyclerView) item.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("C3", texto(fila(R.id.list, 0), R.id.ped_min));

        // Saving rewrites document 0 so that its articles hold only the remaining C3.
        pulsar(item.findViewById(R.id.fabEnviar));
        JSONArray articulos = new JSONArray(leer(Utilities.getPathByNumJson(0))).getJSONObject(0).getJSONArray("articulos");
        assertEquals(1, articulos.length());
        assertEquals("C3", articulos.getJSONObject(0).getString("cod"));
    }

    @Test
    public void escanearPoneElCodigoEnElDialogo() throws Exception {
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        aceptar();
        ItemFragment fragmento = (ItemFragment) arriba();
        pulsar(fragmento.getView().findViewById(R.id.fabArticulo));
        Dialog d = alerta();
        // The scan button hides the dialog and puts a ZXingScannerView as the activity's content.
        pulsar(d.findViewById(R.id.ibCodebar));
        assertFalse(d.isShowing());
        View contenido = ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(contenido instanceof ZXingScannerView);

        // handleResult is called directly with a fake EAN-13 result instead of a camera frame;
        // after esperar the dialog is back with the code filled in.
        fragmento.handleResult(new Result("8437000111222", null, null, BarcodeFormat.EAN_13));
        esperar();
        assertTrue(d.isShowing());
        assertEquals("8437000111222", ((TextView) d.findViewById(R.id.etCodebar)).getText().toString());
        pulsar(d.findViewById(R.id.btAnyadir));
        // Earlier starts are drained so that getNextStartedActivity returns the one Finalizar
        // launches.
        vaciarArranques();
        pulsar(d.findViewById(R.id.btFinalizar));
        // On the scanner path, Finalizar restarts the activity with extra "Item" = 1 and finishes
        // this one, while the static ItemFragment.articulos keeps the scanned article.
        Intent vuelta = shadowOf(app).getNextStartedActivity();
        assertEquals(1, vuelta.getIntExtra("Item", 0));
        assertTrue(app.isFinishing());
        assertEquals("8437000111222", ItemFragment.articulos.get(0).getCod());
    }

    @Test
    public void verBorrarYReabrirListas() throws Exception {
        // Renaming the third document shows that deletion and reopening follow the selection, not
        // a fixed name.
        escribir(Utilities.getPathByNumJson(0), LISTAS.replace("Documento 3", "Panaderia"));
        arrancar();
        pulsarMenu(R.id.nav_gallery);
        assertTrue(arriba() instanceof ListasFragment);
        // The listView adapter has one row per stored document.
        assertEquals(3, ((RecyclerView) arriba().getView().findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals("Documento 2", texto(fila(R.id.listView, 1), R.id.tvNombre));

        pulsar(fila(R.id.listView, 1).findViewById(R.id.cbLista));
        pulsar(arriba().getView().findViewById(R.id.btEliminar));
        // The confirmation lists the names of the selected documents after a newline.
        assertEquals(app.getString(R.string.borrar_docs) + "\nDocumento 2", mensaje());
        aceptar();
        // The file is rewritten without "Documento 2", so "Panaderia" moves from index 2 to index
        // 1.
        JSONArray quedan = new JSONArray(leer(Utilities.getPathByNumJson(0)));
        assertEquals(2, quedan.length());
        assertEquals("Panaderia", quedan.getJSONObject(1).getString("nombre"));
        assertEquals(2, ((RecyclerView) arriba().getView().findViewById(R.id.listView)).getAdapter().getItemCount());

        // The selected row, not the first list, is reopened, whatever its name.
        pulsar(fila(R.id.listView, 1).findViewById(R.id.cbLista));
        // Modificar opens that document's articles, and ItemFragment.posi holds its index in the
        // rewritten file.
        pulsar(arriba().getView().findViewById(R.id.btModificar));
        assertTrue(arriba() instanceof ItemFragment);
        assertEquals("444", texto(fila(R.id.list, 0), R.id.ped_min));
        assertEquals(1, ItemFragment.posi);
    }

    @Test
    public void compartirExportaLasListasSeleccionadas() throws Exception {
        escribir(Utilities.getPathByNumJson(0), LISTAS);
        // Preferences fix the export format: each line is code, separator, quantity, and the file
        // name is nombre plus extension.
        prefs().edit().putString("separador", ",").putString("nombre", "pedido_tienda").putString("extension", ".csv").commit();
        arrancar();
        // Utilities keeps the storage root of the first test of the run; FileProvider must see the same one.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Utilities.SDcardPath));
        pulsar(app.findViewById(R.id.lnVer));
        pulsar(fila(R.id.listView, 0).findViewById(R.id.cbLista));
        pulsar(fila(R.id.listView, 2).findViewById(R.id.cbLista));
        // Earlier starts are drained so that the next started activity is the share Intent.
        vaciarArranques();
        pulsar(arriba().getView().findViewById(R.id.btCompartir));

        File fichero = new File(Utilities.SDcardPathInventario + "pedido_tienda.csv");
        // Documents 1 and 3 give their articles in document order, each line ending in "\n".
        assertEquals("111,2.0\n222,1.5\n444,1.0\n", leer(fichero.getPath()));
        Intent envio = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/csv", envio.getType());
        // The file goes out as a content URI under the app's FileProvider authority, with read
        // permission granted, not as a file path.
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.glopstock.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/InventarioGlop/pedido_tienda.csv"));
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // After sharing, the app asks to delete the sent documents, names joined by " -- ";
        // accepting leaves only Documento 2.
        assertEquals(app.getString(R.string.borrar_docs_enviados) + "\nDocumento 1 -- Documento 3", mensaje());
        aceptar();
        JSONArray quedan = new JSONArray(leer(Utilities.getPathByNumJson(0)));
        assertEquals(1, quedan.length());
        assertEquals("Documento 2", quedan.getJSONObject(0).getString("nombre"));
    }

    @Test
    public void enviarPorCorreoAdjuntaElFichero() throws Exception {
        int puerto;
        // Binding port 0 makes the OS pick a free loopback port; the socket is closed so GreenMail
        // can bind it.
        try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            puerto = libre.getLocalPort();
        }
        GreenMail correo = new GreenMail(new ServerSetup(puerto, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        correo.start();
        try {
            // The mailbox login and address are Utilities.EMAIL with Utilities.PASSWORD, so the
            // app's SMTP login is accepted.
            correo.setUser(Utilities.EMAIL, Utilities.EMAIL, Utilities.PASSWORD);
            // The SMTP host and port properties are set to GreenMail's and cleared in finally, so
            // later tests do not inherit them.
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(puerto));
            escribir(Utilities.getPathByNumJson(0), LISTAS);
            prefs().edit().putString("correo", "almacen@tienda.example").commit();
            arrancar();
            pulsar(app.findViewById(R.id.lnVer));
            View listas = arriba().getView();
            // The code hides the button; its listener is attached all the same.
            assertEquals(View.GONE, listas.findViewById(R.id.btEnviar).getVisibility());
            pulsar(fila(R.id.listView, 1).findViewById(R.id.cbLista));
            pulsar(listas.findViewById(R.id.btEnviar));

            // Waits up to 10000 ms for exactly one message to arrive.
            assertTrue(correo.waitForIncomingEmail(10000, 1));
            MimeMessage m = correo.getReceivedMessages()[0];
            assertEquals("ComprasGlop", m.getSubject());
            assertEquals("almacen@tienda.example", m.getAllRecipients()[0].toString());
            BodyPart adjunto = ((MimeMultipart) m.getContent()).getBodyPart(0);
            assertEquals("inventario.txt", adjunto.getFileName());
            String lineas = new Scanner(adjunto.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // With no separator, name or extension set in this test, the attachment is
            // inventario.txt with ";" between code and quantity; CRLF line ends from the MIME
            // transfer are turned back into "\n" before comparing.
            assertEquals("333;4.0\n", lineas.replace("\r\n", "\n"));
            assertEquals(app.getString(R.string.borrar_docs_enviados) + "\nDocumento 2", mensaje());
        } finally {
            // Runs even when an assertion fails, so the port and the system properties are
            // released.
            correo.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }

    // ---- reglas y errores ----

    @Test
    public void nombreEnBlancoNoCreaLista() throws Exception {
        // A name of only spaces is rejected with a dialog message and no editor opens; on the menu
        // path an empty name gives the same text as a toast.
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        ((EditText) shadowOf(alerta()).getView()).setText("   ");
        aceptar();
        assertEquals(app.getString(R.string.revisar_campos2), mensaje());
        assertFalse(arriba() instanceof ItemFragment);

        pulsarMenu(R.id.nav_conf);
        ((EditText) shadowOf(alerta()).getView()).setText("");
        aceptar();
        assertEquals(app.getString(R.string.revisar_campos2), ShadowToast.getTextOfLatestToast());
        assertFalse(arriba() instanceof ItemFragment);
    }

    @Test
    public void guardarListaVaciaAvisaYNoEscribe() throws Exception {
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        aceptar();
        pulsar(arriba().getView().findViewById(R.id.fabEnviar));
        assertEquals(app.getString(R.string.lista_vacia), mensaje());
        assertTrue(arriba() instanceof ItemFragment);
        assertFalse(new File(Utilities.getPathByNumJson(0)).exists());
    }

    @Test
    public void modificarYBorrarArticulosPidenSeleccion() throws Exception {
        arrancar();
        pulsar(app.findViewById(R.id.lnNuevo));
        aceptar();
        View item = arriba().getView();
        anyadir(item, "A1", "B2");
        pulsar(item.findViewById(R.id.fbModificar));
        assertEquals(app.getString(R.string.item_selc_edit), mensaje());
        pulsar(item.findViewById(R.id.fabEliminar));
        assertEquals(app.getString(R.string.item_selc), mensaje());
        pulsar(item.findViewById(R.id.cbSeleccionar));
        pulsar(item.findViewById(R.id.fbModificar));
        assertEquals(app.getString(R.string.mas_de_un_item), mensaje());
        assertEquals(2, ((RecyclerView) item.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void documentosPidenSeleccion() throws Exception {
        escribir(Utilities.getPathByNumJson(0), LISTAS);
        arrancar();
        pulsar(app.findViewById(R.id.lnVer));
        View listas = arriba().getView();
        vaciarArranques();
        pulsar(listas.findViewById(R.id.btCompartir));
        assertEquals(app.getString(R.string.seleccion_fichero), mensaje());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        pulsar(listas.findViewById(R.id.btModificar));
        assertEquals(app.getString(R.string.select_doc), mensaje());
        pulsar(listas.findViewById(R.id.cbTodos));
        pulsar(listas.findViewById(R.id.btModificar));
        assertEquals(app.getString(R.string.mas_de_un_doc), mensaje());
        pulsar(listas.findViewById(R.id.btEnviar));
        assertEquals(app.getString(R.string.revisar_correo), mensaje());
        assertTrue(arriba() instanceof ListasFragment);
    }

    // ---- ayudas ----

    private static AlertDialog alerta() {
        // May return a dialog that has already been dismissed; callers check isShowing where it
        // matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the positive button of the dialog on screen. */
    private static void aceptar() {
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    /** Adds each code with quantity 1.0 through the add-article dialog, then closes it. */
    private static void anyadir(View item, String... codigos) {
        pulsar(item.findViewById(R.id.fabArticulo));
        Dialog d = alerta();
        for (String c : codigos) {
            ((EditText) d.findViewById(R.id.etCodebar)).setText(c);
            pulsar(d.findViewById(R.id.btAnyadir));
        }
        pulsar(d.findViewById(R.id.btFinalizar));
    }

    /** Row i of the RecyclerView with the given id in the top fragment. */
    private View fila(int lista, int i) {
        RecyclerView rv = arriba().getView().findViewById(lista);
        // Only rows that are laid out have a holder; for any other row this returns null and the
        // next line throws a NullPointerException.
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
        return vh.itemView;
    }

    /** Drops the activities started so far (the permission requests of the start). */
    private void vaciarArranques() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }
}
