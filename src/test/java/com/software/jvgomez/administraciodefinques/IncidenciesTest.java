/*
 * Covers the incidence screens with Robolectric: the list, the form that reports an incidence with
 * an optional camera photo, the detail view, and closing an incidence with a cost. Helpers chain
 * the screens as a user would: Tasques, then Incidencies, then the detail or the add form.
 * pujaFoto posts a file straight to the server's upload script. jpeg builds small real images
 * whose sizes let tests recognise them after a round trip.
 */
package com.software.jvgomez.administraciodefinques;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class IncidenciesTest extends ProvaAmbServidor {
    /**
     * Kept as a field so that tests can later hand TancaIncidencia's result back to the detail
     * screen that opened it.
     */
    private DetallIncidencia detall;

    /**
     * Encodes an RGB image of the given size with the desktop ImageIO encoder. Tests check only
     * its width and height after decoding.
     */
    private static byte[] jpeg(int amplada, int alcada) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(amplada, alcada, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Today's date in the yyyy-MM-dd form the database rows are compared in; saved incidences and
     * expenses are expected to carry the current date.
     */
    private static String avui() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Incidencies, obert des de Tasques. */
    private Incidencies incidencies(String login, String clau) throws Exception {
        Tasques tasques = entra("Alfa", login, clau);
        clica(tasques, R.id.btnIncidencies);
        return obre(tasques, Incidencies.class);
    }

    /**
     * Opens the list as the given user and clicks row 0, the newest incidence.
     */
    private DetallIncidencia detall(String login, String clau) throws Exception {
        Incidencies incidencies = incidencies(login, clau);
        shadowOf(incidencies.getListView()).performItemClick(0);
        return obre(incidencies, DetallIncidencia.class);
    }

    /**
     * Opens the add form as anna and types the title and a fixed description. Type, urgency and
     * photo keep their defaults unless the caller changes them.
     */
    private AfegirIncidencia afegir(String titol) throws Exception {
        Incidencies incidencies = incidencies("anna", "secret");
        clica(incidencies, R.id.fab);
        AfegirIncidencia afegir = obre(incidencies, AfegirIncidencia.class);
        escriu(afegir, R.id.valTitol, titol);
        escriu(afegir, R.id.valDescripcio, "Al terrat");
        return afegir;
    }

    @Test
    public void incidenciesLlistaTotesLesDeLaFincaIObreElDetall() throws Exception {
        finca("Alfa", "anna", "secret");
        for (int dia = 1; dia <= 4; dia++) {
            incidencia("Incidència " + dia, "2026-10-0" + dia, "0", "");
        }

        Incidencies incidencies = incidencies("anna", "secret");
        // All four incidences are listed, newest first, unlike the three-row list in Tasques.
        assertEquals(4, incidencies.getListAdapter().getCount());
        assertEquals("Incidència 4 | Avaria | 2026-10-04", fila(incidencies, 0));
        assertEquals("Incidència 1 | Avaria | 2026-10-01", fila(incidencies, 3));
        // This urgent incidence with a photo is created after the list loaded. It appears only
        // after a refresh with fab1 and, being the newest, takes row 0.
        incidencia("Ascensor", "2026-10-09", "1", "1-1-foto.jpg");
        actualitzaSenseCanviarLaFila(incidencies, R.id.fab1, 0);
        assertEquals(5, incidencies.getListAdapter().getCount());

        shadowOf(incidencies.getListView()).performItemClick(0);
        Intent intent = seguent(incidencies, DetallIncidencia.class);
        assertEquals("Ascensor", intent.getStringExtra("titol"));
        assertEquals("Descripció de Ascensor", intent.getStringExtra("descripcio"));
        assertEquals("Avaria", intent.getStringExtra("tipus"));
        assertEquals(1, intent.getIntExtra("urgent", 0));
        assertEquals("1-1-foto.jpg", intent.getStringExtra("foto"));
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        // Its id is 5 because it was the fifth incidence stored.
        assertEquals(5, intent.getIntExtra("idEsdeveniment", 0));
    }

    @Test
    public void afegirIncidenciaDesaLaIncidenciaIPujaLaFoto() throws Exception {
        finca("Alfa", "anna", "secret");
        AfegirIncidencia afegir = afegir("Fuita d'aigua");
        ((Spinner) afegir.findViewById(R.id.valSpinner)).setSelection(2);
        ((CheckBox) afegir.findViewById(R.id.chkUrgent)).setChecked(true);

        // Type position 2 and urgency were set above. The photo button starts a camera intent; the
        // test writes the JPEG into the intent's EXTRA_OUTPUT file itself, then delivers
        // RESULT_OK.
        clica(afegir, R.id.btnFoto);
        Intent camera = shadowOf(afegir).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File fitxer = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] foto = jpeg(6, 4);
        Files.write(fitxer.toPath(), foto);
        shadowOf(afegir).receiveResult(camera, Activity.RESULT_OK, null);
        acaba();
        // A width of 6 shows the preview was decoded from that very file.
        assertEquals(6, ((BitmapDrawable) ((ImageView) afegir.findViewById(R.id.imgFoto)).getDrawable()).getBitmap().getWidth());

        clica(afegir, R.id.btnAcceptar);
        assertTrue(afegir.isFinishing());
        assertEquals("Incidència notificada correctament", ShadowToast.getTextOfLatestToast());
        assertEquals("[{titol=Fuita d'aigua, descripcio=Al terrat, data=" + avui() + ", tipus=Obres, usuari=1, finca=1, urgent=1, foto="
                + fitxer.getName() + "}]",
                servidor.consulta("SELECT titol, descripcio, data, tipus, usuari, finca, urgent, foto FROM esdeveniment").toString());
        // The saved row has today's date, user 1, type Obres and urgent 1, and names the photo by
        // the file's own name. The server must serve the uploaded bytes unchanged from its images
        // folder.
        assertArrayEquals(foto, new URL(servidor.adreca() + "/images/gestora/" + fitxer.getName()).openStream().readAllBytes());
    }

    @Test
    public void afegirIncidenciaSenseFotoTancaIAmbTitolBuitNoEnviaRes() throws Exception {
        finca("Alfa", "anna", "secret");
        // A title of only a space is refused and nothing reaches the database.
        AfegirIncidencia afegir = afegir(" ");
        clica(afegir, R.id.btnAcceptar);
        assertEquals("Encara hi ha informació per omplir", ShadowToast.getTextOfLatestToast());
        assertFalse(afegir.isFinishing());
        assertEquals(0, servidor.consulta("SELECT * FROM esdeveniment").size());

        escriu(afegir, R.id.valTitol, "Porta");
        clica(afegir, R.id.btnAcceptar);
        assertTrue(afegir.isFinishing());
        // Without a photo the row stores an empty foto, the type defaults to Avaria and urgent to
        // 0.
        assertEquals("[{titol=Porta, tipus=Avaria, urgent=0, foto=}]",
                servidor.consulta("SELECT titol, tipus, urgent, foto FROM esdeveniment").toString());
    }

    /**
     * Builds the multipart body by hand with the fixed boundary *****, encoding the headers in
     * ISO-8859-1 so each character is one byte. The filename carries a device-style path, yet the
     * detail test then finds the image under nom alone.
     */
    private void pujaFoto(String nom, byte[] dades) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servidor.adreca() + "/codePHP/gestora/uploadFoto.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--*****\r\nContent-Disposition: form-data; name=\"uploadedFile\";filename=\"/sdcard/Pictures/" + nom
                    + "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(dades);
            out.write("\r\n--*****--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Status 200 only confirms the upload request was accepted; the detail test checks the
        // stored image.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void detallIncidenciaMostraLaIncidenciaISaFotoIDeixaTancarLa() throws Exception {
        finca("Alfa", "anna", "secret");
        pujaFoto("1-1-foto.jpg", jpeg(7, 5));
        incidencia("Ascensor", "2026-10-09", "1", "1-1-foto.jpg");

        detall = detall("anna", "secret");
        assertEquals("Ascensor", text(detall, R.id.valTitol));
        assertEquals("Avaria", text(detall, R.id.valTipus));
        assertEquals("Descripció de Ascensor", text(detall, R.id.valDescripcio));
        // The description is read-only: it has no key listener.
        assertNull(((EditText) detall.findViewById(R.id.valDescripcio)).getKeyListener());
        assertTrue(((CheckBox) detall.findViewById(R.id.chkUrgent)).isChecked());
        // The 7 by 5 bitmap confirms the detail fetched the photo uploaded above.
        Bitmap foto = ((BitmapDrawable) ((ImageView) detall.findViewById(R.id.imgFoto)).getDrawable()).getBitmap();
        assertEquals(7, foto.getWidth());
        assertEquals(5, foto.getHeight());

        clica(detall, R.id.btnTancarIncidencia);
        // Closing passes the finca, the event id and its title on to TancaIncidencia.
        Intent intent = seguent(detall, TancaIncidencia.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals(1, intent.getIntExtra("idEsdeveniment", 0));
        assertEquals("Ascensor", intent.getExtras().getString("titEsdeveniment"));
    }

    @Test
    public void detallIncidenciaNoDeixaTancarAUnVei() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");
        incidencia("Ascensor", "2026-10-09", "0", "");

        // A neighbour can open the detail, where the non-urgent incidence leaves the box
        // unchecked, but cannot close it.
        detall = detall("pere", "p");
        assertFalse(((CheckBox) detall.findViewById(R.id.chkUrgent)).isChecked());
        clica(detall, R.id.btnTancarIncidencia);
        assertEquals("Únicament l'usuari administrador pot tancar la incidència.\n· Prem enrrere per tornar a les incidències",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detall).peekNextStartedActivity());
    }

    /** TancaIncidencia d'una incidència, obert per l'administradora des del detall. */
    private TancaIncidencia tanca() throws Exception {
        // A single non-urgent incidence seeded for anna, so the detail opened shows event 1.
        finca("Alfa", "anna", "secret");
        incidencia("Ascensor", "2026-10-09", "0", "");
        detall = detall("anna", "secret");
        clica(detall, R.id.btnTancarIncidencia);
        return obre(detall, TancaIncidencia.class);
    }

    @Test
    public void tancaIncidenciaLaTreuIApuntaElCostComADespesa() throws Exception {
        TancaIncidencia tanca = tanca();

        escriu(tanca, R.id.edtCost, "120");
        clica(tanca, R.id.btnTancarIncidencia);
        assertEquals("Incidència processada correctament", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(tanca).getResultCode());
        assertTrue(tanca.isFinishing());
        // Closing with cost 120 deletes the event and records an expense with today's date, the
        // cost stored as 120.00.
        assertEquals(0, servidor.consulta("SELECT * FROM esdeveniment").size());
        assertEquals("[{finca=1, titol=Ascensor, cost=120.00, data=" + avui() + "}]",
                servidor.consulta("SELECT finca, titol, cost, data FROM despesa").toString());
        // Passing the OK result to the detail closes the detail too.
        tornaResultat(tanca, detall);
        assertTrue(detall.isFinishing());
    }

    @Test
    public void tancaIncidenciaAmbUnErrorDelServidorNoEsDonaPerFeta() throws Exception {
        TancaIncidencia tanca = tanca();

        // After a 500 reply the screen stays open and sets no result.
        servidorQueRespon(500, "");
        escriu(tanca, R.id.edtCost, "120");
        clica(tanca, R.id.btnTancarIncidencia);
        assertEquals("Error al processar la incidència, intenta-ho més tard", ShadowToast.getTextOfLatestToast());
        assertFalse(tanca.isFinishing());
        assertNull(shadowOf(tanca).getResultIntent());
    }

    @Test
    public void tancaIncidenciaSenseCostNoEnviaRes() throws Exception {
        TancaIncidencia tanca = tanca();

        // With no cost typed, the close is refused and the event remains.
        clica(tanca, R.id.btnTancarIncidencia);
        assertEquals("S'ha d'indicar una quantitat.\nZero per anul·lar la incidència.", ShadowToast.getTextOfLatestToast());
        assertFalse(tanca.isFinishing());
        assertEquals(1, servidor.consulta("SELECT * FROM esdeveniment").size());
    }
}
