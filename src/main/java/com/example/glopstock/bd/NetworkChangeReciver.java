/*
 * Replays requests queued in the local SQLite table while the device was offline, once a Wi-Fi or
 * mobile network is connected. onReceive walks every stored row and, by its TYPE, either posts a
 * document through the ConfiguracionFragment tasks or sends a conversion PUT through the nested
 * tasks here; IS_CC "1" selects the central endpoint. Row data reaches the conversion tasks
 * through the static fields, so each task must finish before the loop moves on. A row is deleted
 * only after its request gives a reply the code accepts.
 */
package com.example.glopstock.bd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.example.glopstock.Utilities;
import com.example.glopstock.json.JSONToken;
import com.example.glopstock.ui.configuracion.ConfiguracionFragment;
import com.glop.androidconnector.ConexionAPI;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class NetworkChangeReciver extends BroadcastReceiver {

    /**
     * The current row's payload, document id and terminal id are written by onReceive and read by
     * the conversion tasks' doInBackground.
     */
    public static String json;
    public static String ped;
    public static String terminal;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BROADCAST2", "SI QUE ENTRA");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Continues only when a Wi-Fi or mobile network is available and the active network is
        // connected; otherwise the queue is left untouched.
        if ((wifiNetInfo != null && wifiNetInfo.isAvailable()) || (mobileNetInfo != null && mobileNetInfo.isAvailable())) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {

                DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
                Cursor cursor = dataBaseHelper.readAllData();

                // A row whose request fails, or whose TYPE matches neither branch, stays in the
                // table and is tried again on the next broadcast.
                while (cursor.moveToNext()) {
                    // Column 0 is the autoincrement ID, used to delete the row once it has been
                    // sent.
                    int num = cursor.getInt(0);

                    json = cursor.getString(1);
                    String tipo = cursor.getString(2);
                    ped = cursor.getString(3); //id del albaran a tratar
                    String esCC = cursor.getString(cursor.getColumnIndex("IS_CC"));
                    terminal = cursor.getString(cursor.getColumnIndex("ID_TER"));
                    String respuesta = "";

                    if (tipo.equals("post_documento")) {

                        try {
                            if(esCC.equals("0")) {
                                respuesta = new ConfiguracionFragment.EnviaPedido(json).execute().get();
                            } else {
                                respuesta = new ConfiguracionFragment.EnviaPedidoCC(json).execute().get();
                            }
                            // A post counts as delivered only when the reply contains the text
                            // tipo; a null or any other reply keeps the row queued.
                            if (respuesta != null && respuesta.contains("tipo")) {

                                dataBaseHelper.deleteRow("" + num);
                            }

                        } catch (ExecutionException e) {
                            // A failed or interrupted task leaves the row in the table for a later
                            // connectivity change.
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }else if (tipo.equals("put_conversion")) {
                        // Here the row is removed as soon as the request gets a reply, whatever
                        // it is; a failed request (null) keeps it queued.
                        String convertir = "";
                        try {
                            if(esCC.equals("0")) {
                                // get() blocks until doInBackground returns, so json, ped and
                                // terminal still hold this row when the PUT is built.
                                convertir = new ConvertirAlbaranBackground().execute().get();
                            } else {
                                convertir = new ConvertirAlbaranBackgroundCC().execute().get();
                            }

                            if (convertir != null) {
                                dataBaseHelper.deleteRow("" + num);
                            }

                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The cursor and helper are closed only after every row has been processed.
                cursor.close();
                dataBaseHelper.close();
            }
            }
        }

    public static class ConvertirAlbaranBackground extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Deletes the saved albaran file (code 10), then PUTs the stored json with the stored
            // token; ped 57 and terminal 3 give cloud/documents/purchase/57?terminal=3. On an
            // IOException it returns null, which keeps the row queued.
            ConexionAPI conexionAPI = new ConexionAPI();
            String token = JSONToken.readAccessTocken();
            String respuesta = null;
            try {
                File file = new File(Utilities.getPathByNumJson(10));
                if (file.exists()) {
                    file.delete();
                }

                respuesta = conexionAPI.put(token, "cloud/documents/purchase/" + ped + "?terminal=" + terminal, json);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respuesta;
        }
    }

    public static class ConvertirAlbaranBackgroundCC extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Works like the normal task, but deletes the albaranCC file (code 9) and targets the
            // cloud/central/documents/purchase/ path.
            ConexionAPI conexionAPI = new ConexionAPI();
            String token = JSONToken.readAccessTocken();
            String respuesta = null;
            try {
                File file = new File(Utilities.getPathByNumJson(9));
                if (file.exists()) {
                    file.delete();
                }

                respuesta = conexionAPI.put(token, "cloud/central/documents/purchase/" + ped + "?terminal=" + terminal, json);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respuesta;
        }
    }

    }
