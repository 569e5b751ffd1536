package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Магазин жетонов: витрина ShopHome, страницы её разделов, карточки товара и оффера, вкладка
 * «Свой отряд» (MercPanel) и пополнение. Каталог, витрину, наёмников и баланс берёт у API
 * магазина (ShopApi) в фоне; покупка — POST buy, нехватка жетонов (402) ведёт к пополнению.
 * Открывается в лаунчере и поверх игры: хост решает, куда уходит заказ и где открыть оплату.
 */
final class ShopPage implements ShopHome.Host, MercPanel.Host {

    /** Кто открыл магазин: лаунчер или игра. */
    interface Host {
        File shopDir();
        void close();
        TextView slat(String text, boolean primary, float size);
        String wallet();
        /** Заказ оплачен: в игре он сразу уходит движку. */
        void bought(String oid, String sku, int n);
        /** Страница оплаты (пакеты жетонов). */
        void openPay(String url);
        boolean inGame();
    }

    /** Товар каталога: секция игры section, имя, цена в жетонах, раздел CATS, тир TIER_COLOR, иконка. */
    static final class Item {
        final String section, name;
        final int price, cat, tier;
        final Bitmap icon;
        Item(String section, String name, int price, int cat, int tier, Bitmap icon) {
            this.section = section; this.name = name; this.price = price;
            this.cat = cat; this.tier = tier; this.icon = icon;
        }
    }

    /** Разделы каталога, в порядке иконок ShopHome.CAT_ICON. */
    static final String[] CATS = { "Оружие", "Патроны", "Броня", "Медицина", "Еда", "Гранаты",
        "Обвесы", "Артефакты", "Снаряжение", "Запчасти", "Мастерская" };

    /** Цвет тира: обычное, хорошее, редкое, особое, легендарное. */
    static final int[] TIER_COLOR = { 0xFF9AA4A8, 0xFF6FBF5A, 0xFF4F9BE8, 0xFFB64FEE, 0xFFE8B030 };

    /** Арт жетона (sh_coin); его грузит первый ShopHome, до того жетон — простая монета. */
    static Bitmap coinArt;

    /** Сеть магазина: один фоновый поток на все его открытия. */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Shared by every fallback coin. drawToken resets its style and colour on each call, so
     * nothing may rely on its state between calls.
     */
    private static final Paint TOKEN = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final String NO_LINK =
        "Нет связи с магазином. Проверьте интернет и откройте магазин ещё раз";

    private final Context ctx;
    private final Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ShopHome home;
    private final MercPanel mercs;
    private final FrameLayout root, content;
    private final TextView back, title, tabHome, tabMercs, balanceView, toastView;
    /** Стек страниц: снизу витрина, сверху то, что видно; у каждой свой заголовок. */
    private final List<View> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private View homeView, topupPage;

    private final Map<String, Item> items = new HashMap<>();
    private final List<Item> priced = new ArrayList<>();
    private final List<ShopHome.Offer> kits = new ArrayList<>();
    private final List<ShopHome.Offer> services = new ArrayList<>();
    private final List<ShopHome.Offer> peace = new ArrayList<>();
    private final List<String> popular = new ArrayList<>();
    private final List<JSONObject> packs = new ArrayList<>();
    /**
     * loading blocks a second load while one is in flight. loaded turns true only once both
     * catalog and storefront arrive. busy blocks a second purchase until the first answers. shown
     * gates the panels' onShow.
     */
    private boolean loading, loaded, mercsReady, busy, shown;
    /** Баланс жетонов; −1 — ещё неизвестен. */
    private long balance = -1;

    /**
     * One instance, so toast() can cancel a pending hide with removeCallbacks before scheduling a
     * new one.
     */
    private final Runnable hideToast = new Runnable() {
        @Override public void run() {
            toastView.animate().alpha(0f).setDuration(250)
                .withEndAction(() -> toastView.setVisibility(View.GONE)).start();
        }
    };

