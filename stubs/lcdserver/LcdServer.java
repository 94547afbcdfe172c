package lcdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LCD server (a game's server, not rebuilt): an HTTPS server on 127.0.0.1:443.
 * The SDK's host names reach it through settings, not code: -Djdk.net.hosts.file=stubs/lcd-hosts, and a
 * trust store holding the build's certificate for those names (its key store is named by the system
 * properties lcd.server.keystore and lcd.server.keystore.password).
 * It answers the paths the SDK calls: /session a session for the access token the request carries
 * (401 without one), /analytics/{event}/{label} an empty object, /bank/inventory the bundles on sale,
 * and any other path what it was sent. A token that {@link #expire(String)} named answers 401 anywhere.
 * It records each request it received.
 */
public final class LcdServer implements HttpHandler {

    /** A request the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    private final HttpsServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Set<String> expired = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Long> users = Collections.synchronizedMap(new HashMap<String, Long>());

    private LcdServer() throws Exception {
        char[] password = System.getProperty("lcd.server.keystore.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("lcd.server.keystore"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    public static LcdServer start() throws Exception {
        return new LcdServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        return requests;
    }

    /** From now on the token answers 401. */
    public void expire(String token) {
        expired.add(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                new HashMap<String, List<String>>(exchange.getRequestHeaders()), read(exchange.getRequestBody()));
        requests.add(request);

        String authorization = request.header("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        if ("null".equals(token) || "".equals(token)) {
            token = null;
        }

        int status = 200;
        JSONObject answer;
        try {
            if (token != null && expired.contains(token)) {
                status = 401;
                answer = new JSONObject().put("error", "The access token has expired");
            } else if ("/session".equals(path)) {
                if (token == null) {
                    status = 401;
                    answer = new JSONObject().put("error", "No access token");
                } else {
                    answer = session(token);
                }
            } else if (path.startsWith("/analytics/")) {
                answer = new JSONObject();
            } else if ("/bank/inventory".equals(path)) {
                answer = new JSONObject().put("items", new JSONArray()
                        .put(bundle("coin_100", "100 Coins", 120, "\u00a5120", 0.99, 100))
                        .put(bundle("coin_550", "550 Coins", 600, "\u00a5600", 4.99, 550)));
            } else {
                Object body = request.body.isEmpty() ? JSONObject.NULL
                        : request.body.startsWith("{") ? new JSONObject(request.body) : request.body;
                answer = new JSONObject().put("method", request.method).put("path", path)
                        .put("query", new JSONObject(request.query)).put("body", body);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }

        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject session(String token) throws JSONException {
        if (!users.containsKey(token)) {
            users.put(token, 1000L + users.size());
        }
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("accessToken", token)
                .put("accessTokenIat", now)
                .put("accessTokenExp", now + 3600)
                .put("userId", users.get(token))
                .put("country", "JP")
                .put("developer", false)
                .put("storeType", "GOOGLE")
                .put("storeUserId", "store-" + users.get(token))
                .put("newSession", false)
                .put("publishedAppVersion", "1.0");
    }

    private static JSONObject bundle(String sku, String title, int price, String displayPrice, double usdPrice, int value)
            throws JSONException {
        return new JSONObject().put("sku", sku).put("title", title).put("price", price).put("priceCode", "JPY")
                .put("displayPrice", displayPrice).put("detail", title + " for the game")
                .put("usdPrice", usdPrice).put("currency", "coin").put("value", value);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
