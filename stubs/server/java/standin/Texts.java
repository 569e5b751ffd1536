package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the launcher texts of launcher-site.example (GET /api/launcher-config?g=..., read by
 * RemoteConfig): the texts set here, served for the game asked.
 */
public final class Texts {
    private static final Map<String, String> texts = new ConcurrentHashMap<>();

    private Texts() {}

    static void install() {
        Servers.handle(Social.HOST, "/api/launcher-config", ex -> Servers.json(ex, 200,
                new JSONObject().put("game", Servers.query(ex).get("g")).put("texts", new JSONObject(texts))));
    }

    /** Sets a text, e.g. "link.download"; "-" hides the item in the app. */
    public static void put(String key, String value) {
        texts.put(key, value);
    }

    public static void reset() {
        texts.clear();
    }
}
