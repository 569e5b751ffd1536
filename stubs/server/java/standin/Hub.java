package standin;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social hub's part of the social API of launcher-site.example (/api/social/...,
 * read through SocialApi by SocialPage), with its state in memory beside Social's. A player's nick,
 * portrait, presence and stats are Social's profile (Social.player); here are the character (POST
 * me), friends and friend requests, clans and the places they hold, contracts, daily gifts, the
 * rating, direct messages (their unread counts go to Social.unread, which presence reports) and
 * squads: POST squads opens one (Social.squad) with a random key and the relay stand-in's address, or
 * joins a friend's. A few players of its own are in the Zone from the start, one with an open squad.
 * Levels follow the curve 100·(level−1)^1.75 of experience.
 */
public final class Hub {
    private static final String API = "/api/social/";

    /** What the hub keeps of a player beside Social's profile. */
    private static final class Player {
        final String id;
        String clan;
        int days = 1;
        long xp, coins;
        final Set<String> friends = new LinkedHashSet<>(), asks = new LinkedHashSet<>();
        final List<JSONObject> contracts = new ArrayList<>(), gifts = new ArrayList<>();
        Player(String id) { this.id = id; }
        JSONObject profile() { return Social.player(id); }
        String nick() { String n = profile().optString("nick"); return n.isEmpty() ? null : n; }
    }

    private static final class Clan {
        final String id, tag, name, faction;
        final int emblem, color;
        final long influence;
        final List<String[]> places = new ArrayList<>();
        Clan(String id, String tag, String name, String faction, int emblem, int color, long influence) {
            this.id = id; this.tag = tag; this.name = name; this.faction = faction;
            this.emblem = emblem; this.color = color; this.influence = influence;
        }
    }

    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final Map<String, Clan> clans = new LinkedHashMap<>();
    /** Сообщения: {from, to, text, read}. */
    private static final List<JSONObject> messages = new ArrayList<>();
    /** Ключ комнаты каждого отряда. */
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final JSONObject NAMES = new JSONObject(Map.of("dog", "Слепой пёс", "bloodsucker", "Кровосос",
            "boar", "Кабан", "snork", "Снорк", "bandit", "Бандиты", "military", "Военные", "stalker", "Одиночки",
            "monolith", "Монолит"));
    private static int rooms;

    private Hub() {}

