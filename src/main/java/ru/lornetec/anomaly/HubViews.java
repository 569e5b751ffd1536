/*
 * Draws the hub's custom widgets and provides helpers for them: a bottom tab bar, a panel
 * background drawable, a level-progress ring and a pannable zone map. Static helpers read the
 * avatar frame, nick color and title from a profile's "look" object, and pick location art by
 * level name. Each view paints itself in onDraw with its own Paint objects. Callers set package
 * fields (sel, badges, xp, level, selected, emission, insets) or call setPeople and setOwners, and
 * taps come back through the Listener interfaces. HubMap keys spots and faction owners by the same
 * rounded map position, so ownership rings line up with markers. While shown, HubMap keeps
 * animating by re-posting an invalidation every 33 ms.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Личный хаб, карта зоны и нижняя вкладочная панель. */
final class HubViews {
    private HubViews() {}

    /**
     * Tab and map labels are uppercased with Russian case rules instead of the device's default
     * locale.
     */
    private static final Locale RU = new Locale("ru");
    /**
     * Converts dp to pixels for the given context; all dp sizes in these views go through it.
     */
    static float px(Context c, float dp) { return SocialArt.dp(c, dp); }

    // Нижняя вкладочная панель
    static final class TabBar extends View {
        /**
         * Receives the index of the slot under the finger when a touch ends.
         */
        interface Listener { void onTab(int idx); }

        Listener listener;
        /**
         * Index of the highlighted tab; it is only read in onDraw, so a change shows on the next
         * draw.
         */
        int sel;
        // счётчики-бейджи на иконках вкладок
        final int[] badges = new int[SocialViews.TopBar.TABS.length];

        /**
         * Icon resources in tab order; the array length sets the number of slots for both drawing
         * and hit-testing.
         */
        private static final int[] ICONS = {
                R.drawable.sc_tg_zone, R.drawable.sc_tg_dossier, R.drawable.sc_tg_top,
                R.drawable.sc_tg_friends, R.drawable.sc_tg_clans, R.drawable.sc_tg_gifts,
                R.drawable.sc_tg_contracts, R.drawable.sc_tg_squad };

        /**
         * Decoded once in the constructor; a null entry just skips that icon while its tile and
         * caption are still drawn.
         */
        private final Bitmap[] icons = new Bitmap[ICONS.length];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF iconRect = new RectF();
        /**
         * SRC_IN keeps each icon's alpha shape and replaces its colors with one flat color: this
         * one when selected, the off color otherwise.
         */
        private final PorterDuffColorFilter on =
                new PorterDuffColorFilter(SocialPage.ACCENT, PorterDuff.Mode.SRC_IN);
        private final PorterDuffColorFilter off =
                new PorterDuffColorFilter(0xFFA8A190, PorterDuff.Mode.SRC_IN);

        TabBar(Context c) {
            super(c);
            for (int i = 0; i < ICONS.length; i++) icons[i] = SocialArt.bmp(c, ICONS[i]);
            setClickable(true);
        }

        private float px(float dp) { return HubViews.px(getContext(), dp); }

