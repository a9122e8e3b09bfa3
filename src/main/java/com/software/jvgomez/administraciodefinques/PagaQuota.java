/*
 * Asks the user to confirm that one month's fee is paid and, on yes, tells the server so. The No
 * button just closes the activity, while Si starts ActualitzaQuotaUsuari, which calls
 * actualitzaQuotaUsuari off the UI thread to post the building, user, month and year. A 200 reply
 * shows a toast and closes with RESULT_OK and the extra quotaPagada set to true. Any other outcome
 * shows a failure toast and keeps the screen open.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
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

public class PagaQuota extends AppCompatActivity {

    //Declaració de components
    private Button btnSiPagada;
    private Button btnNoPagada;

    //Declaració de variables
    private int idFinca;
    private int idUsuari;
    private int mes;
    private int any;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paga_quota);

        //Identificadors de la finca i de l'usuari que arriben dels Intents anteriors
        Bundle bundle = this.getIntent().getExtras();
        // All four values come from the launching intent's extras; Bundle.getInt yields 0 for a
        // missing key, and that 0 is sent as is.
        idFinca = bundle.getInt("idFinca");
        idUsuari = bundle.getInt("idUsuari");
        //Mes i any de la quota
        mes = bundle.getInt("mes");
        any = bundle.getInt("any");

        btnNoPagada = findViewById(R.id.btnNoPagada);
        btnNoPagada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult gives the caller the default RESULT_CANCELED.
                finish();
            }
        });
        btnSiPagada = findViewById(R.id.btnSiPagada);
        btnSiPagada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActualitzaQuotaUsuari(PagaQuota.this).execute();
            }
        });
    }

    /**
     * Success means only that the server replied with HTTP 200; the reply body is never read.
     */
    private boolean actualitzaQuotaUsuari() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/updateQuotaUsuari.php");

        //afegim les variables
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("idUsuari", String.valueOf(idUsuari)));
        nameValuePairs.add(new BasicNameValuePair("mes", String.valueOf(mes)));
        nameValuePairs.add(new BasicNameValuePair("any", String.valueOf(any)));

        try {
            // Afegim encoding HTTP als arrays que contenen les variables i claus
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            return httpClient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after any caught exception, so encoding or network errors count as failure.
        return false;
    }

    /**
     * The context is the activity used to post UI work back to the main thread.
     */
    class ActualitzaQuotaUsuari extends AsyncTask<String, String, String> {
        private Activity context;

        ActualitzaQuotaUsuari(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... args) {
            if (actualitzaQuotaUsuari())
            {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PagaQuota.this, "La quota s'ha actualitzat correctament.", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        intent.putExtra("quotaPagada", true);

                        // setResult runs before finish so that the caller receives quotaPagada
                        // together with RESULT_OK.
                        PagaQuota.this.setResult(RESULT_OK, intent);

                        finish();
                    }
                });
            }
            else
            {
                // On failure the activity stays open, so the user can press Si again or leave with
                // No.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PagaQuota.this, "La quota de l'usuari no s'ha pogut actualitzar.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }
}
