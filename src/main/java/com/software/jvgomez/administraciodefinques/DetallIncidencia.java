/*
 * Shows an incident's details, passed in the intent extras, as read-only fields, and loads its
 * photo from the server in the background when a file name is given. The close button opens
 * TancaIncidencia only for a user whose getSou value is above zero. When that screen returns
 * RESULT_OK under request code 1236, this screen finishes too.
 */
package com.software.jvgomez.administraciodefinques;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DetallIncidencia extends AppCompatActivity {

    private TextView titol, tipus;
    private EditText descripcio;
    private CheckBox urgent;
    private ImageView foto;

    private Button btnTancarIncidencia;

    private String urlFoto;
    private String laFoto;
    private int idFinca;
    private int idEsdeveniment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detall_incidencia);

        titol = findViewById(R.id.valTitol);
        descripcio = findViewById(R.id.valDescripcio);
        tipus = findViewById(R.id.valTipus);
        urgent = findViewById(R.id.chkUrgent);
        foto = findViewById(R.id.imgFoto);

        Bundle extras = getIntent().getExtras();
        titol.setText(extras.getString("titol"));
        descripcio.setText(extras.getString("descripcio"));
        tipus.setText(extras.getString("tipus"));

        // Only the integer 1 checks the box; any other value, including a missing extra read as 0,
        // leaves it unchecked.
        if (extras.getInt("urgent") == 1)
            urgent.setChecked(true);
        else
            urgent.setChecked(false);

        laFoto = extras.getString("foto");

        idFinca = extras.getInt("idFinca");
        idEsdeveniment = extras.getInt("idEsdeveniment");

        // Removing the key listener stops the description from being edited while it is still
        // shown in an EditText.
        descripcio.setKeyListener(null);

        btnTancarIncidencia = findViewById(R.id.btnTancarIncidencia);
        btnTancarIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (esUsuariAdministrador()) {
                    mostrarTancaIncidencia();
                } else {
                    Toast.makeText(DetallIncidencia.this, "Únicament l'usuari administrador pot tancar" +
                            " la incidència" + ".\n" + "· Prem enrrere per tornar a les incidències",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // An empty file name skips the download and leaves the ImageView as laid out.
        if (!laFoto.isEmpty()){
            urlFoto = TriaFinca.getServidor() + "/images/gestora/" + laFoto;
            RecuperaFoto recuperaFoto = new RecuperaFoto();
            recuperaFoto.execute(urlFoto);
        }
    }

    /**
     * Runs on the RecuperaFoto worker thread; it returns null if the URL is malformed, the
     * connection fails or the stream cannot be decoded as an image.
     */
    private Bitmap recuperaFoto(String urlFoto){
        Bitmap imatge = null;

        try {
            URL urlImatge = new URL(urlFoto);
            HttpURLConnection conn = (HttpURLConnection) urlImatge.openConnection();
            conn.connect();
            imatge = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imatge;
    }

    private void mostrarTancaIncidencia() {
        Intent i = new Intent(this, TancaIncidencia.class);
        i.putExtra("idFinca", idFinca);
        i.putExtra("idEsdeveniment", idEsdeveniment);
        i.putExtra("titEsdeveniment", titol.getText());
        // The code 1236 is matched in onActivityResult so that this result can be told apart from
        // others.
        startActivityForResult(i, 1236);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled close, keeps this screen open.
        if (requestCode == 1236) {
            if (resultCode == Activity.RESULT_OK)
                finish();
        }
    }

    /**
     * Reads the user held by TriaFinca; only a getSou value above zero counts as administrator.
     */
    public boolean esUsuariAdministrador() {
        Usuari usuari = TriaFinca.getUsuari();
        return usuari.getSou() > 0;
    }

    private class RecuperaFoto extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            return recuperaFoto(strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            // A null bitmap from a failed download clears the image.
            foto.setImageBitmap(bm);
        }
    }
}
