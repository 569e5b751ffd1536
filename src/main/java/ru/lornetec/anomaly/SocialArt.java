/*
 * Supplies the social screens' art. Drawable resources are decoded once into a byte-bounded LRU
 * cache keyed by resource id. Every lookup helper ends in bmp, either directly by id (avatar,
 * patch, symbol) or by name through res (rank, medal, mutant, stat, killedFaction). Name lookups
 * chain fallbacks, and a null result is tolerated by the drawing helpers, which then draw nothing.
 * nine, cover and fit reuse two static scratch rects, so their calls must not overlap across
 * threads. The Nine Drawable wraps nine for a {resId, l, t, r, b} entry.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.util.TypedValue;

/**
 * Ассеты соцсети: кэш битмапов, иконки по ключу и 9-slice отрисовка.
 *
 * Игровые иконки (медали, статы, мутанты, ранги) берутся по имени ресурса
 * (sc_md_* / sc_st_* / sc_mu_* / sc_rk*) с запасным вариантом, где он есть.
 *
 * 9-slice описания = {resId, l, t, r, b} — ресурс и ширины краёв в пикселях ассета.
 */
final class SocialArt {
    static final int INK = -15399398, CREAM = -1846292, TEXT = -3949624;
    static final int DIM = -7567756, RED = -1748161, AMBER = -5358360;
    static final int AMBER_HI = -3047430, GREEN = -9708437;
    static final int VIOLET = -5284902, TEAL = -11347768;

    static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface COND_REG = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * The italic face is derived from the regular condensed face, so it keeps normal weight.
     */
    static final Typeface COND_IT = Typeface.create(
            Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.ITALIC);

    // ключ фракции → индекс в таблицах ниже
    static final String[] FACTIONS = {"loner", "duty", "freedom", "clearsky", "mercs",
            "scientists", "military", "bandits", "monolith"};
    /**
     * FACTIONS, FACTION_NAMES, FACTION_COLORS and FACTION_RES are parallel arrays of nine entries
     * indexed by factionIdx, so reordering or adding a faction means editing all four in step.
     */
    static final String[] FACTION_NAMES = {"Одиночки", "Долг", "Свобода", "Чистое небо",
            "Наёмники", "Учёные", "Военные", "Бандиты", "Монолит"};
    static final int[] FACTION_COLORS = {-6146087, -2537413, -9712811, -11886368,
            -7693648, -11876160, -7578715, -5211558, -4142888};
    /** Нашивки фракций — по индексу в FACTIONS. */
    private static final int[] FACTION_RES = {
            R.drawable.sc_fac_loner, R.drawable.sc_fac_duty, R.drawable.sc_fac_freedom,
            R.drawable.sc_fac_clearsky, R.drawable.sc_fac_mercs, R.drawable.sc_fac_scientists,
            R.drawable.sc_fac_military, R.drawable.sc_fac_bandits, R.drawable.sc_fac_monolith};

    /**
     * Символы кланов — 28 одноцветных глифов; индекс берётся по модулю длины,
     * цвет задаётся тонировкой при отрисовке.
     */
    static final int[] SYMBOLS = {R.drawable.sc_cl_wolf, R.drawable.sc_cl_skull,
            R.drawable.sc_cl_rifles, R.drawable.sc_cl_rad, R.drawable.sc_cl_raven,
            R.drawable.sc_cl_bear, R.drawable.sc_cl_eagle, R.drawable.sc_cl_spiral,
            R.drawable.sc_cl_mask, R.drawable.sc_cl_knife, R.drawable.sc_cl_bolt,
            R.drawable.sc_cl_flame, R.drawable.sc_cl_eye, R.drawable.sc_cl_star,
            R.drawable.sc_cl_crown, R.drawable.sc_cl_scorpion, R.drawable.sc_cl_boar,
            R.drawable.sc_cl_compass, R.drawable.sc_cl_chimera, R.drawable.sc_cl_bloodsucker,
            R.drawable.sc_cl_artefact, R.drawable.sc_cl_gasmask, R.drawable.sc_cl_sarcophagus,
            R.drawable.sc_cl_detector, R.drawable.sc_cl_controller, R.drawable.sc_cl_anomaly,
            R.drawable.sc_cl_shield, R.drawable.sc_cl_grenade};
    /** Цвета рамок клана: 0 — без рамки. */
    static final int[] CLAN_FRAMES = {0, -4688838, -3617322, -1523638,
            -6659360, -2078662};
    /**
     * Parallel to CLAN_FRAMES: both have six entries and share an index.
     */
    static final String[] CLAN_FRAME_NAMES = {"Без рамки", "Бронза", "Серебро", "Золото",
            "Пси-волна", "Выброс"};

