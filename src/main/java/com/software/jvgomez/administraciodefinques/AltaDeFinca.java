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

/**
 * És la classe que s'encarrega de donar d'alta una finca en la base de dades
 */
public class AltaDeFinca extends AppCompatActivity {
    private EditText nomFinca;// nom de la finca
    private EditText dirFinca;// direcció de la finca
    private EditText pobFinca;// població de la finca
    private EditText codFinca;// codi postal de la finca
    private EditText nomAdmin;// nom del president
    private EditText usuAdmin;// nom d'usuari del president
    private EditText pasAdmin;// contrasenya del president
    private EditText souAdmin;// sou de l'administrador
    private Button btnAcceptar;// botó acceptar

    @Override
    protected void onCreate(Bundle savedInstanceState) {// principi de la classe i principi de l'activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_de_finca);
        nomFinca=findViewById(R.id.edtNom);// inicialitza el nom de la finca
        dirFinca=findViewById(R.id.edtDireccio);// inicialitza la direcció de la finca
        pobFinca=findViewById(R.id.edtPoblacio);// inicialitza la població de la finca
        codFinca=findViewById(R.id.edtCodiPostal);// inicialitza el codi postal de la finca
        nomAdmin=findViewById(R.id.edtNomUsuari);// inicialitza el nom de l'amministrador de la finca (president)
        usuAdmin=findViewById(R.id.edtUsuari);// inicialitza el nom d'usuari de l'adminstrador
        pasAdmin=findViewById(R.id.edtClau);// inicialitza la contrassenya pel nom d'usuari
        souAdmin=findViewById(R.id.edtSou);// inicialitza el sou de l'adminstrador, que no pot estar a zero (0)
        btnAcceptar=findViewById(R.id.btnAcceptar);// inicialitza el botó d'acceptar
        // quan es prèm la acció del botó
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // comprobacions
                if(!(nomFinca.getText().toString().trim().equalsIgnoreCase("") || dirFinca.getText().toString().trim().equalsIgnoreCase("") || pobFinca.getText().toString().trim().equalsIgnoreCase("") || codFinca.getText().toString().trim().equalsIgnoreCase("") || nomAdmin.getText().toString().trim().equalsIgnoreCase("") || usuAdmin.getText().toString().trim().equalsIgnoreCase("") || pasAdmin.getText().toString().trim().equalsIgnoreCase("") || souAdmin.getText().toString().trim().equalsIgnoreCase("") || souAdmin.getText().toString().trim().equalsIgnoreCase("0"))){
                    // si no hi ha cap buit o un zero (0) en el camp sou
                    if (!jaExisteixFinca(nomFinca)) {// comprova que no existeixi la finca per insertar una altra
                        // comprova que tinc connexió a internet
                        if (comprovaConnexioInternet()) {
                            // s'envien les dades a la base de dades del servidor
                            final AltaFinca tasca = new AltaFinca(AltaDeFinca.this);
                            tasca.execute();
                        } else {// connexió no disponible
                            Toast.makeText(AltaDeFinca.this, "No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(AltaDeFinca.this, "La finca ja estava donada d'alta", Toast.LENGTH_LONG).show();// si existeix informa
                    }
                }
                else
                    // si hi ha un camp buit
                    Toast.makeText(AltaDeFinca.this, "Hi ha informació per omplir", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Funció que esborra la informació entrada
     */
    private void netejaEntradaDadesFinca(){// neteja la entrada de dades
        nomFinca.setText("");
        dirFinca.setText("");
        pobFinca.setText("");
        codFinca.setText("");
        nomAdmin.setText("");
        usuAdmin.setText("");
        pasAdmin.setText("");
        souAdmin.setText("");
        nomFinca.requestFocus();
    }
    /**
     * Funció que comprova si existeix la finca en la llista de totes les finques donades d'alta
     * @return true si existeix la finca o false en el cas contrari
     */
    private boolean jaExisteixFinca(EditText nomFinca){
        // l'objecte llista
        List<Finca> llista = TriaFinca.getLlistaFinques();
        for(int i=0; i < llista.size(); i++){
            if(llista.get(i).getDenominacio().equalsIgnoreCase(nomFinca.getText().toString().trim()))
                return true;
        }
        return false;
    }
    /**
     * Funció que envia la informació al servidor per escriure-la a la base de dades
     * @return true si s'ha enviat i el servidor l'ha acceptada o false en el cas contrari
     */
    private boolean altaFinca() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/insertFinca.php");// enviem les dades
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        // agafem els noms i el valor de les variables
        nameValuePairs.add(new BasicNameValuePair("nomFinca", nomFinca.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("dirFinca", dirFinca.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("pobFinca", pobFinca.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("codFinca", codFinca.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("nomAdmin", nomAdmin.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("usuAdmin", usuAdmin.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("pasAdmin", pasAdmin.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("souAdmin", souAdmin.getText().toString().trim()));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // executem el enviament en el servidor via HttpPost i mirem que l'hagi acceptat
            return httpclient.execute(httppost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Funció que comprova que tenim connexió a Internet
     * @return true si hi ha connexió o false en el cas cotrari
     */
    private boolean comprovaConnexioInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() == null || !connectivity.getActiveNetworkInfo().isAvailable() || !connectivity.getActiveNetworkInfo().isConnected()){
            Toast.makeText(this, "No hi ha connexió a Internet !!",Toast.LENGTH_LONG).show();
            Log.v("c", "No hi ha connexió a Internet");
            return false;
        }
        return true;
    }
    class AltaFinca extends AsyncTask<String,String,String> {

        private Activity context;

        AltaFinca(Activity context) {
            this.context=context;
        }

        @Override
        protected String doInBackground(String... args) {
            if(altaFinca()){
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Finca insertada amb èxit",Toast.LENGTH_LONG).show();
                        netejaEntradaDadesFinca();
                    }
                });
            }else{
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Finca no insertada amb èxit",Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }
}
