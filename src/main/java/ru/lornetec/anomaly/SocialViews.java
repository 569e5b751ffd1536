/*
 * Shared helpers and hand-drawn Android views for the social pages: two zone maps with live player
 * markers, a top bar, tiles, cards, progress bars, badges and a self-sizing grid. Each view paints
 * itself in onDraw with its own reused Paint, TextPaint and scratch rectangles, and most of them
 * first reset shader, color filter and mask filter, because an earlier pass can leave those set.
 * Callers fill fields or call setters, and the view then invalidates. Taps come back through small
 * listener interfaces that test hit rectangles recomputed during drawing, so the interactive views
 * can only resolve taps after they have drawn once. LEVEL_POS gives fractional positions on the
 * sc_map art to ZoneMap and Pda, phase() gives a 2.4-second clock that keeps many pulsing elements
 * in step, and the animated views keep redrawing with postInvalidateDelayed while they are shown.
 */
package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Static helpers and nested view classes only; everything is package-private and reached through
 * the class name.
 */
final class SocialViews {
    /** Локаль для заглавных надписей. */
    static final Locale RU = new Locale("ru");
    /** Позиции уровней на карте: доли ширины и высоты {x, y}. */
    static final Map<String, float[]> LEVEL_POS = new HashMap<>();

    static {
        // Each row is {key, x, y} held as strings and parsed once at class load; a malformed
        // number would throw here and make the class fail to initialise. For example {"zaton",
        // "0.37", "0.16"} becomes {0.37f, 0.16f}, which on a 2000×1000 map is pixel (740, 160). A
        // repeated key would keep the later row.
        for (String[] p : new String[][]{
                {"zaton", "0.37", "0.16"}, {"jupiter", "0.21", "0.44"},
                {"jupiter_underground", "0.46", "0.45"},
                {"pripyat", "0.73", "0.55"}, {"labx8", "0.80", "0.62"},
                {"l01_escape", "0.52", "0.84"}, {"l02_garbage", "0.31", "0.73"},
                {"l03_agroprom", "0.13", "0.62"},
                {"l03u_agr_underground", "0.16", "0.67"},
                {"l04_darkvalley", "0.73", "0.84"},
                {"l04u_labx18", "0.77", "0.89"}, {"l05_bar", "0.50", "0.64"},
                {"l06_rostok", "0.41", "0.56"},
                {"l07_military", "0.10", "0.24"}, {"l08_yantar", "0.27", "0.29"},
                {"l08u_brainlab", "0.30", "0.33"},
                {"l10_radar", "0.61", "0.30"},
                {"l10u_bunker", "0.58", "0.35"},
                {"l11_pripyat", "0.75", "0.50"}, {"l12_stancia", "0.83", "0.24"},
                {"l12_stancia_2", "0.86", "0.27"},
                {"l12u_sarcofag", "0.85", "0.20"},
                {"l12u_control_monolith", "0.88", "0.17"},
                {"marsh", "0.36", "0.91"},
                {"escape", "0.52", "0.84"}, {"garbage", "0.31", "0.73"},
                {"agroprom", "0.13", "0.62"},
                {"agroprom_underground", "0.16", "0.67"},
                {"darkvalley", "0.73", "0.84"},
                {"yantar", "0.27", "0.29"},
                {"red_forest", "0.19", "0.27"}, {"military", "0.10", "0.24"},
                {"limansk", "0.22", "0.18"}, {"hospital", "0.33", "0.14"},
                {"stancia_2", "0.86", "0.27"},
        }) {
            LEVEL_POS.put(p[0], new float[]{
                    Float.parseFloat(p[1]), Float.parseFloat(p[2])});
        }
        // These aliases reuse the arrays parsed above, so they must run after the loop. Run
        // earlier, get would return null and the alias would be stored with a null value, which
        // passes ZoneMap's containsKey check and then fails when the coordinates are read.
        LEVEL_POS.put("k00_marsh", LEVEL_POS.get("marsh"));
        LEVEL_POS.put("l10_red_forest", LEVEL_POS.get("red_forest"));
        LEVEL_POS.put("l10_limansk", LEVEL_POS.get("limansk"));
        LEVEL_POS.put("l11_hospital", LEVEL_POS.get("hospital"));
        // Levels with no string row get literal positions here; they have no separate short-name
        // form in the table.
        LEVEL_POS.put("k01_darkscape", new float[]{0.62f, 0.92f});
        LEVEL_POS.put("k02_trucks_cemetery", new float[]{0.60f, 0.70f});
        LEVEL_POS.put("l09_deadcity", new float[]{0.08f, 0.45f});
        LEVEL_POS.put("l13_generators", new float[]{0.93f, 0.12f});
        LEVEL_POS.put("l13u_warlab", new float[]{0.95f, 0.16f});
        LEVEL_POS.put("y04_pole", new float[]{0.44f, 0.80f});
    }

    /**
     * Private so the holder can't be instantiated.
     */
    private SocialViews() {}

    /** DP to pixels. */
    static float px(Context c, float dp) {
        // Every dp value in this class goes through here to SocialArt.dp, so all sizes follow the
        // screen density the same way.
        return SocialArt.dp(c, dp);
    }

    /**
     * Thin pass-through to ShopPage.plural; the map label uses it to pick a noun form from the
     * three supplied for a player count.
     */
    static String plural(long n, String one, String few, String many) {
        return ShopPage.plural(n, one, few, many);
    }

    /** OFFLINE (0) / ONLINE (1) / IN GAME (2). */
    static int stateOf(JSONObject peer) {
        // A null peer, or a peer with no "online" object, counts as offline (0). An "online"
        // object with state "game" gives 2; any other state, including a missing one, for which
        // optString returns "", gives 1. Avatar.state reads the same codes.
        JSONObject online = peer == null ? null : peer.optJSONObject("online");
        if (online == null) return 0;
        return "game".equals(online.optString("state")) ? 2 : 1;
    }

    static float phase() {
        // A sawtooth from 0 up to just under 1 that restarts every 2400 ms of uptime; for example
        // uptime 3600 ms gives 1200 / 2400 = 0.5. Because it is a function of the clock, every
        // caller drawing in the same frame gets the same phase.
        return (SystemClock.uptimeMillis() % 2400L) / 2400f;
    }

    /**
     * Borrows the caller's paints: text size, letter spacing and alignment are saved and put back
     * at the end, but the text color stays white, the fill color stays red and the fill's mask
     * filter is left cleared. Counts over 99 collapse to "99+".
     */
    static void drawBadge(Canvas cv, float x, float y, int count, Paint fill, TextPaint text, Context c) {
        String s = count > 99 ? "99+" : String.valueOf(count);
        float size = text.getTextSize();
        float letterSpacing = text.getLetterSpacing();
        text.setTextSize(px(c, 9.5f)); text.setLetterSpacing(0f);
        // The pill is never narrower than it is tall, so short counts draw as a circle. A
        // one-digit count measuring 5dp gives max(15, 13) = 15dp, a circle; "99+" measuring 17dp
        // gives 25dp.
        float width = Math.max(px(c, 15f), text.measureText(s) + px(c, 8f));
        float height = px(c, 15f);
        RectF box = new RectF(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
        fill.setColor(0x66E5533F);
        // A blurred, translucent copy goes down first as a glow. The mask filter has to be cleared
        // before the solid pass, or the solid pill would blur too.
        fill.setMaskFilter(new BlurMaskFilter(px(c, 4f), BlurMaskFilter.Blur.NORMAL));
        cv.drawRoundRect(box, height / 2f, height / 2f, fill);
        fill.setMaskFilter(null); fill.setColor(SocialArt.RED);
        cv.drawRoundRect(box, height / 2f, height / 2f, fill);
        text.setColor(0xFFFFFFFF);
        Paint.Align align = text.getTextAlign();
        text.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down by half the glyph height and centres the digits on y.
        float baseline = y - (text.descent() + text.ascent()) / 2f;
        cv.drawText(Lang.t(s), x, baseline, text);
        text.setTextAlign(align);
        text.setTextSize(size); text.setLetterSpacing(letterSpacing);
    }

    static void drawRingAvatar(Canvas cv, Bitmap photo, RectF box, Bitmap ring, Paint p) {
        // The photo is inset 13% of the box width on every side so it sits inside the ring art; a
        // 34dp box gives a 4.42dp inset and a photo about 25.2dp across. The ring is drawn
        // afterwards so its inner edge covers the photo's rim.
        float inset = box.width() * 0.13f;
        RectF avatar = new RectF(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset);
        drawCircleBitmap(cv, photo, avatar, p);
        SocialArt.fit(cv, ring, box, p);
    }

    static void drawCircleBitmap(Canvas cv, Bitmap bitmap, RectF box, Paint p) {
        // A null bitmap draws nothing, which leaves the oval's area empty rather than throwing.
        if (bitmap == null) return;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // The larger ratio makes the bitmap cover the oval (a centre crop, never letterboxed). It
        // is centred horizontally and pinned near the top, nudged up by 4% of its scaled height,
        // so the top of a tall portrait stays in view. A 100×200 bitmap in a 50×50 box scales by
        // max(0.5, 0.25) = 0.5 to 50×100 and is raised by 4px.
        float scale = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
        m.setScale(scale, scale);
        m.postTranslate(box.centerX() - bitmap.getWidth() * scale / 2f,
                box.top - bitmap.getHeight() * scale * 0.04f);
        shader.setLocalMatrix(m); p.setShader(shader);
        // The shader is removed right after the oval so the caller's paint isn't left drawing the
        // photo on its next shape.
        cv.drawOval(box, p); p.setShader(null);
    }

    interface MapListener {
        /**
         * Receives the level key of the tapped marker; the view doesn't change focusLevel itself.
         */
        void onLevel(String levelName); // null = tapped empty space

        /**
         * Receives an index into ZoneMap.FILTERS. The view doesn't store it, so the listener has
         * to set filter and invalidate for the map to change.
         */
        void onFilter(int idx);
    }

    /**
     * Decorative map of the Zone, drawn as one custom view: the scanned chart texture, a
     * radar sweep, filter chrome, a pan drag and tappable per-level markers.
     */
    static final class ZoneMap extends View {
        /**
         * Replaced wholesale by setPeople. onDraw reads each entry's "online" object (state, game,
         * level, levelName) plus "friend", "portrait" and "nick".
         */
        final List<JSONObject> people = new ArrayList<>();
        /**
         * Filled by the caller and only read here: keyed by level, each value is read as [0] the
         * game string the filter tests, [1] an Integer tint color and [2] the tag shown in
         * brackets under the flag.
         */
        final Map<String, Object[]> flags = new HashMap<>();
        /**
         * Parallel to FILTER_GAMES by index; the labels are what the top-left segment bar draws,
         * in this order.
         */
        static final String[] FILTERS = {"ВСЕ", "ЗОВ", "ТЕНЬ", "НЕБО", "АНОМАЛИЯ"};
        /**
         * Index 0 holds null and means every game, which is why shown() special-cases filter 0
         * before touching this array.
         */
        static final String[] FILTER_GAMES = {null, "cop", "soc", "cs", "anomaly"};
        int filter = 0;
        int inGame, inLauncher;
        MapListener listener;
        /**
         * filter 0 shows everything. Another index compares its FILTER_GAMES entry with the given
         * game, so filter 2 shows only "soc", and a null game never matches. An index at or past
         * the array end shows nothing.
         */
        boolean shown(String game) {
            return filter == 0 || filter < FILTER_GAMES.length && FILTER_GAMES[filter].equals(game);
        }

        // pan as a 0..1 fraction of the map image (zoom is fixed at drawing scale)
        private float fx = 0.5f, fy = 0.5f;
        /**
         * The down position and the pan at that moment, so every move sets the pan from the
         * gesture start and small rounding can't build up.
         */
        private float downX, downY, startFx, startFy;
        private boolean dragging;
        /**
         * Set by the caller. The pin at this level is drawn with a 19dp head instead of 16dp and
         * gets a nick plate under it; the label-placement pass uses the same sizes.
         */
        String focusLevel;

        /**
         * Shared by every draw step; that is why onDraw resets its color, shader, color filter and
         * mask filter before drawing the map.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * in is the clipped panel in view pixels and src is the visible part of the map in bitmap
         * pixels. onDraw writes both, and onTouchEvent reads them to turn a finger drag into a
         * pan.
         */
        private final RectF r = new RectF(), in = new RectF(), src = new RectF();
        /**
         * Tap targets for the filter segments, set during onDraw; until the first draw they are
         * empty and can't be hit.
         */
        private final RectF[] segRects = new RectF[FILTERS.length];
        /**
         * Each entry is {float[] centre in view pixels, level key}. The list is rebuilt on every
         * draw, and ACTION_UP tests taps against whatever the last frame left.
         */
        private final List<Object[]> hits = new ArrayList<>(); // {float[]center,String level}
        /**
         * Reused every frame for the rounded clip so onDraw doesn't allocate a Path.
         */
        private final Path clip = new Path();

        ZoneMap(Context c) {
            super(c);
            // Filled once here because onDraw only calls set() on these rectangles.
            for (int i = 0; i < segRects.length; i++) segRects[i] = new RectF();
            // Clickable so the view gets the whole gesture, not just the down event.
            setClickable(true);
        }

        private float px(float dp) {
            return SocialViews.px(getContext(), dp);
        }

        /**
         * addAll copies the references into the view's own list, so later changes to the caller's
         * list don't show until the next call. The two counters feed the status strip at the
         * bottom.
         */
        void setPeople(List<JSONObject> list, int inGame, int inLauncher) {
            people.clear();
            people.addAll(list);
            this.inGame = inGame;
            this.inLauncher = inLauncher;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Start of a gesture: record where it began and the pan at that moment. Until
                    // the finger moves past the slop it still counts as a tap.
                    downX = e.getX();
                    downY = e.getY();
                    startFx = fx;
                    startFy = fy;
                    dragging = false;
                    // Stops a scrolling parent from taking the gesture over, so a vertical drag
                    // pans the map instead of scrolling the page.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    // Under 8dp of travel the gesture stays a tap. Past that, dragging stays true
                    // for the rest of the gesture, so the tap handling at ACTION_UP is skipped.
                    if (!dragging && Math.hypot(dx, dy) > px(8)) dragging = true;
                    // src is empty until the first draw, and without it the drag can't be
                    // converted to map units.
                    if (dragging && src.width() > 0) {
                        Bitmap bmp = SocialArt.bmp(getContext(), R.drawable.sc_map);
                        float s = src.width() / in.width(); // map px per view px
                        // The drag in view pixels becomes a fraction of the bitmap, with the sign
                        // flipped so the chart follows the finger. With src 1000px shown in a
                        // 500px panel (s = 2), a 50px drag right moves 100 bitmap px, which on a
                        // 2000px-wide map lowers fx by 0.05. Nothing clamps here; the next onDraw
                        // clamps fx and fy.
                        fx = startFx - dx * s / bmp.getWidth();
                        fy = startFy - dy * s / bmp.getHeight();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap is resolved in order: filter segments first, then markers in the order
                    // they were drawn, then empty space.
                    if (!dragging && listener != null) {
                        float tx = e.getX(), ty = e.getY();
                        for (int i = 0; i < FILTERS.length; i++)
                            if (segRects[i].contains(tx, ty)) {
                                listener.onFilter(i);
                                return true;
                            }
                        for (Object[] h : hits) {
                            float[] center = (float[]) h[0];
                            // A marker catches taps within 26dp of its hit centre, which sits 20dp
                            // above the pin's base dot and so over the avatar head.
                            if (Math.hypot(tx - center[0], ty - center[1]) < px(26)) {
                                listener.onLevel((String) h[1]);
                                return true;
                            }
                        }
                        // A tap on nothing reports null, which lets the listener clear its
                        // selection.
                        listener.onLevel(null);
                    }
                    return true;
            }
            // Every other action, such as a cancel or a second pointer, is consumed too and
            // changes no state.
            return true;
        }

        /**
         * One frame: map texture, tint and grid, radar sweep, clan flags, player pins with placed
         * labels, scanlines and vignette, filter bar, status strip and header, all clipped to the
         * rounded panel, then the frame art over the whole view. Filters, hit targets and the
         * clamped pan all come out of this pass.
         */
        @Override
        protected void onDraw(Canvas c) {
            // a previous draw (flag shadows, blurred labels, mask filters) can leave any of
            // these set - reset to a known state, or the sharp map below draws as haze
            p.setColor(0xFFFFFFFF);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            float w = getWidth(), h = getHeight();
            // The chart bitmap is fetched through SocialArt.bmp on every frame, so its size is
            // re-read each time.
            Bitmap map = SocialArt.bmp(getContext(), R.drawable.sc_map);
            float inset = px(9);
            // The 9dp inset leaves room for the window frame drawn over the edges at the end.
            in.set(inset, inset, w - inset, h - inset);
            c.save();
            clip.reset();
            clip.addRoundRect(in, px(3), px(3), Path.Direction.CW);
            // Everything up to the restore near the end is clipped to the rounded panel, so pins
            // and labels near the edge are cut off rather than drawn over the frame.
            c.clipPath(clip);
            // cover the panel with a slight zoom, then clamp the pan so the source stays inside the image
            float base = Math.max(in.width() / map.getWidth(), in.height() / map.getHeight());
            float scale = base * 1.08f;
            float sw = in.width() / scale, sh = in.height() / scale;
            // The pan is clamped so the source window never leaves the bitmap, and the clamped
            // value is written back, which also undoes any drag overshoot. For the example above
            // fx stays in [0.417, 0.583] and fy in [0.463, 0.537].
            fx = Math.max(sw / 2 / map.getWidth(), Math.min(1 - sw / 2 / map.getWidth(), fx));
            fy = Math.max(sh / 2 / map.getHeight(), Math.min(1 - sh / 2 / map.getHeight(), fy));
            float cx = fx * map.getWidth(), cy = fy * map.getHeight();
            src.set(cx - sw / 2, cy - sh / 2, cx + sw / 2, cy + sh / 2);
            p.setColor(0xFFFFFFFF); // keep the chart crisp - tint belongs to sc_flag only
            // drawBitmap takes an integer source Rect, so the float window is rounded here; src
            // keeps the exact floats for the pin maths below.
            c.drawBitmap(map, new Rect(Math.round(src.left), Math.round(src.top), Math.round(src.right), Math.round(src.bottom)), in, p);

            // A dark wash over the chart, then hairline grid lines every 40dp starting at the
            // panel's top-left corner.
            p.setColor(0x38102418);
            c.drawRect(in, p);
            p.setColor(0x1252D8C8);
            for (float x = in.left; x < in.right; x += px(40))
                c.drawRect(x, in.top, x + 1, in.bottom, p);
            for (float y = in.top; y < in.bottom; y += px(40))
                c.drawRect(in.left, y, in.right, y + 1, p);

            // rotating radar sweep
            float t = phase();
            // The canvas turns a full circle every 2400 ms around the panel centre, which moves
            // the sweep's bright edge; the radius is the larger panel side, enough to reach the
            // corners.
            c.save();
            c.rotate(t * 360f, in.centerX(), in.centerY());
            // Transparent over the first 84% of the sweep angle, then ramps up to a bright edge at
            // the end, leaving a short trail behind the rotating line.
            p.setShader(new SweepGradient(in.centerX(), in.centerY(),
                    new int[]{0x0052D8C8, 0x0052D8C8, 0x2652D8C8, 0x5AAAFFF0}, new float[]{0f, 0.84f, 0.985f, 1f}));
            c.drawCircle(in.centerX(), in.centerY(), Math.max(in.width(), in.height()), p);
            p.setShader(null);
            c.restore();

            // flags placed on levels; online players below are map pins
            Bitmap flagBmp = SocialArt.res(getContext(), "sc_flag");
            // Flags come before pins so a pin at the same level draws over its flag.
            for (Map.Entry<String, Object[]> e : flags.entrySet()) {
                float[] rel = LEVEL_POS.get(e.getKey());
                // A flag is skipped if its level has no map position, the flag art is missing, or
                // its game is filtered out.
                if (rel == null || flagBmp == null || !shown((String) e.getValue()[0])) continue;
                // Map fraction to bitmap pixels, minus the source window's origin, times the
                // scale, plus the panel origin gives view pixels; the flag is then put 30dp left
                // of the level point.
                float bx = in.left + (rel[0] * map.getWidth() - src.left) * scale - px(30);
                float ty = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                float fw = px(30);
                // A 30dp square whose bottom edge is 2dp below the level point.
                r.set(bx - fw / 2, ty + px(2) - fw, bx + fw / 2, ty + px(2));
                p.setColor(0xFFFFFFFF);
                // The shadow is cleared right after the flag, because p goes on to draw pins and
                // labels that must not be shadowed.
                p.setShadowLayer(px(4), 0, 0, 0xCC000000);
                SocialArt.tinted(c, flagBmp, r, (int) e.getValue()[1], p);
                p.clearShadowLayer();
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(9));
                tp.setLetterSpacing(0.08f);
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setShadowLayer(px(3), 0, 0, 0xFF000000);
                tp.setColor((int) e.getValue()[1]);
                // The bracketed tag sits centred under the flag in the flag's own color; text
                // alignment and spacing go back to left and 0 afterwards because the pin labels
                // later assume them.
                c.drawText(Lang.t("[" + e.getValue()[2] + "]"), bx, ty + px(2) + px(10), tp);
                tp.clearShadowLayer();
                tp.setTextAlign(Paint.Align.LEFT);
                tp.setLetterSpacing(0f);
            }

            // online players grouped by level, one marker per occupied level
            Map<String, List<JSONObject>> byLevel = new HashMap<>();
            // order records levels as they first appear so pins and hit targets follow the people
            // list rather than HashMap order; byLevel collects every player at each level.
            List<String> order = new ArrayList<>();
            for (JSONObject person : people) {
                JSONObject online = person.optJSONObject("online");
                // Only players whose online state is "game" and whose game passes the filter get a
                // pin.
                if (online == null || !"game".equals(online.optString("state"))
                        || !shown(online.optString("game"))) continue;
                // A missing level comes back as "", which isn't a key in LEVEL_POS, so that player
                // is skipped.
                String lvl = online.optString("level", "");
                if (!LEVEL_POS.containsKey(lvl)) continue;
                if (!byLevel.containsKey(lvl)) {
                    byLevel.put(lvl, new ArrayList<JSONObject>());
                    order.add(lvl);
                }
                byLevel.get(lvl).add(person);
            }
            // Cleared here so hit targets always match what this frame draws.
            hits.clear();
            List<RectF> labelRects = new ArrayList<>(); // areas already taken by pins and labels
            // reserve the pin areas so labels stay clear of them
            for (String lvl : order) {
                float[] rel = LEVEL_POS.get(lvl);
                float mx = in.left + (rel[0] * map.getWidth() - src.left) * scale;
                float my = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                // The same radii drawPin uses, so the reserved box matches the pin that is drawn.
                float pinR = px(lvl.equals(focusLevel) ? 19 : 16);
                labelRects.add(new RectF(mx - pinR - px(2), my - px(12) - pinR * 2 - px(2), mx + pinR + px(2),
                        my + px(4)));
            }
            for (String lvl : order) {
                List<JSONObject> group = byLevel.get(lvl);
                float[] rel = LEVEL_POS.get(lvl);
                float mx = in.left + (rel[0] * map.getWidth() - src.left) * scale;
                float my = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                // The hit centre sits 20dp above the base dot, close to the avatar disc.
                hits.add(new Object[]{new float[]{mx, my - px(20)}, lvl});
                // a friend's avatar wins over the first player
                JSONObject rep = group.get(0);
                // The first friend in the group takes the pin, otherwise the first player listed
                // at that level.
                for (JSONObject cand : group)
                    if (cand.optBoolean("friend")) {
                        rep = cand;
                        break;
                    }
                boolean focused = lvl.equals(focusLevel);
                // group.size() - 1 is the number of other players behind the chosen face; a single
                // player gives 0, and drawPin then shows no "+N" badge.
                drawPin(c, mx, my, rep, group.size() - 1, focused);
                JSONObject repOnline = rep.optJSONObject("online");
                // The label prefers the representative's levelName and falls back to the level
                // key, upper-cased with the Russian locale.
                String lvlName = (repOnline == null ? lvl : repOnline.optString("levelName", lvl)).toUpperCase(RU);
                StringBuilder cnt = new StringBuilder();
                // The second line is the group size followed by the noun form plural() picks for
                // it.
                cnt.append(group.size()).append(' ').append(plural(group.size(), "СТАЛКЕР", "СТАЛКЕРА", "СТАЛКЕРОВ"));
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(10.5f));
                tp.setLetterSpacing(0.22f);
                // Each line is measured at the size and spacing it is drawn with, and the label
                // box is as wide as the wider line and 24dp tall.
                float mw = tp.measureText(lvlName);
                tp.setTextSize(px(8.5f));
                tp.setLetterSpacing(0.14f);
                float bw = Math.max(mw, tp.measureText(cnt.toString())), bh = px(24);
                float radius = px(focused ? 19 : 16);
                float dotY = my - px(12);
                float head = dotY - radius;
                // try right, left, above, below; take the first slot inside the panel that clashes with nothing
                float sx, sy;
                // Stays null if no slot passes, and then this level's label is left out.
                RectF chosen = null;
                // Candidate slots in order: right of the head, left of it, above it, and below the
                // base dot. A slot is rejected if it comes within 4dp of either side, lies in the
                // 34dp bands at the top and bottom where the filter bar and status strip sit, or
                // overlaps anything already reserved.
                for (float[] s : new float[][]{{mx + radius + px(6), head - bh / 2}, {mx - radius - px(6) - bw, head - bh / 2},
                        {mx - bw / 2, head - radius - px(6) - bh}, {mx - bw / 2, my + px(6)}}) {
                    sx = s[0];
                    sy = s[1];
                    RectF slot = new RectF(sx, sy, sx + bw, sy + bh);
                    if (slot.left < in.left + px(4) || slot.right > in.right - px(4)) continue;
                    if (slot.top < in.top + px(34) || slot.bottom > in.bottom - px(34)) continue;
                    boolean clash = false;
                    for (RectF taken : labelRects)
                        if (RectF.intersects(taken, slot)) {
                            clash = true;
                            break;
                        }
                    if (!clash) {
                        chosen = slot;
                        break;
                    }
                }
                // Without a free slot only the text is dropped; the pin and its hit target stay.
                if (chosen != null) {
                    sx = chosen.left;
                    sy = chosen.top;
                    // The chosen slot is reserved so later labels avoid it.
                    labelRects.add(chosen);
                    tp.setShadowLayer(px(5), 0, 0, 0xFF000000);
                    tp.setTextSize(px(10.5f));
                    tp.setLetterSpacing(0.22f);
                    tp.setColor(0xF0E3D3EC);
                    // Baselines at 10dp and 21dp put the two lines inside the 24dp box.
                    c.drawText(Lang.t(lvlName), sx, sy + px(10), tp);
                    tp.setTextSize(px(8.5f));
                    tp.setLetterSpacing(0.14f);
                    tp.setColor(SocialArt.TEAL);
                    c.drawText(Lang.t(cnt.toString()), sx, sy + px(21), tp);
                    tp.clearShadowLayer();
                }
                tp.setLetterSpacing(0f);
            }

            // scanlines and vignette
            p.setColor(0x26000000);
            // Scanlines: a 1dp dark band every 3dp across the panel, drawn over the pins as well.
            for (float y = in.top; y < in.bottom; y += px(3))
                c.drawRect(in.left, y, in.right, y + px(1), p);
            // Clear out to 62% of the radius, then darkening towards the corners; the radius is
            // 62% of the panel's larger side.
            p.setShader(new RadialGradient(in.centerX(), in.centerY(),
                    Math.max(in.width(), in.height()) * 0.62f,
                    new int[]{0x00000000, 0x00000000, 0xAA000000}, new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(in, p);
            p.setShader(null);

            // game filter segments in the top-left corner
            tp.setTypeface(SocialArt.COND);
            // Settings for the filter bar; each segment is measured here with the same paint the
            // label is drawn with.
            tp.setTextSize(px(9.5f));
            tp.setLetterSpacing(0.14f);
            float x = in.left + px(8), y = in.top + px(8), fh = px(22);
            float[] fw = new float[FILTERS.length];
            float ftotal = 0;
            // The assignment both stores the segment width (text plus 18dp) and adds it to the
            // running total.
            for (int i = 0; i < FILTERS.length; i++) ftotal += fw[i] = tp.measureText(FILTERS[i]) + px(18);
            r.set(x, y, x + ftotal, y + fh);
            p.setColor(0xE0060706);
            c.drawRoundRect(r, px(3), px(3), p);
            float segX = x;
            for (int i = 0; i < FILTERS.length; i++) {
                // The hit box reaches 6dp above and below the drawn bar so a slightly missed tap
                // still counts.
                segRects[i].set(segX, y - px(6), segX + fw[i], y + fh + px(6));
                // Only the selected segment gets a filled gradient; the others sit on the shared
                // dark bar.
                if (i == filter) {
                    r.set(segX, y, segX + fw[i], y + fh);
                    p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                            0xFFBA51EF, 0xFF9F22C2, Shader.TileMode.CLAMP));
                    c.drawRoundRect(r, px(3), px(3), p);
                    p.setShader(null);
                }
                tp.setColor(i == filter ? SocialArt.INK : 0xFF8F8A76);
                c.drawText(Lang.t(FILTERS[i]), segX + px(9), y + fh / 2f - (tp.descent() + tp.ascent()) / 2f,
                        tp);
                segX += fw[i];
            }
            // r held the selected segment, so it is set back to the whole bar before the outline
            // goes on top.
            r.set(x, y, x + ftotal, y + fh);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(1));
            p.setColor(0x66AE3CE8);
            c.drawRoundRect(r, px(3), px(3), p);
            p.setStyle(Paint.Style.FILL);
            tp.setLetterSpacing(0f);
            tp.setTextSize(px(10));