    /**
     * Twenty-six entries; clanColor wraps any id onto this array, so its length sets the cycle
     * period.
     */
    static final int[] CLAN_COLORS = {-6146087, -2076612, -9712811, -11886368,
            -5213984, -11876160, -2065872, -2039584, -2536822, -6639552,
            -10847520, -5671740, -12537712, -5749030, -6645094, -38320,
            -7594194, -11637969, -6008022, -9466714, -14702982, -3562773,
            -2506610, -7350542, -11907499, -12783416};

    /** Портреты игроков 01..30. */
    static final int PORTRAITS = 30;
    /**
     * Must hold exactly PORTRAITS entries in order, because avatar maps portrait number n to
     * AVATARS[n - 1].
     */
    private static final int[] AVATARS = {
            R.drawable.sc_av01, R.drawable.sc_av02, R.drawable.sc_av03,
            R.drawable.sc_av04, R.drawable.sc_av05, R.drawable.sc_av06,
            R.drawable.sc_av07, R.drawable.sc_av08, R.drawable.sc_av09,
            R.drawable.sc_av10, R.drawable.sc_av11, R.drawable.sc_av12,
            R.drawable.sc_av13, R.drawable.sc_av14, R.drawable.sc_av15,
            R.drawable.sc_av16, R.drawable.sc_av17, R.drawable.sc_av18,
            R.drawable.sc_av19, R.drawable.sc_av20, R.drawable.sc_av21,
            R.drawable.sc_av22, R.drawable.sc_av23, R.drawable.sc_av24,
            R.drawable.sc_av25, R.drawable.sc_av26, R.drawable.sc_av27,
            R.drawable.sc_av28, R.drawable.sc_av29, R.drawable.sc_av30};

    /**
     * Entry layout read by nine and Nine: [0] is the resource id, [1..4] are the left, top, right
     * and bottom edge widths in unscaled asset pixels (bmp decodes with inScaled off).
     */
    static final int[] WINDOW = {R.drawable.sc_ui_window, 80, 80, 80, 80};
    static final int[] CARD = {R.drawable.sc_ui_card, 50, 50, 50, 50};
    static final int[] TOPBAR = {R.drawable.sc_ui_topbar, 100, 40, 100, 45};
    static final int[] INPUT = {R.drawable.sc_ui_input, 80, 55, 80, 55};

    /**
     * The budget is 41,943,040 bytes (40 MiB), measured by sizeOf in bitmap bytes, so least
     * recently used bitmaps are evicted once decoded art exceeds it.
     */
    private static final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(41_943_040) {
        @Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
    };

    private SocialArt() {}

    /**
     * Decodes on a miss and caches by resource id, so every caller asking for the same id gets the
     * same shared Bitmap instance. Two threads missing at once may both decode, and the later put
     * wins.
     */
    static Bitmap bmp(Context c, int resId) {
        Bitmap b = cache.get(resId);
        if (b != null) return b;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false; // без масштабирования по плотности: 9-slice координаты в пикселях ассета
        if (resId == R.drawable.sc_map) o.inPreferredConfig = Bitmap.Config.RGB_565; // карта в RGB_565 ради памяти
        // A failed decode yields null and is not cached, so the decode is retried on each later
        // call.
        b = BitmapFactory.decodeResource(c.getResources(), resId, o);
        if (b != null) cache.put(resId, b);
        return b;
    }

