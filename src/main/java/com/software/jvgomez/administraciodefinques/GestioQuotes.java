/*
 * Lists the residents of a building and leads to their quotas. onCreate resets the shared user
 * list, then, if comprovaConnexioInternet passes, LlistarUsuaris runs filtraDades on a worker
 * thread. filtraDades POSTs idFinca to selectUsuarisFinca.php through recuperaUsuaris and parses
 * the "usuaris" array into Usuari objects. If parsing succeeds, mostrarUsuaris sets a
 * LlistaUsuarisAdaptador over that same list on the UI thread. Tapping a row opens QuotesUsuari
 * for that resident, and the floating button opens AltaDeQuota only once the list holds someone.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class GestioQuotes extends ListActivity {

    private FloatingActionButton fab;

    /**
     * Set from the tapped row in onListItemClick and read straight after by mostrarQuotesUsuari.
     */
    private int idUsuari;
    private String nomUsuari;

    private int idFinca;
    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it with a new
     * empty list and filtraDades refills it from the worker thread.
     */
    private static List<Usuari> llistaUsuaris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestio_quotes);

        llistaUsuaris = new ArrayList<Usuari>();

        idFinca = getIntent().getExtras().getInt("idFinca");

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is 0 until the download has filled the list, and also when the building
                // has no residents or the request failed.
                if (llistaUsuaris.size() == 0) {
                    Toast.makeText(getApplicationContext(), "No hi ha usuaris als qui afegir quotes", Toast.LENGTH_LONG).show();
                }else{
                    mostrarAltaDeQuota();
                }
            }
        });

        if (comprovaConnexioInternet()) {
            new LlistarUsuaris().execute();
        } else {
            Toast.makeText(this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter returns the Usuari at the row position, so positions map straight onto
        // llistaUsuaris.
        Usuari u = (Usuari) getListAdapter().getItem(position);
        idUsuari = u.getIdUsuari();
        nomUsuari = u.getNom();

        // Must come after the two assignments above, because it reads idUsuari and nomUsuari from
        // the fields.
        mostrarQuotesUsuari();
    }

    /**
     * Utilitzem el custom adapter LlistaUsuarisAdaptador per mostrar les dades
     */
    class LlistarUsuaris extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // When filtraDades returns false no adapter is set, so the list stays empty.
            boolean hiHaDades = filtraDades();

            if (hiHaDades)
                mostrarUsuaris();

            return null;
        }
    }

    private void mostrarUsuaris() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter keeps a reference to llistaUsuaris itself, not a copy.
                LlistaUsuarisAdaptador adaptador = new LlistaUsuarisAdaptador(GestioQuotes.this, (ArrayList<Usuari>) llistaUsuaris);
                setListAdapter(adaptador);
            }
        });
    }

    private boolean filtraDades() {
        boolean hiHaDades = false;
        // Cleared first so that a reload does not append to earlier results.
        llistaUsuaris.clear();

        String dades = recuperaUsuaris();

        // convertStreamToString ends every line with a newline, so a server body of just "[]"
        // arrives as "[]\n"; it is treated like an empty reply and yields false.
        if (dades.equalsIgnoreCase("[]\n")) dades = "";

        if (!dades.equalsIgnoreCase("")) {
            //preparem les dades del servidor al format JSON
            try {
                // Expects an object holding a "usuaris" array; a JSONException leaves hiHaDades
                // false, but users parsed before the error stay in the list.
                JSONObject jObject = new JSONObject(dades);
                JSONArray jArray = jObject.optJSONArray("usuaris");

                //Anem afegint un a un, els elements que hi inclourem dins la llista
                for (int i = 0; i < jArray.length(); i++) {
                    Usuari usuari = new Usuari();

                    JSONObject jArrayChild = jArray.getJSONObject(i);

                    // Absent keys fall back to 0 from optInt and "" from optString; a row without
                    // "sou" gets 0.0 from the explicit default.
                    usuari.setIdUsuari(jArrayChild.optInt("idUsuari"));
                    usuari.setNom(jArrayChild.optString("nom"));
                    usuari.setPorta(jArrayChild.optString("porta"));
                    usuari.setPlanta(jArrayChild.optString("planta"));
                    usuari.setCtaCte(jArrayChild.optString("ctaCte"));
                    usuari.setTelefon(jArrayChild.optInt("telefon"));
                    usuari.setCorreu(jArrayChild.optString("correu"));
                    usuari.setFinca(jArrayChild.optInt("finca"));
                    usuari.setLogin(jArrayChild.optString("login"));
                    usuari.setClau(jArrayChild.optString("clau"));
                    usuari.setSou((float) jArrayChild.optDouble("sou", 0));

                    llistaUsuaris.add(usuari);
                }
                // Reached only after every array element has been added.
                hiHaDades = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hiHaDades;
    }

    private String recuperaUsuaris() {
        HttpClient httpClient = new DefaultHttpClient();
        // Returns "" when the request throws, which filtraDades treats as no data.
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectUsuarisFinca.php");
        String resultat = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));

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
     * Closes the stream in finally; an IOException while reading propagates to recuperaUsuaris,
     * which logs it and returns "".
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
     * Creem el nostre adaptador personalitzat per a la llista d'usuaris
     */
    public class LlistaUsuarisAdaptador extends BaseAdapter {

        /**
         * Rows come from the list passed to the constructor; getItemId is simply the row position.
         */
        private final Activity activitat;
        private final ArrayList<Usuari> usuaris;

        public LlistaUsuarisAdaptador(Activity context, ArrayList<Usuari> dadesLlist) {
            super();
            this.activitat = context;
            this.usuaris = dadesLlist;
        }

        @Override
        public int getCount() {
            return usuaris.size();
        }

        @Override
        public Object getItem(int i) {
            return usuaris.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and does not use the recycled view argument.
            View rowView = activitat.getLayoutInflater().inflate(R.layout.llista_usuari, null);

            TextView valNomUsuari = rowView.findViewById(R.id.valNomUsuari);
            TextView valPisPortaUsuari = rowView.findViewById(R.id.valPisPortaUsuari);

            // E.g. login L, nom N, planta 2 and porta B give "L - N" and "Pis: 2 - Porta: B".
            valNomUsuari.setText(usuaris.get(i).getLogin() + " - " + usuaris.get(i).getNom());
            valPisPortaUsuari.setText("Pis: " + usuaris.get(i).getPlanta() + " - Porta: " + usuaris.get(i).getPorta());

            return rowView;
        }
    }

    private void mostrarAltaDeQuota() {
        // Only the building id is passed; the new quota screen is started without asking for a
        // result.
        Intent i = new Intent(this, AltaDeQuota.class);
        i.putExtra("idFinca", idFinca);
        startActivity(i);
    }

    private void mostrarQuotesUsuari() {
        // Carries the resident chosen in onListItemClick along with the building id.
        Intent i = new Intent(this, QuotesUsuari.class);
        i.putExtra("idFinca", idFinca);
        i.putExtra("idUsuari", idUsuari);
        i.putExtra("nomUsuari", nomUsuari);
        startActivity(i);
    }

    /**
     * True only with an active network that is both available and connected; otherwise it shows a
     * toast, logs under tag "c" and returns false.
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
