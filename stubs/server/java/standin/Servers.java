package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's servers (launcher-site.example, game-portal.example, updates.example, the
 * update mirrors 203.0.113.10 and storage.yandexcloud.net), which can't be reached here. start()
 * makes a loopback proxy the JVM's http and https proxy: a plain "GET http://host/path" goes on to a
 * local HttpServer, a "CONNECT host:443" to a local HttpsServer whose certificate the JVM trusts.
 * Both hand each request to the handler registered for its Host header and the longest matching path
 * prefix (404 without one). Nothing leaves the machine; the fixed IP address is answered here.
 * Each part of the servers (Texts, News, Updates, ...) keeps its state in memory and registers its
 * handlers in install(), which start() calls.
 */
public final class Servers {
    /** Names on the certificate: a part that serves another https host adds it here. */
    static final String[] TLS_HOSTS = {"launcher-site.example", "game-portal.example", "updates.example",
            "storage.yandexcloud.net"};
    private static final char[] PASS = "standin".toCharArray();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static boolean started;

    /** Serves one request; an exception answers 500. */
    public interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private Servers() {}

    /** Starts the servers once per JVM and points the JVM's proxy and trust store at them. */
    public static synchronized void start() {
        if (started) return;
        try {
            SSLContext tls = tls();
            HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", Servers::dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, false)));
                s.start();
            }
            ServerSocket proxy = new ServerSocket(0, 50, LOOPBACK);
            daemon(() -> {
                while (true) {
                    try {
                        Socket client = proxy.accept();
                        daemon(() -> tunnel(client, http.getAddress().getPort(), https.getAddress().getPort()), true);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, true);
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", LOOPBACK.getHostAddress());
                System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
            }
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // the parts of the servers: each registers its handlers
            Texts.install();
            News.install();
            Updates.install();
            Social.install();
            Shop.install();
            Archive.install();
        } catch (Exception e) {
            throw new IllegalStateException("the server stand-in did not start", e);
        }
        started = true;
    }

    /** Registers the handler for host and every path that starts with pathPrefix; replaces an earlier one. */
    public static void handle(String host, String pathPrefix, Handler handler) {
        routes.put(host + pathPrefix, handler);
    }

    /** Sends the reply with its body (none when empty) and ends the exchange. */
    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a JSON reply (a JSONObject, JSONArray or string). */
    public static void json(HttpExchange ex, int code, Object json) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The query parameters, decoded; the last of a repeated name wins. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String target = host + ex.getRequestURI().getPath();
        Handler handler = null;
        int best = -1;
        for (Map.Entry<String, Handler> r : routes.entrySet()) {
            if (target.startsWith(r.getKey()) && r.getKey().length() > best) {
                handler = r.getValue();
                best = r.getKey().length();
            }
        }
        try {
            if (handler == null) {
                reply(ex, 404, "text/plain", ("no stand-in for " + target).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply had begun
            }
        } finally {
            ex.close();
        }
    }

    /** One proxied connection: CONNECT goes to the HTTPS server, anything else to the HTTP one. */
    private static void tunnel(Socket client, int httpPort, int httpsPort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String first = line(in);
            boolean connect = first.startsWith("CONNECT ");
            try (Socket local = new Socket(LOOPBACK, connect ? httpsPort : httpPort)) {
                if (connect) {
                    while (!line(in).isEmpty()) {
                        // the CONNECT request's headers
                    }
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    local.getOutputStream().write((first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread back = daemon(() -> pipe(local, c), true);
                pipe(c, local);
                back.join();
            }
        } catch (Exception ignored) {
            // the client or the server closed the connection
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                to.getOutputStream().write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close();
                from.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new IOException("connection closed");
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static Thread daemon(Runnable r, boolean start) {
        Thread t = new Thread(r, "server-stand-in");
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }

    /**
     * The HTTPS key: a PKCS12 made by keytool under target/ once for this list of names, and a
     * trust store with its certificate, which the JVM's default SSL context trusts alone.
     */
    private static SSLContext tls() throws Exception {
        String names = "dns:" + String.join(",dns:", TLS_HOSTS);
        File dir = new File("target");
        dir.mkdirs();
        String stem = "standin-" + Integer.toHexString(names.hashCode());
        File keys = new File(dir, stem + ".p12");
        File trust = new File(dir, stem + "-trust.p12");
        if (!keys.isFile() || !trust.isFile()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-dname", "CN=server stand-in",
                    "-validity", "3650", "-ext", "SAN=" + names, "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", new String(PASS)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = load(keys);
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("standin", ks.getCertificate("standin"));
            try (OutputStream out = new FileOutputStream(trust)) {
                ts.store(out, PASS);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trust));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASS);
        }
        return ks;
    }
}