    /** Портрет игрока 01..30; индекс вне диапазона прижимается к краю. */
    static Bitmap avatar(Context c, int index) {
        // Values of zero or below become 1, and values above 30 become 30. For example, 0 →
        // AVATARS[0], 7 → AVATARS[6], 45 → AVATARS[29].
        int id = AVATARS[Math.max(1, Math.min(PORTRAITS, index <= 0 ? 1 : index)) - 1];
        return bmp(c, id);
    }

    static int factionIdx(String key) {
        // equals is called on the table entry, so a null key is safe and simply matches nothing.
        for (int i = 0; i < FACTIONS.length; i++) if (FACTIONS[i].equals(key)) return i;
        // Unknown or null keys fall back to index 0, the first faction, rather than signalling
        // failure.
        return 0;
    }

    /** Нашивка фракции (неизвестный ключ → одиночки). */
    static Bitmap patch(Context c, String factionKey) {
        return bmp(c, FACTION_RES[factionIdx(factionKey)]);
    }

    /**
     * Символ клана по индексу; floorMod держит любой индекс, в том числе
     * отрицательный, в границах массива.
     */
    static Bitmap symbol(Context c, int index) {
        return bmp(c, SYMBOLS[Math.floorMod(index, SYMBOLS.length)]);
    }

    /** Цвет клана по id — по кругу палитры. */
    static int clanColor(int clanId) {
        // floorMod keeps negative ids in range: clanColor(-1) → index 25 (the last colour),
        // clanColor(27) → index 1.
        return CLAN_COLORS[Math.floorMod(clanId, CLAN_COLORS.length)];
    }

    /**
     * Names passed to res are resolved against this package name, which therefore has to be the
     * package that owns the R.drawable resources.
     */
    static final String RES_PKG = SocialArt.class.getPackage().getName();

    /** Любой drawable по имени (null, если ассета нет). */
    static Bitmap res(Context c, String name) {
        // getIdentifier returns 0 when no drawable has that name, which res turns into null
        // without decoding anything.
        int id = c.getResources().getIdentifier(name, "drawable", RES_PKG);
        return id == 0 ? null : bmp(c, id);
    }

    /**
     * Ранг по очкам: индекс последнего порога RANK_FROM, не превышающего points
     * (ниже первого порога — 0); картинка — sc_rkN (N = idx+1).
     */
    static final int[] RANK_FROM = {1, 5, 10, 20, 35, 55, 80};
    /**
     * Parallel to RANK_FROM, seven entries each; the index from rankIdx selects both the name and
     * the sc_rk image.
     */
    static final String[] RANK_NAMES = {"Новичок", "Опытный", "Ветеран", "Эксперт",
            "Мастер", "Легенда", "Хозяин Зоны"};

    /**
     * The loop keeps the last threshold reached, so RANK_FROM must stay ascending. For example, 25
     * points passes 1, 5, 10 and 20 but not 35, giving idx 3 and image sc_rk4. Zero or negative
     * points also give 0.
     */
    static int rankIdx(int points) {
        int idx = 0;
        for (int i = 0; i < RANK_FROM.length; i++) {
            if (points >= RANK_FROM[i]) idx = i;
        }
        return idx;
    }

    static Bitmap rank(Context c, int points) {
        // Builds the name from idx + 1, so the images are numbered 1..7 while the index runs 0..6.
        return res(c, "sc_rk" + (rankIdx(points) + 1));
    }

