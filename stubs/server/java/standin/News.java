package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the news of game-portal.example (read by Broadcasts): GET /api/broadcast lists the
 * items added here, POST /api/broadcast {"id","event"} records a report, /img/... serves the images
 * put here.
 */
public final class News {
    static final String HOST = "game-portal.example";
    private static final List<JSONObject> items = new CopyOnWriteArrayList<>();
    private static final List<String> reports = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private News() {}

    static void install() {
        Servers.handle(HOST, "/api/broadcast", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                JSONObject r = new JSONObject(Servers.body(ex));
                reports.add(r.getInt("id") + " " + r.getString("event"));
                Servers.json(ex, 200, new JSONObject().put("ok", true));
            } else {
                Servers.json(ex, 200, new JSONObject().put("items", new JSONArray(items)));
            }
        });
        Servers.handle(HOST, "/img/", ex -> {
            byte[] png = images.get(ex.getRequestURI().getPath());
            Servers.reply(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
        });
    }

    /** Adds an item as the server lists it: {"id","kind","show","title","body","image_url","buttons":[{"text","url"}]}. */
    public static void add(String itemJson) throws Exception {
        items.add(new JSONObject(itemJson));
    }

    /** Serves the PNG at https://game-portal.example/img/name and returns that address. */
    public static String image(String name, byte[] png) {
        images.put("/img/" + name, png);
        return "https://" + HOST + "/img/" + name;
    }

    /** The reports received so far, in order, as "id event", e.g. "7 shown". */
    public static List<String> reports() {
        return new ArrayList<>(reports);
    }

    public static void reset() {
        items.clear();
        reports.clear();
        images.clear();
    }
}