    ShopPage(Context ctx, Host host) {
        this.ctx = ctx; this.host = host;
        home = new ShopHome(ctx, this);
        mercs = new MercPanel(ctx, this);
        root = new FrameLayout(ctx);
        root.setBackground(new ShopHome.BunkerBg(ctx, host.inGame()));
        root.setClickable(true);     // касания не проходят под магазин
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // верхняя полоса: назад, заголовок, вкладки, баланс, закрыть
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(px(12), px(6), px(12), px(4));
        back = host.slat("‹ НАЗАД", false, 40);
        back.setOnClickListener(v -> back());
        bar.addView(back, line(-2, 0));
        title = label("МАГАЗИН", 18, ShopHome.PAPER);
        title.setLetterSpacing(.12f);
        title.setGravity(Gravity.CENTER);
        title.setBackground(new ShopHome.FrameBg(ctx, ShopHome.TITLE, 8));
        title.setPadding(px(16), 0, px(16), 0);
        bar.addView(title, line(-2, 8));
        tabHome = tab("ВИТРИНА");
        tabHome.setOnClickListener(v -> { while (back()) { /* до витрины */ } });
        bar.addView(tabHome, line(-2, 12));
        tabMercs = tab("СВОЙ ОТРЯД");
        tabMercs.setOnClickListener(v -> openMercs());
        bar.addView(tabMercs, line(-2, 6));
        // The weight-1 spacer pushes the balance and the close button to the right edge.
        bar.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        balanceView = label("", 17, ShopHome.AMBER_HI);
        balanceView.setBackground(new ShopHome.FrameBg(ctx, ShopHome.BALANCE, 10));
        balanceView.setPadding(px(18), 0, px(18), 0);
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setOnClickListener(v -> topup());
        bar.addView(balanceView, line(-2, 8));
        TextView close = host.slat("✕", false, 40);
        close.setOnClickListener(v -> host.close());
        bar.addView(close, line(-2, 8));
        col.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        content = new FrameLayout(ctx);
        content.setPadding(px(12), px(4), px(12), 0);
        col.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        toastView = label("", 14, ShopHome.PAPER);
        toastView.setGravity(Gravity.CENTER);
        toastView.setPadding(px(18), px(10), px(18), px(10));
        toastView.setVisibility(View.GONE);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(-2, -2,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tl.bottomMargin = px(18);
        root.addView(toastView, tl);

        // The loading status becomes page 0. setBase later swaps it in place, so pages is never
        // empty and top() is never null in showTop.
        push(status("Загружаем витрину…"), "МАГАЗИН");
        showBalance();
        load();
    }

    View view() { return root; }

    void onShow() { shown = true; showTop(); }

    void onHide() {
        shown = false;
        home.onHide();
        mercs.onHide();
    }

    /** Возврат из оплаты: баланс мог вырасти; неудавшаяся загрузка повторяется. */
    void onResume() {
        // If the first load failed, returning retries the whole load rather than just the balance.
        if (!loaded) { load(); return; }
        // Directory and wallet are read on the UI thread before the task goes to io.
        File d = host.shopDir();
        String w = host.wallet();
        io.execute(() -> {
            JSONObject wal = get(d, "wallet?w=" + w);
            // A reply without "balance" keeps the current value. The update runs back on the UI
            // thread.
            if (wal != null) ui.post(() -> balanceChanged(balance, wal.optLong("balance", balance)));
        });
    }

    /** Шаг назад по страницам; false, когда открыта сама витрина. */
    boolean back() {
        // The bottom page, loading status or storefront, is never removed.
        if (pages.size() <= 1) return false;
        // Hide before removing, so the leaving panel gets its onHide.
        hideTop();
        content.removeView(pages.remove(pages.size() - 1));
        titles.remove(titles.size() - 1);
        showTop();
        return true;
    }

    // ─── загрузка ────────────────────────────────────────────────────────

    private void load() {
        if (loading) return;
        loading = true;
        File d = host.shopDir();
        String w = host.wallet();
        io.execute(() -> {
            // The four requests run one after another on the single io thread. Catalog and
            // storefront are required; mercs and wallet may come back null.
            JSONObject cat = get(d, "catalog"), front = get(d, "storefront");
            JSONObject merc = get(d, "mercs"), wal = get(d, "wallet?w=" + w);
            ui.post(() -> loaded(cat, front, merc, wal));
        });
    }

    /** Ответ API или null, если связи нет или сервер отказал. */
    private static JSONObject get(File dir, String path) {
        try {
            ShopApi.Reply r = ShopApi.get(dir, path);
            return r.ok() ? r.body : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void loaded(JSONObject cat, JSONObject front, JSONObject merc, JSONObject wal) {
        loading = false;
        // loaded stays false here, so onResume retries. loading is already reset to allow that
        // retry.
        if (cat == null || front == null) { setBase(status(NO_LINK)); return; }
        loaded = true;
        items.clear(); priced.clear();
        JSONArray is = cat.optJSONArray("items");
        if (is != null) for (int i = 0; i < is.length(); i++) {
            JSONObject o = is.optJSONObject(i);
            // Items without a section are skipped, since the section is the map key. A later item
            // with the same section replaces the earlier one in items.
            if (o == null || o.optString("s").isEmpty()) continue;
            // The name falls back to the section.
            Item it = new Item(o.optString("s"), o.optString("n", o.optString("s")), o.optInt("p"),
                o.optInt("c"), o.optInt("t"), icon(o.optString("icon")));
            items.put(it.section, it);
            // Only items with a positive price reach the category grids and catCount. Others stay
            // reachable through item(section).
            if (it.price > 0) priced.add(it);
        }
        kits.clear(); services.clear(); peace.clear();
        ShopHome.parse(front, kits, services, peace);
        popular.clear(); packs.clear();
        JSONArray pop = front.optJSONArray("popular"), pk = front.optJSONArray("packs");
        if (pop != null) for (int i = 0; i < pop.length(); i++) popular.add(pop.optString(i));
        if (pk != null) for (int i = 0; i < pk.length(); i++)
            if (pk.optJSONObject(i) != null) packs.add(pk.optJSONObject(i));
        // The tabs show or hide on the next showTop, which setBase triggers.
        mercsReady = mercs.setCatalog(merc);
        // With no "balance" field the balance becomes -1, that is unknown.
        if (wal != null) balanceChanged(balance, wal.optLong("balance", -1));
        homeView = home.home();
        setBase(homeView);
    }

    /** Иконка товара из каталога: PNG в base64; без неё рисуется значок раздела. */
    private static Bitmap icon(String b64) {
        // Empty text gives no icon. Bad base64 throws IllegalArgumentException, caught below.
        // Bytes that are not an image make decodeByteArray return null.
        if (b64.isEmpty()) return null;
        try {
            byte[] b = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ─── страницы ────────────────────────────────────────────────────────

    private View top() { return pages.isEmpty() ? null : pages.get(pages.size() - 1); }

    /** Кладёт страницу наверх; уже открытая страница становится верхней. */
    private void push(View page, String name) {
        // A page already on the stack is not added twice; pages above it are popped instead.
        if (pages.contains(page)) {
            while (top() != page) back();
            return;
        }
        hideTop();
        pages.add(page);
        titles.add(name);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        showTop();
    }

    /** Меняет нижнюю страницу (загрузка → витрина). */
    private void setBase(View v) {
        // Precondition: pages is not empty. Only when the base is on top do hide/show run with
        // their panel hooks. Otherwise the new base stays GONE under the open page.
        boolean onTop = pages.size() == 1;
        if (onTop) hideTop();
        content.removeView(pages.get(0));
        // Index 0 keeps the base below every stacked page in the FrameLayout drawing order.
        content.addView(v, 0, new FrameLayout.LayoutParams(-1, -1));
        pages.set(0, v);
        if (onTop) showTop(); else v.setVisibility(View.GONE);
    }

    private void hideTop() {
        View t = top();
        if (t == null) return;
        t.setVisibility(View.GONE);
        // Only the squad panel and the storefront have hide/show hooks.
        if (t == mercs) mercs.onHide();
        else if (t == homeView) home.onHide();
    }

    private void showTop() {
        View t = top();
        t.setVisibility(View.VISIBLE);
        title.setText(titles.get(titles.size() - 1));
        back.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        // Both tabs stay hidden until the mercenary catalog is accepted.
        tabHome.setVisibility(mercsReady ? View.VISIBLE : View.GONE);
        tabMercs.setVisibility(mercsReady ? View.VISIBLE : View.GONE);
        select(tabHome, t != mercs);
        select(tabMercs, t == mercs);
        // While the shop is hidden, title and visibility still update, but panels are not started.
        // onShow calls showTop again later.
        if (!shown) return;
        // наёмникам нужен видимый экран: их опрос отряда идёт, пока панель показана
        if (t == mercs) mercs.onShow();
        else if (t == homeView) home.onShow();
    }

    @Override public void openItem(Item it) {
        LinearLayout card = new LinearLayout(ctx);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(new ShopHome.FrameBg(ctx, ShopHome.CARD, 12));
        card.setPadding(px(24), px(20), px(24), px(22));
        card.addView(new ItemView(ctx, it, true), new LinearLayout.LayoutParams(px(250), -1));
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView kind = label(cat(it.cat).toUpperCase(Locale.ROOT), 11, ShopHome.AMBER);
        kind.setLetterSpacing(.16f);
        info.addView(kind);
        info.addView(label(it.name, 24, ShopHome.PAPER));
        TextView note = label(host.inGame() ? "Появится у вас сразу после покупки"
            : "Придёт к вам, как только вы войдёте в игру", 13, ShopHome.MUTED);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-2, -2);
        nl.topMargin = px(8);
        info.addView(note, nl);
        info.addView(new View(ctx), new LinearLayout.LayoutParams(1, 0, 1));
        info.addView(buyBar(card, it.section, it.price, 1, it.name), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(0, -1, 1);
        il.leftMargin = px(22);
        card.addView(info, il);
        push(card, cat(it.cat).toUpperCase(Locale.ROOT));
    }

    @Override public void openOffer(ShopHome.Offer o) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(new ShopHome.FrameBg(ctx, ShopHome.CARD, 12));
        card.addView(home.offerBody(o, this::back), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = buyBar(card, o.sku, o.price, o.maxQty, o.name);
        bar.setPadding(px(18), px(4), px(18), px(14));
        card.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        push(card, o.label());
    }

    /** Все товары раздела, самые дорогие первыми, по пять в ряд. */
    @Override public void openCat(int cat) {
        List<Item> list = new ArrayList<>();
        for (Item it : priced) if (it.cat == cat) list.add(it);
        // Highest price first. The sort is stable, so equal prices keep catalog order.
        Collections.sort(list, (a, b) -> Integer.compare(b.price, a.price));
        ScrollView sc = new SocialViews.Scroll(ctx);
        sc.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, px(6), 0, px(18));
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row every five items: 12 items give rows of 5, 5 and 2.
            if (i % 5 == 0) {
                row = new LinearLayout(ctx);
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, px(160));
                rl.bottomMargin = px(10);
                col.addView(row, rl);
            }
            Item it = list.get(i);
            ItemView v = new ItemView(ctx, it, false);
            v.setOnClickListener(x -> openItem(it));
            row.addView(v, cell());
        }
        // пустые ячейки держат ширину неполного ряда
        for (int i = list.size() % 5; i > 0 && i < 5; i++) row.addView(new View(ctx), cell());
        sc.addView(col);
        push(sc, cat(cat).toUpperCase(Locale.ROOT));
    }

    @Override public void openKits() { push(home.kitsPage(), "НАБОРЫ"); }

    @Override public void openServices() { push(home.servicesPage(), "УСЛУГИ"); }

    @Override public void openMercs() { if (mercsReady) push(mercs, "НАЁМНИКИ"); }

    /** Пополнение: пакеты жетонов с витрины; оплату открывает хост. */
    @Override public void topup() {
        // Nothing happens when top-up is already on top. Otherwise a fresh page is built from the
        // current packs.
        if (topupPage != null && top() == topupPage) return;
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, px(8), 0, 0);
        // packs is empty when the storefront did not load, so the page shows the no-link text.
        col.addView(label(packs.isEmpty() ? NO_LINK
            : "Жетоны придут на кошелёк сразу после оплаты", 14, ShopHome.MUTED));
        LinearLayout row = new LinearLayout(ctx);
        for (JSONObject p : packs) row.addView(pack(p), cell());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, px(250));
        rl.topMargin = px(12);
        col.addView(row, rl);
        topupPage = col;
        push(col, "ПОПОЛНЕНИЕ");
    }