    /** Псевдоним id достижения → имеющаяся медаль. */
    private static final String[][] MEDAL_FALLBACK = {
            {"cs_marsh", "explorer_soc"}, {"cs_marsh_all", "collector"},
            {"cs_cordon", "soc_blockpost"}, {"cs_fence", "soc_secret"},
            {"cs_yantar", "soc_yantar"}, {"cs_military", "mil50"},
            {"cs_tower", "soc_radar"}, {"cs_bridge", "soc_defend"},
            {"cs_limansk", "cop_underpass"}, {"cs_hospital", "soc_pripyat"},
            {"cs_chaes", "soc_stancia2"}, {"cs_strelok", "soc_ghost"},
            {"cs_duty", "dolg25"}, {"cs_freedom", "freedom25"},
            {"cs_diggers", "soc_agro_docs"}, {"cs_stash", "soc_cache"},
            {"cs_sidor", "courier"}, {"cs_lebedev", "soc_leaders"},
            {"cs_sakharov", "cop_hitech"}, {"cs_forester", "hunter"},
            {"cs_heli", "cop_evac"}, {"cs_pda", "cop_duty_pda"},
            {"cs_compass", "cop_compass"}, {"cs_commandant", "cop_kingpin"},
            {"cs_heavy_outfit", "veteran"}, {"explorer_anomaly", "explorer_soc"},
            {"greh25", "mono50"}, {"isg10", "mil50"},
            {"an_miracle", "soc_yantar"}, {"an_scorcher", "soc_radar"},
            {"an_duga", "cop_skilled"}, {"an_north", "soc_aes"},
            {"an_monolith", "soc_sarcofag"}, {"an_warlab", "soc_secret"},
            {"an_entity", "cop_x8"}, {"an_ll_doctor", "soc_ghost"},
            {"an_ll_eidolon", "cop_monolith"}, {"an_ll_done", "soc_wish"},
            {"an_ms_envoy", "cop_detective"}, {"an_ms_done", "soc_true"},
            {"an_oa_signal", "cop_skat1"}, {"an_oa_done", "cop_evac"},
            {"an_warfare", "war_win5"}, {"an_chaes", "soc_stancia2"},
            {"an_generators", "cop_pioneer"}, {"an_labs", "soc_x18"},
            {"an_trilogy", "explorer_cop"},
    };

    /**
     * Медаль по id: сначала точное имя, затем псевдоним из MEDAL_FALLBACK,
     * для cs_* / an_* — explorer_soc, иначе null.
     */
    static Bitmap medal(Context c, String id) {
        // Concatenation runs before the null check, so a null id is first looked up as sc_md_null.
        Bitmap b = res(c, "sc_md_" + id);
        if (b != null || id == null) return b;
        // Only the first matching alias is used. If that alias's asset is missing, the result is
        // null and the explorer_soc default below is not tried.
        for (String[] p : MEDAL_FALLBACK) if (p[0].equals(id)) return res(c, "sc_md_" + p[1]);
        // Example: an_foo has no asset and no alias, so it gets sc_md_explorer_soc. greh25 lacks
        // the prefixes and is handled only through its alias, mono50.
        if (id.startsWith("cs_") || id.startsWith("an_")) return res(c, "sc_md_explorer_soc");
        return null;
    }

    /** Мутант по id; без ассета — зомби. */
    static Bitmap mutant(Context c, String id) {
        // Ids are renamed before the lookup, so pseudo_gigant resolves to sc_mu_giant and psy_dog
        // to sc_mu_psydog.
        if ("pseudo_gigant".equals(id)) id = "giant";      // имена, расходящиеся с ассетами
        else if ("psy_dog".equals(id)) id = "psydog";
        Bitmap b = res(c, "sc_mu_" + id);
        // Returns null only when sc_mu_zombie is missing as well.
        return b != null ? b : res(c, "sc_mu_zombie");
    }

    /** Иконка статистики по ключу (null, если ассета нет). */
    static Bitmap stat(Context c, String id) {
        return res(c, "sc_st_" + id);
    }

