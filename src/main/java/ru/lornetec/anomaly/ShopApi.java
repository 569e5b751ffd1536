/*
 * Client for the shop's JSON HTTP API. wallet() hashes the device id with fixed prefixes to get a
 * wallet id and a request key, plus older game-tagged variants, and stores them in static fields
 * under the class lock. Until wallet() has run, requests carry no key headers and wallet lookups
 * carry no old wallet. get() and post() tag each request with the game and resolve the base URL
 * through base(). They then hand off to call(), which performs the blocking request and wraps the
 * status and parsed body in a Reply.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клиент API магазина. Кошелёк и ключ детерминированно выводятся из ANDROID_ID
 * хешированием с солью — идентификатор не покидает устройство в сыром виде.
 * Вызовы только блокирующие (HTTP) — звать из фонового потока.
 */
final class ShopApi {
    static final String BASE = "https://launcher-site.example/api/shop/";

    /** Метка игры в запросах магазина. */
    static final String GAME = "anomaly";

    /** Ответ API: HTTP-код + JSON-тело. */
    static final class Reply {
        /**
         * Raw HTTP status; ok() accepts only 200 through 299, so 4xx and the tolerated 502/503
         * replies reach callers as not ok.
         */
        final int code;
        /**
         * Never null: an empty or unparsable body becomes an empty object.
         */
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }

        boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    /**
     * All four are set together by wallet() and read under the class lock by key(), get() and
     * call().
     */
    private static String cachedWallet;
    private static String cachedKey;
    private static String oldWallet;
    private static String oldKey;

    private ShopApi() {}

    /** Стабильный кошелёк, выведенный из ANDROID_ID (или id установки, если его нет). */
    static synchronized String wallet(Context c) {
        if (cachedWallet != null) {
            return cachedWallet;
        }
        String id = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null or empty id, or this one specific value, is replaced by the install id kept in
        // the "launcher" preferences.
        if (id == null || id.isEmpty() || id.equals("9774d56d682e549c")) {
            id = CrashReporter.installId(c.getSharedPreferences("launcher", Context.MODE_PRIVATE));
        }
        // SHA-256 gives 64 hex characters; the wallet keeps the first 40, while the key uses all
        // 64.
        cachedWallet = sha256("stalker-shop:" + id).substring(0, 40);
        cachedKey = sha256("stalker-shop-key:" + id);
        // прежние кошелёк и ключ с меткой игры
        oldWallet = sha256("stalker-shop-" + GAME + ":" + id).substring(0, 40);
        oldKey = sha256("stalker-shop-key-" + GAME + ":" + id);
        return cachedWallet;
    }

    /**
     * Returns null until wallet() has been called.
     */
    static synchronized String key() {
        return cachedKey;
    }

    static boolean devDevice() {
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE;
        return hw.equals("ranchu") || hw.equals("goldfish");
    }

    /**
     * Для разработки: на эмуляторе (ranchu/goldfish) база берётся из файла
     * api_base в приватном каталоге, если он моложе 12 ч и указывает на
     * loopback; иначе прод.
     */
    static String base(File dir) {
        if (dir != null && devDevice()) {
            File marker = new File(dir, "api_base");
            // 12L * 3600_000 is 43,200,000 ms, so a marker last modified more than 12 hours ago is
            // ignored and production is used.
            if (marker.isFile()
                    && System.currentTimeMillis() - marker.lastModified() < 12L * 3600_000) {
                try {
                    String url = new String(
                            Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim();
                    // пускаем только loopback (10.0.2.2 — хост для эмулятора)
                    String host = url.startsWith("http") ? new URL(url).getHost() : "";
                    if (host.equals("127.0.0.1") || host.equals("localhost")
                            || host.equals("10.0.2.2")) {
                        return url.endsWith("/") ? url : url + "/";
                    }
                } catch (IOException ignored) {
                    // мусор в файле — молча на прод
                }
            }
        }
        return BASE;
    }

    /** GET к API магазина с меткой игры. */
    static Reply get(File dir, String path) throws IOException {
        String oldW;
        synchronized (ShopApi.class) {
            oldW = oldWallet;
        }
        // к запросу кошелька добавляется прежний кошелёк
        String extra = (path.startsWith("wallet?") && oldW != null) ? "&old=" + oldW : "";
        // Example: once wallet() has run, path "wallet?id=1" gives BASE +
        // "wallet?id=1&g=anomaly&old=" + 40 hex characters; path "items" gives BASE +
        // "items?g=anomaly".
        return call(base(dir) + path + (path.indexOf('?') >= 0 ? "&" : "?") + "g=" + GAME + extra,
                null);
    }

    /** POST: метка игры добавляется в body здесь. */
    static Reply post(File dir, String path, JSONObject body) throws IOException {
        try {
            // The caller's object is modified in place, so a body reused for another post already
            // holds "g".
            body.put("g", GAME);
        } catch (JSONException ignored) {
        }
        return call(base(dir) + path, body);
    }

    static Reply call(String urlStr, JSONObject body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            con.setConnectTimeout(8000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Accept", "application/json");
            String key;
            String keyOld;
            synchronized (ShopApi.class) {
                key = cachedKey;
                keyOld = oldKey;
            }
            if (key != null) {
                con.setRequestProperty("X-Shop-Key", key);
            }
            // The old key goes only with wallet requests, the same path for which get() adds the
            // old wallet.
            if (keyOld != null && urlStr.contains("/wallet?")) {
                con.setRequestProperty("X-Shop-Key-Old", keyOld);
            }
            // A non-null body is what makes the request a POST; get() passes null.
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = con.getOutputStream()) {
                    o.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // 2xx и 4xx — это ответ с телом; исключение только для 5xx
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String raw = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    raw = out.toString("UTF-8");
                }
            }
            JSONObject json;
            try {
                json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            } catch (Exception e) {
                json = new JSONObject();
            }
            // 502/503 не бросают: вызывающий получает Reply с этим кодом
            if (code >= 500 && code != 502 && code != 503) {
                throw new IOException("сервер ответил " + code);
            }
            return new Reply(code, json);
        } finally {
            // Runs on both the return and the throw paths.
            con.disconnect();
        }
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // b & 0xff maps the signed byte to 0–255 so each byte gives exactly two hex
                // digits, e.g. -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
