/*
 * An activity that adds a new user to the building given by the idFinca extra. Accept requires
 * name, door, floor, login and password, while phone, email and account may be blank. If the
 * device is online, one RecuperaUsuari task first asks the server whether that login already
 * exists in the building. If it is free, the task posts all eight fields plus the building id. On
 * success the form is cleared for the next entry, and every outcome is reported with a toast on
 * the UI thread.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Context;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class AltaUsuari extends AppCompatActivity {

    private EditText nomUsuari;
    private EditText porta;
    private EditText pis;
    private EditText telefon;
    private EditText correu;
    private EditText login;
    private EditText password;
    private EditText ctacte;
    private Button btnAcceptar;

    /**
     * Building id sent with both the lookup and the insert.
     */
    private int idFinca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_usuari);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 if the intent carries no idFinca.
        idFinca = extras.getInt("idFinca");

        nomUsuari = findViewById(R.id.edtNom);
        porta = findViewById(R.id.edtPorta);
        pis = findViewById(R.id.edtPis);
        telefon = findViewById(R.id.edtTelefon);
        correu = findViewById(R.id.edtCorreu);
        login = findViewById(R.id.edtUsuari);
        password = findViewById(R.id.edtClau);
        ctacte = findViewById(R.id.edtDomiciliacio);


        btnAcceptar = findViewById(R.id.btnAcceptar);
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Trimming makes whitespace-only input count as
                                               // empty; the three optional fields are not checked.
                                               if (nomUsuari.getText().toString().trim().equalsIgnoreCase("") ||
                                                       porta.getText().toString().trim().equalsIgnoreCase("") ||
                                                       pis.getText().toString().trim().equalsIgnoreCase("") ||
                                                       login.getText().toString().trim().equalsIgnoreCase("") ||
                                                       password.getText().toString().trim().equalsIgnoreCase("")) {
                                                       Toast.makeText(AltaUsuari.this, "Encara hi ha informació per omplir", Toast.LENGTH_LONG).show();
                                               } else {
                                                   if (comprovaConnexioInternet()) {
                                                       // The lookup and the insert run in one background
                                                       // task, so the insert starts only after the lookup
                                                       // has answered.
                                                       new RecuperaUsuari(AltaUsuari.this).execute();
                                                   } else {
                                                       Toast.makeText(AltaUsuari.this, "No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                                                   }
                                               }
                                           }
                                       }
        );
    }

    /**
     * Clears all eight inputs and moves focus to the name, leaving the screen ready for another
     * user; it runs on the UI thread.
     */
    private void netejaEntradaDadesUsuari() {
        this.nomUsuari.setText("");
        this.porta.setText("");
        this.pis.setText("");
        this.telefon.setText("");
        this.correu.setText("");
        this.login.setText("");
        this.password.setText("");
        this.ctacte.setText("");
        this.nomUsuari.requestFocus();
    }


    /**
     * Runs the login check and then the insert off the UI thread, and posts each toast back
     * through context.runOnUiThread.
     */
    class RecuperaUsuari extends AsyncTask<String, String, String> {
        private Activity context;

        RecuperaUsuari(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // True means the login is already taken in this building, so nothing is inserted.
            if (filtraDades()){
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AltaUsuari.this, "l'identificador d'usuari ja existeix a la finca.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // The form is cleared only on success; on failure the input stays for another try.
                if (altadUsuari()) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AltaUsuari.this, "Usuari afegit correctament", Toast.LENGTH_LONG).show();
                            netejaEntradaDadesUsuari();
                        }
                    });
                } else {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AltaUsuari.this, "No s'ha pogut inserir l'usuari en aquest moment, intenta-ho més tard.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return null;
        }
    }


    /**
     * Posts every field trimmed, with idFinca, as a form-encoded POST. It returns true only for
     * HTTP 200, and any exception is printed and gives false.
     */
    private boolean altadUsuari() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/insertUsuari.php");

        // Capacity 9 matches the nine parameters added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
        nameValuePairs.add(new BasicNameValuePair("nomUsuari", nomUsuari.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("porta", porta.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("pis", pis.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("telefon", telefon.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("correu", correu.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("login", login.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("ctaCte", ctacte.getText().toString().trim()));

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

    private boolean filtraDades() {
        String resposta = recuperaUsuari();
        // An empty JSON array, followed by the newline that convertStreamToString adds, means no
        // match. Any other non-empty reply counts as an existing login.
        if (resposta.equalsIgnoreCase("[]\n")){
            resposta = "";
        }
        // A failed lookup returns an empty string, so it counts as "not existing" and the insert
        // is still attempted.
        return !resposta.equalsIgnoreCase("");
    }

    /**
     * Looks up one login in one building and returns the raw body, or an empty string if the
     * request throws.
     */
    private String recuperaUsuari() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectUsuariFinca.php");
        String resultado = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The login text is sent under the key nomUsuari, the key this server script expects,
        // although insertUsuari uses the same key for the person's name.
        nameValuePairs.add(new BasicNameValuePair("nomUsuari", login.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
            resultado = convertStreamToString(instream);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultado;
    }

    /**
     * Reads the body as UTF-8 lines and appends a newline after each, which is why filtraDades
     * compares against a string ending in one. A null stream gives an empty string.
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


    /**
     * Checks only for an active, available and connected network. When there is none, it shows its
     * own toast and log entry before returning false.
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