    /** Знак фракции убийцы; неизвестный ключ или нет ассета → sc_fac_other. */
    static Bitmap killedFaction(Context c, String killer) {
        String key;
        // Switching on a null String throws, so null is mapped to the empty string, which falls
        // through to other.
        switch (killer == null ? "" : killer) {
            case "csky":                            key = "clearsky"; break;
            case "dolg":                            key = "duty"; break;
            case "freedom":                         key = "freedom"; break;
            case "bandit": case "renegade":         key = "bandits"; break;
            case "monolith": case "greh":           key = "monolith"; break;
            case "killer":                          key = "mercs"; break;
            case "ecolog":                          key = "scientists"; break;
            case "stalker":                         key = "loner"; break;
            case "military": case "isg":            key = "military"; break;
            // zombied is not in FACTIONS; it gets the sc_fac_zombied asset if one exists,
            // otherwise sc_fac_other.
            case "zombied":                         key = "zombied"; break;
            default:                                key = "other";
        }
        // For the nine known factions the key equals the FACTION_RES file suffix. For example,
        // renegade → bandits → sc_fac_bandits.
        Bitmap b = res(c, "sc_fac_" + key);
        return b != null ? b : res(c, "sc_fac_other");
    }

    /**
     * Converts density-independent pixels to device pixels with the current display metrics. For
     * example, 10 dp at a density of 2.0 is 20 px.
     */
    static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    /**
     * Scratch rects shared by nine, cover, fit and through fit by tinted. They hold only per-call
     * values and are overwritten on each draw.
     */
    private static final Rect srcRect = new Rect();
    private static final RectF dstRect = new RectF();

    /**
     * 9-slice отрисовка: края edges[1..4] масштабируются на scale, но не больше
     * половины цели; вырожденные ячейки пропускаются.
     */
    static void nine(Canvas g, Bitmap b, int[] edges, RectF dst, float scale, Paint p) {
        if (b == null) return;
        int l = edges[1], t = edges[2], r = edges[3], bottom = edges[4];
        int w = b.getWidth(), h = b.getHeight();
        // Each scaled edge is capped at half the target. For example, CARD edges of 50 at scale 2
        // give 100 px, but a 150 px tall target caps ay and by at 75, so corners shrink instead of
        // overlapping.
        float ax = Math.min(l * scale, dst.width() / 2f);
        float ay = Math.min(t * scale, dst.height() / 2f);
        float bx = Math.min(r * scale, dst.width() / 2f);
        float by = Math.min(bottom * scale, dst.height() / 2f);
        // The source middle runs from l to w - r, so the bitmap must be wider than l + r and
        // taller than t + bottom.
        int[] sx = {0, l, w - r, w};
        int[] sy = {0, t, h - bottom, h};
        float[] dx = {dst.left, dst.left + ax, dst.right - bx, dst.right};
        float[] dy = {dst.top, dst.top + ay, dst.bottom - by, dst.bottom};
        for (int i = 0; i < 3; i++) {
            // A column or row of zero or negative width is skipped. This happens for a zero edge,
            // for an empty target, and for the middle band when both capped edges meet at the
            // centre.
            if (dx[i + 1] <= dx[i]) continue;
            for (int j = 0; j < 3; j++) {
                if (dy[j + 1] <= dy[j]) continue;
                // Source cells stay at asset size while destination cells stretch, so only the
                // middle band and middle column are scaled up or down.
                srcRect.set(sx[i], sy[j], sx[i + 1], sy[j + 1]);
                dstRect.set(dx[i], dy[j], dx[i + 1], dy[j + 1]);
                g.drawBitmap(b, srcRect, dstRect, p);
            }
        }
    }

    /**
     * Кроп под контейнер (object-fit: cover) — картинка сохраняет пропорции
     * и обрезается; fx/fy (0..1) — опорная точка кропа.
     */
    static void cover(Canvas g, Bitmap b, RectF dst, float fx, float fy, Paint p) {
        if (b == null) return;
        // The larger ratio makes the image cover both dimensions, and srcW and srcH are the parts
        // of the bitmap that map onto dst.
        float s = Math.max(dst.width() / b.getWidth(), dst.height() / b.getHeight());
        float srcW = dst.width() / s, srcH = dst.height() / s;
        // The window is centred on fx times the width and clamped inside the bitmap. For example,
        // 400×200 into 100×100 gives s = 0.5 and a 200×200 window; fx = 0.5 starts it at x 100, fx
        // = 0 at 0, and fx = 1 is clamped to 200.
        float sx = Math.max(0, Math.min(b.getWidth() - srcW, fx * b.getWidth() - srcW / 2));
        float sy = Math.max(0, Math.min(b.getHeight() - srcH, fy * b.getHeight() - srcH / 2));
        srcRect.set(Math.round(sx), Math.round(sy),
                Math.round(sx + srcW), Math.round(sy + srcH));
        g.drawBitmap(b, srcRect, dst, p);
    }

