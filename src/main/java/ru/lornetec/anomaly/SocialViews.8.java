package ru.lornetec.anomaly;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/* Кастомные вьюхи соцраздела: кнопки, точки дней, ПДА, медали, полосы влияния, хексы. */
final class SocialViews {
    /** Локаль для заглавных надписей. */
    static final Locale RU = new Locale("ru");
    /** Позиции уровней на карте: доли ширины и высоты {x, y}. */
    static final Map<String, float[]> LEVEL_POS = new HashMap<>();

    /** Кнопка-пластина: стальная или янтарная, текст по центру заглавными. */
    static final class Plate extends View {
        static final int[] STEEL_SPEC = {R.drawable.plate, 180, 70, 180, 70};
        static final int[] AMBER_SPEC = {R.drawable.plate_amber, 240, 70, 240, 70};
        String text;
        final boolean amber; boolean busy;
        /** Флаг нажатия (0 или 1): включает оверлей поверх пластины. */
        private float press;
        /** Размер текста, dp. */
        float textDp = 15;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        Plate(Context c, String text, boolean amber) {
            super(c); this.text = text; this.amber = amber;
            setClickable(true);
        }

        void setText(String t) { text = t; invalidate(); }

        @Override public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Pressing shrinks the button quickly (60 ms), releasing restores it more slowly (180
            // ms).
            animate().scaleX(pressed ? 0.96f : 1f).scaleY(pressed ? 0.96f : 1f)
                .setDuration(pressed ? 60 : 180).start();
            press = pressed ? 1f : 0f;               // оверлей нажатия
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            // The Paint is shared across draws, so shader, filter and mask are reset first,
            // otherwise the previous frame's state carries over.
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            float w = getWidth(), h = getHeight();
            float sw = Math.max(1f, px(getContext(), 1));
            // The rectangle is inset by the stroke width so the outline is not cut off at the
            // view's edges.
            r.set(sw, sw, w - sw, h - sw);
            float cr = px(getContext(), 6);
            if (amber) {
                p.setShader(new LinearGradient(0, 0, 0, h, isEnabled() ? 0xFFD68AFB : 0xFF7A558A,
                    isEnabled() ? 0xFF8A2AC0 : 0xFF5A386A, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, cr, cr, p);
                /* светлая кромка сверху — «выпуклость» */
                p.setShader(new LinearGradient(0, 0, 0, h * 0.5f, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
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
                p.setColor(amber ? 0x26000000 : 0x18FFFFFF);
                c.drawRoundRect(r, cr, cr, p);
            }
            // Alpha is reset after the overlay, because the overlay colours carry their own
            // transparency.
            p.setAlpha(255);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), textDp));
            tp.setLetterSpacing(0.2f); tp.setTextAlign(Paint.Align.CENTER);
            // While busy, an ellipsis is shown instead of the text; the label goes through Lang.t,
            // then to upper case in the Russian locale.
            String label = busy ? "…" : Lang.t(text).toUpperCase(RU);
            /* Ручной автоподгон: длинная надпись ужимается по ширине,
             * чтобы не вылезать за обводку. */
            float maxW = w - px(getContext(), 20);
            // Size is reduced proportionally. Example: at 15 dp, a 300 px label with maxW 200
            // becomes 10 dp. It is measured at spacing 0.2, which is wider than the 0.14 used for
            // drawing, so some extra room remains.
            if (tp.measureText(label) > maxW)
                tp.setTextSize(tp.getTextSize() * maxW / tp.measureText(label));
            tp.setLetterSpacing(0.14f);
            tp.setColor(amber ? (isEnabled() ? 0xFF15061A : 0x8815061A)
                : (isEnabled() ? 0xFFE3D3EC : 0xFF8C8674));
            // Baseline shift that centres the glyph box vertically: half of (descent + ascent) is
            // negative.
            float ty = h / 2f - (tp.descent() + tp.ascent()) / 2f;
            c.drawText(label, w / 2f, ty, tp);
        }
    }

