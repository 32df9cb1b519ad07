/*
 * Settings screen that stores export options and cloud API options in the "shared_prefs"
 * SharedPreferences file, and picks its layout from the stored "tipo_conexion". onCreateView sets
 * the static preferences and ctx, setUI fills the fields, and listeners wires the buttons; the
 * nested static AsyncTasks read those statics, so a fragment must have been created before they
 * run. Choosing API leads through a chain of dialogs: connection type, password gate, API options,
 * then credentials, whose accept fetches a token and the terminal list and reopens the options.
 * Several dismiss paths fall back to local when the client id or secret is empty, then replace the
 * fragment so a new onCreateView inflates the matching layout. Server responses are written to
 * files through compruebaYcopia and read back through JSONTerminales and JSONToken.
 */
package com.example.glopstock.ui.configuracion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.glopstock.Main2Activity;
import com.example.glopstock.R;
import com.example.glopstock.Utilities;
import com.example.glopstock.json.JSONTerminales;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.models.Terminal;
import com.glop.androidconnector.ConexionAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change of connection mode replaces the visible fragment with a new instance, so
 * per-instance fields such as semaforo start again at their defaults.
 */
public class ConfiguracionFragment extends Fragment {

    private EditText etSeparador;
    private EditText etNombreFichero;
    private EditText etCorreo;
    /**
     * Static so the nested static AsyncTasks can read the stored client id and secret; it is
     * reassigned on each onCreateView, always from the same "shared_prefs" file.
     */
    private static SharedPreferences preferences;
    /**
     * True until the first click on the e-mail dialog's input selects all its text; mostrarAlert
     * sets it back to true each time it opens.
     */
    private boolean semaf=true;
    private RadioButton rbCsv;
    private RadioButton rbTxt;
    private InputMethodManager imm;
    /**
     * Static context from the latest onCreateView, used by mostrarAlertToken, which is called from
     * the static ObtenerToken and has no fragment instance to ask.
     */
    private static Context ctx;

    private FloatingActionButton btGuardar;
    private View v;
    private Button btConexionAPI;
    /**
     * Set once the distributor password matches; while true, the dismiss listeners of the password
     * and API dialogs skip the fallback to local. Nothing in this class sets it back to false.
     */
    boolean semaforo=false;