    static void install() throws JSONException {
        reset();
        handle("me", (ex, me, b) -> {
            if (b == null) { Servers.json(ex, 200, profile(me, me)); return; }
            String nick = b.optString("nick").trim();
            Player other = byNick(nick);
            if (nick.length() < 3 || nick.length() > 16 || other != null && other != me) {
                Servers.json(ex, 409, err("nick"));
                return;
            }
            me.profile().put("nick", nick).put("portrait", Math.max(1, Math.min(30, b.optInt("portrait", 1))));
            Servers.json(ex, 200, profile(me, me));
        });
        handle("player", (ex, me, b) -> {
            Player p = byNick(Servers.query(ex).get("nick"));
            if (p == null) Servers.json(ex, 404, err("nick"));
            else Servers.json(ex, 200, profile(p, me));
        });
        handle("zone", (ex, me, b) -> {
            JSONArray people = new JSONArray(), places = new JSONArray();
            int inGame = 0, inLauncher = 0;
            for (Player p : players.values()) {
                JSONObject on = p.profile().optJSONObject("online");
                if (p.nick() == null || on == null) continue;
                people.put(person(p, me));
                if ("game".equals(on.optString("state"))) inGame++; else inLauncher++;
            }
            for (Clan c : clans.values())
                for (String[] pl : c.places)
                    places.put(new JSONObject().put("game", pl[0]).put("level", pl[1]).put("owner", c.faction)
                            .put("clan", new JSONObject().put("tag", c.tag).put("color", c.color))
                            .put("top", new JSONArray().put(new JSONObject().put("tag", c.tag).put("points", c.influence))));
            Servers.json(ex, 200, new JSONObject().put("people", people).put("places", places)
                    .put("inGame", inGame).put("inLauncher", inLauncher).put("emission", false));
        });
        handle("top", (ex, me, b) -> {
            List<Player> ranked = ranked();
            JSONArray list = new JSONArray(), cl = new JSONArray();
            for (Player p : ranked) list.put(person(p, me).put("points", p.xp).put("level", level(p.xp)));
            List<Clan> byInfluence = new ArrayList<>(clans.values());
            byInfluence.sort(Comparator.comparingLong((Clan c) -> -c.influence));
            for (Clan c : byInfluence) cl.put(clan(c).put("points", c.influence));
            Servers.json(ex, 200, new JSONObject().put("players", list).put("clans", cl)
                    .put("place", ranked.indexOf(me) + 1));
        });
        handle("friends", (ex, me, b) -> {
            if (b == null) {
                JSONArray fr = new JSONArray(), asks = new JSONArray();
                for (String id : me.friends) fr.put(person(players.get(id), me));
                for (String id : me.asks) asks.put(person(players.get(id), me));
                Servers.json(ex, 200, new JSONObject().put("friends", fr).put("requests", asks));
                return;
            }
            Player p = byNick(b.optString("nick"));
            if (p == null || p == me || me.nick() == null) { Servers.json(ex, 404, err("nick")); return; }
            // a request both ways makes friends
            boolean both = me.asks.remove(p.id) || me.friends.contains(p.id);
            if (both) { me.friends.add(p.id); p.friends.add(me.id); }
            else p.asks.add(me.id);
            Servers.json(ex, 200, new JSONObject().put("friends", both));
        });
        handle("clans", (ex, me, b) -> {
            if (b != null) {
                Clan c = clans.get(b.optString("id"));
                boolean join = "join".equals(b.optString("action"));
                if (c == null || me.nick() == null || join == (me.clan != null) || !join && !c.id.equals(me.clan)) {
                    Servers.json(ex, 409, err("clan"));
                    return;
                }
                me.clan = join ? c.id : null;
                Servers.json(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            JSONArray all = new JSONArray();
            for (Clan c : clans.values()) all.put(clan(c));
            JSONObject out = new JSONObject().put("clans", all);
            Clan mine = clans.get(me.clan);
            if (mine != null) {
                JSONArray pl = new JSONArray();
                for (String[] p : mine.places) pl.put(new JSONObject().put("game", p[0]).put("level", p[1]));
                out.put("mine", clan(mine).put("places", pl));
            }
            Servers.json(ex, 200, out);
        });
        handle("contracts", (ex, me, b) -> {
            if (b == null) {
                Servers.json(ex, 200, new JSONObject().put("contracts", new JSONArray(me.contracts)).put("exp", exp(me.xp)));
                return;
            }
            JSONObject k = find(me.contracts, b.optString("id"));
            if (k == null || !k.optBoolean("done") || k.optBoolean("claimed")) { Servers.json(ex, 409, err("contract")); return; }
            k.put("claimed", true);
            me.xp += k.optLong("xp");
            Servers.json(ex, 200, new JSONObject().put("contract", k).put("exp", exp(me.xp)));
        });
        handle("gifts", (ex, me, b) -> {
            if (b == null) {
                Servers.json(ex, 200, new JSONObject().put("gifts", new JSONArray(me.gifts)).put("days", me.days));
                return;
            }
            JSONObject g = find(me.gifts, b.optString("id"));
            if (g == null || !g.optBoolean("ready") || g.optBoolean("claimed")) { Servers.json(ex, 409, err("gift")); return; }
            g.put("claimed", true);
            me.coins += g.optLong("coins");
            Servers.json(ex, 200, new JSONObject().put("gift", g).put("balance", me.coins));
        });
        handle("dm", (ex, me, b) -> {
            if (b != null) {
                Player to = byNick(b.optString("to"));
                String text = b.optString("text").trim();
                if (to == null || me.nick() == null || text.isEmpty()) { Servers.json(ex, 404, err("nick")); return; }
                messages.add(new JSONObject().put("from", me.id).put("to", to.id).put("text", text).put("read", false));
                unread(to);
                Servers.json(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            Player with = byNick(Servers.query(ex).get("with"));
            if (with != null) {
                JSONArray out = new JSONArray();
                for (JSONObject m : messages) {
                    boolean in = m.getString("from").equals(with.id) && m.getString("to").equals(me.id);
                    if (!in && !(m.getString("from").equals(me.id) && m.getString("to").equals(with.id))) continue;
                    if (in) m.put("read", true);
                    out.put(new JSONObject().put("from", players.get(m.getString("from")).nick()).put("text", m.getString("text")));
                }
                unread(me);
                Servers.json(ex, 200, new JSONObject().put("messages", out));
                return;
            }
            Map<String, JSONObject> threads = new LinkedHashMap<>();
            for (JSONObject m : messages) {
                String other = m.getString("from").equals(me.id) ? m.getString("to")
                        : m.getString("to").equals(me.id) ? m.getString("from") : null;
                if (other == null) continue;
                JSONObject t = threads.get(other);
                if (t == null) threads.put(other, t = person(players.get(other), me).put("unread", 0));
                t.put("last", m.getString("text"));
                if (m.getString("to").equals(me.id) && !m.getBoolean("read")) t.put("unread", t.getInt("unread") + 1);
            }
            Servers.json(ex, 200, new JSONObject().put("threads", new JSONArray(threads.values())));
        });
        handle("squads", (ex, me, b) -> {
            if (b == null) { Servers.json(ex, 200, squads(me)); return; }
            Social.Squad s = null;
            String role = "guest";
            if ("open".equals(b.optString("action")) && me.nick() != null) {
                // one's own open squad is handed out again; a member leaves the squad it was in
                s = Social.squadOf(me.id);
                if (s != null && !s.host.equals(me.id)) s.members.remove(me.id);
                if (s == null || !s.host.equals(me.id)) {
                    s = Social.squad("r" + (++rooms), me.id);
                    keys.put(s.room, key());
                }
                role = "host";
            } else if ("join".equals(b.optString("action")) && me.nick() != null) {
                String host = host(b.optString("room"));
                Social.Squad t = host == null ? null : Social.squadOf(host);
                if (t != null && me.friends.contains(host) && t.members.size() < Relay.GUESTS
                        && !t.members.contains(me.id)) {
                    t.members.add(me.id);
                    s = t;
                }
            }
            if (s == null) { Servers.json(ex, 409, err("squad")); return; }
            Servers.json(ex, 200, new JSONObject().put("role", role).put("room", s.room).put("key", keys.get(s.room))
                    .put("relay", Relay.start()));
        });
    }

    /** Back to the stand-in's own Zone: its players and clans, one open squad; no messages. */
    public static synchronized void reset() throws JSONException {
        players.clear(); clans.clear(); messages.clear(); keys.clear();
        clans.put("c1", new Clan("c1", "ВОЛК", "Волки Кордона", "loner", 0, 3, 1800));
        clans.put("c2", new Clan("c2", "ДЗР", "Долг Зоны", "duty", 12, 1, 2600));
        clans.put("c3", new Clan("c3", "СВБ", "Вольные", "freedom", 4, 2, 900));
        clans.get("c1").places.add(new String[]{"anomaly", "l01_escape"});
        clans.get("c1").places.add(new String[]{"soc", "l02_garbage"});
        clans.get("c2").places.add(new String[]{"soc", "l05_bar"});
        clans.get("c2").places.add(new String[]{"anomaly", "l07_military"});
        clans.get("c3").places.add(new String[]{"cop", "zaton"});
        seed("Стрелок", 7, 41000, "game", "anomaly", "l12u_sarcofag", "c2");
        seed("Клык", 12, 15400, "game", "anomaly", "l01_escape", "c1");
        seed("Бес", 21, 9800, "game", "cop", "zaton", "c3");
        seed("Призрак", 4, 6200, "game", "soc", "l05_bar", null);
        seed("Лис", 16, 2300, "launcher", null, null, null);
        seed("Шрам", 9, 800, null, null, null, "c1");
        Social.Squad s = Social.squad("r" + (++rooms), byNick("Клык").id);
        keys.put(s.room, key());
    }

    /** Makes the app's player (its social id) and the stand-in's player nick friends. */
    public static synchronized void befriend(String id, String nick) throws JSONException {
        Player me = player(id), p = byNick(nick);
        me.friends.add(p.id);
        p.friends.add(me.id);
    }

    /** A message from the stand-in's player nick to the app's player (its social id), unread. */
    public static synchronized void write(String nick, String id, String text) throws JSONException {
        messages.add(new JSONObject().put("from", byNick(nick).id).put("to", player(id).id).put("text", text).put("read", false));
    }

    /** The key of a squad's room. */
    public static synchronized String key(String room) {
        return keys.get(room);
    }

    private interface Call {
        void on(HttpExchange ex, Player me, JSONObject body) throws Exception;
    }

    /** GET carries the player in me=, POST in its body (SocialApi.body); a GET's body is null. */
    private static void handle(String path, Call call) {
        Servers.handle(Social.HOST, API + path, ex -> {
            JSONObject b = "POST".equals(ex.getRequestMethod()) ? new JSONObject(Servers.body(ex)) : null;
            String id = b != null ? b.optString("me") : Servers.query(ex).get("me");
            if (id == null || id.isEmpty()) { Servers.json(ex, 403, err("me")); return; }
            synchronized (Hub.class) {
                call.on(ex, player(id), b);
            }
        });
    }

    private static Player player(String id) throws JSONException {
        Player p = players.get(id);
        if (p != null) return p;
        p = new Player(id);
        p.contracts.add(contract("k1", "Убить 10 собак", "mu:dog", 10, 10, 150));
        p.contracts.add(contract("k2", "Провести в Зоне 5 ч", "st:time", 18000, 5400, 300));
        p.contracts.add(contract("k3", "Пройти 10 км", "st:dist", 10000, 2400, 200));
        p.gifts.add(new JSONObject().put("id", "g1").put("name", "Жетоны").put("sub", "Подарок дня").put("coins", 100)
                .put("n", 100).put("tier", 0).put("ready", true).put("claimed", false));
        p.gifts.add(new JSONObject().put("id", "g2").put("name", "Аптечки").put("sub", "Завтра").put("icon", "st:med")
                .put("n", 3).put("tier", 1).put("ready", false).put("claimed", false));
        players.put(id, p);
        return p;
    }

    private static void seed(String nick, int portrait, long xp, String state, String game, String level, String clan)
            throws JSONException {
        Player p = player("p-" + players.size());
        p.xp = xp;
        p.clan = clan;
        p.days = 1 + (int) (xp / 1000);
        JSONObject prof = p.profile().put("nick", nick).put("portrait", portrait)
                .put("stats", new JSONObject().put("time", xp * 3).put("dist", xp * 2).put("kill", xp / 40).put("mutant", xp / 60)
                        .put("mutants", new JSONObject().put("dog", xp / 200).put("bloodsucker", xp / 2000))
                        .put("factions", new JSONObject().put("bandit", xp / 300).put("military", xp / 1000)));
        prof.remove("online");
        if (state != null) prof.put("online", new JSONObject().put("state", state).putOpt("game", game).putOpt("level", level));
    }

    private static JSONObject contract(String id, String title, String icon, long goal, long value, long xp)
            throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("icon", icon).put("goal", goal)
                .put("value", value).put("xp", xp).put("done", value >= goal).put("claimed", false);
    }

    /** Who the player is to me: nick, face, where now, friend or not. */
    private static JSONObject person(Player p, Player me) throws JSONException {
        JSONObject prof = p.profile();
        return new JSONObject().put("nick", p.nick()).put("portrait", prof.optInt("portrait", 1))
                .put("friend", me.friends.contains(p.id)).putOpt("online", prof.optJSONObject("online"));
    }

    private static JSONObject profile(Player p, Player me) throws JSONException {
        JSONObject o = person(p, me).put("exp", exp(p.xp)).put("days", p.days).put("place", ranked().indexOf(p) + 1)
                .putOpt("stats", p.profile().optJSONObject("stats"));
        if (clans.containsKey(p.clan)) o.put("clan", clan(clans.get(p.clan)));
        // kills by kind from the stats: mutants {species: n} and factions {faction: n}, named
        JSONObject stats = p.profile().optJSONObject("stats");
        for (String kind : new String[] {"mutants", "factions"}) {
            JSONObject by = stats == null ? null : stats.optJSONObject(kind);
            JSONArray list = new JSONArray();
            for (java.util.Iterator<String> it = by == null ? null : by.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                if (by.optLong(k) > 0) list.put(new JSONObject().put(kind.equals("mutants") ? "species" : "faction", k)
                        .put("name", NAMES.optString(k, k)).put("n", by.optLong(k)));
            }
            o.put(kind, list);
        }
        o.put("medals", new JSONArray().put(new JSONObject().put("id", "firstblood").put("title", "Первая кровь")
                .put("done", p.xp >= 1000).put("value", Math.min(p.xp, 1000)).put("goal", 1000)));
        if (p == me) {
            int gifts = 0, deals = 0;
            for (JSONObject g : me.gifts) if (g.getBoolean("ready") && !g.getBoolean("claimed")) gifts++;
            for (JSONObject k : me.contracts) if (k.getBoolean("done") && !k.getBoolean("claimed")) deals++;
            o.put("balance", me.coins).put("online", Social.online()).put("dm", unread(me))
                    .put("badges", new JSONArray().put(0).put(0).put(0).put(me.asks.size()).put(0).put(gifts).put(deals).put(0));
        }
        return o;
    }

    /** Counts the player's unread messages and tells Social, whose presence answers carry them. */
    private static int unread(Player p) throws JSONException {
        int n = 0;
        for (JSONObject m : messages) if (m.getString("to").equals(p.id) && !m.getBoolean("read")) n++;
        Social.unread(p.id, n);
        return n;
    }

    private static JSONObject clan(Clan c) throws JSONException {
        int n = 0;
        for (Player p : players.values()) if (c.id.equals(p.clan)) n++;
        return new JSONObject().put("id", c.id).put("tag", c.tag).put("name", c.name).put("emblem", c.emblem)
                .put("color", c.color).put("influence", c.influence).put("members", n);
    }

    /** Level on the curve 100·(level−1)^1.75 and the experience where it starts and ends. */
    private static JSONObject exp(long xp) throws JSONException {
        int level = level(xp);
        return new JSONObject().put("level", level).put("xp", xp).put("from", start(level)).put("to", start(level + 1));
    }

    private static int level(long xp) {
        int level = 1;
        while (level < 100 && start(level + 1) <= xp) level++;
        return level;
    }

    private static long start(int level) {
        return Math.round(100 * Math.pow(Math.max(0, level - 1), 1.75));
    }

    private static List<Player> ranked() {
        List<Player> out = new ArrayList<>();
        for (Player p : players.values()) if (p.nick() != null) out.add(p);
        out.sort(Comparator.comparingLong((Player p) -> -p.xp));
        return out;
    }

    /** The player's own squad and the friends' squads with room left. */
    private static JSONObject squads(Player me) throws JSONException {
        JSONObject out = new JSONObject();
        Social.Squad mine = Social.squadOf(me.id);
        if (mine != null) out.put("mine", squad(mine, me));
        JSONArray open = new JSONArray();
        for (String id : me.friends) {
            Social.Squad s = Social.squadOf(id);
            if (s != null && s.host.equals(id) && s != mine && s.members.size() < Relay.GUESTS) open.put(squad(s, me));
        }
        return out.put("open", open);
    }

    private static JSONObject squad(Social.Squad s, Player me) throws JSONException {
        JSONArray members = new JSONArray();
        for (String id : s.members) members.put(person(player(id), me));
        return new JSONObject().put("room", s.room).put("host", person(player(s.host), me)).put("members", members);
    }

    /** The host of a room the hub handed out, or null. */
    private static String host(String room) {
        for (Player p : players.values()) {
            Social.Squad s = Social.squadOf(p.id);
            if (s != null && s.room.equals(room)) return s.host;
        }
        return null;
    }

    private static String key() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static Player byNick(String nick) {
        for (Player p : players.values()) if (p.nick() != null && p.nick().equalsIgnoreCase(nick == null ? "" : nick.trim())) return p;
        return null;
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (o.optString("id").equals(id)) return o;
        return null;
    }

    private static JSONObject err(String what) throws JSONException {
        return new JSONObject().put("error", what);
    }
}
