/*
 * Drives the accounts, password-change, user sign-up and monthly-fee screens with Robolectric
 * against the server inherited from ProvaAmbServidor. Each test seeds data with the inherited
 * helpers and opens the screen under test from Tasques, as a logged-in user would. It then checks
 * toasts, result codes, started intents and SQL query results on servidor. Error paths swap the
 * server's reply with servidorQueRespon. A few tests build an activity directly from a hand-made
 * Intent and call acaba before reading its views.
 */
package com.software.jvgomez.administraciodefinques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ComptesIQuotesTest extends ProvaAmbServidor {
    /**
     * The calendar year, read once when the class loads. It is used both to seed fees and to build
     * expected strings, so the expectations follow the year in which the tests run.
     */
    private static final int ANY = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Paired position by position with the values given to altaUsuari. The stored row in
     * altaUsuariDesaElVeiALaFinca shows the pairing: the second value "1a" lands in porta and the
     * third, "2n", in planta.
     */
    private static final int[] CAMPS_USUARI = {R.id.edtNom, R.id.edtPorta, R.id.edtPis, R.id.edtTelefon, R.id.edtCorreu,
        R.id.edtUsuari, R.id.edtClau, R.id.edtDomiciliacio};

    /** Alfa amb l'administradora anna (1) i els veïns pere (2) i marta (3). */
    private void fincaAmbVeins() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");
        vei(1, "marta", "m");
    }

    private void quota(int mes) throws Exception {
        // Seeds a fee of 45 for month mes of the current year in finca 1 through the server,
        // without going through the AltaDeQuota screen.
        envia("insertQuotaUsuarisFinca", "idFinca", "1", "import", "45", "mes", String.valueOf(mes), "any", String.valueOf(ANY));
    }

    /** Una quota de 45 pagada per pere i una despesa de 80. */
    private void moviments() throws Exception {
        quota(1);
        envia("updateQuotaUsuari", "idFinca", "1", "idUsuari", "2", "mes", "1", "any", String.valueOf(ANY));
        // Must come before the deleteEsdeveniment call, which names this event by idEsdeveniment
        // 1, the id the first stored event receives.
        incidencia("Ascensor", "2026-10-09", "0", "");
        // Closing the event with cost 80 is what produces the expense. The accounts tests expect
        // 80 for the finca and a share of 40 for pere.
        envia("deleteEsdeveniment", "idFinca", "1", "idEsdeveniment", "1", "titEsdeveniment", "Ascensor",
                "costEsdeveniment", "80", "data", "2026-10-10");
    }

    /**
     * Logs in to finca Alfa with the given credentials and presses one Tasques button. It returns
     * the activity that button started, typed as classe.
     */
    private <T extends Activity> T desDeTasques(String login, String clau, int boto, Class<T> classe) throws Exception {
        Tasques tasques = entra("Alfa", login, clau);
        clica(tasques, boto);
        return obre(tasques, classe);
    }

    /**
     * Text colour of the balance view, used to tell a balance shown in Roig from one that is not.
     */
    private static int colorBalans(Activity a) {
        return ((TextView) a.findViewById(R.id.valBalans)).getCurrentTextColor();
    }

    @Test
    public void comptesFincaMostraQuotesPagadesDespesesIBalansEnRoig() throws Exception {
        fincaAmbVeins();
        moviments();

        ComptesFinca comptes = desDeTasques("anna", "secret", R.id.btnComptes, ComptesFinca.class);
        // Traced: income 45 (pere's paid fee) minus expenses 80 gives -35.0. Income and expenses
        // print as whole numbers, while the balance keeps one decimal place and is expected in the
        // Roig colour.
        assertEquals("45", text(comptes, R.id.valIngressos));
        assertEquals("80", text(comptes, R.id.valDespeses));
        assertEquals("-35.0", text(comptes, R.id.valBalans));
        assertEquals(comptes.getResources().getColor(R.color.Roig), colorBalans(comptes));
        clica(comptes, R.id.btnAcceptar);
        assertTrue(comptes.isFinishing());
    }

    @Test
    public void comptesUsuariMostraLesSevesQuotesISaPartDeLesDespeses() throws Exception {
        fincaAmbVeins();
        moviments();

        ComptesUsuari comptes = desDeTasques("pere", "p", R.id.btnComptes, ComptesUsuari.class);
        // Pere sees his own paid fee, 45, against his share of the expense, 40. His balance is 45
        // - 40 = 5.0, and being positive it must not be shown in Roig.
        assertEquals("45", text(comptes, R.id.valQuotes));
        assertEquals("40", text(comptes, R.id.valDespeses));
        assertEquals("5.0", text(comptes, R.id.valBalans));
        assertNotEquals(comptes.getResources().getColor(R.color.Roig), colorBalans(comptes));
        clica(comptes, R.id.btnAcceptar);
        assertTrue(comptes.isFinishing());
    }

    @Test
    public void comptesSenseMovimentsSonZero() throws Exception {
        fincaAmbVeins();

        ComptesFinca finca = desDeTasques("anna", "secret", R.id.btnComptes, ComptesFinca.class);
        ComptesUsuari vei = desDeTasques("pere", "p", R.id.btnComptes, ComptesUsuari.class);
        // With no fees and no expenses, both screens show 0, 0 and 0.0; the balance keeps its
        // decimal even at zero.
        assertEquals("0 0 0.0", text(finca, R.id.valIngressos) + " " + text(finca, R.id.valDespeses) + " " + text(finca, R.id.valBalans));
        assertEquals("0 0 0.0", text(vei, R.id.valQuotes) + " " + text(vei, R.id.valDespeses) + " " + text(vei, R.id.valBalans));

        // A reply whose totals are JSON null checks that ComptesUsuari shows null totals as zeros
        // rather than failing.
        servidorQueRespon(200, "{\"comptes\":[{\"ingressos\":null},{\"despeses\":null}]}");
        // Built directly with the same extras Tasques passes, idFinca and idUsuari, so the canned
        // reply is the one this screen receives.
        vei = Robolectric.buildActivity(ComptesUsuari.class, new Intent().putExtra("idFinca", 1).putExtra("idUsuari", 2)).setup().get();
        acaba();
        assertEquals("0 0 0.0", text(vei, R.id.valQuotes) + " " + text(vei, R.id.valDespeses) + " " + text(vei, R.id.valBalans));
    }

    @Test
    public void canviDeClauDesaLaNovaClauITancaTasques() throws Exception {
        fincaAmbVeins();
        Tasques tasques = entra("Alfa", "pere", "p");
        clica(tasques, R.id.btnCanviDeClau);
        CanviDeClau canvi = obre(tasques, CanviDeClau.class);
        // CanviDeClau shows the login it was opened for, taken from Tasques.
        assertEquals("pere", text(canvi, R.id.valUsuariActual));

        escriu(canvi, R.id.edtClau, "nova");
        clica(canvi, R.id.btnAcceptar);
        assertEquals("Clau d'usuari actualitzada correctament", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(canvi).getResultCode());
        assertTrue(shadowOf(canvi).getResultIntent().getBooleanExtra("canviDeClauOK", false));
        // Passing the OK result back to Tasques is what closes Tasques.
        tornaResultat(canvi, tasques);
        assertTrue(tasques.isFinishing());

        // Logging in again checks that the change reached the server: the old password is now
        // refused and the new one accepted.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(identifica("Alfa", "pere", "p")).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(identifica("Alfa", "pere", "nova")).getResultCode());
    }

    @Test
    public void canviDeClauAmbUnErrorDelServidorOBuidaNoCanviaRes() throws Exception {
        fincaAmbVeins();
        Tasques tasques = entra("Alfa", "pere", "p");
        clica(tasques, R.id.btnCanviDeClau);
        CanviDeClau canvi = obre(tasques, CanviDeClau.class);

        // After a 500 reply the screen must stay open with no result, so the user can try again.
        servidorQueRespon(500, "");
        escriu(canvi, R.id.edtClau, "nova");
        clica(canvi, R.id.btnAcceptar);
        assertEquals("La clau de l'usuari no s'ha pogut actualitzar.", ShadowToast.getTextOfLatestToast());
        assertFalse(canvi.isFinishing());
        assertNull(shadowOf(canvi).getResultIntent());

        // An empty password cancels the change. CanviDeClau finishes, but the result it hands back
        // leaves Tasques open, and the stored password is still p.
        escriu(canvi, R.id.edtClau, "");
        clica(canvi, R.id.btnAcceptar);
        assertEquals("La clau de l'usuari no es canviarà", ShadowToast.getTextOfLatestToast());
        assertTrue(canvi.isFinishing());
        tornaResultat(canvi, tasques);
        assertFalse(tasques.isFinishing());
        assertEquals("[{clau=p}]", servidor.consulta("SELECT clau FROM usuari WHERE login = 'pere'").toString());
    }

    /**
     * Opens AltaUsuari as administrator anna, fills CAMPS_USUARI with valors in order and presses
     * accept. It returns the screen so the caller can inspect it.
     */
    private AltaUsuari altaUsuari(String... valors) throws Exception {
        AltaUsuari alta = desDeTasques("anna", "secret", R.id.btnAltaDUsuari, AltaUsuari.class);
        ompleIAccepta(alta, CAMPS_USUARI, valors);
        return alta;
    }

    @Test
    public void altaUsuariDesaElVeiALaFinca() throws Exception {
        finca("Alfa", "anna", "secret");

        AltaUsuari alta = altaUsuari("Pere Vidal", "1a", "2n", "600123456", "pere@exemple.cat", "pere", "p", "ES11");
        assertEquals("Usuari afegit correctament", ShadowToast.getTextOfLatestToast());
        // Anna is user 1, so the first neighbour added gets idUsuari 2. The floor typed in edtPis
        // is stored as planta, and a new user starts with sou 0.00.
        assertEquals("[{nom=Pere Vidal, porta=1a, planta=2n, telefon=600123456, correu=pere@exemple.cat, finca=1, login=pere,"
                + " clau=p, ctaCte=ES11, sou=0.00}]", servidor.consulta("SELECT nom, porta, planta, telefon, correu, finca, login,"
                + " clau, ctaCte, sou FROM usuari WHERE idUsuari = 2").toString());
        // After a successful insert the form fields are expected to be empty again, ready for the
        // next neighbour.
        assertBuits(alta, CAMPS_USUARI);
    }

    @Test
    public void altaUsuariRebutjaCampsBuitsILoginRepetit() throws Exception {
        finca("Alfa", "anna", "secret");

        // A field holding only a space counts as empty.
        altaUsuari("Pere Vidal", "1a", " ", "600123456", "pere@exemple.cat", "pere", "p", "ES11");
        assertEquals("Encara hi ha informació per omplir", ShadowToast.getTextOfLatestToast());
        // Login anna clashes with the administrator. The expected toast is the duplicate-login one
        // even though phone, email and account are empty.
        altaUsuari("Pere Vidal", "1a", "2n", "", "", "anna", "p", "");
        assertEquals("l'identificador d'usuari ja existeix a la finca.", ShadowToast.getTextOfLatestToast());
        // Only anna's row remains, so neither rejected attempt inserted anything.
        assertEquals(1, servidor.consulta("SELECT * FROM usuari").size());
    }

    @Test
    public void altaUsuariAmbUnErrorDelServidorNoEsDonaPerFeta() throws Exception {
        finca("Alfa", "anna", "secret");
        AltaUsuari alta = desDeTasques("anna", "secret", R.id.btnAltaDUsuari, AltaUsuari.class);

        // After a server error the typed values stay in the form, so the user can resubmit.
        servidorQueRespon(500, "[]");
        ompleIAccepta(alta, CAMPS_USUARI, "Pere Vidal", "1a", "2n", "600123456", "pere@exemple.cat", "pere", "p", "ES11");
        assertEquals("No s'ha pogut inserir l'usuari en aquest moment, intenta-ho més tard.", ShadowToast.getTextOfLatestToast());
        assertEquals("Pere Vidal", text(alta, R.id.edtNom));
    }

    @Test
    public void gestioQuotesLlistaElsUsuarisIObreLesSevesPantalles() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");

        GestioQuotes gestio = desDeTasques("anna", "secret", R.id.btnGestioDeQuotes, GestioQuotes.class);
        // Each row joins login, name, floor and door. The administrator has an empty floor and
        // door; the neighbour seeded by vei has floor 3 and door 2.
        assertEquals("anna - Admin anna | Pis:  - Porta: ", fila(gestio, 0));
        assertEquals("pere - Veí pere | Pis: 3 - Porta: 2", fila(gestio, 1));
        clica(gestio, R.id.fab);
        assertEquals(1, seguent(gestio, AltaDeQuota.class).getIntExtra("idFinca", 0));
        // Row 1 is pere, since anna occupies row 0. Clicking it passes his id and display name on
        // to QuotesUsuari.
        shadowOf(gestio.getListView()).performItemClick(1);
        Intent intent = seguent(gestio, QuotesUsuari.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals(2, intent.getIntExtra("idUsuari", 0));
        assertEquals("Veí pere", intent.getStringExtra("nomUsuari"));
    }

    @Test
    public void gestioQuotesSenseUsuarisNoObreAltaDeQuota() throws Exception {
        // Nothing is seeded, so finca 9 has no users and the add-fee button must refuse to start
        // AltaDeQuota.
        GestioQuotes gestio = Robolectric.buildActivity(GestioQuotes.class,
                new Intent().putExtra("idFinca", 9)).setup().get();
        acaba();
        clica(gestio, R.id.fab);
        assertEquals("No hi ha usuaris als qui afegir quotes", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gestio).peekNextStartedActivity());
    }

    /**
     * Reaches AltaDeQuota the way the administrator does: Tasques, then GestioQuotes, then its
     * floating button.
     */
    private AltaDeQuota altaDeQuota() throws Exception {
        GestioQuotes gestio = desDeTasques("anna", "secret", R.id.btnGestioDeQuotes, GestioQuotes.class);
        clica(gestio, R.id.fab);
        return obre(gestio, AltaDeQuota.class);
    }

    /**
     * The month spinner's position is the month minus one, so position 0 is January.
     */
    private static Spinner mes(AltaDeQuota alta) {
        return (Spinner) alta.findViewById(R.id.valMes);
    }

    @Test
    public void altaDeQuotaAfegeixLaQuotaDelMesActualATotsElsUsuaris() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");

        AltaDeQuota alta = altaDeQuota();
        int mesActual = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // With no earlier fee, the form proposes the current month (at spinner position month -
        // 1), the current year and an empty amount.
        assertEquals(mesActual - 1, mes(alta).getSelectedItemPosition());
        assertEquals(String.valueOf(ANY), text(alta, R.id.valAny));
        assertEquals("", text(alta, R.id.valQuota));

        escriu(alta, R.id.valQuota, "45");
        clica(alta, R.id.btnAcceptar);
        assertTrue(alta.isFinishing());
        // One pending row per user of the finca, with the amount stored to two decimals and pagada
        // 0.
        assertEquals("[{usuari=1, importQuota=45.00, mes=" + mesActual + ", anyQuota=" + ANY + ", pagada=0}, {usuari=2, importQuota=45.00, mes="
                + mesActual + ", anyQuota=" + ANY + ", pagada=0}]",
                servidor.consulta("SELECT usuari, importQuota, mes, anyQuota, pagada FROM quota ORDER BY usuari").toString());
    }

    @Test
    public void altaDeQuotaPartDeLaDarreraIRebutjaMesAnteriorAnyPassatIImportBuitOZero() throws Exception {
        finca("Alfa", "anna", "secret");
        quota(1);

        AltaDeQuota alta = altaDeQuota();
        // A January fee already exists, so the form starts at the following month. That is
        // position 1 (February) in the same year, with the amount 45.0 carried over.
        assertEquals(1, mes(alta).getSelectedItemPosition());
        assertEquals(String.valueOf(ANY), text(alta, R.id.valAny));
        assertEquals("45.0", text(alta, R.id.valQuota));

        // January, the month of the existing fee, must be refused with the month warning.
        mes(alta).setSelection(0);
        clica(alta, R.id.btnAcceptar);
        assertEquals("No es permet una quota anterior al mes actual!!", ShadowToast.getTextOfLatestToast());
        mes(alta).setSelection(1);
        // Three cases, each expected to give the same combined warning: the previous year, an
        // empty amount and a zero amount.
        for (String[] prova : new String[][]{{String.valueOf(ANY - 1), "45"}, {String.valueOf(ANY), ""}, {String.valueOf(ANY), "0"}}) {
            escriu(alta, R.id.valAny, prova[0]);
            escriu(alta, R.id.valQuota, prova[1]);
            clica(alta, R.id.btnAcceptar);
            assertEquals("Revisa les dades!!\nLa quota no pot ser zero!!", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(alta.isFinishing());
        // Still only the January fee seeded above.
        assertEquals(1, servidor.consulta("SELECT * FROM quota").size());
    }

    @Test
    public void altaDeQuotaDespresDeDesembrePassaAlGenerDeLAnySeguent() throws Exception {
        finca("Alfa", "anna", "secret");
        quota(12);

        AltaDeQuota alta = altaDeQuota();
        // After a December fee the proposal wraps to January (position 0) of the next year.
        // Accepting without changes saves exactly that month and year.
        assertEquals(0, mes(alta).getSelectedItemPosition());
        assertEquals(String.valueOf(ANY + 1), text(alta, R.id.valAny));
        clica(alta, R.id.btnAcceptar);
        assertTrue(alta.isFinishing());
        assertEquals("[{mes=1, anyQuota=" + (ANY + 1) + "}]", servidor.consulta("SELECT mes, anyQuota FROM quota WHERE mes = 1").toString());
    }

    @Test
    public void altaDeQuotaNoDeixaAcceptarFinsQueTeLaDarreraQuotaINoEsDonaPerFetaAmbUnError() throws Exception {
        finca("Alfa", "anna", "secret");
        Intent intent = new Intent().putExtra("idFinca", 1);
        ConnectivityManager xarxa = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connexio = xarxa.getActiveNetworkInfo();
        // The active network is removed only while this activity is built, then restored, so that
        // later requests in the test can reach the server.
        shadowOf(xarxa).setActiveNetworkInfo(null);
        AltaDeQuota senseXarxa = Robolectric.buildActivity(AltaDeQuota.class, intent).setup().get();
        shadowOf(xarxa).setActiveNetworkInfo(connexio);
        assertFalse(senseXarxa.findViewById(R.id.btnAcceptar).isEnabled());

        // Built with the network back and followed by acaba, the same screen is expected to enable
        // accept.
        AltaDeQuota alta = Robolectric.buildActivity(AltaDeQuota.class, intent).setup().get();
        acaba();
        assertTrue(alta.findViewById(R.id.btnAcceptar).isEnabled());

        servidorQueRespon(500, "");
        escriu(alta, R.id.valQuota, "45");
        clica(alta, R.id.btnAcceptar);
        assertEquals("No s'ha pogut afegir la quota en aquest moment, intenta-ho més tard.", ShadowToast.getTextOfLatestToast());
        assertFalse(alta.isFinishing());
    }

    /** Les quotes de pere (gener pagada, febrer no), des de GestioQuotes. */
    private QuotesUsuari quotesDeLaPere() throws Exception {
        finca("Alfa", "anna", "secret");
        vei(1, "pere", "p");
        quota(1);
        quota(2);
        envia("updateQuotaUsuari", "idFinca", "1", "idUsuari", "2", "mes", "1", "any", String.valueOf(ANY));
        GestioQuotes gestio = desDeTasques("anna", "secret", R.id.btnGestioDeQuotes, GestioQuotes.class);
        shadowOf(gestio.getListView()).performItemClick(1);
        return obre(gestio, QuotesUsuari.class);
    }

    /**
     * Builds the row view for the given position straight from the adapter and reads its checkbox.
     * The row text alone does not reveal whether the fee is paid.
     */
    private static boolean pagada(QuotesUsuari quotes, int posicio) {
        return ((CheckBox) quotes.getListAdapter().getView(posicio, null, quotes.getListView())
                .findViewById(R.id.chkQuotaPagada)).isChecked();
    }

    @Test
    public void quotesUsuariLlistaLesQuotesIObrePagaQuotaDeLesPendents() throws Exception {
        QuotesUsuari quotes = quotesDeLaPere();
        assertEquals("Veí pere", text(quotes, R.id.titUsuariActual));
        // Both rows end with the same Pagada label whatever their state, so only the checkbox
        // tells the paid January fee from the pending February one.
        assertEquals(ANY + " / Gener -> 45.0 € | Pagada", fila(quotes, 0));
        assertEquals(ANY + " / Febrer -> 45.0 € | Pagada", fila(quotes, 1));
        assertTrue(pagada(quotes, 0));
        assertFalse(pagada(quotes, 1));

        // A paid row only shows a toast and starts nothing.
        shadowOf(quotes.getListView()).performItemClick(0);
        assertEquals("Aquesta quota ja està pagada !!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(quotes).peekNextStartedActivity());
        // The pending row opens PagaQuota with the user, month 2 and year that identify that
        // single fee.
        shadowOf(quotes.getListView()).performItemClick(1);
        Intent intent = seguent(quotes, PagaQuota.class);
        assertEquals(1, intent.getIntExtra("idFinca", 0));
        assertEquals(2, intent.getIntExtra("idUsuari", 0));
        assertEquals(2, intent.getIntExtra("mes", 0));
        assertEquals(ANY, intent.getIntExtra("any", 0));
    }

    @Test
    public void pagaQuotaMarcaNomesAquellaQuotaITancaLaLlista() throws Exception {
        QuotesUsuari quotes = quotesDeLaPere();
        String pagades = "SELECT usuari, mes FROM quota WHERE pagada = 1";
        shadowOf(quotes.getListView()).performItemClick(1);
        PagaQuota paga = obre(quotes, PagaQuota.class);
        // Answering no closes PagaQuota without touching the database; only January stays paid.
        clica(paga, R.id.btnNoPagada);
        assertTrue(paga.isFinishing());
        assertEquals("[{usuari=2, mes=1}]", servidor.consulta(pagades).toString());

        shadowOf(quotes.getListView()).performItemClick(1);
        paga = obre(quotes, PagaQuota.class);
        // Answering yes marks only February and returns quotaPagada true. Handing that result to
        // QuotesUsuari closes the list.
        clica(paga, R.id.btnSiPagada);
        assertEquals("La quota s'ha actualitzat correctament.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(paga).getResultIntent().getBooleanExtra("quotaPagada", false));
        assertEquals("[{usuari=2, mes=1}, {usuari=2, mes=2}]", servidor.consulta(pagades + " ORDER BY mes").toString());
        tornaResultat(paga, quotes);
        assertTrue(quotes.isFinishing());
    }

    @Test
    public void pagaQuotaAmbUnErrorDelServidorNoLaDonaPerPagada() throws Exception {
        QuotesUsuari quotes = quotesDeLaPere();
        shadowOf(quotes.getListView()).performItemClick(1);
        PagaQuota paga = obre(quotes, PagaQuota.class);

        // After a 500 reply, PagaQuota stays open and sets no result.
        servidorQueRespon(500, "");
        clica(paga, R.id.btnSiPagada);
        assertEquals("La quota de l'usuari no s'ha pogut actualitzar.", ShadowToast.getTextOfLatestToast());
        assertFalse(paga.isFinishing());
        assertNull(shadowOf(paga).getResultIntent());
    }
}
