/*
 * Builds the social section's screen: a top bar, a content area, and a bottom tab bar, and fills
 * the content with a page for the open tab, built from JSON fetched off the UI thread. Every
 * request runs on one shared single-thread executor, and results return through a main-looper
 * Handler. A result is drawn only if the target page's tag still holds the token of that request.
 * Extra pages (character creation, messages, another player's dossier) stack over the tab page in
 * `pages`, and back() pops them. Actions go out as POSTs through act(); their callbacks refresh
 * the header and reload the tab only when no page covers it.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Соцраздел «Сталкеры»: шапка SocialViews.TopBar, под ней страница открытой вкладки, внизу
 * HubViews.TabBar с вкладками TopBar.TABS. Вкладка при каждом открытии берёт свои данные у
 * SocialApi (GET) и строит виды, которые их рисуют; действия — сталкер, друзья, кланы, контракты,
 * подарки, сообщения, отряд — уходят POST-ом. Отряд запускает игру через хост.
 * Здесь же подписи величин контрактов (SocialViews.ContractCard): время, путь и деньги.
 */
final class SocialPage implements SocialViews.TopListener, HubViews.TabBar.Listener {

    /** Кто открыл раздел. */
    interface Host {
        /**
         * The constructor passes this directory to SocialApi.init.
         */
        File shopDir();
        void close();
        /** Отряд собран или найден: игра стартует с ним. */
        void coop(String role, String room, String relay, String key);
        /** Непрочитанные сообщения: счётчик на карточке «СТАЛКЕРЫ». */
        void badge(int count);
    }

    /**
     * Tab indices: they index DATA and are the cases in build(), so their order must match
     * TopBar.TABS.
     */
    static final int ZONE = 0, DOSSIER = 1, TOP = 2, FRIENDS = 3, CLANS = 4, GIFTS = 5, CONTRACTS = 6, SQUAD = 7;
    /** Данные вкладок, в порядке TopBar.TABS. */
    private static final String[] DATA = {"zone", "me", "top", "friends", "clans", "gifts", "contracts", "squads"};
    /**
     * Shown when a request gets no reply at all or the server answers with a code of 500 or more.
     */
    private static final String NO_LINK = "Нет связи с Зоной. Проверьте интернет и попробуйте ещё раз";
    /**
     * Default refusal text for actions that have no more specific message.
     */
    private static final String FAIL = "Не вышло. Попробуйте ещё раз";
    /** Тиры подарков; цвета — ShopPage.TIER_COLOR. */
    private static final String[] TIERS = {"ОБЫЧНЫЙ", "ХОРОШИЙ", "РЕДКИЙ", "ОСОБЫЙ", "ЛЕГЕНДАРНЫЙ"};
    /** Счётчики досье: ключ (он же иконка sc_st_*) и подпись. */
    private static final String[][] STATS = {{"time", "В Зоне"}, {"dist", "Пройдено"}, {"kill", "Убито врагов"},
        {"mutant", "Убито мутантов"}, {"art", "Артефактов"}, {"quest", "Заданий"}, {"money", "Заработано"},
        {"death", "Смертей"}};
    /**
     * Parallel to STATS by index: dossier() reads STAT_COLOR[i] for each STATS row, so both arrays
     * must keep the same length and order.
     */
    private static final int[] STAT_COLOR = {SocialArt.AMBER_HI, SocialArt.TEAL, SocialArt.RED, SocialArt.GREEN,
        SocialArt.VIOLET, SocialArt.AMBER_HI, SocialArt.VIOLET, SocialArt.RED};
    static final int TEXT = 0xFFE3D3EC, ACCENT = 0xFFD17FFA, DIM = 0xFF8C8674, LIVE = 0xFF52D8C8;

    /** Сеть раздела: один фоновый поток на все открытия. */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    private final Context ctx;
    private final Host host;
    /**
     * Every view change that follows a background request is posted through this main-looper
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Player id from SocialApi, appended as "me=" to every GET query.
     */
    private final String me;
    /**
     * root holds the column and the toast; content holds tabPage and every pushed page on top of
     * it; tabPage holds only the current tab's view.
     */
    private final FrameLayout root, content, tabPage;
    final SocialViews.TopBar top;
    final HubViews.TabBar tabs;
    private final TextView toastView;
    /** Страницы поверх вкладки: создание сталкера, сообщения, чужое досье. */
    private final List<FrameLayout> pages = new ArrayList<>();
    /** Страница переписок: к ней back() возвращает со свежим списком. */
    private FrameLayout dmList;
    /**
     * Stays -1 until the first onTab; onShow() treats a negative value as ZONE.
     */
    int tab = -1;
    /** Рейтинг: сталкеры или кланы. */
    private boolean topClans;
    /**
     * Kept as one Runnable instance so toast() can cancel the pending hide before scheduling a new
     * one.
     */
    private final Runnable hideToast = () -> toast().setVisibility(View.GONE);

