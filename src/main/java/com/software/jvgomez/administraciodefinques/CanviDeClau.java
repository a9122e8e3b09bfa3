/*
 * An activity that changes the password of one user, named by the nomUsuari extra, in the building
 * given by idFinca. The user name is displayed, and a blank password field closes the screen
 * without contacting the server. Otherwise ActualitzaPassUsuari posts the new password in the
 * background. On HTTP 200 it returns RESULT_OK with the canviDeClauOK extra set to true and
 * finishes; on failure the screen stays open.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CanviDeClau extends AppCompatActivity {

    private TextView usuariActual;
    private EditText clauUsuari;
    private Button btnAcceptar;

    private int idFinca;
    /**
     * User name taken from the extras; it is shown unchanged but trimmed when sent.
     */
    private String nomDelUsuari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvi_de_clau);

        Bundle extras = getIntent().getExtras();
        idFinca = extras.getInt("idFinca");
        nomDelUsuari = extras.getString("nomUsuari");

        usuariActual = findViewById(R.id.valUsuariActual);
        clauUsuari = findViewById(R.id.edtClau);
        usuariActual.setText(nomDelUsuari);


        btnAcceptar = findViewById(R.id.btnAcceptar);
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Blank or whitespace-only input means no change;
                                               // finishing without setResult leaves the caller the
                                               // default RESULT_CANCELED.
                                               if (clauUsuari.getText().toString().trim().equalsIgnoreCase("")) {
                                                   Toast.makeText(CanviDeClau.this, "La clau de l'usuari no es canviarà", Toast.LENGTH_LONG).show();
                                                   finish();
                                               } else {
                                                   // The network call runs off the UI thread; the
                                                   // toasts and finish are posted back to it.
                                                   new ActualitzaPassUsuari(CanviDeClau.this).execute();
                                                   }
                                           }
        });
    }

    class ActualitzaPassUsuari extends AsyncTask<String, String, String> {
        private Activity context;

        ActualitzaPassUsuari(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            if (actualitzaPassUsuari()){
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CanviDeClau.this, "Clau d'usuari actualitzada correctament", Toast.LENGTH_LONG).show();
                        // The caller can read canviDeClauOK from this intent to learn the change
                        // succeeded.
                        Intent i = new Intent();
                        i.putExtra("canviDeClauOK", true);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            } else {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure no result is set and the activity stays open, so the user can
                        // retry.
                        Toast.makeText(CanviDeClau.this, "La clau de l'usuari no s'ha pogut actualitzar.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sends idFinca, nomUsuari and pasUsuari as a form-encoded POST. It returns true only for HTTP
     * 200, and any exception is printed and gives false.
     */
    private boolean actualitzaPassUsuari() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/updatePassUsuari.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("nomUsuari", nomDelUsuari.trim()));
        nameValuePairs.add(new BasicNameValuePair("pasUsuari", clauUsuari.getText().toString().trim()));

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
}
