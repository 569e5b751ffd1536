/*
 * Defines the shared palette, unit and colour helpers, and a set of self-painting Android views
 * for a settings sheet. Each view keeps a small drawing state (progress, fraction, shown or pos),
 * and onDraw paints only from that state. Where a change is animated, a ValueAnimator drives that
 * value from its current setting and calls invalidate on each frame. The dp, sp, mix, alpha and
 * loadColor helpers are used by every view's drawing code. The slider, segmented control and
 * switch report user input through one-method listener interfaces. Their host-side setters
 * (setValue, setSelected, setOn) change the state without calling those listeners.
 */
package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Custom widgets for the settings sheet. Each one paints itself.
 */
final class SettingsWidgets {

    /**
     * The private constructor means the class is never instantiated; only its static helpers and
     * nested types are used.
     */
    private SettingsWidgets() {}

    // ── palette ──────────────────────────────────────────────────────────
    static final int ACCENT       = 0xFFA237D9;
    static final int ACCENT_HI    = 0xFFBC5EEC;
    static final int ACCENT_LO    = 0xFF8C20AA;
    /**
     * TRACK fills the slider and segmented-control tracks, and TRACK_EDGE outlines the segmented
     * control and the switch when it is off.
     */
    static final int TRACK        = 0xFF15140F;
    static final int TRACK_EDGE   = 0xFF3A382C;
    /**
     * TILE_TOP and TILE_BOT are the vertical gradient ends for TileBg and for an unselected
     * PresetCard.
     */
    static final int TILE_TOP     = 0xFF1D1C16;
    static final int TILE_BOT     = 0xFF090E12;
    static final int TEXT         = 0xFFDCE4E7;
    static final int CREAM        = 0xFFE9E2ED;
    /**
     * INK is used for text and cells drawn over selected accent surfaces, where CREAM would be too
     * light.
     */
    static final int INK          = 0xFF10171C;
    static final int DIM          = 0xFF8D9AA1;

