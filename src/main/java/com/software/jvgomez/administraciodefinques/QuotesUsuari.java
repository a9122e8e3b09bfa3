/*
 * Lists one user's monthly fees for one property, marking which are paid, and lets the user open a
 * payment screen for an unpaid one. onCreate reads the property and user ids from the launching
 * intent and, if a network is up, starts a background task. That task posts the ids to the server,
 * parses the JSON reply into the shared static list and then sets the list adapter on the UI
 * thread. Tapping an unpaid row launches PagaQuota for a result, and a confirmed payment marks
 * that row paid and closes this screen.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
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

/**
 * Llistar les quotes ja pagades i les pendents de pagar d'un usuari
 */
public class QuotesUsuari extends ListActivity {

    /**
     * Both ids come from the launching intent's extras and are sent as form fields to the server
     * and forwarded to PagaQuota.
     */
    private int idUsuari;
    private int idFinca;
    private String nomUsuari;
    private TextView titUsuariActual;
    /**
     * Static, yet replaced by a fresh ArrayList in every onCreate; it is filled on the background
     * thread and later wrapped by the adapter on the UI thread, and the cast to ArrayList in
     * mostrarQuotes relies on it being that type.
     */
    private static List<Quota> llistaQuotes;
    private int mes;
    private int any;
    private boolean pagada;
    /**
     * Row last tapped; onActivityResult marks this same object paid when PagaQuota reports
     * success, so it must be set before the payment screen returns.
     */
    private Quota quota;
    private Button btnAcceptar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes_usuari);

        llistaQuotes = new ArrayList<Quota>();

        // Bundle.getInt returns 0 when a key is missing, so absent ids are sent to the server as
        // 0.
        Bundle extra = getIntent().getExtras();
        idFinca = extra.getInt("idFinca");
        idUsuari = extra.getInt("idUsuari");
        nomUsuari = extra.getString("nomUsuari");
        titUsuariActual = findViewById(R.id.titUsuariActual);
        btnAcceptar = findViewById(R.id.btnAcceptar);
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titUsuariActual.setText(nomUsuari);

        // Recuperar llista quotes
        if (comprovaConnexioInternet()) {
            // The fetch runs only when comprovaConnexioInternet reports a connected network; that
            // method also shows a notice and logs when it returns false.
            new LlistarQuotesUsuari().execute();
        } else {
            Toast.makeText(QuotesUsuari.this,
                    "No hi ha connexió a Internet !!",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Items come from LlistaQuotesAdaptador, so the cast holds; rows exist only after
        // mostrarQuotes has set that adapter.
        quota = (Quota) getListAdapter().getItem(position);

        mes = quota.getMes();
        any = quota.getAny();
        pagada = quota.isPagada();
        // Only unpaid fees open the payment screen; mes and any are kept in fields so
        // mostrarPagaQuota can pass them on.
        if (!pagada) {
            mostrarPagaQuota();
        } else {
            Toast.makeText(QuotesUsuari.this, "Aquesta quota ja està pagada !!", Toast.LENGTH_LONG).show();
        }

    }

    // Adaptador per la llista de quotes de l'usuari actual de l'aplicació
    public class LlistaQuotesAdaptador extends BaseAdapter {

        /**
         * Rows map one-to-one to entries of quotes, and the position doubles as the item id.
         */
        private final Activity activitat;
        private final ArrayList<Quota> quotes;

        public LlistaQuotesAdaptador(Activity llistaQuotes, ArrayList<Quota> quotes) {
            super();
            this.activitat = llistaQuotes;
            this.quotes = quotes;
        }

        @Override
        public int getCount() {
            return quotes.size();
        }

        @Override
        public Object getItem(int position) {
            return quotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activitat.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.llista_quota, null);
            TextView valMes = rowView.findViewById(R.id.valMes);
            CheckBox chkQuotaPagada = rowView.findViewById(R.id.chkQuotaPagada);

            // The month-name array is indexed from 0 while getMes is 1-based, hence the -1: a fee
            // with mes 3 shows mesos[2], giving text of the form "any / month name -> total €".
            String[] mesos = getResources().getStringArray(R.array.mesos);
            valMes.setText(quotes.get(position).getAny() + " / "
                    + mesos[(quotes.get(position).getMes()-1)] + " -> "
                    + quotes.get(position).getTotal() + " €");

            // The checkbox only mirrors the paid flag of the fee.
            if (quotes.get(position).isPagada()) {
                chkQuotaPagada.setChecked(true);
            } else {
                chkQuotaPagada.setChecked(false);
            }

            return rowView;
        }
    }

    /**
     * Runs the fetch off the main thread; the list is drawn only when at least one fee was parsed,
     * so an empty or failed reply leaves the screen with no adapter.
     */
    class LlistarQuotesUsuari extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            boolean hiHaQuotes;
            // Recupera i filtra les quotes del servidor
            hiHaQuotes = filtraDades();

            if (hiHaQuotes) // Si existeix alguna quota
            {
                // Pintar les quotes al ListView des del fil de la interfície
                mostrarQuotes();
            }
            return null;
        }
    }

    private void mostrarQuotes() {
        // setListAdapter touches views, so it is posted to the UI thread from the background task.
        runOnUiThread(new Runnable() {
            public void run() {
                LlistaQuotesAdaptador llistaQuotesAdaptador = new LlistaQuotesAdaptador(
                        QuotesUsuari.this, (ArrayList<Quota>) llistaQuotes);
                setListAdapter(llistaQuotesAdaptador);
            }
        });
    }

    // Recuperar les dades de la BD
    private boolean filtraDades() {

        // Starts true and becomes false for an empty reply or a JSON error.
        boolean hiHaQuotes = true;

        // Cleared first so a new fetch does not append to earlier entries.
        llistaQuotes.clear();

        String dadesRecuperades = recuperaQuotes();

        // convertStreamToString ends every line with "\n", so a bare empty JSON array arrives as
        // "[]\n" and is treated the same as no reply.
        if (dadesRecuperades.equalsIgnoreCase("[]\n")) {
            dadesRecuperades = "";
        }

        if (!dadesRecuperades.equalsIgnoreCase("")) {
            // filtraDades per poder visualitzar-les
            try {
                // The reply is expected to be an object whose "quotes" array holds one object per
                // fee.
                JSONObject jsonResposta = new JSONObject(dadesRecuperades);
                JSONArray jsonMainNode = jsonResposta.optJSONArray("quotes");

                for (int i = 0; i < jsonMainNode.length(); i++) {
                    Quota quota = new Quota();
                    JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                    quota.setIdQuota(jsonChildNode.optInt("idQuota"));
                    quota.setUsuari(jsonChildNode.optInt("usuari"));
                    quota.setFinca(jsonChildNode.optInt("finca"));
                    // The amount field "import" is read as text and parsed into a float.
                    quota.setTotal(Float.valueOf(jsonChildNode
                            .optString("import")));
                    quota.setMes(jsonChildNode.optInt("mes"));
                    quota.setAny(jsonChildNode.optInt("any"));
                    // A "pagada" of 0, or a missing one that optInt reads as 0, means unpaid; any
                    // other integer means paid.
                    if (jsonChildNode.optInt("pagada") == 0) {
                        quota.setPagada(false);
                    } else {
                        quota.setPagada(true);
                    }

                    llistaQuotes.add(quota);

                }
            } catch (JSONException e) {
                // A parse error partway through leaves the entries already added in the list but
                // reports no fees, so nothing is drawn.
                e.printStackTrace();
                hiHaQuotes = false;
            }
        } else {
            hiHaQuotes = false;
        }

        return hiHaQuotes;

    }

    private String recuperaQuotes() {

        HttpClient httpClient = new DefaultHttpClient();
        // The server base address comes from TriaFinca.getServidor().
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectQuotesUsuari.php");

        String response = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("idFinca",  String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("idUsuari",  String.valueOf(idUsuari)));
        // Enviem id Finca i id Usuari i obtenim totes les quotes corresponents a aquest usuari.
        try {
            httpPost.setEntity( new UrlEncodedFormEntity(nameValuePairs));
            // Blocking network call, made only from the AsyncTask's background thread.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();
            response = convertStreamToString(is);

        } catch (ClientProtocolException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        // Stays "" when the request throws, which filtraDades treats as no data.
        return response;

    }

    // converteix el buffer recuperat en una cadena de caracters
    private String convertStreamToString(InputStream is) throws IOException {

        // A null stream yields ""; otherwise the body is decoded as UTF-8 line by line, and the
        // stream is closed even if reading throws.
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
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

    private void mostrarPagaQuota(){
        Intent intent = new Intent(this, PagaQuota.class);
        intent.putExtra("idFinca", idFinca);
        intent.putExtra("idUsuari", idUsuari);
        intent.putExtra("mes", mes);
        intent.putExtra("any", any);

        // Request code 1237 must match the check in onActivityResult.
        startActivityForResult(intent, 1237);
    }

    // El que passa quan tanquem el formulari de pagar la quota
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or any other result leaves the list and this screen unchanged.
        if (requestCode == 1237 && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            // getBoolean gives false if PagaQuota left out the extra, so only an explicit true
            // closes this screen.
            Boolean pagada = extra.getBoolean("quotaPagada");
            if (pagada) {
                quota.setPagada(true);
                finish();
            }
        }
    }

    private boolean comprovaConnexioInternet(){
        boolean internet = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // No active network, an unavailable one or one not connected each count as offline.
        if (connectivityManager.getActiveNetworkInfo() == null ||
                !connectivityManager.getActiveNetworkInfo().isAvailable() ||
                !connectivityManager.getActiveNetworkInfo().isConnected()
                ) {
            // Avisa que no hi ha connexió a la xarxa

            Toast.makeText(QuotesUsuari.this,
                    "No hi ha connexió a Internet !!",
                    Toast.LENGTH_LONG).show();

            internet = false;
            Log.v("c", "No hi ha connexió a Internet");

        }
        return internet;
    }
}