    /**
     * Shared access token: ObtenerToken sets it from the token response, and every other task
     * overwrites it from JSONToken.readAccessTocken before its own request.
     */
    static String token="";
    /** SHA-256 of the distributor password, in lower-case hex. */
    private static final String pass="3d98e08eb4cebde067b0442da050e372af44ee514003e011d66943b842bca1a3";
    /**
     * terminales holds the full list from JSONTerminales; terminalesAux is the filtered list that
     * backs the spinner adapter, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<Terminal> terminales, terminalesAux;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {



         // Must be set before setUI and before any static task runs, since all of them read this
         // field.
         preferences = getContext().getSharedPreferences(
                "shared_prefs", Context.MODE_PRIVATE);

         View root;

        // The same "tipo_conexion" value chooses the layout here and the hidden views in setUI;
        // the default "local" inflates fragment_slideshow.
        if (preferences.getString("tipo_conexion","local").equals("API")){
            root = inflater.inflate(R.layout.fragment_slideshow_api, container, false);
        }else{
            root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        }

        // ctx and v are assigned before setUI because setUI looks up every view through v and the
        // input service through ctx.
        ctx=getContext();
        this.v=root;
        setUI();

        return root;
    }


    /**
     * Fills the export fields with the stored values, defaulting to ";" as separator, "inventario"
     * as name and ".txt" as extension, hides the local-only views in API mode, and only then
     * attaches the listeners.
     */
    private void setUI(){
        imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        etSeparador = v.findViewById(R.id.etSeparador);
        etNombreFichero =v.findViewById(R.id.etNombreFichero);
        etCorreo = v.findViewById(R.id.etCorreo);
        rbCsv = v.findViewById(R.id.rbCsv);
        rbTxt = v.findViewById(R.id.rbTxt);
        btGuardar = v.findViewById(R.id.fbGuardar);
        btConexionAPI = v.findViewById(R.id.btConfigNube);

        etSeparador.setText(preferences.getString("separador",";"));
        etNombreFichero.setText(preferences.getString("nombre","inventario"));
        etCorreo.setText(preferences.getString("correo",""));

        // Any stored extension other than ".txt" checks the CSV option instead.
        if (preferences.getString("extension",".txt").equals(".txt")){
            rbTxt.setChecked(true);
            rbCsv.setChecked(false);
        }else{
            rbTxt.setChecked(false);
            rbCsv.setChecked(true);
        }

        // The same hiding is done by the API branch of mostrarDialogConexion; the cloud button
        // gets full width and a 700-pixel bottom margin, given in pixels because setMargins takes
        // pixels.
        if (preferences.getString("tipo_conexion","local").equals("API")){
            v.findViewById(R.id.lnBloque1).setVisibility(View.GONE);
            v.findViewById(R.id.textView8).setVisibility(View.GONE);
            v.findViewById(R.id.textView5).setVisibility(View.GONE);
            v.findViewById(R.id.ln1).setVisibility(View.GONE);
            v.findViewById(R.id.ln2).setVisibility(View.GONE);
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0,700);
            btConexionAPI.setLayoutParams(params);
            etCorreo.setVisibility(View.GONE);
        }
        listeners();
    }


    private void listeners(){
         // The e-mail field is edited only through the mostrarAlert dialog, which opens either on
         // a click or when the field gains focus.
         etCorreo.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 mostrarAlert();
             }
         });

         etCorreo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View view, boolean b) {
                // Only gaining focus opens the dialog; losing focus does nothing.
                if (b){
                    mostrarAlert();
                }
             }
         });

         btGuardar.setOnClickListener(v -> {

             SharedPreferences.Editor editor= preferences.edit();

             // The file name must be non-blank and the separator exactly one character after
             // trimming; for example ";;" or a single space fails and nothing is stored. The
             // stored values are the untrimmed text, so " ;" passes the check and is saved as "
             // ;".
             if (etNombreFichero.getText().toString().trim().isEmpty() ||
                     etSeparador.getText().toString().trim().isEmpty() ||
                     etSeparador.getText().toString().trim().length()>1){
                 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                 builder.setTitle("Error");
                 builder.setMessage(ctx.getResources().getString(R.string.revisar_campos))
                 .setPositiveButton(ctx.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         dialog.dismiss();
                     }
                 });
                 builder.show();
             }else{
                 // A blank e-mail skips validation and is stored as typed, which lets the address
                 // be cleared; any other value must pass validarEmail.
                 if (etCorreo.getText().toString().trim().length()==0){
                     editor.putString("separador",etSeparador.getText().toString());
                     editor.putString("nombre", etNombreFichero.getText().toString());
                     editor.putString("extension",rbTxt.isChecked() ? ".txt": ".csv");
                     editor.putString("correo", etCorreo.getText().toString());

                     // commit writes synchronously, so the values are on disk before the toast
                     // shows.
                     editor.commit();
                     Toast.makeText(ctx,"Guardado con éxito", Toast.LENGTH_LONG).show();
                 }else {
                     // The trimmed address is validated, while the untrimmed text is what gets
                     // stored.
                     if (validarEmail(etCorreo.getText().toString().trim())) {
                         editor.putString("separador", etSeparador.getText().toString());
                         editor.putString("nombre", etNombreFichero.getText().toString());
                         editor.putString("extension", rbTxt.isChecked() ? ".txt" : ".csv");
                         editor.putString("correo", etCorreo.getText().toString());
                         editor.commit();
                         Toast.makeText(ctx, "Guardado con éxito", Toast.LENGTH_LONG).show();
                     } else {
                         AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                         builder.setTitle("Error");
                         builder.setMessage(ctx.getResources().getString(R.string.revisar_correo))
                                 .setPositiveButton(ctx.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
                                         dialog.dismiss();
                                     }
                                 });
                         builder.show();
                     }
                 }
             }
         });

        btConexionAPI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDialogConexion();
            }
        });
    }

    /**
     * Choosing API stores the mode, hides the local-only views, replaces the fragment and opens
     * the password gate; choosing local restores the views and replaces the fragment. Cancelling
     * the dialog changes nothing.
     */
    private void mostrarDialogConexion(){

        final Dialog dialog= new Dialog(ctx);
        JSONTerminales.readTerminales();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.tipo_conexion);
        RadioButton rbLocal = dialog.findViewById(R.id.rbLocal);
        RadioButton rbAPI = dialog.findViewById(R.id.rbAPI);
        rbAPI.setTextColor(ctx.getResources().getColor(R.color.black));
        rbLocal.setTextColor(ctx.getResources().getColor(R.color.black));
        FloatingActionButton btAceptarTipo= dialog.findViewById(R.id.btAceptarTipo);

        // Any stored value other than "local", compared case-insensitively, checks the API option.
        if (preferences.getString("tipo_conexion","local").equalsIgnoreCase("local")){
            rbLocal.setChecked(true);
        }else{
            rbAPI.setChecked(true);
        }

        btAceptarTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = preferences.edit();

                if (rbAPI.isChecked()){
                    editor.putString("tipo_conexion","API");
                    // The API mode is committed before the password is checked, so it is already
                    // saved while the gate is showing; the later dismiss listeners revert it only
                    // when the client id or secret is empty.
                    editor.commit();
                    dialog.dismiss();
                    v.findViewById(R.id.lnBloque1).setVisibility(View.GONE);
                    v.findViewById(R.id.textView8).setVisibility(View.GONE);
                    v.findViewById(R.id.textView5).setVisibility(View.GONE);
                    v.findViewById(R.id.ln1).setVisibility(View.GONE);
                    v.findViewById(R.id.ln2).setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 700);
                    btConexionAPI.setLayoutParams(params);
                    etCorreo.setVisibility(View.GONE);
                    // The replacement is a new instance whose onCreateView inflates the API
                    // layout, while the password dialog opened next still belongs to this instance
                    // and its semaforo.
                    Main2Activity.manager.beginTransaction().replace(R.id.nav_host_fragment, new ConfiguracionFragment()).commit();
                    mostrarDialogPassDistribuidor();
                }else{
                    // Local mode needs no password or credentials; it is stored at once.
                    editor.putString("tipo_conexion","local");
                    editor.commit();
                    v.findViewById(R.id.lnBloque1).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ln1).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ln2).setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0,0,0,0);
                    btConexionAPI.setLayoutParams(params);
                    etCorreo.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                    Main2Activity.manager.beginTransaction().replace(R.id.nav_host_fragment, new ConfiguracionFragment()).commit();
                }
            }
        });

        dialog.show();
    }

    /**
     * Gate in front of the API configuration. Only a password whose SHA-256 is pass continues. The
     * comparison is case-sensitive and untrimmed.
     */
    private void mostrarDialogPassDistribuidor(){

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.pass_distribuidor);

        FloatingActionButton btAcceder= dialog.findViewById(R.id.btAcceder);
        EditText etPass= dialog.findViewById(R.id.etPass);

        // Closing without a match leaves semaforo false. If the client id or secret is also empty,
        // the mode goes back to local, the views are restored and the fragment is replaced. When
        // credentials are already stored, API mode stays even though the gate was cancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (!semaforo) {
                    if (preferences.getString("id_cliente", "").equals("") || preferences.getString("secret_cliente","").equals("")){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("tipo_conexion", "local");
                        editor.commit();
                        v.findViewById(R.id.lnBloque1).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.ln1).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.ln2).setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);
                        btConexionAPI.setLayoutParams(params);
                        etCorreo.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        Main2Activity.manager.beginTransaction().replace(R.id.nav_host_fragment, new ConfiguracionFragment()).commit();
                    }
                }

            }
        });

        btAcceder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // semaforo is set before dismiss, because dismiss runs the listener above, and
                // only a false semaforo lets it revert to local.
                if (sha256(etPass.getText().toString()).equals(pass)){
                    semaforo=true;
                    dialog.dismiss();
                    mostrarDialogAPI();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Error");
                    builder.setMessage("Revise las credenciales de acceso introducidas.").setPositiveButton("Aceptar", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });

        dialog.show();
    }


    /**
     * Full-screen API options. Terminal selection appears only when the file at getPathByNumJson(1)
     * exists, and that file is written by ObtenerToken.
     */
    private void mostrarDialogAPI(){

        final Dialog dialog= new Dialog(ctx, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // The file is checked twice: once here to refresh the terminal list, and once below to
        // show or hide the terminal controls.
        File f = new File(Utilities.getPathByNumJson(1));

        if (f.exists()){
            try {
                // get() blocks the UI thread until the terminals request finishes. onPostExecute
                // only runs after this method, so the result is written here for the spinner below.
                String respuesta=new ObtenTerminales().execute().get();
                compruebaYcopia(respuesta, Utilities.getPathByNumJson(2));

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // If the refresh above threw, the exception is only printed, and terminales comes from
        // whatever JSONTerminales.readTerminales reads without a fresh write.
        terminales =JSONTerminales.readTerminales();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.config_conexion_api);

        // Same fallback as the password dialog. semaforo is already true whenever this method is
        // reached after a correct password, and the fallback is skipped in that case.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (!semaforo) {
                    if (preferences.getString("id_cliente", "").equals("") || preferences.getString("secret_cliente","").equals("")){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("tipo_conexion", "local");
                        editor.commit();
                        v.findViewById(R.id.lnBloque1).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.ln1).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.ln2).setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);
                        btConexionAPI.setLayoutParams(params);
                        etCorreo.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        Main2Activity.manager.beginTransaction().replace(R.id.nav_host_fragment, new ConfiguracionFragment()).commit();
                    }
                }

            }
        });

        Button btCredenciales= dialog.findViewById(R.id.button);
        Spinner spTerminales= dialog.findViewById(R.id.spTerminales);
        EditText etFiltroTerminal= dialog.findViewById(R.id.etFiltroTerminal);
        TextView tvTerminal= dialog.findViewById(R.id.textView20);
        ImageView ivBuscar= dialog.findViewById(R.id.imageView4);
        FloatingActionButton btAceptar= dialog.findViewById(R.id.btAceptar);
        RadioButton rbFactua= dialog.findViewById(R.id.rbFactura);
        RadioButton rbPedido= dialog.findViewById(R.id.rbPedido);
        RadioButton rbAlbaran= dialog.findViewById(R.id.rbAlbaran);
        rbPedido.setTextColor(ctx.getResources().getColor(R.color.black));
        rbFactua.setTextColor(ctx.getResources().getColor(R.color.black));
        rbAlbaran.setTextColor(ctx.getResources().getColor(R.color.black));
        CheckBox cbEnvioCorreo = dialog.findViewById(R.id.cbEnvio);
        cbEnvioCorreo.setTextColor(ctx.getResources().getColor(R.color.black));
        CheckBox cbcrear = dialog.findViewById(R.id.cbCrear);
        CheckBox cbOcultarStock = dialog.findViewById(R.id.cbOcultarStock);
        CheckBox cbVer = dialog.findViewById(R.id.cbVer);
        CheckBox cbRegularizacion = dialog.findViewById(R.id.cbRegularizacion);
        CheckBox cbPedidos = dialog.findViewById(R.id.cbPedidosNormales);
        CheckBox cbPedidoscc = dialog.findViewById(R.id.cbPedidosCC);

        // Every option defaults to true except envio_correo, which defaults to false.
        cbPedidos.setChecked(preferences.getBoolean("pedidos_normales",true));
        cbPedidoscc.setChecked(preferences.getBoolean("pedidos_cc",true));
        cbOcultarStock.setChecked(preferences.getBoolean("ocultar_stock",true));
        cbRegularizacion.setChecked(preferences.getBoolean("regularizar_docs",true));
        cbEnvioCorreo.setChecked(preferences.getBoolean("envio_correo",false));
        cbcrear.setChecked(preferences.getBoolean("crear_docs",true));
        cbVer.setChecked(preferences.getBoolean("ver_docs",true));

        cbcrear.setTextColor(ctx.getResources().getColor(R.color.black));
        cbOcultarStock.setTextColor(ctx.getResources().getColor(R.color.black));
        cbVer.setTextColor(ctx.getResources().getColor(R.color.black));
        cbRegularizacion.setTextColor(ctx.getResources().getColor(R.color.black));


        // The hide-stock option is shown only while regularization is checked, but its value is
        // saved by onGuardar whether it is visible or not.
        if (!cbRegularizacion.isChecked()){
            cbOcultarStock.setVisibility(View.GONE);
        }else{
            cbOcultarStock.setVisibility(View.VISIBLE);
        }

        // Without the file at getPathByNumJson(1) the spinner is disabled. onGuardar then skips
        // saving the terminal and the default document.
        if (f.exists()){
            spTerminales.setVisibility(View.VISIBLE);
            etFiltroTerminal.setVisibility(View.VISIBLE);
            ivBuscar.setVisibility(View.VISIBLE);
            tvTerminal.setVisibility(View.VISIBLE);
            spTerminales.setEnabled(true);
        }else{
            spTerminales.setVisibility(View.GONE);
            etFiltroTerminal.setVisibility(View.GONE);
            ivBuscar.setVisibility(View.GONE);
            tvTerminal.setVisibility(View.GONE);
            spTerminales.setEnabled(false);
        }

        // Factura and Albaran are disabled and hidden, so only Pedido can be chosen here. A stored
        // Factura or Albaran still checks its hidden button below and is saved back unchanged by
        // onGuardar.
        rbFactua.setEnabled(false);
        rbAlbaran.setEnabled(false);
        rbAlbaran.setVisibility(View.GONE);
        rbFactua.setVisibility(View.GONE);
        terminalesAux = new ArrayList<>();

        // terminalesAux starts as a full copy so the filter can rebuild it from terminales on
        // every keystroke.
        terminalesAux.addAll(terminales);
        ArrayAdapter adapter = new ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, terminalesAux);
        spTerminales.setAdapter(adapter);
        // getSelectedPosition gives an index into the unfiltered list, which matches terminalesAux
        // right after the copy above.
        spTerminales.setSelection(getSelectedPosition(terminales));

        String doc_prederminado= preferences.getString("doc_predeterminado","Pedido");

        // The comparison ignores case; anything other than Pedido or Factura checks Albaran.
        if (doc_prederminado.equalsIgnoreCase("Pedido")){
            rbPedido.setChecked(true);
        }else if (doc_prederminado.equalsIgnoreCase("Factura")){
            rbFactua.setChecked(true);
        }else{
            rbAlbaran.setChecked(true);
        }

        // Keeps the hide-stock option's visibility in step with regularization as the user toggles
        // it, using the same rule as at opening.
        cbRegularizacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b){
                    cbOcultarStock.setVisibility(View.GONE);
                }else{
                    cbOcultarStock.setVisibility(View.VISIBLE);
                }
            }
        });

        // Closes the options dialog and opens the client id and secret dialog, filled with the
        // stored values.
        btCredenciales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor= preferences.edit();
                final Dialog dialogConexion = new Dialog(ctx);
                dialog.dismiss();
                dialogConexion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogConexion.setCancelable(true);
                dialogConexion.setContentView(R.layout.dialog_conexion);

                EditText etID= dialogConexion.findViewById(R.id.etIdCliente);
                EditText etSecret= dialogConexion.findViewById(R.id.etSecretCliente);
                FloatingActionButton btAceptarConexion= dialogConexion.findViewById(R.id.btAceptar);

                etID.setText(preferences.getString("id_cliente",""));
                etSecret.setText(preferences.getString("secret_cliente",""));

                // Runs on every dismissal, including the one after a successful accept. With both
                // values stored nothing happens; with either one empty, for example after
                // accepting blank fields, the mode falls back to local and the fragment is
                // replaced.
                dialogConexion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (preferences.getString("id_cliente", "").equals("") || preferences.getString("secret_cliente","").equals("")){
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("tipo_conexion", "local");
                            editor.commit();
                            v.findViewById(R.id.lnBloque1).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.ln1).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.ln2).setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 0);
                            btConexionAPI.setLayoutParams(params);
                            etCorreo.setVisibility(View.VISIBLE);
                            arg0.dismiss();
                            Main2Activity.manager.beginTransaction().replace(R.id.nav_host_fragment, new ConfiguracionFragment()).commit();
                        }

                    }
                });

                btAceptarConexion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The credentials are committed before the network check, so they stay
                        // stored even when the device is offline or the token request fails.
                        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        editor.putString("id_cliente",etID.getText().toString());
                        editor.putString("secret_cliente",etSecret.getText().toString());
                        editor.commit();

                        if (networkInfo != null && networkInfo.isConnected()) {
                            try {
                                // Waits for the token request, whose doInBackground already writes
                                // the response file, before the terminals request starts. The
                                // onPostExecute of each task, including the token error alert,
                                // runs on the main thread only after this handler returns.
                                new ObtenerToken().execute().get();

                                String terminales = new ObtenTerminales().execute().get();
                                // mostrarDialogAPI runs before this dialog is dismissed; because
                                // the token file now exists, it requests the terminals once more
                                // and shows the terminal controls.
                                compruebaYcopia(terminales, Utilities.getPathByNumJson(2));
                                mostrarDialogAPI();
                                dialogConexion.dismiss();

                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage("Error en la conexión. Revise su conexión a internet.").setPositiveButton("Aceptar", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }
                });

                dialogConexion.show();
            }
        });

        // The terminal and the default document are stored only when the spinner is enabled, that
        // is, when the token file existed as the dialog opened. The seven option checkboxes are
        // stored in every case.
        View.OnClickListener onGuardar= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                SharedPreferences.Editor editor= preferences.edit();

                if (spTerminales.isEnabled()){
                    String terminal="";
                    try{
                        // getSelectedItem is null when the filter leaves the list empty; toString
                        // then throws, and the empty string is stored as the terminal.
                        terminal= spTerminales.getSelectedItem().toString();
                    }catch (Exception e){

                    }
                    editor.putString("terminal", terminal);

                    if (rbFactua.isChecked()){
                        editor.putString("doc_predeterminado","Factura");
                    }else if(rbAlbaran.isChecked()){
                        editor.putString("doc_predeterminado","Albaran");
                    }else{
                        editor.putString("doc_predeterminado","Pedido");
                    }
                }


                editor.putBoolean("envio_correo", cbEnvioCorreo.isChecked());
                editor.putBoolean("crear_docs", cbcrear.isChecked());
                editor.putBoolean("ver_docs", cbVer.isChecked());
                editor.putBoolean("regularizar_docs",cbRegularizacion.isChecked());
                editor.putBoolean("pedidos_normales",cbPedidos.isChecked());
                editor.putBoolean("pedidos_cc",cbPedidoscc.isChecked());
                editor.putBoolean("ocultar_stock",cbOcultarStock.isChecked());

                editor.commit();
                // ctx is cast to Activity here, so it must be the hosting activity or a
                // ClassCastException is thrown.
                Main2Activity.resetMenu((Activity) ctx);

                Toast.makeText(ctx,"Guardado con éxito", Toast.LENGTH_LONG).show();


            }
        };


        btAceptar.setOnClickListener(onGuardar);

        etFiltroTerminal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rebuilds terminalesAux from the full list and keeps only terminals
                // whose description contains the typed text, ignoring case; for example "caj"
                // keeps a terminal described "Caja 1". An empty filter restores the whole list.
                ArrayList<Terminal> seleccion=new ArrayList<>();
                terminalesAux.clear();
                terminalesAux.addAll(terminales);

                if (!s.toString().isEmpty()) {



                    for (int i = 0; i < terminalesAux.size(); i++) {
                        // The spinner keeps its position index while the list shrinks or grows, so
                        // after filtering the same index can point at a different terminal.
                        if (terminalesAux.get(i).getDescripcion().toLowerCase().contains(etFiltroTerminal.getText().toString().toLowerCase())) {
                            seleccion.add(terminalesAux.get(i));
                        }
                    }
                    terminalesAux.clear();
                    terminalesAux.addAll(seleccion);
                    adapter.notifyDataSetChanged();
                }else{
                    terminalesAux.clear();
                    terminalesAux.addAll(terminales);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.show();

    }


    /**
     * Requests a token with the stored credentials and writes the response, when it is a JSON
     * object, to getPathByNumJson(1).
     * On success it is written again in onPostExecute. exito is false only when the response does
     * not parse or lacks access_token, which shows the error alert.
     */
    public static class ObtenerToken extends AsyncTask<Void, Void, String>{
        /**
         * Starts true; doInBackground sets it to false when the reply does not parse or has no
         * access_token, and onPostExecute chooses between writing the file and showing the alert.
         */
        boolean exito=true;

        @Override
        protected void onPostExecute(String s) {

            if (exito){
                compruebaYcopia(s, Utilities.getPathByNumJson(1));
            }else{
                mostrarAlertToken();
            }
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();
            JSONObject mainObject=null;
            // A failed request leaves "", which fails to parse like any other non-JSON reply.
            String respuesta = "";
            try {
                // The credentials come from the static preferences, so onCreateView must have run
                // in this process first.
                respuesta= conexionAPI.getTocken(preferences.getString("id_cliente",""),preferences.getString("secret_cliente",""));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mainObject = new JSONObject(respuesta);
                // getString throws JSONException when access_token is missing, so exito becomes
                // false. mainObject is already set at that point, though, so the object is still
                // written to the file below and returned.
                token=mainObject.getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
                exito=false;
            }
            // Null only when the reply is not a JSON object; exito is false then, so onPostExecute
            // shows the alert and writes nothing.
            if (mainObject == null) return null;
            compruebaYcopia(mainObject.toString(),Utilities.getPathByNumJson(1));
            return mainObject.toString();
        }

    }

    /**
     * Static so the static ObtenerToken can call it; the alert is built on the static ctx, the
     * context of the most recently created fragment.
     */
    private static void mostrarAlertToken(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("Error en la conexión. Revise los campos introducidos e intentelo de nuevo.").setPositiveButton("Aceptar", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches "cloud/terminals" with the stored token. Returns "" when the response is not a JSON
     * array, and onPostExecute writes that "" to getPathByNumJson(2), replacing any earlier list.
     */
    public static class ObtenTerminales extends AsyncTask<Void, Void, String>{


        @Override
        protected void onPostExecute(String s) {
            // Callers that wait with get() also write the returned text to the same path, so on
            // success the same text is written twice.
            compruebaYcopia(s, Utilities.getPathByNumJson(2));
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();

            // The stored token replaces the static field before the request, so this task does not
            // depend on an ObtenerToken having run in this process.
            token= JSONToken.readAccessTocken();

            JSONArray mainObject=null;
            String respuesta = "";
            try {
                respuesta= conexionAPI.get(token, "cloud/terminals");
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mainObject = new JSONArray(respuesta);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null or non-array reply becomes "" rather than null, so compruebaYcopia always
            // gets a non-null string here.
            if (mainObject==null){
                return "";
            }else{
                return mainObject.toString();
            }

        }

    }

    /** The SHA-256 of the text's UTF-8 bytes, in lower-case hex. */
    private static String sha256(String s) {
        try {
            // BigInteger with signum 1 treats the 32 digest bytes as a positive number, and %064x
            // pads with leading zeros; a digest whose first byte is 0x0F still gives 64 hex digits
            // beginning "0f".
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares each Terminal.toString with the stored "terminal" text, which is the same string
     * onGuardar saves from the spinner. The first match wins, and no match gives 0, the first
     * terminal.
     */
    private int getSelectedPosition(ArrayList<Terminal> terminales){
        String cadena= preferences.getString("terminal","");

        for (int i=0; i<terminales.size(); i++){
            if (terminales.get(i).toString().equals(cadena)){
                return i;
            }
        }

        return 0;

    }


    /**
     * Posts a purchase document to "cloud/documents/purchase". The file at getPathByNumJson(8) is
     * deleted before sending, whatever the outcome.
     */
    public static class EnviaPedido extends AsyncTask<Void, Void, String>{
        /**
         * JSON body to post, fixed at construction.
         */
        String json;

        public EnviaPedido(String json) {
            this.json = json;
        }


        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();

            // The stored token replaces the static field before the post.
            token= JSONToken.readAccessTocken();

            JSONObject mainObject=null;
            String respuesta = "";
            try {
                File file = new File(Utilities.getPathByNumJson(8));
                if(file.exists()){
                    file.delete();
                }
                respuesta= conexionAPI.post(token, json, "cloud/documents/purchase");

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // An empty reply, including the "" left after an IOException, fails to parse, so
                // the result is null; onPostExecute adds nothing, so callers see the result only
                // through get().
                mainObject = new JSONObject(respuesta);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return mainObject == null ? null : mainObject.toString();

        }
    }

    /**
     * Same as EnviaPedido but posts to "cloud/central/documents/purchase" and deletes the file at
     * getPathByNumJson(7) first.
     */
    public static class EnviaPedidoCC extends AsyncTask<Void, Void, String>{
        /**
         * JSON body to post, fixed at construction.
         */
        String json;

        public EnviaPedidoCC(String json) {
            this.json = json;
        }


        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ConexionAPI conexionAPI = new ConexionAPI();

            token= JSONToken.readAccessTocken();

            JSONObject mainObject=null;
            String respuesta = "";
            try {
                // As in EnviaPedido, the file is removed before the request, so it is gone even if
                // the post throws.
                File file = new File(Utilities.getPathByNumJson(7));

                if(file.exists()){
                    file.delete();
                }
                respuesta= conexionAPI.post(token, json, "cloud/central/documents/purchase");

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mainObject = new JSONObject(respuesta);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Null for an empty or non-object reply, in the same way as EnviaPedido.
            return mainObject == null ? null : mainObject.toString();

        }
    }

    /**
     * Always returns true. The write result from saveJSONinLocalSD is not passed on.
     */
    public static boolean compruebaYcopia(String s, String path){

        s.equals("");
        // s must be non-null, because the line above throws NullPointerException on null before
        // anything is written.
        saveJSONinLocalSD(s,path);

        return true;
    }

    // Writes the content to the given path; true only if it was written and closed without errors
    public static boolean saveJSONinLocalSD(String s, String path){
        boolean guardado = false;
        FileWriter fichero = null;
        try {
            // FileWriter truncates an existing file, so each call replaces the contents.
            // PrintWriter(Writer) adds no buffer of its own, so closing fichero in finally flushes
            // the text to disk.
            fichero = new FileWriter(path);
            new PrintWriter(fichero).print(s);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // guardado becomes true only after a successful close. The catch branches return
            // false, but the finally block still closes the writer before they return.
            if (fichero != null) {
                try {
                    fichero.close();
                    guardado = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return guardado;
    }


    /**
     * Copies the e-mail into a centered input, forces the soft keyboard open, and writes back to
     * etCorreo only on accept. setCancelable(false) means back or an outside touch cannot close
     * it, so one of the two buttons must.
     */
    private void mostrarAlert() {
        // Reset so the first click inside the new input selects all of its text.
        semaf=true;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);

        builder.setTitle(ctx.getResources().getString(R.string.correo));
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setGravity(Gravity.CENTER);
        input.setText(etCorreo.getText());
        input.setSelectAllOnFocus(true);

        // SHOW_FORCED opens the keyboard before the dialog appears; both buttons hide it again
        // using the input's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (semaf) {
                    input.selectAll();
                    semaf = false;
                }
            }
        });

        builder.setView(input);

        builder.setPositiveButton(ctx.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the visible field changes; nothing is stored until the save button
                // validates and commits.
                etCorreo.setText(input.getText().toString());
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dialog.dismiss();
            }
        });
        builder.show();

    }
   /**
    * The whole string must match Patterns.EMAIL_ADDRESS, so extra text after the address fails.
    * The caller trims first, so surrounding spaces do not cause a failure.
    */
   private boolean validarEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }
}