    /** Ряд точек-дней: горят первые ((days - 1) % total) + 1. */
    static final class Pips extends View {
        int days, total = 7;                     // days — счётчик дней, total — точек в ряду
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Pips(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            Context ctx = getContext();
            float h = getHeight();
            float gap = px(ctx, 5);
            /* авто-шаг: влезают в ширину */
            float sz = Math.min(h, (getWidth() - gap * (total - 1)) / total);
            /* зажжённые точки идут по кругу: после total дней ряд начинается заново */
            int lit = days <= 0 ? 0 : ((days - 1) % total) + 1;
            for (int i = 0; i < total; i++) {
                float cx = i * (sz + gap) + sz / 2f, cy = h / 2f;
                if (i < lit) {
                    p.setShader(new RadialGradient(cx - sz * 0.15f, cy - sz * 0.15f, sz * 0.7f,
                        0xFFD17FFA, 0xFF9019B1, Shader.TileMode.CLAMP));
                    c.drawCircle(cx, cy, sz / 2f, p);
                    p.setShader(null);
                } else {
                    p.setColor(0xFF0B0A08);
                    c.drawCircle(cx, cy, sz / 2f, p);
                }
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 1));
                p.setColor(i < lit ? 0xCCDEA4FB : 0x55AE3CE8);   // у горящих рамка ярче
                c.drawCircle(cx, cy, sz / 2f - px(ctx, 0.5f), p);
                p.setStyle(Paint.Style.FILL);
            }
        }
    }

    /** Карточка мутанта: портрет по виду, количество ×n и имя внизу. */
    static final class MutantCard extends View {
        final String species, name;
        final long n;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path clip = new Path();
        MutantCard(Context c, String species, String name, long n) {
            super(c); this.species = species; this.name = name; this.n = n;
        }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // The square under the portrait leaves 16 dp at the bottom for the name.
            float side = Math.min(w, h - px(ctx, 16));
            r.set((w - side) / 2f, 0, (w + side) / 2f, side);
            clip.reset();
            clip.addRoundRect(r, px(ctx, 5), px(ctx, 5), Path.Direction.CW);
            c.save();
            // The rounded clip applies to both the portrait and the darkening; the frame is drawn
            // after restore, over the full edge.
            c.clipPath(clip);
            p.setColor(Color.WHITE);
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
            tp.setTextSize(px(ctx, 18)); tp.setColor(0xFFD17FFA);
            tp.setShadowLayer(px(ctx, 4), 0, 0, 0xFF000000);
            // The count is drawn over the darkened bottom of the portrait, 7 dp above its edge.
            c.drawText(Lang.t("×" + ShopPage.fmt(n)), r.centerX(),
                r.bottom - px(ctx, 7), tp);
            tp.clearShadowLayer();
            tp.setTextSize(px(ctx, 10.5f)); tp.setColor(0xFFE3D3EC);
            // The name is trimmed to the view's full width before Lang.t, so the translation may
            // not match the measured width.
            c.drawText(Lang.t(TextUtils.ellipsize(name, tp, w, TextUtils.TruncateAt.END).toString()),
                w / 2f, h - px(ctx, 2), tp);
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Медаль: значок, под ним название; пока не получена — серая,
     *  с полосой прогресса value/goal. */
    static final class Medal extends View {
        final String id, title;
        final boolean done;
        final long value, goal;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        Medal(Context c, JSONObject m) {
            super(c);
            id = m.optString("id"); title = m.optString("title");
            done = m.optBoolean("done"); value = m.optLong("value");
            // goal is at least 1, so the value/goal progress division never divides by zero, even
            // when the key is missing or 0.
            goal = Math.max(1, m.optLong("goal", 1));
        }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            float dp = Math.min(w, h * 0.7f);
            r.set(w / 2f - dp / 2f, 0, w / 2f + dp / 2f, dp);
            Bitmap b = SocialArt.medal(ctx, id);
            if (b != null) {
                if (!done) {                       // не получена — серая и полупрозрачная
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0f);
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    // setAlpha is called after the colour filter is set and is reset to 255 after
                    // drawing, so the next draw starts opaque.
                    p.setAlpha(0x5A);
                } else {                           // получена — с ореолом
                    p.setColor(Color.WHITE);
                    p.setShader(new RadialGradient(r.centerX(), r.centerY(), dp * 0.6f,
                        0x44AE3CE8, 0x00000000, Shader.TileMode.CLAMP));
                    c.drawCircle(r.centerX(), r.centerY(), dp * 0.6f, p);
                    p.setShader(null);
                }
                SocialArt.fit(c, b, r, p);
                p.setColorFilter(null); p.setAlpha(255);
            }
            tp.setTypeface(SocialArt.COND); tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(px(ctx, 10.5f));
            tp.setColor(done ? 0xFFE3D3EC : 0xFF8C8674);
            c.drawText(Lang.t(TextUtils.ellipsize(title, tp, w - px(ctx, 2), TextUtils.TruncateAt.END).toString()),
                w / 2f, dp + px(ctx, 12), tp);
            if (!done) {                           // полоса прогресса
                float bw = w * 0.7f, bx = w / 2f - bw / 2f, by = dp + px(ctx, 17);
                float h2 = px(ctx, 3);
                p.setColor(0xFF1A1813);
                c.drawRect(bx, by, bx + bw, by + h2, p);
                p.setColor(0xFFAE3CE8);
                // The fill is capped at the full width when value exceeds goal. A negative value
                // would give a negative width, which draws nothing.
                c.drawRect(bx, by, bx + bw * Math.min(1f, value / (float) goal), by + h2, p);
            }
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Экран ПДА: кусок карты вокруг уровня с мигающим маркером,
     *  полосы развёртки, подпись, поверх — рамка ПДА. */
    static final class Pda extends View {
        String level, label;
        boolean live;                         // маяк горит зелёным
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        Pda(Context c, String level, String label, boolean live) { super(c); this.level = level; this.label = label; this.live = live; }

        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            Context ctx = getContext();
            Bitmap b = SocialArt.bmp(ctx, R.drawable.sc_ui_pda);
            float w = getWidth(), h = getHeight();
            /* Рамка ПДА вписывается с сохранением пропорций; координаты
             * экрана заданы в пикселях исходной картинки. */
            float s = Math.min(w / b.getWidth(), h / b.getHeight());
            float dw = b.getWidth() * s, dh = b.getHeight() * s;
            float ox = (w - dw) / 2f, oy = (h - dh) / 2f;
            RectF r = this.r;
            // Screen corners in the source image's pixels (104,168)-(696,478), scaled by s and
            // shifted by the letterbox offset.
            r.set(ox + 104 * s, oy + 168 * s, ox + 696 * s, oy + 478 * s);
            c.save();
            c.clipRect(r);
            p.setColor(0xFF0A0F0B);
            c.drawRect(r, p);
            float[] pos = level == null ? null : LEVEL_POS.get(level);
            Bitmap map = SocialArt.bmp(ctx, R.drawable.sc_map);
            if (pos != null && map != null) {               // кроп карты вокруг позиции уровня
                // The visible window spans 1/3.2 of the map width, and its height follows the
                // screen's aspect ratio. Example: with a 3200 px map and a 592×310 screen, the
                // crop is 1000×~524 px.
                float mw = map.getWidth() / 3.2f, mh = r.height() * mw / r.width();   // в кадре 1/3.2 ширины карты
                float fx = pos[0] * map.getWidth(), fy = pos[1] * map.getHeight();
                // The crop is clamped to the map, so a level near an edge stays inside the frame
                // and its marker moves off centre instead. This assumes the crop is no larger than
                // the map; if mw exceeds the map width, max(0, …) gives 0.
                float sx = Math.max(0, Math.min(map.getWidth() - mw, fx - mw / 2f));
                float sy = Math.max(0, Math.min(map.getHeight() - mh, fy - mh / 2f));
                c.drawBitmap(map, new Rect(Math.round(sx), Math.round(sy),
                    Math.round(sx + mw), Math.round(sy + mh)), r, p);
                p.setColor(0x401A3A28);      // тонировка поверх карты
                c.drawRect(r, p);
                // The marker is placed by the level's offset inside the crop, scaled to the screen
                // rectangle, so it follows the clamping above.
                float px = r.left + (fx - sx) / mw * r.width();
                float py = r.top + (fy - sy) / mh * r.height();   // маркер уровня,
                int dot = live ? 0xFF6BDC6B : 0xFFAF5BDA;         // цвет зависит от live
                float a = phase();
                p.setStyle(Paint.Style.STROKE);                   // расходящийся пинг
                p.setStrokeWidth(px(ctx, 1.5f));
                // Ping alpha falls from 200 to 0 as the phase goes from 0 to 1 while the radius
                // grows from 5 to 21 dp; the RGB comes from dot.
                p.setColor(dot & 0xFFFFFF | ((int)(200 * (1 - a)) << 24));
                c.drawCircle(px, py, px(ctx, 5 + a * 16), p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(dot);
                p.setShadowLayer(px(ctx, 6), 0, 0, dot);
                c.drawCircle(px, py, px(ctx, 4.5f), p);
                p.clearShadowLayer();
            }
            p.setColor(0x30000000);          // полосы развёртки
            for (float yy = r.top; yy < r.bottom; yy += px(ctx, 3))
                c.drawRect(r.left, yy, r.right, yy + px(ctx, 1), p);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(ctx, 8.5f));
            tp.setLetterSpacing(0.14f); tp.setColor(0xFFE3D3EC); tp.setShadowLayer(3, 0, 0, 0xFF000000);
            // The label is trimmed to the screen width minus 10 dp of padding and drawn inside the
            // clip, so it does not extend past the screen.
            CharSequence lab = TextUtils.ellipsize(label, tp, r.width() - px(ctx, 10), TextUtils.TruncateAt.END);
            c.drawText(Lang.t(lab.toString()), r.left + px(ctx, 5), r.top + px(ctx, 11), tp);
            tp.clearShadowLayer();
            c.restore();
            // The frame is drawn last with plain white paint so it covers the clipped screen
            // edges.
            p.setColor(Color.WHITE);
            r.set(ox, oy, ox + dw, oy + dh);
            c.drawBitmap(b, null, r, p);
            // Redraws about 25 times a second only while a marker is shown; without a level
            // position the view stays static.
            if (pos != null) postInvalidateDelayed(40);       // анимация пинга
        }
    }

    interface MapListener {
        void onFilter(int filter);

        void onLevel(String level);
    }

    static final class LevelChip extends View {
        final int level;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        LevelChip(Context c, int level) { super(c); this.level = level; }
        @Override protected void onMeasure(int ws, int hs) {
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), 10.5f));
            // Width equals a 20 dp icon with gap plus the width of the number; the height is fixed
            // at 18 dp and ignores the parent's constraints.
            int w = Math.round(px(getContext(), 20) + tp.measureText(String.valueOf(level)));  // значок + число
            setMeasuredDimension(w, Math.round(px(getContext(), 18)));
        }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            float h = getHeight();
            // The rank icon is square, its side equal to the height, and the number starts 2 dp to
            // its right.
            r.set(0, 0, h, h);
            /* значок ранга по уровню, справа — число */
            SocialArt.fit(c, SocialArt.rank(getContext(), level), r, p);
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(getContext(), 10.5f));
            tp.setColor(0xFFD17FFA);
            c.drawText(String.valueOf(level), h + px(getContext(), 2),
                h / 2f - (tp.descent() + tp.ascent()) / 2f, tp);
        }
    }

    static final class InfluenceBar extends View {
        final String label;
        final long value, max;
        final int color;
        final boolean mine;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        InfluenceBar(Context c, String label, long value, long max, int color, boolean mine) {
            // max is at least 1, so value * w / max is always defined.
            super(c); this.label = label; this.value = value; this.max = Math.max(1, max);
            this.color = color; this.mine = mine;
        }
        @Override protected void onDraw(Canvas c) {
            /* Плашка: тёмный фон, заливка по доле value/max,
             * подпись слева, число справа. */
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            r.set(0, 0, w, h);
            p.setColor(0xFF0B0A08);
            c.drawRoundRect(r, px(ctx, 3), px(ctx, 3), p);
            // The fill is at least 6 dp, so a zero share still shows a stub. A value above max
            // draws past the width, and the round rect clips to the view.
            float fill = Math.max(px(ctx, 6), value * w / max);
            r.set(0, 0, fill, h);
            p.setShader(new LinearGradient(0, 0, fill, 0,
                0x66000000 | (color & 0xFFFFFF), color, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, px(ctx, 3), px(ctx, 3), p);
            p.setShader(null);
            if (mine) {                       // своя — рамка по всей плашке
                r.set(0, 0, w, h);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 1.4f));
                p.setColor(0xFFE3D3EC);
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
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Path path = new Path();
        int emblem, color;
        Hex(Context c, int emblem, int color) { super(c); this.emblem = emblem; this.color = color; }
        void set(int emblem, int color) { this.emblem = emblem; this.color = color; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            p.setColor(Color.WHITE); p.setShader(null);
            p.setColorFilter(null); p.setMaskFilter(null);
            draw(c, getContext(), 0, 0, getWidth(), getHeight(), emblem, color, p, r, path);
        }
        /**
         * Static drawing with external Paint, RectF and Path lets the badge be drawn on any canvas
         * without creating objects. The caller passes a Paint without shader, filter or mask.
         */
        static void draw(Canvas c, Context ctx, float x, float y, float w, float h, int emblem, int color,
                Paint p, RectF r, Path path) {
            Bitmap b = SocialArt.bmp(ctx, R.drawable.sc_ui_hex);
            float s = Math.min(w / b.getWidth(), h / b.getHeight());
            float dw = b.getWidth() * s, dh = b.getHeight() * s;
            float ox = x + (w - dw) / 2f, oy = y + (h - dh) / 2f;
            int cc = SocialArt.clanColor(color);
            p.setColor(Color.WHITE);
            float cx = ox + dw / 2f, cy = dh / 2f + oy;
            float rx = dw * 0.4f, ry = dh * 0.42f;
            path.reset();
            for (int i = 0; i < 6; i++) {          // шестиугольник вершиной вверх
                // Angles start at -90°, so vertex 0 points up. The radii are 0.4/0.42 of the
                // frame, so the base fits inside it.
                double a = i * Math.PI / 3 - Math.PI / 2;
                float vx = cx + (float) Math.cos(a) * rx, vy = cy + (float) Math.sin(a) * ry;
                if (i == 0) path.moveTo(vx, vy); else path.lineTo(vx, vy);
            }
            path.close();
            int rgb = cc & 0xFFFFFF;
            p.setShader(new RadialGradient(cx, cy - dh * 0.08f, dw * 0.5f,
                new int[]{0x77000000 | rgb, 0xFF0B0807}, null, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            p.setShader(null);
            float e = dw * 0.27f;
            r.set(cx - e, cy - e, cx + e, cy + e);
            // First a blurred, semi-transparent (0x99) copy of the emblem as a halo, then a sharp
            // one on top. The mask is cleared between them, otherwise the emblem itself would
            // blur.
            p.setMaskFilter(new BlurMaskFilter(Math.max(1f, dw * 0.05f), BlurMaskFilter.Blur.NORMAL));
            SocialArt.tinted(c, SocialArt.symbol(ctx, emblem), r, rgb | 0x99000000, p);   // ореол
            p.setMaskFilter(null);
            SocialArt.tinted(c, SocialArt.symbol(ctx, emblem), r, cc, p);
            p.setColor(Color.WHITE);
            r.set(ox, oy, ox + dw, oy + dh);
            // The hex frame goes over the base and emblem, so it is drawn last.
            c.drawBitmap(b, null, r, p);
        }
    }
}
