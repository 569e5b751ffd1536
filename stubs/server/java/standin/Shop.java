/*
 * Serves a fixed catalogue, storefront and merc list as JSON, and keeps each wallet's token
 * balance and unacknowledged orders in memory. A buy is priced by price(): "merc:type:weapon" adds
 * the type's and the weapon's prices (merc:veteran:abakan is 1000 + 200 = 1200),
 * "svc:peace:faction" gives the peace price for a listed faction, "kit:id" and "svc:id" read the
 * storefront, and a bare sku reads the catalogue. Anything else prices at 0, which buy answers
 * with 400, as it does for the bandage, whose price is 0. The balance check, debit and order
 * listing in buy, and the removal in ack, run under the class lock, so two buys cannot both spend
 * the same tokens.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the shop API of launcher-site.example (/api/shop/, read by ShopApi, ShopPage,
 * MercPanel and GameActivity) and its payment pages. It serves its own small catalogue, storefront
 * and merc catalogue; wallets live in memory and start at 0 tokens. POST buy prices the order from
 * that data, answers 402 when the balance is short, else takes the tokens and lists the order on
 * the wallet until POST ack. The payment pages (/pay/..., /donate) never pay: only a test's own
 * call to credit() puts tokens on a wallet.
 */
public final class Shop {
    static final String HOST = "launcher-site.example";
    private static final String API = "/api/shop/";
    private static final Map<String, Long> balances = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> orders = new ConcurrentHashMap<>();
    private static final AtomicInteger seq = new AtomicInteger();

    static final JSONObject CATALOG = json("""
        {"items": [
          {"s": "wpn_ak74", "n": "АК-74", "p": 900, "c": 0, "t": 1},
          {"s": "wpn_abakan", "n": "АН-94 «Абакан»", "p": 1800, "c": 0, "t": 2},
          {"s": "wpn_val", "n": "АС «Вал»", "p": 2600, "c": 0, "t": 3},
          {"s": "ammo_5.45x39_fmj", "n": "Патроны 5.45×39", "p": 60, "c": 1, "t": 0},
          {"s": "exo_outfit", "n": "Экзоскелет", "p": 4200, "c": 2, "t": 4},
          {"s": "stalker_outfit", "n": "Комбинезон сталкера", "p": 700, "c": 2, "t": 1},
          {"s": "medkit", "n": "Аптечка", "p": 80, "c": 3, "t": 0},
          {"s": "antirad", "n": "Антирад", "p": 70, "c": 3, "t": 0},
          {"s": "bandage", "n": "Бинт", "p": 0, "c": 3, "t": 0},
          {"s": "af_medusa", "n": "Медуза", "p": 500, "c": 7, "t": 2},
          {"s": "detector_advanced", "n": "Детектор «Отклик»", "p": 450, "c": 8, "t": 1},
          {"s": "repair_kit", "n": "Ремкомплект", "p": 300, "c": 10, "t": 1}
        ]}""");

    static final JSONObject STOREFRONT = json("""
        {"kits": [
           {"id": "novice", "n": "Новичок", "d": "Всё, чтобы пережить первый день в Зоне.", "p": 1200,
            "old": 1500, "items": [["wpn_ak74", 1], ["ammo_5.45x39_fmj", 5], ["medkit", 3]]},
           {"id": "assault", "n": "Штурмовик", "d": "Ствол и броня для прорыва.", "p": 2400,
            "items": [["wpn_abakan", 1], ["stalker_outfit", 1]]}],
         "services": [
           {"id": "repair", "n": "Ремонт снаряжения", "d": "Оружие и броня как новые.", "p": 250},
           {"id": "heal", "n": "Полное лечение", "d": "Здоровье и радиация в норму.", "p": 150}],
         "peace": {"p": 800, "d": "Группировка перестаёт стрелять при встрече.",
           "factions": [["dolg", "Долг"], ["freedom", "Свобода"], ["military", "Военные"]]},
         "popular": ["kit:novice", "wpn_val", "svc:repair"],
         "packs": [
           {"id": "pack1", "t": 500, "price": "99 ₽", "url": "https://launcher-site.example/pay/pack1"},
           {"id": "pack2", "t": 1200, "price": "199 ₽", "url": "https://launcher-site.example/pay/pack2"},
           {"id": "pack3", "t": 3000, "price": "449 ₽", "url": "https://launcher-site.example/pay/pack3"},
           {"id": "pack4", "t": 7000, "price": "899 ₽", "url": "https://launcher-site.example/pay/pack4"}]}""");

