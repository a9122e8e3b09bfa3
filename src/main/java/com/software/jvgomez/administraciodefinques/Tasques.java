/*
 * Shows the events of the logged-in user's property and routes the user to the other management
 * screens. At start and on the refresh button, a LlistarEsdeveniments task runs filtrarDades off
 * the UI thread. filtrarDades fetches the raw body through llistarEsdeveniments and
 * convertStreamToString, then parses it into a fresh llistaEsdeveniments. mostrarEsdeveniments
 * then installs that list in a new adapter on the UI thread. Every button reads the user and
 * chosen property id from TriaFinca's static fields, so TriaFinca must have set them before this
 * screen opens. esUsuariAdministrador decides which screens a button may open.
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

public class Tasques extends ListActivity {
    private Button btnComptes;
    private Button btnIncidencies;
    private Button btnCanviClau;
    private Button btnAltaDUsuari;
    private Button btnGestioQuotes;
    private FloatingActionButton fab;

    /**
     * Static and replaced by a new ArrayList on every load instead of being cleared, so an adapter
     * already on screen keeps its own list untouched.
     */
    private static List<Esdeveniment> llistaEsdeveniments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasques);

        llistaEsdeveniments = new ArrayList<>();

        btnComptes = this.findViewById(R.id.btnComptes);
        btnComptes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Administrators open the property-wide accounts screen; anyone else opens the
                // per-user accounts screen with their own ids.
                if (esUsuariAdministrador()) {
                    mostrarComptesDeFinca();
                } else {
                    mostrarComptesDUsuari();
                }
            }
        });

        btnIncidencies = this.findViewById(R.id.btnIncidencies);
        btnIncidencies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarIncidencies();
            }
        });

        btnCanviClau = this.findViewById(R.id.btnCanviDeClau);
        btnCanviClau.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarCanviDeClau();
            }
        });

        btnAltaDUsuari = this.findViewById(R.id.btnAltaDUsuari);
        btnAltaDUsuari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (esUsuariAdministrador()) {
                    mostrarAltaDeUsuari();
                } else {
                    Toast.makeText(Tasques.this, "Únicament l'usuari administrador pot afegir usuaris.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnGestioQuotes = this.findViewById(R.id.btnGestioDeQuotes);
        btnGestioQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (esUsuariAdministrador()) {
                    mostrarQuotesDUsuari();
                } else {
                    Toast.makeText(Tasques.this, "Únicament l'usuari administrador pot gestionar les quotes d'usuari.", Toast.LENGTH_LONG).show();
                }
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (comprovaConnexioInternet()) {
                    new LlistarEsdeveniments().execute();
                } else {
                    Toast.makeText(Tasques.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same load as the refresh button, done once when the screen is created.
        if (comprovaConnexioInternet()) {
            new LlistarEsdeveniments().execute();
        } else {
            Toast.makeText(Tasques.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1235 is the request code passed in mostrarCanviDeClau; a successful password change that
        // returns canviDeClauOK true closes this screen. Relies on the result intent carrying
        // extras whenever the result is RESULT_OK.
        if(requestCode == 1235) {
            if(resultCode == Activity.RESULT_OK){
                Boolean res = data.getExtras().getBoolean("canviDeClauOK");
                if (res) {
                    this.finish();
                }
            }
        }
    }


    /**
     * None of the generic types are used: no parameters are passed, no progress is published and
     * the result is always null. The UI update is posted from the background thread by
     * mostrarEsdeveniments.
     */
    class LlistarEsdeveniments extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            if (filtrarDades()) {
                mostrarEsdeveniments();
            }
            return null;
        }
    }

    /**
     * Returns true only when the body is non-empty and parses without a JSONException. Otherwise
     * the current adapter is left in place, so the screen keeps showing the previous list.
     */
    private boolean filtrarDades() {
        boolean hiHaDades = false;
        String dades = "";

        llistaEsdeveniments = new ArrayList<>();   // la llista que mostra la pantalla no es toca des d'aquest fil
        dades = llistarEsdeveniments();

        // convertStreamToString ends every line with "\n", so a body of "[]" arrives as "[]\n" and
        // is treated the same as no data.
        if (dades.equalsIgnoreCase("[]\n")) {
            dades = "";
        }

        if (!dades.equalsIgnoreCase("")) {
            try {
                JSONObject jsonResponse = new JSONObject(dades);
                JSONArray jsonArray = jsonResponse.optJSONArray("esdeveniments");
                Esdeveniment esdeveniment;
                for (int i = 0; i < jsonArray.length(); i++) {
                    esdeveniment = new Esdeveniment();
                    JSONObject jsonArrayChild = jsonArray.getJSONObject(i);
                    // The opt* reads default to 0 or an empty string when a key is missing. The
                    // get* reads for tipus, usuari, finca, urgent and foto throw JSONException
                    // instead, which abandons the loop and leaves hiHaDades false.
                    esdeveniment.setIdEsdeveniment(jsonArrayChild.optInt("idEsdeveniment"));
                    esdeveniment.setTitol(jsonArrayChild.optString("titol"));
                    esdeveniment.setDescripcio(jsonArrayChild.optString("descripcio"));
                    esdeveniment.setData(jsonArrayChild.optString("data"));
                    esdeveniment.setTipus(jsonArrayChild.getString("tipus"));
                    esdeveniment.setUsuari(jsonArrayChild.getInt("usuari"));
                    esdeveniment.setFinca(jsonArrayChild.getInt("finca"));
                    esdeveniment.setUrgent(jsonArrayChild.getInt("urgent"));
                    esdeveniment.setFoto(jsonArrayChild.getString("foto"));

                    llistaEsdeveniments.add(esdeveniment);
                }
                hiHaDades = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            hiHaDades = false;
        }

        return hiHaDades;
    }

    /**
     * Blocking network call, so it must run off the UI thread. It posts form-encoded idFinca,
     * taken from the logged-in user's own property, and Limit=3 to selectIncidencies.php. It
     * returns the raw body, or an empty string if the request fails with a protocol or I/O error.
     */
    private String llistarEsdeveniments() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectIncidencies.php");

        String resultado = "";

        Usuari usuari = TriaFinca.getUsuari();

        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(usuari.getFinca())));
        nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(3)));
        //Encoding POST data
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //making POST request.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
            // Any exception while reading is caught below, so a partial failure still yields an
            // empty string rather than a half-read body.
            resultado = this.convertStreamToString(instream);

        } catch (ClientProtocolException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * Decodes the stream as UTF-8 line by line and appends "\n" after every line, the last one
     * included, so "a\r\nb" becomes "a\nb\n". The stream is closed in finally even if reading
     * fails. A null stream yields an empty string.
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


    private void mostrarEsdeveniments() {
        // Captures the current list reference before posting, so a later reload that reassigns
        // llistaEsdeveniments cannot change what this adapter shows. The cast holds because every
        // assignment in this class stores an ArrayList.
        final ArrayList<Esdeveniment> esdeveniments = (ArrayList<Esdeveniment>) llistaEsdeveniments;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LlistaEsdevenimentsAdaptador adaptadorLlistaEsdeveniments = new LlistaEsdevenimentsAdaptador(Tasques.this, esdeveniments);
                setListAdapter(adaptadorLlistaEsdeveniments);
            }
        });
    }

    /**
     * Each row shows the event's title, type and date. The item id is simply the row position.
     */
    public class LlistaEsdevenimentsAdaptador extends BaseAdapter {
        private final Activity activitat;
        private final ArrayList<Esdeveniment> esdeveniments;

        public LlistaEsdevenimentsAdaptador(Activity activitat, ArrayList<Esdeveniment> esdeveniments) {
            this.activitat = activitat;
            this.esdeveniments = esdeveniments;
        }

        @Override
        public int getCount() {
            return esdeveniments.size();
        }

        @Override
        public Object getItem(int position) {
            return esdeveniments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activitat.getLayoutInflater();
            // A new row view is inflated on every call; convertView is not reused.
            View view = layoutInflater.inflate(R.layout.llista_incidencia, null);

            TextView titolIncidencia = view.findViewById(R.id.valTitolIncidencia);
            TextView tipusIncidencia = view.findViewById(R.id.valTipusIncidencia);
            TextView data = view.findViewById(R.id.valData);

            titolIncidencia.setText(esdeveniments.get(position).getTitol());
            tipusIncidencia.setText(esdeveniments.get(position).getTipus());
            data.setText(esdeveniments.get(position).getData());

            return view;
        }
    }

    /**
     * Passes the property and user ids from the logged-in user's record, not the property picked
     * in TriaFinca's list.
     */
    private void mostrarIncidencies() {
        Intent i = new Intent(this, Incidencies.class);
        Usuari usuari = TriaFinca.getUsuari();
        i.putExtra("idFinca", usuari.getFinca());
        i.putExtra("idUsuari", usuari.getIdUsuari());
        startActivity(i);
    }

    private void mostrarCanviDeClau() {
        Intent i = new Intent(this, CanviDeClau.class);
        Usuari usuari = TriaFinca.getUsuari();
        i.putExtra("idFinca", usuari.getFinca());
        i.putExtra("nomUsuari", usuari.getLogin());
        // The request code must match the 1235 checked in onActivityResult, or a successful change
        // will not close this screen.
        startActivityForResult(i, 1235);

    }

    /**
     * The registration, fee and property-accounts screens take the property id chosen in
     * TriaFinca's list, stored through getIdFincaTriada.
     */
    private void mostrarAltaDeUsuari() {
        Intent i = new Intent(this, AltaUsuari.class);
        i.putExtra("idFinca", TriaFinca.getIdFincaTriada());
        startActivity(i);
    }

    private void mostrarQuotesDUsuari() {
        Intent i = new Intent(this, GestioQuotes.class);
        i.putExtra("idFinca", TriaFinca.getIdFincaTriada());
        startActivity(i);
    }

    private void mostrarComptesDeFinca() {
        Intent i = new Intent(this, ComptesFinca.class);
        i.putExtra("idFinca", TriaFinca.getIdFincaTriada());
        startActivity(i);
    }

    private void mostrarComptesDUsuari() {
        Intent i = new Intent(this, ComptesUsuari.class);
        Usuari usuari = TriaFinca.getUsuari();
        i.putExtra("idFinca", usuari.getFinca());
        i.putExtra("idUsuari", usuari.getIdUsuari());
        startActivity(i);
    }

    /**
     * Returns false when there is no active network, or when it is not available or not connected.
     * In that case it also shows its own toast and logs, so callers that toast again show the
     * message twice.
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

    // L'usuari administrador és l'únic que pot donar d'alta a nous usuaris
    // i pot gestionar les quotes de l'usuari
    public boolean esUsuariAdministrador() {
        // Administrator status comes only from sou. Any value above zero, such as 1.0, counts,
        // while the 0 a fresh Usuari starts with does not. This assumes TriaFinca.getUsuari() is
        // not null.
        Usuari usuari = TriaFinca.getUsuari();
        return usuari.getSou() > 0;
    }

}
