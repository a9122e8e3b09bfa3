package com.software.jvgomez.administraciodefinques;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import servidor.ServidorGestora;

/** Cada test amb el stand-in del backend buit en un port lliure, i l'aplicació apuntant-hi. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaAmbServidor {
    private static final ExecutorService FONS = Executors.newSingleThreadExecutor();
    protected ServidorGestora servidor;
    protected TriaFinca tria;
    private HttpServer altre;
    private int codi;
    private String cos;

    @Before
    public void arrencaServidor() throws Exception {
        servidor = ServidorGestora.arrenca(0);
        System.setProperty("servidor", servidor.adreca());
        ShadowPausedAsyncTask.overrideExecutor(FONS);
    }

    @After
    public void aturaServidor() throws Exception {
        acaba();
        if (altre != null) {
            altre.stop(0);
        }
        servidor.atura();
        System.clearProperty("servidor");
    }

    /** Deixa acabar les AsyncTask (en un altre fil) i el que fiquen al fil principal. */
    protected static void acaba() throws Exception {
        for (int i = 0; i < 3; i++) {
            FONS.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prem actualitzar i, quan la llista ja s'ha carregat però encara no es mostra, la fila que es veu no ha canviat. */
    protected static void actualitzaSenseCanviarLaFila(ListActivity a, int boto, int posicio) throws Exception {
        String abans = fila(a, posicio);
        a.findViewById(boto).performClick();
        FONS.submit(() -> { }).get();
        assertEquals(abans, fila(a, posicio));
        acaba();
    }

    /** Des d'ara l'aplicació parla amb un altre servidor, que respon cada script amb aquest codi i aquest text. */
    protected void servidorQueRespon(int codi, String cos) throws Exception {
        this.codi = codi;
        this.cos = cos;
        if (altre == null) {
            altre = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            altre.createContext("/", ex -> {
                byte[] dades = this.cos.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(this.codi, dades.length == 0 ? -1 : dades.length);
                ex.getResponseBody().write(dades);
                ex.close();
            });
            altre.start();
        }
        System.setProperty("servidor", "http://127.0.0.1:" + altre.getAddress().getPort());
    }

    /** Envia un formulari al stand-in, com ho fa l'aplicació, i en torna la resposta. */
    protected String envia(String script, String... campsIValors) throws Exception {
        StringBuilder cos = new StringBuilder();
        for (int i = 0; i < campsIValors.length; i += 2) {
            cos.append(i > 0 ? "&" : "").append(campsIValors[i]).append('=')
                    .append(URLEncoder.encode(campsIValors[i + 1], "ISO-8859-1"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(servidor.adreca() + "/codePHP/gestora/" + script + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(cos.toString().getBytes(StandardCharsets.ISO_8859_1));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Una finca amb el seu administrador, com la dona d'alta AltaDeFinca. */
    protected void finca(String nom, String admin, String clau) throws Exception {
        envia("insertFinca", "nomFinca", nom, "dirFinca", "Carrer Major, 1", "pobFinca", "Reus", "codFinca", "43201",
                "nomAdmin", "Admin " + admin, "usuAdmin", admin, "pasAdmin", clau, "souAdmin", "1200");
    }

    protected void vei(int idFinca, String login, String clau) throws Exception {
        envia("insertUsuari", "nomUsuari", "Veí " + login, "porta", "2", "pis", "3", "telefon", "600111222", "correu",
                login + "@exemple.cat", "idFinca", String.valueOf(idFinca), "login", login, "password", clau, "ctaCte", "ES00");
    }

    protected void incidencia(String titol, String data, String urgent, String foto) throws Exception {
        envia("insertIncidencia", "valTitol", titol, "valDescripcio", "Descripció de " + titol, "valData", data,
                "valTipus", "Avaria", "idFinca", "1", "idUsuari", "1", "valUrgent", urgent, "valFoto", foto);
    }

    /** TriaFinca, la fila de la finca i IdentificaUsuari amb aquest usuari i clau. */
    protected IdentificaUsuari identifica(String nomFinca, String login, String clau) throws Exception {
        tria = Robolectric.buildActivity(TriaFinca.class).setup().get();
        acaba();
        ListView llista = tria.getListView();
        for (int i = 0; i < llista.getCount(); i++) {
            if (((Finca) llista.getItemAtPosition(i)).getDenominacio().equals(nomFinca)) {
                shadowOf(llista).performItemClick(i);
            }
        }
        IdentificaUsuari identifica = obre(tria, IdentificaUsuari.class);
        escriu(identifica, R.id.edtUsuari, login);
        escriu(identifica, R.id.edtClau, clau);
        clica(identifica, R.id.btnAcceptar);
        return identifica;
    }

    /** Entra a la finca i torna la pantalla Tasques que obre TriaFinca. */
    protected Tasques entra(String nomFinca, String login, String clau) throws Exception {
        IdentificaUsuari identifica = identifica(nomFinca, login, clau);
        tornaResultat(identifica, tria);
        return obre(tria, Tasques.class);
    }

    /** Obre l'activitat que l'altra acaba de demanar, amb el seu intent. */
    protected static <T extends Activity> T obre(Activity des, Class<T> classe) throws Exception {
        T activitat = Robolectric.buildActivity(classe, seguent(des, classe)).setup().get();
        acaba();
        return activitat;
    }

    /** L'intent de la pantalla que l'altra acaba d'obrir, que ha de ser d'aquesta classe. */
    protected static Intent seguent(Activity des, Class<? extends Activity> classe) {
        Intent intent = shadowOf(des).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void tornaResultat(Activity filla, Activity pare) throws Exception {
        shadowOf(pare).receiveResult(filla.getIntent(), shadowOf(filla).getResultCode(), shadowOf(filla).getResultIntent());
        acaba();
    }

    protected static void escriu(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Omple els camps del formulari, per ordre, i prem Acceptar. */
    protected static void ompleIAccepta(Activity a, int[] camps, String... valors) throws Exception {
        for (int i = 0; i < camps.length; i++) {
            escriu(a, camps[i], valors[i]);
        }
        clica(a, R.id.btnAcceptar);
    }

    protected static void assertBuits(Activity a, int[] camps) {
        for (int camp : camps) {
            assertEquals("", text(a, camp));
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void clica(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        acaba();
    }

    /** Els textos d'una fila de la llista, separats per " | ". */
    protected static String fila(ListActivity a, int posicio) {
        StringBuilder sb = new StringBuilder();
        ViewGroup vista = (ViewGroup) a.getListAdapter().getView(posicio, null, a.getListView());
        for (int i = 0; i < vista.getChildCount(); i++) {
            View v = vista.getChildAt(i);
            sb.append(i > 0 ? " | " : "").append(((TextView) v).getText());
        }
        return sb.toString();
    }
}