    SocialPage(Context ctx, Host host) {
        this.ctx = ctx; this.host = host;
        // init runs before SocialApi.id is read on the next line.
        SocialApi.init(ctx, host.shopDir());
        me = SocialApi.id(ctx);
        root = new FrameLayout(ctx);
        root.setBackgroundColor(0xFF0B0B09);
        root.setClickable(true);     // касания не проходят под раздел
        LinearLayout col = box(true);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        top = new SocialViews.TopBar(ctx);
        top.listener = this;
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.setMargins(px(6), px(4), px(6), 0);
        col.addView(top, tl);
        content = new FrameLayout(ctx);
        content.setPadding(px(8), px(6), px(8), px(6));
        // Zero height with weight 1 lets content take all the space between the top bar and the
        // tab bar.
        col.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        tabPage = new FrameLayout(ctx);
        content.addView(tabPage, new FrameLayout.LayoutParams(-1, -1));
        tabs = new HubViews.TabBar(ctx);
        tabs.listener = this;
        col.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        // The toast is added to root after the column, so it draws over the content and sits 64dp
        // above the bottom edge.
        toastView = label("", 14, TEXT);
        toastView.setGravity(Gravity.CENTER);
        toastView.setPadding(px(18), px(10), px(18), px(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(8));
        bg.setColor(0xF0101014);
        bg.setStroke(px(1.5f), 0xFFAE3CE8);
        toastView.setBackground(bg);
        toastView.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT: the toast is only as large as its text plus padding.
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ll.bottomMargin = px(64);
        root.addView(toastView, ll);
    }

    View view() { return root; }

    /** Раздел на экране: сталкер «в лаунчере», свежие шапка и вкладка (сначала «Зона»). */
    void onShow() {
        // Presence is started on every show and stopped in onHide().
        SocialApi.startPresence("launcher", null);
        refreshMe();
        // When overlay pages are open, the tab is not reloaded, so the page the user left stays on
        // screen.
        if (pages.isEmpty()) onTab(tab < 0 ? ZONE : tab);
    }

    void onHide() {
        SocialApi.stopPresence();
    }

    /** Шаг назад по страницам; false, когда видна сама вкладка. */
    boolean back() {
        // Only pushed pages are removed; the tab page itself never is.
        if (pages.isEmpty()) return false;
        content.removeView(pages.remove(pages.size() - 1));
        // The page that becomes visible is the new top of the stack, or tabPage once the stack is
        // empty.
        FrameLayout shown = pages.isEmpty() ? tabPage : pages.get(pages.size() - 1);
        shown.setVisibility(View.VISIBLE);
        if (shown == dmList) threads();   // прочитанное и отвеченное — как на сервере
        return true;
    }

    // ─── шапка и вкладки ─────────────────────────────────────────────────

    @Override public void onTab(int i) {
        dmList = null;   // список переписок уходит вместе со страницами, перечитывать его незачем
        // back() keeps popping until it returns false, so every pushed page is gone and tabPage is
        // visible before the tab loads.
        while (back()) { /* к самой вкладке */ }
        tab = i;
        // The same index marks the selection on both bars.
        tabs.sel = i;
        top.sel = i;
        tabs.invalidate();
        loadTab();
    }

    @Override public void onBack() { host.close(); }

    /** Свой сталкер: без ника — создание, иначе досье. */
    @Override public void onMe() {
        // nick stays null until header() receives a reply with a non-empty nick, so before that,
        // tapping one's own character opens creation.
        if (top.nick == null) create();
        else onTab(DOSSIER);
    }

    @Override public void onDm() { messages(); }

    /** Свой профиль для шапки: ник, портрет, монеты, эфир, непрочитанное и счётчики вкладок. */
    void refreshMe() {
        // On failure get() returns null and the header keeps its previous values.
        io.execute(() -> {
            JSONObject o = get("me?me=" + me);
            if (o != null) ui.post(() -> header(o));
        });
    }

    /**
     * Missing fields fall back to defaults: portrait 1, balance and online -1, dm 0.
     */
    private void header(JSONObject o) {
        top.nick = str(o, "nick");
        top.portrait = o.optInt("portrait", 1);
        top.balance = o.optLong("balance", -1);
        top.online = o.optInt("online", -1);
        top.dm = o.optInt("dm");
        JSONArray b = o.optJSONArray("badges");
        // With no "badges" array every counter becomes 0; a shorter array leaves the extra
        // counters at 0 through optInt.
        for (int i = 0; i < tabs.badges.length; i++) tabs.badges[i] = b == null ? 0 : b.optInt(i);
        top.invalidate();
        tabs.invalidate();
        // The host receives the same unread count the top bar shows.
        host.badge(top.dm);
    }

    private void loadTab() {
        // The index is captured so build() gets the tab that was requested; a later request for
        // tabPage replaces the token anyway.
        int i = tab;
        // For the friends tab, for example, the query is "friends?me=" + me + "&g=" +
        // ShopApi.GAME.
        fetch(tabPage, DATA[i] + "?me=" + me + "&g=" + ShopApi.GAME, o -> build(i, o));
    }

    private View build(int i, JSONObject o) {
        switch (i) {
            case ZONE: return zone(o);
            // A reply without a nick means the player has no character yet.
            case DOSSIER: return str(o, "nick") == null ? noCharacter() : dossier(o, true);
            case TOP: return rating(o);
            case FRIENDS: return friends(o);
            case CLANS: return clans(o);
            case GIFTS: return gifts(o);
            case CONTRACTS: return contracts(o);
            // Index 7 (SQUAD) and any other value fall here.
            default: return squad(o);
        }
    }

    // ─── Зона ────────────────────────────────────────────────────────────

    /**
     * Общая карта HubMap: игроки в игре стопками на метках и кольца фракций-владельцев. Метка
     * открывает панель уровня (ПДА и кто там); «КАРТА ИГРЫ» — карту участков этой игры SectionMap
     * с кланами-владельцами.
     */
    private View zone(JSONObject o) {
        // Reused by both maps' listeners; entries that are not JSON objects have already been
        // dropped by list().
        List<JSONObject> people = list(o.optJSONArray("people"));
        JSONArray places = o.optJSONArray("places");
        FrameLayout f = new FrameLayout(ctx);
        HubViews.HubMap map = new HubViews.HubMap(ctx);
        map.setPeople(people);
        map.setOwners(places);
        // A missing flag reads as false.
        map.emission = o.optBoolean("emission");
        SocialViews.SectionMap sections = new SocialViews.SectionMap(ctx);
        // The section map and the side panel start hidden; the listeners below show and hide them.
        sections.setVisibility(View.GONE);
        LinearLayout side = box(true);
        side.setBackground(new HubViews.Panel(ctx, true));
        side.setPadding(px(8), px(8), px(8), px(8));
        side.setVisibility(View.GONE);
        f.addView(map, new FrameLayout.LayoutParams(-1, -1));
        f.addView(sections, new FrameLayout.LayoutParams(-1, -1));
        // The side panel is 210dp wide; map.insetR is set to 214dp when it opens so the map leaves
        // room for it.
        f.addView(side, new FrameLayout.LayoutParams(px(210), -1, Gravity.END));
        TextView count = label("● в игре " + o.optInt("inGame") + " · в лаунчере " + o.optInt("inLauncher"), 11, LIVE);
        count.setLetterSpacing(.08f);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(-2, -2);
        cl.setMargins(px(10), px(8), 0, 0);
        f.addView(count, cl);

        // Map tap: marks the place, then gathers the people whose online state is "game" and whose
        // place key equals the selected one.
        map.listener = (game, level) -> {
            map.selected = HubViews.HubMap.placeKey(game, level);
            map.insetR = px(214);
            String name = SocialViews.SectionMap.nameOf(SocialViews.SectionMap.sectionOf(game, level));
            List<JSONObject> here = new ArrayList<>();
            for (JSONObject p : people) {
                JSONObject on = p.optJSONObject("online");
                // Anyone who is not in the "game" state gets a null key and is never counted here.
                String k = on == null || !"game".equals(on.optString("state")) ? null
                    : HubViews.HubMap.placeKey(on.optString("game"), on.optString("level"));
                if (k != null && k.equals(map.selected)) here.add(p);
            }
            // The Pda picture receives whether anyone is on this level.
            levelPanel(side, new SocialViews.Pda(ctx, level, name, !here.isEmpty()), name, here,
                plate("КАРТА ИГРЫ", false, v -> {
                    // Switches to the section map of the same game: fills it, highlights the
                    // tapped level's section, and hides the map, the counter and the panel.
                    sections.setGame(game);
                    fillSections(sections, people, places);
                    sections.show(SocialViews.SectionMap.sectionOf(game, level));
                    sections.setVisibility(View.VISIBLE);
                    map.setVisibility(View.GONE);
                    count.setVisibility(View.GONE);
                    side.setVisibility(View.GONE);
                }));
        };
        // The section map reports two events: a section was tapped, or another game was chosen in
        // its switcher.
        sections.listener = new SocialViews.SectionMap.Listener() {
            @Override public void onSelect(String key) {
                sections.show(key);
                SocialViews.SectionMap.Sec sec = SocialViews.SectionMap.find(key);
                // A key with no known section just closes the panel.
                if (sec == null) { side.setVisibility(View.GONE); return; }
                Object[] owner = sections.owners.get(key);
                List<JSONObject> here = sections.people.get(key);
                // owner[0] is the Integer colour and owner[1] the tag, as fillSections() stores
                // them; without an owner a default colour is used and no tag is shown.
                levelPanel(side, new SocialViews.SectionThumb(ctx, sec, owner == null ? 0xFFAE3CE8 : (Integer) owner[0]),
                    SocialViews.SectionMap.nameOf(key) + (owner == null ? "" : "  [" + owner[1] + "]"),
                    here == null ? new ArrayList<>() : here,
                    plate("ОБЩАЯ КАРТА", false, v -> {
                        sections.setVisibility(View.GONE);
                        side.setVisibility(View.GONE);
                        // Clearing the inset and the selection returns the shared map to its
                        // full-width, unselected state.
                        map.insetR = 0;
                        map.selected = null;
                        map.setVisibility(View.VISIBLE);
                        count.setVisibility(View.VISIBLE);
                    }));
            }
            @Override public void onGame(String game) {
                // setGame comes first, because fillSections groups people only for m.game.
                sections.setGame(game);
                fillSections(sections, people, places);
                side.setVisibility(View.GONE);
            }
        };
        return f;
    }

    /** Игроки по участкам игры карты, кланы-владельцы участков и счётчики переключателя игр. */
    private static void fillSections(SocialViews.SectionMap m, List<JSONObject> people, JSONArray places) {
        m.people.clear();
        m.owners.clear();
        m.countCop = m.countSoc = m.countCs = m.countAn = 0;
        for (JSONObject p : people) {
            JSONObject on = p.optJSONObject("online");
            if (on == null || !"game".equals(on.optString("state"))) continue;
            String g = on.optString("game");
            // The counters count in-game players of every game before the filter below; a game
            // outside these four is counted nowhere.
            if ("cop".equals(g)) m.countCop++;
            else if ("soc".equals(g)) m.countSoc++;
            else if ("cs".equals(g)) m.countCs++;
            else if ("anomaly".equals(g)) m.countAn++;
            // Only players in the map's current game are grouped by section.
            if (!g.equals(m.game)) continue;
            String k = SocialViews.SectionMap.sectionOf(g, on.optString("level"));
            // A list is created the first time a section key appears.
            if (!m.people.containsKey(k)) m.people.put(k, new ArrayList<>());
            m.people.get(k).add(p);
        }
        // The loop condition also covers a null places array.
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject pl = places.optJSONObject(i);
            JSONObject clan = pl == null ? null : pl.optJSONObject("clan");
            if (clan == null) continue;
            // When two places map to the same section key, the later one overwrites the earlier
            // owner.
            m.owners.put(SocialViews.SectionMap.sectionOf(pl.optString("game"), pl.optString("level")),
                new Object[]{SocialArt.clanColor(clan.optInt("color")), clan.optString("tag")});
        }
        m.invalidate();
    }