    static final Typeface COND =
            Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface COND_REG =
            Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    
    // ── colour helpers ───────────────────────────────────────────────────
    static float dp(Context c, float v) {
        // Converts density-independent pixels to pixels with the display metrics, e.g. dp(c, 7) is
        // 21 px on a density-3 screen.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }
    /**
     * Scaled pixels also follow the user's font-scale setting, so text sizes grow with that
     * preference while dp layout sizes do not.
     */
    static float sp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
                c.getResources().getDisplayMetrics());
    }

    /** Green → accent → red, by load. */
    static int loadColor(float t) {
        // Out-of-range loads are clamped, so anything below 0 is pure green and anything above 1
        // is pure red.
        t = Math.max(0f, Math.min(1f, t));
        // This is a two-leg gradient: the lower half blends green into ACCENT with factor 2t, and
        // the upper half blends ACCENT into red. For example, t = 0.25 lands halfway between green
        // and accent, and t = 0.75 lands halfway between accent and red.
        if (t < 0.5f) return mix(0xFF7DBE5A, ACCENT, t * 2f);
        return mix(ACCENT, 0xFFE0563A, (t - 0.5f) * 2f);
    }

    /**
     * Blends the RGB channels linearly, so f = 0 gives a and f = 1 gives b. The result's alpha is
     * always forced to 0xFF, whatever the inputs carry. For example, mix(0xFF000000, 0xFFFFFFFF,
     * 0.5f) rounds 127.5 to 128 in each channel, giving 0xFF808080.
     */
    static int mix(int a, int b, float f) {
        int ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF;
        int br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
        return 0xFF000000 | (Math.round(ar+(br-ar)*f)<<16)
                | (Math.round(ag+(bg-ag)*f)<<8) | Math.round(ab+(bb-ab)*f);
    }

    static int alpha(int argb, float a) {
        // The unsigned shift reads an alpha of 0xFF as 255 rather than as a negative value. The
        // RGB bits are kept and the alpha is scaled by a, e.g. alpha(ACCENT, 0.75f) gives
        // round(191.25) = 191, which is 0xBFA237D9.
        return (argb & 0x00FFFFFF) | (Math.round(((argb>>>24)&0xFF) * a) << 24);
    }

    // ── the tile background ──────────────────────────────────────────────
    static final class TileBg extends Drawable {
        /**
         * fill paints a vertical gradient, edge strokes the outline, and hi strokes the thin
         * highlight line along the top.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hi   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float radius;
        private final float stroke;
        /**
         * When set, the outline and highlight switch to accent tints; the change is read on the
         * next draw().
         */
        boolean accent;

        /**
         * Radius and stroke are converted to pixels once, at construction, using this context's
         * density.
         */
        TileBg(Context c) {
            this.radius = dp(c, 7f);
            this.stroke = dp(c, 1f);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(stroke);
            hi.setStyle(Paint.Style.STROKE);
            hi.setStrokeWidth(stroke);
        }

        @Override public void draw(Canvas canvas) {
            rect.set(getBounds());
            // The rect is inset by half the stroke because a stroke is centred on the path, which
            // keeps the outline inside the bounds.
            rect.inset(stroke / 2f, stroke / 2f);
            // The gradient is rebuilt on every draw from the current rect, so it follows any
            // change of bounds.
            fill.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    alpha(TILE_TOP, 0.94f), alpha(TILE_BOT, 0.94f),
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, fill);
            edge.setColor(accent ? alpha(ACCENT, 0.75f) : 0xFF2C2A21);
            canvas.drawRoundRect(rect, radius, radius, edge);
            hi.setColor(accent ? 0x55BC5EEC : 0x22F0D8FD);
            // The highlight runs between the two corner arcs (inset by radius on each side), one
            // stroke below the top edge.
            canvas.drawLine(rect.left + radius, rect.top + stroke,
                    rect.right - radius, rect.top + stroke, hi);
        }

        /**
         * Only the fill paint takes the alpha; the edge and highlight keep their own colours.
         */
        @Override public void setAlpha(int a) { fill.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Reports TRANSLUCENT because the fill colours are about 94% opaque and the corners are
         * rounded.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    // ── category tab: icon + label + sliding accent bar ──────────────────
    static final class TabView extends View {
        /**
         * ic strokes the icon with round caps; its colour is set on every draw from progress.
         */
        private final Paint ic = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int icon;
        private final String label;
        private float progress;          // 0 idle .. 1 selected
        private boolean sel;
        /**
         * The running animator is kept so that a later selection change can cancel it before
         * starting a new one.
         */
        private ValueAnimator anim;

        TabView(Context c, int icon, String label) {
            super(c);
            this.icon = icon;
            this.label = label;
            ic.setStyle(Paint.Style.STROKE);
            ic.setStrokeWidth(dp(c, 1.7f));
            ic.setStrokeCap(Paint.Cap.ROUND);
            ic.setStrokeJoin(Paint.Join.ROUND);
            txt.setTypeface(COND);
            txt.setLetterSpacing(0.06f);
            setClickable(true);
        }

        void setSel(boolean selected) {
            // A repeated call with the same state returns early, so it never restarts the
            // animation.
            if (selected == sel) return;
            sel = selected;
            if (anim != null) anim.cancel();
            // The animation starts from the current progress, not from 0 or 1. For example,
            // deselecting at progress 0.4 animates 0.4 to 0 over the full 180 ms.
            anim = ValueAnimator.ofFloat(progress, selected ? 1f : 0f);
            anim.setDuration(180);
            // Each frame stores the value and invalidates; onDraw reads nothing but progress.
            anim.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        @Override protected void onMeasure(int w, int h) {
            // The width is taken from the spec's size whatever its mode, and the height is fixed
            // at 42dp.
            setMeasuredDimension(MeasureSpec.getSize(w), Math.round(dp(getContext(), 42f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float w = getWidth(), h = getHeight();
            // selected: accent-washed panel down its length + a bright edge bar
            if (progress > 0f) {
                // The horizontal gradient fades ACCENT from 22% × progress opacity at the left
                // edge to fully transparent at the right. At progress 0.5, for example, the left
                // alpha is round(255 × 0.11) = 28.
                bg.setShader(new LinearGradient(0, 0, w, 0,
                        alpha(ACCENT, 0.22f * progress), alpha(ACCENT, 0f),
                        Shader.TileMode.CLAMP));
                // The wash panel is inset 3dp from the top and bottom.
                canvas.drawRect(0, dp(c, 3f), w, h - dp(c, 3f), bg);
                bar.setColor(alpha(ACCENT_HI, progress));
                // The bar is 3dp wide at the left edge, 7dp in from the top and bottom, and its
                // opacity follows progress.
                canvas.drawRoundRect(new RectF(0, dp(c, 7f), dp(c, 3f), h - dp(c, 7f)),
                        dp(c, 1.5f), dp(c, 1.5f), bar);
            }
            // The icon colour moves from neutral to ACCENT_HI as progress rises.
            int col = mix(0xFFB8B09A, ACCENT_HI, progress);
            ic.setColor(col);
            float is = dp(c, 20f);
            float ix = dp(c, 16f);
            // The icon is a 20dp square placed 16dp from the left and centred vertically.
            float iy = (h - is) / 2f;
            drawIcon(canvas, icon, ix, iy, is);

            txt.setTextSize(sp(c, 15f));
            txt.setColor(mix(0xFFCDB9D7, ACCENT_HI, progress));
            float tx = ix + is + dp(c, 11f);
            // Ascent is negative, so subtracting half of (descent + ascent) centres the text's
            // glyph box on h/2. For example, ascent −30 and descent 8 put the baseline at h/2 +
            // 11.
            float ty = h / 2f - (txt.descent() + txt.ascent()) / 2f;
            // The label is passed through Lang.t before it is drawn.
            canvas.drawText(Lang.t(label), tx, ty, txt);
        }

        // icons in an s×s box, stroked with round caps
        private void drawIcon(Canvas c, int which, float x, float y, float s) {
            // The shared path is reset on each call. Some cases draw straight to the canvas and
            // others build into path, then stroke it.
            float cx = x + s / 2f, cy = y + s / 2f;
            path.reset();
            switch (which) {
                case IC_QUALITY:   // detail monitor
                    // Every coordinate is a fraction of s, so the icon scales with its box.
                    c.drawRoundRect(new RectF(x + s * .04f, y + s * .14f,
                            x + s * .96f, y + s * .86f), s * .10f, s * .10f, ic);
                    path.moveTo(x + s * .14f, y + s * .74f);
                    path.lineTo(x + s * .40f, y + s * .44f);
                    path.lineTo(x + s * .58f, y + s * .62f);
                    path.lineTo(x + s * .70f, y + s * .50f);
                    path.lineTo(x + s * .86f, y + s * .74f);
                    c.drawPath(path, ic);
                    c.drawCircle(x + s * .72f, y + s * .33f, s * .06f, ic);
                    break;
                case IC_LIGHT:     // sun
                    c.drawCircle(cx, cy, s * .20f, ic);
                    for (int i = 0; i < 8; i++) {
                        // Eight rays are drawn at 45° steps, each running from radius r1 to r2
                        // around the centre.
                        double ang = i * Math.PI / 4;
                        float r1 = s * .33f, r2 = s * .46f;
                        c.drawLine(cx + (float)Math.cos(ang) * r1, cy + (float)Math.sin(ang) * r1,
                                cx + (float)Math.cos(ang) * r2, cy + (float)Math.sin(ang) * r2, ic);
                    }
                    break;
                case IC_FX:        // sparkle mark
                    // Two sparkles are added into the same path, so they are stroked together in
                    // one drawPath.
                    star(cx - s * .08f, cy + s * .06f, s * .36f);
                    star(x + s * .80f, y + s * .22f, s * .16f);
                    c.drawPath(path, ic);
                    break;
                case IC_IMAGE:     // half-filled disc
                    c.drawCircle(cx, cy, s * .40f, ic);
                    // Angle −90 is the top of the circle, and the 180° clockwise sweep covers the
                    // right half. close() adds the vertical chord, so filling it shades the right
                    // half of the disc.
                    path.addArc(new RectF(cx - s * .40f, cy - s * .40f, cx + s * .40f, cy + s * .40f), -90, 180);
                    path.close();
                    // A FILL copy of ic is made so that ic itself stays a stroke paint for later
                    // icons.
                    Paint fill = new Paint(ic); fill.setStyle(Paint.Style.FILL);
                    c.drawPath(path, fill);
                    break;
                case IC_TOUCH:     // outer ring + small offset ring
                    c.drawCircle(cx, cy, s * .42f, ic);
                    c.drawCircle(cx + s * .08f, cy - s * .06f, s * .17f, ic);
                    break;
                default:           // OTHER — sunburst
                    // The default case is used for IC_OTHER and for any unknown id. It adds a ring
                    // at 0.30 s that crosses the rays just past their inner end at 0.28 s.
                    c.drawCircle(cx, cy, s * .15f, ic);
                    for (int i = 0; i < 8; i++) {
                        double ang = i * Math.PI / 4;
                        float r1 = s * .28f, r2 = s * .44f;
                        c.drawLine(cx + (float)Math.cos(ang) * r1, cy + (float)Math.sin(ang) * r1,
                                cx + (float)Math.cos(ang) * r2, cy + (float)Math.sin(ang) * r2, ic);
                    }
                    c.drawCircle(cx, cy, s * .30f, ic);
                    break;
            }
        }

        /**
         * Four quadratic curves join the top, right, bottom and left points. Each control point
         * sits only 0.084 r from the centre, so the edges bow inward into a four-point sparkle.
         * The path is not reset here, so successive calls accumulate shapes.
         */
        private void star(float cx, float cy, float r) {
            path.moveTo(cx, cy - r);
            path.quadTo(cx + r * .28f * .30f, cy - r * .28f * .30f, cx + r, cy);
            path.quadTo(cx + r * .28f * .30f, cy + r * .28f * .30f, cx, cy + r);
            path.quadTo(cx - r * .28f * .30f, cy + r * .28f * .30f, cx - r, cy);
            path.quadTo(cx - r * .28f * .30f, cy - r * .28f * .30f, cx, cy - r);
            path.close();
        }
    }

    /**
     * These ids select the drawIcon cases; 5 and any other value fall to the default drawing.
     */
    static final int IC_QUALITY = 0, IC_LIGHT = 1, IC_FX = 2,
            IC_IMAGE = 3, IC_TOUCH = 4, IC_OTHER = 5;

    // ── presets rack: small selectable cards ─────────────────────────────
    static final class PresetCard extends View {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cell = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final String name, note;
        /**
         * load is a 0..1 value that decides how many of the five bottom cells are lit.
         */
        private final float load;
        private boolean sel;
        private float progress;
        private ValueAnimator anim;

        PresetCard(Context c, String name, String note, float load) {
            super(c);
            this.name = name;
            this.note = note;
            this.load = load;
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(dp(c, 1f));
            txt.setTypeface(COND);
            small.setTypeface(COND_REG);
            setClickable(true);
        }

        /**
         * Unlike TabView, there is no early return: every call cancels any running animation.
         * Without animation, progress jumps straight to 0 or 1.
         */
        void setSel(boolean s, boolean animate) {
            sel = s;
            if (anim != null) anim.cancel();
            if (!animate) { progress = s ? 1f : 0f; invalidate(); return; }
            anim = ValueAnimator.ofFloat(progress, s ? 1f : 0f);
            anim.setDuration(200);
            anim.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override protected void onMeasure(int wms, int hms) {
            setMeasuredDimension(MeasureSpec.getSize(wms),
                    Math.round(dp(getContext(), 64f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float ra = dp(c, 7f);
            float sw = edge.getStrokeWidth();
            // The rect is inset by half the stroke width so the outline stays inside the view.
            r.set(sw / 2f, sw / 2f, getWidth() - sw / 2f, getHeight() - sw / 2f);
            // Both gradient ends blend from the tile colours toward the accent ends as progress
            // rises, so a selected card shows an accent gradient.
            bg.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    mix(alpha(TILE_TOP, 0.94f), ACCENT_HI, progress),
                    mix(alpha(TILE_BOT, 0.94f), ACCENT_LO, progress),
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(r, ra, ra, bg);
            edge.setColor(mix(0xFF34322A, 0xFFD68FFA, progress));
            canvas.drawRoundRect(r, ra, ra, edge);

            float pad = dp(c, 10f);
            txt.setTextSize(sp(c, 16f));
            // The name colour moves from cream to ink so it stays readable on the accent fill.
            txt.setColor(mix(CREAM, INK, progress));
            // auto-shrink long names to fit the card
            float maxW = r.width() - pad * 2f;
            String lbl = Lang.t(name);
            // An overlong name is shrunk in proportion to fit. For example, text 200px wide in a
            // 150px space is drawn at 0.75× size. The measurement uses the name as drawn.
            if (txt.measureText(lbl) > maxW)
                txt.setTextSize(sp(c, 16f) * maxW / txt.measureText(lbl));
            // The baseline is 8dp minus ascent, which puts the top of the text about 8dp below the
            // view's top.
            canvas.drawText(lbl, pad,
                    dp(c, 8f) - txt.ascent(), txt);
            small.setTextSize(sp(c, 10.5f));
            small.setColor(mix(DIM, 0xCC1A1A14, progress));
            // The note is drawn at a fixed 10.5sp and truncated rather than shrunk.
            String ns = Lang.t(note);
            // The first pass cuts two characters and appends an ellipsis; each later pass cuts the
            // previous ellipsis plus one character. For example, "abcdef" becomes "abcd…" and then
            // "abc…". The loop stops once the note fits or is three characters or fewer.
            while (ns.length() > 3 && small.measureText(ns) > maxW)
                ns = ns.substring(0, ns.length() - 2).trim() + "\u2026";
            canvas.drawText(ns, pad, dp(c, 28f) - small.ascent(), small);

            // mini load-cells along the bottom
            int segs = Math.max(1, Math.round(load * 5));
            float cw = dp(c, 9f), ch = dp(c, 4f), gap = dp(c, 2.5f);
            float top = getHeight() - dp(c, 11f);
            // Exactly five cells are drawn, coloured by position at loadColor 0, 0.25, 0.5, 0.75
            // and 1. Cells below segs are lit, and at least one is lit even at load 0; for
            // example, load 0.5 gives round(2.5) = 3 lit cells.
            for (int i = 0; i < 5; i++) {
                int col = loadColor(i / 4f);
                // Once progress passes 0.5, lit cells darken 35% toward ink and unlit cells turn
                // dark-translucent to show on the accent fill. This switch is abrupt, not blended.
                cell.setColor(i < segs
                        ? (progress > 0.5f ? mix(col, INK, 0.35f) : col)
                        : (progress > 0.5f ? 0x331A1A14 : 0x22FFFFFF));
                float cx = pad + i * (cw + gap);
                canvas.drawRoundRect(new RectF(cx, top, cx + cw, top + ch),
                        ch / 2f, ch / 2f, cell);
            }
        }
    }

    // ── top load meter: 12 segmented cells + name ────────────────────────
    static final class LoadMeter extends View {
        private final Paint cell = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String name = "";
        /**
         * target is the last value passed to set; shown is the animated value that onDraw actually
         * paints.
         */
        private float target, shown;   // 0..1
        private ValueAnimator anim;

        LoadMeter(Context c) {
            super(c);
            txt.setTypeface(COND);
            cap.setTypeface(COND);
            cap.setLetterSpacing(0.16f);
        }

        /**
         * Each call cancels any running animation and animates from the current shown value, so
         * rapid updates never jump back.
         */
        void set(float load, String name, boolean animate) {
            this.target = load;
            this.name = name;
            if (anim != null) anim.cancel();
            if (!animate) { shown = target; invalidate(); return; }
            anim = ValueAnimator.ofFloat(shown, target);
            anim.setDuration(260);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(a -> { shown = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override protected void onMeasure(int w, int h) {
            // The size is fixed at 236×38dp, whatever the parent's spec.
            setMeasuredDimension(Math.round(dp(getContext(), 236f)),
                    Math.round(dp(getContext(), 38f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            Context c = getContext();
            // caption above the cells
            cap.setTextSize(sp(c, 10f));
            cap.setColor(DIM);
            // The caption baseline is at −ascent, so the top of the caption sits at y = 0.
            canvas.drawText(Lang.t("НАГРУЗКА НА ТЕЛЕФОН"), 0, -cap.ascent(), cap);

            float y = dp(c, 17f), h = dp(c, 13f), gap = dp(c, 2.5f);
            // The rightmost 92dp is reserved for the name, and the cells fill the rest.
            float w = getWidth() - dp(c, 92f);   // leave room for the name at right
            // Twelve cells and eleven gaps fill w exactly. For example, w = 144dp with 2.5dp gaps
            // gives cells of (144 − 27.5) / 12 ≈ 9.7dp.
            float cw = (w - gap * 11f) / 12f;
            // For example, shown 0.5 lights 6 cells, while shown 0.04 rounds 0.48 to 0 and lights
            // none.
            int lit = Math.round(shown * 12f);
            for (int i = 0; i < 12; i++) {
                float x = i * (cw + gap);
                // Each cell's hue comes from its position, so the first is green and the last red
                // whatever the load; unlit cells are drawn at 16% alpha.
                int col = loadColor(i / 11f);
                cell.setColor(i < lit ? col : alpha(col, 0.16f));
                canvas.drawRoundRect(new RectF(x, y, x + cw, y + h),
                        dp(c, 2f), dp(c, 2f), cell);
            }
            // name in the colour of the shown load
            txt.setTextSize(sp(c, 14f));
            // The name takes the gradient colour at the shown load, matching the colour of the
            // last lit cell's region.
            txt.setColor(loadColor(shown));
            // The name starts 8dp into the reserved area and is centred vertically on the cell
            // row.
            canvas.drawText(Lang.t(name), getWidth() - dp(c, 92f) + dp(c, 8f),
                    y + h / 2f - (txt.descent() + txt.ascent()) / 2f, txt);
        }
    }

    // ── cost pips: 3 bars showing how much the active setting costs ──────
    static final class CostView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int cost;      // 1..3 bars possible
        private float level;   // 0..1 share of those lit
        CostView(Context c) { super(c); }

        /**
         * No animation is used here; the new values show on the next draw.
         */
        void set(int cost, float level) {
            this.cost = cost;
            this.level = level;
            invalidate();
        }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(Math.round(dp(getContext(), 16f)),
                    Math.round(dp(getContext(), 12f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            // A cost of zero or less draws nothing at all, not even the faint placeholder bars.
            if (cost <= 0) return;
            float bw = dp(getContext(), 3.2f), gap = dp(getContext(), 1.6f);
            float h = getHeight();
            // lit is 0 only for a level of 0.001 or less; otherwise at least one bar is lit. For
            // example, cost 3 at level 0.5 gives round(1.5) = 2, and cost 2 at level 0.1 rounds
            // 0.2 to 0 but is raised to 1.
            int lit = level <= 0.001f ? 0 : Math.max(1, Math.round(cost * level));
            // The colour follows the cost: 1 maps to t = 0 (green), 2 to 0.5 (accent) and 3 to 1
            // (red).
            int col = loadColor((cost - 1) / 2f);
            for (int i = 0; i < 3; i++) {
                // The three bars rise to 45%, 72.5% and 100% of the height, aligned at the bottom.
                // Bars beyond the cost are drawn faint white.
                float hh = h * (0.45f + i * 0.275f);
                float x = i * (bw + gap);
                paint.setColor(i >= cost ? 0x1FFFFFFF
                        : (i < lit ? col : alpha(col, 0.28f)));
                canvas.drawRoundRect(new RectF(x, h - hh, x + bw, h), bw / 3f, bw / 3f, paint);
            }
        }
    }

    // ── slider: track, detent ticks, glowing knob ────────────────────────
    interface OnSlide { void changed(float value, boolean done); }

    /**
     * Holds a 0..1 fraction that the user drags. With steps above 1, it snaps to evenly spaced
     * detents and ticks haptically on each change of detent.
     */
    static final class SliderView extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float fraction;             // 0..1
        private int steps;                  // discrete detents
        private OnSlide listener;
        /**
         * lastStep is the detent index at the last haptic tick, or −1 when the slider has no
         * detents.
         */
        private int lastStep = -1;
        /**
         * dragging is true from ACTION_DOWN until up or cancel. While it is set, setValue is
         * blocked and the knob and halo are enlarged.
         */
        private boolean dragging;

        SliderView(Context c) {
            super(c);
            track.setColor(TRACK);
            tick.setColor(0xFF4A473A);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(c, 1.2f));
            ring.setColor(0xFF111E29);
            setClickable(true);
        }

        void setListener(OnSlide l) { this.listener = l; }
        /**
         * Changing steps does not re-snap the current fraction.
         */
        void setSteps(int steps) { this.steps = steps; invalidate(); }
        float value() { return fraction; }
        int step() {
            // For example, fraction 0.6 with 5 steps gives round(2.4) = 2. With 0 or 1 steps the
            // result is always 0.
            return steps > 1 ? Math.round(fraction * (steps - 1)) : 0;
        }

        void setValue(float f) {
            // Host updates are dropped during a drag, so the knob cannot move out from under the
            // finger.
            if (dragging) return;
            fraction = Math.max(0f, Math.min(1f, f));
            invalidate();
        }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(MeasureSpec.getSize(w),
                    Math.round(dp(getContext(), 34f)));
        }

        /**
         * The same 12dp side padding is used for drawing and for touch mapping, which keeps the
         * knob centre under the finger's x.
         */
        private float pad() { return dp(getContext(), 12f); }

        @Override protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float pad = pad();
            float cy = getHeight() / 2f;
            float th = dp(c, 5f);

            // track + detent ticks
            r.set(pad, cy - th / 2f, getWidth() - pad, cy + th / 2f);
            canvas.drawRoundRect(r, th / 2f, th / 2f, track);
            if (steps > 1) {
                for (int i = 0; i < steps; i++) {
                    // Ticks are spread evenly across the usable width; with 5 steps they sit at 0,
                    // 25, 50, 75 and 100%.
                    float tx = pad + (getWidth() - pad * 2f) * i / (steps - 1);
                    canvas.drawCircle(tx, cy, dp(c, 1.6f), tick);
                }
            }
            // fill with the accent gradient
            float fx = pad + (getWidth() - pad * 2f) * fraction;
            r.set(pad, cy - th / 2f, fx, cy + th / 2f);
            // Using max(pad + 1, fx) keeps the gradient's start and end points distinct when the
            // fraction is 0.
            fill.setShader(new LinearGradient(pad, 0, Math.max(pad + 1, fx), 0,
                    ACCENT_LO, ACCENT_HI, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(r, th / 2f, th / 2f, fill);

            // knob with a halo
            float kr = dp(c, dragging ? 10.5f : 9f);
            // While dragging, the knob grows from 9dp to 10.5dp and the halo extends 7dp instead
            // of 4dp, with stronger opacity.
            glow.setColor(alpha(ACCENT_HI, dragging ? 0.30f : 0.16f));
            canvas.drawCircle(fx, cy, kr + dp(c, dragging ? 7f : 4f), glow);
            knob.setShader(new LinearGradient(0, cy - kr, 0, cy + kr,
                    0xFFEED2FD, ACCENT, Shader.TileMode.CLAMP));
            canvas.drawCircle(fx, cy, kr, knob);
            canvas.drawCircle(fx, cy, kr, ring);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            float pad = pad();
            // Uses the same padding as onDraw; max(1, …) avoids a zero divisor in very narrow
            // views. For example, with a width of 224dp the usable span is 200dp, and x = 112dp
            // maps to (112 − 12) / 200 = 0.5.
            float f = (e.getX() - pad) / Math.max(1f, getWidth() - pad * 2f);
            f = Math.max(0f, Math.min(1f, f));
            if (steps > 1)
                f = Math.round(f * (steps - 1)) / (float) (steps - 1);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent, such as a scroll container, from intercepting the rest of
                    // this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    // step() still reads the fraction from before the press, so tapping a
                    // different detent ticks straight away in the fall-through.
                    lastStep = steps > 1 ? step() : -1;
                    // fall through to move
                case MotionEvent.ACTION_MOVE:
                    fraction = f;
                    // The tick fires only when the detent changes; a slider without detents never
                    // ticks.
                    if (steps > 1 && step() != lastStep) {
                        lastStep = step();
                        performHapticFeedback(
                                android.view.HapticFeedbackConstants.CLOCK_TICK);
                    }
                    // The listener is called with done = false on every move, even when the value
                    // is unchanged.
                    if (listener != null) listener.changed(fraction, false);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Both up and cancel set the final value and report done = true, but only up
                    // performs a click.
                    fraction = f;
                    dragging = false;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP)
                        performClick();
                    if (listener != null) listener.changed(fraction, true);
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(e);
        }

        /**
         * Delegates to View.performClick, which runs any click listener and sends the
         * accessibility click event.
         */
        @Override public boolean performClick() { return super.performClick(); }
    }

    // ── segmented control ────────────────────────────────────────────────
    interface OnPick { void picked(int index); }

    static final class SegView extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sep = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF knobRect = new RectF();
        /**
         * names starts empty; drawing and touch use max(1, names.length) so there is never a zero
         * divisor.
         */
        private String[] names = new String[0];
        /**
         * sel is the chosen index and down is the segment under the finger; −1 means none for
         * both.
         */
        private int sel = -1, down = -1;
        private float pos = -1f;            // animated knob position (index space)
        private OnPick listener;
        private ValueAnimator anim;

        SegView(Context c) {
            super(c);
            track.setColor(TRACK);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(dp(c, 1f));
            edge.setColor(TRACK_EDGE);
            sep.setColor(0xFF2A281F);
            sep.setStrokeWidth(dp(c, 1f));
            txt.setTypeface(COND);
            txt.setTextAlign(Paint.Align.CENTER);
            setClickable(true);
        }

        void setNames(String[] n) { this.names = n; invalidate(); }
        void setListener(OnPick l) { this.listener = l; }

        void setSelected(int selected, boolean animate) {
            // pos ≥ 0 means a knob position has already been set, so only a same-index call after
            // that is skipped.
            if (selected == this.sel && pos >= 0f) return;
            int old = this.sel;
            this.sel = selected;
            if (anim != null) anim.cancel();
            // The knob jumps instead of animating when no animation is asked for, when old or new
            // is −1, or when no position exists yet. For example, a first setSelected(2, true)
            // just sets pos to 2, and selected −1 hides the knob.
            if (!animate || old < 0 || selected < 0 || pos < 0f) {
                pos = selected;
                invalidate();
                return;
            }
            // pos animates in index space; the fractional values in between place the knob partway
            // between segments.
            anim = ValueAnimator.ofFloat(pos, selected);
            anim.setDuration(170);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(a -> { pos = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(MeasureSpec.getSize(w),
                    Math.round(dp(getContext(), 36f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            Context c = getContext();
            int n = Math.max(1, names.length);
            float ra = dp(c, 6f);
            float inset = dp(c, 2.5f);
            rect.set(0, 0, getWidth(), getHeight());
            // The rect is inset by half the edge stroke so the outline stays within the view.
            rect.inset(edge.getStrokeWidth() / 2f, edge.getStrokeWidth() / 2f);
            canvas.drawRoundRect(rect, ra, ra, track);
            float seg = rect.width() / n;

            // hairline separators between segments — except near the knob's edges
            for (int i = 1; i < n; i++) {
                float sx = rect.left + i * seg;
                if (pos >= 0f) {
                    // Separators within 0.6 of a segment of either knob edge are skipped. For
                    // example, with 4 segments and pos 1, those at i = 1 and 2 are hidden and the
                    // one at 3 is drawn.
                    float toLeft = Math.abs(sx - (rect.left + pos * seg));
                    float toRight = Math.abs(sx - (rect.left + (pos + 1) * seg));
                    if (toLeft < seg * 0.6f || toRight < seg * 0.6f) continue;
                }
                // Each separator covers the middle 44% of the height.
                canvas.drawLine(sx, rect.top + rect.height() * 0.28f,
                        sx, rect.bottom - rect.height() * 0.28f, sep);
            }
            // the sliding knob over segment `pos`
            if (pos >= 0f) {
                // The knob spans pos to pos + 1 segments, inset 2.5dp on all sides.
                knobRect.set(rect.left + pos * seg + inset,
                        rect.top + inset, rect.left + (pos + 1) * seg - inset,
                        rect.bottom - inset);
                knob.setShader(new LinearGradient(0, knobRect.top, 0, knobRect.bottom,
                        ACCENT_HI, ACCENT_LO, Shader.TileMode.CLAMP));
                // Reducing the radius by half the inset keeps the knob's corners nested inside the
                // track's.
                canvas.drawRoundRect(knobRect, ra - inset / 2f, ra - inset / 2f, knob);
            }
            // The edge is drawn after the knob so the outline stays on top.
            canvas.drawRoundRect(rect, ra, ra, edge);

            // labels: light on dark, ink where the knob sits
            txt.setTextSize(sp(c, names.length > 4 ? 13f : 14f));
            // More than four segments use 13sp labels, otherwise 14sp.
            for (int i = 0; i < names.length; i++) {
                float cx = rect.left + seg * (i + 0.5f);
                // d is 1 when the knob is centred on a label and falls to 0 one segment away. For
                // example, pos 1.3 gives label 1 a 0.7 blend toward ink and label 2 a 0.3 blend.
                float d = pos < 0f ? 0f
                        : Math.max(0f, 1f - Math.abs(pos - i));  // 1 when knobbed
                // The pressed label blends from cream instead of grey.
                txt.setColor(mix(i == down ? CREAM : 0xFFB1BBC0, INK, d));
                String t = Lang.t(names[i]);
                float maxW = seg - dp(c, 6f);
                // An overlong label is shrunk in proportion to fit its segment, minus 6dp.
                if (txt.measureText(t) > maxW)
                    txt.setTextSize(sp(c, names.length > 4 ? 13f : 14f) * maxW / txt.measureText(t));
                float ty = rect.centerY() - (txt.descent() + txt.ascent()) / 2f;
                canvas.drawText(t, cx, ty, txt);
                // The base size is restored because the shrink changed the shared paint that the
                // next label uses.
                txt.setTextSize(sp(c, names.length > 4 ? 13f : 14f));
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int n = Math.max(1, names.length);
            // The segment index comes from equal-width slices and is clamped to [0, n−1], so
            // touches beyond either end map to the end segments.
            int idx = (int) Math.max(0, Math.min(n - 1, e.getX() / (getWidth() / (float) n)));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down = idx;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The view repaints only when the finger crosses into another segment.
                    if (idx != down) { down = idx; invalidate(); }
                    return true;
                case MotionEvent.ACTION_UP:
                    down = -1;
                    // A release counts only if y lies between one view-height above the top and
                    // one view-height below the bottom.
                    if (e.getY() >= -getHeight() && e.getY() <= getHeight() * 2) {
                        performClick();
                        // Tapping the segment that is already selected performs a click but gives
                        // no tick, no animation and no callback.
                        if (idx != sel) {
                            performHapticFeedback(
                                    android.view.HapticFeedbackConstants.CLOCK_TICK);
                            setSelected(idx, true);
                            // The listener is called after setSelected, so sel already holds idx
                            // when picked runs.
                            if (listener != null) listener.picked(idx);
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears the pressed highlight without selecting anything.
                    down = -1;
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(e);
        }

        @Override public boolean performClick() { return super.performClick(); }
    }

    // ── switch: styled pill toggle ───────────────────────────────────────
    interface OnToggle { void toggled(boolean on); }

    /**
     * A pill switch whose fraction animates from 0 (off) to 1 (on); the track, edge, knob position
     * and glow are all blended from it.
     */
    static final class SwitchView extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private boolean on;
        private float fraction;          // animated 0..1
        private ValueAnimator anim;
        private OnToggle listener;

        SwitchView(Context c) {
            super(c);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(dp(c, 1f));
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(c, 1f));
            ring.setColor(0x66000000);
            setClickable(true);
            // A click ticks, toggles with animation and then reports the new state. Calling setOn
            // directly never notifies the listener.
            setOnClickListener(v -> {
                performHapticFeedback(
                        android.view.HapticFeedbackConstants.CLOCK_TICK);
                setOn(!on, true);
                if (listener != null) listener.toggled(on);
            });
        }

        void setListener(OnToggle l) { this.listener = l; }
        boolean isOn() { return on; }

        /**
         * There is no same-state check, so every call cancels any running animation and restarts
         * from the current fraction.
         */
        void setOn(boolean on, boolean animate) {
            this.on = on;
            if (anim != null) anim.cancel();
            if (!animate) { fraction = on ? 1f : 0f; invalidate(); return; }
            anim = ValueAnimator.ofFloat(fraction, on ? 1f : 0f);
            anim.setDuration(160);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(a -> { fraction = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override protected void onMeasure(int w, int h) {
            // The size is fixed at 54×30dp, whatever the parent's spec.
            setMeasuredDimension(Math.round(dp(getContext(), 54f)),
                    Math.round(dp(getContext(), 30f)));
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight(), w = getWidth();
            float pad = dp(getContext(), 2f);
            rect.set(pad, pad, w - pad, h - pad);
            // The radius is half the height, so the pill's ends are full semicircles.
            float ra = rect.height() / 2f;
            // Both track gradient ends blend from near-black toward the accent colours as fraction
            // rises.
            track.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    mix(0xFF0E0D0A, ACCENT_LO, fraction),
                    mix(0xFF1B1A14, ACCENT, fraction), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, ra, ra, track);
            edge.setColor(mix(TRACK_EDGE, ACCENT_HI, fraction));
            canvas.drawRoundRect(rect, ra, ra, edge);

            // knob sliding from left to right, with a soft glow when on
            float kr = ra - dp(getContext(), 3f);
            // The knob centre travels from rect.left + ra to rect.right − ra; for example,
            // fraction 0.5 centres it. Its radius is ra less 3dp.
            float kx = rect.left + ra + (rect.width() - ra * 2f) * fraction;
            float ky = rect.centerY();
            // The glow is drawn only when the switch is partly or fully on, at 0.35 × fraction
            // opacity.
            if (fraction > 0f) {
                glow.setColor(alpha(ACCENT_HI, 0.35f * fraction));
                canvas.drawCircle(kx, ky, kr + dp(getContext(), 3f), glow);
            }
            // The knob's gradient brightens from grey tones to light tones as the switch turns on.
            knob.setShader(new LinearGradient(0, ky - kr, 0, ky + kr,
                    mix(0xFFB9B4A2, 0xFFF3DDFE, fraction),
                    mix(0xFF6E6A5C, CREAM, fraction), Shader.TileMode.CLAMP));
            canvas.drawCircle(kx, ky, kr, knob);
            canvas.drawCircle(kx, ky, kr, ring);
        }
    }
}
