/*
 * Builds the shop's storefront screens in code: a vertically scrolling home page with a swipeable
 * banner carousel, horizontal shelves of tiles and a grid of category cells, plus an all-kits
 * page, an all-services page and the body of an offer card. Data comes from a Host, which serves
 * offer and item lists, and taps on shelves, tiles and the carousel go back to it through its open
 * methods. parse() turns the storefront JSON into the three offer lists the host serves. Every
 * custom View draws by hand over sprite frames (Frame) with one Paint, one RectF and one
 * main-thread Handler owned by the ShopHome instance, so each onDraw begins with fresh(). The
 * carousel's auto-advance lives on that Handler and is started and stopped by onShow/onHide and by
 * the view's window attach and detach.
 */
package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Витрина магазина: главная страница с каруселью и полками, страницы наборов
 *  и услуг, тело карточки оффера. Всё рисуется из спрайтов sh_*. */
final class ShopHome {

    /** Рамка из спрайта, растягиваемая как nine-patch; l/t/r/b — доли краёв
     *  от размеров картинки. */
    static final class Frame {
        /**
         * One static paint shared by every Frame; the int-alpha draw sets its alpha on each call,
         * so no frame inherits the alpha of the frame drawn before it.
         */
        private static final Paint FP =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String res;
        final float l, t, r, b;
        private Bitmap bm;
        /**
         * Stretch edges in sprite pixels. Slot 0 is left unused so slots 1 to 4 match the side
         * numbers (left, top, right, bottom) that inset() takes. It stays null until load()
         * succeeds.
         */
        private int[] div;

        Frame(String res, float l, float t, float r, float b) {
            this.res = res; this.l = l; this.t = t; this.r = r; this.b = b;
        }

        /**
         * Loads the sprite once and turns the fractions into pixel edges. For a 200×100 sprite
         * with CARD's .08/.06/.08/.19 the edges come out as 16, 6, 16 and 19. If bmp returns null,
         * bm stays null, so the next call tries the lookup again while draw does nothing and inset
         * returns 0.
         */
        private boolean load(Context ctx) {
            if (bm == null) {
                bm = bmp(ctx, res);
                if (bm == null) return false;
                div = new int[] { 0,
                    Math.round(bm.getWidth() * l), Math.round(bm.getHeight() * t),
                    Math.round(bm.getWidth() * r), Math.round(bm.getHeight() * b) };
            }
            return true;
        }

        /** Рисует рамку в out непрозрачной; переданный paint не используется. */
        void draw(Context ctx, Canvas c, RectF out, float srcCorner, Paint ignored) {
            draw(ctx, c, out, srcCorner, 255);
        }

        /**
         * srcCorner is the on-screen size the top edge should take. Dividing it by the top edge in
         * sprite pixels gives the scale passed to SocialArt.nine, and max(1, …) keeps a
         * zero-height top edge from dividing by zero.
         */
        void draw(Context ctx, Canvas c, RectF out, float srcCorner, int alpha) {
            if (!load(ctx)) return;
            FP.setAlpha(alpha);
            SocialArt.nine(c, bm, div, out,
                srcCorner / Math.max(1, div[2]), FP);
        }

        /** Сколько вывода съедают края рамки: для внутреннего отступа контента. */
        float inset(Context ctx, float srcCorner, int side) {
            // Uses the same scale as draw. With a top edge of 6 sprite pixels and srcCorner 30, a
            // bottom edge of 19 sprite pixels covers 19 × 30 / 6 = 95 output pixels. side must be
            // 1 to 4, because slot 0 always reads 0.
            if (!load(ctx)) return 0f;
            return div[side] * srcCorner / Math.max(1, div[2]);
        }
    }
    /**
     * Each frame lists the edge fractions of its sprite in left, top, right, bottom order. These
     * fractions decide which border strips keep their shape when the sprite is stretched to
     * another size.
     */
    static final Frame TAB = new Frame("sh_tab", .06f, .24f, .06f, .24f);
    static final Frame TAB_SEL = new Frame("sh_tab_sel", .06f, .25f, .06f, .25f);
    static final Frame TITLE = new Frame("sh_title", .05f, .22f, .05f, .22f);
    static final Frame CARD = new Frame("sh_card", .08f, .06f, .08f, .19f);
    static final Frame BANNER = new Frame("sh_banner", .04f, .12f, .04f, .12f);
    static final Frame BUY = new Frame("sh_buy", .09f, .24f, .09f, .24f);
    static final Frame BALANCE = new Frame("sh_balance", .25f, .20f, .23f, .20f);
    static final Frame BADGE = new Frame("sh_badge", .12f, .20f, .12f, .20f);

    /** Палитра. */
    static final int INK = -15463652, PAPER = -923910, MUTED = -5924942;
    static final int AMBER = -4829202, AMBER_HI = -2978313;
    static final int BLOOD = -3655381, STEEL = -15199202;
    /** Цвета-акценты полок и категорий. */
    static final int C_WPN = -4732970;
    static final int C_MED = -10497126;
    static final int C_ARMOR = -8402086;
    static final int C_WORK = -2049952;
    static final int C_ALL = PAPER;
    static final int C_PEACE = -7420417;
    static final int C_MERC = -1748163;
    static final int C_SVC = -12597056;
    static final int C_KIT = AMBER_HI;
    static final int C_POP = -36939;
    static final int C_ART = -4158731;

    /**
     * Indexed by the same category number as CAT_ICON and ShopPage.CATS. home() reads CAT_COLOR[c]
     * and CAT_ICON[c] for every c below ShopPage.CATS.length, so both arrays need at least that
     * many entries.
     */
    static final int[] CAT_COLOR = { C_WPN, C_WORK, C_ARMOR, C_MED, -1531798,
        -34244, -6310712, C_ART, C_SVC, -2590086, C_WORK };

    /** Иконки полки по индексу ShopPage.CATS. */
    static final String[] CAT_ICON = { "sh_i_weapons", "sh_i_ammo", "sh_i_armor",
        "sh_i_med", "sh_i_food", "sh_i_nades", "sh_i_addons", "sh_i_arts",
        "sh_i_gear", "sh_i_parts", "sh_i_workshop" };

    /** Оффер витрины: набор, услуга или мир с группировкой. */
    static final class Offer {
        /**
         * kind picks the label text, the tile type in the popular shelf, and the art focus and art
         * height in offerBody. Any kind other than KIT or PEACE is shown as a service.
         */
        static final int KIT = 0, SERVICE = 1, PEACE = 2;
        final int kind;
        /**
         * sku is the lookup key, which parse() builds as "kit:", "svc:" or "svc:peace:" followed
         * by id. offer() and the FALLBACK list match against it. art is the sprite name handed to
         * bmp.
         */
        final String sku, id, name, desc, art;
        /**
         * old is the price before discount, 0 when there is none. parse() sets maxQty to 5 for
         * kits and to 1 for services and peace offers.
         */
        final int price, old, maxQty;
        /**
         * itemSections and itemCounts run in parallel: entry i is the section and the count of
         * the same kit line. parse() always adds to both together, so they keep the same length.
         */
        final List<String> itemSections = new ArrayList<>();
        final List<Integer> itemCounts = new ArrayList<>();
        Offer(int kind, String sku, String id, String name, String desc,
              String art, int price, int old, int maxQty) {
            this.kind = kind; this.sku = sku; this.id = id; this.name = name;
            this.desc = desc; this.art = art; this.price = price;
            this.old = old; this.maxQty = maxQty;
        }
        /**
         * Rounded percent off the old price, and 0 unless old exceeds price. Example: old 1000 and
         * price 750 give round(250 × 100 / 1000) = 25. When old is 0 or equals price the result is
         * 0, so callers test discount() > 0 to decide whether to draw a badge.
         */
        int discount() { return old > price && old > 0 ? Math.round((old - price) * 100f / old) : 0; }
        String label() { return kind == KIT ? "НАБОР" : kind == PEACE
            ? "МИР С ГРУППИРОВКОЙ" : "УСЛУГА"; }
    }

    /**
     * Supplies data and receives navigation. While building one page, home() and its helpers call
     * kits(), services(), peace() and priced() several times, so each call is expected to return
     * the same contents. item() may return null for an unknown section, and KitLine and BigKit
     * draw without the icon in that case.
     */
    interface Host {
        List<Offer> kits();
        List<Offer> services();
        List<Offer> peace();
        List<ShopPage.Item> priced();
        List<String> popular();
        int catCount(int cat);
        boolean mercs();
        ShopPage.Item item(String section);
        void drawItem(Canvas c, ShopPage.Item it, RectF dst);
        void openItem(ShopPage.Item it);
        void openOffer(Offer o);
        void openCat(int cat);
        void openKits();
        void openServices();
        void openMercs();
    }

    private final Context ctx;
    private final Host host;
    /**
     * Main-looper handler that carries the carousel's auto-advance ticks. The carousel posts to it
     * and removes from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by every custom View this instance creates. Each onDraw calls fresh() first, because
     * the previous draw may have left a shader, colour or stroke on it. Sharing this paint and rf
     * ties all these views to drawing on a single thread.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rf = new RectF();
    private final Path clip = new Path();
    /**
     * Set by the latest home() call, and only when that page had slides. onShow and onHide act on
     * this carousel alone.
     */
    private Carousel carousel;

