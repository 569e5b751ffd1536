package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

final class SocialViews {
    static final Locale RU = new Locale("ru");
    static final class Stage extends View {
        String name, sub, tier;
        int tierColor = 0xffcb70f9;
        Bitmap item;
        boolean coins;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path beam = new Path();
        private final float[][] dust = new float[28][3];
        private final long born = SystemClock.uptimeMillis();
        Stage(Context context) {
            super(context);
            // A fixed seed gives the same dust layout on every instance and every run, so the
            // scene looks the same each time it opens.
            final Random random = new Random(7);
            for (float[] d : dust) {
                d[0] = random.nextFloat();
                d[1] = random.nextFloat();
                // d[2] lies in [0.3, 1) and drives speed, size and brightness together, so
                // nearer-looking motes are also faster and larger.
                d[2] = 0.3f + 0.7f * random.nextFloat();
            }
        }
        @Override protected void onDraw(Canvas canvas) {
            // The paint is shared across draws; clearing shader, colour filter and mask filter
            // first stops state left from the last frame leaking in.
            p.setColor(0xffffffff);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            final float width = getWidth();
            final float height = getHeight();
            final float t = (SystemClock.uptimeMillis() - born) / 1000f;
            p.setShader(new RadialGradient(width / 2, height, Math.max(width, height),
                    0xff170e1b, 0xff0a0a08, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, p);
            // warm light from above
            final float pulse = 0.85f + 0.15f * (float) Math.sin(t * 1.6f);
            p.setShader(new RadialGradient(width / 2, height * 0.56f, Math.min(width, height) * 0.75f,
                    Math.round(pulse * 64) << 24 | 0xf0a934, 0x00ae3ce8, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, p);
            // cone of light from the ceiling
            beam.reset();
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
            // Squashes the circle to 16% of its height about its own centre, turning it into a
            // flat floor ellipse.
            canvas.scale(1f, 0.16f, width / 2, height * 0.84f);
            canvas.drawCircle(width / 2, height * 0.84f, width * 0.38f, p);
            canvas.restore();
            // The dust below is drawn in flat colour, so the gradient has to be removed first.
            p.setShader(null);
            // dust
            for (float[] d : dust) {
                final float x = d[0] + 0.01f * (float) Math.sin(t * d[2] + d[0] * 9);
                // Moves the particle upward over time and wraps it into [0,1); the "+ 1) % 1" is
                // needed because Java's % keeps the sign, so -0.3 % 1 is -0.3 and only adding 1
                // again gives 0.7.
                final float y = ((d[1] - 0.012f * t * d[2]) % 1 + 1) % 1;
                // Alpha goes in the top byte: 180 * d[2] * (0..1) stays within 0..180, so the
                // shift never reaches the sign bit; d[2] = 0.5 at a sine peak gives alpha 90.
                p.setColor(0xffdca0 | (((int) (180 * d[2] * (0.5f + 0.5f * (float) Math.sin(t * 2 * d[2] + d[1] * 7)))) << 24));
                canvas.drawCircle(x * width, y * height, px(getContext(), 0.8f + d[2]), p);
            }
            // the item as a hovering thing
            if (item != null) {
                canvas.save();
                // Coins are drawn upright and square, any other item tilted by -4 degrees and half
                // the view high.
                canvas.rotate(coins ? 0 : -4, width / 2, height / 2);
                final float size = coins ? Math.min(width, height) * 0.62f : width * 0.78f;
                final float height0 = coins ? size : height / 2;
                // Both shapes are centred slightly above the middle, at 47% of the height.
                r.set(width / 2 - size / 2, height * 0.47f - height0 / 2, width / 2 + size / 2, height * 0.47f + height0 / 2);
                // soft shadow under it
                p.setColor(0xaa000000);
                p.setMaskFilter(new BlurMaskFilter(px(getContext(), 14), BlurMaskFilter.Blur.NORMAL));
                // A blurred oval straddling the item's lower edge, inset 10% at each side and
                // reaching 12% of its height above and below.
                canvas.drawOval(new RectF(r.left + r.width() * 0.1f, r.bottom - r.height() * 0.12f,
                        r.right - r.width() * 0.1f, r.bottom + r.height() * 0.12f), p);
                p.setMaskFilter(null);
                p.setColor(0xffffffff);
                SocialArt.fit(canvas, item, r, p);
                canvas.restore();
            }
            // tier tag
            float textWidth;
            final float pad = px(getContext(), 12);
            if (tier != null) {
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(getContext(), 9.5f));
                tp.setLetterSpacing(0.2f);
                // Measured on the raw tier string, while the drawn text is Lang.t(tier), so the
                // box fits the untranslated width.
                textWidth = tp.measureText(tier) + px(getContext(), 16);
                r.set(pad, pad, pad + textWidth, pad + px(getContext(), 20));
                // Keeps the tier colour's RGB and replaces its alpha: 0x1a for the faint fill,
                // 0x99 for the outline.
                p.setColor(tierColor & 0x00ffffff | 0x1a000000);
                canvas.drawRect(r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(getContext(), 1));
                p.setColor(tierColor & 0x00ffffff | 0x99000000);
                canvas.drawRect(r, p);
                p.setStyle(Paint.Style.FILL);
                tp.setColor(tierColor);
                // The offset centres the text vertically in the tag box, since ascent is negative
                // and descent positive.
                canvas.drawText(Lang.t(tier), pad + px(getContext(), 8),
                        r.centerY() - (tp.descent() + tp.ascent()) / 2, tp);
            }
            // name + subtitle with shadow
            if (name != null) {
                tp.setTypeface(SocialArt.COND);
                tp.setLetterSpacing(0.03f);
                tp.setTextSize(px(getContext(), 23));
                tp.setColor(0xffe3d3ec);
                tp.setShadowLayer(3, 0, 2, 0xff000000);
                canvas.drawText(Lang.t(TextUtils.ellipsize(name, tp, width - 2 * pad, TextUtils.TruncateAt.END).toString()),
                        pad, height - pad - px(getContext(), 17), tp);
                // The shadow is cleared before the subtitle so it is drawn without one.
                tp.clearShadowLayer();
                if (sub != null) {
                    tp.setTextSize(px(getContext(), 10.5f));
                    tp.setLetterSpacing(0.1f);
                    tp.setColor(0xffae3ce8);
                    canvas.drawText(Lang.t(TextUtils.ellipsize(sub.toUpperCase(RU), tp, width - 2 * pad, TextUtils.TruncateAt.END).toString()),
                            pad, height - pad, tp);
                }
            }
            // Redraws about 30 times a second only while the view is shown; once it is hidden the
            // loop stops, because no further invalidate is posted.
            if (isShown()) postInvalidateDelayed(33);
        }
    }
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
            final Bitmap map = SocialArt.res(context, "sc_zmap_" + sec.game);
            r.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(r, px(context, 4), px(context, 4), Path.Direction.CW);
            canvas.save();
            // Clipping to the rounded rectangle keeps the map inside the corners; the border is
            // stroked after restore so it stays unclipped.
            canvas.clipPath(clip);
            p.setColor(0xff15130f);
            canvas.drawRect(r, p);
            if (map != null) {
                // crop the map around the section so that it covers the thumb
                final float cx = sec.r.centerX() * map.getWidth();
                final float cy = sec.r.centerY() * map.getHeight();
                // A point section has no width of its own, so a fixed 12% of the map is shown
                // around it instead.
                final float spanW = sec.point ? map.getWidth() * 0.12f : sec.r.width() * map.getWidth();
                final float spanH = sec.point ? map.getHeight() * 0.12f : map.getHeight() * sec.r.height();
                // Taking the larger ratio makes the crop fill the whole thumb; the span along the
                // other axis is widened rather than leaving empty bands.
                final float scale = Math.max(r.width() / spanW, r.height() / spanH);
                final float halfW = r.width() / scale / 2;
                final float halfH = r.height() / scale / 2;
                // The source rectangle can extend past the bitmap edges when the section lies near
                // a border of the map.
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
    static final class SectionMap extends View {
        static final class Sec {
            final String level, game;
            final boolean point;
            final RectF r;
            Sec(String level, String game, float x1, float y1, float x2, float y2) {
                this.level = level;
                this.game = game;
                // A negative x2 marks a single point rather than an area; the rectangle then
                // collapses to zero size at (x1, y1).
                point = x2 < 0;
                if (point) { x2 = x1; y2 = y1; }
                // Only "cop" coordinates are used as given; every other game's map is stored
                // rotated a quarter turn, so x becomes 1 - y and y becomes x. For example (0.2,
                // 0.1, 0.4, 0.3) maps to (0.7, 0.2, 0.9, 0.4).
                r = "cop".equals(game)
                        ? new RectF(x1, y1, x2, y2)
                        : new RectF(1 - y2, x1, 1 - y1, x2);
            }
        }
        interface Listener { void onSelect(String level); void onGame(String game); }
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
         * Upper limit for the zoom factor, where 1 is the unzoomed map.
         */
        static final float MAX_ZOOM = 6f;
        static final Map<String, String> PARENT = new HashMap<>();
        static final Map<String, String> PARENT_AN = new HashMap<>();
        static final Map<String, String> NAMES = new HashMap<>();
        static final String[] GAMES;
        String selected, game = "cop";
        Listener listener;
        final Map<String, List<JSONObject>> people = new HashMap<>();
        final Map<String, Object[]> owners = new HashMap<>();
        int countCop, countSoc, countCs, countAn;
        /**
         * NaN offsets mean no pan position has been set yet.
         */
        private float zoom = 1f, ox = Float.NaN, oy = Float.NaN, downX, downY, startOx, startOy;
        private boolean scaling, dragging;
        private ValueAnimator anim;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF(), in = new RectF(),
                sr = new RectF(), seg[] = {new RectF(), new RectF(), new RectF(), new RectF()};
        private final RectF zin = new RectF(), zout = new RectF();
        private final Path clip = new Path();
        private final Matrix m = new Matrix();
        private final ScaleGestureDetector scaler;
    }
}
