/*
 * Builds every answer afresh from seed.json on each request, so it holds no state between calls
 * and a purchase request only selects among this year's and next year's products. Seed lists
 * shorter than a year are reused in turn by day of year, and unknown paths get 404 with an empty
 * JSON object.
 */
package weldelia.marungbaehr.de.weldelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's data server (stubs/, named in the README), for the tests and the start
 * command; the app reaches it through services.API and MainActivity.downloadAboutHtml once the
 * system property "weldelia.server" holds url(). HTTPS on a free loopback port, with the
 * self-signed certificate for localhost in localhost.p12 (localhost-trust.p12 is its trust store).
 *
 * GET /api/products: the watchword products it holds, this year and next year.
 * POST /api/purchases, {"products": [{"product_id", "token"?}]}: each product asked for, with
 * a calendar entry for every day of its year (UTC midnight, in seconds) and its year watchword,
 * built from the made-up texts in seed.json. It can't verify purchase tokens, so every product
 * is answered unpaid: purchased false and no third_party_text.
 * GET /html/android_help_about.html: the about page. GET /bibel?stelle=...: a reference's page.
 */
public class DataServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    public static final String ABOUT_HTML = "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"></head>"
            + "<body><h2>Info</h2><p>Diese Seite kommt vom Datenserver.</p></body></html>";

    private final HttpsServer server;
    private final JSONObject seed;
    private final String url;

    private DataServer() throws Exception {
        seed = new JSONObject(new String(read(DataServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(DataServer.class.getResourceAsStream("localhost.p12"), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "data-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        url = "https://localhost:" + server.getAddress().getPort();
    }

    public static DataServer start() throws Exception {
        DataServer dataServer = new DataServer();
        dataServer.server.start();
        return dataServer;
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        int status = HttpURLConnection.HTTP_OK;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            if (path.equals("/api/products")) {
                answer = products().toString();
            } else if (path.equals("/api/purchases") && exchange.getRequestMethod().equals("POST")) {
                answer = purchases(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString();
            } else if (path.equals("/html/android_help_about.html")) {
                type = "text/html; charset=utf-8";
                answer = ABOUT_HTML;
            } else if (path.equals("/bibel")) {
                type = "text/html; charset=utf-8";
                answer = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h2>"
                        + exchange.getRequestURI().getQuery().replaceFirst("^stelle=", "") + "</h2></body></html>";
            } else {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                answer = "{}";
            }
        } catch (JSONException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The watchword products of this year and next year. */
    private JSONArray products() throws JSONException {
        JSONArray products = new JSONArray();
        int thisYear = LocalDate.now(ZoneOffset.UTC).getYear();
        for (int year = thisYear; year <= thisYear + 1; year++) {
            products.put(new JSONObject()
                    .put("product_id", "watchword_" + year)
                    .put("year", year)
                    .put("type", "watchword")
                    .put("version", seed.getInt("version")));
        }
        return products;
    }

    /** Each product held that is asked for, unpaid, with its data. */
    private JSONObject purchases(JSONObject request) throws JSONException {
        JSONArray asked = request.getJSONArray("products");
        JSONArray held = products();
        JSONArray answered = new JSONArray();
        for (int i = 0; i < held.length(); i++) {
            JSONObject product = held.getJSONObject(i);
            for (int j = 0; j < asked.length(); j++) {
                if (product.getString("product_id").equals(asked.getJSONObject(j).getString("product_id"))) {
                    answered.put(product.put("purchased", false).put("data", yearData(product.getInt("year"))));
                    break;
                }
            }
        }
        return new JSONObject().put("products", answered);
    }

    private JSONObject yearData(int year) throws JSONException {
        JSONArray entries = new JSONArray();
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            int index = day.getDayOfYear() - 1;
            String monthDay = String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth());
            JSONObject entry = new JSONObject();
            entry.put("date", day.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
            if (day.getDayOfMonth() == 1) {
                entry.put("monthly_claim", new JSONObject().put("claim",
                        claim(seed.getJSONArray("monthly_claims").getJSONObject(day.getMonthValue() - 1))));
            }
            entry.put("watchword", text(pick("watchwords", index), index + 1));
            entry.put("study_text", text(pick("study_texts", index), index + 1));
            entry.put("memorial_days_ek", onDay("memorial_days_ek", monthDay));
            entry.put("memorial_days_ebu", onDay("memorial_days_ebu", monthDay));

            JSONArray holidays = new JSONArray();
            JSONArray found = onDay("holidays", monthDay);
            for (int h = 0; h < found.length(); h++) {
                JSONObject holiday = found.getJSONObject(h);
                JSONObject specification = holiday.getJSONObject("specification");
                JSONArray references = new JSONArray();
                for (int i = 0; i < specification.getJSONArray("references").length(); i++) {
                    references.put(reference(specification.getJSONArray("references").getString(i)));
                }
                holidays.put(new JSONObject()
                        .put("name", holiday.getString("name"))
                        .put("claim", claim(holiday.getJSONObject("claim")))
                        .put("specification", new JSONObject()
                                .put("text", specification.getString("text"))
                                .put("references", references)));
            }
            entry.put("holidays", holidays);

            JSONArray readings = seed.getJSONArray("bible_readings");
            entry.put("bible_reading_references", new JSONArray()
                    .put(reference(readings.getString(index % readings.length())))
                    .put(reference(readings.getString((index + 1) % readings.length()))));
            entries.put(entry);
        }
        JSONArray yearWatchwords = new JSONArray().put(new JSONObject()
                .put("year", year)
                .put("claim", claim(seed.getJSONObject("year_watchword"))));
        return new JSONObject().put("calendar_entries", entries).put("year_watchwords", yearWatchwords);
    }

    private JSONObject pick(String list, int index) throws JSONException {
        JSONArray texts = seed.getJSONArray(list);
        return texts.getJSONObject(index % texts.length());
    }

    private JSONArray onDay(String list, String monthDay) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray days = seed.getJSONArray(list);
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getString("date").equals(monthDay)) {
                found.put(days.getJSONObject(i));
            }
        }
        return found;
    }

    private JSONObject text(JSONObject seedText, int number) throws JSONException {
        JSONObject text = new JSONObject().put("number", number).put("claim", claim(seedText));
        if (seedText.has("pre_text")) {
            text.put("pre_text", seedText.getString("pre_text"));
        }
        return text;
    }

    private JSONObject claim(JSONObject seedText) throws JSONException {
        return new JSONObject()
                .put("text", seedText.getString("text"))
                .put("reference", reference(seedText.getString("reference")));
    }

    private JSONObject reference(String text) throws JSONException {
        return new JSONObject().put("text", text).put("link", url + "/bibel?stelle=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