    /** Плитка пакета: арт sh_<id>, сколько жетонов и кнопка с ценой. */
    private View pack(JSONObject p) {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setBackground(new ShopHome.FrameBg(ctx, ShopHome.CARD, 10));
        t.setPadding(px(10), px(10), px(10), px(12));
        ImageView art = new ImageView(ctx);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImageBitmap(ShopHome.bmp(ctx, "sh_" + p.optString("id")));
        t.addView(art, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView n = label("", 22, ShopHome.AMBER_HI);
        n.setText(tokens(n, p.optLong("t")));
        t.addView(n);
        TextView buy = host.slat(p.optString("price"), true, 40);
        View.OnClickListener pay = v -> {
            String url = p.optString("url");
            // The wallet goes as a query parameter. A URL that already has '?' gets "&w=…",
            // otherwise "?w=…".
            host.openPay(url + (url.indexOf('?') >= 0 ? "&" : "?") + "w=" + host.wallet());
        };
        buy.setOnClickListener(pay);
        t.setOnClickListener(pay);
        t.addView(buy, new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    // ─── покупка ─────────────────────────────────────────────────────────

    /**
     * Строка покупки: степпер, если можно взять больше одного, и кнопка с суммой («ПОПОЛНИТЬ»,
     * когда жетонов не хватает). Подпись кнопки лежит в теге карточки и обновляется с балансом.
     */
    private LinearLayout buyBar(View card, String sku, int price, int maxQty, String what) {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // A one-element array, so the stepper and label lambdas can change the count.
        int[] n = { 1 };
        TextView count = label("1", 18, ShopHome.PAPER);
        count.setGravity(Gravity.CENTER);
        TextView buy = host.slat("", true, 46);
        Runnable label = () -> {
            // The long product keeps price × count from overflowing int.
            long total = (long) price * n[0];
            SpannableStringBuilder sb = new SpannableStringBuilder(
                balance >= 0 && total > balance ? "ПОПОЛНИТЬ  " : "КУПИТЬ  ");
            sb.append(tokens(buy, total));
            buy.setText(sb);
            count.setText(String.valueOf(n[0]));
        };
        if (maxQty > 1) {
            // The count stays within 1..maxQty.
            bar.addView(step("−", () -> { n[0] = Math.max(1, n[0] - 1); label.run(); }));
            bar.addView(count, new LinearLayout.LayoutParams(px(36), px(38)));
            bar.addView(step("+", () -> { n[0] = Math.min(maxQty, n[0] + 1); label.run(); }));
        }
        buy.setOnClickListener(v -> buy(sku, n[0], price, what));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
        bl.leftMargin = px(14);
        bar.addView(buy, bl);
        // The card tag holds the label, so balanceChanged re-labels every buy bar on the stack.
        card.setTag(label);
        label.run();
        return bar;
    }

    private View step(String t, Runnable r) {
        TextView b = label(t, 20, ShopHome.AMBER_HI);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF15140F);
        bg.setStroke(px(1), 0xFF3A382C);
        b.setBackground(bg);
        b.setOnClickListener(v -> r.run());
        b.setLayoutParams(new LinearLayout.LayoutParams(px(38), px(38)));
        return b;
    }

    /** Покупка n штук sku по price за штуку; ответы сервера — как у найма в MercPanel. */
    private void buy(String sku, int n, int price, String what) {
        // One purchase at a time; busy clears only when the reply is handled.
        if (busy) return;
        long cost = (long) price * n;
        // With the balance unknown, the purchase is refused locally.
        if (balance < 0) { toast(NO_LINK, false); return; }
        // This is only a local check; the server can still answer 402.
        if (cost > balance) { topup(); return; }
        busy = true;
        File d = host.shopDir();
        String w = host.wallet();
        io.execute(() -> {
            // null means the request threw, either while building the body or on the network.
            ShopApi.Reply r = null;
            try {
                JSONObject body = new JSONObject();
                body.put("w", w);
                body.put("s", sku);
                body.put("n", n);
                body.put("p", price);
                r = ShopApi.post(d, "buy", body);
            } catch (Exception ignored) {}
            ShopApi.Reply rr = r;
            ui.post(() -> {
                busy = false;
                if (rr == null) {
                    toast("Нет связи с магазином — жетоны не списаны", false);
                } else if (rr.ok()) {
                    // If the reply has no balance, the cost is subtracted locally: 1000 − 300 =
                    // 700.
                    balanceChanged(balance, rr.body.optLong("balance", balance - cost));
                    toast("Куплено: " + what + (n > 1 ? " ×" + n : "")
                        + (host.inGame() ? " — уже у вас" : " — ждёт вас в игре"), true);
                    JSONObject o = rr.body.optJSONObject("order");
                    // The order's section and count take precedence over the requested ones.
                    // Without "order" the host is not told.
                    if (o != null) host.bought(o.optString("id"), o.optString("s", sku), o.optInt("n", n));
                } else if (rr.code == 402) {
                    // The balance is refreshed first, so the new top-up page matches the server.
                    balanceChanged(balance, rr.body.optLong("balance", balance));
                    topup();
                } else if (rr.code == 403) {
                    toast("Кошелёк привязан к другому устройству — напишите в поддержку", false);
                } else if (rr.code == 429) {
                    toast("Слишком часто — подождите минуту", false);
                } else {
                    toast("Покупка сейчас недоступна — попробуйте позже", false);
                }
            });
        });
    }

    // ─── ShopHome.Host и MercPanel.Host ──────────────────────────────────

    @Override public List<ShopHome.Offer> kits() { return kits; }
    @Override public List<ShopHome.Offer> services() { return services; }
    @Override public List<ShopHome.Offer> peace() { return peace; }
    @Override public List<Item> priced() { return priced; }
    @Override public List<String> popular() { return popular; }
    @Override public boolean mercs() { return mercsReady; }
    @Override public Item item(String section) { return items.get(section); }
    @Override public String wallet() { return host.wallet(); }
    @Override public File shopDir() { return host.shopDir(); }
    @Override public boolean inGame() { return host.inGame(); }
    @Override public long balance() { return balance; }

    @Override public int catCount(int cat) {
        int n = 0;
        for (Item it : priced) if (it.cat == cat) n++;
        return n;
    }

    /** Иконка товара, вписанная в dst; без иконки — значок его раздела в цвете тира. */
    @Override public void drawItem(Canvas c, Item it, RectF dst) {
        // This paint is shared with ItemView and the coin drawing. Shader, filter and alpha are
        // reset so earlier draws do not leak in.
        paint.setShader(null); paint.setColorFilter(null); paint.setAlpha(255);
        if (it.icon != null) { SocialArt.fit(c, it.icon, dst, paint); return; }
        // An out-of-range category falls back to the nearest icon index.
        Bitmap b = ShopHome.bmp(ctx, ShopHome.CAT_ICON[clamp(it.cat, ShopHome.CAT_ICON.length)]);
        // s is half of 70% of the shorter side. A 200×160 target gives s = 56, a centred 112 px
        // square.
        float s = Math.min(dst.width(), dst.height()) * .7f / 2f;
        if (b != null) SocialArt.tinted(c, b, new RectF(dst.centerX() - s, dst.centerY() - s,
            dst.centerX() + s, dst.centerY() + s), tier(it.tier), paint);
    }

    @Override public void bought(String id, String section, int qty) { host.bought(id, section, qty); }

    @Override public void balanceChanged(long before, long after) {
        balance = after;
        showBalance();
        mercs.balanceUpdated();
        // Reruns each buy-bar label stored as a page tag.
        for (View p : pages) if (p.getTag() instanceof Runnable) ((Runnable) p.getTag()).run();
    }

    /** Сообщение внизу магазина: зелёная рамка — удача, красная — ошибка. */
    @Override public void toast(String msg, boolean ok) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(8));
        bg.setColor(0xF0101418);
        bg.setStroke(px(1.5f), ok ? TIER_COLOR[1] : ShopHome.BLOOD);
        toastView.setBackground(bg);
        toastView.setText(msg);
        // Cancelling also drops the old fade's end action, which would hide this new message.
        toastView.animate().cancel();
        toastView.setAlpha(1f);
        toastView.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideToast);
        // Shown for 3 s, then a 250 ms fade.
        ui.postDelayed(hideToast, 3000);
    }

    // ─── жетон ───────────────────────────────────────────────────────────

    /** Жетон с центром (cx, cy) и радиусом r: арт coinArt кистью p, до него — простая монета. */
    static void drawToken(Canvas c, Paint p, float cx, float cy, float r) {
        RectF dst = new RectF(cx - r, cy - r, cx + r, cy + r);
        // The art uses the caller's paint. The fallback coin uses the shared TOKEN.
        if (coinArt != null) { c.drawBitmap(coinArt, null, dst, p); return; }
        TOKEN.setStyle(Paint.Style.FILL);
        TOKEN.setColor(ShopHome.AMBER_HI);
        c.drawOval(dst, TOKEN);
        TOKEN.setStyle(Paint.Style.STROKE);
        // The inner ring sits at 62% radius with an 18% stroke: r = 10 gives radius 6.2 and width
        // 1.8.
        TOKEN.setStrokeWidth(r * .18f);
        TOKEN.setColor(ShopHome.AMBER);
        c.drawCircle(cx, cy, r * .62f, TOKEN);
    }

    /** Жетон для текста (с CenteredImageSpan); размер задаёт setBounds. */
    static final class TokenDrawable extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // The radius is half the shorter bounds side, so non-square bounds still give a round
            // coin.
            drawToken(c, p, b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f);
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Картинка в тексте по середине строки, а не на базовой линии. */
    static final class CenteredImageSpan extends ImageSpan {
        CenteredImageSpan(Drawable d) { super(d); }
        @Override public void draw(Canvas c, CharSequence text, int start, int end, float x,
                                   int top, int y, int bottom, Paint p) {
            Drawable d = getDrawable();
            Paint.FontMetrics fm = p.getFontMetrics();
            c.save();
            // y is the baseline and ascent is negative, so (ascent + descent) / 2 is the text
            // middle. With ascent −20, descent 6 and an 18 px drawable, the top lands at y − 7 − 9
            // = y − 16.
            c.translate(x, y + (fm.ascent + fm.descent) / 2f - d.getBounds().height() / 2f);
            d.draw(c);
            c.restore();
        }
    }

    /** «● 1 200»: жетон под размер текста tv и число. */
    private static CharSequence tokens(TextView tv, long n) {
        // This one character carries the image span.
        SpannableStringBuilder sb = new SpannableStringBuilder("●");
        TokenDrawable td = new TokenDrawable();
        // 95% of the text size: 40 px text gives a 38 px coin.
        int ts = Math.round(tv.getTextSize() * .95f);
        td.setBounds(0, 0, ts, ts);
        sb.setSpan(new CenteredImageSpan(td), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb.append(" ").append(fmt(n));
    }

    private void showBalance() {
        // The dash marks a balance not known yet.
        if (balance < 0) { balanceView.setText("● —  +"); return; }
        balanceView.setText(new SpannableStringBuilder(tokens(balanceView, balance)).append("  +"));
    }

    // ─── вид ─────────────────────────────────────────────────────────────

    /** Товар: подсветка цветом тира и иконка; в сетке раздела ещё имя и цена. */
    private final class ItemView extends View {
        final Item it; final boolean big;
        private final TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ItemView(Context c, Item it, boolean big) {
            // Only grid cells are clickable; the big card view is not.
            super(c); this.it = it; this.big = big; setClickable(!big);
            np.setTypeface(SettingsWidgets.COND); np.setTextSize(sp(14));
            np.setColor(ShopHome.PAPER); np.setTextAlign(Paint.Align.CENTER);
            pp.setTypeface(SettingsWidgets.COND); pp.setTextSize(sp(17));
            pp.setColor(ShopHome.AMBER_HI);
        }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (!big) ShopHome.TAB.draw(ctx, c, new RectF(0, 0, w, h), px(9), isPressed() ? 190 : 255);
            // Grid cells keep 46 dp at the bottom for name and price.
            float artBot = big ? h : h - px(46);
            int tc = tier(it.tier);
            // RadialGradient rejects a radius ≤ 0, which a zero width before layout would give.
            paint.setShader(new RadialGradient(w / 2f, artBot * .45f, Math.max(1, w * .6f),
                SettingsWidgets.alpha(tc, .40f), 0, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, artBot, paint);
            paint.setShader(null);
            drawItem(c, it, new RectF(px(10), px(10), w - px(10), artBot - px(6)));
            if (big) return;
            c.drawText(TextUtils.ellipsize(Lang.t(it.name), np, w - px(12),
                TextUtils.TruncateAt.END).toString(), w / 2f, h - px(28), np);
            String s = fmt(it.price);
            // The coin, a 4 dp gap and the price are centred as one block two coin radii plus gap
            // plus text wide.
            float coin = pp.getTextSize() * .42f, x = (w - coin * 2 - px(4) - pp.measureText(s)) / 2f;
            float y = h - px(9);
            // The coin centre is lifted by 34% of the text size to sit level with the digits.
            drawToken(c, paint, x + coin, y - pp.getTextSize() * .34f, coin);
            c.drawText(s, x + coin * 2 + px(4), y, pp);
        }
        /**
         * Redraws so the grid cell dims to alpha 190 while pressed.
         */
        @Override public void setPressed(boolean p) { super.setPressed(p); invalidate(); }
    }

    private TextView status(String t) {
        TextView v = label(t, 15, ShopHome.MUTED);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    private TextView tab(String t) {
        TextView v = label(t, 14, ShopHome.PAPER);
        v.setLetterSpacing(.1f);
        v.setGravity(Gravity.CENTER);
        v.setPadding(px(16), 0, px(16), 0);
        return v;
    }

    private void select(TextView tab, boolean on) {
        tab.setBackground(new ShopHome.FrameBg(ctx, on ? ShopHome.TAB_SEL : ShopHome.TAB, 8));
        tab.setTextColor(on ? ShopHome.AMBER_HI : ShopHome.MUTED);
    }

    private TextView label(String t, float sp, int color) {
        TextView v = new TextView(ctx);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setTypeface(SettingsWidgets.COND);
        v.setIncludeFontPadding(false);
        return v;
    }

    /** Место в верхней полосе: высота 40 dp, слева отступ left dp. */
    private LinearLayout.LayoutParams line(int w, int left) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, px(40));
        lp.leftMargin = px(left);
        return lp;
    }

    private LinearLayout.LayoutParams cell() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.leftMargin = px(5); lp.rightMargin = px(5);
        return lp;
    }

    private static String cat(int c) { return CATS[clamp(c, CATS.length)]; }
    private static int tier(int t) { return TIER_COLOR[clamp(t, TIER_COLOR.length)]; }
    /**
     * Clamps into 0..n−1: clamp(−1, 5) = 0, clamp(9, 5) = 4.
     */
    private static int clamp(int i, int n) { return Math.max(0, Math.min(n - 1, i)); }

    private int px(float dp) { return Math.round(ShopHome.dp(ctx, dp)); }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
            ctx.getResources().getDisplayMetrics());
    }

    /**
     * Число с разрядами через неразрывный пробел, чтобы цена не рвалась при переносе строки:
     * 1200 → «1 200», 12500 → «12 500», −3000 → «-3 000».
     */
    static String fmt(long n) {
        // Locale.ROOT fixes the grouping mark as ',', so the replacement works on any device
        // locale.
        return String.format(Locale.ROOT, "%,d", n).replace(',', '\u00a0');
    }

    /** Форма слова при числе n: 1 жетон, 2 жетона, 5 жетонов; 11–14 всегда «многие». */
    static String plural(long n, String one, String few, String many) {
        // abs covers negative n. 21 gives one, 3 gives few, 112 gives many.
        long tens = Math.abs(n % 100), last = tens % 10;
        if (tens >= 11 && tens <= 14) return many;
        return last == 1 ? one : last >= 2 && last <= 4 ? few : many;
    }
}
