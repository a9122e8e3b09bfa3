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

public class Incidencies extends ListActivity {

    //Declaració de components
    private FloatingActionButton btnAfegirIncidencia;
    private FloatingActionButton btnActualitza;

    //Declaració de variables
    public static List<Esdeveniment> llistaIncidencies;
    private int idFinca;
    private int idUsuari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencies);

        //Identificador de la finca que arriba dels Intents anteriors
        idFinca = this.getIntent().getExtras().getInt("idFinca");

        //Identificador de l'usuari que arriba dels Intents anteriors
        idUsuari = this.getIntent().getExtras().getInt("idUsuari");

        //Creem la llista d'incidències
        llistaIncidencies = new ArrayList<Esdeveniment>();

        //Referencies cap als components
        btnAfegirIncidencia = findViewById(R.id.fab);
        btnAfegirIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarAltaIncidencia();
            }
        });

        btnActualitza = findViewById(R.id.fab1);
        btnActualitza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Comprovem si hi ha connexió a Internet quan fem clic sobre el botó actualitza
                if (comprovaConnexioInternet())
                    new LlistarIncidencies().execute();
                else
                    Toast.makeText(Incidencies.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            }
        });

        //Comprovem si hi ha connexió a Internet per mostrar el llistat d'incidencies automàticament
        if (comprovaConnexioInternet())
            new LlistarIncidencies().execute();
        else
            Toast.makeText(Incidencies.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
    }

    //Atén l'esdevenimet clic sobre qualsevol element del llistat d'incidencies
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        //Obtenim l'objecte de tipus Esdeveniment de la llista de resultats que hem obtingut
        Esdeveniment esdeveniment = (Esdeveniment) getListAdapter().getItem(position);

        //Mostrem el detall de l'incidencia amb els valors de l'esdeveniment seleccionat
        mostrarDetallIncidencia(esdeveniment);
    }

    //Invoca al Intent AfegirIncidencia per donar d'alta una nova incidència
    private void mostrarAltaIncidencia() {
        Intent intent = new Intent(Incidencies.this, AfegirIncidencia.class);

        //Es passen els identificadors de la finca i de l'usuari com a paràmetres
        intent.putExtra("idFinca", idFinca);
        intent.putExtra("idUsuari", idUsuari);

        startActivity(intent);
    }

    //Mostrem la pestanya DetallIncidencia amb els dades de l'esdeveniment seleccionat
    private void mostrarDetallIncidencia(Esdeveniment esdeveniment) {
        Intent intent = new Intent(Incidencies.this, DetallIncidencia.class);

        //Es passen tots els camps a la següent activitat
        intent.putExtra("titol", esdeveniment.getTitol());
        intent.putExtra("descripcio", esdeveniment.getDescripcio());
        intent.putExtra("tipus", esdeveniment.getTipus());
        intent.putExtra("urgent", esdeveniment.isUrgent());
        intent.putExtra("foto", esdeveniment.getFoto());
        intent.putExtra("idFinca", esdeveniment.getFinca());
        intent.putExtra("idEsdeveniment", esdeveniment.getIdEsdeveniment());

        startActivity(intent);
    }

    private boolean filtrarDades() {
        llistaIncidencies = new ArrayList<Esdeveniment>();   // la llista que mostra la pantalla no es toca des d'aquest fil

        //obtenim el json
        String dades = llistaIncidencies();

        //Alternativa per si la consulta no ha obtingut resultats
        if (dades.equalsIgnoreCase("[]\n")) {
            dades = "";
        }

        boolean resultat = false;

        if (!dades.equalsIgnoreCase("")) {
            try {
                // Creem l'objecte JSONObject del JSON provinent de la consulta
                JSONObject jObject = new JSONObject(dades);
                //Creem l'objecte JSONArray pel camp esdeveniments
                JSONArray jArray = jObject.optJSONArray("esdeveniments");
                //objecte esdeveniment
                Esdeveniment esdeveniment;
                JSONObject object;
                for (int i = 0; i < jArray.length(); i++) {
                    esdeveniment = new Esdeveniment();

                    object = jArray.getJSONObject(i);

                    esdeveniment.setIdEsdeveniment(object.optInt("idEsdeveniment"));
                    esdeveniment.setTitol(object.optString("titol"));
                    esdeveniment.setDescripcio(object.optString("descripcio"));
                    esdeveniment.setData(object.optString("data"));
                    esdeveniment.setTipus(object.optString("tipus"));
                    esdeveniment.setUsuari(object.optInt("usuari"));
                    esdeveniment.setFinca(object.optInt("finca"));
                    esdeveniment.setUrgent(object.optInt("urgent"));
                    esdeveniment.setFoto(object.optString("foto"));

                    llistaIncidencies.add(esdeveniment);
                }
                resultat = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultat;
    }

    //Retorna un llistat de les dades en format JSON i executa la consulta al servidor
    private String llistaIncidencies() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/selectIncidencies.php");
        String resultat = "";

        //afegim les variables
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(0)));

        try {
            // Afegim encoding HTTP als arrays que contenen les variables i claus
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse resposta = httpClient.execute(httpPost);
            HttpEntity entity = resposta.getEntity();
            InputStream inStream = entity.getContent(); //resposta
            resultat = convertStreamToString(inStream);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultat;
    }

    //Funció que converteix el resultat de la consulta en un string
    private String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                //llegim els resultats de la consulta i els guardem en un string
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = br.readLine()) != null) {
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

    //Amb el resultat de la consulta, es mostra el llistat d'incidencies de la finca
    private void mostrarIncidencies() {
        final ArrayList<Esdeveniment> incidencies = (ArrayList<Esdeveniment>) llistaIncidencies;
        runOnUiThread(new Runnable() {
            public void run() {
                //creem un adaptador pel llistat d'incidencies
                LlistaEsdevenimentsAdaptador llistaEsdevenimentsAdaptador = new LlistaEsdevenimentsAdaptador(Incidencies.this, incidencies);

                //Mostrem el llistat anterior al ListActivity
                setListAdapter(llistaEsdevenimentsAdaptador);
            }
        });
    }

    //Comprova si hi ha connexió a Internet
    private boolean comprovaConnexioInternet() {
        boolean hihaConnexioInternet = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((connectivityManager.getActiveNetworkInfo() == null) || (!connectivityManager.getActiveNetworkInfo().isAvailable()) || (!connectivityManager.getActiveNetworkInfo().isConnected())) {
            Toast.makeText(Incidencies.this, "No hi ha connexió a Internet !!", Toast.LENGTH_LONG).show();
            hihaConnexioInternet = false;
            Log.v("c", "No hi ha connexió a Internet");
        }

        return hihaConnexioInternet;
    }

    //--------------------------------CLASSE AsyncTask---------------------------------------------
    //CLASSE AsyncTask que atén la consulta asíncrona
    class LlistarIncidencies extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            if (filtrarDades()) {
                mostrarIncidencies();
            }

            return null;
        }
    }

    //--------------------------AFEGIM EL LAYOUT AL LISTVIEW---------------------------------------
    //UTILITZEN UN ADAPTADOR
    public class LlistaEsdevenimentsAdaptador extends BaseAdapter {
        private final Activity activitat;
        private final ArrayList<Esdeveniment> esdeveniments;

        public LlistaEsdevenimentsAdaptador(Activity activitat, ArrayList<Esdeveniment> esdeveniments) {
            super();
            this.activitat = activitat;
            this.esdeveniments = esdeveniments;
        }

        @Override
        public int getCount() {
            return esdeveniments.size();
        }

        @Override
        public Object getItem(int posicio) {
            return esdeveniments.get(posicio);
        }

        @Override
        public long getItemId(int posicio) {
            return posicio;
        }

        @Override
        public View getView(int posicio, View view, ViewGroup viewGroup) {
            //obtenim les referencies cap als components del llistat personalitzat (per poder omplir el llistat)
            view = activitat.getLayoutInflater().inflate(R.layout.llista_incidencia, null);

            //Referencies cap als components
            TextView titol = view.findViewById(R.id.valTitolIncidencia);
            TextView tipus = view.findViewById(R.id.valTipusIncidencia);
            TextView data = view.findViewById(R.id.valData);

            //Omplim els camps amb les dades de la llista d'incidencies
            titol.setText(esdeveniments.get(posicio).getTitol());
            tipus.setText(esdeveniments.get(posicio).getTipus());
            data.setText(esdeveniments.get(posicio).getData());

            return view;
        }
    }
}