        @Override
        protected void onMeasure(int ws, int hs) {
            // Takes whatever width the parent offers and a fixed 50dp height.
            setMeasuredDimension(MeasureSpec.getSize(ws), Math.round(px(50)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Only the lift decides the tab, so a press that slides into another slot selects the
            // slot where the finger leaves.
            if (e.getAction() == MotionEvent.ACTION_UP && listener != null) {
                // Equal slots over the full width: at 800px with eight icons, x=250 gives 250/100
                // = index 2.
                float slot = getWidth() / (float) ICONS.length;
                int i = (int) (e.getX() / slot);
                if (i >= 0 && i < ICONS.length) listener.onTab(i);
            }
            // The event is always consumed, so the rest of the gesture keeps arriving here.
            super.onTouchEvent(e);
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth();
            float h = getHeight();
            float pad = px(3);
            // фон панели
            paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF0D0D0C, 0xFF060605, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            // Hairline along the top edge, at least 1px high.
            paint.setColor(0x33AE3CE8);
            c.drawRect(0, 0, w, Math.max(1f, px(1)), paint);

            // Slots split the width minus one leading pad, and each tile ends one pad before the
            // next slot. This leaves pad-wide gaps between tiles and at both edges.
            float slot = (w - pad) / ICONS.length;
            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(10));
            textPaint.setLetterSpacing(0.10f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = 0; i < ICONS.length; i++) {
                boolean sel = i == this.sel;
                // Horizontal center of the tile, which spans slot - pad.
                float cx = pad + slot * i + (slot - pad) / 2;
                rect.set(pad + slot * i, px(4), pad + slot * (i + 1) - pad, h - px(3));
                if (sel) {  // подсвеченная плитка активной вкладки
                    paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                            0x40AE3CE8, 0x10AE3CE8, Shader.TileMode.CLAMP));
                    c.drawRoundRect(rect, px(5), px(5), paint);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(px(1.2f));
                    paint.setColor(0xFFAE3CE8);
                    // The outline is stroked twice, first blurred for a glow, then sharp on top of
                    // it.
                    paint.setMaskFilter(new BlurMaskFilter(px(4), BlurMaskFilter.Blur.NORMAL));
                    c.drawRoundRect(rect, px(5), px(5), paint);
                    paint.setMaskFilter(null);
                    c.drawRoundRect(rect, px(5), px(5), paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                            0xFF171715, 0xFF0F0F0E, Shader.TileMode.CLAMP));
                    c.drawRoundRect(rect, px(5), px(5), paint);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1f, px(1)));
                    paint.setColor(0x1FFFFFFF);
                    c.drawRoundRect(rect, px(5), px(5), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                // иконка вкладки
                float iconSize = px(22);
                // The icon is centered 15dp below the tile top; the caption baseline sits 6dp
                // above the tile bottom.
                float iconY = rect.top + px(15);
                iconRect.set(cx - iconSize / 2, iconY - iconSize / 2, cx + iconSize / 2, iconY + iconSize / 2);
                if (icons[i] != null) {
                    paint.setColor(0xFFFFFFFF);
                    paint.setColorFilter(sel ? on : off);
                    if (sel) {  // мягкий ореол под активной иконкой
                        // A blurred pass with the same color filter goes under the sharp icon.
                        paint.setMaskFilter(new BlurMaskFilter(px(5), BlurMaskFilter.Blur.NORMAL));
                        SocialArt.fit(c, icons[i], iconRect, paint);
                        paint.setMaskFilter(null);
                    }
                    SocialArt.fit(c, icons[i], iconRect, paint);
                    // The filter is cleared so the next tile's fills and strokes are not
                    // recolored.
                    paint.setColorFilter(null);
                }
                textPaint.setColor(sel ? SocialPage.ACCENT : 0xFF9C9684);
                c.drawText(Lang.t(SocialViews.TopBar.TABS[i]).toUpperCase(RU),
                        cx, rect.bottom - px(6), textPaint);
                // The badge sits up and to the right of the icon center, offset in proportion to
                // the icon size.
                if (badges[i] > 0)
                    SocialViews.drawBadge(c, cx + iconSize * 0.7f, iconY - iconSize * 0.35f, badges[i],
                            paint, textPaint, getContext());
            }
            // Returns textPaint to left alignment and no letter spacing after the frame.
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setLetterSpacing(0f);
        }
    }

    // Подложка панели: вертикальный градиент, блик сверху и рамка
    static final class Panel extends Drawable {
        /**
         * Overlay color drawn over the gradient; 0 means no overlay and also selects the plain
         * border color.
         */
        private int tint;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Corner radius and stroke width, converted once from 6dp and 1dp; the stroke is at least
         * 1px.
         */
        private final float rad;
        private final float line;
        private final boolean accent;
        /**
         * ARGB ends of the vertical fill gradient, top to bottom.
         */
        private final int top;
        private final int bottom;

        Panel(Context c, boolean accent, int top, int bottom) {
            rad = HubViews.px(c, 6);
            line = Math.max(1f, HubViews.px(c, 1));
            this.accent = accent;
            this.top = top;
            this.bottom = bottom;
        }

        /**
         * Sets the overlay and asks for a redraw; it returns this so it can be chained after the
         * constructor.
         */
        Panel tint(int tint) {
            this.tint = tint;
            invalidateSelf();
            return this;
        }

        /**
         * Default gradient ends, both with high alpha.
         */
        Panel(Context c, boolean accent) {
            this(c, accent, 0xE8121210, 0xF2080807);
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            // The rectangle is inset by half the stroke width, so the border stroke stays inside
            // the bounds.
            rect.set(b.left + line / 2f, b.top + line / 2f, b.right - line / 2f, b.bottom - line / 2f);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, b.top, 0, b.bottom, top, bottom, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, rad, rad, paint);
            if (tint != 0) { // оттенок поверх фона
                paint.setShader(null);
                paint.setColor(tint);
                c.drawRoundRect(rect, rad, rad, paint);
            }
            // блик у верхнего края
            paint.setShader(new LinearGradient(0, b.top, 0, b.top + rad * 4, 0x18FFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            // The highlight fades out over four corner radii, 24dp at the 6dp radius.
            c.drawRoundRect(rect, rad, rad, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            // Border color priority: accent panel first, then tinted panel, else the plain frame
            // color.
            paint.setColor(accent ? 0xCCAE3CE8 : tint != 0 ? 0x88AE3CE8 : 0x40E8DCC0);
            c.drawRoundRect(rect, rad, rad, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}
    }

    // Кольцо прогресса уровня с подсветкой
    static final class LevelRing extends View {
        /**
         * Total experience; level and perLevel decide which band it is measured against.
         */
        long xp;
        /**
         * A perLevel above zero switches to a linear scale; zero uses the levelStart curve.
         */
        int level=1, perLevel;
        /**
         * Label key shown above the number; null falls back to the default level label.
         */
        String caption;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        LevelRing(Context c) { super(c); }
        private float px(float dp){ return HubViews.px(getContext(),dp); }

        /**
         * Experience at which a level starts: 100 * (lv - 1)^1.75. Level 1 starts at 0, level 2 at
         * 100 and level 3 at round(336.36) = 336. Levels below 1 clamp to 0.
         */
        static long levelStart(int lv){ return Math.round(100*Math.pow(Math.max(0,lv-1),1.75)); }

        @Override protected void onDraw(Canvas c){
            float w=getWidth(), h=getHeight(), sz=Math.min(w,h);
            float cx=w/2f, cy=h/2f;
            // Band bounds. In linear mode, level 3 with perLevel 500 gives lo=1500 and hi=2000; at
            // level 50 and above hi equals lo. Curve mode caps the same way from level 100.
            long lo = perLevel>0 ? (long)level*perLevel : levelStart(level);
            long hi = perLevel>0 ? (level<50 ? lo+perLevel : lo)
                                 : (level<100 ? levelStart(level+1) : lo);
            // Fraction through the band, clamped to 0..1; a capped band (hi<=lo) shows a full
            // ring. Example on the curve: level 2 with xp 218 gives (218-100)/(336-100) = 0.5.
            float p = hi>lo ? Math.max(0f,Math.min(1f,(float)(xp-lo)/(hi-lo))) : 1f;
            float thick=sz*0.075f;
            // The radius keeps the stroke plus a 3dp margin inside the shorter side.
            float r=sz/2f - thick - px(3);
            rect.set(cx-r, cy-r, cx+r, cy+r);
            // подложка углубления + след
            paint.setShader(new RadialGradient(cx,cy,r,0xFF15140F,0xFF0A0A08,Shader.TileMode.CLAMP));
            // The disc reaches the track's outer edge, so the groove sits on a dark base.
            c.drawCircle(cx,cy,r+thick/2f,paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(thick); paint.setColor(0x26FFFFFF);
            // Faint full track. The progress arc starts at 12 o'clock (-90°) and runs clockwise.
            c.drawArc(rect,-90,360,false,paint);
            if(p>0){
                // The first and last colors match, so the sweep shows no seam where it wraps.
                int[] cols={0xFF6A1A9A,0xFFD17FFA,0xFF6A1A9A};
                SweepGradient sg=new SweepGradient(cx,cy,cols,null);
                // SweepGradient starts at 3 o'clock; rotating its matrix by -90° aligns the
                // gradient start with the arc start.
                Matrix m=new Matrix(); m.setRotate(-90,cx,cy); sg.setLocalMatrix(m);
                paint.setShader(sg);
                // A blurred pass for the glow, then a sharp pass on top of it.
                paint.setMaskFilter(new BlurMaskFilter(px(5),BlurMaskFilter.Blur.NORMAL));
                c.drawArc(rect,-90,p*360,false,paint);
                paint.setMaskFilter(null);
                c.drawArc(rect,-90,p*360,false,paint);
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.FILL);
            // центр кольца
            textPaint.setTypeface(SocialArt.COND); textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.18f); textPaint.setTextSize(sz*0.095f);
            textPaint.setColor(SocialPage.DIM);
            c.drawText(Lang.t(caption!=null?caption:"УРОВЕНЬ"),cx,cy-sz*0.15f,textPaint);
            textPaint.setLetterSpacing(0f);
            textPaint.setTextSize(sz*0.33f);
            textPaint.setColor(SocialPage.TEXT);
            c.drawText(String.valueOf(level),cx,cy+sz*0.12f,textPaint);
            textPaint.setTextSize(sz*0.085f);
            textPaint.setColor(0xFF9C9684);
            // Shows progress inside the band as gained / needed through ShopPage.fmt (118 and 236
            // for the example above), or the max label when the band is capped.
            c.drawText(hi<=lo ? Lang.t("МАКС.") : ShopPage.fmt(xp-lo)+" / "+ShopPage.fmt(hi-lo),
                    cx, cy+sz*0.26f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    // цвет метки по игре
    static int gameColor(String game) {
        if ("soc".equals(game)) return 0xFF6FB7A8;
        if ("cs".equals(game)) return 0xFF7FA6D8;
        if ("anomaly".equals(game)) return 0xFFD8675A;
        // Any other game, including the cop landmarks of the map, gets this default color.
        return 0xFFAE3CE8;
    }

    // Карта Зоны: постоянные метки, игроки в игре и владения фракций
    static final class HubMap extends View {
        /**
         * Called with the tapped spot's game and level.
         */
        interface Listener { void onLevel(String game, String level); }

        /**
         * One marker at a position given as fractions of the map bitmap's width and height; people
         * holds the in-game players stacked there.
         */
        static final class Spot {
            final float x, y;
            final String game, level, name;
            final List<JSONObject> people = new ArrayList<>();
            Spot(float x, float y, String game, String level, String name){
                this.x=x; this.y=y; this.game=game; this.level=level; this.name=name;
            }
        }

        Listener listener;
        String selected; // placeKey выбранной метки — её рисуем акцентом
        /**
         * Spots keyed by rounded position. Insertion order is the draw order, with landmarks
         * first.
         */
        private final Map<String, Spot> spots = new LinkedHashMap<>();
        /**
         * Faction color per spot key, using the same keys as spots.
         */
        private final Map<String, Integer> owners = new HashMap<>();
        /**
         * Avatar bitmaps cached by portrait index.
         */
        private final Map<Integer, Bitmap> faces = new HashMap<>();
        private final Bitmap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Layout from the last draw; sx, sy and nearest use it, so hit-testing follows the
         * previous frame.
         */
        private float scale, offX, offY;
        /**
         * pan is the horizontal drag offset, clamped on every draw; downX and lastX track the
         * finger.
         */
        private float pan, downX, lastX; private boolean dragging;
        float insetL, insetR; // отступы видимой области карты слева и справа
        boolean emission; // выброс: вспышки чаще и красное свечение
        /**
         * Time of the next scheduled flash, and the start time of the current one.
         */
        private long nextBolt = SystemClock.uptimeMillis() + 4000L, boltAt; // вспышки планируются заранее (не каждый кадр)

        // постоянные метки карты: уровень и игра
        private static final String[][] LANDMARKS = {
            {"l01_escape","soc"},{"l02_garbage","soc"},{"l03_agroprom","soc"},
            {"l04_darkvalley","soc"},{"l05_bar","soc"},{"l08_yantar","soc"},
            {"l07_military","soc"},{"l10_radar","soc"},{"l11_pripyat","soc"},
            {"l12_stancia","soc"},{"l06_rostok","soc"},
            {"zaton","cop"},{"jupiter","cop"},
            {"marsh","cs"},{"red_forest","cs"},{"limansk","cs"}
        };

        HubMap(Context c) {
            super(c);
            // Map bitmap; onDraw draws nothing if it is null.
            map = SocialArt.bmp(c, R.drawable.sc_hub_map);
            setClickable(true);
            // Seeds the spots with landmarks only.
            setPeople(new ArrayList<>()); // пока только постоянные метки
        }
        private float px(float dp) { return HubViews.px(getContext(), dp); }

        // расставляет игроков в игре по меткам; несколько игроков на одной метке — одна стопка
        void setPeople(List<JSONObject> people) {
            // Spots are rebuilt from scratch on each call, landmarks first, so players from an
            // earlier call never linger.
            spots.clear();
            for (String[] lm : LANDMARKS) spot(lm[1], lm[0]);
            for (JSONObject p : people) {
                JSONObject on = p.optJSONObject("online");
                if (on == null || !"game".equals(on.optString("state"))) continue; // только игроки в игре
                String g = on.optString("game");
                // The level is resolved to a map section, and an a/ prefix is dropped so it
                // matches the LEVEL_POS keys.
                String sec = SocialViews.SectionMap.sectionOf(g, on.optString("level",""));
                if (sec == null) continue;
                if (sec.startsWith("a/")) sec = sec.substring(2);
                Spot s = spot(g, sec);
                if (s == null) continue; // нет позиции на карте
                // An empty spot tagged with another game is replaced by one tagged with this
                // player's game and level. Its color and tap target then follow the first player,
                // and later players join it unchanged.
                if (s.people.isEmpty() && !g.equals(s.game)) s = retag(s, g, sec);
                s.people.add(p);
            }
            invalidate();
        }
        // ключ метки по позиции уровня на карте
        static String placeKey(String game, String level) {
            String sec=SocialViews.SectionMap.sectionOf(game,level);
            if(sec==null) return null;
            if(sec.startsWith("a/")) sec=sec.substring(2);
            float[] p=SocialViews.LEVEL_POS.get(sec);
            // Uses the same rounding as spot(): position times 40, so positions in the same 1/40
            // grid cell share a key; (0.25, 0.6) gives "10:24". Returns null when the level has no
            // section or no position.
            return p==null?null:Math.round(p[0]*40)+":"+Math.round(p[1]*40);
        }

        // цвета фракций-владельцев по ключам меток
        void setOwners(JSONArray places) {
            // Owners are replaced completely on every call; null places clear all rings.
            owners.clear();
            final Map<String,Long> best=new HashMap<>();
            if(places!=null) for(int i=0;i<places.length();i++){
                JSONObject pl=places.optJSONObject(i);
                if(pl==null||pl.isNull("owner")) continue;
                String k=placeKey(pl.optString("game"),pl.optString("level"));
                if(k==null) continue;
                long strength=0; JSONArray top=pl.optJSONArray("top");
                // Strength is the points of the first entry in top; a missing or empty top counts
                // as 0.
                if(top!=null&&top.length()>0) strength=top.optJSONObject(0).optLong("points");
                // Only a strictly stronger place replaces the stored one, so on equal strength the
                // earlier place keeps the key.
                if(!best.containsKey(k)||best.get(k)<strength){ // при коллизии побеждает СИЛЬНЕЙШЕЕ владение
                    best.put(k,strength);
                    // The owner string is mapped to a faction index and then to that faction's
                    // color.
                    owners.put(k,SocialArt.FACTION_COLORS[SocialArt.factionIdx(pl.optString("owner"))]);
                }
            }
            invalidate();
        }
        /**
         * Reverse lookup by identity, linear in the number of spots; returns null if the spot is
         * not in the map.
         */
        String keyOf(Spot s){ for(Map.Entry<String,Spot> e:spots.entrySet()) if(e.getValue()==s) return e.getKey(); return null; }

        /**
         * Returns the spot at the level's grid key, creating it if absent; returns null when the
         * level has no position.
         */
        private Spot spot(String game, String level) {
            float[] pos = SocialViews.LEVEL_POS.get(level);
            if (pos == null) return null;
            String k = Math.round(pos[0] * 40) + ":" + Math.round(pos[1] * 40);
            Spot existing = spots.get(k);
            if (existing != null) return existing; // метка на этом месте уже есть
            String sectionKey = SocialViews.SectionMap.key(game, level);
            String name = SocialViews.SectionMap.nameOf(sectionKey);
            // If the section key has no name of its own, the name for the bare level is used
            // instead.
            if (name.equals(sectionKey)) name = SocialViews.SectionMap.nameOf(level);
            Spot created = new Spot(pos[0], pos[1], game, level, name);
            spots.put(k, created);
            return created;
        }

        /**
         * Replaces a spot with a copy for another game that keeps its position and name. setValue
         * keeps the same slot in the insertion order.
         */
        private Spot retag(Spot old, String game, String level) {
            Spot replacement = new Spot(old.x, old.y, game, level, old.name);
            for (Map.Entry<String, Spot> e : spots.entrySet()) if (e.getValue() == old) { e.setValue(replacement); break; }
            return replacement;
        }

        private Bitmap face(int idx) {
            Bitmap f = faces.get(idx);
            // Loaded on first use per portrait index and reused on later frames.
            if (f == null) { f = SocialArt.avatar(getContext(), idx); faces.put(idx, f); }
            return f;
        }

        /**
         * Maps map fractions to view pixels using the scale and offsets of the last draw.
         */
        private float sx(float nx) { return offX + nx * map.getWidth() * scale; }
        private float sy(float ny) { return offY + ny * map.getHeight() * scale; }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Remembers the spot under the press; a tap fires only if the release lands on
                    // the same spot.
                    pressed = nearest(e.getX(), e.getY());
                    downX = lastX = e.getX(); dragging = false;
                    // горизонтальный пан карты забираем у родителя
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement beyond 8dp turns the gesture into a pan, and from then on no tap is
                    // reported.
                    if (!dragging && Math.abs(e.getX() - downX) > px(8)) dragging = true;
                    // pan accumulates raw deltas here; onDraw clamps it.
                    if (dragging) { pan += e.getX() - lastX; invalidate(); }
                    lastX = e.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = null;
                    break;
                case MotionEvent.ACTION_UP: {
                    Spot hit = dragging ? null : nearest(e.getX(), e.getY());
                    if (hit != null && hit == pressed && listener != null) listener.onLevel(hit.game, hit.level);
                    pressed = null;
                    break;
                }
            }
            // The event is always consumed, so the whole gesture stays with the map.
            super.onTouchEvent(e);
            return true;
        }
        /**
         * Spot under the current press; null outside a gesture or after a cancel.
         */
        private Spot pressed;

        private Spot nearest(float x, float y) {
            // ближайшая метка в радиусе 32dp
            float best = px(32) * px(32);
            Spot found = null;
            for (Spot s : spots.values()) {
                float dx = sx(s.x) - x, dy = sy(s.y) - y, d = dx * dx + dy * dy;
                if (d < best) { best = d; found = s; }
            }
            return found;
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // With no bitmap or no width yet, nothing is drawn and no redraw is scheduled.
            if (map == null || w <= 0) return;
            long now = SystemClock.uptimeMillis();
            // Clears shader and filters left over from the previous frame.
            paint.setShader(null); paint.setColorFilter(null); paint.setMaskFilter(null);
            // фон
            paint.setColor(0xFF0B0B09); c.drawRect(0, 0, w, h, paint);
            // масштаб по высоте, горизонтальный пан ограничен отступами
            float side = Math.max(w * 0.30f, w - insetL - insetR);
            // The scale makes the map cover both that width and the full height.
            scale = Math.max(side / map.getWidth(), h / map.getHeight());
            float ow = map.getWidth() * scale;
            float lo = insetL + (side - ow) / 2f, hi = w - insetR - ow;
            // Clamps offX = lo + pan into [min(lo, hi), max(lo, insetL)]. Example: w=1000 with no
            // insets, a 2000x1000 map and h=600 give scale 0.6, ow=1200, lo=-100 and hi=-200. offX
            // then stays in [-200, 0] and pan in [-100, 100], so the map always covers the view.
            pan = Math.max(Math.min(lo, hi) - lo, Math.min(Math.max(lo, insetL) - lo, pan));
            offX = lo + pan;
            // Centered vertically; with height-based scaling the overflow is split evenly.
            offY = (h - map.getHeight() * scale) / 2f;
            rect.set(offX, offY, offX + map.getWidth() * scale, offY + map.getHeight() * scale);
            paint.setColor(0xFFFFFFFF);
            c.drawBitmap(map, null, rect, paint);
            // затемнение краёв карты
            float fade = px(70);
            // The left and right map edges fade fully into the background, while the top and
            // bottom 40dp of the view are only partly darkened.
            paint.setShader(new LinearGradient(rect.left, 0, rect.left + fade, 0, 0xFF0B0B09, 0x000B0B09, Shader.TileMode.CLAMP));
            c.drawRect(rect.left - 1, 0, rect.left + fade, h, paint);
            paint.setShader(new LinearGradient(rect.right - fade, 0, rect.right, 0, 0x000B0B09, 0xFF0B0B09, Shader.TileMode.CLAMP));
            c.drawRect(rect.right - fade, 0, rect.right + 1, h, paint);
            paint.setShader(new LinearGradient(0, 0, 0, px(40), 0x990B0B09, 0x000B0B09, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, px(40), paint);
            paint.setShader(new LinearGradient(0, h - px(40), 0, h, 0x000B0B09, 0x990B0B09, Shader.TileMode.CLAMP));
            c.drawRect(0, h - px(40), w, h, paint);
            paint.setShader(null);
            // редкие вспышки; во время выброса чаще
            if (now > nextBolt) {
                boltAt = now;
                nextBolt = now + (emission ? 900 + (long) (Math.random() * 1800) : 3500 + (long) (Math.random() * 6000));
            }
            // Over 450 ms the sine runs three half-periods; the negative one clamps to 0, giving
            // two blinks (0–150 ms and 300–450 ms) with a peak alpha of 0x60.
            float flash = (now - boltAt) < 450
                    ? (float) Math.max(0, Math.sin((now - boltAt) / 450.0 * Math.PI * 3)) : 0;
            if (flash > 0) {
                // The glow is centered on a fixed map point near the top right, so it moves with
                // the pan.
                paint.setShader(new RadialGradient(sx(0.86f), sy(0.12f), w * 0.2f,
                        ((int) (flash * 0x60) << 24) | 0xFF5040, 0x00FF5040, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
            }
            if (emission) { // красное свечение выброса
                paint.setShader(new RadialGradient(sx(0.85f), sy(0.15f), w * 0.9f,
                        0x66C01810, 0x30600808, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
            }
            // A 0..1 pulse with a period of about 3.3 s (2π·520 ms).
            float pulse = (float) (Math.sin(now / 520.0) * 0.5 + 0.5);
            // фаза бегущего пунктира колец владения
            float flowPhase = (now % 6000L) / 6000f * px(24);
            // кольца владения фракций под метками
            for (Map.Entry<String, Spot> owned : spots.entrySet()) {
                Integer ownerColor = owners.get(owned.getKey());
                if (ownerColor == null) continue;
                Spot spot = owned.getValue();
                float cx = sx(spot.x), cy = sy(spot.y), radius = px(50);
                // The selected spot gets a more opaque center.
                boolean chosen = owned.getKey().equals(selected);
                int rgb = ownerColor & 0xFFFFFF;
                // The color fades from the owner color with high alpha to fully transparent at the
                // rim.
                paint.setShader(new RadialGradient(cx, cy, radius,
                        new int[]{rgb | (chosen ? 0x90000000 : 0x70000000), rgb | 0x38000000, rgb},
                        new float[]{0f, 0.70f, 1f}, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, radius, paint);
                paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(px(chosen ? 2.6f : 2.0f));
                paint.setColor(rgb | 0xF0000000);
                paint.setPathEffect(new DashPathEffect(new float[]{px(7), px(5)}, flowPhase));
                c.drawCircle(cx, cy, radius * 0.78f, paint);
                paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
            }
            textPaint.setTypeface(SocialArt.COND);
            // два прохода: сначала пустые метки, затем метки с игроками поверх них
            for (int pass = 0; pass < 2; pass++) {
                for (Spot spot : spots.values()) {
                    int people = spot.people.size(); // 0=пустое, иначе стопка игроков
                    // Pass 0 draws empty spots and pass 1 draws stacks, so stacks overlap plain
                    // markers.
                    if ((people > 0) != (pass == 1)) continue;
                    float cx = sx(spot.x), cy = sy(spot.y);
                    // Skips spots outside the visible area plus a small margin.
                    if (cx < insetL - px(10) || cx > w - insetR + px(10)
                            || cy < -px(20) || cy > h + px(20)) continue;
                    if (people == 0) {
                        paint.setColor(0xFFAE3CE8);
                        float d = px(3.2f);
                        // Rotating the square by 45° makes a diamond marker.
                        c.save(); c.rotate(45, cx, cy);
                        c.drawRect(cx - d, cy - d, cx + d, cy + d, paint);
                        c.restore();
                        label(c, Lang.t(spot.name).toUpperCase(RU), cx, cy + px(15), 0xFFEDE6D2, px(11));
                        continue;
                    }
                    int col = gameColor(spot.game);
                    // The glow breathes between 20dp and 24dp with the pulse.
                    float glow = px(20) + px(4) * pulse;
                    paint.setShader(new RadialGradient(cx, cy, glow * 1.8f,
                            (col & 0xFFFFFF) | 0x88000000, col & 0xFFFFFF, Shader.TileMode.CLAMP));
                    c.drawCircle(cx, cy, glow * 1.8f, paint);
                    paint.setShader(null);
                    // СТОПКА: до 3 лиц внахлёст, при большем числе — бейдж с числом
                    int show = Math.min(3, people);
                    // A single player gets a larger face.
                    float faceSize = px(people > 1 ? 30 : 36);
                    float over = faceSize * 0.62f;
                    // Faces overlap, stepping by 62% of their size, and the row is centered. With
                    // 5 players: 3 faces of 30dp, a step of 18.6dp, a width of 67.2dp and startX =
                    // cx - 33.6dp.
                    float startX = cx - (faceSize + over * (show - 1)) / 2f;
                    // Drawn right to left, so the first player's face ends up on top.
                    for (int k = show - 1; k >= 0; k--) {
                        JSONObject person = spot.people.get(k);
                        float faceX = startX + over * k + faceSize / 2f;
                        paint.setColor(0xFF0B0B09);
                        c.drawCircle(faceX, cy, faceSize / 2f + px(2.5f), paint); // тёмная подложка под лицом
                        rect.set(faceX - faceSize / 2f, cy - faceSize / 2f, faceX + faceSize / 2f, cy + faceSize / 2f);
                        paint.setColor(0xFFFFFFFF);
                        // The portrait index defaults to 1 when missing.
                        SocialViews.drawCircleBitmap(c, face(person.optInt("portrait", 1)), rect, paint);
                        Bitmap frame = frameOf(getContext(), person);
                        if (frame != null) drawFrame(c, frame, rect, paint);
                        else { // без рамки — обводка цветом игры
                            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(2));
                            paint.setColor(col); c.drawCircle(faceX, cy, faceSize / 2f + px(1), paint);
                            paint.setStyle(Paint.Style.FILL);
                        }
                    }
                    // точка-индикатор в правом верхнем углу стопки
                    float dotX = startX + over * (show - 1) + faceSize - px(4), dotY = cy - faceSize / 2f + px(4);
                    // The status dot has a dark ring and sits at the top right of the last face.
                    paint.setColor(0xFF0B0B09); c.drawCircle(dotX, dotY, px(5), paint);
                    paint.setColor(0xFF5FD068); c.drawCircle(dotX, dotY, px(3.6f), paint);
                    if (people > 3) // больше трёх — бейдж с числом игроков
                        SocialViews.drawBadge(c, startX + over * (show - 1) + faceSize + px(4),
                                cy + faceSize / 2f - px(4), people, paint, textPaint, getContext());
                    // The label adds the player count when more than one player is present.
                    label(c, Lang.t(spot.name).toUpperCase(RU) + (people > 1 ? "  ·  " + people : ""),
                            cx, cy + faceSize / 2f + px(15), SocialPage.ACCENT, px(11.5f));
                }
            }
            // Redraws about 30 times a second while the view is shown; this drives the pulse, dash
            // flow, flashes and emission.
            if (isShown()) postInvalidateDelayed(33);
        }

        private void label(Canvas c, String s, float cx, float y, int color, float size) {
            textPaint.setTextSize(size); textPaint.setLetterSpacing(0.10f); textPaint.setTextAlign(Paint.Align.CENTER);
            // The text sits on a dark, blurred shadow drawn twice, then the colored text goes on
            // top for legibility over the map.
            textPaint.setColor(0xF0000000);
            textPaint.setMaskFilter(new BlurMaskFilter(px(3.5f), BlurMaskFilter.Blur.NORMAL));
            c.drawText(s, cx, y, textPaint); c.drawText(s, cx, y, textPaint);
            textPaint.setMaskFilter(null);
            textPaint.setColor(color);
            c.drawText(s, cx, y, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setLetterSpacing(0f);
        }
    }

    // рамка аватара из «look.frame» профиля
    static Bitmap frameOf(Context c, JSONObject p) {
        JSONObject look = p == null ? null : p.optJSONObject("look");
        String f = look == null || look.isNull("frame") ? null : look.optString("frame", null);
        // A missing profile, missing look, or null or empty frame yields null; otherwise the
        // resource named sc_ plus the frame value is loaded.
        return (f == null || f.isEmpty()) ? null : SocialArt.res(c, "sc_" + f);
    }
    // цвет ника из «look.color»; иначе — fallback
    static int nickColor(JSONObject p, int fallback) {
        JSONObject look = p == null ? null : p.optJSONObject("look");
        String s = look == null || look.isNull("color") ? null : look.optString("color", null);
        if (s == null || s.isEmpty()) return fallback;
        // Hex with or without #, with alpha forced opaque: "#80FF00" gives 0xFF80FF00. Non-hex
        // text, or an 8-digit value above 0x7FFFFFFF such as "FF112233", throws and returns the
        // fallback.
        try { return 0xFF000000 | Integer.parseInt(s.replace("#", ""), 16); }
        catch (NumberFormatException e) { return fallback; }
    }
    static String titleOf(JSONObject p) { // титул из «look.title»
        JSONObject look = p == null ? null : p.optJSONObject("look");
        String t = look == null || look.isNull("title") ? null : look.optString("title", null);
        // Returns null when the title is missing or empty.
        return (t == null || t.isEmpty()) ? null : t;
    }
    static void drawFrame(Canvas c, Bitmap frame, RectF r, Paint p) {
        if (frame == null) return;
        float cx = r.centerX(), cy = r.centerY();
        // The frame box is 1.42 times the avatar rect and centered on it, so a 36dp face gets a
        // 51.12dp frame.
        float w = r.width() * 1.42f / 2f, h = r.height() * 1.42f / 2f;
        RectF big = new RectF(cx - w, cy - h, cx + w, cy + h);
        p.setColor(0xFFFFFFFF); SocialArt.fit(c, frame, big, p);
    }

    // арт локации по подстроке в имени уровня
    static Bitmap locArt(Context c, String loc) {
        // A null or empty name has no art.
        if (loc == null || loc.isEmpty()) return null;
        // Lowercased with the root locale, so matching does not depend on the device language.
        String s = loc.toLowerCase(Locale.ROOT);
        String[][] rules = {
            {"escape","escape"},{"y04_pole","escape"},
            {"garbage","garbage"},{"trucks","garbage"},
            {"agro","agroprom"},
            {"darkvalley","darkvalley"},{"labx18","darkvalley"},{"darkscape","darkvalley"},
            {"bar","bar"},{"rostok","wild"},
            {"yantar","yantar"},{"brainlab","yantar"},
            {"military","military"},{"radar","radar"},{"bunker","radar"},
            {"red_forest","redforest"},{"limansk","limansk"},
            {"hospital","pripyat"},{"labx8","pripyat"},{"pripyat","pripyat"},
            {"stancia","chnpp"},{"sarcofag","chnpp"},{"monolith","chnpp"},
            {"generators","chnpp"},{"warlab","chnpp"},
            {"zaton","zaton"},{"jupiter","jupiter"},{"marsh","marsh"},{"deadcity","deadcity"}};
        // The first rule in table order whose key occurs in the name wins: "l03_agroprom" matches
        // agro and loads sc_loc_agroprom. No match returns null.
        for (String[] rule : rules)
            if (s.contains(rule[0])) return SocialArt.res(c, "sc_loc_" + rule[1]);
        return null;
    }

}