    /** Панель уровня справа: картинка, имя, кто там сейчас, кнопка смены карты. */
    private void levelPanel(LinearLayout side, View picture, String name, List<JSONObject> here, View button) {
        // The panel is rebuilt from scratch on each call.
        side.removeAllViews();
        side.addView(picture, new LinearLayout.LayoutParams(-1, px(96)));
        TextView t = label(name.toUpperCase(SocialViews.RU), 14, TEXT);
        t.setPadding(0, px(6), 0, px(2));
        side.addView(t);
        // An empty list shows "тихо"; otherwise the count is followed by a word form chosen by
        // SocialViews.plural.
        side.addView(label(here.isEmpty() ? "тихо" : here.size() + " "
            + SocialViews.plural(here.size(), "сталкер", "сталкера", "сталкеров") + " в игре", 11, LIVE));
        LinearLayout list = box(true);
        for (JSONObject p : here) list.addView(person(p, 30), gap(-1, 4));
        // The scroll list takes weight 1, which keeps the button pinned at the bottom of the
        // panel.
        side.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        side.addView(button, new LinearLayout.LayoutParams(-1, px(34)));
        side.setVisibility(View.VISIBLE);
    }

    // ─── Досье ───────────────────────────────────────────────────────────

    private View noCharacter() {
        LinearLayout c = box(true);
        c.setGravity(Gravity.CENTER);
        c.addView(status("У вас ещё нет сталкера. Выберите ник и лицо — и вас увидит вся Зона"));
        // gap() takes width and height already in pixels and only the top margin in dp, hence px()
        // on 220 and 44 but not on 12.
        c.addView(plate("Создать сталкера", true, v -> create()), gap(px(220), 12, px(44)));
        return c;
    }

    /** Досье: фото, жетон, опыт и место, дни в Зоне, счётчики, медали, мутанты и фракции. */
    private View dossier(JSONObject o, boolean own) {
        LinearLayout c = box(true);
        LinearLayout head = box(false);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(new SocialViews.Avatar(ctx, SocialViews.Avatar.PHOTO, o.optInt("portrait", 1)),
            new LinearLayout.LayoutParams(px(130), px(92)));
        LinearLayout right = box(true);
        JSONObject exp = o.optJSONObject("exp");
        // The title from HubViews.titleOf wins; otherwise the level title inside "exp" is used.
        String title = HubViews.titleOf(o);
        if (title == null && exp != null) title = exp.optString("title", null);
        JSONObject clan = o.optJSONObject("clan");
        // Clan members show "[tag] name" in place of the title.
        String sub = clan != null ? "[" + clan.optString("tag") + "] " + clan.optString("name") : title;
        right.addView(new SocialViews.DogTag(ctx, str(o, "nick"), sub), new LinearLayout.LayoutParams(-1, px(48)));
        SocialViews.XpBar xp = new SocialViews.XpBar(ctx);
        xp.set(exp == null ? new JSONObject() : exp,
            o.optInt("place") > 0 ? "#" + o.optInt("place") + " в рейтинге" : null);
        right.addView(xp, gap(-1, 6, px(38)));
        // weight(10) gives a 10dp left margin and weight 1, so this column takes the space between
        // the photo and the seal.
        head.addView(right, weight(10));
        int days = o.optInt("days");
        head.addView(new SocialViews.Seal(ctx, String.valueOf(days),
            SocialViews.plural(days, "день", "дня", "дней") + " в Зоне"), gap(px(88), 10, px(88)));
        c.addView(head);
        // Offered only on another player's dossier when the reply does not mark them as a friend.
        if (!own && !o.optBoolean("friend")) {
            String nick = str(o, "nick");
            c.addView(plate("Добавить в друзья", true, v -> addFriend(nick)), gap(px(220), 8, px(36)));
        }
        JSONObject stats = o.optJSONObject("stats");
        if (stats != null) {
            SocialViews.Grid g = grid(150, 52);
            for (int i = 0; i < STATS.length; i++) {
                // Keys missing from the reply are skipped; tiles follow the order of STATS.
                if (!stats.has(STATS[i][0])) continue;
                // amount() picks hours, kilometres or money formatting by key.
                g.addView(new SocialViews.StatTile(ctx, STATS[i][0], amount(STATS[i][0], stats.optLong(STATS[i][0])),
                    STATS[i][1], STAT_COLOR[i]));
            }
            section(c, "Статистика", g);
        }
        JSONArray medals = o.optJSONArray("medals");
        // Each group below adds its section only when its array has entries.
        if (medals != null && medals.length() > 0) {
            SocialViews.Grid g = grid(76, 96);
            for (int i = 0; i < medals.length(); i++) g.addView(new SocialViews.Medal(ctx, medals.optJSONObject(i)));
            section(c, "Медали", g);
        }
        JSONArray mutants = o.optJSONArray("mutants");
        if (mutants != null && mutants.length() > 0) {
            SocialViews.Grid g = grid(76, 92);
            for (int i = 0; i < mutants.length(); i++) {
                JSONObject m = mutants.optJSONObject(i);
                g.addView(new SocialViews.MutantCard(ctx, m.optString("species"), m.optString("name"), m.optLong("n")));
            }
            section(c, "Мутанты", g);
        }
        JSONArray factions = o.optJSONArray("factions");
        if (factions != null && factions.length() > 0) {
            SocialViews.Grid g = grid(76, 92);
            for (int i = 0; i < factions.length(); i++) {
                JSONObject f = factions.optJSONObject(i);
                g.addView(new SocialViews.FactionCard(ctx, f.optString("faction"), f.optString("name"), f.optLong("n")));
            }
            section(c, "Враги", g);
        }
        // The whole dossier scrolls as one column.
        return scroll(c);
    }