    ShopHome(Context ctx, Host host) {
        this.ctx = ctx; this.host = host;
        // ShopPage.coinArt is a static cache, so the coin sprite is loaded once and reused. If the
        // lookup returns null, the next ShopHome tries again.
        if (ShopPage.coinArt == null) ShopPage.coinArt = bmp(ctx, "sh_coin");
    }

    static Bitmap bmp(Context ctx, String n) {
        return SocialArt.res(ctx, n);
    }

    /**
     * onShow restarts the 6-second tick and onHide removes it. Both do nothing while no carousel
     * has been built.
     */
    void onShow() { if (carousel != null) carousel.start(); }
    void onHide() { if (carousel != null) carousel.stop(); }

    // ─── витрина ─────────────────────────────────────────────────────────

    /** Главная витрина: карусель, полки и все разделы. */
    View home() {
        ScrollView sc = new SocialViews.Scroll(ctx);
        sc.setVerticalScrollBarEnabled(false);
        sc.setVerticalFadingEdgeEnabled(true);
        sc.setFadingEdgeLength(px(26));
        sc.setClipToPadding(false);
        // With clipToPadding off, the 6 dp top and 18 dp bottom padding become scroll space that
        // shelves can draw into, instead of a clipped margin.
        sc.setPadding(0, px(6), 0, px(18));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        sc.addView(col);

        // One slide per kit, then a single slide with a null offer when the host reports mercs.
        // Slide, drawSlide and the tap handler all read a null offer as the merc slide. An empty
        // list builds no carousel and leaves the field unchanged.
        List<Slide> slides = new ArrayList<>();
        for (Offer k : host.kits()) slides.add(new Slide(k));
        if (host.mercs()) slides.add(new Slide(null));          // наёмники последними
        if (!slides.isEmpty()) {
            carousel = new Carousel(ctx, slides);
            col.addView(carousel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(176)));
        }

        // Популярное: сначала список хоста, затем запасной, затем самые дорогие
        // оружие, броня и артефакты; первые три помечаются «ХИТ».
        List<View> pop = new ArrayList<>();
        // Tracks the skus already tried, so an entry that appears both in the host's list and
        // in the fallback becomes only one tile.
        Set<String> popped = new HashSet<>();
        // Every sku from the host list is tried, with no cap. The limit of 10 applies only when
        // topping up from FALLBACK and from the price pass.
        for (String sku : host.popular()) addPopular(pop, popped, sku);
        for (String sku : FALLBACK) {
            if (pop.size() >= 10) break;
            addPopular(pop, popped, sku);
        }
        if (pop.size() < 10) {
            // The price pass sorts a copy, so the host's list keeps its order. Only categories 0,
            // 2 and 7 are eligible, the same numbers as the weapon, armor and artifact shelves
            // below, and the most expensive items come first.
            List<ShopPage.Item> byPrice = new ArrayList<>(host.priced());
            Collections.sort(byPrice, (a, b) -> Integer.compare(b.price, a.price));
            for (ShopPage.Item it : byPrice) {
                if (pop.size() >= 10) break;
                if (it.cat != 0 && it.cat != 2 && it.cat != 7) continue;
                addPopular(pop, popped, it.section);
            }
        }
        // The first views, up to three, are flagged as hits, whichever pass produced them. A
        // discounted kit tile still shows its discount badge, because Tile draws the hit mark only
        // when badge is null.
        int hits = Math.min(3, pop.size());
        for (int i = 0; i < hits; i++)
            if (pop.get(i) instanceof Tile) ((Tile) pop.get(i)).hit = true;
        section(col, "sh_i_popular", "Популярное",
            "Чаще всего берут сталкеры",
            null, pop, C_POP);
        // The services shelf's "Все" opens the services page. section() drops the whole shelf,
        // header included, when the host has no services.
        List<View> svc = new ArrayList<>();
        for (Offer o : host.services()) svc.add(offerTile(o));
        section(col, "sh_i_services", "Услуги",
            "Срабатывают сразу, в игре",
            host::openServices, svc, C_SVC);

        List<View> kits = new ArrayList<>();
        for (Offer k : host.kits()) kits.add(kitTile(k));
        section(col, "sh_i_kits", "Наборы", "Выгоднее, чем по одному",
            host::openKits, kits, C_KIT);

