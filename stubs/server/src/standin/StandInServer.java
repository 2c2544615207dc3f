// Stand-in for the app's servers (forecast, reports, radar/lightning, live traffic, typhoon, geocoding): one small
// HTTPS server on this machine that answers each host's endpoints from the data it holds or is given.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app reaches https://<host>/... ; the test JVM maps those host names to 127.0.0.1 (jdk.net.hosts.file) and trusts
 * this server's certificate (javax.net.ssl.trustStore), so the app's own URLs land here. Each host is a {@link Host}
 * registered by name.
 */
public final class StandInServer {

    /** One host's endpoints. */
    public interface Host {
        void handle(Request request) throws IOException;
    }

    /** A request and its answer. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        private byte[] body;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        }

        public String param(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** Form fields of an application/x-www-form-urlencoded body, or the query when there is no body. */
        public Map<String, String> form() throws IOException {
            Map<String, String> form = new LinkedHashMap<>(query);
            form.putAll(parseQuery(bodyText()));
            return form;
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        }

        public void text(int status, String contentType, String text) throws IOException {
            send(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void json(int status, String json) throws IOException {
            text(status, "application/json", json);
        }

        public void notFound() throws IOException {
            text(404, "text/plain", "not found: " + path);
        }
    }

    public static final int PORT = Integer.getInteger("standin.port", 443);
    private static StandInServer instance;

    private final HttpsServer server;
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();

    private StandInServer() throws Exception {
        // One HTTPS server per JVM holds the port; each Robolectric sandbox (its own class loader) routes it anew.
        HttpsServer shared = (HttpsServer) System.getProperties().get("standin.server");
        if (shared == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin-key.p12")) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            shared = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            shared.setHttpsConfigurator(new HttpsConfigurator(ssl));
            shared.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            shared.createContext("/", exchange -> exchange.close());
            shared.start();
            System.getProperties().put("standin.server", shared);
        }
        server = shared;
        route();
    }

    /** Sends the shared server's requests to this sandbox's hosts (the sandbox that started or came back last). */
    private void route() {
        System.getProperties().put("standin.router", this);
        server.removeContext("/");
        server.createContext("/", exchange -> {
            Request request = new Request(exchange);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Host target = hosts.get(host);
            try {
                if (target == null) request.text(404, "text/plain", "unknown host " + host);
                else target.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                request.text(500, "text/plain", String.valueOf(e));
            }
        });
    }

    /** Starts the server once per JVM (tests and the start command call this), with every host's endpoints. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start on port " + PORT
                        + " (another test run on this machine holds it?)", e);
            }
            Hosts.registerAll(instance);
        } else if (System.getProperties().get("standin.router") != instance) {
            instance.route();
        }
        return instance;
    }

    public void host(String name, Host host) {
        hosts.put(name, host);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Runs the server alone until killed: java ... standin.StandInServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on https://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