    static final JSONObject MERCS = json("""
        {"max": 6, "q": 4,
         "types": [
           {"id": "rookie", "n": "Новичок", "d": "Дешёвый боец.", "p": 300, "aim": 2, "hp": 2},
           {"id": "fighter", "n": "Боец", "d": "Надёжный стрелок.", "p": 600, "aim": 3, "hp": 3},
           {"id": "veteran", "n": "Ветеран", "d": "Видел всё.", "p": 1000, "aim": 4, "hp": 4}],
         "weapons": [
           {"id": "ak74", "n": "АК-74", "s": "wpn_ak74", "p": 0, "dmg": 3, "range": 3},
           {"id": "abakan", "n": "Абакан", "s": "wpn_abakan", "p": 200, "dmg": 4, "range": 4}]}""");

    private Shop() {}

    static void install() {
        Servers.handle(HOST, API + "catalog", ex -> Servers.json(ex, 200, CATALOG));
        Servers.handle(HOST, API + "storefront", ex -> Servers.json(ex, 200, STOREFRONT));
        Servers.handle(HOST, API + "mercs", ex -> Servers.json(ex, 200, MERCS));
        Servers.handle(HOST, API + "wallet", ex -> {
            String w = Servers.query(ex).get("w");
            Servers.json(ex, 200, new JSONObject().put("game", Servers.query(ex).get("g"))
                    .put("balance", balances.getOrDefault(w, 0L)).put("orders", new JSONArray(list(w))));
        });
        Servers.handle(HOST, API + "buy", ex -> {
            JSONObject b = new JSONObject(Servers.body(ex));
            String w = b.getString("w"), s = b.getString("s");
            int n = b.optInt("n", 1);
            long unit = price(s);
            if (unit <= 0 || n < 1) {
                Servers.json(ex, 400, new JSONObject().put("error", "unknown order"));
                return;
            }
            synchronized (Shop.class) {
                long bal = balances.getOrDefault(w, 0L);
                if (unit * n > bal) {
                    Servers.json(ex, 402, new JSONObject().put("balance", bal));
                    return;
                }
                balances.put(w, bal - unit * n);
                JSONObject order = new JSONObject().put("id", "o" + seq.incrementAndGet()).put("s", s).put("n", n);
                list(w).add(order);
                Servers.json(ex, 200, new JSONObject().put("order", order).put("balance", bal - unit * n));
            }
        });
        Servers.handle(HOST, API + "ack", ex -> {
            JSONObject b = new JSONObject(Servers.body(ex));
            JSONArray ids = b.getJSONArray("ids");
            List<String> gone = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) gone.add(ids.getString(i));
            synchronized (Shop.class) {
                list(b.getString("w")).removeIf(o -> gone.contains(o.optString("id")));
            }
            Servers.json(ex, 200, new JSONObject().put("ok", true));
        });
        Servers.Handler page = ex -> Servers.reply(ex, 200, "text/html; charset=utf-8",
                ("<html><body><h1>Оплата</h1><p>Стенд: платежи здесь не проводятся.</p></body></html>")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Servers.handle(HOST, "/pay/", page);
        Servers.handle(HOST, "/donate", page);
    }

    /** Puts tokens on a wallet: the only way they get there. */
    public static void credit(String wallet, long tokens) {
        balances.merge(wallet, tokens, Long::sum);
    }

    private static synchronized List<JSONObject> list(String w) {
        return orders.computeIfAbsent(String.valueOf(w), k -> new ArrayList<>());
    }

    /** Price of one unit of an order's sku from the stand-in's own data; 0 when unknown. */
    private static long price(String s) throws Exception {
        String[] p = s.split(":");
        if (p[0].equals("merc") && p.length == 3) {
            JSONObject t = find(MERCS.getJSONArray("types"), "id", p[1]);
            JSONObject w = find(MERCS.getJSONArray("weapons"), "id", p[2]);
            return t == null || w == null ? 0 : t.getInt("p") + w.getInt("p");
        }
        if (p[0].equals("svc") && p.length == 3 && p[1].equals("peace")) {
            JSONObject pc = STOREFRONT.getJSONObject("peace");
            JSONArray fs = pc.getJSONArray("factions");
            for (int i = 0; i < fs.length(); i++) {
                if (fs.getJSONArray(i).getString(0).equals(p[2])) return pc.getInt("p");
            }
            return 0;
        }
        String shelf = p.length == 1 ? "items" : p.length == 2 && p[0].equals("kit") ? "kits"
                : p.length == 2 && p[0].equals("svc") ? "services" : null;
        if (shelf == null) return 0;
        JSONObject o = p.length == 1 ? find(CATALOG.getJSONArray(shelf), "s", s)
                : find(STOREFRONT.getJSONArray(shelf), "id", p[1]);
        return o == null ? 0 : o.getInt("p");
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString(key).equals(value)) return a.getJSONObject(i);
        }
        return null;
    }
}
