package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import java.util.Locale;

import org.json.JSONObject;

final class SocialViews {

    static final Locale RU = new Locale("ru");

    /** Карта Зоны: разделы по играм, переключатель игр сверху и кнопки зума в углу. */
    static final class SectionMap extends View {
        private final RectF in = new RectF();
        static final String[] GAMES;

        /** Переключатель игр наверху — «ЗОВ · 012 ⇄ …⇄ …»: каждая со своим количеством, выбранная подсвечена. */
        private void drawGameSwitch(Canvas c) {
            String[] labels = {"ЗОВ · " + countCop, "ТЕНЬ · " + countSoc,
                    "НЕБО · " + countCs, "АНОМАЛИЯ · " + countAn};
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); tp.setLetterSpacing(0.12f);
            // The four widths are measured first so the dark backing and the outer stroke span the
            // whole switch. x then advances segment by segment, while the outline later restarts
            // from in.left.
            float x = in.left + px(8.0f), y = in.top + px(8.0f), h = px(24.0f), wTot = 0;
            float[] ws = new float[4];
            // Exactly four labels and four seg slots exist. GAMES is assumed to have no more than
            // four entries, or ws and seg would overflow in the loop below.
            for (int i = 0; i < 4; i++) { ws[i] = tp.measureText(labels[i]) + px(20.0f); wTot += ws[i]; }
            r.set(x, y, x + wTot, y + h);
            p.setColor(0xe6060706); c.drawRoundRect(r, px(3.0f), px(3.0f), p);
            for (int i = 0; i < GAMES.length; i++) {
                float w = ws[i]; boolean on = GAMES[i].equals(game);
                // Hit rectangles extend 6 px above and below the drawn strip, giving a taller
                // touch target than the visible segment.
                seg[i].set(x, y - px(6.0f), x + w, y + h + px(6.0f));
                if (on) {
                    r.set(x, y, x + w, y + h);
                    p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                            0xffba51ef, 0xff9f22c2, Shader.TileMode.CLAMP));
                    c.drawRoundRect(r, px(3.0f), px(3.0f), p); p.setShader(null);
                }
                tp.setColor(on ? 0xff15061a : 0xffa6a28e);
                // Centers the text vertically: ascent is negative, so subtracting the mean of
                // descent and ascent moves the baseline onto the strip's middle.
                c.drawText(Lang.t(labels[i]), x + px(10.0f), y + h / 2.0f - (tp.descent() + tp.ascent()) / 2.0f, tp);
                x += w;
            }
            r.set(in.left + px(8.0f), y, in.left + px(8.0f) + wTot, y + h);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1.0f)); p.setColor(0x66ae3ce8);
            c.drawRoundRect(r, px(3.0f), px(3.0f), p); p.setStyle(Paint.Style.FILL);
            // Letter spacing is reset because tp is shared with other drawing code in this view.
            tp.setLetterSpacing(0);
        }

        /** Кнопки зума карты в углу: + и − друг под другом, в тёмных квадратах. */
        private void drawZoom(Canvas c) {
            float s = px(30.0f);
            // Both squares plus the 6 px gap are stacked from the bottom-right corner, with 14 px
            // left below the lower square.
            float px = in.right - s - px(8.0f), py = in.bottom - s * 2 - px(14.0f);
            zin.set(px, py, px + s, py + s);
            zout.set(px, py + s + px(6.0f), px + s, py + s * 2 + px(6.0f));
            for (int i = 0; i < 2; i++) {
                RectF r = i == 0 ? zin : zout;
                p.setColor(0xe6060706); c.drawRoundRect(r, px(4.0f), px(4.0f), p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1.0f)); p.setColor(0x88ae3ce8);
                c.drawRoundRect(r, px(4.0f), px(4.0f), p);
                p.setStrokeWidth(px(2.2f)); p.setColor(0xffe3d3ec);
                c.drawLine(r.centerX() - px(6.0f), r.centerY(), r.centerX() + px(6.0f), r.centerY(), p);
                // Only the first square gets the vertical stroke that turns − into +.
                if (i == 0) {
                    c.drawLine(r.centerX(), r.centerY() - px(6.0f), r.centerX(), r.centerY() + px(6.0f), p);
                }
                p.setStyle(Paint.Style.FILL);
            }
        }

        private final RectF[] seg = {new RectF(), new RectF(), new RectF(), new RectF()};
        private final RectF zin = new RectF(), zout = new RectF();

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        /** Счётчики, показываемые в переключателе игр. */
        int countCop, countSoc, countCs, countAn;
        /** выбранная игра */
        String game = "cop";

        static final class Sec {
            final String game, level;
            final boolean point;
            final RectF r;
            Sec(String level, String game, float l, float t, float r, float b) {
                // A negative right edge marks a point section: the rectangle collapses to its
                // left/top corner, and b is ignored as well.
                this.game = game; this.level = level; this.point = r < 0;
                float right = point ? l : r, bottom = point ? t : b;
                // всё, кроме «cop», хранится повёрнутым
                if (!"cop".equals(game)) this.r = new RectF(1f - bottom, l, 1f - t, right);
                else this.r = new RectF(l, t, right, bottom);
            }
        }
        interface Listener { void onSelect(String nn); void onGame(String game); }
    }

    /** Seal — печать: картинка, крупное значение и подпись под ним. */
    static final class Seal extends View {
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
            // The paint is shared, so shader, filters and color are cleared before the bitmap is
            // drawn, removing anything left from a previous frame.
            paint.setColor(0xffffffff); paint.setShader(null); paint.setColorFilter(null); paint.setMaskFilter(null);
            float width = getWidth(), height = getHeight(), size = Math.min(width, height);
            // The seal is drawn in the largest centered square, so text sizes below scale with the
            // shorter side.
            rect.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f);
            SocialArt.fit(canvas, SocialArt.bmp(getContext(), R.drawable.sc_ui_seal), rect, paint);
            textPaint.setTypeface(SocialArt.COND); textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(size * .27f); textPaint.setColor(0xffd17ffa);
            textPaint.setShadowLayer(size * .10f, 0, 0, 0xaaae3ce8);
            canvas.drawText(Lang.t(value), width / 2f, height / 2f + size * .04f, textPaint);
            textPaint.clearShadowLayer(); textPaint.setTextSize(size * .115f); textPaint.setLetterSpacing(.12f);
            textPaint.setColor(0xffcdbbd7); textPaint.setShadowLayer(2, 0, 1, 0xff000000);
            // The label is uppercased with the Russian locale so Cyrillic letters convert
            // predictably whatever the device locale is.
            canvas.drawText(Lang.t(label.toUpperCase(RU)), width / 2f, height / 2f + size * .20f, textPaint);
            textPaint.clearShadowLayer(); textPaint.setLetterSpacing(0);
        }
    }

    /** Scroll — скролл с постоянным видимым бегунком справа и пульсирующей стрелкой вниз. */
    static final class Scroll extends ScrollView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path arrow = new Path();
        /**
         * The arrow pulse runs for 3 seconds after the last scroll, measured from t0.
         */
        private long t0 = SystemClock.uptimeMillis();
        Scroll(Context context) { super(context); setWillNotDraw(false); }
        @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt); t0 = SystemClock.uptimeMillis();
        }
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            View child = getChildCount() > 0 ? getChildAt(0) : null; if (child == null) return;
            // No rail is drawn unless the content is more than 2 px taller than the view, which
            // also keeps total − h positive for the division below.
            int h = getHeight(), total = child.getHeight(); if (total <= h + 2) return;
            Context context = getContext(); int y = getScrollY();
            float pad = px(context, 6.0f), track = h - pad * 2.0f;
            // The thumb is proportional to the visible fraction but never shorter than 24 dp. For
            // example h=500 and total=2000 give about 122 px on a 488 px track.
            float thumb = Math.max(px(context, 24.0f), h * track / total);
            // The rail is drawn in content coordinates, so scrollY is added to keep it fixed on
            // screen. The offset moves from 0 at the top to track − thumb at the end.
            float top = pad + y + (track - thumb) * y / (total - h);
            float xRail = getWidth() - px(context, 3.0f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x26ae3ce8);
            rect.set(xRail - px(context, 1.5f), pad + y, xRail + px(context, 1.5f), pad + y + track);
            canvas.drawRoundRect(rect, px(context, 2.0f), px(context, 2.0f), paint);
            paint.setColor(0xd9ae3ce8);
            rect.set(xRail - px(context, 1.5f), top, xRail + px(context, 1.5f), top + thumb);
            canvas.drawRoundRect(rect, px(context, 2.0f), px(context, 2.0f), paint);

            if (canScrollVertically(1)) {
                long elapsed = SystemClock.uptimeMillis() - t0;
                // The sine has a period of about 1.38 s (2π·220 ms) and stays in 0..1. After 3 s
                // the arrow rests in its lowest position.
                float pulse = elapsed < 3000 ? (float) (0.5 + 0.5 * Math.sin(elapsed / 220.0)) : 0f;
                float x = getWidth() / 2f, bottom = y + h - px(context, 7.0f) - pulse * px(context, 4.0f);
                float size = px(context, 10.0f);
                paint.setShader(new LinearGradient(0, y + h - px(context, 34.0f), 0, y + h, 0,
                        0xb0000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, y + h - px(context, 34.0f), getWidth(), y + h, paint); paint.setShader(null);
                arrow.reset(); arrow.moveTo(x - size, bottom - size * .55f); arrow.lineTo(x, bottom);
                arrow.lineTo(x + size, bottom - size * .55f);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(context, 2.5f));
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(0xe6ae3ce8); canvas.drawPath(arrow, paint); paint.setStyle(Paint.Style.FILL);
                // Redraws itself at roughly 20 fps only while the pulse is active, so the
                // animation stops without any further scrolling.
                if (elapsed < 3000) postInvalidateDelayed(50);
            }
        }
    }

    /** Scene — картинка сцены в скруглённой рамке с затемняющими градиентами. */
    static final class Scene extends View {
        final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private final Path clip = new Path();
        Scene(Context context, String image) { super(context); bitmap = SocialArt.res(context, "sc_" + image); }
        @Override protected void onDraw(Canvas canvas) {
            Context context = getContext(); float width = getWidth(), height = getHeight(); rect.set(0, 0, width, height);
            clip.reset(); clip.addRoundRect(rect, px(context, 6.0f), px(context, 6.0f), Path.Direction.CW);
            // Fill and gradients are clipped to the rounded rect, and the outline is drawn after
            // restore so its stroke is not cut in half.
            canvas.save(); canvas.clipPath(clip); paint.setShader(null); paint.setColor(0xff15130f);
            canvas.drawRect(rect, paint);
            if (bitmap != null) { paint.setColor(0xffffffff); SocialArt.cover(canvas, bitmap, rect, .50f, 0.45f, paint); }
            // Vertical darkening starts at 20% of the height and reaches near-opaque at the
            // bottom, with a second left-to-right shade over 75% of the width.
            paint.setShader(new LinearGradient(0, height * .20f, 0, height, 0, 0xf2080706, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            paint.setShader(new LinearGradient(0, 0, width * .75f, 0, 0xa6080706, 0x00080706, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint); paint.setShader(null); canvas.restore();
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(context, 1.0f));
            paint.setColor(0x40ae3ce8); canvas.drawRoundRect(rect, px(context, 6.0f), px(context, 6.0f), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Podium — тройка лучших: в центре 1-е место, по бокам 2-е и 3-е. */
    static final class Podium extends View {
        interface Tap { void on(int rank); }
        Tap tap; boolean clans;
        final JSONObject[] top = new JSONObject[3];
        final String[] values = new String[3];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF[] hits = {new RectF(), new RectF(), new RectF()};
        private final Path path = new Path();
        Podium(Context context) { super(context); setClickable(true); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && tap != null) {
                // Every ranked slot under the finger fires, so overlapping hit boxes can report
                // more than one rank. Empty slots are skipped.
                for (int i = 0; i < 3; i++) if (top[i] != null && hits[i].contains(event.getX(), event.getY())) tap.on(i);
            }
            // The event is always consumed so that ACTION_UP arrives after ACTION_DOWN.
            super.onTouchEvent(event); return true;
        }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(0xffffffff); paint.setShader(null); paint.setColorFilter(null); paint.setMaskFilter(null);
            Context context = getContext(); float width = getWidth(), height = getHeight();
            Bitmap bitmap = SocialArt.res(context, "sc_podium");
            // The width is capped at 80% of the view, and also by the height so that the podium
            // image keeps its aspect ratio. Without the bitmap, half the height is used.
            float size = Math.min(width * .80f, height * 1.75f);
            float podiumHeight = bitmap == null ? height * .50f : size * bitmap.getHeight() / bitmap.getWidth();
            rect.set((width - size) / 2f, height - podiumHeight, (width + size) / 2f, height);
            paint.setColor(0xffffffff); if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, paint);

            // Array index 0 is the center (1st place) and indices 1 and 2 are the left and right
            // sides. All values are fractions of the podium image's width and height.
            float[] centerX = {.500f, .175f, .825f}, topY = {.030f, .200f, .340f};
            float[][] label = {{.375f,.190f,.625f,.550f},{.060f,.395f,.285f,.705f},{.715f,.540f,.940f,.790f}};
            int[] edge = {0xffd17ffa, 0xffd8dce0, 0xffd08a50};
            float phase = phase();
            for (int i = 0; i < 3; i++) {
                if (top[i] == null) continue;
                float x = rect.left + size * centerX[i], y = rect.top + podiumHeight * topY[i];
                // аватар должен поместиться над ступенью
                float box = Math.min(y, size * .20f), plate = box * (i == 0 ? .86f : .74f);
                float cx = x, cy = y - plate / 2f - px(context, 3.0f);
                float radius = plate / 2f;
                // Each hit box is 30% of the podium width and runs from the avatar top down to the
                // podium bottom.
                hits[i].set(x - size * .15f, cy - radius, x + size * .15f, rect.bottom);
                // The glows are offset in phase by 0.3 each, so the three breathe out of step.
                // Alpha varies from 64 to 112.
                float breath = (float) (0.5 + 0.5 * Math.sin((phase + i * .3f) * Math.PI * 2));
                paint.setShader(new RadialGradient(cx, cy, plate * 1.15f,
                        ((int)(64 + 48 * breath) << 24) | (edge[i] & 0xffffff), 0, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, plate * 1.15f, paint); paint.setShader(null);
                RectF r = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                if (clans) Hex.draw(canvas, context, r.left - plate * .05f, r.top - plate * .10f,
                        r.width() * 1.10f, r.height() * 1.20f, top[i].optInt("emblem"), top[i].optInt("color"),
                        paint, new RectF(), path);
                else {
                    paint.setShader(new SweepGradient(cx, cy, new int[]{edge[i], 0xffffffff, edge[i], 0xff301238, edge[i]}, null));
                    canvas.drawCircle(cx, cy, radius + px(context, 3.5f), paint); paint.setShader(null);
                    paint.setColor(0xffffffff); drawCircleBitmap(canvas, SocialArt.avatar(context, top[i].optInt("portrait", 1)), r, paint);
                }
                float number = plate * .17f, badgeX = cx + radius * .72f, badgeY = cy + radius * .72f;
                paint.setColor(0xff0c0b08); canvas.drawCircle(badgeX, badgeY, number + px(context, 2.0f), paint);
                paint.setColor(edge[i]); canvas.drawCircle(badgeX, badgeY, number, paint);
                textPaint.setTypeface(SocialArt.COND); textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(number * 1.3f); textPaint.setColor(0xff15061a);
                canvas.drawText(String.valueOf(i + 1), badgeX, badgeY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);

                RectF box2 = new RectF(rect.left + size * label[i][0], rect.top + podiumHeight * label[i][1],
                        rect.left + size * label[i][2], rect.top + podiumHeight * label[i][3]);
                String name = clans ? "[" + top[i].optString("tag") + "] " + top[i].optString("name")
                        : top[i].optString("nick");
                textPaint.setTextSize(Math.min(px(context, i == 0 ? 15.0f : 13.0f), box2.height() * .32f));
                textPaint.setLetterSpacing(.04f);
                // The name is ellipsized before Lang.t is applied, so a translation can still
                // exceed the measured width.
                name = TextUtils.ellipsize(name, textPaint, box2.width() * .84f, TextUtils.TruncateAt.END).toString();
                float nameY = box2.centerY() - px(context, 2.0f);
                // A faint white copy 1.2 px lower gives the dark text an embossed edge.
                textPaint.setColor(0x80ffffff); canvas.drawText(Lang.t(name), box2.centerX(), nameY + 1.2f, textPaint);
                textPaint.setColor(0xff18081e); canvas.drawText(Lang.t(name), box2.centerX(), nameY, textPaint);
                textPaint.setLetterSpacing(0);
                textPaint.setTextSize(Math.min(px(context, 11.5f), box2.height() * .24f));
                textPaint.setColor(0xcc18081e); canvas.drawText(Lang.t(values[i] == null ? "" : values[i]),
                    box2.centerX(), nameY + textPaint.getTextSize() * 1.25f, textPaint);
                // Alignment is restored because textPaint is reused on the next iteration and the
                // next frame.
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            // Keeps redrawing about every 60 ms while visible, which drives the breathing glow.
            // Once hidden, redrawing stops.
            if (isShown()) postInvalidateDelayed(60);
        }
    }
}
