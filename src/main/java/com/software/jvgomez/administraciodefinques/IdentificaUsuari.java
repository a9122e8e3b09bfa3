/*
 * Signs a resident in to a chosen building by posting the typed login and password, with the
 * building id, to the server. The reply is loaded into the user shared through TriaFinca. The
 * accept button first checks that both fields are filled and that the network is up, then starts
 * RecuperaUsuari. Its background step runs filtraDades, which calls recuperaUsuari, which reads
 * the reply through convertStreamToString. The activity finishes in every case, with RESULT_OK
 * only when the reply parsed as JSON; callers read the user from TriaFinca, since the result
 * intent carries no extras.
 */
package com.software.jvgomez.administraciodefinques;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class IdentificaUsuari extends AppCompatActivity {

    //Declaració de components
    private EditText nomUsuari;
    private EditText pasUsuari;
    private Button btnAcceptar;

    /**
     * Building id from the launching intent, sent as the idFinca form field; Bundle.getInt gives 0
     * if the extra is absent.
     */
    private int idFinca;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identifica_usuari);

        //Identificador de la finca que arriba dels Intents anteriors
        idFinca = this.getIntent().getExtras().getInt("idFinca");

        //Referències cap a components
        nomUsuari = findViewById(R.id.edtUsuari);
        pasUsuari = findViewById(R.id.edtClau);
        btnAcceptar = findViewById(R.id.btnAcceptar);

        // Both fields are trimmed before the empty check, so input made only of spaces counts as
        // missing and no request is sent.
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Comprovem que l'usuari hagi omplert les dades d'usuari i clau
                if (nomUsuari.getText().toString().trim().equalsIgnoreCase("") || pasUsuari.getText().toString().trim().equalsIgnoreCase(""))
                    Toast.makeText(IdentificaUsuari.this, "Encara hi ha informació per omplir", Toast.LENGTH_LONG).show();
                else {
                    // When offline, comprovaConnexioInternet already shows its own toast, so the
                    // user sees two messages.
                    if (comprovaConnexioInternet())
                        new RecuperaUsuari().execute();
                    else
                        Toast.makeText(IdentificaUsuari.this, "No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //Filtra les dades de l'usuari en format JSON i les desa a l'usuari de TriaFinca
    private boolean filtraDades() {
        // The same Usuari instance held by TriaFinca is reset with inicialitzaUsuari before the
        // request and then filled in place.
        Usuari usuari = TriaFinca.getUsuari();

        usuari.inicialitzaUsuari();

        //obtenim el json
        String dades = recuperaUsuari();

        //Alternativa per si la consulta no ha obtingut resultats
        if (dades.equalsIgnoreCase("[]\n"))
            dades = "";

        boolean resultat = false;

        // convertStreamToString ends every line with a newline, so a body of just "[]" arrives as
        // "[]\n" and is turned into "". An empty reply, including the "" that recuperaUsuari
        // returns after a network error, leaves the result false.
        if (!dades.equalsIgnoreCase("")) {
            try {
                // Creem l'objecte JSONObject del JSON provinent de la consulta
                JSONObject jObject = new JSONObject(dades);
                //Creem l'objecte JSONArray pel camp usuaris
                JSONArray jArray = jObject.optJSONArray("usuaris");
                JSONObject object;
                // Every element writes into the same Usuari, so with several rows the last one
                // wins. optInt and optString fall back to 0 and "" for missing keys, and sou
                // defaults to 0 explicitly.
                for (int i = 0; i < jArray.length(); i++) {
                    object = jArray.getJSONObject(i);
                    usuari.setIdUsuari(object.optInt("idUsuari"));
                    usuari.setNom(object.optString("nom"));
                    usuari.setPorta(object.optString("porta"));
                    usuari.setPlanta(object.optString("planta"));
                    usuari.setCtaCte(object.optString("ctaCte"));
                    usuari.setTelefon(object.optInt("telefon"));
                    usuari.setCorreu(object.optString("correu"));
                    usuari.setFinca(object.optInt("finca"));
                    usuari.setLogin(object.optString("login"));
                    usuari.setClau(object.optString("clau"));
                    usuari.setSou((float) object.optDouble("sou", 0));
                }
                // Set as soon as the reply parses and the loop ends, even when the usuaris array
                // has no elements.
                resultat = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stored back even when parsing threw, which leaves the reset user in TriaFinca.
            TriaFinca.setUsuari(usuari);
        }

        return resultat;
    }

    //Envia la consulta al servidor i retorna un llistat de les dades en format JSON
    private String recuperaUsuari() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectValidaUsuariFinca.php");

        String resultado = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        // Values are trimmed the same way as in the click listener's empty check.
        nameValuePairs.add(new BasicNameValuePair("nomUsuari", nomUsuari.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("pasUsuari", pasUsuari.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));

        try {
            // Afegir encoding HTTP als arrays que contenen les variables i claus
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream iS = entity.getContent();

            // After a protocol or I/O error the method returns "", which filtraDades reports as
            // failure.
            resultado = convertStreamToString(iS);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultado;
    }


    //Funció que converteix el resultat de la consulta en un string
    private String convertStreamToString(InputStream is) throws IOException {
        // Decodes the reply as UTF-8 line by line and appends "\n" after each line, so a final
        // line without a newline gains one. A null stream yields "", and the stream is closed in
        // finally even if reading throws.
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                //llegim els resultats de la consulta i els guardem en un string
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    //Comprova si hi ha connexió a Internet
    private boolean comprovaConnexioInternet() {
        boolean hihaConnexioInternet = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected only when an active network exists and reports both available and
        // connected; getActiveNetworkInfo is queried again for each test.
        if ((connectivityManager.getActiveNetworkInfo() == null) || (!connectivityManager.getActiveNetworkInfo().isAvailable()) || (!connectivityManager.getActiveNetworkInfo().isConnected())) {
            Toast.makeText(IdentificaUsuari.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            hihaConnexioInternet = false;
            Log.v("c", "No hi ha connexió a Internet");
        }

        return hihaConnexioInternet;
    }

    //--------------------------------CLASSE AsyncTask---------------------------------------------
    //CLASSE AsyncTask que atén la consulta asíncronament
    class RecuperaUsuari extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            // The result intent stays empty; the logged-in user is passed through TriaFinca
            // instead.
            Intent intent = new Intent();

            // Runs on the background thread because filtraDades performs the blocking HTTP
            // request.
            if (filtraDades()) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                setResult(RESULT_CANCELED, intent);

                // Toasts must be shown on the UI thread, hence runOnUiThread.
                IdentificaUsuari.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(IdentificaUsuari.this, "L'usuari i/o la clau no són correctes: " , Toast.LENGTH_LONG).show();
                    }
                });

                finish();
            }

            return null;
        }
    }
}
