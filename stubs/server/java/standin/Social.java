package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social API of launcher-site.example (/api/social/..., called by SocialApi,
 * Presence, CoopLog and GameActivity), with its state in memory. Every POST body carries the player's
 * id as "me" (SocialApi.body).
 * - POST presence {install, v} counts the install as online for two minutes; {where, level, stats}
 *   sets the player's own presence. Both answer {online: installs online, unread: the player's unread
 *   messages}.
 * - POST coop {action:"beat", ready} from a squad's host marks it ready; {action:"leave"} closes the
 *   host's squad or takes a member out of it. GET coop?me=id answers {mine:{room, ready,
 *   host:{nick,portrait}, members:[{nick,portrait}]}}, {} when the player is in no squad.
 * - POST coop-log keeps the co-op log chunk (400 without a session).
 */
public final class Social {
    static final String HOST = "launcher-site.example";
    private static final long ONLINE_MS = 120_000;
    private static final Map<String, Long> installs = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> players = new ConcurrentHashMap<>();
    private static final Map<String, Integer> unread = new ConcurrentHashMap<>();
    private static final Map<String, Squad> squads = new ConcurrentHashMap<>();
    private static final List<JSONObject> coopLogs = new CopyOnWriteArrayList<>();

    /** A squad: its room on the relay, the host's id and the members' ids. */
    public static final class Squad {
        public final String room, host;
        public final List<String> members = new CopyOnWriteArrayList<>();
        public volatile boolean ready;

        Squad(String room, String host) {
            this.room = room;
            this.host = host;
        }
    }

    private Social() {}

    static void install() {
        Servers.handle(HOST, "/api/social/presence", ex -> {
            JSONObject b = new JSONObject(Servers.body(ex));
            String me = b.optString("me");
            if (b.has("install")) {
                installs.put(b.getString("install"), System.currentTimeMillis());
            }
            if (b.has("where")) {
                player(me).put("online", new JSONObject().put("state", b.getString("where"))
                        .put("game", b.optString("g")).putOpt("level", b.opt("level")));
                player(me).putOpt("stats", b.opt("stats"));
            }
            Servers.json(ex, 200, new JSONObject().put("online", online()).put("unread", unread.getOrDefault(me, 0)));
        });
        Servers.handle(HOST, "/api/social/coop-log", ex -> {
            JSONObject b = new JSONObject(Servers.body(ex));
            if (b.optString("session").isEmpty()) {
                Servers.json(ex, 400, new JSONObject().put("error", "no session"));
                return;
            }
            coopLogs.add(b);
            Servers.json(ex, 200, new JSONObject().put("ok", true));
        });
        Servers.handle(HOST, "/api/social/coop", ex -> {
            if (ex.getRequestMethod().equals("GET")) {
                Squad s = squadOf(Servers.query(ex).get("me"));
                Servers.json(ex, 200, s == null ? new JSONObject() : new JSONObject().put("mine", mine(s)));
                return;
            }
            JSONObject b = new JSONObject(Servers.body(ex));
            String me = b.optString("me");
            Squad s = squadOf(me);
            if (s == null) {
                Servers.json(ex, 404, new JSONObject().put("error", "not in a squad"));
                return;
            }
            if (b.optString("action").equals("beat") && s.host.equals(me)) {
                s.ready = b.optBoolean("ready");
            } else if (b.optString("action").equals("leave")) {
                if (s.host.equals(me)) {
                    squads.remove(s.room);
                } else {
                    s.members.remove(me);
                }
            }
            Servers.json(ex, 200, new JSONObject().put("ok", true));
        });
    }

    /** Installs whose last beat is under two minutes old. */
    public static int online() {
        long now = System.currentTimeMillis();
        return (int) installs.values().stream().filter(t -> now - t < ONLINE_MS).count();
    }

    /** The player's profile, empty until set (nick, portrait) or reported (online, stats). */
    public static JSONObject player(String id) {
        return players.computeIfAbsent(id, k -> new JSONObject());
    }

    /** Sets the player's count of unread messages. */
    public static void unread(String id, int n) {
        unread.put(id, n);
    }

    /** Opens a squad in room with this host, or the one already there. */
    public static Squad squad(String room, String hostId) {
        return squads.computeIfAbsent(room, r -> new Squad(r, hostId));
    }

    /** The squad the player leads or is a member of, or null. */
    public static Squad squadOf(String id) {
        for (Squad s : squads.values()) {
            if (s.host.equals(id) || s.members.contains(id)) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject mine(Squad s) throws JSONException {
        JSONArray members = new JSONArray();
        for (String m : s.members) {
            members.put(person(m));
        }
        return new JSONObject().put("room", s.room).put("ready", s.ready).put("host", person(s.host))
                .put("members", members);
    }

    private static JSONObject person(String id) throws JSONException {
        JSONObject p = player(id);
        return new JSONObject().put("nick", p.optString("nick")).put("portrait", p.optInt("portrait", 1));
    }

    /** The co-op log chunks received, in order. */
    public static List<JSONObject> coopLogs() {
        return new ArrayList<>(coopLogs);
    }

    public static void reset() {
        installs.clear();
        players.clear();
        unread.clear();
        squads.clear();
        coopLogs.clear();
    }
}
