package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the update servers that UpdateChecker reads: anomaly.json on each mirror
 * (updates.example/files/update/, 203.0.113.10/files/update/,
 * storage.yandexcloud.net/game-update-mirror/update/), signed with this stand-in's own key, which
 * is not the app's, and the unsigned updates.example/api/version?g=anomaly. Both describe the
 * release set here; with none set they answer 404.
 */
public final class Updates {
    private static final String[][] MIRRORS = {{"updates.example", "/files/update/"},
            {"203.0.113.10", "/files/update/"}, {"storage.yandexcloud.net", "/game-update-mirror/update/"}};
    private static volatile JSONObject release;
    private static KeyPair key;

    private Updates() {}

    static void install() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        key = g.generateKeyPair();
        for (String[] m : MIRRORS) {
            Servers.handle(m[0], m[1] + "anomaly.json", ex -> {
                JSONObject r = release;
                if (r == null) {
                    Servers.json(ex, 404, "{}");
                    return;
                }
                String payload = r.toString();
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(key.getPrivate());
                s.update(payload.getBytes(StandardCharsets.UTF_8));
                Servers.json(ex, 200, new JSONObject().put("payload", payload)
                        .put("sig", Base64.getEncoder().encodeToString(s.sign())));
            });
        }
        Servers.handle("updates.example", "/api/version", ex -> {
            JSONObject r = release;
            boolean known = r != null && r.getString("game").equals(Servers.query(ex).get("g"));
            Servers.json(ex, known ? 200 : 404, known ? r : "{}");
        });
    }

    /** Sets the release the servers announce: its version, APK size in bytes, changelog and download page. */
    public static void release(String version, long size, String changelog, String page) throws Exception {
        release = new JSONObject().put("game", "anomaly").put("version", version).put("size", size)
                .put("changelog", changelog).put("page", page).put("apk", new JSONArray().put(page));
    }

    public static void reset() {
        release = null;
    }
}