            // status strip
            String chipIn = "в игре " + inGame, chipOut = "в лаунчере " + inLauncher;
            // Room for both labels plus 44dp for the two dots, their 7dp text offsets and the 12dp
            // gap between the chips.
            float cw = tp.measureText(chipIn) + tp.measureText(chipOut) + px(44);
            r.set(in.left + px(8), in.bottom - px(30), in.left + px(8) + cw, in.bottom - px(8));
            p.setColor(0xD0060706);
            c.drawRoundRect(r, px(3), px(3), p);
            float ccx = r.left + px(10), ccy = r.centerY();
            p.setColor(SocialArt.GREEN);
            p.setShadowLayer(px(4), 0, 0, SocialArt.GREEN);
            c.drawCircle(ccx, ccy, px(3.5f), p);
            p.clearShadowLayer();
            tp.setColor(SocialArt.TEXT);
            c.drawText(Lang.t(chipIn), ccx + px(7), ccy - (tp.descent() + tp.ascent()) / 2f, tp);
            // Moves past the first label and a 12dp gap to the second chip's dot.
            ccx += px(7) + tp.measureText(chipIn) + px(12);
            p.setColor(SocialArt.VIOLET);
            c.drawCircle(ccx, ccy, px(3.5f), p);
            c.drawText(Lang.t(chipOut), ccx + px(7), ccy - (tp.descent() + tp.ascent()) / 2f, tp);

            // header and coordinates
            tp.setTextSize(px(9));
            // The two header lines are fixed strings, right-aligned 9dp in from the panel's right
            // edge.
            tp.setLetterSpacing(0.12f);
            tp.setColor(0xD952D8C8);
            tp.setTextAlign(Paint.Align.RIGHT);
            tp.setShadowLayer(px(3), 0, 0, 0xFF000000);
            c.drawText(Lang.t("КПК · СЕТЬ ЗОНЫ"), in.right - px(9), in.top + px(16), tp);
            c.drawText(Lang.t("51°20' С. Ш. 30°05' В. Д."), in.right - px(9), in.top + px(28), tp);
            tp.clearShadowLayer();
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setLetterSpacing(0f);
            // Ends the panel clip begun before the map was drawn, so the frame can cover the full
            // view.
            c.restore();

            // nine-patch frame over the clipped panel
            r.set(0, 0, w, h);
            // The frame art is stretched over the whole view through SocialArt.nine with the
            // WINDOW spec, on top of the clipped panel's rounded edge.
            p.setColor(0xFFFFFFFF);
            SocialArt.nine(c, SocialArt.bmp(getContext(), SocialArt.WINDOW[0]), SocialArt.WINDOW, r, px(0.2f), p);

