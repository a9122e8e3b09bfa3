package com.software.jvgomez.administraciodefinques;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servidor.ServidorGestora;

/** Cada test amb el stand-in del backend buit en un port lliure, i l'aplicació apuntant-hi. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaAmbServidor {
    private static final ExecutorService FONS = Executors.newSingleThreadExecutor();
    protected ServidorGestora servidor;

    @Before
    public void arrencaServidor() throws Exception {
        servidor = ServidorGestora.arrenca(0);
        System.setProperty("servidor", servidor.adreca());
        ShadowPausedAsyncTask.overrideExecutor(FONS);
    }

    @After
    public void aturaServidor() throws Exception {
        acaba();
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
        return llegeix(c.getInputStream());
    }

    protected static String llegeix(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
