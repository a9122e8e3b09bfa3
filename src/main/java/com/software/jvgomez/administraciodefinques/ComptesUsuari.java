/*
 * Shows one resident's quota payments, expenses and balance within a building, using the idFinca
 * and idUsuari extras of the launching intent. Once comprovaConnexioInternet passes,
 * MostrarComptesUsuari runs recuperaComptes on a worker thread. That request POSTs to
 * selectComptes.php with user type Vei and the resident's id, and convertStreamToString reads the
 * reply. The parsed amounts are written to the views on the UI thread, and the balance is derived
 * from what the views then hold.
 */
package com.software.jvgomez.administraciodefinques;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComptesUsuari extends AppCompatActivity {

    private TextView valQuotes;
    private TextView valDespeses;
    private TextView valBalans;

    private Button btnAcceptar;

    private int idFinca;
    /**
     * Resident id sent as the idUsuari parameter; it is read together with the building id before
     * the task starts.
     */
    private int idUsuari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comptes_usuari);

        Bundle extras = getIntent().getExtras();
        // Both ids default to 0 when their extras are missing.
        idFinca = extras.getInt("idFinca");
        idUsuari = extras.getInt("idUsuari");

        valQuotes = findViewById(R.id.valQuotes);
        valDespeses = findViewById(R.id.valDespeses);
        valBalans = findViewById(R.id.valBalans);

        btnAcceptar = findViewById(R.id.btnAcceptar);
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no connection nothing is fetched and the views keep their layout values.
        if (comprovaConnexioInternet()) {
            new MostrarComptesUsuari().execute();
        }else{
            Toast.makeText(this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null; the values reach the views through runOnUiThread, because views must only be
     * touched on the UI thread.
     */
    class MostrarComptesUsuari extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            String dades = recuperaComptes();

            try {
                // A "" reply from a failed request throws here and is only logged, so the views
                // stay unchanged.
                JSONObject jObject = new JSONObject(dades);
                JSONArray jArray = jObject.optJSONArray("comptes");

                // The quota figure comes from the "ingressos" key of element 0 of "comptes", and
                // the expenses from "despeses" of element 1.
                final String quotes = jArray.getJSONObject(0).optString("ingressos");
                final String despeses = jArray.getJSONObject(1).optString("despeses");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An absent key, which optString returns as "", and a JSON null, returned
                        // as "null", are both shown as 0 so that Float.valueOf always gets a
                        // number.
                        if (quotes.isEmpty() || quotes.equalsIgnoreCase("null"))
                            valQuotes.setText("0");
                        else
                            valQuotes.setText(quotes);

                        if (despeses.isEmpty() || despeses.equalsIgnoreCase("null"))
                            valDespeses.setText("0");
                        else
                            valDespeses.setText(despeses);

                        // Parsing the view text picks up any substituted 0; e.g. quotes "45" and
                        // despeses "60" give 45 - 60 = -15.0.
                        float quotesNum = Float.valueOf(valQuotes.getText().toString());

                        float despesesNum = Float.valueOf(valDespeses.getText().toString());

                        float balans = quotesNum - despesesNum;

                        // Only a negative balance, such as the -15.0 above, switches the text to
                        // R.color.Roig.
                        if (balans < 0) {
                            valBalans.setTextColor(getResources().getColor(R.color.Roig));
                        }

                        valBalans.setText(String.valueOf(balans));
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same endpoint as the building totals, but tagged Vei with the real user id; it returns ""
     * when the request throws.
     */
    private String recuperaComptes() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectComptes.php");
        String resultat = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("tipUsuari", "Vei"));
        nameValuePairs.add(new BasicNameValuePair("idUsuari", String.valueOf(idUsuari)));

        try {
            // Url Encoding the POST parameters
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Making HTTP Request
            HttpResponse resposta = httpClient.execute(httpPost);

            HttpEntity entity = resposta.getEntity();
            InputStream inStream = entity.getContent();
            resultat = convertStreamToString(inStream);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultat;
    }

    /**
     * Adds "\n" after each line, including the last, and closes the stream in finally; a read
     * IOException propagates to recuperaComptes, which logs it.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        String result = "";

        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * True only with an active network that is both available and connected; otherwise it toasts,
     * logs under tag "c" and returns false.
     */
    private boolean comprovaConnexioInternet() {
        boolean hiHaConnexio = true;
        ConnectivityManager connec =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec.getActiveNetworkInfo() != null &&
                connec.getActiveNetworkInfo().isAvailable() &&
                connec.getActiveNetworkInfo().isConnected()) {
        } else {
            Toast.makeText(this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            Log.v("c", "No hi ha connexió a Internet");
            hiHaConnexio = false;
        }
        return hiHaConnexio;
    }
}
