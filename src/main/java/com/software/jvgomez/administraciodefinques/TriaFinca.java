/*
 * Lists the properties held on the server. After the user picks one and identifies, it opens
 * Tasques. At start and on the refresh button, LlistarFinques runs filtrarDades in the background.
 * filtrarDades posts to selectFinques.php, reads the body, parses the JSON into a fresh list and
 * sorts it; mostrarFinques then installs that list in a new adapter on the UI thread. Tapping a
 * row stores the property id and starts IdentificaUsuari with request code 1234, and RESULT_OK
 * opens Tasques. Static fields hold the list, the user and the chosen id so other screens read
 * them through the static getters.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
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
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriaFinca extends ListActivity {
    private static List<Finca> llistaFinques;
    private static Usuari usuari;
    private FloatingActionButton fab;
    private FloatingActionButton fab1;
    /**
     * Stays 0 until a row is tapped; Tasques reads it for the registration, fee and
     * property-accounts screens.
     */
    private static int idFincaTriada;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tria_finca);

        llistaFinques = new ArrayList<>();
        // Replaced by a blank Usuari each time this screen is created. Its sou of 0 makes
        // esUsuariAdministrador false until a real user is stored with setUsuari.
        usuari = new Usuari();

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mostrarAltaDeFinca();
            }
        });

        fab1 = findViewById(R.id.fab1);
        fab1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (comprovaConnexioInternet()) {
                    new LlistarFinques().execute();
                } else {
                    Toast.makeText(TriaFinca.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (comprovaConnexioInternet()) {
            new LlistarFinques().execute();
        } else {
            Toast.makeText(TriaFinca.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same pattern as in Tasques: the result is always null and the list is installed from inside
     * mostrarFinques.
     */
    class LlistarFinques extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            if (filtrarDades()) {
                mostrarFinques();
            }
            return null;
        }
    }


    private void mostrarAltaDeFinca() {
        Intent i = new Intent(this, AltaDeFinca.class);
        startActivity(i);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItem returns the Finca at that position in the sorted list the adapter was built
        // with, so the id matches the tapped row.
        Finca f = (Finca) this.getListAdapter().getItem(position);
        idFincaTriada = f.getIdFinca();
        mostrarIdentificaUsuari(idFincaTriada);
    }

    private void mostrarIdentificaUsuari(int idFinca) {
        Intent i = new Intent(this, IdentificaUsuari.class);
        i.putExtra("idFinca", idFinca);
        startActivityForResult(i, 1234);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 matches mostrarIdentificaUsuari. Any other result, such as backing out of
        // identification, leaves the user on the property list.
        if(requestCode == 1234) {
            if(resultCode == Activity.RESULT_OK){
                mostrarTasquesFinca();
            }
        }
    }

    private void mostrarTasquesFinca() {
        Intent i = new Intent(this, Tasques.class);
        startActivity(i);
    }


    // llegeix dades dels POST i transforma el retorn en JSON en un string
    private String llistaFinques() {
        // Blocking call with no form parameters, so every property the endpoint returns is listed.
        // It returns an empty string on a protocol or I/O error.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectFinques.php");

        String resultat = "";

        //making POST request.
        HttpResponse resposta;
        try {
            resposta = httpClient.execute(httpPost);

            HttpEntity entity = resposta.getEntity();
            InputStream inStream = entity.getContent();
            resultat = convertStreamToString(inStream);

        } catch (ClientProtocolException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        }

        return resultat;
    }

    /**
     * Identical to the Tasques version: UTF-8, "\n" after every line, and the stream closed in
     * finally.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        String s = "";

        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            s = sb.toString();
        }
        return s;
    }


    /**
     * Returns true only for a non-empty body that parses fully. "[]\n" counts as empty because of
     * the newline added after each line.
     */
    private boolean filtrarDades() {
        boolean hiHaDades = false;
        String dades = "";

        llistaFinques = new ArrayList<>();   // la llista que mostra la pantalla no es toca des d'aquest fil
        dades = llistaFinques();

        if (dades.equalsIgnoreCase("[]\n")) {
            dades = "";
        }

        if (!dades.equalsIgnoreCase("")) {
            try {
                JSONObject jsonResponse = new JSONObject(dades);
                JSONArray jsonArray = jsonResponse.optJSONArray("finques");
                Finca finca;
                for (int i = 0; i < jsonArray.length(); i++) {
                    finca = new Finca();
                    JSONObject jsonArrayChild = jsonArray.getJSONObject(i);
                    // All fields use opt* reads, so a missing key gives 0 or an empty string
                    // instead of aborting the parse.
                    finca.setIdFinca(jsonArrayChild.optInt("idFinca"));
                    finca.setDenominacio(jsonArrayChild.optString("denominacio"));
                    finca.setAdresa(jsonArrayChild.optString("adresa"));
                    finca.setPoblacio(jsonArrayChild.optString("poblacio"));
                    finca.setCodiPostal(jsonArrayChild.optInt("codiPostal"));

                    llistaFinques.add(finca);
                }
                hiHaDades = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sorted with Finca's own compareTo, so the on-screen order, and which Finca a tapped
            // position maps to, depend on that ordering.
            Collections.sort(llistaFinques);
        } else {
            hiHaDades = false;
        }

        return hiHaDades;
    }


    private void mostrarFinques() {
        // Captures the list before posting, so a reload that reassigns llistaFinques leaves this
        // adapter's data unchanged.
        final ArrayList<Finca> finques = (ArrayList<Finca>) llistaFinques;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LlistaFinquesAdaptador adaptadorLlistaFinques = new LlistaFinquesAdaptador(TriaFinca.this, finques);
                setListAdapter(adaptadorLlistaFinques);
            }
        });
    }


    /**
     * Each row shows the name, address, town and postal code, and the item id is the position. A
     * fresh row is inflated on every call.
     */
    public class LlistaFinquesAdaptador extends BaseAdapter {
        private final Activity activitat;
        private final ArrayList<Finca> finques;

        public LlistaFinquesAdaptador(Activity activitat, ArrayList<Finca> finques) {
            this.activitat = activitat;
            this.finques = finques;
        }

        @Override
        public int getCount() {
            return finques.size();
        }

        @Override
        public Object getItem(int position) {
            return finques.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activitat.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.llista_finca, null);

            TextView nomFinca = view.findViewById(R.id.valNomFinca);
            TextView dirFinca = view.findViewById(R.id.valDireccioFinca);
            TextView pobFinca = view.findViewById(R.id.valPoblacioFinca);
            TextView codFinca = view.findViewById(R.id.valCodiPostal);

            nomFinca.setText(finques.get(position).getDenominacio());
            dirFinca.setText(finques.get(position).getAdresa());
            pobFinca.setText(finques.get(position).getPoblacio());
            // The postal code is converted to text first because TextView.setText(int) would treat
            // the number as a resource id.
            codFinca.setText(String.valueOf(finques.get(position).getCodiPostal()));

            return view;
        }
    }


    /**
     * Same check as in Tasques: it shows its own toast and logs whenever it returns false.
     */
    private boolean comprovaConnexioInternet() {
        boolean hiHaConnexio = true;

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()){
            Toast.makeText(this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            hiHaConnexio = false;
            Log.v("c","No hi ha connexió a Internet");
        }
        return hiHaConnexio;
    }


    public static List<Finca> getLlistaFinques() {
        return llistaFinques;
    }

    public static void setLlistaFinques(List<Finca> llistaFinques) {
        TriaFinca.llistaFinques = llistaFinques;
    }

    /**
     * Read by Tasques for the user's property, ids and login, and for the administrator check.
     */
    public static Usuari getUsuari() {
        return usuari;
    }

    public static void setUsuari(Usuari usuari) {
        TriaFinca.usuari = usuari;
    }

    // Adreça del servidor: la propietat "servidor" o, si no n'hi ha, la de sempre
    public static String getServidor() {
        return System.getProperty("servidor", "http://203.0.113.10");
    }

    public static int getIdFincaTriada() {
        return idFincaTriada;
    }

    public static void setIdFincaTriada(int idFincaTriada) {
        TriaFinca.idFincaTriada = idFincaTriada;
    }

}
