/*
 * Keeps a JSON map of launcher texts that is loaded lazily from shared preferences and replaced by
 * a background download. text() reads from the in-memory object and falls back to the caller's
 * default. hidden() lets callers treat "-" as a request to hide an element. refreshAsync() fetches
 * the config on a new thread, swaps the in-memory object under the class lock and saves it. It
 * then posts the callback to the main thread, but only when the texts actually changed.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Тексты лаунчера, загружаемые с сервера и кэшируемые в настройках.
 * Значение "-" скрывает элемент. Здесь общий гет/кэш и фоновое обновление.
 */
final class RemoteConfig {
    private static final String PREF = "rc_texts";
    /** Конфиг сайта для этой игры. */
    static final String URL_API =
            "https://launcher-site.example/api/launcher-config?g=anomaly";

    /**
     * Shared by the UI thread and the refresh thread and guarded by the class monitor; it is null
     * until the first read or the first accepted download.
     */
    private static JSONObject texts;

    private RemoteConfig() {}

    /**
     * Loads from preferences once; a corrupt stored string yields an empty object, so later
     * lookups return defaults instead of failing.
     */
    private static synchronized JSONObject texts(Context c) {
        if (texts == null) {
            try {
                texts = new JSONObject(prefs(c).getString(PREF, "{}"));
            } catch (Exception e) {
                texts = new JSONObject();
            }
        }
        return texts;
    }

    static String text(Context c, String key, String def) {
        // Missing keys and empty strings both come back as "", so either falls back to def; "-" is
        // not empty and is returned unchanged for hidden() to check.
        String v = texts(c).optString(key, "");
        return v.isEmpty() ? def : v;
    }

    /** Ключ "скрыть": сайт шлёт "-". */
    static boolean hidden(String v) {
        return v == null || v.trim().equals("-");
    }

    /** Подтянуть свежие тексты в фоне; onUpdate (на главном потоке) — если что-то изменилось. */
    static void refreshAsync(Context c, Runnable onUpdate) {
        Context app = c.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(URL_API).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(12000);
                if (con.getResponseCode() != 200) {
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // Reading stops at end of stream or once 256 KiB (262,144 bytes) are buffered;
                    // the size check runs before each write, so the total can pass the cap by at
                    // most one 8192-byte chunk.
                    for (int n; (n = in.read(buf)) > 0 && out.size() < 256 * 1024; ) {
                        out.write(buf, 0, n);
                    }
                }
                JSONObject root = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                // Конфиг другой игры не трогаем.
                if (!"anomaly".equals(root.optString("game"))) {
                    return;
                }
                JSONObject serverTexts = root.optJSONObject("texts");
                if (serverTexts == null) {
                    serverTexts = new JSONObject();
                }
                String fresh = serverTexts.toString();
                synchronized (RemoteConfig.class) {
                    // Comparing serialized forms means an identical payload neither rewrites
                    // preferences nor fires onUpdate; if nothing was loaded yet, the server object
                    // is taken without comparison.
                    if (texts != null && fresh.equals(texts.toString())) {
                        return; // без изменений
                    }
                    texts = serverTexts;
                }
                // Done outside the lock; apply() saves in the background while the in-memory copy
                // is already current.
                prefs(app).edit().putString(PREF, fresh).apply();
                if (onUpdate != null) {
                    main.post(onUpdate);
                }
            } catch (Exception e) {
                // сети нет — останемся на кэше/умолчаниях
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }, "remote-config").start();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }
}
