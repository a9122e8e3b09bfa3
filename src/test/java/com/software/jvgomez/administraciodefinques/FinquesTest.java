/*
 * Exercises the app's entry flow with Robolectric. It covers the splash screen, the finca list,
 * registering a finca with its administrator, logging in, and the Tasques menu for an
 * administrator and for a neighbour. Tests seed the server with inherited helpers, drive the
 * screens by clicking and typing, and check toasts, started intents, the user returned by
 * TriaFinca.getUsuari and rows queried from the database. The inherited tria field holds the finca
 * list that logging in goes through.
 */
package com.software.jvgomez.administraciodefinques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FinquesTest extends ProvaAmbServidor {
    /**
     * Paired in order with the values given to altaDeFinca: name, address, town, postcode,
     * administrator name, login, password and salary.
     */
    private static final int[] CAMPS_FINCA = {R.id.edtNom, R.id.edtDireccio, R.id.edtPoblacio, R.id.edtCodiPostal,
        R.id.edtNomUsuari, R.id.edtUsuari, R.id.edtClau, R.id.edtSou};

    @Test
    public void presentacioAnimaElLogoIAls4SegonsObreTriaFinca() throws Exception {
        long inici = System.currentTimeMillis();
        // Only create has run at this point. That lets the logo animation (3000 ms) be checked
        // before the screen is shown and before any next activity starts.
        ActivityController<Presentacio> c = Robolectric.buildActivity(Presentacio.class).create();
        Presentacio p = c.get();
        assertNull(shadowOf(p).peekNextStartedActivity());
        assertEquals(3000, ((ImageView) p.findViewById(R.id.imageLogo)).getAnimation().getDuration());
        c.start().resume().visible();
        // Real time passes here. Every 50 ms the main looper is idled so that posted work can run.
        // The loop gives up after 15 s, so a splash screen that never finishes fails the
        // assertions below instead of hanging.
        while (!p.isFinishing() && System.currentTimeMillis() - inici < 15000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(System.currentTimeMillis() - inici >= 4000);
        assertTrue(p.isFinishing());
        seguent(p, TriaFinca.class);
    }

    @Test
    public void triaFincaLlistaLesFinquesPerNomIActualitza() throws Exception {
        TriaFinca tria = Robolectric.buildActivity(TriaFinca.class).setup().get();
        acaba();
        // Before the list is reloaded, with no finca stored, the list has no adapter at all rather
        // than an empty one.
        assertNull(tria.getListAdapter());

        finca("Zeta", "zoe", "z");
        finca("Alfa", "anna", "a");
        // fab1 reloads the list sorted by name, so Alfa comes before Zeta even though Zeta was
        // created first.
        clica(tria, R.id.fab1);
        assertEquals(2, tria.getListAdapter().getCount());
        assertEquals("Alfa | Carrer Major, 1 | Reus | 43201", fila(tria, 0));
        assertEquals("Zeta | Carrer Major, 1 | Reus | 43201", fila(tria, 1));

        finca("Beta", "bernat", "b");
        // After another reload, Beta takes row 1, between Alfa and Zeta.
        actualitzaSenseCanviarLaFila(tria, R.id.fab1, 1);
        assertEquals("Beta | Carrer Major, 1 | Reus | 43201", fila(tria, 1));
    }

    /**
     * Opens AltaDeFinca from the floating button of a fresh finca list, fills CAMPS_FINCA with
     * valors in order and accepts.
     */
    private AltaDeFinca altaDeFinca(String... valors) throws Exception {
        TriaFinca tria = Robolectric.buildActivity(TriaFinca.class).setup().get();
        acaba();
        clica(tria, R.id.fab);
        AltaDeFinca alta = obre(tria, AltaDeFinca.class);
        ompleIAccepta(alta, CAMPS_FINCA, valors);
        return alta;
    }

    @Test
    public void altaDeFincaDesaLaFincaIElSeuAdministrador() throws Exception {
        AltaDeFinca alta = altaDeFinca("Alfa", "Rambla Nova, 5", "Tarragona", "43001", "Anna Puig", "anna", "secret", "1500");

        assertEquals("Finca insertada amb èxit", ShadowToast.getTextOfLatestToast());
        assertEquals("[{denominacio=Alfa, adresa=Rambla Nova, 5, poblacio=Tarragona, codiPostal=43001}]",
                servidor.consulta("SELECT denominacio, adresa, poblacio, codiPostal FROM finca").toString());
        // The administrator row is linked to finca 1, and the salary typed as 1500 is stored as
        // 1500.00.
        assertEquals("[{nom=Anna Puig, finca=1, login=anna, clau=secret, sou=1500.00}]",
                servidor.consulta("SELECT nom, finca, login, clau, sou FROM usuari").toString());
        assertBuits(alta, CAMPS_FINCA);
    }

    @Test
    public void altaDeFincaRebutjaCampsBuitsSouZeroINomRepetit() throws Exception {
        finca("Alfa", "anna", "a");

        // A town holding only a space counts as missing.
        altaDeFinca("Beta", "Rambla Nova, 5", " ", "43001", "Bernat", "bernat", "b", "1500");
        assertEquals("Hi ha informació per omplir", ShadowToast.getTextOfLatestToast());
        // A salary of 0 gets the same missing-data warning as an empty field.
        altaDeFinca("Beta", "Rambla Nova, 5", "Tarragona", "43001", "Bernat", "bernat", "b", "0");
        assertEquals("Hi ha informació per omplir", ShadowToast.getTextOfLatestToast());
        // Lowercase "alfa" is still rejected as a duplicate of Alfa, so the name check ignores
        // case.
        altaDeFinca("alfa", "Rambla Nova, 5", "Tarragona", "43001", "Bernat", "bernat", "b", "1500");
        assertEquals("La finca ja estava donada d'alta", ShadowToast.getTextOfLatestToast());

        assertEquals(1, servidor.consulta("SELECT * FROM finca").size());
    }

    @Test
    public void altaDeFincaAmbUnErrorDelServidorNoEsDonaPerFeta() throws Exception {
        // The 500 reply is set before the screen opens, so the insert fails and the typed name
        // stays in the form.
        servidorQueRespon(500, "");
        AltaDeFinca alta = altaDeFinca("Alfa", "Rambla Nova, 5", "Tarragona", "43001", "Anna Puig", "anna", "secret", "1500");
        assertEquals("Finca no insertada amb èxit", ShadowToast.getTextOfLatestToast());
        assertEquals("Alfa", text(alta, R.id.edtNom));
    }

    @Test
    public void identificaUsuariAmbLaClauBonaObreTasques() throws Exception {
        finca("Alfa", "anna", "secret");

        IdentificaUsuari identifica = identifica("Alfa", "anna", "secret");
        assertEquals(Activity.RESULT_OK, shadowOf(identifica).getResultCode());
        assertTrue(identifica.isFinishing());
        // A successful login leaves the user available through the static TriaFinca.getUsuari. The
        // name Admin anna and salary 1200 are those of the administrator seeded by the finca
        // helper.
        Usuari usuari = TriaFinca.getUsuari();
        assertEquals("anna", usuari.getLogin());
        assertEquals("Admin anna", usuari.getNom());
        assertEquals(1, usuari.getFinca());
        assertEquals(1200f, usuari.getSou(), 0f);

        // Passing the OK result back to the list makes it start Tasques.
        tornaResultat(identifica, tria);
        seguent(tria, Tasques.class);
    }

    @Test
    public void identificaUsuariRebutjaClauDolentaUsuariDAltraFincaICampsBuits() throws Exception {
        finca("Alfa", "anna", "secret");
        finca("Beta", "bernat", "b");

        // A wrong password and a user from another finca get the same toast, and the login screen
        // closes with RESULT_CANCELED.
        for (String[] prova : new String[][]{{"anna", "dolenta"}, {"bernat", "b"}}) {
            IdentificaUsuari identifica = identifica("Alfa", prova[0], prova[1]);
            assertEquals("L'usuari i/o la clau no són correctes: ", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(identifica).getResultCode());
            assertTrue(identifica.isFinishing());
        }

        // A password of only a space keeps the login screen open with the missing-data warning.
        IdentificaUsuari identifica = identifica("Alfa", "anna", " ");
        assertEquals("Encara hi ha informació per omplir", ShadowToast.getTextOfLatestToast());
        assertFalse(identifica.isFinishing());
    }

    /** IdentificaUsuari, obert des de la llista, amb un servidor que respon aquest codi i aquest text. */
    private IdentificaUsuari identificaAmbResposta(int codi, String cos) throws Exception {
        shadowOf(tria.getListView()).performItemClick(0);
        IdentificaUsuari identifica = obre(tria, IdentificaUsuari.class);
        servidorQueRespon(codi, cos);
        // Login pere does not exist in this test's data, so the outcome depends only on the canned
        // reply.
        ompleIAccepta(identifica, new int[]{R.id.edtUsuari, R.id.edtClau}, "pere", "p");
        return identifica;
    }

    @Test
    public void identificaUsuariNoEntraAmbUnaPaginaDErrorIEntraAmbElSouBuit() throws Exception {
        finca("Alfa", "anna", "secret");
        // Assigned here because identificaAmbResposta clicks row 0 of this list.
        tria = Robolectric.buildActivity(TriaFinca.class).setup().get();
        acaba();

        // An HTML error page with status 500 is reported as a failed login rather than crashing
        // the screen.
        IdentificaUsuari identifica = identificaAmbResposta(500, "<b>Fatal error</b>: Too many connections");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(identifica).getResultCode());
        assertEquals("L'usuari i/o la clau no són correctes: ", ShadowToast.getTextOfLatestToast());

        // A 200 reply listing a user whose sou is null logs in, with the salary read as 0.
        identifica = identificaAmbResposta(200, "{\"usuaris\":[{\"idUsuari\":2,\"finca\":1,\"login\":\"pere\",\"sou\":null}]}");
        assertEquals(Activity.RESULT_OK, shadowOf(identifica).getResultCode());
        assertEquals("pere", TriaFinca.getUsuari().getLogin());
        assertEquals(0f, TriaFinca.getUsuari().getSou(), 0f);
    }

    @Test
    public void tasquesMostraLesTresIncidenciesMesNovesIObreCadaPantalla() throws Exception {
        finca("Alfa", "anna", "secret");
        // Four incidences on consecutive days. Tasques shows only the three newest, newest first,
        // so incidence 4 is row 0 and incidence 2 is row 2.
        for (int dia = 1; dia <= 4; dia++) {
            incidencia("Incidència " + dia, "2026-11-0" + dia, "0", "");
        }

        Tasques tasques = entra("Alfa", "anna", "secret");
        assertEquals(3, tasques.getListAdapter().getCount());
        assertEquals("Incidència 4 | Avaria | 2026-11-04", fila(tasques, 0));
        assertEquals("Incidència 2 | Avaria | 2026-11-02", fila(tasques, 2));
        // A newer incidence moves to row 0 once the list is refreshed with fab.
        incidencia("Incidència 5", "2026-11-05", "0", "");
        actualitzaSenseCanviarLaFila(tasques, R.id.fab, 0);
        assertEquals("Incidència 5 | Avaria | 2026-11-05", fila(tasques, 0));

        // Each menu button passes the finca id. Anna is user 1, and CanviDeClau receives her login
        // as nomUsuari.
        clica(tasques, R.id.btnIncidencies);
        Intent intent = seguent(tasques, Incidencies.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals(1, intent.getIntExtra("idUsuari", 0));
        clica(tasques, R.id.btnComptes);
        assertEquals(1, seguent(tasques, ComptesFinca.class).getIntExtra("idFinca", 0));
        clica(tasques, R.id.btnCanviDeClau);
        intent = seguent(tasques, CanviDeClau.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals("anna", intent.getStringExtra("nomUsuari"));
        clica(tasques, R.id.btnAltaDUsuari);
        assertEquals(1, seguent(tasques, AltaUsuari.class).getIntExtra("idFinca", 0));
        clica(tasques, R.id.btnGestioDeQuotes);
        assertEquals(1, seguent(tasques, GestioQuotes.class).getIntExtra("idFinca", 0));
    }

    @Test
    public void tasquesDUnVeiNoDonaAltesNiGestionaQuotesIObreElsSeusComptes() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");

        Tasques tasques = entra("Alfa", "pere", "p");
        // For a neighbour the administrator-only buttons only show a toast and start nothing.
        clica(tasques, R.id.btnAltaDUsuari);
        assertEquals("Únicament l'usuari administrador pot afegir usuaris.", ShadowToast.getTextOfLatestToast());
        clica(tasques, R.id.btnGestioDeQuotes);
        assertEquals("Únicament l'usuari administrador pot gestionar les quotes d'usuari.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tasques).peekNextStartedActivity());

        // Comptes leads a neighbour to the personal ComptesUsuari instead of ComptesFinca,
        // carrying pere's id 2.
        clica(tasques, R.id.btnComptes);
        Intent intent = seguent(tasques, ComptesUsuari.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals(2, intent.getIntExtra("idUsuari", 0));
    }
}