            // While shown the map redraws every 33 ms, roughly 30 fps, to keep the sweep and
            // pulses moving; once hidden the loop stops until something else triggers a draw.
            if (isShown()) postInvalidateDelayed(33);
        }

        /**
         * One level marker: position dot and stem, a pulsing ring, a gradient disc with the
         * player's avatar, a "+N" badge for further players and, when focused, the nick.
         */
        private void drawPin(Canvas c, float x, float y, JSONObject rep, int more, boolean focused) {
            // Head radius: 19dp for the focused pin and 16dp otherwise, matching the box reserved
            // in onDraw.
            final float r = px(focused ? 19 : 16);
            // by is the centre of the avatar disc, 12dp plus one radius above the base dot at (x,
            // y).
            float by = y - px(12) - r;
            // stalker position dot
            p.setColor(SocialArt.GREEN);
            // The glowing base dot marks the level's exact point; the stem then runs from just
            // above it to the bottom of the disc.
            p.setShadowLayer(px(6), 0, 0, SocialArt.GREEN);
            c.drawCircle(x, y, px(3.5f), p);
            p.clearShadowLayer();
            p.setStrokeWidth(px(2));
            c.drawLine(x, y - px(3), x, by + r, p);

            // The shared phase drives the ring, so every pin pulses in step with the radar sweep.
            float t = phase();
            // pulsing ring expanding around the head
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(1.5f));
            // Alpha falls from 150 to 0 as the phase goes from 0 to 1 while the ring grows by
            // 12dp; at t = 0.5 the alpha is 75 and the radius is r + 9dp. The shift binds tighter
            // than the OR, so only the alpha byte changes.
            p.setColor(0x6BDC6B | (int) (150 * (1 - t)) << 24);
            c.drawCircle(x, by, px(3) + r + px(12) * t, p);
            p.setStyle(Paint.Style.FILL);

            // sweep gradient disc behind the avatar
            p.setShader(new SweepGradient(x, by, new int[]{SocialArt.GREEN, 0xFFFFFFFF, SocialArt.GREEN, 0xFF203020, SocialArt.GREEN}, null));
            p.setShadowLayer(px(8), 0, 0, SocialArt.GREEN);
            c.drawCircle(x, by, r, p);
            p.clearShadowLayer();
            p.setShader(null);

            RectF av = new RectF(x - r + px(2.5f), by - r + px(2.5f), x + r - px(2.5f), by + r - px(2.5f));
            p.setColor(0xFFFFFFFF);
            // The "portrait" index is read with optInt, so a missing value gives 0.
            drawCircleBitmap(c, SocialArt.avatar(getContext(), rep.optInt("portrait")), av, p);

            // The "+N" pill sits on the head's upper right, with a dark fill and a green outline.
            if (more > 0) {
                String tag = "+" + more;
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(9.5f));
                float nw = tp.measureText(tag) + px(8), nh = px(15);
                RectF nb = new RectF(x + r * 0.55f, by - r - px(3), x + r * 0.55f + nw, by - r - px(3) + nh);
                p.setColor(0xFF0D0F0C);
                c.drawRoundRect(nb, nh / 2, nh / 2, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(1));
                p.setColor(SocialArt.GREEN);
                c.drawRoundRect(nb, nh / 2, nh / 2, p);
                p.setStyle(Paint.Style.FILL);
                tp.setColor(SocialArt.CREAM);
                c.drawText(Lang.t(tag), nb.left + px(4), nb.centerY() - (tp.descent() + tp.ascent()) / 2f, tp);
            }
            // Only the focused pin carries the nick plate below.
            if (!focused) return;
            // focused pin gets its name under it
            tp.setTypeface(SocialArt.COND);
            // The plate is centred under the base dot, 8dp down and 16dp tall, as wide as the nick
            // plus 12dp, with a 2dp green bar on its left edge.
            tp.setTextSize(px(10.5f));
            String name = rep.optString("nick");
            float pw = tp.measureText(name) + px(12);
            RectF nr = new RectF(x - pw / 2, y + px(8), x - pw / 2 + pw, y + px(8) + px(16));
            p.setColor(0xD9080907);
            c.drawRect(nr, p);
            p.setColor(SocialArt.GREEN);
            c.drawRect(nr.left, nr.top, nr.left + px(2), nr.bottom, p);
            tp.setColor(SocialArt.CREAM);
            c.drawText(Lang.t(name), x - pw / 2 + px(7), nr.centerY() - (tp.descent() + tp.ascent()) / 2f,
                    tp);
        }
    }

    interface TopListener {
        void onTab(int tab);
        void onBack();
        void onMe();
        void onDm();
    }

    /**
     * A 48dp bar drawn by hand: round back button, logo, online status, the user's avatar with
     * nick and coin balance, and a direct-message icon with an unread badge. onDraw lays the parts
     * out from both ends and records back, me and DM hit rectangles that taps are later tested
     * against.
     */
    static final class TopBar extends View {
        static final int BETA_TAB = 7;
        static final String[] TABS = {"Зона", "Досье", "Рейтинг", "Друзья", "Кланы", "Подарки", "Контракты", "Отряд"};
        private static final int[] ICONS = {
                R.drawable.sc_ti_zone,
                R.drawable.sc_ti_dossier,
                R.drawable.sc_ti_top,
                R.drawable.sc_ti_friends,
                R.drawable.sc_ti_clan,
                R.drawable.sc_ti_gift,
                R.drawable.sc_ti_contract,
                R.drawable.sc_ti_squad
        };

        /**
         * Null means no profile yet: the bar shows a placeholder caption and a plus in place of
         * the avatar, and hides the message icon.
         */
        String nick;
        int portrait;
        /**
         * -1 hides the coin row; online at -1 shows the connecting caption instead of a count.
         */
        long balance = -1;
        int online = -1;
        int sel;
        TopListener listener;
        final int[] badges = new int[TABS.length];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /**
         * Unread message count; above zero it tints the icon amber and adds a badge.
         */
        int dm;

        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF[] tabRects = new RectF[TABS.length];
        /**
         * Set during onDraw; dmRect is emptied on every frame before it may be set again, so with
         * no DM icon its hit test always fails.
         */
        private final RectF backRect = new RectF();
        private final RectF meRect = new RectF();
        private final RectF dmRect = new RectF();
        private final Bitmap bar;
        private final Bitmap tabOn;
        private final Bitmap ring;
        private final Bitmap coins;
        private final Bitmap logo;
        private final Bitmap dmIcon;
        private final Bitmap[] icons = new Bitmap[TABS.length];

        TopBar(Context c) {
            super(c);
            bar = SocialArt.bmp(c, SocialArt.TOPBAR[0]);
            tabOn = SocialArt.bmp(c, R.drawable.sc_ui_tab_on);
            ring = SocialArt.bmp(c, R.drawable.sc_ui_ring);
            coins = SocialArt.bmp(c, R.drawable.sc_coins);
            // The logo is picked once, at construction, from Lang.english(), so a language switch
            // afterwards needs a new bar.
            logo = SocialArt.bmp(c, Lang.english()
                    ? R.drawable.sc_hub_logo_en
                    : R.drawable.sc_hub_logo);
            dmIcon = SocialArt.bmp(c, R.drawable.sc_tg_dm);
            for (int i = 0; i < TABS.length; i++) {
                icons[i] = SocialArt.bmp(c, ICONS[i]);
                tabRects[i] = new RectF();
            }
            setClickable(true);
        }

        private float px(float dp) {
            return SocialViews.px(getContext(), dp);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes whatever width the parent offers, ignoring the spec mode, and fixes the height
            // at 48dp.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.round(px(48)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Only ACTION_UP is tested, in the order back, me, DM, against the rectangles from the
            // last draw. super.onTouchEvent still runs for the standard press handling, and
            // returning true keeps the view receiving the rest of the gesture.
            if (e.getAction() == MotionEvent.ACTION_UP && listener != null) {
                float x = e.getX();
                float y = e.getY();
                if (backRect.contains(x, y)) {
                    listener.onBack();
                } else if (meRect.contains(x, y)) {
                    listener.onMe();
                } else if (dmRect.contains(x, y)) {
                    listener.onDm();
                }
            }
            super.onTouchEvent(e);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setMaskFilter(null);

            float w = getWidth();
            float h = getHeight();
            // A dark rounded gradient background, then a hairline inset half a pixel so the stroke
            // isn't clipped at the view edge.
            paint.setShader(new LinearGradient(0f, 0f, 0f, h, 0xFF12120F, 0xFF0A0A09, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0f, 0f, w, h, px(6f), px(6f), paint);
            paint.setShader(null);
            paint.setColor(0x40E8DCC0);
            paint.setStyle(Paint.Style.STROKE);
            // Never thinner than one pixel, so the hairline survives low-density screens.
            paint.setStrokeWidth(Math.max(1f, px(1f)));
            canvas.drawRoundRect(px(0.5f), px(0.5f), w - px(0.5f), h - px(0.5f), px(6f), px(6f), paint);
            paint.setStyle(Paint.Style.FILL);

            float cy = h / 2f - px(1f);
            float sz = px(13f);
            float bx = px(26f);
            // The back target runs from the left edge to 8dp past the button and covers the full
            // height, far larger than the 13dp-radius circle.
            backRect.set(0f, 0f, bx + sz + px(8f), h);
            // The highlight is offset up and to the left of centre, which shades the button like a
            // ball.
            paint.setShader(new RadialGradient(bx - sz * 0.3f, cy - sz * 0.4f, sz * 1.4f,
                    0xFF3A3832, 0xFF121110, Shader.TileMode.CLAMP));
            canvas.drawCircle(bx, cy, sz, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1.3f));
            paint.setColor(0x99AE3CE8);
            canvas.drawCircle(bx, cy, sz, paint);
            paint.setColor(SocialArt.CREAM);
            paint.setStrokeWidth(px(2f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A rounded chevron pointing left, 5dp up and 5dp down from the centre line.
            Path arrow = new Path();
            arrow.moveTo(bx + px(2.5f), cy - px(5f));
            arrow.lineTo(bx - px(2.5f), cy);
            arrow.lineTo(bx + px(2.5f), cy + px(5f));
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.FILL);

            float x = bx + sz + px(12f);
            if (logo != null) {
                float lh = h - px(10f);
                // The logo is scaled to the bar height minus 10dp, keeping its aspect ratio, and x
                // moves 14dp past it for the status text.
                float lw = lh * logo.getWidth() / logo.getHeight();
                rect.set(x, cy - lh / 2f, x + lw, cy + lh / 2f);
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(logo, null, rect, paint);
                x += lw + px(14f);
            }

            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(10f));
            textPaint.setLetterSpacing(0.16f);
            textPaint.setColor(SocialArt.TEAL);
            // With no count yet the caption shows the connecting text instead of a number.
            String status = online >= 0 ? "● " + online + " В ЭФИРЕ" : "● СВЯЗЬ…";
            canvas.drawText(Lang.t(status), x, cy + px(4f), textPaint);
            textPaint.setLetterSpacing(0f);
            textPaint.setTextSize(px(12.5f));
            String displayNick = nick == null ? Lang.t("Создать сталкера") : nick;
            // The nick gets at most 110dp; longer names are cut with an ellipsis when drawn below.
            float nickW = Math.min(px(110f), textPaint.measureText(displayNick));
            float avatarSize = px(34f);
            // Laid out from the right: 22dp margin, nick, 7dp gap and the 34dp avatar. With an
            // 80dp nick the avatar starts 144dp from the right edge and the nick runs from 103dp
            // to 23dp from it.
            float ax = w - px(22f) - nickW - avatarSize - px(8f);
            // The me target runs from 4dp left of the avatar to the right edge, covering the
            // avatar and the nick.
            meRect.set(ax - px(4f), 0f, w, h);
            rect.set(ax, cy - avatarSize / 2f, ax + avatarSize, cy + avatarSize / 2f);
            // With a profile the portrait sits in the ring art; without one a dark disc with an
            // amber plus takes its place inside the same ring.
            if (nick != null) {
                paint.setColor(0xFFFFFFFF);
                drawRingAvatar(canvas, SocialArt.avatar(getContext(), portrait), rect, ring, paint);
            } else {
                paint.setColor(0xFF15140F);
                canvas.drawCircle(rect.centerX(), rect.centerY(), avatarSize * 0.36f, paint);
                paint.setColor(SocialArt.AMBER);
                paint.setStrokeWidth(px(2.2f));
                canvas.drawLine(rect.centerX() - px(6f), rect.centerY(), rect.centerX() + px(6f), rect.centerY(), paint);
                canvas.drawLine(rect.centerX(), rect.centerY() - px(6f), rect.centerX(), rect.centerY() + px(6f), paint);
                SocialArt.fit(canvas, ring, rect, paint);
            }

            float nx = ax + avatarSize + px(7f);
            textPaint.setColor(SocialArt.CREAM);
            canvas.drawText(TextUtils.ellipsize(displayNick, textPaint, nickW, TextUtils.TruncateAt.END).toString(), nx, cy - px(1f), textPaint);
            // The coin icon and formatted balance sit on a second line under the nick.
            if (balance >= 0) {
                rect.set(nx, cy + px(2f), nx + px(12f), cy + px(14f));
                paint.setColor(0xFFFFFFFF);
                SocialArt.fit(canvas, coins, rect, paint);
                textPaint.setTextSize(px(11f));
                textPaint.setColor(SocialArt.AMBER_HI);
                canvas.drawText(ShopPage.fmt(balance), nx + px(15f), cy + px(12f), textPaint);
            }

            // Emptied on every frame so a DM target left from an earlier frame can't stay active
            // after the icon is hidden.
            dmRect.setEmpty();
            if (nick != null && dmIcon != null) {
                float dms = px(30f);
                // The DM icon sits 16dp left of the avatar; its target adds 6dp on each side and
                // covers the full height.
                float dx = ax - px(16f) - dms;
                dmRect.set(dx - px(6f), 0f, dx + dms + px(6f), h);
                rect.set(dx, cy - dms / 2f, dx + dms, cy + dms / 2f);
                SocialArt.tinted(canvas, dmIcon, rect, dm > 0 ? SocialArt.AMBER_HI : 0xFFB5AE9A, paint);
                if (dm > 0)
                    drawBadge(canvas, dx + dms - px(2f), cy - dms / 2f + px(3f), dm, paint, textPaint, getContext());
            }
        }

        // Draws a small outlined "БЕТА" tag starting at x and returns the x just after it.
        private float drawBeta(Canvas canvas, float x, float cy) {
            float oldSize = textPaint.getTextSize();
            float oldSpacing = textPaint.getLetterSpacing();
            int oldColor = textPaint.getColor();
            textPaint.setTextSize(px(7.5f));
            textPaint.setLetterSpacing(0.1f);
            float tw = textPaint.measureText("БЕТА") + px(6f);
            rect.set(x, cy - px(6f), x + tw, cy + px(5f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1f));
            paint.setColor(SocialArt.AMBER);
            canvas.drawRoundRect(rect, px(2f), px(2f), paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(SocialArt.AMBER);
            canvas.drawText("БЕТА", x + px(3f), cy + px(2.5f), textPaint);
            textPaint.setTextSize(oldSize);
            textPaint.setLetterSpacing(oldSpacing);
            textPaint.setColor(oldColor);
            return x + tw + px(4f);
        }

    }

    /**
     * An icon tile: background art, a soft violet glow, the icon inset about 13% left and right
     * and 15% top and bottom, and a "×count" label when more than one is held.
     */
    static final class Tile extends View {
        Bitmap icon;
        int count;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Tile(Context c, Bitmap icon, int count) {
            super(c);
            this.icon = icon;
            this.count = count;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setMaskFilter(null);

            float w = getWidth();
            float h = getHeight();
            rect.set(0f, 0f, w, h);
            canvas.drawBitmap(SocialArt.bmp(getContext(), R.drawable.sc_ui_tile), null, rect, paint);
            paint.setShader(new RadialGradient(w / 2f, h * 0.55f, w * 0.45f,
                    0x33AE3CE8, 0x00AE3CE8, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            if (icon != null) {
                rect.set(w * 0.13f, h * 0.15f, w * 0.87f, h * 0.85f);
                SocialArt.fit(canvas, icon, rect, paint);
            }
            // A count of 1 or less shows no label.
            if (count > 1) {
                textPaint.setTypeface(SocialArt.COND);
                textPaint.setTextSize(px(getContext(), 9.5f));
                textPaint.setColor(SocialArt.CREAM);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // The shadow is given in raw pixels, not dp, so it doesn't scale with density.
                textPaint.setShadowLayer(2f, 0f, 1f, 0xFF000000);
                canvas.drawText(Lang.t("×" + count), w - w * 0.12f, h - h * 0.12f, textPaint);
                textPaint.clearShadowLayer();
            }
        }
    }

    /**
     * A stat card: the CARD nine-patch background, a glow in the stat's color, a tinted icon with
     * a blurred halo, and the value over the label, both cut with an ellipsis to the space left.
     */
    static final class StatTile extends View {
        final String value;
        final String label;
        final int color;
        final Bitmap icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        StatTile(Context c, String iconName, String value, String label, int color) {
            super(c);
            // The icon is resolved once, at construction, through SocialArt.stat; null skips the
            // icon but keeps its space.
            this.icon = SocialArt.stat(c, iconName);
            this.value = value;
            this.label = label;
            this.color = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setMaskFilter(null);

            Context c = getContext();
            float w = getWidth();
            float h = getHeight();
            rect.set(0f, 0f, w, h);
            paint.setColor(0xFFFFFFFF);
            SocialArt.nine(canvas, SocialArt.bmp(c, SocialArt.CARD[0]), SocialArt.CARD, rect, px(c, 0.14f), paint);
            // The stat color's alpha is replaced with 0x26 for a faint glow centred around the
            // icon, at 0.55 × height from the left.
            paint.setShader(new RadialGradient(h * 0.55f, h / 2f, h * 0.9f, (color & 0x00FFFFFF) | 0x26000000, 0, Shader.TileMode.CLAMP));
            canvas.drawRect(px(c, 4f), px(c, 4f), w - px(c, 4f), h - px(c, 4f), paint);
            paint.setShader(null);
            // The icon is a square 42% of the height, 12dp from the left and centred vertically;
            // the text column starts 10dp after it.
            float size = h * 0.42f;
            rect.set(px(c, 12f), h / 2f - size / 2f, px(c, 12f) + size, h / 2f + size / 2f);
            if (icon != null) {
                // A blurred, translucent tinted copy goes down first as a halo, then the sharp
                // tinted icon on top.
                paint.setMaskFilter(new BlurMaskFilter(px(c, 4f), BlurMaskFilter.Blur.NORMAL));
                SocialArt.tinted(canvas, icon, rect, (color & 0x00FFFFFF) | 0x99000000, paint);
                paint.setMaskFilter(null);
                SocialArt.tinted(canvas, icon, rect, color, paint);
            }
            float x = rect.right + px(c, 10f);
            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(c, 19f));
            textPaint.setColor(SocialArt.CREAM);
            // Both lines are cut to the width from the text column to 6dp before the right edge.
            canvas.drawText(TextUtils.ellipsize(Lang.t(value), textPaint, w - x - px(c, 6f), TextUtils.TruncateAt.END).toString(), x, h * 0.52f, textPaint);
            textPaint.setTypeface(SocialArt.COND_REG);
            textPaint.setTextSize(px(c, 10.5f));
            textPaint.setColor(SocialArt.DIM);
            canvas.drawText(TextUtils.ellipsize(Lang.t(label), textPaint, w - x - px(c, 6f), TextUtils.TruncateAt.END).toString(), x, h * 0.80f, textPaint);
        }
    }

    /**
     * An experience bar: rank icon with a glow, "УР. n" with the rank title, an optional place on
     * the right, a rounded progress bar and a "xp / to" caption under it.
     */
    static final class XpBar extends View {
        int level = 1;
        long xp;
        long from;
        long to;
        String title;
        String place;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        XpBar(Context c) {
            super(c);
        }

        void set(JSONObject exp, String place) {
            // Reads a JSON object with level, xp, from, to and title, then redraws.
            level = exp.optInt("level", 1);
            xp = exp.optLong("xp");
            from = exp.optLong("from");
            // A missing "to" defaults to from + 1 so the span is never zero.
            to = exp.optLong("to", from + 1);
            // A missing title falls back to the rank name for the level.
            title = exp.optString("title", SocialArt.RANK_NAMES[SocialArt.rankIdx(level)]);
            this.place = place;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setMaskFilter(null);

            Context c = getContext();
            float w = getWidth();
            float h = getHeight();
            // The rank icon fills a square as tall as the view at the left: a blurred
            // violet-tinted copy first as a glow, then the icon itself.
            rect.set(0f, 0f, h, h);
            paint.setColor(0xFFFFFFFF);
            paint.setMaskFilter(new BlurMaskFilter(h * 0.12f, BlurMaskFilter.Blur.NORMAL));
            SocialArt.tinted(canvas, SocialArt.rank(c, level), rect, 0x88AE3CE8, paint);
            paint.setMaskFilter(null);
            SocialArt.fit(canvas, SocialArt.rank(c, level), rect, paint);

            float x = h + px(c, 10f);
            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(c, 19f));
            textPaint.setLetterSpacing(0.04f);
            textPaint.setColor(SocialArt.AMBER_HI);
            textPaint.setShadowLayer(px(c, 8f), 0f, 0f, 0x88AE3CE8);
            String lvl = "УР. " + level;
            canvas.drawText(Lang.t(lvl), x, h * 0.42f, textPaint);
            textPaint.clearShadowLayer();
            // The title starts 9dp after the level text, measured at the level's size.
            float lw = textPaint.measureText(lvl);
            textPaint.setTextSize(px(c, 11.5f));
            textPaint.setLetterSpacing(0.18f);
            textPaint.setColor(SocialArt.CREAM);
            canvas.drawText(Lang.t(title == null ? "" : title.toUpperCase(RU)), x + lw + px(c, 9f), h * 0.42f, textPaint);
            if (place != null) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPaint.setColor(SocialArt.TEAL);
                canvas.drawText(Lang.t(place), w, h * 0.42f, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }

            // The bar starts at 58% of the height, is 9dp tall and runs from the text column to
            // the right edge.
            float barY = h * 0.58f;
            float barH = px(c, 9f);
            rect.set(x, barY, w, barY + barH);
            paint.setColor(0xFF0B0A08);
            canvas.drawRoundRect(rect, barH / 2f, barH / 2f, paint);
            // Progress is (xp - from) / (to - from), clamped to 0..1; a span of zero or less shows
            // full. With from 1000, to 2000 and xp 1500 that is 0.5, and xp below from gives 0 and
            // no fill.
            float f = to > from ? Math.max(0f, Math.min(1f, (float) (xp - from) / (to - from))) : 1f;
            if (f > 0f) {
                // The fill is never shorter than the bar height, so a small amount still shows as
                // a round dot instead of a sliver.
                RectF fill = new RectF(rect.left, rect.top, rect.left + Math.max(barH, rect.width() * f), rect.bottom);
                paint.setShader(new LinearGradient(fill.left, 0f, fill.right, 0f, 0xFF9019B1, SocialArt.AMBER_HI, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(fill, barH / 2f, barH / 2f, paint);
                // A white gloss fading down over the top half of the fill.
                paint.setShader(new LinearGradient(0f, fill.top, 0f, fill.bottom, 0x55FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(fill.left, fill.top, fill.right, fill.centerY(), barH / 2f, barH / 2f, paint);
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(c, 1f));
            paint.setColor(0x66AE3CE8);
            canvas.drawRoundRect(rect, barH / 2f, barH / 2f, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTypeface(SocialArt.COND_REG);
            textPaint.setLetterSpacing(0f);
            textPaint.setTextSize(px(c, 10.5f));
            textPaint.setColor(SocialArt.DIM);
            // The caption shows xp against to, not the distance left within the level.
            canvas.drawText(Lang.t(ShopPage.fmt(xp) + " / " + ShopPage.fmt(to) + " опыта"), x, h * 0.98f, textPaint);
        }
    }

    /**
     * An animated showcase for one item: a pulsing warm light, a light cone, a floor glow,
     * drifting dust, the item floating with a blurred shadow, an optional tier tag, and the name
     * over a subtitle. It redraws every 33 ms while shown.
     */
    static final class Stage extends View {
        String name, sub, tier;
        int tierColor = 0xffcb70f9;
        Bitmap item;
        boolean coins;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path beam = new Path();
        /**
         * Each particle is {x fraction, y fraction, factor in 0.3..1}; the factor sets its speed,
         * size and brightness.
         */
        private final float[][] dust = new float[28][3];
        /**
         * The animation clock starts when the view is built, not when it is first drawn.
         */
        private final long born = SystemClock.uptimeMillis();
        Stage(Context context) {
            super(context);
            // A fixed seed gives every Stage the same dust layout.
            final Random random = new Random(7);
            for (float[] d : dust) {
                d[0] = random.nextFloat();
                d[1] = random.nextFloat();
                d[2] = 0.3f + 0.7f * random.nextFloat();
            }
        }
        @Override protected void onDraw(Canvas canvas) {
            p.setColor(0xffffffff);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            final float width = getWidth();
            final float height = getHeight();
            // Seconds since construction, used for every animated element below.
            final float t = (SystemClock.uptimeMillis() - born) / 1000f;
            p.setShader(new RadialGradient(width / 2, height, Math.max(width, height),
                    0xff170e1b, 0xff0a0a08, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, p);
            // warm light from above
            final float pulse = 0.85f + 0.15f * (float) Math.sin(t * 1.6f);
            // pulse swings between 0.70 and 1.00 roughly every 3.9 s (2π / 1.6), so the light's
            // alpha runs from 45 to 64.
            p.setShader(new RadialGradient(width / 2, height * 0.56f, Math.min(width, height) * 0.75f,
                    Math.round(pulse * 64) << 24 | 0xf0a934, 0x00ae3ce8, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, p);
            // cone of light from the ceiling
            beam.reset();
            // The cone starts above the top edge and widens to 92% of the height, from 42–58% of
            // the width at the top to 18–82% at the bottom.
            beam.moveTo(width * 0.42f, -height * 0.1f);
            beam.lineTo(width * 0.58f, -height * 0.1f);
            beam.lineTo(width * 0.82f, height * 0.92f);
            beam.lineTo(width * 0.18f, height * 0.92f);
            beam.close();
            p.setShader(new LinearGradient(0, 0, 0, height,
                    0x24da9afb, 0x00da9afb, Shader.TileMode.CLAMP));
            canvas.drawPath(beam, p);
            // floor ellipse
            p.setShader(new RadialGradient(width / 2, height * 0.84f, width * 0.38f,
                    0x55ae3ce8, 0x00ae3ce8, Shader.TileMode.CLAMP));
            canvas.save();
            // The y axis is squashed to 16% around the floor point, which turns the glow circle
            // into a flat ellipse.
            canvas.scale(1f, 0.16f, width / 2, height * 0.84f);
            canvas.drawCircle(width / 2, height * 0.84f, width * 0.38f, p);
            canvas.restore();
            p.setShader(null);
            // dust
            for (float[] d : dust) {
                // x wobbles by up to 1% of the width. y moves upward at 0.012 × factor per second,
                // and the double modulo keeps it in [0, 1) even once it goes negative: y = 0.005,
                // t = 1, factor 1 gives -0.007, which wraps to 0.993 near the bottom.
                final float x = d[0] + 0.01f * (float) Math.sin(t * d[2] + d[0] * 9);
                final float y = ((d[1] - 0.012f * t * d[2]) % 1 + 1) % 1;
                // Each speck flickers between 0 and 180 × factor alpha on its own sine.
                p.setColor(0xffdca0 | (((int) (180 * d[2] * (0.5f + 0.5f * (float) Math.sin(t * 2 * d[2] + d[1] * 7)))) << 24));
                // The radius is 0.8dp plus the factor, so 1.1 to 1.8dp.
                canvas.drawCircle(x * width, y * height, px(getContext(), 0.8f + d[2]), p);
            }
            // the item as a hovering thing
            if (item != null) {
                // Rotation and sizing are undone by the matching restore, so the tag and texts
                // below are not tilted.
                canvas.save();
                // Coins stay upright; other items tilt 4° to the left around the view centre.
                canvas.rotate(coins ? 0 : -4, width / 2, height / 2);
                // Coins get a square 62% of the shorter side; other items get 78% of the width by
                // half the height. Both are centred at 47% of the height.
                final float size = coins ? Math.min(width, height) * 0.62f : width * 0.78f;
                final float itemHeight = coins ? size : height / 2;
                r.set(width / 2 - size / 2, height * 0.47f - itemHeight / 2, width / 2 + size / 2, height * 0.47f + itemHeight / 2);
                // soft shadow under it
                p.setColor(0xaa000000);
                // A blurred dark oval straddles the item's bottom edge, inset 10% from each side,
                // as a shadow.
                p.setMaskFilter(new BlurMaskFilter(px(getContext(), 14), BlurMaskFilter.Blur.NORMAL));
                canvas.drawOval(new RectF(r.left + r.width() * 0.1f, r.bottom - r.height() * 0.12f,
                        r.right - r.width() * 0.1f, r.bottom + r.height() * 0.12f), p);
                p.setMaskFilter(null);
                p.setColor(0xffffffff);
                SocialArt.fit(canvas, item, r, p);
                canvas.restore();
            }
            // tier tag
            float textWidth;
            // The tag box sits 12dp in from the top-left corner, 20dp tall.
            final float pad = px(getContext(), 12);
            if (tier != null) {
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(getContext(), 9.5f));
                tp.setLetterSpacing(0.2f);
                // Measured on the drawn text, Lang.t(tier), so the box fits it.
                textWidth = tp.measureText(Lang.t(tier)) + px(getContext(), 16);
                r.set(pad, pad, pad + textWidth, pad + px(getContext(), 20));
                // Both fill and border keep the tier color's RGB; only the alpha changes, to 0x1a
                // for the fill and 0x99 for the border.
                p.setColor(tierColor & 0x00ffffff | 0x1a000000);
                canvas.drawRect(r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(getContext(), 1));
                p.setColor(tierColor & 0x00ffffff | 0x99000000);
                canvas.drawRect(r, p);
                p.setStyle(Paint.Style.FILL);
                tp.setColor(tierColor);
                // The text starts 8dp in and is centred vertically in the box.
                canvas.drawText(Lang.t(tier), pad + px(getContext(), 8),
                        r.centerY() - (tp.descent() + tp.ascent()) / 2, tp);
            }
            // name + subtitle with shadow
            if (name != null) {
                // The subtitle is only drawn when there is a name.
                tp.setTypeface(SocialArt.COND);
                tp.setLetterSpacing(0.03f);
                tp.setTextSize(px(getContext(), 23));
                tp.setColor(SocialArt.CREAM);
                tp.setShadowLayer(3, 0, 2, 0xff000000);
                // The name's baseline sits 17dp above the subtitle's, and both are cut to the
                // width minus the two 12dp pads.
                canvas.drawText(TextUtils.ellipsize(Lang.t(name), tp, width - 2 * pad, TextUtils.TruncateAt.END).toString(),
                        pad, height - pad - px(getContext(), 17), tp);
                tp.clearShadowLayer();
                if (sub != null) {
                    tp.setTextSize(px(getContext(), 10.5f));
                    tp.setLetterSpacing(0.1f);
                    tp.setColor(SocialArt.AMBER);
                    canvas.drawText(TextUtils.ellipsize(Lang.t(sub.toUpperCase(RU)), tp, width - 2 * pad, TextUtils.TruncateAt.END).toString(),
                            pad, height - pad, tp);
                }
            }
            // Keeps the light, dust and pulse moving while the view is shown.
            if (isShown()) postInvalidateDelayed(33);
        }
    }
    /**
     * A small preview of one map section: the game's map cropped around the section and scaled to
     * cover the view, clipped to a rounded rectangle with a colored border.
     */
    static final class SectionThumb extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Path clip = new Path();
        final SectionMap.Sec sec;
        final int color;
        SectionThumb(Context context, SectionMap.Sec sec, int color) {
            super(context);
            this.sec = sec;
            this.color = color;
        }
        @Override protected void onDraw(Canvas canvas) {
            final Context context = getContext();
            // The map is looked up by game name; if it is missing only the dark fill and border
            // show.
            final Bitmap map = SocialArt.res(context, "sc_zmap_" + sec.game);
            r.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(r, px(context, 4), px(context, 4), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            p.setColor(0xff15130f);
            canvas.drawRect(r, p);
            if (map != null) {
                // crop the map around the section so that it covers the thumb
                final float cx = sec.r.centerX() * map.getWidth();
                // Centre of the section in map pixels, from the section's fractional rectangle.
                final float cy = sec.r.centerY() * map.getHeight();
                // A point section has no size, so a window of 12% of the map is used; other
                // sections use their own width and height.
                final float spanW = sec.point ? map.getWidth() * 0.12f : sec.r.width() * map.getWidth();
                final float spanH = sec.point ? map.getHeight() * 0.12f : map.getHeight() * sec.r.height();
                // The larger scale makes the crop cover the thumbnail. A 120×80 thumb over a
                // 300×200-pixel span gives scale 0.4 and half-sizes of 150×100 map pixels; the
                // crop can run past the bitmap edges.
                final float scale = Math.max(r.width() / spanW, r.height() / spanH);
                final float halfW = r.width() / scale / 2;
                final float halfH = r.height() / scale / 2;
                final Rect src = new Rect(Math.round(cx - halfW), Math.round(cy - halfH),
                        Math.round(cx + halfW), Math.round(cy + halfH));
                p.setColor(0xffffffff);
                canvas.drawBitmap(map, src, r, p);
            }
            canvas.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(context, 1.6f));
            p.setColor(color);
            canvas.drawRoundRect(r, px(context, 4), px(context, 4), p);
            p.setStyle(Paint.Style.FILL);
        }
    }

    /** Карта Зоны: разделы по играм, переключатель игр сверху и кнопки зума в углу. */
    static final class SectionMap extends View {
        static final class Sec {
            final String level;
            final String game;
            final RectF r;
            /**
             * A point is given with right and bottom negative. For every game except "cop" the
             * rectangle (left, top, right, bottom) is stored turned to (1 - bottom, left, 1 - top,
             * right); the "soc" bar (0.3992, 0.5636, 0.5415, 0.6880) becomes (0.312, 0.3992,
             * 0.4364, 0.5415).
             */
            Sec(String level, String game, float left, float top, float right, float bottom) {
                this.level = level;
                this.game = game;
                // Negative right is the point marker; SECS passes -1 for both right and bottom.
                point = right < 0f;
                // A point is kept as an empty rect at its position.
                if (point) {
                    // The point collapses to a zero-size rectangle at its position, so screen()
                    // puts it at the rectangle's left and top.
                    right = left;
                    bottom = top;
                }
                // Maps other than "cop" are stored turned a quarter.
                r = "cop".equals(game)
                        ? new RectF(left, top, right, bottom)
                        : new RectF(1f - bottom, left, 1f - top, right);
            }
            /**
             * Points are drawn as numbered circles and hit-tested by distance; areas are drawn as
             * boxes and tested by containment.
             */
            final boolean point;
        }
        /**
         * onSelect gets a section key or null for a tap on nothing; onGame gets one of GAMES. The
         * view changes neither selected nor game by itself.
         */
        interface Listener { void onSelect(String level); void onGame(String game); }
        /**
         * Every game's sections in one table, filtered by game wherever they are used. Anomaly
         * keys carry the "a/" prefix that key() produces, and SECS order decides which area wins
         * when several contain a tap.
         */
        static final Sec[] SECS = {
                new Sec("zaton", "cop", 0.2998f, 0.0879f, 0.7002f, 0.4883f),
                new Sec("jupiter", "cop", 0.0664f, 0.5498f, 0.4668f, 0.9502f),
                new Sec("pripyat", "cop", 0.5664f, 0.5508f, 0.9316f, 0.9160f),
                new Sec("jupiter_underground", "cop", 0.5100f, 0.8000f, -1, -1),
                new Sec("l12_stancia", "soc", 0.2521f, 0.0040f, 0.7144f, 0.1991f),
                new Sec("l11_pripyat", "soc", 0.4470f, 0.2178f, 0.7727f, 0.3757f),
                new Sec("l10_radar", "soc", 0.5138f, 0.3803f, 0.7450f, 0.4818f),
                new Sec("l07_military", "soc", 0.4059f, 0.4813f, 0.5874f, 0.5607f),
                new Sec("l09_deadcity", "soc", 0.0048f, 0.4826f, 0.2474f, 0.5916f),
                new Sec("l06_rostok", "soc", 0.2569f, 0.5636f, 0.3992f, 0.6880f),
                new Sec("l05_bar", "soc", 0.3992f, 0.5636f, 0.5415f, 0.6880f),
                new Sec("l08_yantar", "soc", 0.0993f, 0.6271f, 0.2550f, 0.6951f),
                new Sec("l04_darkvalley", "soc", 0.5521f, 0.6446f, 0.9685f, 0.8267f),
                new Sec("l02_garbage", "soc", 0.3649f, 0.7110f, 0.5463f, 0.7928f),
                new Sec("l03_agroprom", "soc", 0.1643f, 0.7390f, 0.3391f, 0.8116f),
                new Sec("l01_escape", "soc", 0.3496f, 0.8129f, 0.5606f, 0.9975f),
                new Sec("stancia_2", "cs", 0.2989f, 0.0433f, 0.6409f, 0.1176f),
                new Sec("hospital", "cs", 0.1958f, 0.2629f, 0.2455f, 0.3064f),
                new Sec("limansk", "cs", 0.0735f, 0.3381f, 0.1843f, 0.4346f),
                new Sec("red_forest", "cs", 0.1996f, 0.4024f, 0.3734f, 0.4784f),
                new Sec("military", "cs", 0.4164f, 0.4872f, 0.5740f, 0.5561f),
                new Sec("yantar", "cs", 0.1070f, 0.6296f, 0.2483f, 0.6914f),
                new Sec("darkvalley", "cs", 0.7058f, 0.6851f, 0.8243f, 0.7887f),
                new Sec("garbage", "cs", 0.3629f, 0.7148f, 0.5578f, 0.7999f),
                new Sec("agroprom", "cs", 0.1671f, 0.7448f, 0.3276f, 0.8150f),
                new Sec("escape", "cs", 0.3524f, 0.8175f, 0.5492f, 0.9895f),
                new Sec("marsh", "cs", 0.0315f, 0.8555f, 0.3467f, 0.9933f),
                new Sec("a/k00_marsh", "anomaly", 0.0215f, 0.8022f, 0.3438f, 0.9275f),
                new Sec("a/l01_escape", "anomaly", 0.3496f, 0.7677f, 0.5508f, 0.9241f),
                new Sec("a/k01_darkscape", "anomaly", 0.6846f, 0.7863f, 0.9961f, 0.9081f),
                new Sec("a/y04_pole", "anomaly", 0.5645f, 0.7916f, -1, -1),
                new Sec("a/l02_garbage", "anomaly", 0.3604f, 0.6743f, 0.5596f, 0.7517f),
                new Sec("a/l03_agroprom", "anomaly", 0.1602f, 0.7016f, 0.3242f, 0.7654f),
                new Sec("a/l04_darkvalley", "anomaly", 0.7109f, 0.6473f, 0.8320f, 0.7415f),
                new Sec("a/k02_trucks_cemetery", "anomaly", 0.6895f, 0.5247f, 1.0000f, 0.6465f),
                new Sec("a/l05_bar", "anomaly", 0.3975f, 0.5368f, 0.5430f, 0.6500f),
                new Sec("a/l06_rostok", "anomaly", 0.2520f, 0.5368f, 0.3975f, 0.6500f),
                new Sec("a/l08_yantar", "anomaly", 0.0986f, 0.5968f, 0.2432f, 0.6530f),
                new Sec("a/l07_military", "anomaly", 0.4150f, 0.4674f, 0.5762f, 0.5300f),
                new Sec("a/l09_deadcity", "anomaly", 0.0000f, 0.4632f, 0.2422f, 0.5623f),
                new Sec("a/l10_radar", "anomaly", 0.5146f, 0.3702f, 0.7510f, 0.4624f),
                new Sec("a/l10_red_forest", "anomaly", 0.1934f, 0.3903f, 0.3711f, 0.4594f),
                new Sec("a/l10_limansk", "anomaly", 0.0645f, 0.3318f, 0.1777f, 0.4195f),
                new Sec("a/l11_hospital", "anomaly", 0.1895f, 0.2635f, 0.2402f, 0.3030f),
                new Sec("a/jupiter", "anomaly", 0.2705f, 0.2973f, 0.4482f, 0.3664f),
                new Sec("a/jupiter_underground", "anomaly", 0.4150f, 0.3364f, -1, -1),
                new Sec("a/zaton", "anomaly", 0.2842f, 0.2179f, 0.4619f, 0.2870f),
                new Sec("a/pripyat", "anomaly", 0.6631f, 0.2726f, 0.8672f, 0.3519f),
                new Sec("a/l11_pripyat", "anomaly", 0.6572f, 0.3170f, -1, -1),
                new Sec("a/l12_stancia", "anomaly", 0.3145f, 0.1131f, 0.7109f, 0.1879f),
                new Sec("a/l12_stancia_2", "anomaly", 0.3145f, 0.0383f, 0.7109f, 0.1131f),
                new Sec("a/l13_generators", "anomaly", 0.1904f, 0.0000f, 0.4043f, 0.0680f)
        };
        /**
         * The top zoom, relative to the fit scale, for both pinch and buttons.
         */
        static final float MAX_ZOOM = 6f;

        /**
         * Order matches the four segment labels and the seg hit rectangles in drawGameSwitch.
         */
        static final String[] GAMES = {"cop", "soc", "cs", "anomaly"};

        /**
         * Sub-level key to the section it is drawn under, for the games other than anomaly.
         */
        static final Map<String, String> PARENT = new HashMap<>();
        /**
         * The same lookup for anomaly; its values are unprefixed and sectionOf adds "a/".
         */
        static final Map<String, String> PARENT_AN = new HashMap<>();
        /**
         * Display names for section keys; unknown keys show as the raw key.
         */
        static final Map<String, String> NAMES = new HashMap<>();
        static {
            // Sub-levels under their parent's section.
            for (String[] p : new String[][]{{"labx8","pripyat"}, {"l03u_agr_underground","l03_agroprom"},
                    {"l04u_labx18","l04_darkvalley"}, {"l08u_brainlab","l08_yantar"},
                    {"l10u_bunker","l10_radar"}, {"l12u_sarcofag","l12_stancia"},
                    {"l12u_control_monolith","l12_stancia"}, {"l12_stancia_2","l12_stancia"},
                    {"agroprom_underground","agroprom"}})
                PARENT.put(p[0], p[1]);
            // Names for the "cop" and "soc" keys.
            for (String[] n : new String[][]{{"zaton","Затон"},{"jupiter","Юпитер"},{"pripyat","Припять"},
                    {"jupiter_underground","Путепровод"},{"l12_stancia","ЧАЭС"},{"l11_pripyat","Припять"},
                    {"l10_radar","Радар"},{"l07_military","Армейские склады"},{"l09_deadcity","Мёртвый город"},
                    {"l06_rostok","Дикая территория"},{"l05_bar","Бар"},{"l08_yantar","Янтарь"},
                    {"l04_darkvalley","Тёмная долина"},{"l02_garbage","Свалка"},{"l03_agroprom","Агропром"},
                    {"l01_escape","Кордон"}})
                NAMES.put(n[0], n[1]);
            // Names for the "cs" keys, which don't clash with the keys above.
            for (String[] n : new String[][]{{"marsh","Болота"},{"escape","Кордон"},{"garbage","Свалка"},
                    {"agroprom","Агропром"},{"darkvalley","Тёмная долина"},{"yantar","Янтарь"},
                    {"red_forest","Рыжий лес"},{"military","Армейские склады"},{"limansk","Лиманск"},
                    {"hospital","Госпиталь"},{"stancia_2","ЧАЭС"}})
                NAMES.put(n[0], n[1]);
            // Anomaly sub-levels; l12_stancia_2 is a section of its own here, unlike in PARENT.
            for (String[] p : new String[][]{{"labx8","pripyat"},{"l03u_agr_underground","l03_agroprom"},
                    {"l04u_labx18","l04_darkvalley"},{"l08u_brainlab","l08_yantar"},{"l10u_bunker","l10_radar"},
                    {"l12u_sarcofag","l12_stancia"},{"l12u_control_monolith","l12_stancia"},
                    {"l13u_warlab","l13_generators"}})
                PARENT_AN.put(p[0], p[1]);
            // Anomaly level names, keyed with an "a/" prefix.
            for (String[] n : new String[][]{{"k00_marsh","Болота"},{"l01_escape","Кордон"},{"k01_darkscape","Тёмная лощина"},
                    {"y04_pole","Поляна"},{"l02_garbage","Свалка"},{"l03_agroprom","Агропром"},{"l04_darkvalley","Тёмная долина"},
                    {"k02_trucks_cemetery","Кладбище техники"},{"l05_bar","Бар"},{"l06_rostok","Дикая территория"},
                    {"l08_yantar","Янтарь"},{"l07_military","Армейские склады"},{"l09_deadcity","Мёртвый город"},
                    {"l10_radar","Радар"},{"l10_red_forest","Рыжий лес"},{"l10_limansk","Лиманск"},{"l11_hospital","Госпиталь"},
                    {"jupiter","Юпитер"},{"jupiter_underground","Путепровод"},{"zaton","Затон"},{"pripyat","Окраины Припяти"},
                    {"l11_pripyat","Центр Припяти"},{"l12_stancia","Юг ЧАЭС"},{"l12_stancia_2","Север ЧАЭС"},{"l13_generators","Генераторы"}})
                NAMES.put("a/" + n[0], n[1]);
        }
        static String key(String game, String level) {
            // Only anomaly keys get the prefix, which keeps same-named levels of different games
            // apart in NAMES, people and owners.
            return "anomaly".equals(game) ? "a/" + level : level;
        }

        /** The section a live level belongs to under this game (anomaly keys are "a/"-prefixed). */
        static String sectionOf(String game, String level) {
            // The level is lower-cased with the ROOT locale and mapped through the parent table.
            // ("anomaly", "L13U_WARLAB") becomes "l13u_warlab", then "l13_generators", then
            // "a/l13_generators"; other games return the parent or the level with no prefix, and
            // null gives null.
            if (level == null) return null;
            final String lower = level.toLowerCase(Locale.ROOT);
            if ("anomaly".equals(game))
                return key(game, PARENT_AN.containsKey(lower) ? PARENT_AN.get(lower) : lower);
            return PARENT.containsKey(lower) ? PARENT.get(lower) : lower;
        }

        static String nameOf(String level) {
            // Falls back to the key itself, so a level with no name still gets a label.
            return NAMES.containsKey(level) ? NAMES.get(level) : level;
        }

        /** The section matching a live level name, if any. */
        static Sec find(String level) {
            // A linear scan over SECS; a null level matches nothing and gives null.
            for (final Sec s : SECS)
                if (s.level.equals(level)) return s;
            return null;
        }

        /**
         * selected holds a section key or null; game is one of GAMES and starts at "cop".
         */
        String selected, game = "cop";
        /**
         * Gets section taps and game switches from onTouchEvent.
         */
        Listener listener;
        /**
         * Section key to the players shown there; drawSection shows up to three avatars and a
         * count.
         */
        final Map<String, List<JSONObject>> people = new HashMap<>();
        /**
         * Section key to {Integer color, tag}; an owner tints its section and adds a flag.
         */
        final Map<String, Object[]> owners = new HashMap<>();
        /** Счётчики, показываемые в переключателе игр. */
        int countCop, countSoc, countCs, countAn;
        /**
         * zoom is relative to the fit scale (1 shows the whole map); ox and oy are where the map's
         * top-left corner sits on screen. NaN in ox means the position is stale and onDraw refits
         * it before drawing.
         */
        private float zoom = 1f, ox = Float.NaN, oy = Float.NaN, downX, downY, startOx, startOy;
        /**
         * scaling turns on once a pinch starts and blocks dragging and taps until the next
         * ACTION_DOWN.
         */
        private boolean scaling, dragging;
        /**
         * The running fly-to animation from show(); touch and zoom cancel it so they take over.
         */
        private ValueAnimator anim;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * in is the clipped map area, sr the screen rectangle of the section being drawn or
         * tested, and seg the four game-switch hit rectangles set by drawGameSwitch.
         */
        private final RectF r = new RectF(), in = new RectF(),
                sr = new RectF(), seg[] = {new RectF(), new RectF(), new RectF(), new RectF()};
        /**
         * Zoom button hit rectangles, set by drawZoom during each draw.
         */
        private final RectF zin = new RectF(), zout = new RectF();
        private final Path clip = new Path();
        /**
         * Scratch matrix for the map and its background art.
         */
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scaler;

        SectionMap(Context c) {
            super(c);
            setClickable(true);
            // A pinch zooms about its focal point through zoomAt.
            scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    zoomAt(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        }

        /**
         * dp to pixels with this view's context.
         */
        private float px(float dp) { return SocialViews.px(getContext(), dp); }

        Bitmap map() {
            // The bitmap for the current game, fetched on every call; it may be null, and callers
            // skip drawing and hit-testing then.
            return SocialArt.res(getContext(), "sc_zmap_" + game);
        }

        /** Scale that fits the whole map inside the map area. */
        private float baseScale(Bitmap m) {
            // The scale at which the whole map fits inside the area. A 1000×800 area and a
            // 2000×2000 map give min(0.5, 0.4) = 0.4.
            return Math.min(in.width() / m.getWidth(), in.height() / m.getHeight());
        }

        /** Offsets for a scale that keep the map inside the area. */
        private float[] fitted(Bitmap m, float z, float ox, float oy) {
            // Returns {zoom, x, y}. An axis on which the scaled map fits is centred; otherwise the
            // offset is clamped between in.right - dw and in.left so no gap shows. With in.left 9,
            // in.right 1009 and dw 1600, x stays in [-591, 9], so 50 becomes 9.
            final float s = baseScale(m) * z;
            final float dw = m.getWidth() * s, dh = m.getHeight() * s;
            final float x = dw <= in.width() ? in.centerX() - dw / 2 : Math.min(in.left, Math.max(in.right - dw, ox));
            final float y = dh <= in.height() ? in.centerY() - dh / 2 : Math.min(in.top, Math.max(in.bottom - dh, oy));
            return new float[]{z, x, y};
        }

        /** Keeps the current view fully inside the map area. */
        private void clamp(Bitmap m) {
            // Writes the clamped offsets back; the zoom is left unchanged.
            final float[] v = fitted(m, zoom, ox, oy);
            ox = v[1];
            oy = v[2];
        }

        /** Scales the map about a viewport point, clamped to sane limits. */
        private void zoomAt(float factor, float fx, float fy) {
            // Ignored before the first fit because ox is NaN until then.
            final Bitmap m = map();
            if (m == null || Float.isNaN(ox)) return;
            if (anim != null) anim.cancel();
            // The new zoom stays within 1..MAX_ZOOM, and k is the real ratio after clamping.
            final float nz = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
            final float k = nz / zoom;
            // Keeps the map point under the focus still: new offset = focus - (focus - offset) ×
            // k. Zoom 1 to 1.5 about x = 500 with ox = 100 gives ox = 500 - 400 × 1.5 = -100.
            ox = fx - (fx - ox) * k;
            oy = fy - (fy - oy) * k;
            zoom = nz;
            clamp(m);
            invalidate();
        }

        /** Zoom and offsets that centre one section. */
        private float[] target(Bitmap m, String level) {
            // A missing section, or one from another game, gives the whole-map fit at zoom 1.
            final Sec s = find(level);
            if (s == null || !s.game.equals(game)) return fitted(m, 1f, 0f, 0f);
            final float base = baseScale(m);
            // Each side counts as at least 14% of the map, so a point or tiny section doesn't zoom
            // in without limit.
            float bw = Math.max(s.r.width(), 0.14f) * m.getWidth() * base;
            float bh = Math.max(s.r.height(), 0.14f) * m.getHeight() * base;
            // Zoom so the section fills about 62% of the area on its tighter axis, within
            // 1..MAX_ZOOM. A 160px-wide section at base scale in a 1000px area allows 620 / 160 =
            // 3.875 on that axis; the smaller of the two axes wins.
            final float z = Math.max(1f, Math.min(MAX_ZOOM, Math.min(in.width() * 0.62f / bw, in.height() * 0.62f / bh)));
            final float scale = base * z;
            // Offsets that put the section's centre at the area's centre, then clamped by
            // fitted().
            return fitted(m, z, in.centerX() - s.r.centerX() * m.getWidth() * scale,
                    in.centerY() - s.r.centerY() * m.getHeight() * scale);
        }

        void setGame(String g) {
            // Picking the current game again does nothing; otherwise the selection is cleared and
            // the view refits on its next draw.
            if (g.equals(game)) return;
            if (anim != null) anim.cancel();
            game = g;
            selected = null;
            zoom = 1f;
            ox = Float.NaN;
            invalidate();
        }

        void show(String level) {
            // Null-safe check: a repeat of the current selection does nothing.
            if (level == null ? selected == null : level.equals(selected)) return;
            selected = level;
            final Bitmap m = map();
            // Before layout, or with no map, just mark the position stale; onDraw then fits
            // straight to target(selected).
            if (m == null || Float.isNaN(ox) || in.width() <= 0) {
                ox = Float.NaN;   // re-fit later
                invalidate();
                return;
            }
            // The target is computed once, at the start, so a size change during the 420 ms flight
            // isn't followed.
            final float[] v = target(m, level);
            final float z0 = zoom, x0 = ox, y0 = oy;
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(420);
            anim.setInterpolator(new DecelerateInterpolator(1.6f));
            // Zoom and offsets are each interpolated linearly between start and target, paced by
            // the decelerating fraction.
            anim.addUpdateListener(a -> {
                final float t = (float) a.getAnimatedValue();
                zoom = z0 + (v[0] - z0) * t;
                ox = x0 + (v[1] - x0) * t;
                oy = y0 + (v[2] - y0) * t;
                invalidate();
            });
            anim.start();
        }

        @Override protected void onSizeChanged(int w, int h, int lw, int lh) {
            super.onSizeChanged(w, h, lw, lh);
            // A new size makes the old offsets wrong, so the next draw refits.
            ox = Float.NaN;       // re-fit later
        }

        private void screen(Sec s, Bitmap m, RectF out) {
            final float scale = baseScale(m) * zoom;
            // Section fractions times the map's scaled size plus the offset give screen
            // coordinates; a point comes out as a zero-size rectangle at its spot.
            out.set(ox + s.r.left * m.getWidth() * scale, oy + s.r.top * m.getHeight() * scale,
                    ox + s.r.right * m.getWidth() * scale, oy + s.r.bottom * m.getHeight() * scale);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // The scale detector sees every event first; while a pinch is in progress nothing else
            // runs.
            scaler.onTouchEvent(e);
            if (scaler.isInProgress()) {
                scaling = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            final Bitmap m = map();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any fly-to animation and starts a fresh gesture with both
                    // flags cleared.
                    if (anim != null) anim.cancel();
                    downX = e.getX();
                    downY = e.getY();
                    startOx = ox;
                    startOy = oy;
                    dragging = false;
                    scaling = false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float dx = e.getX() - downX, dy = e.getY() - downY;
                    // 8dp of slop separates a drag from a tap.
                    if (!dragging && Math.hypot(dx, dy) > px(8)) dragging = true;
                    if (dragging && m != null && !scaling) {
                        // The offset follows the finger from where it was at the down event and is
                        // clamped, so the map can't be dragged out of the area.
                        ox = startOx + dx;
                        oy = startOy + dy;
                        clamp(m);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // After a drag or pinch the lift is not a tap; nothing is reported without a
                    // listener or map either.
                    if (dragging || scaling || listener == null || m == null) return true;
                    final float x = e.getX(), y = e.getY();
                    // Tap order: game switch, zoom buttons, then sections.
                    for (int i = 0; i < GAMES.length; i++)
                        if (seg[i].contains(x, y)) { listener.onGame(GAMES[i]); return true; }
                    // The buttons zoom by 1.5 either way about the area's centre.
                    if (zin.contains(x, y)) { zoomAt(1.5f, in.centerX(), in.centerY()); return true; }
                    if (zout.contains(x, y)) { zoomAt(1f / 1.5f, in.centerX(), in.centerY()); return true; }
                    String hit = null;
                    for (final Sec s : SECS) {
                        if (!s.game.equals(game)) continue;
                        screen(s, m, sr);
                        // Points react within 22dp of their spot and areas by containment. A point
                        // overrides any area, and among areas the first one in SECS wins.
                        final boolean inside = s.point ? Math.hypot(x - sr.left, y - sr.top) < px(22)
                                : sr.contains(x, y);
                        if (inside && (s.point || hit == null)) hit = s.level;
                    }
                    // A tap on nothing only reports null when something was selected, so it clears
                    // the selection once and is otherwise ignored.
                    if (hit != null || selected != null) listener.onSelect(hit);
                    return true;
            }
            return true;
        }
        @Override protected void onDraw(Canvas canvas) {
            p.setShader(null); p.setColorFilter(null); p.setMaskFilter(null);
            // A 9dp inset for the frame, the same as in ZoneMap.
            float w = getWidth(), h = getHeight(), pad = px(9); in.set(pad, pad, w - pad, h - pad);
            Bitmap bitmap = map(); canvas.save(); clip.reset(); clip.addRoundRect(in, px(3), px(3), Path.Direction.CW);
            canvas.clipPath(clip); p.setColor(0xff0e110d); canvas.drawRect(in, p);
            if (bitmap != null) {
                // A stale position is fitted to the current selection here, with no animation.
                if (Float.isNaN(ox)) { float[] t = target(bitmap, selected); zoom = t[0]; ox = t[1]; oy = t[2]; }
                float scale = baseScale(bitmap) * zoom, bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
                Bitmap mapBg = SocialArt.res(getContext(),"sc_zmap_" + game + "_bg");
                // When the scaled map leaves margins (with a 1px tolerance), the game's background
                // art covers the area, is darkened, and a black shadowed slab is drawn under the
                // map.
                if (mapBg != null && (bw < in.width()-1 || bh < in.height()-1)) {
                    float mbScale = Math.max(in.width()/mapBg.getWidth(), in.height()/mapBg.getHeight());
                    matrix.setScale(mbScale, mbScale);
                    matrix.postTranslate(in.centerX()-mapBg.getWidth()*mbScale/2, in.centerY()-mapBg.getHeight()*mbScale/2);
                    p.setColor(0xffffffff); canvas.drawBitmap(mapBg, matrix, p);
                    p.setColor(0xB8070806); canvas.drawRect(in, p);
                    r.set(ox, oy, ox+bw, oy+bh); p.setShadowLayer(px(14),0,0,0xff000000); p.setColor(0xff000000); canvas.drawRect(r, p); p.clearShadowLayer();
                }
                matrix.setScale(scale, scale); matrix.postTranslate(ox, oy);
                p.setColor(0xffffffff); canvas.drawBitmap(bitmap, matrix, p);
                // The whole map is dimmed, then each area section's part is redrawn through a clip
                // so it shows at full brightness.
                p.setColor(0x9E05070A); canvas.drawRect(in, p);
                for (Sec s : SECS) if (s.game.equals(game) && !s.point) { screen(s, bitmap, sr); canvas.save(); canvas.clipRect(sr); p.setColor(0xffffffff); canvas.drawBitmap(bitmap, matrix, p); canvas.restore(); }
                // Selected section drawn last so it sits above its neighbours.
                for (Sec s : SECS) if (s.game.equals(game) && !s.level.equals(selected)) drawSection(canvas, s, bitmap);
                Sec active = find(selected); if (active != null && active.game.equals(game)) drawSection(canvas, active, bitmap);
                // Outline the map's edge when it doesn't fill the area.
                if (bw < in.width()-1 || bh < in.height()-1) {
                    r.set(ox, oy, ox+bw, oy+bh); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1)); p.setColor(0x66AE3CE8); canvas.drawRect(r, p); p.setStyle(Paint.Style.FILL);
                }
                drawCompass(canvas);
            }
            // Scanlines over the map, under the controls.
            p.setColor(0x1a000000); for(float y=in.top; y<in.bottom; y+=px(3)) canvas.drawRect(in.left, y, in.right, y+px(1), p);
            drawGameSwitch(canvas); drawZoom(canvas);
            // The hint appears only with nothing selected and the map near its fit zoom.
            if (selected == null && zoom < 1.05f) {
                tp.setTypeface(SocialArt.COND); tp.setTextSize(px(10)); tp.setLetterSpacing(.08f); float tipW = tp.measureText(Lang.t("Коснитесь локации")) + px(16);
                r.set(in.left+px(8), in.bottom-px(28), in.left+px(8)+tipW, in.bottom-px(8));
                p.setColor(0xD0060706); canvas.drawRoundRect(r, px(3), px(3), p); tp.setColor(0xffc2bac7); canvas.drawText(Lang.t("Коснитесь локации"), r.left+px(8), r.centerY() - (tp.descent()+tp.ascent())/2f, tp); tp.setLetterSpacing(0);
            }
            // Ends the clip, draws the frame over the whole view, and keeps redrawing every 50 ms
            // while shown for the pulsing glows.
            canvas.restore(); r.set(0,0,w,h); p.setColor(0xffffffff); SocialArt.nine(canvas, SocialArt.bmp(getContext(), SocialArt.WINDOW[0]), SocialArt.WINDOW, r, px(.2f), p); if (isShown()) postInvalidateDelayed(50L);
        }
        private void drawSection(Canvas canvas, Sec info, Bitmap bitmap) {
            // Shared values: number of players at this section, its owner, the owner's color or
            // amber, whether it is selected, and the shared phase for the avatar glow.
            screen(info, bitmap, sr); List<JSONObject> list = people.get(info.level); int count = list == null ? 0 : list.size(); Object[] owner = owners.get(info.level); int color = owner == null ? SocialArt.AMBER : (Integer)owner[0]; boolean active = info.level.equals(selected); float t = phase();
            if (info.point) {
                // A point: dark disc with the player count, ringed green when occupied or in the
                // section color otherwise, thicker when selected, with its name to the right.
                float cx = sr.left, cy = sr.top, radius = px(active?11:9); p.setStyle(Paint.Style.FILL); p.setColor(0xE60B0C0A); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(active?2.5f:1.6f)); p.setColor(count > 0 ? SocialArt.GREEN : color); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.FILL); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); tp.setTextAlign(Paint.Align.CENTER); tp.setColor(SocialArt.CREAM); canvas.drawText(String.valueOf(count), cx, cy - (tp.descent()+tp.ascent())/2f, tp); tp.setTextAlign(Paint.Align.LEFT);
                tp.setShadowLayer(px(4),0,0,0xff000000); tp.setTextSize(px(9.5f)); tp.setLetterSpacing(.12f); tp.setColor(0xF0E3D3EC); canvas.drawText(Lang.t(nameOf(info.level).toUpperCase(RU)), cx+radius+px(4), cy+px(3), tp); tp.clearShadowLayer(); tp.setLetterSpacing(0); return;
            }
            // Fill alpha: 56 when selected, 34 when owned, 12 otherwise, over the section color.
            p.setStyle(Paint.Style.FILL); p.setColor((active ? 56 : owner != null ? 34 : 12) << 24 | (color & 0xffffff)); canvas.drawRoundRect(sr, px(4), px(4), p);
            // A selected section gets a glowing full-color border; others get a thinner border at
            // alpha 0xD0 when owned or 0x80 when not.
            p.setStyle(Paint.Style.STROKE); if (active) { p.setStrokeWidth(px(2.6f)); p.setColor(color); p.setShadowLayer(px(10),0,0,color); canvas.drawRoundRect(sr,px(4),px(4),p); p.clearShadowLayer(); } else { p.setStrokeWidth(px(owner!=null?1.8f:1.2f)); p.setColor((owner!=null?0xD0<<24:0x80<<24) | (color & 0xffffff)); canvas.drawRoundRect(sr,px(4),px(4),p); }
            // Selected sections get cream corner brackets at top-left and bottom-right.
            if (active) { float len = px(10); p.setStrokeWidth(px(3)); p.setColor(SocialArt.CREAM); canvas.drawLine(sr.left,sr.top,sr.left+len,sr.top,p); canvas.drawLine(sr.left,sr.top,sr.left,sr.top+len,p); canvas.drawLine(sr.right,sr.bottom,sr.right-len,sr.bottom,p); canvas.drawLine(sr.right,sr.bottom,sr.right,sr.bottom-len,p); }
            p.setStyle(Paint.Style.FILL); String label = nameOf(info.level).toUpperCase(RU); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9)); tp.setLetterSpacing(.14f);
            // compact when the box is under 66×60dp or the label plus 22dp won't fit its width;
            // tiny when under 90×80dp. A compact section goes to drawTiny and stops here.
            boolean compact = sr.width() < px(66) || sr.height() < px(60) || tp.measureText(label)+px(22) > sr.width(), tiny = sr.width() < px(90) || sr.height() < px(80);
            if (compact) { drawTiny(canvas, info, label, count, owner, color); return; }
            // The badge is as wide as its wider line plus 14dp, capped at the box width minus 8dp;
            // tiny sections use smaller text and a shorter badge.
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(tiny?9:10.5f)); tp.setLetterSpacing(.14f); float nameW = tp.measureText(label); String live = count > 0 ? count + " в игре" : "тихо"; tp.setTextSize(px(tiny?8:9)); float liveW = tp.measureText("● " + live); float badgeW = Math.min(sr.width()-px(8), Math.max(nameW, liveW)+px(14)), badgeH = px(tiny?26:31);
            // Badges no wider than 30dp are skipped; otherwise a dark plate with a colored bar on
            // the left, the name, and a green player count or a grey "тихо".
            if (badgeW > px(30)) { r.set(sr.left+px(4), sr.top+px(4), sr.left+px(4)+badgeW, sr.top+px(4)+badgeH); p.setColor(0xD9080907); canvas.drawRoundRect(r,px(3),px(3),p); p.setColor(color); canvas.drawRect(r.left, r.top+px(3), r.left+px(2.2f), r.bottom-px(3), p); tp.setTextSize(px(tiny?9:10.5f)); tp.setLetterSpacing(.14f); tp.setColor(0xffe5d3ef); canvas.drawText(TextUtils.ellipsize(Lang.t(label),tp,badgeW-px(12),TextUtils.TruncateAt.END).toString(), r.left+px(7), r.top+px(tiny?11:13), tp); tp.setTextSize(px(tiny?8:9)); tp.setLetterSpacing(.06f); tp.setColor(count > 0 ? SocialArt.GREEN : 0xff8f8a76); canvas.drawText(Lang.t("● "+live), r.left+px(7), r.bottom-px(tiny?5:7), tp); } tp.setLetterSpacing(0);
            if (owner != null) {
                // The owner's flag sits in the top-right corner of the box, with its tag in
                // brackets below it.
                Bitmap flag = SocialArt.res(getContext(), "sc_flag"); float size = px(tiny?20:26); r.set(sr.right-size-px(2), sr.top+px(2), sr.right-px(2), sr.top+px(2)+size); if (flag != null) { p.setShadowLayer(px(4),0,0,0xcc000000); SocialArt.tinted(canvas,flag,r,color,p); p.clearShadowLayer(); }
                tp.setTypeface(SocialArt.COND); tp.setTextSize(px(8.5f)); tp.setTextAlign(Paint.Align.CENTER); tp.setShadowLayer(px(3),0,0,0xff000000); tp.setColor(color); canvas.drawText(Lang.t("["+owner[1]+"]"), r.centerX(), r.bottom+px(8), tp); tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT);
            }
            if (count > 0) {
                // Up to three avatars overlap at 62% steps, centred near the bottom; three 26dp
                // avatars span 26 + 2 × 16.12 = 58.24dp. If they would come within 36dp of the
                // top, which the badge uses, they move near the centre instead.
                int visible = Math.min(3,count); float avatar = px(tiny?20:26), overlap = avatar*.62f, groupWidth = avatar + (visible-1)*overlap; float avatarX = sr.centerX()-groupWidth/2f, avatarY = sr.bottom-avatar-px(6); if(avatarY < sr.top+px(36) && !tiny) avatarY = sr.centerY()-avatar/2f+px(8);
                // Drawn from last to first so the first player ends up on top; the glow's alpha
                // runs from 220 down to 120 over the phase.
                for (int i=visible-1;i>=0;i--) { JSONObject lead = list.get(i); r.set(avatarX+i*overlap, avatarY, avatarX+i*overlap+avatar, avatarY+avatar); p.setColor(SocialArt.GREEN); p.setShadowLayer(px(5),0,0,(int)((1f-t)*100+120)<<24 | 0x6bdc6b); canvas.drawCircle(r.centerX(),r.centerY(),avatar/2f+px(1.6f),p); p.clearShadowLayer(); p.setColor(0xffffffff); drawCircleBitmap(canvas,SocialArt.avatar(getContext(),lead.optInt("portrait",1)),r,p); }
                // A "+N" pill at the group's top-right counts players beyond the three shown.
                if (count > visible) { String more = "+"+(count-visible); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); float width = tp.measureText(more)+px(8), height=px(15), left=avatarX+groupWidth-px(4), top=avatarY-px(4); r.set(left,top,left+width,top+height); p.setColor(0xff0d0f0c); canvas.drawRoundRect(r,height/2,height/2,p); tp.setColor(SocialArt.CREAM); canvas.drawText(Lang.t(more),r.left+px(4),r.centerY()-(tp.descent()+tp.ascent())/2f,tp); }
            }
        }
        private void drawTiny(Canvas canvas, Sec info, String label, int count, Object[] owner, int color) {
            // The label splits at its first space when too wide, "ТЁМНАЯ ДОЛИНА" into "ТЁМНАЯ" and
            // "ДОЛИНА", then shrinks to fit, never under 6.5dp: a widest line of 50dp in a 40dp
            // slot gives 8.5 × 40 / 50 = 6.8dp. The start y centres the lines plus any count line
            // in the box.
            tp.setTypeface(SocialArt.COND); tp.setLetterSpacing(.08f); tp.setTextSize(px(8.5f)); float wrapWidth=sr.width()-px(4); String[] lines = tp.measureText(label)<=wrapWidth || label.indexOf(' ')<0 ? new String[]{label} : new String[]{label.substring(0,label.indexOf(' ')), label.substring(label.indexOf(' ')+1)}; float max=0; for(String s:lines) max=Math.max(max,tp.measureText(s)); if(max>wrapWidth) tp.setTextSize(Math.max(px(6.5f),px(8.5f)*wrapWidth/max)); float lineH=tp.getTextSize()*1.1f, groupH=lines.length*lineH + (count>0?px(10):0), y=sr.centerY()-groupH/2f-tp.ascent()*.85f;
            // Lines are centred horizontally; a green count follows when there are players.
            tp.setTextAlign(Paint.Align.CENTER); tp.setShadowLayer(px(3),0,0,0xff000000); tp.setColor(0xffe9d7f3); for(String line:lines) { canvas.drawText(Lang.t(line),sr.centerX(),y,tp); y+=lineH; } if(count>0) { tp.setTextSize(px(8.5f)); tp.setColor(SocialArt.GREEN); canvas.drawText(Lang.t("● "+count),sr.centerX(),y+px(2),tp); }
            tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT); tp.setLetterSpacing(0);
            if(owner != null) {
                // A 16dp flag straddles the top-right corner: 70% of it inside the box
                // horizontally and 75% above the top edge.
                Bitmap flag=SocialArt.res(getContext(),"sc_flag"); float size=px(16); r.set(sr.right-size*.70f,sr.top-size*.75f,sr.right+size*.30f,sr.top+size*.25f); if(flag!=null){p.setShadowLayer(px(3),0,0,0xcc000000);SocialArt.tinted(canvas,flag,r,color,p);p.clearShadowLayer();}
            }
        }
        private void drawCompass(Canvas canvas) {
            // A 13dp-radius dial 10dp in from the top-right corner.
            float radius=px(13), cx=in.right-radius-px(10), cy=in.top+radius+px(10); p.setColor(0xE6060706); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1)); p.setColor(0x88AE3CE8); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.FILL);
            // The needle is turned 90° for every map except "cop", matching the turn the Sec
            // constructor applies to those sections.
            canvas.save(); if(!"cop".equals(game)) canvas.rotate(90f, cx, cy); clip.reset(); clip.moveTo(cx, cy-radius+px(3)); clip.lineTo(cx+px(4), cy); clip.lineTo(cx-px(4), cy); clip.close(); p.setColor(0xffe0533c); canvas.drawPath(clip,p); clip.reset(); clip.moveTo(cx, cy+radius-px(3)); clip.lineTo(cx+px(4), cy); clip.lineTo(cx-px(4), cy); clip.close(); p.setColor(0xffb8b0a0); canvas.drawPath(clip,p); canvas.restore();
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9)); tp.setTextAlign(Paint.Align.CENTER); tp.setColor(SocialArt.CREAM); tp.setShadowLayer(px(3),0,0,0xff000000); canvas.drawText(Lang.t("СЕВЕР"), cx, cy+radius+px(10), tp); tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT);
        }

        /** Переключатель игр наверху — «ЗОВ · 012 ⇄ …⇄ …»: каждая со своим количеством, выбранная подсвечена. */
        private void drawGameSwitch(Canvas c) {
            // Each game's label carries its player count.
            String[] labels = {"ЗОВ · " + countCop, "ТЕНЬ · " + countSoc,
                    "НЕБО · " + countCs, "АНОМАЛИЯ · " + countAn};
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); tp.setLetterSpacing(0.12f);
            float x = in.left + px(8.0f), y = in.top + px(8.0f), h = px(24.0f), wTot = 0;
            float[] ws = new float[4];
            // Segment widths are text plus 20dp, and the dark plate spans their total.
            for (int i = 0; i < 4; i++) { ws[i] = tp.measureText(labels[i]) + px(20.0f); wTot += ws[i]; }
            r.set(x, y, x + wTot, y + h);
            p.setColor(0xe6060706); c.drawRoundRect(r, px(3.0f), px(3.0f), p);
            for (int i = 0; i < GAMES.length; i++) {
                float w = ws[i]; boolean on = GAMES[i].equals(game);
                // Hit boxes reach 6dp above and below the plate.
                seg[i].set(x, y - px(6.0f), x + w, y + h + px(6.0f));
                if (on) {
                    r.set(x, y, x + w, y + h);
                    p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                            0xffba51ef, 0xff9f22c2, Shader.TileMode.CLAMP));
                    c.drawRoundRect(r, px(3.0f), px(3.0f), p); p.setShader(null);
                }
                tp.setColor(on ? SocialArt.INK : 0xffa6a28e);
                c.drawText(Lang.t(labels[i]), x + px(10.0f), y + h / 2.0f - (tp.descent() + tp.ascent()) / 2.0f, tp);
                x += w;
            }
            // Outline around the whole switch, drawn over the segments.
            r.set(in.left + px(8.0f), y, in.left + px(8.0f) + wTot, y + h);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1.0f)); p.setColor(0x66ae3ce8);
            c.drawRoundRect(r, px(3.0f), px(3.0f), p); p.setStyle(Paint.Style.FILL);
            tp.setLetterSpacing(0);
        }

        /** Кнопки зума карты в углу: + и − друг под другом, в тёмных квадратах. */
        private void drawZoom(Canvas c) {
            float s = px(30.0f);
            // Two 30dp buttons one above the other with a 6dp gap, the lower one ending 8dp above
            // the area's bottom and 8dp in from its right.
            float x = in.right - s - px(8.0f), y = in.bottom - s * 2 - px(14.0f);
            zin.set(x, y, x + s, y + s);
            zout.set(x, y + s + px(6.0f), x + s, y + s * 2 + px(6.0f));
            for (int i = 0; i < 2; i++) {
                RectF box = i == 0 ? zin : zout;
                p.setColor(0xe6060706); c.drawRoundRect(box, px(4.0f), px(4.0f), p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1.0f)); p.setColor(0x88ae3ce8);
                c.drawRoundRect(box, px(4.0f), px(4.0f), p);
                p.setStrokeWidth(px(2.2f)); p.setColor(SocialArt.CREAM);
                c.drawLine(box.centerX() - px(6.0f), box.centerY(), box.centerX() + px(6.0f), box.centerY(), p);
                if (i == 0) {
                    c.drawLine(box.centerX(), box.centerY() - px(6.0f), box.centerX(), box.centerY() + px(6.0f), p);
                }
                p.setStyle(Paint.Style.FILL);
            }
        }
    }

    /** Seal — печать: картинка, крупное значение и подпись под ним. */
    static final class Seal extends View {
        /**
         * Fixed at construction; value is drawn large and label smaller and upper-cased below it.
         */
        final String value, label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        Seal(Context context, String value, String label) {
            super(context);
            this.value = value;
            this.label = label;
        }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(0xffffffff); paint.setShader(null); paint.setColorFilter(null); paint.setMaskFilter(null);
            // The seal art fills the largest centred square; text sizes are fractions of that
            // square's side.
            float width = getWidth(), height = getHeight(), size = Math.min(width, height);
            rect.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f);
            SocialArt.fit(canvas, SocialArt.bmp(getContext(), R.drawable.sc_ui_seal), rect, paint);
            textPaint.setTypeface(SocialArt.COND); textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(size * .27f); textPaint.setColor(SocialArt.AMBER_HI);
            textPaint.setShadowLayer(size * .10f, 0, 0, 0xaaae3ce8);
            // The value baseline is 4% of the side below centre at 27% size; the label is 20%
            // below centre at 11.5% size.
            canvas.drawText(Lang.t(value), width / 2f, height / 2f + size * .04f, textPaint);
            textPaint.clearShadowLayer(); textPaint.setTextSize(size * .115f); textPaint.setLetterSpacing(.12f);
            textPaint.setColor(0xffcdbbd7); textPaint.setShadowLayer(2, 0, 1, 0xff000000);
            canvas.drawText(Lang.t(label.toUpperCase(RU)), width / 2f, height / 2f + size * .20f, textPaint);
            textPaint.clearShadowLayer(); textPaint.setLetterSpacing(0);
        }
    }

    /** Scroll — скролл с постоянным видимым бегунком справа и пульсирующей стрелкой вниз. */
    static final class Scroll extends ScrollView {
        /**
         * Paint and arrow path reused by dispatchDraw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path arrow = new Path();
        /**
         * Time of the last scroll; the arrow pulses for three seconds after it.
         */
        private long t0 = SystemClock.uptimeMillis();
        /**
         * A ScrollView normally skips drawing itself; this lets it draw the bar and arrow.
         */
        Scroll(Context context) { super(context); setWillNotDraw(false); }
        @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Every scroll restarts the pulse so the arrow draws attention again.
            super.onScrollChanged(l, t, oldl, oldt); t0 = SystemClock.uptimeMillis();
        }
        @Override protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children so the bar and arrow sit on top. The canvas is in content
            // coordinates, so everything adds the scroll offset y.
            super.dispatchDraw(canvas);
            View child = getChildCount() > 0 ? getChildAt(0) : null; if (child == null) return;
            // No bar if the content fits or overflows by 2px or less.
            int h = getHeight(), total = child.getHeight(); if (total <= h + 2) return;
            Context context = getContext(); int y = getScrollY();
            float pad = px(context, 6.0f), track = h - pad * 2.0f;
            // The thumb takes the visible share of the track, at least 24dp. With h = 800, total =
            // 2000 and a 776px track: max(48, 310.4) = 310.4px at 2× density.
            float thumb = Math.max(px(context, 24.0f), h * track / total);
            // The thumb's top runs from pad to pad + track - thumb as y goes from 0 to total - h;
            // at y = 600 of 1200 that is 12 + 600 + 232.8.
            float top = pad + y + (track - thumb) * y / (total - h);
            float xRail = getWidth() - px(context, 3.0f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x26ae3ce8);
            rect.set(xRail - px(context, 1.5f), pad + y, xRail + px(context, 1.5f), pad + y + track);
            canvas.drawRoundRect(rect, px(context, 2.0f), px(context, 2.0f), paint);
            paint.setColor(0xd9ae3ce8);
            rect.set(xRail - px(context, 1.5f), top, xRail + px(context, 1.5f), top + thumb);
            canvas.drawRoundRect(rect, px(context, 2.0f), px(context, 2.0f), paint);

            // The fade and arrow only show while more content lies below.
            if (canScrollVertically(1)) {
                long elapsed = SystemClock.uptimeMillis() - t0;
                // The arrow bobs by up to 4dp for three seconds after the last scroll, then rests.
                float pulse = elapsed < 3000 ? (float) (0.5 + 0.5 * Math.sin(elapsed / 220.0)) : 0f;
                float x = getWidth() / 2f, bottom = y + h - px(context, 7.0f) - pulse * px(context, 4.0f);
                float size = px(context, 10.0f);
                // A dark fade over the last 34dp of the visible area sits behind the arrow.
                paint.setShader(new LinearGradient(0, y + h - px(context, 34.0f), 0, y + h, 0,
                        0xb0000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, y + h - px(context, 34.0f), getWidth(), y + h, paint); paint.setShader(null);
                arrow.reset(); arrow.moveTo(x - size, bottom - size * .55f); arrow.lineTo(x, bottom);
                arrow.lineTo(x + size, bottom - size * .55f);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(context, 2.5f));
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(0xe6ae3ce8); canvas.drawPath(arrow, paint); paint.setStyle(Paint.Style.FILL);
                // Keeps redrawing only while the pulse runs.
                if (elapsed < 3000) postInvalidateDelayed(50);
            }
        }
    }

    /** Scene — картинка сцены в скруглённой рамке с затемняющими градиентами. */
    static final class Scene extends View {
        /**
         * May be null; then only the dark fill, gradients and border draw.
         */
        final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private final Path clip = new Path();
        /**
         * Looks up the image by "sc_" plus the given name.
         */
        Scene(Context context, String image) { super(context); bitmap = SocialArt.res(context, "sc_" + image); }
        @Override protected void onDraw(Canvas canvas) {
            Context context = getContext(); float width = getWidth(), height = getHeight(); rect.set(0, 0, width, height);
            clip.reset(); clip.addRoundRect(rect, px(context, 6.0f), px(context, 6.0f), Path.Direction.CW);
            canvas.save(); canvas.clipPath(clip); paint.setShader(null); paint.setColor(0xff15130f);
            canvas.drawRect(rect, paint);
            // The image covers the frame through SocialArt.cover, with 0.50 and 0.45 passed as its
            // focus.
            if (bitmap != null) { paint.setColor(0xffffffff); SocialArt.cover(canvas, bitmap, rect, .50f, 0.45f, paint); }
            // Darkens from 20% down towards the bottom, then from the left edge over three
            // quarters of the width, so overlaid text stays readable.
            paint.setShader(new LinearGradient(0, height * .20f, 0, height, 0, 0xf2080706, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            paint.setShader(new LinearGradient(0, 0, width * .75f, 0, 0xa6080706, 0x00080706, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint); paint.setShader(null); canvas.restore();
            // The border is drawn after the clip is restored so it isn't cut in half.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(context, 1.0f));
            paint.setColor(0x40ae3ce8); canvas.drawRoundRect(rect, px(context, 6.0f), px(context, 6.0f), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Podium — тройка лучших: в центре 1-е место, по бокам 2-е и 3-е. */
    static final class Podium extends View {
        /**
         * Receives the tapped rank index: 0 first, 1 second, 2 third.
         */
        interface Tap { void on(int rank); }
        Tap tap; boolean clans;
        /**
         * Index 0 is first place, drawn in the centre; 1 goes left and 2 right. Null slots are
         * skipped when drawing and tapping.
         */
        final JSONObject[] top = new JSONObject[3];
        /**
         * The text under each name, drawn empty when null.
         */
        final String[] values = new String[3];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Per-rank tap areas set in onDraw.
         */
        private final RectF[] hits = {new RectF(), new RectF(), new RectF()};
        private final Path path = new Path();
        Podium(Context context) { super(context); setClickable(true); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && tap != null) {
                // Each filled rank whose area contains the lift is reported.
                for (int i = 0; i < 3; i++) if (top[i] != null && hits[i].contains(event.getX(), event.getY())) tap.on(i);
            }
            super.onTouchEvent(event); return true;
        }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(0xffffffff); paint.setShader(null); paint.setColorFilter(null); paint.setMaskFilter(null);
            Context context = getContext(); float width = getWidth(), height = getHeight();
            Bitmap bitmap = SocialArt.res(context, "sc_podium");
            // The podium art is at most 80% of the width and 1.75× the height: 400×200 gives
            // min(320, 350) = 320. Its height follows the art's aspect ratio, or half the view if
            // the art is missing.
            float size = Math.min(width * .80f, height * 1.75f);
            float podiumHeight = bitmap == null ? height * .50f : size * bitmap.getHeight() / bitmap.getWidth();
            rect.set((width - size) / 2f, height - podiumHeight, (width + size) / 2f, height);
            paint.setColor(0xffffffff); if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, paint);

            // Per rank: the avatar's centre x and the step's top y as fractions of the podium art.
            float[] centerX = {.500f, .175f, .825f}, topY = {.030f, .200f, .340f};
            // Per rank: the name box on the art as {left, top, right, bottom} fractions.
            float[][] label = {{.375f,.190f,.625f,.550f},{.060f,.395f,.285f,.705f},{.715f,.540f,.940f,.790f}};
            // Edge colors per rank, used for the glow, the avatar ring and the number badge.
            int[] edge = {SocialArt.AMBER_HI, 0xffd8dce0, 0xffd08a50};
            float phase = phase();
            for (int i = 0; i < 3; i++) {
                if (top[i] == null) continue;
                // The avatar box is the smaller of the step's height above the view top and 20% of
                // the podium width, so it fits above the step; the centre avatar takes 86% of it
                // and the sides 74%.
                float x = rect.left + size * centerX[i], y = rect.top + podiumHeight * topY[i];
                // аватар должен поместиться над ступенью
                float box = Math.min(y, size * .20f), plate = box * (i == 0 ? .86f : .74f);
                float cx = x, cy = y - plate / 2f - px(context, 3.0f);
                float radius = plate / 2f;
                // The tap area is 30% of the podium wide, from the avatar's top to the podium's
                // bottom.
                hits[i].set(x - size * .15f, cy - radius, x + size * .15f, rect.bottom);
                // Each rank breathes a third of a cycle apart (0.3 of the phase), with the glow's
                // alpha between 64 and 112.
                float breath = (float) (0.5 + 0.5 * Math.sin((phase + i * .3f) * Math.PI * 2));
                paint.setShader(new RadialGradient(cx, cy, plate * 1.15f,
                        ((int)(64 + 48 * breath) << 24) | (edge[i] & 0xffffff), 0, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, plate * 1.15f, paint); paint.setShader(null);
                RectF r = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                // Clans show their hex emblem instead of a portrait, through the shared static
                // Hex.draw.
                if (clans) Hex.draw(canvas, context, r.left - plate * .05f, r.top - plate * .10f,
                        r.width() * 1.10f, r.height() * 1.20f, top[i].optInt("emblem"), top[i].optInt("color"),
                        paint, new RectF(), path);
                else {
                    paint.setShader(new SweepGradient(cx, cy, new int[]{edge[i], 0xffffffff, edge[i], 0xff301238, edge[i]}, null));
                    canvas.drawCircle(cx, cy, radius + px(context, 3.5f), paint); paint.setShader(null);
                    paint.setColor(0xffffffff); drawCircleBitmap(canvas, SocialArt.avatar(context, top[i].optInt("portrait", 1)), r, paint);
                }
                // A rank number badge at the avatar's lower right.
                float badgeR = plate * .17f, badgeX = cx + radius * .72f, badgeY = cy + radius * .72f;
                paint.setColor(0xff0c0b08); canvas.drawCircle(badgeX, badgeY, badgeR + px(context, 2.0f), paint);
                paint.setColor(edge[i]); canvas.drawCircle(badgeX, badgeY, badgeR, paint);
                textPaint.setTypeface(SocialArt.COND); textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(badgeR * 1.3f); textPaint.setColor(SocialArt.INK);
                canvas.drawText(String.valueOf(i + 1), badgeX, badgeY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);

                RectF labelBox = new RectF(rect.left + size * label[i][0], rect.top + podiumHeight * label[i][1],
                        rect.left + size * label[i][2], rect.top + podiumHeight * label[i][3]);
                String name = clans ? "[" + top[i].optString("tag") + "] " + top[i].optString("name")
                        : top[i].optString("nick");
                // The name size is capped by the box height; a white copy 1.2px lower gives an
                // embossed edge under the dark text.
                textPaint.setTextSize(Math.min(px(context, i == 0 ? 15.0f : 13.0f), labelBox.height() * .32f));
                textPaint.setLetterSpacing(.04f);
                name = TextUtils.ellipsize(Lang.t(name), textPaint, labelBox.width() * .84f, TextUtils.TruncateAt.END).toString();
                float nameY = labelBox.centerY() - px(context, 2.0f);
                textPaint.setColor(0x80ffffff); canvas.drawText(name, labelBox.centerX(), nameY + 1.2f, textPaint);
                textPaint.setColor(0xff18081e); canvas.drawText(name, labelBox.centerX(), nameY, textPaint);
                textPaint.setLetterSpacing(0);
                textPaint.setTextSize(Math.min(px(context, 11.5f), labelBox.height() * .24f));
                textPaint.setColor(0xcc18081e); canvas.drawText(Lang.t(values[i] == null ? "" : values[i]),
                    labelBox.centerX(), nameY + textPaint.getTextSize() * 1.25f, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            // Redraws every 60 ms while shown for the breathing glow.
            if (isShown()) postInvalidateDelayed(60);
        }
    }

    /* Кастомные вьюхи соцраздела: кнопки, точки дней, ПДА, медали, полосы влияния, хексы. */

    /** Кнопка-пластина: стальная или янтарная, текст по центру заглавными. */
    static final class Plate extends View {
        static final int[] STEEL_SPEC = {R.drawable.plate, 180, 70, 180, 70};
        static final int[] AMBER_SPEC = {R.drawable.plate_amber, 240, 70, 240, 70};
        /**
         * Set through setText so the view redraws.
         */
        String text;
        /**
         * busy replaces the text with an ellipsis.
         */
        final boolean amber; boolean busy;
        /** Флаг нажатия (0 или 1): включает оверлей поверх пластины. */
        private float press;
        /** Размер текста, dp. */
        float textDp = 15;
        /**
         * Reused for every draw of the plate.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        /**
         * Clickable so setPressed fires on touch.
         */
        Plate(Context c, String text, boolean amber) {
            super(c); this.text = text; this.amber = amber;
            setClickable(true);
        }

        /**
         * Changes the text and redraws.
         */
        void setText(String t) { text = t; invalidate(); }

        @Override public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Pressing shrinks the plate to 96% in 60 ms, and release returns it over 180 ms;
            // press switches the overlay on or off at once.
            animate().scaleX(pressed ? 0.96f : 1f).scaleY(pressed ? 0.96f : 1f)
                .setDuration(pressed ? 60 : 180).start();
            press = pressed ? 1f : 0f;               // оверлей нажатия
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            float w = getWidth(), h = getHeight();
            // Stroke width at least one pixel, and the body is inset by it so the outline isn't
            // clipped.
            float sw = Math.max(1f, px(getContext(), 1));
            r.set(sw, sw, w - sw, h - sw);
            float cr = px(getContext(), 6);
            // The amber plate gets a brighter gradient when enabled and a dull one when disabled,
            // plus a top highlight and a dark outline.
            if (amber) {
                p.setShader(new LinearGradient(0, 0, 0, h, isEnabled() ? 0xFFD68AFB : 0xFF7A558A,
                    isEnabled() ? 0xFF8A2AC0 : 0xFF5A386A, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, cr, cr, p);
                /* светлая кромка сверху — «выпуклость» */
                p.setShader(new LinearGradient(0, 0, 0, h * 0.5f, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                // The highlight reuses the body's rounded rectangle, fading out by half height.
                c.drawRoundRect(r, cr, cr, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sw); p.setColor(0xFF551478);
                c.drawRoundRect(r, cr, cr, p);
            } else {
                p.setShader(new LinearGradient(0, 0, 0, h, 0xFF23221E, 0xFF141311, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, cr, cr, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sw); p.setColor(0x66E8DCC0);
                c.drawRoundRect(r, cr, cr, p);
            }
            p.setStyle(Paint.Style.FILL);
            /* Оверлей нажатия: затемнение на янтарной, высветление на стальной. */
            if (press > 0f) {
                // The overlay darkens the amber plate and lightens the steel one.
                p.setColor(amber ? 0x26000000 : 0x18FFFFFF);
                c.drawRoundRect(r, cr, cr, p);
            }
            // Full opacity again before the text is drawn.
            p.setAlpha(255);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), textDp));
            tp.setLetterSpacing(0.2f); tp.setTextAlign(Paint.Align.CENTER);
            // The text is passed through Lang.t and then upper-cased.
            String label = busy ? "…" : Lang.t(text).toUpperCase(RU);
            /* Ручной автоподгон: длинная надпись ужимается по ширине,
             * чтобы не вылезать за обводку. */
            float maxW = w - px(getContext(), 20);
            // Shrinks the text size by the overflow ratio: 250px of text in a 200px limit at 15dp
            // gives 12dp. It is measured at 0.2 spacing but drawn at 0.14, which leaves some
            // slack.
            if (tp.measureText(label) > maxW)
                tp.setTextSize(tp.getTextSize() * maxW / tp.measureText(label));
            // The drawn spacing is tighter than the one measured above.
            tp.setLetterSpacing(0.14f);
            tp.setColor(amber ? (isEnabled() ? SocialArt.INK : 0x8815061A)
                : (isEnabled() ? SocialArt.CREAM : SocialArt.DIM));
            // Baseline centred on the plate's middle.
            float ty = h / 2f - (tp.descent() + tp.ascent()) / 2f;
            c.drawText(label, w / 2f, ty, tp);
        }
    }

    /** Ряд точек-дней: горят первые ((days - 1) % total) + 1. */
    static final class Pips extends View {
        /**
         * days counts from 1; the row repeats every total days.
         */
        int days, total = 7;                     // days — счётчик дней, total — точек в ряду
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Pips(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            Context ctx = getContext();
            float h = getHeight();
            // The dot size is the smaller of the height and the width share after the 5dp gaps, so
            // the row never overflows.
            float gap = px(ctx, 5);
            /* авто-шаг: влезают в ширину */
            float sz = Math.min(h, (getWidth() - gap * (total - 1)) / total);
            /* зажжённые точки идут по кругу: после total дней ряд начинается заново */
            int lit = days <= 0 ? 0 : ((days - 1) % total) + 1;
            // With days = 9 and total = 7, (8 % 7) + 1 = 2 dots are lit; 7 lights all of them, 8
            // lights one again, and 0 or less lights none.
            for (int i = 0; i < total; i++) {
                float cx = i * (sz + gap) + sz / 2f, cy = h / 2f;
                if (i < lit) {
                    p.setShader(new RadialGradient(cx - sz * 0.15f, cy - sz * 0.15f, sz * 0.7f,
                        SocialArt.AMBER_HI, 0xFF9019B1, Shader.TileMode.CLAMP));
                    c.drawCircle(cx, cy, sz / 2f, p);
                    p.setShader(null);
                } else {
                    p.setColor(0xFF0B0A08);
                    c.drawCircle(cx, cy, sz / 2f, p);
                }
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 1));
                // Lit dots get a brighter rim.
                p.setColor(i < lit ? 0xCCDEA4FB : 0x55AE3CE8);   // у горящих рамка ярче
                c.drawCircle(cx, cy, sz / 2f - px(ctx, 0.5f), p);
                p.setStyle(Paint.Style.FILL);
            }
        }
    }

    /** Карточка мутанта: портрет по виду, количество ×n и имя внизу. */
    static final class MutantCard extends View {
        /**
         * Fixed at construction; species picks the portrait, n is the count.
         */
        final String species, name;
        final long n;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path clip = new Path();
        MutantCard(Context c, String species, String name, long n) {
            super(c); this.species = species; this.name = name; this.n = n;
        }
        /**
         * Draws the portrait tile, its count and the name under it.
         */
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // The square side leaves 16dp under the square for the name; the square is centred at
            // the top.
            float side = Math.min(w, h - px(ctx, 16));
            r.set((w - side) / 2f, 0, (w + side) / 2f, side);
            clip.reset();
            clip.addRoundRect(r, px(ctx, 5), px(ctx, 5), Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            p.setColor(Color.WHITE);
            // The portrait covers the square through SocialArt.cover, clipped to its rounded
            // corners, with a darkening fade over its lower part.
            SocialArt.cover(c, SocialArt.mutant(ctx, species), r, 0.5f, 0.4f, p);
            p.setShader(new LinearGradient(0, r.top + side * 0.55f, 0, r.bottom,
                0x00000000, 0xDD000000, Shader.TileMode.CLAMP));      // затемнение под надписью
            c.drawRect(r, p);
            p.setShader(null);
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(ctx, 1)); p.setColor(0x55AE3CE8);
            c.drawRoundRect(r, px(ctx, 5), px(ctx, 5), p);
            p.setStyle(Paint.Style.FILL);
            tp.setTypeface(SocialArt.COND); tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(px(ctx, 18)); tp.setColor(SocialArt.AMBER_HI);
            tp.setShadowLayer(px(ctx, 4), 0, 0, 0xFF000000);
            // The count sits 7dp above the square's bottom, inside the fade.
            c.drawText(Lang.t("×" + ShopPage.fmt(n)), r.centerX(),
                r.bottom - px(ctx, 7), tp);
            tp.clearShadowLayer();
            tp.setTextSize(px(ctx, 10.5f)); tp.setColor(SocialArt.CREAM);
            // The name is cut to the full view width.
            c.drawText(TextUtils.ellipsize(Lang.t(name), tp, w, TextUtils.TruncateAt.END).toString(),
                w / 2f, h - px(ctx, 2), tp);
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Медаль: значок, под ним название; пока не получена — серая,
     *  с полосой прогресса value/goal. */
    static final class Medal extends View {
        /**
         * id picks the medal art; title is the caption.
         */
        final String id, title;
        final boolean done;
        final long value, goal;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Reads the medal object once; the view never changes afterwards.
         */
        Medal(Context c, JSONObject m) {
            super(c);
            id = m.optString("id"); title = m.optString("title");
            done = m.optBoolean("done"); value = m.optLong("value");
            // goal is at least 1, so the progress ratio never divides by zero.
            goal = Math.max(1, m.optLong("goal", 1));
        }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // The badge square is at most 70% of the height; the caption and bar go below it.
            float side = Math.min(w, h * 0.7f);
            r.set(w / 2f - side / 2f, 0, w / 2f + side / 2f, side);
            // A missing badge skips the art, but the caption still draws.
            Bitmap b = SocialArt.medal(ctx, id);
            if (b != null) {
                // Unearned medals are desaturated and drawn at alpha 0x5A; earned ones get a
                // violet halo behind them.
                if (!done) {                       // не получена — серая и полупрозрачная
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0f);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    p.setAlpha(0x5A);
                } else {                           // получена — с ореолом
                    p.setColor(Color.WHITE);
                    p.setShader(new RadialGradient(r.centerX(), r.centerY(), side * 0.6f,
                        0x44AE3CE8, 0x00000000, Shader.TileMode.CLAMP));
                    c.drawCircle(r.centerX(), r.centerY(), side * 0.6f, p);
                    p.setShader(null);
                }
                SocialArt.fit(c, b, r, p);
                // Resets the filter and alpha so the caption and bar draw normally.
                p.setColorFilter(null); p.setAlpha(255);
            }
            tp.setTypeface(SocialArt.COND); tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(px(ctx, 10.5f));
            tp.setColor(done ? SocialArt.CREAM : SocialArt.DIM);
            c.drawText(TextUtils.ellipsize(Lang.t(title), tp, w - px(ctx, 2), TextUtils.TruncateAt.END).toString(),
                w / 2f, side + px(ctx, 12), tp);
            // The bar only shows for unearned medals, 70% of the width, 17dp below the badge.
            if (!done) {                           // полоса прогресса
                float bw = w * 0.7f, bx = w / 2f - bw / 2f, by = side + px(ctx, 17);
                float bh = px(ctx, 3);
                p.setColor(0xFF1A1813);
                c.drawRect(bx, by, bx + bw, by + bh, p);
                p.setColor(SocialArt.AMBER);
                // The fill is value / goal, capped at full: 30 of 120 fills a quarter.
                c.drawRect(bx, by, bx + bw * Math.min(1f, value / (float) goal), by + bh, p);
            }
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Экран ПДА: кусок карты вокруг уровня с мигающим маркером,
     *  полосы развёртки, подпись, поверх — рамка ПДА. */
    static final class Pda extends View {
        /**
         * level keys into LEVEL_POS; label is the caption on the screen.
         */
        String level, label;
        /**
         * Picks the marker color: green when live, violet otherwise.
         */
        boolean live;                         // маяк горит зелёным
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Fields are set once here and read on every draw.
         */
        Pda(Context c, String level, String label, boolean live) { super(c); this.level = level; this.label = label; this.live = live; }

        /**
         * The map and marker are drawn inside the device's screen area, then the device art on
         * top.
         */
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            // The device art sets both the layout and the screen window.
            Bitmap b = SocialArt.bmp(ctx, R.drawable.sc_ui_pda);
            float w = getWidth(), h = getHeight();
            /* Рамка ПДА вписывается с сохранением пропорций; координаты
             * экрана заданы в пикселях исходной картинки. */
            float s = Math.min(w / b.getWidth(), h / b.getHeight());
            // The device art is fitted whole and centred.
            float dw = b.getWidth() * s, dh = b.getHeight() * s;
            float ox = (w - dw) / 2f, oy = (h - dh) / 2f;
            // The screen window is given in the art's own pixels and scaled with it.
            r.set(ox + 104 * s, oy + 168 * s, ox + 696 * s, oy + 478 * s);
            c.save();
            c.clipRect(r);
            p.setColor(0xFF0A0F0B);
            c.drawRect(r, p);
            // With no level, or a level missing from LEVEL_POS, the screen stays dark and shows
            // only the caption.
            float[] pos = level == null ? null : LEVEL_POS.get(level);
            Bitmap map = SocialArt.bmp(ctx, R.drawable.sc_map);
            if (pos != null && map != null) {               // кроп карты вокруг позиции уровня
                // The crop is 1/3.2 of the map's width, at the screen's aspect ratio: a 3200px map
                // and a 592×310 screen give 1000×523.6.
                float mw = map.getWidth() / 3.2f, mh = r.height() * mw / r.width();   // в кадре 1/3.2 ширины карты
                float fx = pos[0] * map.getWidth(), fy = pos[1] * map.getHeight();
                // The crop is centred on the level but clamped inside the map, so near an edge the
                // marker sits off-centre.
                float sx = Math.max(0, Math.min(map.getWidth() - mw, fx - mw / 2f));
                float sy = Math.max(0, Math.min(map.getHeight() - mh, fy - mh / 2f));
                c.drawBitmap(map, new Rect(Math.round(sx), Math.round(sy),
                    Math.round(sx + mw), Math.round(sy + mh)), r, p);
                p.setColor(0x401A3A28);      // тонировка поверх карты
                c.drawRect(r, p);
                // The marker's place inside the crop, scaled to the screen: a level 160px from the
                // map's left edge with the crop clamped at 0 lands 94.7px into a 592px screen.
                float mx = r.left + (fx - sx) / mw * r.width();
                float my = r.top + (fy - sy) / mh * r.height();   // маркер уровня,
                int dot = live ? SocialArt.GREEN : SocialArt.VIOLET;         // цвет зависит от live
                float t = phase();
                p.setStyle(Paint.Style.STROKE);                   // расходящийся пинг
                p.setStrokeWidth(px(ctx, 1.5f));
                // The ping fades from alpha 200 to 0 as it grows from 5 to 21dp over each phase.
                p.setColor(dot & 0xFFFFFF | ((int)(200 * (1 - t)) << 24));
                c.drawCircle(mx, my, px(ctx, 5 + t * 16), p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(dot);
                p.setShadowLayer(px(ctx, 6), 0, 0, dot);
                c.drawCircle(mx, my, px(ctx, 4.5f), p);
                p.clearShadowLayer();
            }
            // Scanlines every 3dp across the screen.
            p.setColor(0x30000000);          // полосы развёртки
            for (float yy = r.top; yy < r.bottom; yy += px(ctx, 3))
                c.drawRect(r.left, yy, r.right, yy + px(ctx, 1), p);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(ctx, 8.5f));
            tp.setLetterSpacing(0.14f); tp.setColor(SocialArt.CREAM); tp.setShadowLayer(3, 0, 0, 0xFF000000);
            // The caption is cut to the screen width minus 10dp.
            CharSequence lab = TextUtils.ellipsize(Lang.t(label), tp, r.width() - px(ctx, 10), TextUtils.TruncateAt.END);
            c.drawText(lab.toString(), r.left + px(ctx, 5), r.top + px(ctx, 11), tp);
            tp.clearShadowLayer();
            // Ends the screen clip so the device art draws over the whole view.
            c.restore();
            p.setColor(Color.WHITE);
            r.set(ox, oy, ox + dw, oy + dh);
            c.drawBitmap(b, null, r, p);
            // Redraws every 40 ms only when a marker is shown.
            if (pos != null) postInvalidateDelayed(40);       // анимация пинга
        }
    }

    /**
     * Rank icon followed by the level number, sized to fit both.
     */
    static final class LevelChip extends View {
        final int level;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        LevelChip(Context c, int level) { super(c); this.level = level; }
        /**
         * Measures itself from its own contents and ignores the parent's specs.
         */
        @Override protected void onMeasure(int ws, int hs) {
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), 10.5f));
            // The width is 20dp for the icon and gap plus the digits, the height 18dp.
            int w = Math.round(px(getContext(), 20) + tp.measureText(String.valueOf(level)));  // значок + число
            setMeasuredDimension(w, Math.round(px(getContext(), 18)));
        }
        /**
         * Only the icon and number are drawn, with no background.
         */
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            float h = getHeight();
            // The icon is a square as tall as the view; the number starts 2dp after it.
            r.set(0, 0, h, h);
            /* значок ранга по уровню, справа — число */
            SocialArt.fit(c, SocialArt.rank(getContext(), level), r, p);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), 10.5f));
            tp.setColor(SocialArt.AMBER_HI);
            c.drawText(String.valueOf(level), h + px(getContext(), 2),
                h / 2f - (tp.descent() + tp.ascent()) / 2f, tp);
        }
    }

    /**
     * A horizontal share bar: value against max, the label on the left, the value on the right,
     * and a cream outline when mine is set.
     */
    static final class InfluenceBar extends View {
        final String label;
        final long value, max;
        final int color;
        /**
         * mine adds a cream outline around the whole bar.
         */
        final boolean mine;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        InfluenceBar(Context c, String label, long value, long max, int color, boolean mine) {
            // max is at least 1, which keeps the fill ratio finite.
            super(c); this.label = label; this.value = value; this.max = Math.max(1, max);
            this.color = color; this.mine = mine;
        }
        @Override protected void onDraw(Canvas c) {
            /* Плашка: тёмный фон, заливка по доле value/max,
             * подпись слева, число справа. */
            Context ctx = getContext();
            // The dark track covers the whole view.
            float w = getWidth(), h = getHeight();
            r.set(0, 0, w, h);
            p.setColor(0xFF0B0A08);
            c.drawRoundRect(r, px(ctx, 3), px(ctx, 3), p);
            // The fill is value / max of the width, at least 6dp: 30 of 120 on a 200px bar gives
            // 50px, and 0 still gives 6dp.
            float fill = Math.max(px(ctx, 6), value * w / max);
            r.set(0, 0, fill, h);
            // The gradient runs from the color at alpha 0x66 up to the full color at the fill's
            // end.
            p.setShader(new LinearGradient(0, 0, fill, 0,
                0x66000000 | (color & 0xFFFFFF), color, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, px(ctx, 3), px(ctx, 3), p);
            p.setShader(null);
            // The outline covers the whole bar, not just the fill.
            if (mine) {                       // своя — рамка по всей плашке
                r.set(0, 0, w, h);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 1.4f));
                p.setColor(SocialArt.CREAM);
                c.drawRoundRect(r, px(ctx, 3), px(ctx, 3), p);
                p.setStyle(Paint.Style.FILL);
            }
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(ctx, 11));
            tp.setShadowLayer(px(ctx, 3), 0, 0, 0xFF000000);
            tp.setColor(0xFFFFFFFF);
            float ty = h / 2f - (tp.descent() + tp.ascent()) / 2f;
            c.drawText(Lang.t(label), px(ctx, 7), ty, tp);
            tp.setTextAlign(Paint.Align.RIGHT);
            c.drawText(Lang.t(ShopPage.fmt(value)), w - px(ctx, 7), ty, tp);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.clearShadowLayer();
        }
    }

    /** Знак клана: хекс-подложка в цвет клана, эмблема с размытым ореолом, рамка поверх. */
    static final class Hex extends View {
        /**
         * Scratch objects handed to the static draw.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Path path = new Path();
        /**
         * Emblem index and raw clan color, turned into art and a tint on every draw.
         */
        int emblem, color;
        Hex(Context c, int emblem, int color) { super(c); this.emblem = emblem; this.color = color; }
        /**
         * Changes both and redraws.
         */
        void set(int emblem, int color) { this.emblem = emblem; this.color = color; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            // The view just calls the static draw over its own bounds.
            draw(c, getContext(), 0, 0, getWidth(), getHeight(), emblem, color, p, r, path);
        }
        /**
         * Static so other views, such as Podium, can draw a clan hex into any box with their own
         * paint and scratch rect and path.
         */
        static void draw(Canvas c, Context ctx, float x, float y, float w, float h, int emblem, int color,
                Paint p, RectF r, Path path) {
            Bitmap b = SocialArt.bmp(ctx, R.drawable.sc_ui_hex);
            // The hex art is fitted whole into the box and centred.
            float s = Math.min(w / b.getWidth(), h / b.getHeight());
            float dw = b.getWidth() * s, dh = b.getHeight() * s;
            float ox = x + (w - dw) / 2f, oy = y + (h - dh) / 2f;
            // The stored color is turned into a drawable color through SocialArt.clanColor.
            int clanColor = SocialArt.clanColor(color);
            p.setColor(Color.WHITE);
            float cx = ox + dw / 2f, cy = dh / 2f + oy;
            // The backing hexagon is 80% of the art's width and 84% of its height.
            float rx = dw * 0.4f, ry = dh * 0.42f;
            path.reset();
            for (int i = 0; i < 6; i++) {          // шестиугольник вершиной вверх
                // Vertices every 60°, starting at -90°, so the first is at the top: (cx, cy - ry).
                double a = i * Math.PI / 3 - Math.PI / 2;
                float vx = cx + (float) Math.cos(a) * rx, vy = cy + (float) Math.sin(a) * ry;
                if (i == 0) path.moveTo(vx, vy); else path.lineTo(vx, vy);
            }
            path.close();
            int rgb = clanColor & 0xFFFFFF;
            // A fill glowing with the clan color near the top centre, darkening towards the edges.
            p.setShader(new RadialGradient(cx, cy - dh * 0.08f, dw * 0.5f,
                new int[]{0x77000000 | rgb, 0xFF0B0807}, null, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            p.setShader(null);
            // The emblem is a square 54% of the art's width, centred.
            float half = dw * 0.27f;
            r.set(cx - half, cy - half, cx + half, cy + half);
            // A blurred, translucent copy goes down first as a halo, then the sharp emblem; the
            // blur is at least one pixel.
            p.setMaskFilter(new BlurMaskFilter(Math.max(1f, dw * 0.05f), BlurMaskFilter.Blur.NORMAL));
            SocialArt.tinted(c, SocialArt.symbol(ctx, emblem), r, rgb | 0x99000000, p);   // ореол
            p.setMaskFilter(null);
            SocialArt.tinted(c, SocialArt.symbol(ctx, emblem), r, clanColor, p);
            p.setColor(Color.WHITE);
            // The frame art goes on top.
            r.set(ox, oy, ox + dw, oy + dh);
            c.drawBitmap(b, null, r, p);
        }
    }

    /*
     * Custom-drawn views of the social pages: a cell grid, faction and contract
     * cards, the dog-tag badge and the portrait views.
     */

    /** Self-filling cell grid: column count adapts to the width, cells are square unless cellH is set. */
    static final class Grid extends ViewGroup {
        /**
         * The smallest cell width in pixels, used to work out the column count.
         */
        int minCell;
        /**
         * A 7dp gap between cells, both across and down.
         */
        int gap;
        /** Fixed cell height; 0 or less keeps square cells. */
        int cellH;
        /** A positive value pins the column count. */
        int fixedCols;

        /**
         * cellHeightPx is in pixels, while minCellDp is converted from dp.
         */
        Grid(Context ctx, int minCellDp, int cellHeightPx) {
            super(ctx);
            this.minCell = Math.round(px(ctx, minCellDp));
            this.cellH = cellHeightPx;
            this.gap = Math.round(px(ctx, 7f));
        }

        /**
         * fixedCols wins if positive; otherwise as many cells of at least minCell as fit with the
         * gaps, and never fewer than one.
         */
        int cols(int width) {
            if (fixedCols > 0) return fixedCols;
            // Adding one gap to the width counts the gaps correctly: width 700, minCell 100 and
            // gap 7 give 707 / 107 = 6 columns.
            return Math.max(1, (width + gap) / (minCell + gap));
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The width is taken from the spec whatever its mode; the height is computed from the
            // rows.
            int width = MeasureSpec.getSize(wSpec);
            int cols = cols(width);
            // The leftover width after the gaps is split evenly: (700 - 35) / 6 = 110 with the
            // rest dropped.
            int cell = (width - gap * (cols - 1)) / cols;
            int count = getChildCount();
            int rowH = cellH > 0 ? cellH : cell;
            for (int i = 0; i < count; i++) {
                // Each child is measured at exactly one cell.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowH, MeasureSpec.EXACTLY));
            }
            // Rounds up: 13 children in 6 columns make 3 rows.
            int rows = (count + cols - 1) / cols;
            // The height is the rows plus the gaps between them: 3 × 110 + 2 × 7 = 344. No
            // children means zero height.
            int height = rows == 0 ? 0 : rows * rowH + (rows - 1) * gap;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int cols = cols(width);
            int cell = (width - gap * (cols - 1)) / cols;
            int rowH = cellH > 0 ? cellH : cell;
            for (int i = 0; i < getChildCount(); i++) {
                // Children fill the grid row by row, left to right.
                int x = (i % cols) * (cell + gap);
                int y = (i / cols) * (rowH + gap);
                getChildAt(i).layout(x, y, x + cell, y + rowH);
            }
        }
    }

    /** A killed faction's logo on a dark gradient tile, with a ×N badge. */
    static final class FactionCard extends View {
        /**
         * Picks the logo art through SocialArt.killedFaction.
         */
        final String faction;
        final String name;
        final long n;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final RectF dst = new RectF();

        FactionCard(Context ctx, String faction, String name, long n) {
            super(ctx);
            this.faction = faction;
            this.name = name;
            this.n = n;
        }

        /**
         * Tile with logo and count, and the name beneath it.
         */
        @Override
        protected void onDraw(Canvas c) {
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // The tile is a square at most the width and the height minus 16dp, centred at the
            // top; a dark gradient fills it.
            float logoBox = Math.min(w, h - px(ctx, 16f));
            r.set((w - logoBox) / 2f, 0f, (w + logoBox) / 2f, logoBox);
            // tile backdrop
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFF2A251C, 0xFF120C14, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setShader(null);
            // the faction's logo, inset
            Bitmap logo = SocialArt.killedFaction(ctx, faction);
            // A missing logo leaves the empty tile.
            if (logo != null) {
                // A 10% inset on each side leaves a box 80% of the tile.
                float pad = logoBox * 0.10f;
                float box = logoBox - pad * 2;
                // The logo is fitted whole into that box.
                float s = Math.min(box / logo.getWidth(), box / logo.getHeight());
                float dw = logo.getWidth() * s, dh = logo.getHeight() * s;
                // Centred in the box and raised by 4% of the tile.
                dst.set(r.centerX() - dw / 2f, r.top + pad + (box - dh) / 2f - logoBox * 0.04f,
                        r.centerX() + dw / 2f, r.top + pad + (box - dh) / 2f - logoBox * 0.04f + dh);
                p.setColor(Color.WHITE);
                c.drawBitmap(logo, null, dst, p);
            }
            // lower shade so the ×N is legible
            p.setShader(new LinearGradient(0, r.top + logoBox * 0.6f, 0, r.bottom, 0x00000000, 0xCC000000,
                    Shader.TileMode.CLAMP));
            // Darkens the lower part of the tile from 60% down.
            c.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(ctx, 1f));
            p.setColor(0x55AE3CE8);
            c.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setStyle(Paint.Style.FILL);
            // ×N
            tp.setTypeface(SocialArt.COND);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(px(ctx, 18f));
            tp.setColor(SocialArt.AMBER_HI);
            tp.setShadowLayer(px(ctx, 4f), 0, 0, 0xFF000000);
            // The count sits 7dp above the tile's bottom.
            c.drawText(Lang.t("×" + ShopPage.fmt(n)), r.centerX(), r.bottom - px(ctx, 7f), tp);
            tp.clearShadowLayer();
            // name under the tile
            tp.setTextSize(px(ctx, 10.5f));
            tp.setColor(SocialArt.CREAM);
            // The name is translated, then ellipsized to the full view width.
            CharSequence shown = TextUtils.ellipsize(Lang.t(name), tp, w, TextUtils.TruncateAt.END);
            c.drawText(shown.toString(), w / 2f, h - px(ctx, 2f), tp);
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Dog-tag identity badge: the tag art with the nickname typeset over it. */
    static final class DogTag extends View {
        /**
         * Upper-cased for the tag; must be set before drawing.
         */
        String nick;
        /**
         * An optional second line under the nick.
         */
        String sub;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        DogTag(Context ctx, String nick, String sub) {
            super(ctx);
            this.nick = nick;
            this.sub = sub;
        }

        @Override
        protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            // The tag art sets the layout, fitted whole and centred.
            Bitmap tag = SocialArt.bmp(getContext(), R.drawable.sc_ui_dogtag);
            float w = getWidth(), h = getHeight();
            float s = Math.min(w / tag.getWidth(), h / tag.getHeight());
            float iw = tag.getWidth() * s, ih = tag.getHeight() * s;
            float l = (w - iw) / 2f, t = (h - ih) / 2f;
            r.set(l, t, l + iw, t + ih);
            c.drawBitmap(tag, null, r, p);
            // the name slot, as fractions of the drawn tag
            float lx = l + iw * 0.36f, rx = l + iw * 0.95f;
            // The text slot runs from 36% to 95% of the drawn tag's width, centred vertically.
            float cy = t + ih * 0.50f;
            tp.setTypeface(SocialArt.COND);
            tp.setTextAlign(Paint.Align.CENTER);
            // A too-wide nickname is shrunk by a bounded amount first;
            // whatever still overflows is ellipsized.
            tp.setLetterSpacing(0.16f);
            // The base text size is 24% of the tag's height.
            tp.setTextSize(ih * 0.24f);
            String caps = Lang.t(nick.toUpperCase(RU));
            // Measured at the base size to see whether it fits.
            float natural = tp.measureText(caps);
            float fit = rx - lx;
            if (natural > fit) {
                // Shrinks in proportion, but not below 45% of the base: with a 100px tag, 200px of
                // text in a 120px slot gives 14.4px; 500px of text would hit the 10.8px floor and
                // then be cut.
                tp.setTextSize(Math.max(ih * 0.24f * 0.45f, ih * 0.24f * fit / natural));
            }
            // Any overflow left after shrinking is cut with an ellipsis.
            CharSequence shown = TextUtils.ellipsize(caps, tp, fit, TextUtils.TruncateAt.END);
            // faint highlight slightly below, then the dark nickname
            tp.setColor(0x66FFFFFF);
            // A faint light copy 1.2px lower, then the dark nick, for an embossed look.
            c.drawText(shown.toString(), (lx + rx) / 2f, cy + ih * 0.02f + 1.2f, tp);
            tp.setColor(0xFF2A2A26);
            c.drawText(Lang.t(shown.toString()), (lx + rx) / 2f, cy + ih * 0.02f, tp);
            // optional smaller line below the nickname
            if (sub != null) {
                tp.setTextSize(ih * 0.10f);
                tp.setColor(0xFF3A3A34);
                c.drawText(Lang.t(sub), (lx + rx) / 2f, cy + ih * 0.20f, tp);
            }
            tp.setLetterSpacing(0f);
        }
    }

    /** Contract card: icon tile, title, progress bar and XP reward; a pulsing
     *  claim chip once the goal is hit and a stamp once it is claimed. */
    static final class ContractCard extends View {
        /**
         * Read on every draw and in claimable(); it may be replaced by the caller.
         */
        JSONObject contract;
        /**
         * busy shows an ellipsis on the claim chip.
         */
        boolean busy;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final RectF inner = new RectF();
        private final Path clip = new Path();
        /**
         * The clock for the claim pulse.
         */
        private final long born = SystemClock.uptimeMillis();

        ContractCard(Context ctx, JSONObject contract) {
            super(ctx);
            this.contract = contract;
            // The card background is a nine-patch, so onDraw only draws the contents.
            setBackground(new SocialArt.Nine(ctx, SocialArt.CARD, 0.20f));
            setClickable(true);
        }

        boolean claimable() {
            // Claimable means the goal is reached and the reward not yet claimed.
            return contract.optBoolean("done") && !contract.optBoolean("claimed");
        }

        private String amount(long v) {
            // The value format follows the icon: time, distance and money each have a formatter,
            // and anything else uses the plain number format.
            String icon = contract.optString("icon");
            if (icon.equals("st:time")) return SocialPage.hours(v);
            if (icon.equals("st:dist")) return SocialPage.km(v);
            if (icon.equals("st:money")) return SocialPage.big(v);
            return ShopPage.fmt(v);
        }

        @Override
        protected void onDraw(Canvas cv) {
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            float pad = px(ctx, 9f);
            // done is read from "claimed" and hit from "done", so done means the reward was
            // claimed and hit means the goal was reached.
            boolean done = contract.optBoolean("claimed");
            boolean hit = contract.optBoolean("done");
            // icon tile
            float tile = h - pad * 2;
            // The icon tile is a square as tall as the card minus the padding.
            r.set(pad, pad, pad + tile, pad + tile);
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFF2A251C, 0xFF120C14, Shader.TileMode.CLAMP));
            cv.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setShader(null);
            // The icon is "kind:arg":
            //   mu:<kind>       a mutant portrait, clipped to the tile
            //   fac:<faction>   the faction's logo, inset
            //   anything else   tinted stat art
            String[] parts = contract.optString("icon", "st:quest").split(":", 2);
            // The icon is split at its first colon only, and a missing icon defaults to
            // "st:quest". "st:time" gives kind "st" and argument "time"; an icon with no colon
            // gets an empty argument.
            String kind = parts[0];
            String arg = parts.length > 1 ? parts[1] : "";
            p.setColor(Color.WHITE);
            if (kind.equals("mu")) {
                clip.reset();
                clip.addRoundRect(r, px(ctx, 5f), px(ctx, 5f), Path.Direction.CW);
                cv.save();
                cv.clipPath(clip);
                SocialArt.cover(cv, SocialArt.mutant(ctx, arg), r, 0.5f, 0.4f, p);
                cv.restore();
            } else if (kind.equals("fac")) {
                // A faction logo is inset 12% on each side and fitted.
                inner.set(r.left + tile * 0.12f, r.top + tile * 0.12f,
                        r.right - tile * 0.12f, r.bottom - tile * 0.12f);
                SocialArt.fit(cv, SocialArt.killedFaction(ctx, arg), inner, p);
            } else {
                // Stat art is inset 24% and tinted, amber once the goal is reached.
                inner.set(r.left + tile * 0.24f, r.top + tile * 0.24f,
                        r.right - tile * 0.24f, r.bottom - tile * 0.24f);
                // the tint changes once the goal is reached
                SocialArt.tinted(cv, SocialArt.stat(ctx, arg), inner, hit ? SocialArt.AMBER_HI : 0xFFC4A2D6, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(ctx, 1f));
            p.setColor(0x55AE3CE8);
            cv.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setStyle(Paint.Style.FILL);

            // text column
            float tx = r.right + px(ctx, 11f);
            // The text column runs from 11dp after the tile to 2dp before the right padding.
            float right = w - pad - px(ctx, 2f);
            tp.setTypeface(SocialArt.COND);
            tp.setTextSize(px(ctx, 13.5f));
            tp.setLetterSpacing(0.02f);
            tp.setColor(done ? 0xFF9A927C : SocialArt.CREAM);
            String title = contract.optString("title");
            // The title leaves 70dp for the claim chip or 46dp for the stamp, and neither
            // otherwise.
            float titleW = right - tx - (claimable() ? px(ctx, 70f) : (done ? px(ctx, 46f) : 0));
            // At most two lines, cut with an ellipsis; the width is never below 10px.
            StaticLayout sl = StaticLayout.Builder.obtain(title, 0, title.length(), tp, (int) Math.max(10f, titleW))
                    .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
            cv.save();
            cv.translate(tx, pad - px(ctx, 1f));
            sl.draw(cv);
            cv.restore();

            // progress bar + value
            long goal = Math.max(1, contract.optLong("goal"));
            // The goal is at least 1 and the value is capped at it, so the bar never overfills.
            long value = Math.min(goal, contract.optLong("value"));
            float barH = px(ctx, 7f);
            float barY = h - pad - px(ctx, 19f);
            r.set(tx, barY, right, barY + barH);
            p.setColor(0xFF0B0A08);
            cv.drawRoundRect(r, barH / 2f, barH / 2f, p);
            // The fill fraction; 0 draws an empty track.
            float frac = (float) value / goal;
            if (frac > 0) {
                // The fill is at least the bar height, so it shows as a dot.
                inner.set(r.left, r.top, r.left + Math.max(barH, r.width() * frac), r.bottom);
                // Green once the goal is reached, violet to amber before.
                p.setShader(new LinearGradient(inner.left, 0, inner.right, 0,
                        hit ? 0xFF2E8B3E : 0xFF9019B1, hit ? 0xFF8EE89A : SocialArt.AMBER_HI, Shader.TileMode.CLAMP));
                cv.drawRoundRect(inner, barH / 2f, barH / 2f, p);
                p.setShader(null);
            }
            // track outline
            p.setStyle(Paint.Style.STROKE);
            // The outline keeps the stroke width set earlier.
            p.setColor(0x55AE3CE8);
            cv.drawRoundRect(r, barH / 2f, barH / 2f, p);
            p.setStyle(Paint.Style.FILL);
            tp.setTypeface(SocialArt.COND_REG);
            tp.setLetterSpacing(0f);
            tp.setTextSize(px(ctx, 11f));
            tp.setColor(SocialArt.DIM);
            // value / goal in the contract's own units, on the bottom line.
            cv.drawText(Lang.t(amount(value) + " / " + amount(goal)), tx, h - pad, tp);

            // XP
            tp.setTypeface(SocialArt.COND);
            tp.setTextAlign(Paint.Align.RIGHT);
            tp.setColor(done ? 0xFF8A836E : SocialArt.AMBER_HI);
            // The reward sits on the same line, right-aligned and dimmed once claimed.
            cv.drawText(Lang.t("+" + ShopPage.fmt(contract.optLong("xp")) + " опыта"), right, h - pad, tp);
            tp.setTextAlign(Paint.Align.LEFT);

            // a reached but unclaimed contract pulses and shows the claim chip
            if (claimable()) {
                // The border breathes with a period of about 1.63 s (2π × 260 ms), its alpha going
                // from 110 to 230.
                float breath = (float) (0.5 + 0.5 * Math.sin((SystemClock.uptimeMillis() - born) / 260.0));
                r.set(px(ctx, 1.5f), px(ctx, 1.5f), w - px(ctx, 1.5f), h - px(ctx, 1.5f));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 2f));
                // Amber with the breathing alpha in the top byte.
                p.setColor((Math.round(breath * 120f + 110f) << 24) | 0x00F0A934);
                cv.drawRoundRect(r, px(ctx, 6f), px(ctx, 6f), p);
                p.setStyle(Paint.Style.FILL);
                // CLAIM chip pinned to the top-right corner
                float chipW = px(ctx, 64f), chipH = px(ctx, 22f);
                // The 64×22dp chip is pinned to the top right of the text column, where the title
                // left room.
                r.set(right - chipW, pad - px(ctx, 1f), right, pad - px(ctx, 1f) + chipH);
                p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFFC561F8, 0xFF9E2CD8, Shader.TileMode.CLAMP));
                cv.drawRoundRect(r, px(ctx, 3f), px(ctx, 3f), p);
                p.setShader(null);
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(ctx, 10.5f));
                tp.setLetterSpacing(0.12f);
                tp.setColor(0xFF1A0620);
                tp.setTextAlign(Paint.Align.CENTER);
                // The chip shows an ellipsis while busy.
                cv.drawText(Lang.t(busy ? "…" : "ЗАБРАТЬ"), r.centerX(), r.centerY() - (tp.descent() + tp.ascent()) / 2f, tp);
                tp.setTextAlign(Paint.Align.LEFT);
                tp.setLetterSpacing(0f);
                // Keeps redrawing every 50 ms while claimable.
                postInvalidateDelayed(50);
            }

            // a claimed contract gets a tilted stamp
            if (done) {
                // A missing stamp leaves only the dimmed text.
                Bitmap stamp = SocialArt.res(ctx, "sc_stamp");
                if (stamp != null) {
                    // The stamp is 60% of the card's height, at the top right.
                    float side = h * 0.60f;
                    r.set(right - side, pad * 0.4f, right, pad * 0.4f + side);
                    cv.save();
                    // Tilted 14° about its centre and drawn at alpha 215.
                    cv.rotate(-14f, r.centerX(), r.centerY());
                    p.setColor(0xFFFFFFFF);
                    p.setAlpha(215);
                    SocialArt.fit(cv, stamp, r, p);
                    p.setAlpha(255);
                    cv.restore();
                }
            }
        }
    }

    /** Portrait view: a rounded square, a ringed avatar or a framed photo. */
    static final class Avatar extends View {
        /**
         * How the portrait is framed: a rounded square, a ring, or the photo frame art.
         */
        static final int SQUARE = 0, RING = 1, PHOTO = 2;
        /**
         * Fixed at construction.
         */
        final int mode;
        /**
         * Changed through set, which redraws.
         */
        int portrait;
        /**
         * Uses the same codes as stateOf: 2 draws a green lamp and any other positive value a
         * violet one.
         */
        int state; // 0 hides the status lamp
        /**
         * Only the square mode uses this: amber border and check badge.
         */
        boolean selected;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Path clip = new Path();

        Avatar(Context ctx, int mode, int portrait) {
            super(ctx);
            this.mode = mode;
            this.portrait = portrait;
        }

        /**
         * Shows another portrait.
         */
        void set(int index) {
            portrait = index;
            invalidate();
        }

        private float px(float dp) {
            return SocialViews.px(getContext(), dp);
        }

        /**
         * Paint state is reset first; each mode then draws and returns.
         */
        @Override
        protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            float w = getWidth(), h = getHeight();
            // Every mode draws the same portrait.
            Bitmap bmp = SocialArt.avatar(getContext(), portrait);

            // Ring mode draws the photo inside the ring art over the full view.
            if (mode == RING) {
                r.set(0, 0, w, h);
                drawRingAvatar(c, bmp, r, SocialArt.bmp(getContext(), R.drawable.sc_ui_ring), p);
                return;
            }

            // The photo frame mode ends with a return, so it ignores selection and the lamp.
            if (mode == PHOTO) {
                // The portrait fills the frame's photo window, gets scanlines and
                // a corner vignette, and the frame art is drawn on top.
                Bitmap frame = SocialArt.bmp(getContext(), R.drawable.sc_frame_photo);
                // The frame art is fitted whole and centred.
                float s = Math.min(w / frame.getWidth(), h / frame.getHeight());
                float dw = frame.getWidth() * s, dh = frame.getHeight() * s;
                float l = (w - dw) / 2f, t = (h - dh) / 2f;
                // photo window in the frame art's own pixel coordinates
                r.set(l + 56 * s, t + 55 * s, l + 744 * s, t + 506 * s);
                // The photo window is given in the frame art's own pixels and scaled with it.
                c.save();
                c.clipRect(r);
                SocialArt.cover(c, bmp, r, 0.5f, 0.38f, p);
                // Scanlines every 3dp over the photo.
                p.setColor(0x2E000000);
                for (float y2 = r.top; y2 < r.bottom; y2 += px(3f)) {
                    c.drawRect(r.left, y2, r.right, y2 + px(1f), p);
                }
                // Clear to 60% of the radius, then darkening to the corners, centred a little
                // above the middle.
                p.setShader(new RadialGradient(r.centerX(), r.centerY() - r.height() * 0.1f,
                        r.width() * 0.75f,
                        new int[] { 0x00000000, 0x00000000, 0x88000000 },
                        new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP));
                c.drawRect(r, p);
                p.setShader(null);
                c.restore();
                // frame on top
                p.setColor(0xFFFFFFFF);
                // The frame art goes over the photo.
                r.set(l, t, l + dw, t + dh);
                c.drawBitmap(frame, null, r, p);
                return;
            }

            // Square mode: the portrait fills a rounded rectangle inset 1dp.
            float radius = px(4f);
            r.set(px(1f), px(1f), w - px(1f), h - px(1f));
            clip.reset();
            clip.addRoundRect(r, radius, radius, Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            SocialArt.cover(c, bmp, r, 0.5f, 0.40f, p);
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            // Selected draws a thicker amber border; otherwise a faint white one.
            p.setStrokeWidth(px(selected ? 2.5f : 1f));
            p.setColor(selected ? SocialArt.AMBER : 0x33FFFFFF);
            c.drawRoundRect(r, radius, radius, p);
            p.setStyle(Paint.Style.FILL);
            // The check badge sits in the top-right corner.
            if (selected) {
                float bx = w - px(10f), by = px(10f);
                p.setColor(SocialArt.AMBER);
                c.drawCircle(bx, by, px(7.5f), p);
                p.setColor(SocialArt.INK);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(1.8f));
                p.setStrokeCap(Paint.Cap.ROUND);
                Path check = new Path();
                // A two-stroke check mark inside the badge.
                check.moveTo(bx - px(3.5f), by);
                check.lineTo(bx - px(1f), by + px(2.6f));
                check.lineTo(bx + px(3.5f), by - px(2.6f));
                c.drawPath(check, p);
                p.setStyle(Paint.Style.FILL);
            }
            // status lamp
            if (state > 0) {
                // The lamp sits in the bottom-right corner on a dark backing disc.
                float cx = w - px(5.5f) - px(1f), cy = h - px(5.5f) - px(1f);
                p.setColor(0xFF0C0D0A);
                c.drawCircle(cx, cy, px(5.5f) + px(2f), p);
                // 2 is green; any other positive state is violet.
                int col = state == 2 ? SocialArt.GREEN : SocialArt.VIOLET;
                p.setColor(col);
                p.setShadowLayer(px(4f), 0, 0, col);
                c.drawCircle(cx, cy, px(5.5f), p);
                p.clearShadowLayer();
            }
        }
    }
}