    /** Вписанная отрисовка (object-fit: contain) — по центру, без обрезки. */
    static void fit(Canvas g, Bitmap b, RectF dst, Paint p) {
        if (b == null) return;
        // The smaller ratio fits the whole bitmap. For example, 400×200 into 100×100 gives s =
        // 0.25, a 100×50 image, centred with 25 px above and below.
        float s = Math.min(dst.width() / b.getWidth(), dst.height() / b.getHeight());
        float w = b.getWidth() * s, h = b.getHeight() * s;
        dstRect.set(dst.centerX() - w / 2, dst.centerY() - h / 2,
                dst.centerX() + w / 2, dst.centerY() + h / 2);
        // A null source rect draws the whole bitmap.
        g.drawBitmap(b, null, dstRect, p);
    }

    /**
     * Одноцветная заливка ассета по его альфе (SRC_IN) на время вписанной
     * отрисовки; прежний фильтр кисти восстанавливается.
     */
    static void tinted(Canvas g, Bitmap b, RectF dst, int color, Paint p) {
        ColorFilter prev = p.getColorFilter();
        // SRC_IN keeps the bitmap's alpha and replaces its colour, so the glyph comes out as a
        // solid shape in color. The caller's paint is changed only for the duration of the fit
        // call.
        p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        fit(g, b, dst, p);
        p.setColorFilter(prev);
    }

    /** Drawable с 9-slice фоном и необязательной заливкой tint внутри краёв. */
    static final class Nine extends Drawable {
        private final Bitmap b;
        /**
         * The caller's entry array is stored as is; [0] picks the bitmap, and [1..4] are read on
         * every draw.
         */
        private final int[] edges;
        private final float scale;
        private final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final RectF dst = new RectF();
        /**
         * tint 0 means no inner fill. alpha is the host-supplied alpha, defaulting to opaque.
         */
        private int tint, alpha = 255;

        Nine(Context c, int[] entry, float baseDp) {
            this.b = bmp(c, entry[0]);
            this.edges = entry;
            // scale is device pixels per asset pixel. For example, baseDp 0.5 at density 2.0 gives
            // 1.0, so CARD corners are 50 px.
            this.scale = dp(c, baseDp);
        }

        /**
         * Returns this so it can be chained onto the constructor; invalidateSelf asks the host to
         * redraw.
         */
        Nine tint(int argb) { tint = argb; invalidateSelf(); return this; }

        @Override public void draw(Canvas canvas) {
            dst.set(getBounds());
            // The frame takes the host's alpha, the fill the tint's alpha times the host's.
            p.setAlpha(alpha);
            nine(canvas, b, edges, dst, scale, p);
            if (tint != 0) {
                // setColor also overwrites the paint's alpha, so the combined alpha is set after
                // it. For example, tint alpha 128 with host alpha 128 gives 64.
                p.setColor(tint);
                p.setAlpha(Color.alpha(tint) * alpha / 255);
                // The fill is inset by 0.4 of each scaled edge. For example, CARD at scale 1 is
                // inset 20 px on every side.
                canvas.drawRect(dst.left + edges[1] * scale * .4f, dst.top + edges[2] * scale * .4f,
                        dst.right - edges[3] * scale * .4f, dst.bottom - edges[4] * scale * .4f, p);
            }
        }
        @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
        /**
         * The filter goes on the shared paint, so it affects both the frame and the fill.
         */
        @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        /**
         * Always reports translucent, whatever the bitmap, tint and alpha are.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
