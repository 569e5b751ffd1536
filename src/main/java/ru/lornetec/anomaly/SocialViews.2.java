package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SocialViews {
    static final Locale RU = new Locale("ru");
    static final Map<String, float[]> LEVEL_POS = new HashMap<>();

    interface MapListener {
        void onLevel(String levelName); // null = tapped empty space

        void onFilter(int idx);
    }

        /**
         * Decorative map of the Zone, drawn as one custom view: the scanned chart texture, a
         * radar sweep, filter chrome, a pan drag and tappable per-level markers.
         */
        static final class ZoneMap extends View {
            final List<JSONObject> people = new ArrayList<>();
            final java.util.Map<String, Object[]> flags = new HashMap<>();
            static final String[] FILTERS = {"ВСЕ", "ЗОВ", "ТЕНЬ", "НЕБО", "АНОМАЛИЯ"};
            static final String[] FILTER_GAMES = {null, "cop", "soc", "cs", "anomaly"};
            int filter = 0;
            int inGame, inLauncher;
            MapListener listener;
            boolean shown(String game) {
                // Filter 0 shows every game. Any other index must be below FILTER_GAMES.length,
                // and in range the entry is non-null, so equals cannot throw.
                return filter == 0 || filter < FILTER_GAMES.length && FILTER_GAMES[filter].equals(game);
            }

            // pan as a 0..1 fraction of the map image (zoom is fixed at drawing scale)
            private float fx = 0.5f, fy = 0.5f;
            private float downX, downY, startFx, startFy;
            private boolean dragging;
            String focusLevel;

            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            private final RectF r = new RectF(), in = new RectF(), src = new RectF();
            private final RectF[] segRects = new RectF[5];
            private final List<Object[]> hits = new ArrayList<>(); // {float[]center,String level}
            private final Path clip = new Path();

            ZoneMap(Context c) {
                super(c);
                for (int i = 0; i < segRects.length; i++) segRects[i] = new RectF();
                setClickable(true);
            }

            private float px(float dp) {
                return SocialViews.px(getContext(), dp);
            }

            void setPeople(List<JSONObject> list, int g, int l) {
                people.clear();
                people.addAll(list);
                inGame = g;
                inLauncher = l;
                invalidate();
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getX();
                        downY = e.getY();
                        startFx = fx;
                        startFy = fy;
                        dragging = false;
                        // Stops a scrolling parent from taking the gesture, so horizontal and
                        // vertical drags both reach the map.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getX() - downX, dy = e.getY() - downY;
                        // Movement under 8 dp stays a tap; once past it the gesture becomes a drag
                        // for the rest of the touch and never turns back into a tap.
                        if (!dragging && Math.hypot(dx, dy) > px(8)) dragging = true;
                        // src is still empty before the first draw, so a drag then leaves the pan
                        // alone instead of dividing by an empty panel.
                        if (dragging && src.width() > 0) {
                            Bitmap bmp = SocialArt.bmp(getContext(), R.drawable.sc_map);
                            // src is the map region shown in the panel and in is the panel, so s
                            // converts view pixels to map pixels. Dividing by the bitmap size
                            // turns that into the 0..1 pan fraction, and the sign follows the
                            // finger so the chart moves with it. With a 1000 px wide src shown in
                            // 500 px, a 100 px drag shifts fx by 100 * 2 / bmpWidth.
                            float s = src.width() / in.width(); // map px per view px
                            fx = startFx - dx * s / bmp.getWidth();
                            fy = startFy - dy * s / bmp.getHeight();
                            invalidate();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Filter segments are tested before the level pins, so a tap where they
                        // overlap selects the filter. A tap that hits nothing reports null so the
                        // listener can clear its focus.
                        if (!dragging && listener != null) {
                            float tx = e.getX(), ty = e.getY();
                            for (int i = 0; i < FILTERS.length; i++)
                                if (segRects[i].contains(tx, ty)) {
                                    listener.onFilter(i);
                                    return true;
                                }
                            for (Object[] h : hits) {
                                float[] center = (float[]) h[0];
                                // Each hit point is the pin head, 20 dp above the level position,
                                // and the 26 dp radius covers the disc plus some slack.
                                if (Math.hypot(tx - center[0], ty - center[1]) < px(26)) {
                                    listener.onLevel((String) h[1]);
                                    return true;
                                }
                            }
                            listener.onLevel(null);
                        }
                        return true;
                }
                return true;
            }

            @Override
            protected void onDraw(Canvas c) {
                // a previous draw (flag shadows, blurred labels, mask filters) can leave any of
                // these set - reset to a known state, or the sharp map below draws as haze
                p.setColor(0xFFFFFFFF);
                p.setShader(null);
                p.setColorFilter(null);
                p.setMaskFilter(null);
                float w = getWidth(), h = getHeight();
                Bitmap map = SocialArt.bmp(getContext(), R.drawable.sc_map);
                float inset9 = px(9);
                in.set(inset9, inset9, w - inset9, h - inset9);
                c.save();
                clip.reset();
                clip.addRoundRect(in, px(3), px(3), Path.Direction.CW);
                c.clipPath(clip);
                // cover the panel with a slight zoom, then clamp the pan so the source stays inside the image
                float base = Math.max(in.width() / map.getWidth(), in.height() / map.getHeight());
                // base is the cover scale that fills the panel on both axes. The extra 8% leaves
                // room to pan even along the axis that fits exactly.
                float scale = base * 1.08f;
                float sw = in.width() / scale, sh = in.height() / scale;
                // The pan is clamped on every frame so the source rectangle never leaves the
                // bitmap. A drag past the edge is absorbed here, not in the touch handler. With fx
                // at 0 and sw of 400 on a 2000 px map, fx becomes 0.1.
                fx = Math.max(sw / 2 / map.getWidth(), Math.min(1 - sw / 2 / map.getWidth(), fx));
                fy = Math.max(sh / 2 / map.getHeight(), Math.min(1 - sh / 2 / map.getHeight(), fy));
                float cx = fx * map.getWidth(), cy = fy * map.getHeight();
                src.set(cx - sw / 2, cy - sh / 2, cx + sw / 2, cy + sh / 2);
                p.setColor(0xFFFFFFFF); // keep the chart crisp - tint belongs to sc_flag only
                // The source rectangle is rounded to whole map pixels, so src and the marker maths
                // can differ by under a pixel.
                c.drawBitmap(map, new Rect(Math.round(src.left), Math.round(src.top), Math.round(src.right), Math.round(src.bottom)), in, p);

                p.setColor(0x38102418);
                c.drawRect(in, p);
                p.setColor(0x1252D8C8);
                for (float x = in.left; x < in.right; x += px(40))
                    c.drawRect(x, in.top, x + 1, in.bottom, p);
                for (float y = in.top; y < in.bottom; y += px(40))
                    c.drawRect(in.left, y, in.right, y + 1, p);

                // rotating radar sweep
                float t = phase();
                c.save();
                c.rotate(t * 360f, in.centerX(), in.centerY());
                p.setShader(new SweepGradient(in.centerX(), in.centerY(),
                        new int[]{0x0052D8C8, 0x0052D8C8, 0x2652D8C8, 0x5AAAFFF0}, new float[]{0f, 0.84f, 0.985f, 1f}));
                c.drawCircle(in.centerX(), in.centerY(), Math.max(in.width(), in.height()), p);
                p.setShader(null);
                c.restore();

                // flags placed on levels; online players below are map pins
                Bitmap flagBmp = SocialArt.res(getContext(), "sc_flag");
                for (java.util.Map.Entry<String, Object[]> e : flags.entrySet()) {
                    float[] rel = LEVEL_POS.get(e.getKey());
                    // A flag is skipped when its level has no known position or the flag art
                    // failed to load. Each flags value is expected as {game String, tint Integer,
                    // label}.
                    if (rel == null || flagBmp == null || !shown((String) e.getValue()[0])) continue;
                    // Flags sit 30 dp left of the level point, so they do not overlap a player pin
                    // at the same level.
                    float bx = in.left + (rel[0] * map.getWidth() - src.left) * scale - px(30);
                    float ty = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                    float fw = px(30);
                    r.set(bx - fw / 2, ty + px(2) - fw, bx + fw / 2, ty + px(2));
                    p.setColor(0xFFFFFFFF);
                    p.setShadowLayer(px(4), 0, 0, 0xCC000000);
                    // Tint applies only to the flag bitmap. The shadow is cleared straight after
                    // so it does not bleed into later draws with p.
                    SocialArt.tinted(c, flagBmp, r, (int) e.getValue()[1], p);
                    p.clearShadowLayer();
                    tp.setTypeface(SocialArt.COND);
                    tp.setTextSize(px(9));
                    tp.setLetterSpacing(0.08f);
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setShadowLayer(px(3), 0, 0, 0xFF000000);
                    tp.setColor((int) e.getValue()[1]);
                    c.drawText(Lang.t("[" + e.getValue()[2] + "]"), bx, ty + px(2) + px(10), tp);
                    tp.clearShadowLayer();
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setLetterSpacing(0f);
                }

                // online players grouped by level, one marker per occupied level
                java.util.Map<String, List<JSONObject>> byLevel = new HashMap<>();
                List<String> order = new ArrayList<>();
                for (JSONObject person : people) {
                    JSONObject st = person.optJSONObject("online");
                    if (st == null || !"game".equals(st.optString("state"))
                            || !shown(st.optString("game"))) continue;
                    String lvl = st.optString("level", "");
                    // Players on a level with no position are dropped, so they add no marker and
                    // no tap target.
                    if (!LEVEL_POS.containsKey(lvl)) continue;
                    if (!byLevel.containsKey(lvl)) {
                        byLevel.put(lvl, new ArrayList<JSONObject>());
                        order.add(lvl);
                    }
                    byLevel.get(lvl).add(person);
                }
                hits.clear();
                List<RectF> labelRects = new ArrayList<>(); // areas already taken by pins and labels
                // reserve the pin areas so labels stay clear of them
                for (String lvl : order) {
                    float[] rel = LEVEL_POS.get(lvl);
                    float mx = in.left + (rel[0] * map.getWidth() - src.left) * scale;
                    float my = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                    float pinR = px(lvl.equals(focusLevel) ? 19 : 16);
                    labelRects.add(new RectF(mx - pinR - px(2), my - px(12) - pinR * 2 - px(2), mx + pinR + px(2),
                            my + px(4)));
                }
                for (String lvl : order) {
                    List<JSONObject> group = byLevel.get(lvl);
                    float[] rel = LEVEL_POS.get(lvl);
                    float mx = in.left + (rel[0] * map.getWidth() - src.left) * scale;
                    float my = in.top + (rel[1] * map.getHeight() - src.top) * scale;
                    hits.add(new Object[]{new float[]{mx, my - px(20)}, lvl});
                    // a friend's avatar wins over the first player
                    JSONObject rep = group.get(0);
                    for (JSONObject cand : group)
                        if (cand.optBoolean("friend")) {
                            rep = cand;
                            break;
                        }
                    boolean em = lvl.equals(focusLevel);
                    drawPin(c, mx, my, rep, group.size() - 1, em);
                    JSONObject st0 = rep.optJSONObject("online");
                    String lvlName = (st0 == null ? lvl : st0.optString("levelName", lvl)).toUpperCase(RU);
                    StringBuilder cnt = new StringBuilder();
                    cnt.append(group.size()).append(' ').append(plural(group.size(), "СТАЛКЕР", "СТАЛКЕРА", "СТАЛКЕРОВ"));
                    tp.setTypeface(SocialArt.COND);
                    tp.setTextSize(px(10.5f));
                    tp.setLetterSpacing(0.22f);
                    float mw = tp.measureText(lvlName);
                    tp.setTextSize(px(8.5f));
                    tp.setLetterSpacing(0.14f);
                    float cwid = Math.max(mw, tp.measureText(cnt.toString()));
                    float bw = cwid, bh = px(24);
                    float radius = px(em ? 19 : 16);
                    float dotY = my - px(12);
                    float head = dotY - radius;
                    // try right, left, above, below; take the first slot inside the panel that clashes with nothing
                    float sx, sy;
                    RectF cand0 = null;
                    // Candidate slots are tried in a fixed order. A slot must stay 4 dp inside the
                    // sides and 34 dp clear of the top and bottom, which hold the filter bar and
                    // the status strip.
                    for (float[] s : new float[][]{{mx + radius + px(6), head - bh / 2}, {mx - radius - px(6) - bw, head - bh / 2},
                            {mx - bw / 2, head - radius - px(6) - bh}, {mx - bw / 2, my + px(6)}}) {
                        sx = s[0];
                        sy = s[1];
                        RectF rr = new RectF(sx, sy, sx + bw, sy + bh);
                        if (rr.left < in.left + px(4) || rr.right > in.right - px(4)) continue;
                        if (rr.top < in.top + px(34) || rr.bottom > in.bottom - px(34)) continue;
                        boolean clash = false;
                        for (RectF r : labelRects)
                            if (RectF.intersects(r, rr)) {
                                clash = true;
                                break;
                            }
                        if (!clash) {
                            cand0 = rr;
                            break;
                        }
                    }
                    // When no slot fits, the pin is still drawn and tappable but gets no label.
                    // Taken slots join labelRects so later labels avoid them.
                    RectF chosen = cand0;
                    if (chosen != null) {
                        sx = chosen.left;
                        sy = chosen.top;
                        labelRects.add(chosen);
                        tp.setShadowLayer(px(5), 0, 0, 0xFF000000);
                        tp.setTextSize(px(10.5f));
                        tp.setLetterSpacing(0.22f);
                        tp.setColor(0xF0E3D3EC);
                        // lvlName was upper-cased with the Russian locale before measuring, so the
                        // measured width matches the drawn text.
                        c.drawText(Lang.t(lvlName), sx, sy + px(10), tp);
                        tp.setTextSize(px(8.5f));
                        tp.setLetterSpacing(0.14f);
                        tp.setColor(0xFF52D8C8);
                        c.drawText(Lang.t(cnt.toString()), sx, sy + px(21), tp);
                        tp.clearShadowLayer();
                    }
                    tp.setLetterSpacing(0f);
                }

                // scanlines and vignette
                p.setColor(0x26000000);
                for (float y = in.top; y < in.bottom; y += px(3))
                    c.drawRect(in.left, y, in.right, y + px(1), p);
                p.setShader(new RadialGradient(in.centerX(), in.centerY(),
                        Math.max(in.width(), in.height()) * 0.62f,
                        new int[]{0x00000000, 0x00000000, 0xAA000000}, new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
                c.drawRect(in, p);
                p.setShader(null);

                // game filter segments in the top-left corner
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(9.5f));
                tp.setLetterSpacing(0.14f);
                float x = in.left + px(8), y = in.top + px(8), fh = px(22);
                float[] fw = new float[FILTERS.length];
                float ftotal = 0;
                // Each segment is its text width plus 9 dp padding on each side. The filter hit
                // rectangles below are stretched 6 dp up and down for easier taps.
                for (int i = 0; i < FILTERS.length; i++) ftotal += fw[i] = tp.measureText(FILTERS[i]) + px(18);
                r.set(x, y, x + ftotal, y + fh);
                p.setColor(0xE0060706);
                c.drawRoundRect(r, px(3), px(3), p);
                float segX = x;
                for (int i = 0; i < FILTERS.length; i++) {
                    segRects[i].set(segX, y - px(6), segX + fw[i], y + fh + px(6));
                    if (i == filter) {
                        r.set(segX, y, segX + fw[i], y + fh);
                        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                                0xFFBA51EF, 0xFF9F22C2, Shader.TileMode.CLAMP));
                        c.drawRoundRect(r, px(3), px(3), p);
                        p.setShader(null);
                    }
                    tp.setColor(i == filter ? 0xFF15061A : 0xFF8F8A76);
                    // Subtracting half of descent plus ascent centres the glyphs vertically on the
                    // segment's midline.
                    c.drawText(Lang.t(FILTERS[i]), segX + px(9), y + fh / 2f - (tp.descent() + tp.ascent()) / 2f,
                            tp);
                    segX += fw[i];
                }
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
                // The chip width adds both text widths and 44 dp for the two dots, their gaps and
                // the side padding.
                float cw = tp.measureText(chipIn) + tp.measureText(chipOut) + px(44);
                r.set(in.left + px(8), in.bottom - px(30), in.left + px(8) + cw, in.bottom - px(8));
                p.setColor(0xD0060706);
                c.drawRoundRect(r, px(3), px(3), p);
                float ccx = r.left + px(10), ccy = r.centerY();
                p.setColor(0xFF6BDC6B);
                p.setShadowLayer(px(4), 0, 0, 0xFF6BDC6B);
                c.drawCircle(ccx, ccy, px(3.5f), p);
                p.clearShadowLayer();
                tp.setColor(0xFFC3BBC8);
                c.drawText(Lang.t(chipIn), ccx + px(7), ccy - (tp.descent() + tp.ascent()) / 2f, tp);
                ccx += px(7) + tp.measureText(chipIn) + px(12);
                p.setColor(0xFFAF5BDA);
                c.drawCircle(ccx, ccy, px(3.5f), p);
                c.drawText(Lang.t(chipOut), ccx + px(7), ccy - (tp.descent() + tp.ascent()) / 2f, tp);

                // header and coordinates
                tp.setTextSize(px(9));
                tp.setLetterSpacing(0.12f);
                tp.setColor(0xD952D8C8);
                tp.setTextAlign(Paint.Align.RIGHT);
                tp.setShadowLayer(px(3), 0, 0, 0xFF000000);
                c.drawText(Lang.t("КПК · СЕТЬ ЗОНЫ"), in.right - px(9), in.top + px(16), tp);
                c.drawText(Lang.t("51°20' С. Ш. 30°05' В. Д."), in.right - px(9), in.top + px(28), tp);
                tp.clearShadowLayer();
                tp.setTextAlign(Paint.Align.LEFT);
                tp.setLetterSpacing(0f);
                // This restore pairs with the clipping save above. The frame is then drawn
                // unclipped over the panel edge.
                c.restore();

                // nine-patch frame over the clipped panel
                r.set(0, 0, w, h);
                p.setColor(0xFFFFFFFF);
                SocialArt.nine(c, SocialArt.bmp(getContext(), SocialArt.WINDOW[0]), SocialArt.WINDOW, r, px(0.2f), p);

                // The view redraws about every 33 ms, roughly 30 fps, while shown, which drives
                // the sweep and the pulse. It stops once the view is hidden.
                if (isShown()) postInvalidateDelayed(33);
            }

            /**
             * One level marker: position dot and stem, a pulsing ring, a gradient disc with the
             * player's avatar, a "+N" badge for further players and, when focused, the nick.
             */
            private void drawPin(Canvas c, float x, float y, JSONObject rep, int more, boolean emph) {
                // This radius must match the one used in onDraw for label placement and reserved
                // areas: 19 dp when focused, 16 dp otherwise.
                final float r = px(emph ? 19 : 16);
                float by = y - px(12) - r;
                // stalker position dot
                p.setColor(0xFF6BDC6B);
                p.setShadowLayer(px(6), 0, 0, 0xFF6BDC6B);
                c.drawCircle(x, y, px(3.5f), p);
                p.clearShadowLayer();
                p.setStrokeWidth(px(2));
                c.drawLine(x, y - px(3), x, by + r, p);

                float t = phase();
                // pulsing ring expanding around the head
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(1.5f));
                // Alpha falls from 150 to 0 as the ring grows by 12 dp over one phase, so it fades
                // as it expands.
                p.setColor(0x6BDC6B | (int) (150 * (1 - t)) << 24);
                c.drawCircle(x, by, px(3) + r + px(12) * t, p);
                p.setStyle(Paint.Style.FILL);

                // sweep gradient disc behind the avatar
                p.setShader(new SweepGradient(x, by, new int[]{0xFF6BDC6B, 0xFFFFFFFF, 0xFF6BDC6B, 0xFF203020, 0xFF6BDC6B}, null));
                p.setShadowLayer(px(8), 0, 0, 0xFF6BDC6B);
                c.drawCircle(x, by, r, p);
                p.clearShadowLayer();
                p.setShader(null);

                RectF av = new RectF(x - r + px(2.5f), by - r + px(2.5f), x + r - px(2.5f), by + r - px(2.5f));
                p.setColor(0xFFFFFFFF);
                drawCircleBitmap(c, SocialArt.avatar(getContext(), rep.optInt("portrait")), av, p);

                if (more > 0) {
                    String tag = "+" + more;
                    tp.setTypeface(SocialArt.COND);
                    tp.setTextSize(px(9.5f));
                    float nw = tp.measureText(tag) + px(8), nh = px(15);
                    // The badge sits at the upper right of the disc, starting 0.55 r right of
                    // centre. Its fully rounded ends come from a corner radius of half its height.
                    RectF nb = new RectF(x + r * 0.55f, by - r - px(3), x + r * 0.55f + nw, by - r - px(3) + nh);
                    p.setColor(0xFF0D0F0C);
                    c.drawRoundRect(nb, nh / 2, nh / 2, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(px(1));
                    p.setColor(0xFF6BDC6B);
                    c.drawRoundRect(nb, nh / 2, nh / 2, p);
                    p.setStyle(Paint.Style.FILL);
                    tp.setColor(0xFFE3D3EC);
                    c.drawText(Lang.t(tag), nb.left + px(4), nb.centerY() - (tp.descent() + tp.ascent()) / 2f, tp);
                }
                if (!emph) return;
                // focused pin gets its name under it
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(10.5f));
                String name = rep.optString("nick");
                float pw = tp.measureText(name) + px(12);
                RectF nr = new RectF(x - pw / 2, y + px(8), x - pw / 2 + pw, y + px(8) + px(16));
                p.setColor(0xD9080907);
                c.drawRect(nr, p);
                p.setColor(0xFF6BDC6B);
                c.drawRect(nr.left, nr.top, nr.left + px(2), nr.bottom, p);
                tp.setColor(0xFFE3D3EC);
                c.drawText(Lang.t(name), x - pw / 2 + px(7), nr.centerY() - (tp.descent() + tp.ascent()) / 2f,
                        tp);
            }
        }
}
