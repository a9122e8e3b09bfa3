/*
 * Closes an incident record on the server by posting its ids, its title, the cost typed by the
 * user and today's date. onCreate reads the property id, incident id and title from the launching
 * intent. The button checks that a cost was entered and that a network is up, then starts a
 * background task. On an HTTP 200 reply the task returns RESULT_OK to the caller and finishes;
 * otherwise it shows an error and the screen stays open for another try.
 */
package com.software.jvgomez.administraciodefinques;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tanca una incidència a la BBDD indicant-ne el cost.
 */
public class TancaIncidencia extends AppCompatActivity {

    /**
     * The ids and titEsdeveniment come from the caller's extras and are sent to the server
     * unchanged.
     */
    private int idEsdeveniment;
    private int idFinca;
    private Button btnTancarIncidencia;
    private EditText edtCost;
    private String titEsdeveniment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tanca_incidencia);
        Bundle extra = getIntent().getExtras();
        idFinca = extra.getInt("idFinca");
        idEsdeveniment = extra.getInt("idEsdeveniment");
        titEsdeveniment = extra.getString("titEsdeveniment");

        edtCost = findViewById(R.id.edtCost);
        btnTancarIncidencia = findViewById(R.id.btnTancarIncidencia);
        btnTancarIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only blankness is checked: any non-blank trimmed text, including 0, is sent as
                // the cost, and the notice tells the user to enter zero to cancel.
                if (!edtCost.getText().toString().trim().equalsIgnoreCase("")) {

                    if (comprovaConnexioInternet()) {
                        new TancarIncidencia().execute();
                    } else {
                        Toast.makeText(TancaIncidencia.this,
                                "No hi ha connexió a Internet !!",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(TancaIncidencia.this,
                            "S'ha d'indicar una quantitat.\n" +
                            "Zero per anul·lar la incidència.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs on the background thread; returns true only when the server answers with status 200,
     * and false for any other status or for an encoding, protocol or I/O exception.
     */
    private boolean tancarIncidencia() {


        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/deleteEsdeveniment.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("idEsdeveniment", String.valueOf(idEsdeveniment)));
        nameValuePairs.add(new BasicNameValuePair("titEsdeveniment", titEsdeveniment));
        // The cost is read from the EditText on the worker thread at send time.
        nameValuePairs.add(new BasicNameValuePair("costEsdeveniment", edtCost.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("data", dataActual()));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // The response body is never read; only the status line decides success.
            if (httpClient.execute(httpPost).getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {

            e.printStackTrace();
            return false;
        } catch (IOException e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String dataActual() {

        // android.text.format.DateFormat returns a CharSequence, hence String.valueOf; the pattern
        // yields the device's current date as a four-digit year, two-digit month and two-digit day
        // joined by hyphens.
        return String.valueOf(DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Moves the blocking POST off the main thread and hands the outcome back through
     * runOnUiThread, since toasts and finish must run on the UI thread.
     */
    class TancarIncidencia extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            // Actualitzem l'incidencia en la BBDD
            if(tancarIncidencia()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent();

                        // RESULT_OK with an empty intent tells the caller the incident was closed;
                        // the result must be set before finish for the caller to receive it.
                        setResult(RESULT_OK, i);
                        Toast.makeText(TancaIncidencia.this, "Incidència processada correctament", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {
                // No s'ha pogut processar l'incidencia
                runOnUiThread(new Runnable() {
                    public void run() {

                        // On failure no result is set and the screen stays open, so the user can
                        // retry.
                        Toast.makeText(TancaIncidencia.this, "Error al processar la incidència, intenta-ho més tard", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }

    private boolean comprovaConnexioInternet(){
        boolean internet = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // No active network, an unavailable one or one not connected counts as offline; this
        // method shows its own notice and logs before returning false.
        if (connectivityManager.getActiveNetworkInfo() == null ||
                !connectivityManager.getActiveNetworkInfo().isAvailable() ||
                !connectivityManager.getActiveNetworkInfo().isConnected()
                ) {
            // Avisa que no hi ha connexió a la xarxa

            Toast.makeText(this,
                    "No hi ha connexió a Internet !!",
                    Toast.LENGTH_LONG).show();

            internet = false;
            Log.v("c", "No hi ha connexió a Internet");

        }
        return internet;
    }
}