        // The merc strip sits between the kits shelf and the peace shelf, at a fixed 96 dp height,
        // and appears only when the host reports mercs.
        if (host.mercs()) {
            MercStrip ms = new MercStrip(ctx);
            ms.setOnClickListener(v -> host.openMercs());
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(96));
            slp.topMargin = px(14);
            col.addView(ms, slp);
        }

        // The peace shelf's "Все" also calls openServices. servicesPage shows peace offers there
        // as a separate block below the services grid.
        List<View> peace = new ArrayList<>();
        for (Offer o : host.peace()) peace.add(offerTile(o));
        section(col, "sh_i_peace", "Мир с группировками",
            "Бойцы перестают стрелять при встрече",
            host::openServices, peace, C_PEACE);

        // Each call builds one category shelf, and only if priced() holds at least one item with
        // that category number. All these calls pass cheap false, so every shelf lists the most
        // expensive items first.
        top(col, 0, "sh_i_weapons", "Лучшее оружие",
            "Самые сильные стволы витрины", false, C_WPN);
        top(col, 2, "sh_i_armor", "Броня",
            "Костюмы и бронекостюмы", false, C_ARMOR);
        top(col, 7, "sh_i_arts", "Редкие артефакты",
            "Находки из самых опасных аномалий", false, C_ART);
        top(col, 3, "sh_i_med", "Для выживания",
            "Аптечки, бинты, препараты и стимуляторы", false, C_MED);
        top(col, 10, "sh_i_workshop", "Мастерская",
            "Ремкомплекты, инструменты и наборы улучшений",
            false, C_WORK);
        top(col, 8, "sh_i_gear", "Снаряжение",
            "Детекторы, фонари с ночным видением и рюкзаки", false, C_SVC);

        // A cell is made only for categories whose catCount is non-zero. cc copies the loop
        // variable because the click lambda needs an effectively final value.
        List<View> cats = new ArrayList<>();
        for (int c = 0; c < ShopPage.CATS.length; c++) {
            int n = host.catCount(c);
            if (n == 0) continue;
            CatTile ct = new CatTile(ctx, CAT_ICON[c], ShopPage.CATS[c], n);
            ct.tint = CAT_COLOR[c];
            int cc = c;
            ct.setOnClickListener(v -> host.openCat(cc));
            cats.add(ct);
        }
        if (!cats.isEmpty()) {
            LinearLayout shelf = new LinearLayout(ctx);
            shelf.setOrientation(LinearLayout.VERTICAL);
            shelf.setBackground(new ShelfBg(C_ALL));
            shelf.setPadding(px(10), 0, px(10), px(10));
            LinearLayout.LayoutParams lp = new LinearLayout
                .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = px(12);
            col.addView(shelf, lp);
            header(shelf, "sh_i_home", "Все разделы",
                null, null);
            // Cells are 112×92 dp minimum and flow into as many columns as the shelf width allows.
            // Flow then stretches each cell so the row fills the width.
            Flow g = new Flow(ctx, px(112), px(92));
            for (View ct : cats) g.addView(ct);
            shelf.addView(g, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return sc;
    }

    /** Запасной список для «Популярного», когда данных от хоста мало. */
    private static final String[] FALLBACK = {
        "kit:assault", "svc:repair", "medkit", "wpn_ak74", "kit:novice",
        "svc:stash", "antirad", "kit:hunter", "ammo_5.45x39_fmj", "svc:heal",
        "detector_advanced", "kit:master", "lead_box", "grenade_f1", "kit:sniper" };

    /**
     * Resolves a sku first to a kit, service or peace offer, and then to a priced item.
     * Keys that match neither are dropped, but they stay in popped.
     */
    private void addPopular(List<View> pop, Set<String> popped, String sku) {
        // popped.add returns false for a repeat, so a key seen before is skipped even if it
        // produced no tile the first time. A null key is ignored and not recorded. An item matches
        // only when its section equals the key exactly, and the first match wins.
        if (sku == null || !popped.add(sku)) return;
        Offer o = offer(sku);
        if (o != null) pop.add(o.kind == Offer.KIT ? kitTile(o) : offerTile(o));
        else for (ShopPage.Item it : host.priced())
            if (it.section.equals(sku)) { pop.add(itemTile(it)); break; }
    }

    /**
     * Searches kits, then services, then peace, and returns the first offer whose sku matches
     * exactly, or null. The order matters only if two lists share a sku.
     */
    private Offer offer(String sku) {
        for (Offer k : host.kits()) if (k.sku.equals(sku)) return k;
        for (Offer o : host.services()) if (o.sku.equals(sku)) return o;
        for (Offer o : host.peace()) if (o.sku.equals(sku)) return o;
        return null;
    }

    /** Полка категории cat: до 10 товаров, самые дорогие первыми
     *  (cheap — самые дешёвые); «Все» открывает категорию. */
    private void top(LinearLayout col, int cat, String icon, String title,
                     String sub, boolean cheap, int tint) {
        // Filters priced() by category, and an empty pool adds nothing. With cheap false, prices
        // 500, 1200 and 800 sort to 1200, 800, 500. At most the first 10 become tiles.
        List<ShopPage.Item> pool = new ArrayList<>();
        for (ShopPage.Item it : host.priced()) if (it.cat == cat) pool.add(it);
        if (pool.isEmpty()) return;
        Collections.sort(pool, (a, b) -> cheap ? Integer.compare(a.price, b.price)
            : Integer.compare(b.price, a.price));
        List<View> kids = new ArrayList<>();
        for (int i = 0; i < Math.min(10, pool.size()); i++)
            kids.add(itemTile(pool.get(i)));
        section(col, icon, title, sub, () -> host.openCat(cat), kids, tint);
    }

    private void section(LinearLayout col, String icon, String title, String sub,
                         Runnable more, List<View> tiles) {
        section(col, icon, title, sub, more, tiles, C_ALL);
    }

    private void section(LinearLayout col, String icon, String title, String sub,
                         Runnable more, List<View> tiles, int tint) {
        // An empty list adds nothing, not even a header, so callers can pass lists without
        // checking them first.
        if (tiles.isEmpty()) return;
        LinearLayout shelf = new LinearLayout(ctx);
        shelf.setOrientation(LinearLayout.VERTICAL);
        shelf.setBackground(new ShelfBg(tint));
        shelf.setPadding(px(10), 0, px(10), px(10));
        LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        ls.topMargin = px(12);
        col.addView(shelf, ls);
        for (View t : tiles)   // плитки без своего акцента берут цвет полки
            if (t instanceof Tile && ((Tile) t).accent == 0)
                ((Tile) t).accent = tint;
        header(shelf, icon, title, sub, more, tint);
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < tiles.size(); i++) {
            View t = tiles.get(i);
            boolean tl = t instanceof Tile;
            // A Tile's size comes from its own dp dimensions: 128×176 for items, 150×190 for
            // services and peace, 236×190 for kits. Any other view gets 120×160 dp. The 10 dp gap
            // goes between tiles, never before the first one.
            int w = tl ? ((Tile) t).widthDp : 120;
            int h = tl ? ((Tile) t).heightDp : 160;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(w), px(h));
            if (i > 0) lp.leftMargin = px(10);
            row.addView(t, lp);
        }
        hs.addView(row);
        shelf.addView(hs, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void header(LinearLayout col, String icon, String title, String sub,
                        Runnable more) {
        header(col, icon, title, sub, more, C_ALL);
    }

    private void header(LinearLayout col, String icon, String title, String sub,
                        Runnable more, int tint) {
        // The header is clickable and shows "Все ›" only when more is non-null. With null, it only
        // labels the block.
        Header h = new Header(ctx, icon, title, sub, more != null);
        h.accent = tint;
        if (more != null) h.setOnClickListener(v -> more.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, px(40));
        // Fixed 40 dp height, with 6 dp above and below. Header.onDraw sizes its icon and baseline
        // from this height.
        lp.topMargin = px(6); lp.bottomMargin = px(6);
        col.addView(h, lp);
    }

    private Tile itemTile(ShopPage.Item it) {
        // Item tiles keep art null and accent 0. Tile therefore draws them through host.drawItem
        // and takes their accent from the item's tier colour.
        Tile t = new Tile(ctx, 128, 176);
        t.item = it; t.title = it.name; t.price = it.price;
        t.setOnClickListener(v -> host.openItem(it));
        return t;
    }

    /** Плитка услуги или мира: свой арт, у мира приставка «Мир:». */
    private Tile offerTile(Offer o) {
        Tile t = new Tile(ctx, 150, 190);
        t.offer = o; t.art = bmp(ctx, o.art);
        t.title = o.kind == Offer.PEACE ? "Мир: " + o.name : o.name; t.price = o.price;
        t.setOnClickListener(v -> host.openOffer(o));
        return t;
    }

    private Tile kitTile(Offer k) {
        Tile t = new Tile(ctx, 236, 190);
        t.offer = k; t.art = bmp(ctx, k.art);
        // Sets the horizontal focus handed to SocialArt.cover to .28 instead of the default .5.
        // BigKit passes the same value for kit art.
        t.artFocusX = .28f;
        t.title = k.name; t.price = k.price; t.old = k.old;
        // Gives badge text such as "−25%" for a 25 percent discount. It is null without a
        // discount, which lets the hit mark show instead.
        t.badge = k.discount() > 0 ? "−" + k.discount() + "%" : null;
        t.setOnClickListener(v -> host.openOffer(k));
        return t;
    }

    // ─── страница всех наборов / всех услуг ──────────────────────────────

    View kitsPage() {
        ScrollView sc = new SocialViews.Scroll(ctx);
        sc.setVerticalScrollBarEnabled(false);
        sc.setVerticalFadingEdgeEnabled(true);
        sc.setFadingEdgeLength(px(26));
        sc.setClipToPadding(false);
        sc.setPadding(0, px(6), 0, px(18));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // One 192 dp BigKit per kit, each opening its own offer. There is no header, so an empty
        // kits list gives an empty scroll.
        for (Offer k : host.kits()) {
            BigKit bk = new BigKit(ctx, k);
            bk.setOnClickListener(v -> host.openOffer(k));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(192));
            lp.bottomMargin = px(12);
            col.addView(bk, lp);
        }
        sc.addView(col);
        return sc;
    }

    View servicesPage() {
        ScrollView sc = new SocialViews.Scroll(ctx);
        sc.setVerticalScrollBarEnabled(false);
        sc.setVerticalFadingEdgeEnabled(true);
        sc.setFadingEdgeLength(px(26));
        sc.setClipToPadding(false);
        sc.setPadding(0, px(2), 0, px(18));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // Services and peace use separate Flow grids of 160×200 dp minimum cells. The peace block
        // and its header appear only when peace() is non-empty, and that header has no "more"
        // action.
        Flow g = new Flow(ctx, px(160), px(200));
        for (Offer o : host.services()) g.addView(offerTile(o));
        col.addView(g, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!host.peace().isEmpty()) {   // мир с группировками отдельным блоком
            header(col, "sh_i_peace", "Мир с группировками",
                "Бойцы группировки перестают считать вас врагом",
                null);
            Flow g2 = new Flow(ctx, px(160), px(200));
            for (Offer o : host.peace()) g2.addView(offerTile(o));
            col.addView(g2, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        sc.addView(col);
        return sc;
    }

    /** Тело карточки оффера: арт с кнопкой закрытия и скидкой, описание,
     *  для набора — состав и экономия. */
    View offerBody(Offer o, Runnable onClose) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        FrameLayout artHost = new FrameLayout(ctx);
        // Kits frame their art with focus .30 in a 150 dp block. Services and peace use focus .5
        // in a 170 dp block.
        artHost.addView(new Art(ctx, bmp(ctx, o.art), o.kind == Offer.KIT ? .30f : .5f),
            new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        TextView close = label("✕", 17, PAPER, true);
        close.setGravity(Gravity.CENTER);
        close.setShadowLayer(px(4), 0, 0, 0xFF000000);
        // The close button only runs onClose; it is up to the caller to dismiss the card.
        close.setOnClickListener(v -> onClose.run());
        artHost.addView(close, new FrameLayout.LayoutParams(px(42), px(42),
            Gravity.TOP | Gravity.END));
        // The discount badge is pinned 12 dp from the art's top-left corner at 34 dp high. It is
        // absent when discount() is 0.
        if (o.discount() > 0) {
            TextView bd = badge("−" + o.discount() + "%", 15);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, px(34),
                Gravity.TOP | Gravity.START);
            lp.setMargins(px(12), px(12), 0, 0);
            artHost.addView(bd, lp);
        }
        col.addView(artHost, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            px(o.kind == Offer.KIT ? 150 : 170)));
        ScrollView body = new SocialViews.Scroll(ctx);
        body.setVerticalScrollBarEnabled(false);
        body.setFadingEdgeLength(px(18));
        body.setVerticalFadingEdgeEnabled(true);
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(px(18), px(8), px(18), px(10));
        TextView kind = label(o.label(), 11, AMBER, true);
        kind.setLetterSpacing(.16f);
        c.addView(kind);
        TextView name = label(o.kind == Offer.PEACE ? "Мир: " + o.name : o.name, 23, PAPER, true);
        name.setLetterSpacing(.02f);
        c.addView(name);
        TextView desc = label(o.desc, 13, -4016433, false);
        desc.setLineSpacing(0, 1.12f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = px(6);
        c.addView(desc, dlp);
        // The contents list is shown only for kits with at least one line. Each line pairs
        // itemSections.get(i) with itemCounts.get(i). host.item may return null, and then KitLine
        // shows the raw section key.
        if (o.kind == Offer.KIT && !o.itemSections.isEmpty()) {
            TextView ih = label("В НАБОРЕ", 11, AMBER, true);
            ih.setLetterSpacing(.16f);
            LinearLayout.LayoutParams ihlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            ihlp.topMargin = px(12);
            c.addView(ih, ihlp);
            for (int i = 0; i < o.itemSections.size(); i++) {
                ShopPage.Item it = host.item(o.itemSections.get(i));
                KitLine kl = new KitLine(ctx, it, o.itemSections.get(i), o.itemCounts.get(i));
                LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, px(40));
                klp.topMargin = px(4);
                c.addView(kl, klp);
            }
            // The savings line appears only when old > price. With old 1500 and price 1200 it
            // shows fmt(1500), then fmt(300), then the word form that ShopPage.plural picks for
            // 300.
            if (o.old > o.price) {
                TextView sv = label("Отдельно эти вещи стоят " + ShopPage.fmt(o.old)
                    + " — вы экономите " + ShopPage.fmt(o.old - o.price) + " " + ShopPage.plural(o.old - o.price, "жетон", "жетона", "жетонов"),
                    12.5f, -6501526, true);
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                slp.topMargin = px(10);
                c.addView(sv, slp);
            }
        }
        body.addView(c);
        // Height 0 with weight 1 makes the scroll body take whatever height the column has left
        // below the art block. The art therefore stays put while the text scrolls.
        col.addView(body, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return col;
    }

    /**
     * cond chooses SettingsWidgets.COND, otherwise COND_REG. Sizes are in sp, and font padding is
     * off so the text box fits the glyphs, which the fixed-height badge relies on for centring.
     */
    private TextView label(String t, float sp, int color, boolean cond) {
        TextView v = new TextView(ctx);
        v.setText(t); v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color); v.setTypeface(cond ? SettingsWidgets.COND
            : SettingsWidgets.COND_REG);
        v.setIncludeFontPadding(false);
        return v;
    }

    private TextView badge(String t, float sp) {
        // Draws on a BADGE frame background with a 7 dp corner, with the text centred and 12 dp
        // horizontal padding.
        TextView v = label(t, sp, -2844, true);
        v.setGravity(Gravity.CENTER);
        v.setBackground(new FrameBg(ctx, BADGE, 7));
        v.setPadding(px(12), 0, px(12), px(1));
        return v;
    }

    /**
     * Rounds the dp value to whole pixels. It is used for layout params, padding and draw offsets
     * alike.
     */
    private int px(float dp) { return Math.round(dp(ctx, dp)); }
    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
            ctx.getResources().getDisplayMetrics());
    }

    static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            c.getResources().getDisplayMetrics());
    }

    /**
     * Resets the shared paint to an opaque white fill with no shader or filter. Stroke width is
     * not reset, so code that draws lines sets its own width first.
     */
    private void fresh() {
        paint.setShader(null); paint.setColorFilter(null);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
    }

    /** Цена с жетоном; если old больше price, перед ней зачёркнутая старая цена.
     *  right — x задаёт правый край вместо левого. */
    private void drawPrice(Canvas c, TextPaint tp, float x, float y, int price, int old,
                           boolean right) {
        // coin is .42 of the text size and coinW is twice that. The new-price group is 5 px +
        // coinW + text width; at 18 px text, coin is 7.56 and coinW is 15.12.
        String s = ShopPage.fmt(price);
        float coin = tp.getTextSize() * .42f;
        float coinW = coin * 2f;
        float w = px(5) + coinW + tp.measureText(s);
        TextPaint op = null;
        // The old price is drawn at .72 of the size in MUTED, and ow is its width plus an 8 px
        // gap. With no old price, ow is 0 and only the coin and price are drawn.
        String os = old > price ? ShopPage.fmt(old) : null;
        float ow;
        if (os != null) {
            op = new TextPaint(tp);
            op.setTextSize(tp.getTextSize() * .72f);
            op.setColor(MUTED);
            op.setTypeface(SettingsWidgets.COND_REG);
            ow = op.measureText(os) + px(8);
        } else ow = 0f;
        // For right alignment, x moves left by the whole width, so the old price, coin and price
        // end exactly at the given x.
        if (right) x = x - w - ow;
        if (os != null) {
            c.drawText(Lang.t(os), x, y, op);
            // mid sits a third of the old text size above the baseline. The line runs from 1 px
            // before the old price, 2 px below mid, to 1 px past its end, 2 px above mid, since x
            // + ow − 7 px lands 1 px after the text.
            float mid = y - op.getTextSize() * .33f;
            paint.setColor(BLOOD);
            paint.setStrokeWidth(px(1.6f));
            float x0 = x - px(1);
            float y0 = px(2) + mid;
            x += ow;
            c.drawLine(x0, y0, x - px(7), mid - px(2), paint);
        }
        // The token is centred coin to the right of x and raised .34 of the text size above the
        // baseline. The price text then starts after coinW plus 5 px.
        ShopPage.drawToken(c, paint, x + coin, y - tp.getTextSize() * .34f, coin);
        c.drawText(Lang.t(s), x + coinW + px(5), y, tp);
    }

    private void drawPriceCentered(Canvas c, TextPaint tp, float cx, float y, int price, int old) {
        String s = ShopPage.fmt(price);
        // Repeats drawPrice's width arithmetic so the whole group, old price included, is centred
        // on cx. The left edge passed on is cx − (w + ow) / 2.
        float w = tp.getTextSize() * .42f * 2f + px(5) + tp.measureText(s);
        float ow;
        if (old > price) {
            TextPaint op = new TextPaint(tp);
            op.setTextSize(tp.getTextSize() * .72f);
            op.setTypeface(SettingsWidgets.COND_REG);
            ow = op.measureText(ShopPage.fmt(old)) + px(8);
        } else ow = 0f;
        drawPrice(c, tp, cx - (w + ow) / 2f, y, price, old, false);
    }

    /**
     * Width is clamped to at least 1, so a zero or negative area still builds a layout. Text
     * beyond maxLines is cut with an end ellipsis, and .92 line spacing draws the lines closer
     * together.
     */
    private static StaticLayout textLayout(String s, TextPaint tp, int width, int maxLines) {
        return StaticLayout.Builder.obtain(s, 0, s.length(), tp, Math.max(1, width))
            .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false).setLineSpacing(0, .92f).build();
    }

    // ─── разбор витрины ───────────────────────────────────────────────────

    static void parse(JSONObject o, List<Offer> kits, List<Offer> svc, List<Offer> peace) {
        // Missing arrays are skipped, and any entry that is not an object (or an array, for item
        // pairs and factions) is passed over without error.
        JSONArray ks = o.optJSONArray("kits");
        if (ks != null) for (int i = 0; i < ks.length(); i++) {
            JSONObject k = ks.optJSONObject(i); if (k == null) continue;
            String id = k.optString("id");
            // A kit gets sku "kit:" + id and art "sh_kit_" + id, with maxQty 5. Its lines are read
            // before the price check, so a kit with price 0 or no price is fully built and then
            // dropped.
            Offer ko = new Offer(Offer.KIT, "kit:" + id, id, k.optString("n"),
                k.optString("d"), "sh_kit_" + id, k.optInt("p"), k.optInt("old"), 5);
            JSONArray it = k.optJSONArray("items");
            if (it != null) for (int j = 0; j < it.length(); j++) {
                // Each kit line is a pair [section, count]; the count defaults to 1 when it is
                // absent.
                JSONArray pr = it.optJSONArray(j); if (pr == null) continue;
                ko.itemSections.add(pr.optString(0)); ko.itemCounts.add(pr.optInt(1, 1));
            }
            if (ko.price > 0) kits.add(ko);
        }
        JSONArray ss = o.optJSONArray("services");
        if (ss != null) for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.optJSONObject(i); if (s == null) continue;
            String id = s.optString("id");
            // Services with price 0 or less are skipped before being built. old is fixed at 0, so
            // a service never shows a discount.
            if (s.optInt("p") <= 0) continue;
            svc.add(new Offer(Offer.SERVICE, "svc:" + id, id, s.optString("n"),
                s.optString("d"), "sh_svc_" + id, s.optInt("p"), 0, 1));
        }
        // мир с группировками: общие цена и описание, список [ключ, название]
        JSONObject pw = o.optJSONObject("peace");
        // Every faction shares the price and description of the "peace" object, and no price
        // filter applies. Key "military" maps to art "sh_peace_army", other keys are used as they
        // are, and the sku is "svc:peace:" + key.
        JSONArray pf = pw == null ? null : pw.optJSONArray("factions");
        if (pf != null) for (int i = 0; i < pf.length(); i++) {
            JSONArray g = pf.optJSONArray(i); if (g == null) continue;
            String fk = g.optString(0);
            String art = "sh_peace_" + ("military".equals(fk) ? "army" : fk);
            peace.add(new Offer(Offer.PEACE, "svc:peace:" + fk, fk, g.optString(1),
                pw.optString("d"), art, pw.optInt("p"), 0, 1));
        }
    }

    // ─── полка-фон ───────────────────────────────────────────────────────

    /** Подложка полки: тёмный градиент, подсветка акцентом сверху и
     *  обводка акцентом. */
    private final class ShelfBg extends Drawable {
        /**
         * Draws three passes: a vertical base gradient, an accent wash over the first 60 px from
         * the top, and a 1.2 px accent outline. The rectangle is inset 1 px so the outline is not
         * cut off at the bounds. setAlpha and setColorFilter are ignored.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int accent;
        ShelfBg(int a) { accent = a; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            RectF r = new RectF(b.left + px(1), b.top + px(1), b.right - px(1), b.bottom - px(1));
            float rad = px(10);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                -535687657, -351927032, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rad, rad, p);
            p.setShader(new LinearGradient(0, b.top, 0, b.top + px(60),
                SettingsWidgets.alpha(accent, .16f), 0, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rad, rad, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1.2f));
            p.setColor(SettingsWidgets.alpha(accent, .45f));
            c.drawRoundRect(r, rad, rad, p);
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * The title is upper-cased with Locale.ROOT, so the result does not change with the device
     * language. The view is clickable only when more is true.
     */
    private final class Header extends View {
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint mp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final Bitmap icon; final String title, sub; final boolean more;
        int accent = ShopHome.C_ALL;
        Header(Context ctx, String icon, String title, String sub, boolean more) {
            super(ctx);
            this.icon = bmp(ctx, icon); this.title = title.toUpperCase(java.util.Locale.ROOT);
            this.sub = sub; this.more = more; setClickable(more);
            tp.setTypeface(SettingsWidgets.COND); tp.setTextSize(sp(17));
            tp.setLetterSpacing(.12f); tp.setColor(PAPER);
            tp.setShadowLayer(px(3), 0, px(1), 0xC0000000);
            subPaint.setTypeface(SettingsWidgets.COND_REG); subPaint.setTextSize(sp(12));
            subPaint.setColor(MUTED);
            mp.setTypeface(SettingsWidgets.COND); mp.setTextSize(sp(13.5f));
            mp.setColor(AMBER_HI); mp.setTextAlign(Paint.Align.RIGHT);
        }
        /**
         * The icon is a square 78% of the height at the left edge, tinted with accent, and text
         * starts 8 px after it. All text shares one baseline, 6 px below the vertical centre.
         */
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight();
            float x = 0;
            if (icon != null) {
                float s = h * .78f;
                SocialArt.tinted(c, icon, new RectF(0, (h - s) / 2, s, (h + s) / 2),
                    accent, paint);
                x = s + px(8);
            }
            float by = h / 2f + px(6);
            c.drawText(Lang.t(title), x, by, tp);
            // The subtitle starts 12 px after the title and must end before the "Все ›" area,
            // which is that text's width plus 14 px, or at the view's right edge. It is drawn only
            // when more than 40 px remain, and is ellipsized to fit.
            float tx = x + tp.measureText(Lang.t(title)) + px(12);
            float ex = more ? w - mp.measureText(Lang.t("Все ›")) - px(14) : w;
            if (sub != null && tx < ex - px(40))
                c.drawText(TextUtils.ellipsize(Lang.t(sub), subPaint, ex - tx,
                    TextUtils.TruncateAt.END).toString(), tx, by, subPaint);
            mp.setColor(accent);
            if (more) c.drawText(Lang.t("Все ›"), w - px(2), by, mp);
            // подчёркивание цветом акцента, затухающее вправо
            paint.setShader(new LinearGradient(0, 0, w, 0,
                new int[] { SettingsWidgets.alpha(accent, .85f),
                    SettingsWidgets.alpha(accent, .25f), SettingsWidgets.alpha(accent, 0) },
                null, Shader.TileMode.CLAMP));
            c.drawRect(0, h - px(1.5f), w, h, paint);
            paint.setShader(null);
        }
        @Override public void setPressed(boolean p) { super.setPressed(p); invalidate(); }
    }

    // ─── карусель: автопрокрутка и свайп ─────────────────────────────────

    private final class Slide {
        /**
         * A merc slide uses the "merc_banner" sprite. desc is cached together with descW, and -1
         * forces the first build.
         */
        final Offer offer; final Bitmap art;
        StaticLayout desc; int descW = -1;     // кэш вёрстки по ширине
        Slide(Offer o) { offer = o; art = bmp(ctx, o == null ? "merc_banner" : o.art); }
    }

    private final class Carousel extends View {
        final List<Slide> slides;
        /**
         * pos grows or shrinks without bound as the user keeps swiping, and index() wraps it. With
         * 3 slides, pos 5 shows slide 2.
         */
        float pos;                   // номер слайда, дробный во время прокрутки
        private final TextPaint kp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint descPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint buyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private float downX, downY, downPos; private boolean dragging;
        private final int slop;
        private ValueAnimator settle;
        // автопрокрутка раз в 6 секунд, пока карусель видна и не тянется
        private final Runnable tick = new Runnable() {
            // The tick reposts itself every 6 s even when it skips a step, so it runs until stop()
            // removes it. It advances to round(pos) + 1 only while no drag is active and the view
            // is shown.
            @Override public void run() {
                if (!dragging && isShown()) go(Math.round(pos) + 1);
                ui.postDelayed(this, 6000L);
            }
        };

        Carousel(Context ctx, List<Slide> s) {
            super(ctx);
            slides = s;
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            kp.setTypeface(SettingsWidgets.COND); kp.setTextSize(sp(12));
            kp.setLetterSpacing(.2f); kp.setColor(AMBER);
            tp.setTypeface(SettingsWidgets.COND); tp.setTextSize(sp(28));
            tp.setLetterSpacing(.03f); tp.setColor(PAPER);
            tp.setShadowLayer(px(5), 0, px(1), 0xFF000000);
            descPaint.setTypeface(SettingsWidgets.COND_REG); descPaint.setTextSize(sp(13));
            descPaint.setColor(-2700060); descPaint.setShadowLayer(px(3), 0, px(1), 0xFF000000);
            pp.setTypeface(SettingsWidgets.COND); pp.setTextSize(sp(26));
            pp.setColor(AMBER_HI); pp.setShadowLayer(px(4), 0, px(1), 0xFF000000);
            bp.setTypeface(SettingsWidgets.COND); bp.setTextSize(sp(18));
            bp.setColor(-2844); bp.setTextAlign(Paint.Align.CENTER);
            buyPaint.setTypeface(SettingsWidgets.COND); buyPaint.setTextSize(sp(17));
            buyPaint.setLetterSpacing(.08f); buyPaint.setColor(INK); buyPaint.setTextAlign(Paint.Align.CENTER);
            setClickable(true);
        }

        /**
         * Removes any pending tick before posting, so start() from attach plus another from onShow
         * or a swipe does not double the rate. With one slide, no tick is posted.
         */
        void start() { ui.removeCallbacks(tick);
            if (slides.size() > 1) ui.postDelayed(tick, 6000L); }
        void stop() { ui.removeCallbacks(tick); }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); stop(); }

        /**
         * Cancels any running settle and animates from the current pos. A new target picked
         * mid-animation therefore continues from where the slides are. Each frame writes pos and
         * redraws.
         */
        private void go(int to) {
            if (settle != null) settle.cancel();
            settle = ValueAnimator.ofFloat(pos, to);
            settle.setDuration(420);
            settle.setInterpolator(new DecelerateInterpolator(2f));
            settle.addUpdateListener(a -> { pos = (float) a.getAnimatedValue(); invalidate(); });
            settle.start();
        }

        /**
         * floorMod keeps negative positions valid: with 3 slides, -1 maps to 2 and -4 maps to 2.
         */
        private int index(int c) { return Math.floorMod(c, slides.size()); }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Width is clamped to 1 so the drag maths never divides by zero before layout.
            float width = Math.max(1, getWidth());
            switch (e.getActionMasked()) {
                // Stopping the animation freezes pos where the finger lands. Returning true keeps
                // the rest of the gesture coming to this view.
                case MotionEvent.ACTION_DOWN:
                    if (settle != null) settle.cancel();
                    downX = e.getX(); downY = e.getY(); downPos = pos; dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    // A drag starts only after horizontal travel passes the touch slop and exceeds
                    // vertical travel. The parent is then told not to intercept, so the vertical
                    // scroll cannot take the gesture. Dragging left by a quarter of the width
                    // raises pos by .25.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging) { pos = downPos - dx / width; invalidate(); }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (!dragging) {
                        // The touch-down stopped a running settle, so the slides settle again.
                        go(Math.round(pos));
                        // A release that moved vertically by more than the slop only settles and
                        // is not treated as a tap. Otherwise the slide nearest pos opens, and a
                        // null offer opens the mercs.
                        if (Math.abs(e.getY() - downY) > slop) return true;
                        Slide s = slides.get(index(Math.round(pos)));
                        if (s.offer != null) host.openOffer(s.offer);
                        else host.openMercs();
                        return true;
                    }
                    // Example: downPos 2.0 and a drag left by 20% of the width give pos 2.2 and d
                    // .2, so the target is floor(2.0) + 1 = 3. With a settle stopped at 2.4 and a
                    // 20% drag right, d is −.2 and the target is ceil(2.4) − 1 = 2. A 10% drag
                    // rounds back. start() then restarts the 6 s countdown.
                    float d = pos - downPos;
                    // сдвиг больше 0.15 ширины листает на соседний слайд,
                    // иначе возврат к ближайшему
                    int to = Math.abs(d) > .15f
                        ? (d > 0 ? (int) Math.floor(downPos) + 1 : (int) Math.ceil(downPos) - 1)
                        : Math.round(pos);
                    go(to); dragging = false; start();
                    return true;
                }
                // The parent took the gesture, so the slides snap to the nearest whole slide.
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    dragging = false; go(Math.round(pos)); return true;
            }
            return super.onTouchEvent(e);
        }

        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight();
            // Draws at most two slides. With pos 2.3 and width 400, slide 2 sits at x −120 and
            // slide 3 at x 280. At a whole pos, the second slide lands at x = w and is skipped.
            int i0 = (int) Math.floor(pos);
            for (int i = i0; i <= i0 + 1; i++) {
                float x = (i - pos) * w;
                if (x <= -w || x >= w) continue;
                c.save(); c.translate(x, 0);
                drawSlide(c, slides.get(index(i)), w, h);
                c.restore();
            }
            int n = slides.size();
            if (n > 1) {
                float r = px(3.2f), gap = px(12);
                // The dots are spaced 12 dp apart, centred as a group, and placed 13 dp above the
                // bottom. The dot for the slide nearest pos is drawn 1.25 times larger in
                // AMBER_HI.
                float dx = w / 2f - (n - 1) * gap / 2f, dy = h - px(13);
                float cur = Math.floorMod(Math.round(pos), n);
                for (int i = 0; i < n; i++) {
                    paint.setColor(i == cur ? AMBER_HI : -2131630342);
                    c.drawCircle(dx + i * gap, dy, i == cur ? r * 1.25f : r, paint);
                }
            }
        }

        private void drawSlide(Canvas c, Slide s, float w, float h) {
            float m = px(11);
            // The content rectangle is inset by 60% of BANNER's top-edge size at an 11 dp corner.
            // The BANNER frame itself is drawn last over the full view, so it covers the content's
            // edges.
            float ow = BANNER.inset(ctx, m, 2) * .6f;
            RectF out = new RectF(ow, ow, w - ow, h - ow);
            paint.setColor(-15791341);
            c.drawRect(out, paint);
            c.save(); c.clipRect(out);
            // Art is clipped to the content rectangle. The merc banner uses horizontal focus .55
            // and kit art uses .30.
            if (s.art != null) SocialArt.cover(c, s.art, out,
                s.offer == null ? .55f : .30f, .42f, paint);
            // затемнение правой части под текст
            paint.setShader(new LinearGradient(out.left + w * .30f, 0, out.right, 0,
                new int[] { 591372, -1341585908, -402061812 },
                new float[] { 0f, .45f, 1f }, Shader.TileMode.CLAMP));
            c.drawRect(out, paint); paint.setShader(null);
            c.restore();
            // The text column starts at 44% of the width and ends 18 dp before the content edge.
            // areaW limits both the ellipsized title and the description layout.
            float x = w * .44f, right = out.right - px(18), areaW = right - x;
            c.drawText(Lang.t(s.offer == null ? "ОТРЯД ЗА ЖЕТОНЫ" : s.offer.label()), x, out.top + px(30), kp);
            String name = s.offer == null ? "Наёмники" : s.offer.name;
            c.drawText(TextUtils.ellipsize(Lang.t(name.toUpperCase(java.util.Locale.ROOT)), tp,
                    areaW, TextUtils.TruncateAt.END).toString(), x, out.top + px(60), tp);
            String desc = s.offer == null
                ? "Бойцы идут за вами по Зоне, прикрывают и бьют ваших врагов. До шести в отряде."
                : s.offer.desc;
            // The description layout is rebuilt only when the column width changes. It is cached
            // on the Slide, so later frames reuse it.
            if (s.desc == null || s.descW != (int) areaW) {
                s.descW = (int) areaW; s.desc = textLayout(desc, descPaint, s.descW, 2);
            }
            c.save(); c.translate(x, out.top + px(70));
            s.desc.draw(c); c.restore();
            float by = out.bottom - px(24);
            String buyT = s.offer == null ? "ОТКРЫТЬ" : "КУПИТЬ";
            float bw = buyPaint.measureText(buyT) + px(46);
            // The buy button is right-aligned, as wide as its text plus 46 dp, and 42 dp tall,
            // with its bottom 8 dp below the price baseline.
            RectF buy = new RectF(right - bw, by - px(42) + px(8), right, px(8) + by);
            BUY.draw(ctx, c, buy, px(10), paint);
            c.drawText(Lang.t(buyT), buy.centerX(),
                buy.centerY() - (buyPaint.descent() + buyPaint.ascent()) / 2f, buyPaint);
            if (s.offer != null) {
                // если цена со скидкой не помещается левее кнопки, поднимаем её над кнопкой
                float priceW = (s.offer.discount() > 0 ? bp.measureText("−99%") + px(32) : 0)
                    + pp.getTextSize() * .84f + px(5) + pp.measureText(ShopPage.fmt(s.offer.price))
                    + (s.offer.old > s.offer.price ? pp.getTextSize() * .72f * 2.2f + px(8) : 0);
                if (x + priceW > buy.left - px(10)) by = buy.top - px(12);
                float priceX = x;
                if (s.offer.discount() > 0) {
                    String bd = "−" + s.offer.discount() + "%";
                    float bdw = bp.measureText(bd) + px(20);
                    // The badge box is 30 dp tall with its bottom 6 dp below the baseline. The
                    // price then starts 12 dp after it.
                    RectF db = new RectF(x, by - px(30) + px(6), x + bdw, px(6) + by);
                    BADGE.draw(ctx, c, db, px(7), paint);
                    c.drawText(Lang.t(bd), db.centerX(), db.centerY() - (bp.descent() + bp.ascent()) / 2f, bp);
                    priceX = x + bdw + px(12);
                }
                drawPrice(c, pp, priceX, by, s.offer.price, s.offer.old, false);
            }
            BANNER.draw(ctx, c, new RectF(0, 0, w, h), m, paint);
        }
    }

    // ─── плитки ──────────────────────────────────────────────────────────

    private final class Tile extends View {
        /**
         * When both badge and hit are set, only the badge is drawn.
         */
        String badge;
        String title;
        ShopPage.Item item;            // предмет: рисуется хостом, цвет по тиру
        Offer offer;                   // или оффер со своим артом
        Bitmap art;
        float artFocusX = .5f;         // горизонтальная точка фокуса арта
        int price, old, accent; boolean hit;
        final int widthDp, heightDp;
        private StaticLayout nameLayout;
        private int layoutW = -1;          // ширина, под которую свёрстано имя
        private final TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        /**
         * widthDp and heightDp are read only by section() for row layout params. Inside a Flow,
         * the grid sizes the tile itself.
         */
        Tile(Context ctx, int wDp, int hDp) {
            super(ctx); widthDp = wDp; heightDp = hDp; setClickable(true);
            np.setTypeface(SettingsWidgets.COND); np.setTextSize(sp(14));
            np.setColor(PAPER); np.setLetterSpacing(.02f);
            pp.setTypeface(SettingsWidgets.COND); pp.setTextSize(sp(18));
            pp.setColor(PAPER);
            pp.setShadowLayer(px(2), 0, px(1), 0xC0000000);
            bp.setTypeface(SettingsWidgets.COND); bp.setTextSize(sp(11));
            bp.setColor(INK); bp.setLetterSpacing(.1f); bp.setTextAlign(Paint.Align.CENTER);
        }
        /**
         * Pressing scales the tile to 96.5% over 70 ms, and releasing restores it over 160 ms.
         */
        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? .965f : 1f).scaleY(p ? .965f : 1f)
                .setDuration(p ? 70 : 160).start();
        }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight(), m = px(10);
            // края рамки карточки: содержимое рисуется внутри них
            float wall = CARD.inset(ctx, m, 1), wallTop = CARD.inset(ctx, m, 2);
            float wallR = CARD.inset(ctx, m, 3), wallBot = CARD.inset(ctx, m, 4) * .87f;
            float head = px(34);     // полоса под имя
            // The name band is 34 dp directly above the bottom wall, and the art takes everything
            // above it. At density 1 with h 176 and wallBot 30, nameBot is 146 and artBot is 112.
            float nameBot = h - wallBot;
            float artBot = nameBot - head;
            // The backing rectangle is inset by 55% of the card edges. The bottom inset reuses the
            // top edge size.
            RectF out = new RectF(wall * .55f, wallTop * .55f, w - wallR * .55f, h - wallTop * .55f);
            paint.setShader(new LinearGradient(0, 0, 0, h, -14279632, -15791341, Shader.TileMode.CLAMP));
            c.drawRect(out, paint); paint.setShader(null);
            RectF artBox = new RectF(out.left, out.top, out.right, artBot);
            c.save();
            c.clipRect(artBox);
            if (art != null) {
                SocialArt.cover(c, art, artBox, artFocusX, .45f, paint);
                // низ арта растворяется в полосе имени
                paint.setShader(new LinearGradient(0, artBox.bottom - px(26), 0, artBox.bottom,
                    0x00000000, -1072755949, Shader.TileMode.CLAMP));
                c.drawRect(artBox, paint);
                paint.setShader(null);
            } else if (item != null) {
                // предмет: подсветка цветом тира и тень под ним
                int tt = ShopPage.TIER_COLOR[Math.max(0, Math.min(ShopPage.TIER_COLOR.length - 1, item.tier))];
                paint.setShader(new RadialGradient(artBox.centerX(), artBox.top + artBox.height() * .40f,
                    artBox.width() * .80f, new int[] { SettingsWidgets.alpha(tt, .42f),
                        SettingsWidgets.alpha(tt, .12f), 0 }, new float[] { 0f, .5f, 1f },
                    Shader.TileMode.CLAMP));
                c.drawRect(artBox, paint);
                paint.setShader(new RadialGradient(artBox.centerX(), artBox.bottom - px(8),
                    artBox.width() * .45f, 0x70000000, 0, Shader.TileMode.CLAMP));
                c.drawRect(artBox, paint); paint.setShader(null);
                host.drawItem(c, item, new RectF(artBox.left + px(6), artBox.top + px(8),
                    artBox.right - px(6), artBox.bottom - px(6)));
            }
            c.restore();
            // Items take their tier colour. Other tiles take accent, or AMBER_HI when accent is
            // still 0.
            int acc = item != null ? ShopPage.TIER_COLOR[Math.max(0, Math.min(ShopPage.TIER_COLOR.length - 1, item.tier))]
                : accent != 0 ? accent : AMBER_HI;
            paint.setColor(-99874544);
            c.drawRect(out.left, artBot, out.right, nameBot, paint);
            // полоса акцента по верху имени
            paint.setShader(new LinearGradient(out.left, 0, out.right, 0,
                new int[] { SettingsWidgets.alpha(acc, 0), acc, SettingsWidgets.alpha(acc, 0) },
                null, Shader.TileMode.CLAMP));
            c.drawRect(out.left, artBot, out.right, artBot + px(2), paint);
            paint.setShader(null);
            CARD.draw(ctx, c, new RectF(0, 0, w, h), m, paint);
            // имя до двух строк по центру, вёрстка кэшируется по ширине
            int nw = (int) (out.width() - px(10));
            String nm = title != null ? title : ""; if (item == null) nm = nm.toUpperCase(java.util.Locale.ROOT);
            if (nameLayout == null || layoutW != nw) {
                layoutW = nw;
                nameLayout = StaticLayout.Builder.obtain(nm, 0, nm.length(),
                        np, Math.max(1, nw)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                        .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER)
                        .setIncludePad(false).setLineSpacing(0, .88f).build();
            }
            c.save();
            // Centres the name's actual height inside the 34 dp band.
            c.translate(out.left + px(5), artBot + (head - nameLayout.getHeight()) / 2f);
            nameLayout.draw(c); c.restore();
            // The price baseline is centred in the bottom wall area and then raised 2 px.
            // drawPriceCentered centres the whole price group on the tile's midline.
            drawPriceCentered(c, pp, w / 2f, nameBot + wallBot * .5f -
                    (pp.descent() + pp.ascent()) / 2f - px(2), price, old);
            if (badge != null) {
                float bw = bp.measureText(Lang.t(badge)) + px(16);
                RectF box = new RectF(px(7), px(7), px(7) + bw, px(7) + px(22));
                BADGE.draw(ctx, c, box, px(5), paint);
                bp.setColor(-2844);
                c.drawText(Lang.t(badge), box.centerX(),
                    box.centerY() - (bp.descent() + bp.ascent()) / 2f, bp);
            } else if (hit) {
                String hitT = Lang.t("ХИТ");
                float bw = bp.measureText(hitT) + px(14);
                RectF box = new RectF(px(7), px(7), px(7) + bw, px(7) + px(20));
                paint.setColor(C_POP);
                c.drawRoundRect(box, px(3), px(3), paint);
                bp.setColor(-2844);
                c.drawText(Lang.t(hitT), box.centerX(),
                    box.centerY() - (bp.descent() + bp.ascent()) / 2f, bp);
            }
            // A translucent overlay while pressed, on top of the shrink animation.
            if (isPressed()) { paint.setColor(583498741); c.drawRect(0, 0, w, h, paint); }
        }
    }

    /** Большая плитка набора: арт, описание, полоса предметов, цена и кнопка. */
    private final class BigKit extends View {
        final Offer o; final Bitmap art;
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint descPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private StaticLayout descLayout; private int descW = -1;

        BigKit(Context ctx, Offer o) {
            super(ctx); this.o = o; art = bmp(ctx, o.art); setClickable(true);
            tp.setTypeface(SettingsWidgets.COND); tp.setTextSize(sp(22));
            tp.setLetterSpacing(.04f); tp.setColor(PAPER);
            tp.setShadowLayer(px(3), 0, px(1), 0xFF000000);
            descPaint.setTypeface(SettingsWidgets.COND_REG); descPaint.setTextSize(sp(12.5f));
            descPaint.setColor(-4016433);
            pp.setTypeface(SettingsWidgets.COND); pp.setTextSize(sp(22));
            pp.setColor(AMBER_HI);
            np.setTypeface(SettingsWidgets.COND); np.setTextSize(sp(11));
            np.setColor(PAPER); np.setTextAlign(Paint.Align.RIGHT);
            bp.setTypeface(SettingsWidgets.COND); bp.setTextSize(sp(15));
            bp.setColor(-2844); bp.setTextAlign(Paint.Align.CENTER);
        }
        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? .985f : 1f).scaleY(p ? .985f : 1f)
                .setDuration(p ? 70 : 160).start();
        }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight(), m = px(10);
            // Uses the same BANNER inset rule as the carousel slides, so both frames frame their
            // content the same way.
            float bw = BANNER.inset(ctx, m, 2) * .6f;
            RectF out = new RectF(bw, bw, w - bw, h - bw);
            paint.setColor(-267449581);
            c.drawRect(out, paint);
            // The art covers the left 42% of the width plus 60 dp. A horizontal gradient from 30
            // dp before that edge to 60 dp after it blends the art into the dark panel.
            float artW = w * .42f;
            c.save(); c.clipRect(out);
            if (art != null) {
                SocialArt.cover(c, art, new RectF(out.left, out.top, out.left + artW + px(60), out.bottom), .28f, .45f, paint);
            }
            paint.setShader(new LinearGradient(out.left + artW - px(30), 0, out.left + artW + px(60), 0,
                985875, -15791341, Shader.TileMode.CLAMP));
            c.drawRect(out.left + artW - px(30), out.top, out.left + artW + px(61), out.bottom, paint);
            paint.setShader(null);
            c.restore();
            float x = out.left + artW + px(18), wr = out.right - px(14);
            c.drawText(Lang.t(o.name.toUpperCase(java.util.Locale.ROOT)), x, out.top + px(30), tp);
            // Rebuilt only when the text column width changes. descW is updated inside the call
            // that builds the layout.
            if (descLayout == null || descW != (int) (wr - x))
                descLayout = textLayout(o.desc, descPaint, descW = (int) (wr - x), 2);
            c.save(); c.translate(x, out.top + px(38)); descLayout.draw(c); c.restore();
            TextPaint small = new TextPaint(bp);
            small.setColor(INK); small.setTextSize(sp(16));
            small.setLetterSpacing(.08f);
            float btnW = small.measureText("КУПИТЬ") + px(44), btnH = px(40);
            // The buy button is 40 dp tall, 10 dp above the inner bottom, and right-aligned at wr.
            // Its paint is copied from bp on every draw and then resized.
            RectF buy = new RectF(wr - btnW, out.bottom - px(10) - btnH, wr, out.bottom - px(10));
            float py = out.top + px(76);
            // Icons are up to 36 dp tall but shrink to fit between the strip top and 6 dp above
            // the button. Their width is 1.25 times their height.
            float iconH = Math.min(px(36), buy.top - px(6) - py);
            float iconW = iconH * 1.25f;
            float ix = x;
            int size = o.itemSections.size();
            int shown = 0;
            // While more lines follow, each icon must leave 36 px free for the "+N" label. At
            // density 1 with 200 px of room and 45 px icons, icons fit at 0, 51 and 102; the
            // fourth would need 153 + 81 > 200, so 3 show, followed by "+" and the rest.
            for (int i = 0; i < size; i++) {
                // пока есть ещё предметы, оставляем место под «+N»
                int after = i == size - 1 ? 0 : px(6) + px(30);
                if (ix + iconW + after > wr) break;
                ShopPage.Item it = host.item(o.itemSections.get(i));
                RectF cell = new RectF(ix, py, ix + iconW, py + iconH);
                paint.setColor(0x50000000); c.drawRoundRect(cell, px(4), px(4), paint);
                if (it != null) host.drawItem(c, it, new RectF(cell.left + px(3), cell.top + px(3),
                    cell.right - px(3), cell.bottom - px(3)));
                // A count is drawn in the cell's bottom-right corner only when it is above 1.
                if (o.itemCounts.get(i) > 1)
                    c.drawText(Lang.t("×" + o.itemCounts.get(i)), cell.right - px(3),
                        cell.bottom - px(3), np);
                ix += iconW + px(6);
                shown++;
            }
            if (shown < size) {
                TextPaint mp = new TextPaint(np);
                mp.setTextAlign(Paint.Align.LEFT); mp.setTextSize(sp(14));
                mp.setColor(AMBER_HI);
                c.drawText(Lang.t("+" + (size - shown)), ix + px(2),
                    py + iconH / 2f - (mp.descent() + mp.ascent()) / 2f, mp);
            }
            float py2 = out.bottom - px(18);
            // With a discount, the badge comes first and the price follows 12 dp after it,
            // including the struck old price. Without a discount, old is passed as 0 so no strike
            // is drawn.
            if (o.discount() > 0) {
                String bd = "−" + o.discount() + "%";
                float bdW = bp.measureText(bd) + px(18);
                RectF db = new RectF(x, py2 - px(26) + px(5), x + bdW, px(5) + py2);
                BADGE.draw(ctx, c, db, px(6), paint);
                c.drawText(Lang.t(bd), db.centerX(), db.centerY() - (bp.descent() + bp.ascent()) / 2f, bp);
                drawPrice(c, pp, x + bdW + px(12), py2, o.price, o.old, false);
            } else drawPrice(c, pp, x, py2, o.price, 0, false);
            BUY.draw(ctx, c, buy, px(10), paint);
            c.drawText(Lang.t("КУПИТЬ"), buy.centerX(),
                buy.centerY() - (small.descent() + small.ascent()) / 2f, small);
            BANNER.draw(ctx, c, new RectF(0, 0, w, h), m, paint);
        }
    }

    private final class MercStrip extends View {
        final Bitmap art = bmp(ctx, "merc_banner");
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        MercStrip(Context ctx) {
            super(ctx); setClickable(true);
            tp.setTypeface(SettingsWidgets.COND); tp.setTextSize(sp(24));
            tp.setLetterSpacing(.08f); tp.setColor(PAPER);
            tp.setShadowLayer(px(4), 0, px(1), 0xFF000000);
            subPaint.setTypeface(SettingsWidgets.COND_REG); subPaint.setTextSize(sp(13));
            subPaint.setColor(-2568730); subPaint.setShadowLayer(px(3), 0, px(1), 0xFF000000);
        }
        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? .985f : 1f).scaleY(p ? .985f : 1f)
                .setDuration(p ? 70 : 160).start();
        }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight(), m = px(10);
            RectF r = new RectF(0, 0, w, h);
            // Same inset rule as the other banners. The left-to-right gradient darkens the left
            // part under the text and fades out by 80% of the width.
            float rb = BANNER.inset(ctx, m, 2) * .6f;
            RectF box = new RectF(rb, rb, w - rb, h - rb);
            c.save(); c.clipRect(box);
            if (art != null) SocialArt.cover(c, art, box, .6f, .35f, paint);
            paint.setShader(new LinearGradient(0, 0, w, 0, new int[] { -535819244, -2146431980,
                1051668 }, new float[] { 0f, .45f, .8f }, Shader.TileMode.CLAMP));
            c.drawRect(box, paint); paint.setShader(null);
            c.restore();
            // A 2 px outline in the merc colour around the art box. The style is set back to FILL
            // afterwards because the paint is shared.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(2));
            paint.setColor(SettingsWidgets.alpha(C_MERC, .80f));
            c.drawRect(box, paint); paint.setStyle(Paint.Style.FILL);
            tp.setColor(-7464);
            c.drawText(Lang.t("НАЁМНИКИ"), px(22), h / 2f - px(2), tp);
            c.drawText(Lang.t("Отряд за жетоны: идут за вами и бьют ваших врагов ›"), px(22),
                h / 2f + px(20), subPaint);
            BANNER.draw(ctx, c, r, m, paint);
        }
    }

    private final class KitLine extends View {
        final ShopPage.Item it; final String section; final int n;
        private final TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint cp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        KitLine(Context ctx, ShopPage.Item it, String section, int n) {
            super(ctx); this.it = it; this.section = section; this.n = n;
            np.setTypeface(SettingsWidgets.COND); np.setTextSize(sp(14));
            np.setColor(PAPER);
            cp.setTypeface(SettingsWidgets.COND); cp.setTextSize(sp(15));
            cp.setColor(AMBER_HI); cp.setTextAlign(Paint.Align.RIGHT);
        }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight();
            rf.set(0, 0, w, h); paint.setColor(0x40000000);
            c.drawRoundRect(rf, px(4), px(4), paint);
            // A 64 dp area on the left holds the item icon, which is drawn only when the item
            // resolved. Otherwise the raw section key is shown as the name.
            float tw = px(64);
            if (it != null) host.drawItem(c, it, new RectF(px(4), px(3), tw, h - px(3)));
            String nm = it != null ? it.name : section;
            String cnt = "×" + n;
            // The name is ellipsized to the space between the icon area and the right-aligned
            // count, keeping 12 dp of gaps plus the count width.
            float cw = cp.measureText(cnt) + px(10);
            c.drawText(TextUtils.ellipsize(Lang.t(nm), np, w - tw - px(12) - cw,
                TextUtils.TruncateAt.END).toString(), tw + px(8), h / 2f
                    - (np.descent() + np.ascent()) / 2f, np);
            c.drawText(Lang.t(cnt), w - px(8), h / 2f - (cp.descent() + cp.ascent()) / 2f, cp);
        }
    }

    private final class CatTile extends View {
        /**
         * tint is set by home() from CAT_COLOR and defaults to PAPER.
         */
        final String name; final int count; final Bitmap icon; int tint = PAPER;
        private final TextPaint np = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint cp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        CatTile(Context ctx, String ic, String name, int count) {
            super(ctx); icon = bmp(ctx, ic);
            this.name = name; this.count = count; setClickable(true);
            np.setTypeface(SettingsWidgets.COND); np.setTextSize(sp(14));
            np.setColor(PAPER); np.setTextAlign(Paint.Align.CENTER);
            cp.setTypeface(SettingsWidgets.COND_REG); cp.setTextSize(sp(11));
            cp.setColor(MUTED); cp.setTextAlign(Paint.Align.CENTER);
        }
        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? .96f : 1f).scaleY(p ? .96f : 1f)
                .setDuration(p ? 70 : 160).start();
        }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight();
            rf.set(0, 0, w, h);
            TAB.draw(ctx, c, rf, px(9), paint);
            // The icon is a square 42% of the height, 10 dp from the top. The name baseline is 24
            // dp above the bottom and the item count 10 dp above it.
            float ic = h * .42f;
            if (icon != null) SocialArt.tinted(c, icon, new RectF(w / 2f - ic / 2f, px(10),
                w / 2f + ic / 2f, px(10) + ic), tint, paint);
            c.drawText(Lang.t(name), w / 2f, h - px(24), np);
            c.drawText(Lang.t(count + " " + ShopPage.plural(count, "товар", "товара", "товаров")), w / 2f, h - px(10), cp);
        }
    }

    /** Крупный арт в шапке карточки оффера с затемнением книзу. */
    private final class Art extends View {
        /**
         * fx is the horizontal focus handed to SocialArt.cover.
         */
        final Bitmap art; final float fx;
        Art(Context ctx, Bitmap art, float fx) { super(ctx); this.art = art; this.fx = fx; }
        @Override protected void onDraw(Canvas c) {
            fresh();
            float w = getWidth(), h = getHeight();
            RectF r = new RectF(0, 0, w, h);
            paint.setColor(STEEL);
            c.drawRect(r, paint);
            if (art != null) SocialArt.cover(c, art, r, fx, .45f, paint);
            // Darkens from 45% of the height down to the bottom, so the card text below meets a
            // dark edge.
            paint.setShader(new LinearGradient(0, h * .45f, 0, h, 0, -267449581,
                Shader.TileMode.CLAMP));
            c.drawRect(r, paint); paint.setShader(null);
        }
    }

    // ─── фоны и раскладка ────────────────────────────────────────────────

    /** Фон из рамки Frame; edge — размер угла в dp. */
    static final class FrameBg extends Drawable {
        /**
         * setAlpha stores the value in p and draw forwards p.getAlpha() to Frame.draw. This passes
         * a background's alpha on to the shared frame paint.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Context c;
        private final Frame f;
        private final float edge;
        /**
         * The corner size is converted from dp once, at construction.
         */
        FrameBg(Context c, Frame f, float edgeDp) { this.c = c; this.f = f; edge = dp(c, edgeDp); }
        @Override public void draw(Canvas canvas) {
            r.set(getBounds());
            f.draw(c, canvas, r, edge, p.getAlpha());
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Фон магазина: арт sh_bg с затемнением и виньеткой. */
    static final class BunkerBg extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Bitmap art;
        private final boolean overGame;
        /**
         * overGame draws the art at alpha 170 instead of 200, letting more of the base fill show
         * through.
         */
        BunkerBg(Context ctx, boolean overGame) { art = bmp(ctx, "sh_bg"); this.overGame = overGame; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            r.set(b);
            p.setShader(null); p.setColor(-16054002);
            c.drawRect(r, p);
            if (art != null) {
                p.setAlpha(overGame ? 170 : 200);
                SocialArt.cover(c, art, r, .5f, .45f, p);
                // The alpha is restored to 255 so the following gradient passes draw at full
                // strength.
                p.setAlpha(255);
            }
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                new int[] { 1879048192, 805306368, -1610612736 }, null, Shader.TileMode.CLAMP));
            c.drawRect(r, p);
            // A vignette with radius 70% of the larger side, clear up to 60% of that radius and
            // darkening toward the edge.
            p.setShader(new RadialGradient(b.exactCenterX(), b.exactCenterY(),
                Math.max(b.width(), b.height()) * .7f, new int[] { 0, 0, -1879048192 },
                new float[] { 0f, .6f, 1f }, Shader.TileMode.CLAMP));
            c.drawRect(r, p);
            p.setShader(null);
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        /**
         * Reported OPAQUE because draw first fills the whole bounds with one colour before drawing
         * anything else.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /** Сетка ячеек фиксированной высоты: столбцов сколько влезает по cellW,
     *  ширина ячеек растягивается на всю строку. */
    private static final class Flow extends ViewGroup {
        final int cellW, cellH, gap;
        Flow(Context ctx, int cellW, int cellH) {
            super(ctx); this.cellW = cellW; this.cellH = cellH;
            gap = Math.round(dp(ctx, 10));
        }
        /**
         * Counts how many cells of cellW fit with gaps, at least 1. With w 360, gap 10 and cellW
         * 112: (360 + 10) / (112 + 10) = 3.
         */
        private int cols(int w) { return Math.max(1, (w + gap) / (cellW + gap)); }
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int cols = cols(w);
            // Cells stretch to fill the row: (360 − 2 × 10) / 3 = 113. Integer division can leave
            // up to cols − 1 pixels unused at the right edge.
            int cw = (w - gap * (cols - 1)) / cols;
            int n = getChildCount();
            for (int i = 0; i < n; i++)
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
            // Rows are rounded up: 7 children in 3 columns make 3 rows, giving a height of 3 ×
            // cellH + 2 × gap. No children gives height 0.
            int rows = (n + cols - 1) / cols;
            int h = rows == 0 ? 0 : cellH * rows + (rows - 1) * gap;
            setMeasuredDimension(w, h);
        }
        /**
         * Repeats onMeasure's column and width formula so children are placed exactly where they
         * were measured, filling row by row from the left.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int cols = cols(w);
            int cw = (w - gap * (cols - 1)) / cols;
            for (int i = 0; i < getChildCount(); i++) {
                int x = i % cols * (cw + gap);
                int y = i / cols * (cellH + gap);
                getChildAt(i).layout(x, y, x + cw, y + cellH);
            }
        }
    }
}