    /** Чужое досье поверх вкладки. */
    void profile(String nick) {
        // A null nick or one's own nick opens the dossier tab instead of an overlay page.
        if (nick == null || nick.equals(top.nick)) { onTab(DOSSIER); return; }
        // push() hides the current page and adds the new one before the request starts, so it
        // shows the loading status at once.
        fetch(push(), "player?me=" + me + "&nick=" + enc(nick), o -> dossier(o, false));
    }

    /** Создание сталкера: ник и один из портретов. */
    void create() {
        FrameLayout page = push();
        LinearLayout c = box(true);
        c.addView(label("НОВЫЙ СТАЛКЕР", 18, TEXT));
        EditText nick = input("Ник: от 3 до 16 знаков");
        c.addView(nick, gap(px(300), 8, px(40)));
        c.addView(label("ЛИЦО", 12, DIM), gap(-1, 10));
        SocialViews.Grid faces = grid(54, 0);
        // A one-element array, so the click lambdas can change the choice; portrait 1 is
        // preselected.
        int[] picked = {1};
        for (int i = 1; i <= SocialArt.PORTRAITS; i++) {
            SocialViews.Avatar a = new SocialViews.Avatar(ctx, SocialViews.Avatar.SQUARE, i);
            a.selected = i == 1;
            int n = i;
            a.setOnClickListener(v -> {
                picked[0] = n;
                for (int k = 0; k < faces.getChildCount(); k++) {
                    ((SocialViews.Avatar) faces.getChildAt(k)).selected = k == n - 1;
                    faces.getChildAt(k).invalidate();
                }
            });
            faces.addView(a);
        }
        c.addView(faces, gap(-1, 4));
        SocialViews.Plate go = plate("Создать", true, null);
        go.setOnClickListener(v -> {
            String n = nick.getText().toString().trim();
            // The check runs on the trimmed text: "ab" is refused, 3 to 16 characters pass.
            if (n.length() < 3 || n.length() > 16) { toast("Ник — от 3 до 16 знаков"); return; }
            // busy is cleared in the callback on success and on refusal alike.
            go.busy = true;
            go.invalidate();
            // "Этот ник уже занят" is shown on a refusal below 500; no reply or a 5xx shows
            // NO_LINK.
            act("me", "Этот ник уже занят", r -> {
                go.busy = false;
                go.invalidate();
                if (r == null) return;
                // The creation page is popped first, then the reply fills the header like a "me"
                // reply would.
                back();
                header(r);
                toast("Добро пожаловать в Зону, " + n);
                // The dossier is reloaded only when it is the open tab.
                if (tab == DOSSIER) loadTab();
            }, "nick", n, "portrait", picked[0]);
        });
        c.addView(go, gap(px(220), 10, px(44)));
        fill(page, scroll(c));
    }

    // ─── Рейтинг ─────────────────────────────────────────────────────────

