/*
 * Stand-in del backend PHP de l'aplicació (no és aquí): un servidor HTTP petit que respon els
 * scripts /codePHP/gestora/<nom>.php i serveix les fotos a /images/gestora/<nom>, amb les dades
 * en una base de dades H2 en memòria que comença buida. Ho fa servir els tests i, sol, qui vulgui
 * provar l'aplicació a mà (vegeu el README).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServidorGestora {

    private static final AtomicInteger BASES = new AtomicInteger();
    private static final String USUARI = "SELECT idUsuari, nom, porta, planta, ctaCte, telefon, correu, finca, login, clau, sou FROM usuari ";
    private static final String ESQUEMA =
            "CREATE TABLE finca (idFinca INT AUTO_INCREMENT PRIMARY KEY, denominacio VARCHAR(200), adresa VARCHAR(200),"
            + " poblacio VARCHAR(200), codiPostal INT);"
            + "CREATE TABLE usuari (idUsuari INT AUTO_INCREMENT PRIMARY KEY, nom VARCHAR(200), porta VARCHAR(50),"
            + " planta VARCHAR(50), ctaCte VARCHAR(100), telefon VARCHAR(50), correu VARCHAR(200), finca INT,"
            + " login VARCHAR(100), clau VARCHAR(100), sou DECIMAL(12,2));"
            + "CREATE TABLE esdeveniment (idEsdeveniment INT AUTO_INCREMENT PRIMARY KEY, titol VARCHAR(200),"
            + " descripcio VARCHAR(2000), data VARCHAR(10), tipus VARCHAR(100), usuari INT, finca INT, urgent INT, foto VARCHAR(200));"
            + "CREATE TABLE despesa (idDespesa INT AUTO_INCREMENT PRIMARY KEY, finca INT, titol VARCHAR(200),"
            + " cost DECIMAL(12,2), data VARCHAR(10));"
            + "CREATE TABLE quota (idQuota INT AUTO_INCREMENT PRIMARY KEY, usuari INT, finca INT, importQuota DECIMAL(12,2),"
            + " mes INT, anyQuota INT, pagada INT);"
            + "CREATE TABLE foto (idFoto INT AUTO_INCREMENT PRIMARY KEY, nom VARCHAR(200) UNIQUE, dades VARBINARY);";

    private final HttpServer http;
    private final Connection bd;

    private ServidorGestora(int port) throws IOException, SQLException {
        bd = DriverManager.getConnection("jdbc:h2:mem:gestora" + BASES.incrementAndGet() + ";DATABASE_TO_UPPER=FALSE");
        try (Statement st = bd.createStatement()) {
            st.execute(ESQUEMA);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/codePHP/gestora/", this::script);
        http.createContext("/images/gestora/", this::foto);
        http.start();
    }

    /** Arrenca el servidor a 127.0.0.1 (port 0: un de lliure). */
    public static ServidorGestora arrenca(int port) throws IOException, SQLException {
        return new ServidorGestora(port);
    }

    public static void main(String[] args) throws Exception {
        ServidorGestora s = arrenca(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in del backend escoltant a " + s.adreca()
                + " (arrenqueu l'aplicació amb -Dservidor=" + s.adreca() + ")");
    }

    public String adreca() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void atura() throws SQLException {
        http.stop(0);
        bd.close();
    }

    /** Files d'una consulta, per veure què hi ha guardat. */
    public synchronized List<Map<String, Object>> consulta(String sql, Object... valors) throws SQLException {
        try (PreparedStatement ps = prepara(sql, valors); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> files = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> fila = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    fila.put(md.getColumnLabel(i), rs.getObject(i));
                }
                files.add(fila);
            }
            return files;
        }
    }

    private PreparedStatement prepara(String sql, Object... valors) throws SQLException {
        PreparedStatement ps = bd.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < valors.length; i++) {
            ps.setObject(i + 1, valors[i]);
        }
        return ps;
    }

    private synchronized int executa(String sql, Object... valors) throws SQLException {
        try (PreparedStatement ps = prepara(sql, valors)) {
            ps.executeUpdate();
            try (ResultSet claus = ps.getGeneratedKeys()) {
                return claus.next() ? claus.getInt(1) : 0;
            }
        }
    }

    private void script(HttpExchange ex) throws IOException {
        String nom = ex.getRequestURI().getPath().replaceAll(".*/", "").replace(".php", "");
        byte[] cos = ex.getRequestBody().readAllBytes();
        String resposta;
        try {
            if (nom.equals("uploadFoto")) {
                resposta = pujaFoto(ex.getRequestHeaders().getFirst("Content-Type"), cos);
            } else {
                resposta = respon(nom, formulari(new String(cos, StandardCharsets.ISO_8859_1)));
            }
        } catch (SQLException | RuntimeException e) {
            envia(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        envia(ex, resposta == null ? 404 : 200, resposta == null ? new byte[0] : resposta.getBytes(StandardCharsets.UTF_8));
    }

    private void foto(HttpExchange ex) throws IOException {
        String nom = URLDecoder.decode(ex.getRequestURI().getRawPath().replaceAll(".*/", ""), "UTF-8");
        try {
            List<Map<String, Object>> f = consulta("SELECT dades FROM foto WHERE nom = ?", nom);
            envia(ex, f.isEmpty() ? 404 : 200, f.isEmpty() ? new byte[0] : (byte[]) f.get(0).get("dades"));
        } catch (SQLException e) {
            envia(ex, 500, new byte[0]);
        }
    }

    private static void envia(HttpExchange ex, int codi, byte[] dades) throws IOException {
        ex.getResponseHeaders().set("Content-Type", codi == 200 && ex.getRequestURI().getPath().startsWith("/images")
                ? "image/jpeg" : "text/html; charset=UTF-8");
        ex.sendResponseHeaders(codi, dades.length == 0 ? -1 : dades.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(dades);
        }
    }

    private static Map<String, String> formulari(String cos) throws IOException {
        Map<String, String> camps = new HashMap<>();
        for (String parell : cos.split("&")) {
            int igual = parell.indexOf('=');
            if (igual > 0) {
                camps.put(URLDecoder.decode(parell.substring(0, igual), "ISO-8859-1"),
                        URLDecoder.decode(parell.substring(igual + 1), "ISO-8859-1"));
            }
        }
        return camps;
    }

    private String respon(String nom, Map<String, String> f) throws SQLException {
        int finca = f.containsKey("idFinca") ? Integer.parseInt(f.get("idFinca")) : 0;
        switch (nom) {
            case "selectFinques":
                return llista("finques", consulta("SELECT idFinca, denominacio, adresa, poblacio, codiPostal FROM finca ORDER BY idFinca"));
            case "insertFinca": {
                int id = executa("INSERT INTO finca (denominacio, adresa, poblacio, codiPostal) VALUES (?, ?, ?, ?)",
                        f.get("nomFinca"), f.get("dirFinca"), f.get("pobFinca"), Integer.parseInt(f.get("codFinca")));
                executa("INSERT INTO usuari (nom, porta, planta, ctaCte, telefon, correu, finca, login, clau, sou)"
                        + " VALUES (?, '', '', '', '', '', ?, ?, ?, ?)",
                        f.get("nomAdmin"), id, f.get("usuAdmin"), f.get("pasAdmin"), new BigDecimal(f.get("souAdmin")));
                return "";
            }
            case "selectValidaUsuariFinca":
                return llista("usuaris", consulta(USUARI + "WHERE login = ? AND clau = ? AND finca = ?",
                        f.get("nomUsuari"), f.get("pasUsuari"), finca));
            case "selectUsuariFinca":
                return llista("usuaris", consulta(USUARI + "WHERE login = ? AND finca = ?", f.get("nomUsuari"), finca));
            case "selectUsuarisFinca":
                return llista("usuaris", consulta(USUARI + "WHERE finca = ? ORDER BY idUsuari", finca));
            case "insertUsuari":
                executa("INSERT INTO usuari (nom, porta, planta, ctaCte, telefon, correu, finca, login, clau, sou)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", f.get("nomUsuari"), f.get("porta"), f.get("pis"),
                        f.get("ctaCte"), f.get("telefon"), f.get("correu"), finca, f.get("login"), f.get("password"));
                return "";
            case "updatePassUsuari":
                executa("UPDATE usuari SET clau = ? WHERE finca = ? AND login = ?", f.get("pasUsuari"), finca, f.get("nomUsuari"));
                return "";
            case "selectIncidencies": {
                int limit = Integer.parseInt(f.get("Limit"));
                return llista("esdeveniments", consulta("SELECT idEsdeveniment, titol, descripcio, data, tipus, usuari, finca,"
                        + " urgent, foto FROM esdeveniment WHERE finca = ? ORDER BY data DESC, idEsdeveniment DESC LIMIT ?",
                        finca, limit > 0 ? limit : Integer.MAX_VALUE));
            }
            case "insertIncidencia":
                executa("INSERT INTO esdeveniment (titol, descripcio, data, tipus, usuari, finca, urgent, foto)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", f.get("valTitol"), f.get("valDescripcio"), f.get("valData"),
                        f.get("valTipus"), Integer.parseInt(f.get("idUsuari")), finca, Integer.parseInt(f.get("valUrgent")),
                        f.get("valFoto"));
                return "";
            case "deleteEsdeveniment":
                executa("DELETE FROM esdeveniment WHERE idEsdeveniment = ? AND finca = ?",
                        Integer.parseInt(f.get("idEsdeveniment")), finca);
                executa("INSERT INTO despesa (finca, titol, cost, data) VALUES (?, ?, ?, ?)",
                        finca, f.get("titEsdeveniment"), new BigDecimal(f.get("costEsdeveniment")), f.get("data"));
                return "";
            case "selectComptes":
                return comptes(finca, f.get("tipUsuari"), Integer.parseInt(f.get("idUsuari")));
            case "selectDadesQuotaFinca": {
                List<Map<String, Object>> q = consulta("SELECT mes AS \"ultimMes\", anyQuota AS \"any\", importQuota AS \"import\""
                        + " FROM quota WHERE finca = ? ORDER BY anyQuota DESC, mes DESC LIMIT 1", finca);
                if (q.isEmpty()) {
                    Map<String, Object> buida = new LinkedHashMap<>();
                    buida.put("ultimMes", null);
                    buida.put("any", null);
                    buida.put("import", null);
                    q.add(buida);
                }
                return json(q.get(0), "quota");
            }
            case "insertQuotaUsuarisFinca":
                executa("INSERT INTO quota (usuari, finca, importQuota, mes, anyQuota, pagada)"
                        + " SELECT idUsuari, finca, ?, ?, ?, 0 FROM usuari WHERE finca = ?", new BigDecimal(f.get("import")),
                        Integer.parseInt(f.get("mes")), Integer.parseInt(f.get("any")), finca);
                return "";
            case "selectQuotesUsuari":
                return llista("quotes", consulta("SELECT idQuota, usuari, finca, importQuota AS \"import\", mes, anyQuota AS \"any\","
                        + " pagada FROM quota WHERE finca = ? AND usuari = ? ORDER BY anyQuota, mes",
                        finca, Integer.parseInt(f.get("idUsuari"))));
            case "updateQuotaUsuari":
                executa("UPDATE quota SET pagada = 1 WHERE finca = ? AND usuari = ? AND mes = ? AND anyQuota = ?", finca,
                        Integer.parseInt(f.get("idUsuari")), Integer.parseInt(f.get("mes")), Integer.parseInt(f.get("any")));
                return "";
            default:
                return null;
        }
    }

    // Per a l'administrador, els de la finca; per a un veí, les seves quotes i la seva part de les despeses
    private String comptes(int finca, String tipus, int usuari) throws SQLException {
        boolean administrador = "Administrador".equals(tipus);
        Object ingressos = administrador
                ? valor("SELECT COALESCE(SUM(importQuota), 0) FROM quota WHERE finca = ? AND pagada = 1", finca)
                : valor("SELECT COALESCE(SUM(importQuota), 0) FROM quota WHERE finca = ? AND pagada = 1 AND usuari = ?", finca, usuari);
        Object despeses = administrador
                ? valor("SELECT COALESCE(SUM(cost), 0) FROM despesa WHERE finca = ?", finca)
                : valor("SELECT COALESCE(ROUND(SUM(cost) / NULLIF((SELECT COUNT(*) FROM usuari WHERE finca = ? AND sou = 0), 0), 2), 0)"
                        + " FROM despesa WHERE finca = ?", finca, finca);
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("ingressos", ingressos);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("despeses", despeses);
        return "{\"comptes\":[" + json(i) + "," + json(d) + "]}";
    }

    private Object valor(String sql, Object... valors) throws SQLException {
        return consulta(sql, valors).get(0).values().iterator().next();
    }

    private String pujaFoto(String tipus, byte[] cos) throws SQLException {
        String limit = "--" + tipus.substring(tipus.indexOf("boundary=") + 9);
        String text = new String(cos, StandardCharsets.ISO_8859_1);
        int capcalera = text.indexOf("filename=\"");
        if (capcalera < 0) {
            return null;
        }
        String nom = text.substring(capcalera + 10, text.indexOf('"', capcalera + 10)).replaceAll(".*[/\\\\]", "");
        int inici = text.indexOf("\r\n\r\n", capcalera) + 4;
        int fi = text.indexOf("\r\n" + limit, inici);
        executa("MERGE INTO foto (nom, dades) KEY (nom) VALUES (?, ?)", nom, Arrays.copyOfRange(cos, inici, fi));
        return "";
    }

    private static String llista(String clau, List<Map<String, Object>> files) {
        if (files.isEmpty()) {
            return "[]";
        }
        return json(files.toArray(new Map[0]), clau);
    }

    private static String json(Object valor, String clau) {
        Map<String, Object> arrel = new LinkedHashMap<>();
        arrel.put(clau, valor instanceof Map[] ? valor : new Map[]{(Map<?, ?>) valor});
        return json(arrel);
    }

    private static String json(Object valor) {
        if (valor == null) {
            return "null";
        }
        if (valor instanceof Map[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Map<?, ?> m : (Map<?, ?>[]) valor) {
                sb.append(sb.length() > 1 ? "," : "").append(json(m));
            }
            return sb.append("]").toString();
        }
        if (valor instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(":")
                        .append(json(e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (valor instanceof BigDecimal) {
            return ((BigDecimal) valor).signum() == 0 ? "0" : ((BigDecimal) valor).stripTrailingZeros().toPlainString();
        }
        if (valor instanceof Number) {
            return valor.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : valor.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
