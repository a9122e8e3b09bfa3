package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Aquesta classe és la responsable de mostrar la pantalla d'alta d'una nova incidència
 */
public class AfegirIncidencia extends AppCompatActivity {
    private EditText valTitol;// editText per entrar el títol de la incidència
    private EditText valDescripcio;// editText per entrar la descripció de la incidència
    private Spinner valSpinner;// spinner per entrar el tipus de la incidència
    private CheckBox chkUrgent;// chewckBox que serveix per dir si la incidència és urgent o no ho és
    private Button btnAcceptar;// botó per enviar la informació
    private ImageButton btnFoto;// botó per anar a l'activity per fer una foto a la incidència
    private ImageView imgFoto;// imageView on es posa la imatge de la foto
    private int idFinca, idUsuari;// int que guarda la id de la finca i d'usuari que actua en l'aplicació
    private String foto;// string que guarda el nom de la imatge
    private final String ruta_foto = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/";// ruta en la memòria on es guardaran les imatges fetes
    private File ruta = new File(ruta_foto);// fitxer creat a la ruta que serà on es guarden les imatges
    /**
     * Funció principal de la classe que s'inicialitza al principi, es la funció principal i bàsica
     * @param savedInstanceState instancia que es guarda en l'onCreate de l'activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afegir_incidencia);
        foto= "";// s'inicialitza foto a cadena buida
        Bundle extras = getIntent().getExtras();// inicialització dels extres que vé de l'entrada en aquesta activity
        idFinca=extras.getInt("idFinca");// s'obté l'id de la finca
        idUsuari=extras.getInt("idUsuari");
        valTitol=findViewById(R.id.valTitol);// inicialitza el títol de la incidència
        valDescripcio=findViewById(R.id.valDescripcio);// inicialitza la descripció de la incidència
        valSpinner=findViewById(R.id.valSpinner);// s'inicialitza el tipus de incidència
        chkUrgent=findViewById(R.id.chkUrgent);// s'inicialitza el checkbox d'urgent
        imgFoto=findViewById(R.id.imgFoto);// s'instancia la imatge de la foto feta
        ruta.mkdirs();// es fica els paths a la memòria per on sera la imatge
        btnFoto=findViewById(R.id.btnFoto);// s'inicialitza el botó que serveix per anar a fer una foto
        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// quan és polsat
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// instancia per entrar a la cámara
                foto = nomFoto(idFinca,idUsuari);// es crea el nom de la foto
                Uri output = Uri.fromFile( new File(ruta_foto+foto));// es fica el path de la foto
                i.putExtra(MediaStore.EXTRA_OUTPUT, output);// indica a la càmera on guardar la foto
                startActivityForResult(i, 1);// s'obre la càmera
            }
        });
        btnAcceptar=findViewById(R.id.btnAcceptar);// es fica el botó acceptar dels valors de la incidència
        btnAcceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// quan es polsa
                if(!valTitol.getText().toString().trim().equalsIgnoreCase("")){// si el títol no es troba buit
                    // comprova que tinc connexió a internet
                    if(comprovaConnexioInternet()) {// si tinc connexió a internet
                        // s'envien les dades a la base de dades del servidor
                        final AltaEsdeveniment tasca = new AltaEsdeveniment(AfegirIncidencia.this);// inicialització de la classe asyncTask
                        tasca.execute();// s'executa
                        if(!foto.equalsIgnoreCase("")){// si la foto no està buida
                            PujaFoto uploadFile = new PujaFoto();// s'instancia la classe per pujar l'imatge
                            uploadFile.execute(ruta_foto + foto);// s'executa la classe
                        }else{// si no hi ha imatge de foto
                            finish();// surt de l'activity
                        }
                    }else{// si no tenim connexió a Internet
                        Toast.makeText(AfegirIncidencia.this,"No hi ha connexió a Internet",Toast.LENGTH_LONG).show();// es posa un missatge
                    }

                }else {// si el títol no s'ha entrat o es troba buit
                    Toast.makeText(AfegirIncidencia.this,"Encara hi ha informació per omplir",Toast.LENGTH_LONG).show();// es mostra un missatge
                }
            }
        });


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode== Activity.RESULT_OK){// si obtenim el resultat correcte fent la foto
            Bitmap bitmap = BitmapFactory.decodeFile(ruta_foto+foto);// instanciem el bitmap del path de la foto
            imgFoto.setImageBitmap(bitmap);// fiquem la imatge al imageView on nosaltres veiem la imatge
        }else{
            foto="";// si no hi ha foto serà una cadena buida
        }

    }
    /**
     * Funció que rep les dades i les envia al servidor per escriure-les a la base de dades
     * @return true si s'ha donat d'alta o false en el cas contrari
     */
    private boolean altadEsdeveniment(){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(TriaFinca.getServidor() + "/codePHP/gestora/insertIncidencia.php");// enviem les dades
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        // agafem els noms i el valor de les variables
        nameValuePairs.add(new BasicNameValuePair("valTitol", valTitol.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("valDescripcio", valDescripcio.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("valData", dataActual()));
        nameValuePairs.add(new BasicNameValuePair("valTipus", valSpinner.getSelectedItem().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("idFinca", String.valueOf(idFinca)));
        nameValuePairs.add(new BasicNameValuePair("idUsuari", String.valueOf(idUsuari)));
        if(chkUrgent.isChecked()) nameValuePairs.add(new BasicNameValuePair("valUrgent", "1"));
        else  nameValuePairs.add(new BasicNameValuePair("valUrgent", "0"));
        if(!foto.equalsIgnoreCase("")) {// si la foto no està buida
            nameValuePairs.add(new BasicNameValuePair("valFoto", foto));// fiquem el nom del fitxer amb la foto
        } else {
            nameValuePairs.add(new BasicNameValuePair("valFoto", ""));// si no, no hi ha foto
        }
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));// pasem paràmetres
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
     * Funció que s'encarrega de crear el nom del fitxer de la foto amb els seus atributs
     * @param idFinca id de la finca
     * @param idUsuari id de l'usuari
     * @return nom del fitxer de la foto
     */
    private String nomFoto(int idFinca, int idUsuari){
        // Crea el nom del fitxer amb el idFinca+idUsuari+data
        return (String.valueOf(idFinca) + '-' + String.valueOf(idUsuari) + '-' + DateFormat.format("yyyyMMddHHmmss", new Date()) + ".jpg");
    }
    /**
     * Funció que crea la data actual
     * @return data actual
     */
    private String dataActual(){
        // es crea la data actual
        // retornem la data actual
        return String.valueOf(DateFormat.format("yyyy-MM-dd", new Date()));
    }
    /**
     * Funció que s'encarrega de comprobar la connexió a Internet de l'aplicació
     * @return true si hi ha connexió a Internet o false en el cas contrari
     */
    private boolean comprovaConnexioInternet() {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() == null ||
                !connectivity.getActiveNetworkInfo().isAvailable() ||
                    !connectivity.getActiveNetworkInfo().isConnected()){
            Toast.makeText(this, "No hi ha connexió a Internet !!",Toast.LENGTH_LONG).show();
            Log.v("c", "No hi ha connexió a Internet");
            return false;
        }
        return true;
    }
    /**
     * Classe que envia les dades en segon pla, fora del main thread
     */
    class AltaEsdeveniment extends AsyncTask<String,String,String> {

        private Activity context;

        AltaEsdeveniment(Activity context) {
            this.context=context;
        }

        @Override
        protected String doInBackground(String... args) {
            if(altadEsdeveniment()){
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AfegirIncidencia.this,"Incidència notificada correctament",Toast.LENGTH_LONG).show();
                    }
                });
            }else{
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AfegirIncidencia.this,"No s'ha pogut notificar la incidència en aquest moment, intenta-ho més tard.",Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }
    private class PujaFoto extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... param){
            try {
                HttpFileUploader htfu = new HttpFileUploader(TriaFinca.getServidor() + "/codePHP/gestora/uploadFoto.php", param[0]);
                htfu.doStart(new FileInputStream(param[0]));
                finish();// final de l'activity
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    //Representa un objecte el qual enviarà el fxitxer o bé una foto al servidor
    private class HttpFileUploader {
        String responseString;

        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;

        byte[] buffer;
        byte[] dataToServer;

        String fileName;
        FileInputStream fileInputStream = null;
        URL connectURL;
        HttpFileUploader(String urlString, String fileName) {
            try{
                connectURL = new URL(urlString);
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            }
            this.fileName = fileName;
        }
        void doStart(FileInputStream fileInputStream) {
            this.fileInputStream = fileInputStream;
            upload();

        }
        void upload(){
            try {
                // Open a HTTP connection to the URL
                conn = (HttpURLConnection) connectURL.openConnection();
                // Allow Inputs
                conn.setDoInput(true);
                // Allow Outputs
                conn.setDoOutput(true);
                // Don't use a cached copy.
                conn.setUseCaches(false);
                // Use a post method.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                dos = new DataOutputStream( conn.getOutputStream() );
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"" + fileName + "\"" + lineEnd);
                dos.writeBytes(lineEnd);
                // Create a buffer of maximum size
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, 1024);
                buffer = new byte[bufferSize];
                // Llegeix i envia els bytes de la imatge.
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, 1024);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                // Acaba de llegir la imatge.
                fileInputStream.close();
                dos.flush();
                conn.getInputStream();
                // Tanca el streams
                dos.close();
            }catch (IOException ioe) {
                ioe.printStackTrace();
            }
            finally{
                if(conn!=null)
                conn.disconnect();
            }
        }
    }
}
