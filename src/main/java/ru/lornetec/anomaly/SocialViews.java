package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Drawing helpers shared by the social screens; static only, so the private constructor blocks
 * instances.
 */
final class SocialViews {
    static final Locale RU = new Locale("ru");
    static final Map<String, float[]> LEVEL_POS = new HashMap<>();

    static {
        // Each row is {level id, x, y} with both coordinates as fractions of the map size; several
        // ids share a point so alternate names land on one marker.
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
            // A row whose coordinate is not a number throws NumberFormatException here, which
            // fails class initialization for every caller.
            LEVEL_POS.put(p[0], new float[]{
                    Float.parseFloat(p[1]), Float.parseFloat(p[2])});
        }
        // Aliases reuse the same float[] as their base key, so mutating one entry's array moves
        // both markers.
        LEVEL_POS.put("k00_marsh", LEVEL_POS.get("marsh"));
        LEVEL_POS.put("l10_red_forest", LEVEL_POS.get("red_forest"));
        LEVEL_POS.put("l10_limansk", LEVEL_POS.get("limansk"));
        LEVEL_POS.put("l11_hospital", LEVEL_POS.get("hospital"));
        LEVEL_POS.put("k01_darkscape", new float[]{0.62f, 0.92f});
        LEVEL_POS.put("k02_trucks_cemetery", new float[]{0.60f, 0.70f});
        LEVEL_POS.put("l09_deadcity", new float[]{0.08f, 0.45f});
        LEVEL_POS.put("l13_generators", new float[]{0.93f, 0.12f});
        LEVEL_POS.put("l13u_warlab", new float[]{0.95f, 0.16f});
        LEVEL_POS.put("y04_pole", new float[]{0.44f, 0.80f});
    }

    private SocialViews() {}

    /** DP to pixels. */
    static float px(Context c, float dp) {
        return SocialArt.dp(c, dp);
    }

    static String plural(long n, String one, String few, String many) {
        return ShopPage.plural(n, one, few, many);
    }

    /** OFFLINE (0) / ONLINE (1) / IN GAME (2). */
    static int stateOf(JSONObject peer) {
        JSONObject online = peer == null ? null : peer.optJSONObject("online");
        if (online == null) return 0;
        // Any online object counts as ONLINE unless its state is exactly "game"; a missing state
        // string still yields 1.
        return "game".equals(online.optString("state")) ? 2 : 1;
    }

    static float phase() {
        // Loops from 0 up to just under 1 every 2400 ms, e.g. uptime 3600 ms gives 1200 / 2400 =
        // 0.5.
        return (SystemClock.uptimeMillis() % 2400L) / 2400f;
    }

    static void drawBadge(Canvas cv, float x, float y, int count, Paint fill, TextPaint text, Context c) {
        // Caps the label at three characters so the pill never grows past "99+"; zero and negative
        // counts are drawn as written.
        String s = count > 99 ? "99+" : String.valueOf(count);
        float size = text.getTextSize();
        float letterSpacing = text.getLetterSpacing();
        // The caller's size and letter spacing are saved above and restored at the end, since the
        // same TextPaint is reused.
        text.setTextSize(px(c, 9.5f)); text.setLetterSpacing(0f);
        // At least 15 dp wide so one digit gives a circle; longer labels stretch into a pill.
        float width = Math.max(px(c, 15f), text.measureText(s) + px(c, 8f));
        float height = px(c, 15f);
        RectF box = new RectF(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
        fill.setColor(0x66E5533F);
        // The first pass draws a translucent blurred halo; the mask filter must be cleared before
        // the solid pass or the badge itself blurs.
        fill.setMaskFilter(new BlurMaskFilter(px(c, 4f), BlurMaskFilter.Blur.NORMAL));
        cv.drawRoundRect(box, height / 2f, height / 2f, fill);
        fill.setMaskFilter(null); fill.setColor(0xFFE5533F);
        cv.drawRoundRect(box, height / 2f, height / 2f, fill);
        text.setColor(0xFFFFFFFF);
        Paint.Align align = text.getTextAlign();
        text.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically: ascent is negative, so this shifts the baseline down by
        // half the glyph height.
        float baseline = y - (text.descent() + text.ascent()) / 2f;
        cv.drawText(Lang.t(s), x, baseline, text);
        text.setTextAlign(align);
        text.setTextSize(size); text.setLetterSpacing(letterSpacing);
    }

    static void drawRingAvatar(Canvas cv, Bitmap photo, RectF box, Bitmap ring, Paint p) {
        // 13% inset on each side leaves the photo at 74% of the box, inside the ring frame drawn
        // over it.
        float inset = box.width() * 0.13f;
        RectF avatar = new RectF(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset);
        drawCircleBitmap(cv, photo, avatar, p);
        SocialArt.fit(cv, ring, box, p);
    }

    static void drawCircleBitmap(Canvas cv, Bitmap bitmap, RectF box, Paint p) {
        if (bitmap == null) return;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Uses the larger scale so the photo covers the oval with no gaps; the excess is cropped.
        float scale = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
        m.setScale(scale, scale);
        m.postTranslate(box.centerX() - bitmap.getWidth() * scale / 2f,
                box.top - bitmap.getHeight() * scale * 0.04f);
        shader.setLocalMatrix(m); p.setShader(shader);
        cv.drawOval(box, p); p.setShader(null);
    }

}