    /** Тройка лучших на пьедестале и остальные строками; сталкеры или кланы. */
    private View rating(JSONObject o) {
        LinearLayout c = box(true);
        LinearLayout sw = box(false);
        // Both toggles rebuild from the same reply with no new request; the reply carries both the
        // players and the clans lists.
        sw.addView(plate("Сталкеры", !topClans, v -> { topClans = false; fill(tabPage, rating(o)); }), gap(px(130), 0, px(32)));
        sw.addView(plate("Кланы", topClans, v -> { topClans = true; fill(tabPage, rating(o)); }), side(px(130), 8, px(32)));
        // The place label appears only for a positive place.
        if (o.optInt("place") > 0) {
            TextView place = label("Ваше место: " + o.optInt("place"), 13, LIVE);
            sw.addView(place, side(-2, 16, -2));
            sw.setGravity(Gravity.CENTER_VERTICAL);
        }
        c.addView(sw);
        JSONArray list = o.optJSONArray(topClans ? "clans" : "players");
        List<JSONObject> rows = list(list);
        SocialViews.Podium podium = new SocialViews.Podium(ctx);
        podium.clans = topClans;
        // Up to three podium slots are filled; with fewer rows the remaining slots keep their
        // defaults.
        for (int i = 0; i < 3 && i < rows.size(); i++) {
            podium.top[i] = rows.get(i);
            podium.values[i] = ShopPage.fmt(rows.get(i).optLong("points")) + (topClans ? " влияния" : " опыта");
        }
        // Podium taps open profiles only in players mode.
        if (!topClans) podium.tap = r -> profile(str(podium.top[r], "nick"));
        c.addView(podium, gap(-1, 6, px(170)));
        // Rows start at the fourth entry: i = 3 shows "#4".
        for (int i = 3; i < rows.size(); i++) {
            JSONObject r = rows.get(i);
            LinearLayout row = box(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(new HubViews.Panel(ctx, false));
            row.setPadding(px(10), px(4), px(10), px(4));
            row.addView(label("#" + (i + 1), 14, DIM), new LinearLayout.LayoutParams(px(40), -2));
            if (topClans) {
                row.addView(new SocialViews.Hex(ctx, r.optInt("emblem"), r.optInt("color")), side(px(30), 0, px(30)));
                row.addView(label("[" + r.optString("tag") + "] " + r.optString("name"), 14, TEXT), side(0, 8, -2, 1));
            } else {
                row.addView(new SocialViews.Avatar(ctx, SocialViews.Avatar.RING, r.optInt("portrait", 1)), side(px(30), 0, px(30)));
                row.addView(label(r.optString("nick"), 14, HubViews.nickColor(r, TEXT)), side(0, 8, -2, 1));
                row.addView(new SocialViews.LevelChip(ctx, r.optInt("level", 1)), side(-2, 8, -2));
                String nick = r.optString("nick");
                row.setOnClickListener(v -> profile(nick));
            }
            row.addView(label(ShopPage.fmt(r.optLong("points")), 14, ACCENT), side(-2, 12, -2));
            c.addView(row, gap(-1, 4));
        }
        return scroll(c);
    }

    // ─── Друзья ──────────────────────────────────────────────────────────

    private View friends(JSONObject o) {
        LinearLayout c = box(true);
        LinearLayout add = box(false);
        EditText nick = input("Ник сталкера");
        add.addView(nick, new LinearLayout.LayoutParams(px(260), px(40)));
        // The trimmed text goes to addFriend(), which ignores an empty nick.
        add.addView(plate("Добавить", true, v -> addFriend(nick.getText().toString().trim())), side(px(140), 8, px(40)));
        c.addView(add);
        List<JSONObject> asks = list(o.optJSONArray("requests"));
        if (!asks.isEmpty()) {
            LinearLayout l = box(true);
            for (JSONObject p : asks) {
                LinearLayout row = person(p, 40);
                String n = p.optString("nick");
                // Accepting a request sends the same "add" action as adding by nick.
                row.addView(plate("Принять", true, v -> addFriend(n)), side(px(120), 8, px(32)));
                l.addView(row, gap(-1, 4));
            }
            section(c, "Зовут в друзья", l);
        }
        List<JSONObject> all = list(o.optJSONArray("friends"));
        LinearLayout l = box(true);
        for (JSONObject p : all) {
            LinearLayout row = person(p, 40);
            String n = p.optString("nick");
            row.addView(plate("Написать", false, v -> thread(n)), side(px(120), 8, px(32)));
            l.addView(row, gap(-1, 4));
        }
        // The heading still shows the count, e.g. "Друзья · 0".
        if (all.isEmpty()) l.addView(status("Пока никого. Добавьте сталкера по нику"));
        section(c, "Друзья · " + all.size(), l);
        return scroll(c);
    }

    private void addFriend(String nick) {
        // An empty nick sends nothing.
        if (nick.isEmpty()) return;
        act("friends", "Нет сталкера с таким ником", r -> {
            if (r == null) return;
            // "friends" true in the reply means the request made both players friends; otherwise
            // only a request was sent.
            toast(r.optBoolean("friends") ? "Теперь вы друзья с " + nick : "Заявка отправлена: " + nick);
            refreshMe();
            // The friends tab is reloaded only when it is open and uncovered.
            if (pages.isEmpty() && tab == FRIENDS) loadTab();
        }, "action", "add", "nick", nick);
    }

    // ─── Кланы ───────────────────────────────────────────────────────────

    private View clans(JSONObject o) {
        LinearLayout c = box(true);
        JSONObject mine = o.optJSONObject("mine");
        if (mine != null) {
            LinearLayout head = box(false);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setBackground(new HubViews.Panel(ctx, true));
            head.setPadding(px(10), px(8), px(10), px(8));
            head.addView(new SocialViews.Hex(ctx, mine.optInt("emblem"), mine.optInt("color")), side(px(56), 0, px(56)));
            LinearLayout t = box(true);
            t.addView(label("[" + mine.optString("tag") + "] " + mine.optString("name"), 17, TEXT));
            int n = mine.optInt("members");
            t.addView(label(n + " " + SocialViews.plural(n, "боец", "бойца", "бойцов") + " · ваш клан", 12, DIM), gap(-1, 4));
            head.addView(t, side(0, 10, -2, 1));
            // Leaving sends the player's own clan id.
            head.addView(plate("Покинуть", false, v -> clanAction("leave", mine.optString("id"))), side(px(130), 8, px(34)));
            c.addView(head);
            SocialViews.Grid land = grid(110, 70);
            JSONArray places = mine.optJSONArray("places");
            for (int i = 0; places != null && i < places.length(); i++) {
                JSONObject pl = places.optJSONObject(i);
                // Places whose section is unknown are skipped, and the heading appears only if at
                // least one thumb was added.
                SocialViews.SectionMap.Sec s = SocialViews.SectionMap.find(
                    SocialViews.SectionMap.sectionOf(pl.optString("game"), pl.optString("level")));
                if (s != null) land.addView(new SocialViews.SectionThumb(ctx, s, SocialArt.clanColor(mine.optInt("color"))));
            }
            if (land.getChildCount() > 0) section(c, "Земли клана", land);
        }
        List<JSONObject> all = list(o.optJSONArray("clans"));
        // max starts at 1, so InfluenceBar never gets a zero maximum even when every clan has 0
        // influence.
        long max = 1;
        for (JSONObject k : all) max = Math.max(max, k.optLong("influence"));
        LinearLayout l = box(true);
        for (JSONObject k : all) {
            LinearLayout row = box(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(new SocialViews.Hex(ctx, k.optInt("emblem"), k.optInt("color")), side(px(40), 0, px(40)));
            LinearLayout t = box(true);
            int n = k.optInt("members");
            t.addView(label("[" + k.optString("tag") + "] " + k.optString("name") + "  ·  " + n + " "
                + SocialViews.plural(n, "боец", "бойца", "бойцов"), 13, TEXT));
            // Matching ids mark the player's own clan on its bar.
            boolean own = mine != null && mine.optString("id").equals(k.optString("id"));
            t.addView(new SocialViews.InfluenceBar(ctx, "Влияние", k.optLong("influence"), max,
                SocialArt.clanColor(k.optInt("color")), own), gap(-1, 4, px(18)));
            row.addView(t, side(0, 10, -2, 1));
            // The join button is offered only to players with no clan.
            if (mine == null) row.addView(plate("Вступить", true, v -> clanAction("join", k.optString("id"))),
                side(px(130), 8, px(34)));
            l.addView(row, gap(-1, 6));
        }
        section(c, "Кланы Зоны", l);
        return scroll(c);
    }

    private void clanAction(String action, String id) {
        act("clans", FAIL, r -> {
            if (r == null) return;
            toast("join".equals(action) ? "Вы вступили в клан" : "Вы покинули клан");
            // The tab is reloaded only when clans is open and no page covers it.
            if (tab == CLANS && pages.isEmpty()) loadTab();
        }, "action", action, "id", id);
    }

    // ─── Подарки ─────────────────────────────────────────────────────────

    /** Витрина подарка Stage и «ЗАБРАТЬ»; справа дни подряд и все подарки плитками. */
    private View gifts(JSONObject o) {
        List<JSONObject> all = list(o.optJSONArray("gifts"));
        LinearLayout c = box(false);
        LinearLayout left = box(true);
        SocialViews.Stage stage = new SocialViews.Stage(ctx);
        left.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        SocialViews.Plate take = plate("Забрать", true, null);
        left.addView(take, gap(-1, 6, px(42)));
        c.addView(left, new LinearLayout.LayoutParams(0, -1, 11));
        LinearLayout right = box(true);
        int days = o.optInt("days");
        right.addView(label("ПОДАРОК КАЖДЫЙ ДЕНЬ · " + days + " " + SocialViews.plural(days, "день", "дня", "дней")
            + " подряд", 13, TEXT));
        SocialViews.Pips pips = new SocialViews.Pips(ctx);
        pips.days = days;
        right.addView(pips, gap(px(200), 6, px(18)));
        SocialViews.Grid g = grid(64, 0);
        JSONObject first = null;
        for (JSONObject gift : all) {
            // The first gift that is ready and not yet claimed is preselected; if none is, the
            // first gift is shown.
            if (first == null && gift.optBoolean("ready") && !gift.optBoolean("claimed")) first = gift;
            SocialViews.Tile t = new SocialViews.Tile(ctx, giftArt(gift), gift.optInt("n", 1));
            // Claimed gifts are dimmed to 45% opacity.
            t.setAlpha(gift.optBoolean("claimed") ? .45f : 1f);
            t.setOnClickListener(v -> showGift(stage, take, gift));
            g.addView(t);
        }
        right.addView(scroll(g), gap(-1, 8, 0, 1));
        c.addView(right, side(0, 12, -1, 10));
        // With no gifts the built layout is dropped and only the status text is returned.
        if (all.isEmpty()) return status("Подарков пока нет — загляните завтра");
        showGift(stage, take, first != null ? first : all.get(0));
        return c;
    }

    private void showGift(SocialViews.Stage stage, SocialViews.Plate take, JSONObject gift) {
        // The tier is clamped to 0..4: tier 7 becomes 4 and -1 becomes 0, so TIERS and TIER_COLOR
        // are never indexed out of range.
        int t = Math.max(0, Math.min(TIERS.length - 1, gift.optInt("tier")));
        stage.name = gift.optString("name");
        stage.sub = gift.optString("sub", null);
        stage.tier = TIERS[t];
        stage.tierColor = ShopPage.TIER_COLOR[t];
        stage.coins = gift.has("coins");
        stage.item = giftArt(gift);
        stage.invalidate();
        boolean claimed = gift.optBoolean("claimed"), ready = gift.optBoolean("ready");
        // Claimed gives "Получено", ready "Забрать", otherwise "Ещё рано".
        take.setText(claimed ? "Получено" : ready ? "Забрать" : "Ещё рано");
        take.setEnabled(ready && !claimed);
        // The listener is replaced on every showGift, so the button always claims the gift
        // currently on the stage.
        take.setOnClickListener(v -> {
            take.busy = true;
            take.invalidate();
            act("gifts", FAIL, r -> {
                take.busy = false;
                take.invalidate();
                if (r == null) return;
                toast("Подарок получен: " + gift.optString("name"));
                refreshMe();
                if (tab == GIFTS && pages.isEmpty()) loadTab();
            }, "id", gift.optString("id"));
        });
    }

    private Bitmap giftArt(JSONObject gift) {
        // Coin gifts use the coin picture; every other gift resolves its icon key through art().
        return gift.has("coins") ? SocialArt.bmp(ctx, R.drawable.sc_coins) : art(gift.optString("icon"));
    }

    // ─── Контракты ───────────────────────────────────────────────────────

    /** Кольцо уровня и контракты; выполненный забирается касанием: опыт идёт в уровень. */
    private View contracts(JSONObject o) {
        LinearLayout c = box(false);
        HubViews.LevelRing ring = new HubViews.LevelRing(ctx);
        ring(ring, o.optJSONObject("exp"));
        c.addView(ring, new LinearLayout.LayoutParams(px(150), px(150)));
        SocialViews.Grid g = grid(230, 74);
        for (JSONObject k : list(o.optJSONArray("contracts"))) {
            SocialViews.ContractCard card = new SocialViews.ContractCard(ctx, k);
            // Each card claims itself; claim() ignores taps on cards that are not claimable or
            // already busy.
            card.setOnClickListener(v -> claim(card, ring));
            g.addView(card);
        }
        // An empty grid is replaced by a status text.
        View list = g.getChildCount() == 0 ? status("Контрактов пока нет") : scroll(g);
        c.addView(list, side(0, 10, -1, 1));
        return c;
    }

    private static void ring(HubViews.LevelRing ring, JSONObject exp) {
        // Without "exp" the ring keeps its previous values.
        if (exp == null) return;
        ring.level = exp.optInt("level", 1);
        ring.xp = exp.optLong("xp");
        ring.caption = "УРОВЕНЬ";
        ring.invalidate();
    }

    private void claim(SocialViews.ContractCard card, HubViews.LevelRing ring) {
        // The busy flag blocks a second POST while the first is still running.
        if (!card.claimable() || card.busy) return;
        card.busy = true;
        card.invalidate();
        act("contracts", FAIL, r -> {
            card.busy = false;
            // Only a reply carrying the updated contract changes the card, the ring and the
            // header.
            if (r != null && r.optJSONObject("contract") != null) {
                card.contract = r.optJSONObject("contract");
                ring(ring, r.optJSONObject("exp"));
                toast("+" + ShopPage.fmt(card.contract.optLong("xp")) + " опыта");
                refreshMe();
            }
            // Invalidated in both outcomes so the cleared busy state is drawn.
            card.invalidate();
        }, "id", card.contract.optString("id"));
    }

    // ─── Отряд ───────────────────────────────────────────────────────────

    /** Совместная игра: собрать свой отряд или вступить в отряд друга; игра стартует с комнатой. */
    private View squad(JSONObject o) {
        LinearLayout c = box(true);
        FrameLayout banner = new FrameLayout(ctx);
        banner.addView(new SocialViews.Scene(ctx, "loc_escape"), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout t = box(true);
        t.setPadding(px(14), px(12), px(14), px(12));
        t.addView(label("ОТРЯД", 22, TEXT));
        t.addView(label("До трёх сталкеров в одной Зоне: командир ведёт, бойцы идут за ним", 13, DIM), gap(-1, 4));
        // Opening a squad sends no room; the server's reply supplies one.
        t.addView(plate("Собрать отряд", true, v -> coop("open", null)), gap(px(220), 10, px(40)));
        banner.addView(t, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        c.addView(banner, new LinearLayout.LayoutParams(-1, px(130)));
        JSONObject mine = o.optJSONObject("mine");
        // The own squad is listed only when the reply includes its leader.
        if (mine != null && mine.optJSONObject("host") != null) {
            LinearLayout l = box(true);
            l.addView(person(mine.optJSONObject("host"), 36), gap(-1, 4));
            for (JSONObject p : list(mine.optJSONArray("members"))) l.addView(person(p, 36), gap(-1, 4));
            section(c, "Ваш отряд", l);
        }
        LinearLayout l = box(true);
        for (JSONObject s : list(o.optJSONArray("open"))) {
            JSONObject lead = s.optJSONObject("host");
            if (lead == null) continue;
            LinearLayout row = person(lead, 40);
            // The leader plus the members: two members show "3/3".
            int n = 1 + list(s.optJSONArray("members")).size();
            row.addView(label(n + "/3", 14, ACCENT), side(-2, 8, -2));
            String room = s.optString("room");
            row.addView(plate("Вступить", true, v -> coop("join", room)), side(px(130), 8, px(34)));
            l.addView(row, gap(-1, 4));
        }
        // Rows exist only for squads that have a leader, so an empty or all-leaderless list shows
        // the placeholder.
        if (l.getChildCount() == 0) l.addView(status("Никто из друзей сейчас не собирает отряд"));
        section(c, "Отряды друзей", l);
        return scroll(c);
    }

    /** Комната от сервера: роль, комната, ретранслятор и ключ — игре (GameActivity.startCoop). */
    private void coop(String action, String room) {
        // Starts the game only when the reply carries a non-empty room; relay and key may be null
        // through str().
        Consumer<JSONObject> go = r -> {
            if (r == null) return;
            if (str(r, "room") == null) { toast(FAIL); return; }
            host.coop(r.optString("role"), r.optString("room"), str(r, "relay"), str(r, "key"));
        };
        // With no room this opens a squad; with a room it joins it, and a refusal gets its own
        // message.
        if (room == null) act("squads", FAIL, go, "action", action);
        else act("squads", "Отряд уже полный или распущен", go, "action", action, "room", room);
    }

    // ─── Сообщения ───────────────────────────────────────────────────────

    /** Переписки: с кем, последнее сообщение и непрочитанные. */
    void messages() {
        // The list page is remembered so that back() refetches it when it becomes visible again.
        dmList = push();
        threads();
    }

    private void threads() {
        fetch(dmList, "dm?me=" + me, o -> {
            LinearLayout c = box(true);
            c.addView(label("СООБЩЕНИЯ", 18, TEXT));
            List<JSONObject> all = list(o.optJSONArray("threads"));
            for (JSONObject t : all) {
                LinearLayout row = person(t, 36);
                int unread = t.optInt("unread");
                // The unread marker appears only for a positive count; the label is otherwise
                // empty but keeps its place.
                row.addView(label(unread > 0 ? "● " + unread : "", 14, ACCENT), side(-2, 8, -2));
                String n = t.optString("nick");
                // This replaces the profile click that person() set on the row.
                row.setOnClickListener(v -> thread(n));
                c.addView(row, gap(-1, 6));
            }
            if (all.isEmpty()) c.addView(status("Сообщений нет. Напишите другу из вкладки «Друзья»"));
            return scroll(c);
        });
    }

    /** Переписка с одним сталкером и ответ ему. */
    void thread(String nick) {
        FrameLayout page = push();
        String query = "dm?me=" + me + "&with=" + enc(nick);
        // An anonymous class rather than a lambda, so `this` inside the send button's callback is
        // the Function itself and can be handed back to fetch() to rebuild the page.
        Function<JSONObject, View> show = new Function<JSONObject, View>() {
            @Override public View apply(JSONObject o) {
                LinearLayout c = box(true);
                c.addView(label(nick.toUpperCase(SocialViews.RU), 18, TEXT));
                LinearLayout lines = box(true);
                for (JSONObject m : list(o.optJSONArray("messages"))) {
                    // A message is the player's own whenever its sender is not the other nick.
                    boolean mine = !nick.equals(m.optString("from"));
                    TextView b = label(m.optString("text"), 14, mine ? 0xFF15061A : TEXT);
                    b.setPadding(px(10), px(6), px(10), px(6));
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(px(8));
                    bg.setColor(mine ? ACCENT : 0xFF1E1C18);
                    b.setBackground(bg);
                    LinearLayout.LayoutParams bl = gap(-2, 4);
                    // Own messages align to the end, the other player's to the start.
                    bl.gravity = mine ? Gravity.END : Gravity.START;
                    lines.addView(b, bl);
                }
                c.addView(scroll(lines), gap(-1, 6, 0, 1));
                LinearLayout send = box(false);
                EditText text = input("Сообщение");
                send.addView(text, new LinearLayout.LayoutParams(0, px(40), 1));
                SocialViews.Plate go = plate("Отправить", true, null);
                go.setOnClickListener(v -> {
                    String s = text.getText().toString().trim();
                    if (s.isEmpty()) return;
                    // After a successful send the same page is fetched again with the same query.
                    act("dm", FAIL, r -> { if (r != null) fetch(page, query, this); }, "to", nick, "text", s);
                });
                send.addView(go, side(px(150), 8, px(40)));
                c.addView(send, gap(-1, 6));
                // Posted, so it runs after this build returns, each time the conversation is
                // rendered.
                ui.post(SocialPage.this::refreshMe);   // прочитанное ушло из счётчика
                return c;
            }
        };
        fetch(page, query, show);
    }

    // ─── сеть ────────────────────────────────────────────────────────────

    /** Грузит страницу в фоне; ответ на устаревший запрос той же страницы не показывается. */
    private void fetch(FrameLayout into, String query, Function<JSONObject, View> build) {
        // A fresh token per call overwrites the page's tag, so any earlier pending reply for the
        // same page finds a different tag and is dropped.
        Object token = new Object();
        into.setTag(token);
        // A loading text replaces the view only on an empty page or the tab page; other pages,
        // such as a conversation being refetched after sending, keep their content until the reply
        // arrives.
        if (into.getChildCount() == 0 || into == tabPage) fill(into, status("Связь с Зоной…"));
        io.execute(() -> {
            JSONObject o = get(query);
            ui.post(() -> {
                // A null reply shows NO_LINK instead of calling build.
                if (into.getTag() == token) fill(into, o == null ? status(NO_LINK) : build.apply(o));
            });
        });
    }

    /** Ответ API или null, если связи нет или сервер отказал. */
    private static JSONObject get(String query) {
        // Any exception or a reply that is not ok both come back as null.
        try {
            ShopApi.Reply r = SocialApi.get(query);
            return r != null && r.ok() ? r.body : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** POST в фоне; done получает ответ, а при отказе — null после тоста с fail. */
    private void act(String path, String fail, Consumer<JSONObject> done, Object... kv) {
        io.execute(() -> {
            ShopApi.Reply r;
            try {
                // SocialApi.body builds the request body from the alternating key, value pairs in
                // kv.
                r = SocialApi.post(path, SocialApi.body(kv));
            } catch (Exception e) {
                r = null;
            }
            // Copied into a final local so the posted lambda can capture it.
            ShopApi.Reply got = r;
            ui.post(() -> {
                if (got != null && got.ok()) { done.accept(got.body); return; }
                // No reply or a code of 500 or more shows NO_LINK; any other refusal (400, for
                // example) shows the caller's text, then done gets null.
                toast(got == null || got.code >= 500 ? NO_LINK : fail);
                done.accept(null);
            });
        });
    }

    // ─── виды ────────────────────────────────────────────────────────────

    private FrameLayout push() {
        (pages.isEmpty() ? tabPage : pages.get(pages.size() - 1)).setVisibility(View.INVISIBLE);
        // The page below is made INVISIBLE rather than GONE, so it keeps its layout; the new page
        // is added last and draws on top inside content.
        FrameLayout page = new FrameLayout(ctx);
        page.setBackgroundColor(0xFF0B0B09);
        pages.add(page);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        return page;
    }

    private static void fill(FrameLayout into, View v) {
        // Replaces whatever the container held with one view filling it.
        into.removeAllViews();
        into.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Строка сталкера: лицо с лампой «в сети / в игре», ник в цвет профиля, где он сейчас. */
    private LinearLayout person(JSONObject p, int size) {
        LinearLayout row = box(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        SocialViews.Avatar face = new SocialViews.Avatar(ctx, SocialViews.Avatar.SQUARE, p.optInt("portrait", 1));
        face.state = SocialViews.stateOf(p);
        row.addView(face, new LinearLayout.LayoutParams(px(size), px(size)));
        LinearLayout t = box(true);
        String nick = p.optString("nick");
        TextView n = label(nick, 14, HubViews.nickColor(p, TEXT));
        n.setSingleLine();
        n.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(n);
        // Conversation rows carry "last", the latest message, which replaces the location line.
        String sub = p.has("last") ? p.optString("last") : where(p);
        // State 2 is the case where() labels "в игре", so in-game players get the live colour.
        TextView s = label(sub, 11, face.state == 2 ? LIVE : DIM);
        s.setSingleLine();
        s.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(s, gap(-1, 3));
        row.addView(t, side(0, 8, -2, 1));
        // Callers may replace this listener, as the messages list does.
        row.setOnClickListener(v -> profile(nick));
        return row;
    }

    /** Где сталкер: уровень в игре, лаунчер или не в сети. */
    private static String where(JSONObject p) {
        JSONObject on = p.optJSONObject("online");
        switch (SocialViews.stateOf(p)) {
            case 2:
                // A level name sent by the server wins; otherwise the name is looked up from game
                // and level, and an empty result leaves only "в игре".
                String name = on.optString("levelName", "");
                if (name.isEmpty() && !on.optString("level").isEmpty())
                    name = SocialViews.SectionMap.nameOf(SocialViews.SectionMap.sectionOf(on.optString("game"), on.optString("level")));
                return name.isEmpty() ? "в игре" : "в игре · " + name;
            case 1: return "в лаунчере";
            default: return "не в сети";
        }
    }

    /** Картинка по ключу «вид:имя», как у контрактов: мутант, медаль, иначе значок статистики. */
    private Bitmap art(String icon) {
        // The key splits at the first colon: "mu:x" gives a mutant picture, "md:x" a medal, and
        // anything else a stat icon; a key with no colon, such as "time", is used whole.
        String[] parts = icon.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : parts[0];
        if (parts[0].equals("mu")) return SocialArt.mutant(ctx, arg);
        if (parts[0].equals("md")) return SocialArt.medal(ctx, arg);
        return SocialArt.stat(ctx, arg);
    }

    /** Величина счётчика по его виду: время, путь, деньги или просто число. */
    private static String amount(String key, long v) {
        // Any key other than time, dist or money is shown as a plain formatted number.
        if (key.equals("time")) return hours(v);
        if (key.equals("dist")) return km(v);
        if (key.equals("money")) return big(v);
        return ShopPage.fmt(v);
    }

    private void section(LinearLayout c, String title, View body) {
        TextView t = label(title.toUpperCase(SocialViews.RU), 12, DIM);
        t.setLetterSpacing(.14f);
        c.addView(t, gap(-1, 12));
        c.addView(body, gap(-1, 6));
    }

    private SocialViews.Scroll scroll(View inner) {
        SocialViews.Scroll s = new SocialViews.Scroll(ctx);
        s.addView(inner, new FrameLayout.LayoutParams(-1, -2));
        return s;
    }

    private SocialViews.Grid grid(int minCellDp, int cellDp) {
        // A non-positive cell size passes 0 unchanged; a positive one is converted from dp to
        // pixels.
        return new SocialViews.Grid(ctx, minCellDp, cellDp <= 0 ? 0 : px(cellDp));
    }

    private SocialViews.Plate plate(String text, boolean amber, View.OnClickListener click) {
        SocialViews.Plate p = new SocialViews.Plate(ctx, text, amber);
        // Every plate built here uses 12dp text.
        p.textDp = 12;
        if (click != null) p.setOnClickListener(click);
        return p;
    }

    private EditText input(String hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setSingleLine();
        e.setTextColor(TEXT);
        e.setHintTextColor(DIM);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        e.setBackground(new SocialArt.Nine(ctx, SocialArt.INPUT, 0.2f));
        e.setPadding(px(12), 0, px(12), 0);
        return e;
    }

    private TextView label(String t, float sp, int color) {
        TextView v = new TextView(ctx);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setTypeface(SocialArt.COND);
        v.setIncludeFontPadding(false);
        return v;
    }

    private TextView status(String t) {
        TextView v = label(t, 15, DIM);
        v.setGravity(Gravity.CENTER);
        v.setPadding(px(16), px(24), px(16), px(24));
        return v;
    }

    private TextView toast() { return toastView; }

    /**
     * The pending hide is removed before a new one is posted, so each new message stays up for the
     * full 2600 ms.
     */
    void toast(String msg) {
        toastView.setText(msg);
        toastView.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideToast);
        ui.postDelayed(hideToast, 2600);
    }

    private LinearLayout box(boolean vertical) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return l;
    }

    /** Параметры в колонке: ширина, отступ сверху (dp), высота и вес. */
    private LinearLayout.LayoutParams gap(int w, int topDp, int h, float weight) {
        // Width and height are raw pixels or -1/-2 (MATCH_PARENT/WRAP_CONTENT); only the top
        // margin is converted from dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        lp.topMargin = px(topDp);
        return lp;
    }

    private LinearLayout.LayoutParams gap(int w, int topDp, int h) { return gap(w, topDp, h, 0); }

    private LinearLayout.LayoutParams gap(int w, int topDp) { return gap(w, topDp, -2, 0); }

    /** Параметры в строке: ширина, отступ слева (dp), высота и вес. */
    private LinearLayout.LayoutParams side(int w, int leftDp, int h, float weight) {
        // As in gap(), width and height stay in pixels and only the left margin is in dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        lp.leftMargin = px(leftDp);
        return lp;
    }

    private LinearLayout.LayoutParams side(int w, int leftDp, int h) { return side(w, leftDp, h, 0); }

    /**
     * Zero width with weight 1: the view takes the row's remaining space after a left margin in
     * dp.
     */
    private LinearLayout.LayoutParams weight(int leftDp) { return side(0, leftDp, -2, 1); }

    /**
     * Rounds the dp-to-pixel result to the nearest whole pixel.
     */
    private int px(float dp) { return Math.round(SocialArt.dp(ctx, dp)); }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        // A null array gives an empty list, and entries that are not JSON objects are skipped.
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    /** Строка из JSON или null, если её нет или она пуста. */
    private static String str(JSONObject o, String key) {
        // The isNull check makes a JSON null come back as null rather than as text.
        String s = o == null || o.isNull(key) ? null : o.optString(key, null);
        return s == null || s.isEmpty() ? null : s;
    }

    private static String enc(String s) {
        // Nicks are URL-encoded as UTF-8 before they go into a query string.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ─── подписи величин ─────────────────────────────────────────────────

    /** Секунды в часах: целые часы и от 10 ч — без дробной части (7200 → «2 ч»), иначе 5400 → «1,5 ч». */
    static String hours(long sec) {
        // Whole hours and anything from 36000 s up use integer division, so 37800 gives "10 ч";
        // otherwise Locale.ROOT prints a dot, which is then swapped for a comma.
        return sec % 3600 == 0 || sec >= 36000 ? ShopPage.fmt(sec / 3600) + " ч"
                : String.format(Locale.ROOT, "%.1f ч", sec / 3600.0).replace('.', ',');
    }

    /** Метры в километрах, по тому же правилу: 5000 → «5 км», 2400 → «2,4 км», 42195 → «42 км». */
    static String km(long m) {
        // Integer division truncates: 42195 becomes 42 km and 999 m gives "1,0 км".
        return m % 1000 == 0 || m >= 10000 ? ShopPage.fmt(m / 1000) + " км"
                : String.format(Locale.ROOT, "%.1f км", m / 1000.0).replace('.', ',');
    }

    /** Крупная сумма денег: 9500 → «9 500», 250000 → «250 тыс.», 1200000 → «1,2 млн». */
    static String big(long n) {
        // Math.abs lets negative sums pass the same thresholds: -1500000 becomes "-1,5 млн".
        if (Math.abs(n) >= 1_000_000) return n % 1_000_000 == 0 ? ShopPage.fmt(n / 1_000_000) + " млн"
                : String.format(Locale.ROOT, "%.1f млн", n / 1e6).replace('.', ',');
        // Thousands use integer division, which truncates: 12999 shows as 12 тыс.; below 10000 the
        // full number is shown.
        return Math.abs(n) >= 10_000 ? ShopPage.fmt(n / 1000) + " тыс." : ShopPage.fmt(n);
    }
}
