/*
 * An activity that registers one monthly fee for all users of a building, identified by the
 * idFinca extra. On start, if the device is online, MostrarDadesUltimaQuota fetches the building's
 * latest fee off the UI thread and stores it in quota. It then prefills the form with the month
 * after that fee and enables Accept. Accept checks the year and amount, then uses esQuotaNova to
 * compare the entered month with quota. Only a later month starts AltaQuota, which posts the fee
 * and closes the screen on HTTP 200.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaDeQuota extends AppCompatActivity {

    /**
     * Latest fee for the building, created by filtraDades on a background thread;
     * mostrarDadesNovaQuota and esQuotaNova read it afterwards.
     */
    private Quota quota;
    private Spinner valMes;
    private EditText valAny;
    private EditText valQuota;
    private Button btnAcceptar;
    /**
     * Building id sent with both server requests; Bundle.getInt gives 0 if the extra is absent.
     */
    private int idFinca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_de_quota);

        idFinca = getIntent().getExtras().getInt("idFinca");

        valMes = findViewById(R.id.valMes);
        valAny = findViewById(R.id.valAny);
        valQuota = findViewById(R.id.valQuota);
        btnAcceptar = findViewById(R.id.btnAcceptar);
        // esQuotaNova dereferences quota, so the button must stay off until mostrarDadesNovaQuota
        // has run after filtraDades.
        btnAcceptar.setEnabled(false);   // fins que no es mostrin les dades de l'última quota
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // The emptiness checks come first so that the
                                               // short-circuit stops empty text before
                                               // Integer.valueOf or Float.valueOf parse it. A year
                                               // before the current one fails, for example 2023 -
                                               // 2024 = -1 < 0. Writing the amount test as !(x > 0)
                                               // also rejects NaN, since NaN > 0 is false.
                                               if (valAny.getText().toString().trim().equalsIgnoreCase("") ||
                                                       Integer.valueOf(valAny.getText().toString()) - Integer.valueOf(anyActual()) < 0 ||
                                                       valQuota.getText().toString().trim().equalsIgnoreCase("") ||
                                                       !(Float.valueOf(valQuota.getText().toString()) > 0.0F)) {
                                                   Toast.makeText(getApplicationContext(), "Revisa les dades!!\nLa quota no pot ser zero!!", Toast.LENGTH_LONG).show();
                                               } else {
                                                   if (comprovaConnexioInternet()) {
                                                       // Only a month strictly after the latest stored fee
                                                       // is accepted; the same month is rejected.
                                                       if (esQuotaNova()) {
                                                           new AltaQuota(AltaDeQuota.this).execute();
                                                       } else {
                                                           Toast.makeText(getApplicationContext(), "No es permet una quota anterior al mes actual!!", Toast.LENGTH_LONG).show();
                                                       }
                                                   } else {
                                                       Toast.makeText(getApplicationContext(), "No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                                                   }
                                               }
                                           }
                                       }
        );

        // The fetch runs only once, at creation; if offline then, Accept stays disabled for the
        // life of the screen.
        if (comprovaConnexioInternet()){
            new MostrarDadesUltimaQuota().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Network work must run off the UI thread; the view updates are then posted back with
     * runOnUiThread.
     */
    class MostrarDadesUltimaQuota extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            filtraDades();
            // Posted only after filtraDades returns, so quota is already set when the form reads
            // it.
            runOnUiThread(new Runnable() {
                public void run() {
                    mostrarDadesNovaQuota();
                }
            });
            return null;
        }
    }

    private boolean esQuotaNova() {
        // Year and month are folded into one month count so that comparison crosses year
        // boundaries. For example, December 2024 gives 2024*12+12 = 24300, and January 2025 gives
        // 2025*12+1 = 24301, which counts as later.
        int mesUltimaQuota = quota.getAny() * 12 + quota.getMes();
        // The spinner position is 0-based, so 1 is added to get months 1 to 12.
        int mesNovaQuota = Integer.valueOf(valAny.getText().toString()) * 12 + valMes.getSelectedItemPosition()+1;
        return mesNovaQuota > mesUltimaQuota;
    }


    /**
     * Posts the new fee in the background; success shows a toast and finishes the activity, while
     * failure only shows a toast and the form stays open for a retry.
     */
    class AltaQuota extends AsyncTask<String, String, String> {
        private Activity context;

        AltaQuota(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            boolean quotaNovaCreada = altaQuota();
            if (quotaNovaCreada) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // The views are read here on the UI thread; the month appears as the
                        // spinner's item text, not its number.
                        Toast.makeText(getApplicationContext(), "Nova quota de " + valQuota.getText() + "€ per al mes " + valMes.getSelectedItem().toString() + " dels usuaris de la finca, creada correctament.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No s'ha pogut afegir la quota en aquest moment, intenta-ho més tard.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sends idFinca, import, mes and any as a form-encoded POST to the server base from
     * TriaFinca.getServidor(). It returns true only for HTTP 200; the body is not read, and any
     * exception is printed and gives false.
     */
    private boolean altaQuota() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/insertQuotaUsuarisFinca.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("import", valQuota.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("mes", String.valueOf(valMes.getSelectedItemPosition()+1)));     // cal sumar 1 perquè les posicions de l'spinner valMes comencen per 0.
        nameValuePairs.add(new BasicNameValuePair("any", valAny.getText().toString().trim()));


        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            return httpclient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void mostrarDadesNovaQuota() {
        // The spinner position equals the stored month, which selects the month after it: stored 5
        // selects position 5, the sixth month, and stored 12 selects 12 % 12 = 0, the first month.
        valMes.setSelection(this.quota.getMes() % 12);   // després de desembre ve el gener de l'any següent
        // Integer division moves the year on only for month 12: 2024 with month 12 gives 2025, and
        // month 11 gives 11 / 12 = 0, so the year stays 2024.
        valAny.setText(String.valueOf(this.quota.getAny() + this.quota.getMes() / 12));
        // A previous amount of zero, as in the no-fee case, leaves the amount field as the layout
        // defines it.
        if (quota.getTotal() > 0) {
            valQuota.setText(String.valueOf(quota.getTotal()));
        }
        this.valQuota.requestFocus();
        // With the text selected, typing replaces the suggested amount instead of appending to it.
        valQuota.selectAll();
        btnAcceptar.setEnabled(true);
    }

    /**
     * Always replaces quota with a new object before filling it, and returns true when the server
     * sent a non-empty reply.
     */
    private boolean filtraDades() {
        boolean quotaExisteix = false;
        this.quota = new Quota();

        String resultatJSON = recuperaDadesUltimaQuota();
        // A reply whose three fields are all null means the building has no fees yet, and is
        // handled like an empty reply. The trailing newline is expected because
        // convertStreamToString ends every line with one.
        if (resultatJSON.equalsIgnoreCase("{\"quota\":[{\"ultimMes\":null,\"any\":null,\"import\":null}]}\n")){
            resultatJSON = "";
        }

        // The reply is also empty when the request failed, so a network error falls back to the
        // no-fee defaults below.
        if (!resultatJSON.equalsIgnoreCase("")) {
            try {
                JSONObject jResultatJSON = new JSONObject(resultatJSON);
                // Takes the first row of the quota array; optInt gives 0 for a missing or
                // non-numeric field.
                JSONObject jResultSQL = jResultatJSON.optJSONArray("quota").getJSONObject(0);
                quota.setMes(jResultSQL.optInt("ultimMes"));
                quota.setAny(jResultSQL.optInt("any"));
                quota.setTotal(Float.valueOf(jResultSQL.optString("import")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            quotaExisteix = true;
        } else {
            //no hi ha quotes per aquesta finca: el mes és l'anterior a l'actual i l'import és 0
            quota.setMes(Integer.valueOf(mesActual()) - 1);   // s'ha de restar un mes perquè per defecte el mostrarà un mes posterior al que toca una nova quota.
            quota.setAny(Integer.valueOf(anyActual()));
            quota.setTotal(0.0F);
        }

        return quotaExisteix;
    }

    /**
     * Posts idFinca and returns the whole response body as text, or an empty string if the request
     * throws.
     */
    private String recuperaDadesUltimaQuota() {
        //Recuperem l'última quota associada a aquesta finca.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectDadesQuotaFinca.php");
        String resposta = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream inStream = entity.getContent();
            resposta = convertStreamToString(inStream);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resposta;
    }

    /**
     * Reads the stream as UTF-8 line by line and appends a newline after each line, so a non-empty
     * result always ends with one. The stream is closed even if reading fails, and a null stream
     * gives an empty string.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        String contents = "";
        if (is != null) {
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            contents = stringBuilder.toString();
        }
        return contents;
    }

    private String anyActual() {
        // Four-digit year from the device clock, such as "2024".
        return String.valueOf(DateFormat.format("yyyy", new Date()));
    }

    private String mesActual() {
        // Two-digit month, "01" to "12"; Integer.valueOf turns "03" into 3.
        return String.valueOf(DateFormat.format("MM", new Date()));
    }

    /**
     * Tests only that an active network is available and connected, not that the server answers.
     * When it is not, it shows its own toast and log entry and returns false.
     */
    private boolean comprovaConnexioInternet() {
        boolean hiHaInternet = true;

        //Comprovem si tenim connexió mitjançant el wifi o les dades
        ConnectivityManager conMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() == null || !conMgr.getActiveNetworkInfo().isAvailable() || !conMgr.getActiveNetworkInfo().isConnected()) {
            Toast.makeText(this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            Log.v("c", "No hi ha connexió a Internet");
            hiHaInternet = false;
        }
        return hiHaInternet;
    }
}
