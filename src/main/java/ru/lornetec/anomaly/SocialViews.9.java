package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Custom-drawn views of the social pages: a cell grid, faction and contract
 * cards, the dog-tag badge and the portrait views.
 */
final class SocialViews {

    @SuppressWarnings("deprecation")
    static final Locale RU = new Locale("ru");

    /** Self-filling cell grid: column count adapts to the width, cells are square unless cellH is set. */
    static final class Grid extends ViewGroup {
        int minCell;
        int gap;
        /** Fixed cell height; 0 or less keeps square cells. */
        int cellH;
        /** A positive value pins the column count. */
        int fixedCols;

        Grid(Context ctx, int minCellDp, int cellHeightPx) {
            super(ctx);
            this.minCell = Math.round(px(ctx, minCellDp));
            this.cellH = cellHeightPx;
            this.gap = Math.round(px(ctx, 7f));
        }

        int cols(int width) {
            if (fixedCols > 0) return fixedCols;
            // Fits as many columns of at least minCell as the width allows, counting one gap fewer
            // than cells: 360 px wide, minCell 100, gap 7 gives (360+7)/(107) = 3 columns. Never
            // below 1, so a narrow width still yields one column.
            return Math.max(1, (width + gap) / (minCell + gap));
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            int cols = cols(width);
            // Integer division leaves up to cols-1 pixels unused on the right; onLayout repeats
            // this same arithmetic so measured and laid-out cells agree.
            int cell = (width - gap * (cols - 1)) / cols;
            int count = getChildCount();
            int rowH = cellH > 0 ? cellH : cell;
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowH, MeasureSpec.EXACTLY));
            }
            // Ceiling division: 7 children in 3 columns make 3 rows.
            int rows = (count + cols - 1) / cols;
            // Gaps sit only between rows, so an empty grid measures 0 high rather than a negative
            // value.
            int height = rows == 0 ? 0 : rows * rowH + (rows - 1) * gap;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int cols = cols(width);
            // Recomputed from the actual laid-out width, which must match the measured width for
            // cells to line up with the measured height.
            int cell = (width - gap * (cols - 1)) / cols;
            int rowH = cellH > 0 ? cellH : cell;
            for (int i = 0; i < getChildCount(); i++) {
                // Children fill row by row, left to right, in child order.
                int x = (i % cols) * (cell + gap);
                int y = (i / cols) * (rowH + gap);
                getChildAt(i).layout(x, y, x + cell, y + rowH);
            }
        }
    }

    /** A killed faction's logo on a dark gradient tile, with a ×N badge. */
    static final class FactionCard extends View {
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

        @Override
        protected void onDraw(Canvas c) {
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // The bottom 16 dp is reserved for the name line, and the tile stays square, so it is
            // the smaller of the width and the remaining height.
            float logoBox = Math.min(w, h - px(ctx, 16f));
            r.set((w - logoBox) / 2f, 0f, (w + logoBox) / 2f, logoBox);
            // tile backdrop
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFF2A251C, 0xFF120C14, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setShader(null);
            // the faction's logo, inset
            Bitmap logo = SocialArt.killedFaction(ctx, faction);
            if (logo != null) {
                float pad = logoBox * 0.10f;
                float box = logoBox - pad * 2;
                // Uniform scale so the logo fits inside the inset box without distortion.
                float s = Math.min(box / logo.getWidth(), box / logo.getHeight());
                float dw = logo.getWidth() * s, dh = logo.getHeight() * s;
                // The logo is centred in the box and then lifted by 4% of the tile to leave room
                // for the ×N text at the bottom.
                dst.set((float) r.centerX() - dw / 2f, r.top + pad + (box - dh) / 2f - logoBox * 0.04f,
                        (float) r.centerX() + dw / 2f, r.top + pad + (box - dh) / 2f - logoBox * 0.04f + dh);
                p.setColor(Color.WHITE);
                c.drawBitmap(logo, null, dst, p);
            }
            // lower shade so the ×N is legible
            p.setShader(new LinearGradient(0, r.top + logoBox * 0.6f, 0, r.bottom, 0x00000000, 0xCC000000,
                    Shader.TileMode.CLAMP));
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
            tp.setColor(0xFFD17FFA);
            tp.setShadowLayer(px(ctx, 4f), 0, 0, 0xFF000000);
            c.drawText(Lang.t("×" + ShopPage.fmt(n)), r.centerX(), (float) r.bottom - px(ctx, 7f), tp);
            tp.clearShadowLayer();
            // name under the tile
            tp.setTextSize(px(ctx, 10.5f));
            tp.setColor(0xFFE3D3EC);
            // The name is ellipsized to the full view width before Lang.t is applied.
            CharSequence shown = TextUtils.ellipsize(name, tp, w, TextUtils.TruncateAt.END);
            c.drawText(Lang.t(shown.toString()), w / 2f, h - px(ctx, 2f), tp);
            // The paint is shared across draws, so the alignment goes back to LEFT.
            tp.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Dog-tag identity badge: the tag art with the nickname typeset over it. */
    static final class DogTag extends View {
        String nick;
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
            // Reset every draw so that leftover shader, filter or mask state on the shared paint
            // cannot affect the tag bitmap.
            p.setColor(Color.WHITE);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            Bitmap tag = SocialArt.bmp(getContext(), R.drawable.sc_ui_dogtag);
            float w = getWidth(), h = getHeight();
            // Fit the tag art inside the view, keeping its aspect ratio and centring it.
            float s = Math.min(w / tag.getWidth(), h / tag.getHeight());
            float iw = tag.getWidth() * s, ih = tag.getHeight() * s;
            float l = (w - iw) / 2f, t = (h - ih) / 2f;
            r.set(l, t, l + iw, t + ih);
            c.drawBitmap(tag, null, r, p);
            // the name slot, as fractions of the drawn tag
            float lx = l + iw * 0.36f, rx = l + iw * 0.95f;
            float cy = t + ih * 0.50f;
            tp.setTypeface(SocialArt.COND);
            tp.setTextAlign(Paint.Align.CENTER);
            // A too-wide nickname is shrunk by a bounded amount first;
            // whatever still overflows is ellipsized.
            tp.setLetterSpacing(0.16f);
            tp.setTextSize(ih * 0.24f);
            String caps = nick.toUpperCase(RU);
            float natural = tp.measureText(caps);
            float fit = rx - lx;
            if (natural > fit) {
                // The size can shrink to fit but never below 45% of the base: if the natural width
                // is 300 and the fit is 100, the scale is 0.33, so it is clamped to 0.45 and the
                // ellipsize call below trims the rest.
                tp.setTextSize(Math.max(ih * 0.24f * 0.45f, ih * 0.24f * fit / natural));
            }
            CharSequence shown = TextUtils.ellipsize(caps, tp, fit, TextUtils.TruncateAt.END);
            // faint highlight slightly below, then the dark nickname
            tp.setColor(0x66FFFFFF);
            String shownText = Lang.t(shown.toString());
            // The same text is drawn 1.2 px lower in translucent white first, so it reads as an
            // engraved highlight under the dark pass.
            c.drawText(shownText, (lx + rx) / 2f, cy + ih * 0.02f + 1.2f, tp);
            tp.setColor(0xFF2A2A26);
            c.drawText(Lang.t(shown.toString()), (lx + rx) / 2f, cy + ih * 0.02f, tp);
            // optional smaller line below the nickname
            if (sub != null) {
                tp.setTextSize(ih * 0.10f);
                tp.setColor(0xFF3A3A34);
                c.drawText(Lang.t(sub), (lx + rx) / 2f, cy + ih * 0.20f, tp);
            }
            // Letter spacing is restored because the shared TextPaint keeps state between draws.
            tp.setLetterSpacing(0f);
        }
    }

    /** Contract card: icon tile, title, progress bar and XP reward; a pulsing
     *  claim chip once the goal is hit and a stamp once it is claimed. */
    static final class ContractCard extends View {
        JSONObject c;
        boolean busy;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final RectF f = new RectF();
        private final Path clip = new Path();
        private final long born = SystemClock.uptimeMillis();

        ContractCard(Context ctx, JSONObject contract) {
            super(ctx);
            this.c = contract;
            setBackground(new SocialArt.Nine(ctx, SocialArt.CARD, 0.20f));
            setClickable(true);
        }

        /**
         * True only when the goal is reached and the reward has not yet been claimed.
         */
        boolean claimable() {
            return c.optBoolean("done") && !c.optBoolean("claimed");
        }

        private String amount(long v) {
            String icon = c.optString("icon");
            // The value is formatted according to the contract's icon kind; any other kind falls
            // back to plain number formatting.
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
            // Note that "done" here holds the claimed flag, while "hit" holds the goal-reached
            // flag.
            boolean done = c.optBoolean("claimed");
            boolean hit = c.optBoolean("done");
            // icon tile
            float tile = h - pad * 2;
            r.set(pad, pad, pad + tile, pad + tile);
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFF2A251C, 0xFF120C14, Shader.TileMode.CLAMP));
            cv.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setShader(null);
            // The icon is "kind:arg":
            //   mu:<kind>       a mutant portrait, clipped to the tile
            //   fac:<faction>   the faction's logo, inset
            //   anything else   tinted stat art
            String[] load = c.optString("icon", "st:quest").split(":", 2);
            String look = load[0];
            String arg = load.length > 1 ? load[1] : "";
            Bitmap ic;
            p.setColor(Color.WHITE);
            if (look.equals("mu")) {
                clip.reset();
                clip.addRoundRect(r, px(ctx, 5f), px(ctx, 5f), Path.Direction.CW);
                cv.save();
                cv.clipPath(clip);
                SocialArt.cover(cv, SocialArt.mutant(ctx, arg), r, 0.5f, 0.4f, p);
                cv.restore();
            } else if (look.equals("fac")) {
                f.set(r.left + tile * 0.12f, r.top + tile * 0.12f,
                        r.right - tile * 0.12f, r.bottom - tile * 0.12f);
                SocialArt.fit(cv, SocialArt.killedFaction(ctx, arg), f, p);
            } else {
                f.set(r.left + tile * 0.24f, r.top + tile * 0.24f,
                        r.right - tile * 0.24f, r.bottom - tile * 0.24f);
                ic = SocialArt.stat(ctx, arg);
                // the tint changes once the goal is reached
                SocialArt.tinted(cv, ic, f, hit ? 0xFFD17FFA : 0xFFC4A2D6, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(ctx, 1f));
            p.setColor(0x55AE3CE8);
            cv.drawRoundRect(r, px(ctx, 5f), px(ctx, 5f), p);
            p.setStyle(Paint.Style.FILL);

            // text column
            float tx = r.right + px(ctx, 11f);
            float right = w - pad - px(ctx, 2f);
            tp.setTypeface(SocialArt.COND);
            tp.setTextSize(px(ctx, 13.5f));
            tp.setLetterSpacing(0.02f);
            tp.setColor(done ? 0xFF9A927C : 0xFFE3D3EC);
            String title = c.optString("title");
            // Room is reserved on the right for the claim chip (70 dp) or the stamp (46 dp). The
            // width is floored at 10 px so StaticLayout never gets a zero or negative width.
            float titleW = right - tx - (claimable() ? px(ctx, 70f) : (done ? px(ctx, 46f) : 0));
            StaticLayout sl = StaticLayout.Builder.obtain(title, 0, title.length(), tp, (int) Math.max(10f, titleW))
                    .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
            cv.save();
            cv.translate(tx, pad - px(ctx, 1f));
            sl.draw(cv);
            cv.restore();

            // progress bar + value
            long goal = Math.max(1, c.optLong("goal"));
            long value = Math.min(goal, c.optLong("value"));
            float barH = px(ctx, 7f);
            float barY = h - pad - px(ctx, 19f);
            // The rect r is reused here for the bar track, which overwrites the icon tile bounds.
            r.set(tx, barY, right, barY + barH);
            p.setColor(0xFF0B0A08);
            cv.drawRoundRect(r, barH / 2f, barH / 2f, p);
            float frac = (float) value / goal;
            if (frac > 0) {
                // Any nonzero progress is drawn at least barH wide, so the rounded ends stay
                // circular even for tiny fractions.
                f.set(r.left, r.top, r.left + Math.max(barH, r.width() * frac), r.bottom);
                p.setShader(new LinearGradient(f.left, 0, f.right, 0,
                        hit ? 0xFF2E8B3E : 0xFF9019B1, hit ? 0xFF8EE89A : 0xFFD17FFA, Shader.TileMode.CLAMP));
                cv.drawRoundRect(f, barH / 2f, barH / 2f, p);
                p.setShader(null);
            }
            // track outline
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0x55AE3CE8);
            cv.drawRoundRect(r, barH / 2f, barH / 2f, p);
            p.setStyle(Paint.Style.FILL);
            tp.setTypeface(SocialArt.COND_REG);
            tp.setLetterSpacing(0f);
            tp.setTextSize(px(ctx, 11f));
            tp.setColor(0xFF8C8674);
            // This reports the capped value, so overshoot shows as goal / goal.
            cv.drawText(Lang.t(amount(value) + " / " + amount(goal)), tx, h - pad, tp);

            // XP
            tp.setTypeface(SocialArt.COND);
            tp.setTextAlign(Paint.Align.RIGHT);
            tp.setColor(done ? 0xFF8A836E : 0xFFD17FFA);
            cv.drawText(Lang.t("+" + ShopPage.fmt(c.optLong("xp")) + " опыта"), right, h - pad, tp);
            tp.setTextAlign(Paint.Align.LEFT);

            // a reached but unclaimed contract pulses and shows the claim chip
            if (claimable()) {
                // Alpha oscillates between 0 and 1 with a period of about 2π·260 ≈ 1.63 s,
                // measured from when the card was built.
                float breath = (float) (0.5 + 0.5 * Math.sin((SystemClock.uptimeMillis() - born) / 260.0));
                r.set(px(ctx, 1.5f), px(ctx, 1.5f), w - px(ctx, 1.5f), h - px(ctx, 1.5f));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(ctx, 2f));
                // Alpha runs from 110 to 230, placed into the top byte over a fixed RGB colour.
                p.setColor((Math.round(breath * 120f + 110f) << 24) | 0x00F0A934);
                cv.drawRoundRect(r, px(ctx, 6f), px(ctx, 6f), p);
                p.setStyle(Paint.Style.FILL);
                // CLAIM chip pinned to the top-right corner
                float chipW = px(ctx, 64f), chipH = px(ctx, 22f);
                r.set(right - chipW, pad - px(ctx, 1f), right, pad - px(ctx, 1f) + chipH);
                p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xFFC561F8, 0xFF9E2CD8, Shader.TileMode.CLAMP));
                cv.drawRoundRect(r, px(ctx, 3f), px(ctx, 3f), p);
                p.setShader(null);
                tp.setTypeface(SocialArt.COND);
                tp.setTextSize(px(ctx, 10.5f));
                tp.setLetterSpacing(0.12f);
                tp.setColor(0xFF1A0620);
                tp.setTextAlign(Paint.Align.CENTER);
                // Shifting by half of (descent + ascent) centres the glyphs vertically on the
                // chip.
                cv.drawText(Lang.t(busy ? "…" : "ЗАБРАТЬ"), r.centerX(), r.centerY() - (tp.descent() + tp.ascent()) / 2f, tp);
                tp.setTextAlign(Paint.Align.LEFT);
                tp.setLetterSpacing(0f);
                // This keeps redrawing at about 20 fps for the pulse, and stops once the contract
                // is no longer claimable.
                postInvalidateDelayed(50);
            }

            // a claimed contract gets a tilted stamp
            if (done) {
                Bitmap stamp = SocialArt.res(ctx, "sc_stamp");
                if (stamp != null) {
                    float side = h * 0.60f;
                    r.set(right - side, pad * 0.4f, right, pad * 0.4f + side);
                    cv.save();
                    cv.rotate(-14f, r.centerX(), r.centerY());
                    p.setColor(0xFFFFFFFF);
                    // The alpha is set after setColor, because setColor would replace it. Alpha
                    // goes back to 255 afterwards for the paint's later users.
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
        static final int SQUARE = 0, RING = 1, PHOTO = 2;
        final int mode;
        int portrait;
        int state; // 0 hides the status lamp
        boolean selected;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF r = new RectF();
        private final Path clip = new Path();

        Avatar(Context ctx, int mode, int portrait) {
            super(ctx);
            this.mode = mode;
            this.portrait = portrait;
        }

        void set(int index) {
            portrait = index;
            invalidate();
        }

        private float px(float dp) {
            return SocialViews.px(getContext(), dp);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The shared paint is reset at the start, because the branches below leave shaders and
            // colours on it.
            p.setColor(Color.WHITE);
            p.setShader(null);
            p.setColorFilter(null);
            p.setMaskFilter(null);
            float w = getWidth(), h = getHeight();
            Bitmap bmp = SocialArt.avatar(getContext(), portrait);

            if (mode == RING) {
                r.set(0, 0, w, h);
                drawRingAvatar(c, bmp, r, SocialArt.bmp(getContext(), R.drawable.sc_ui_ring), p);
                return;
            }

            if (mode == PHOTO) {
                // The portrait fills the frame's photo window, gets scanlines and
                // a corner vignette, and the frame art is drawn on top.
                Bitmap frame = SocialArt.bmp(getContext(), R.drawable.sc_frame_photo);
                // The frame art is fitted inside the view while keeping its aspect ratio.
                float s = Math.min(w / frame.getWidth(), h / frame.getHeight());
                float dw = frame.getWidth() * s, dh = frame.getHeight() * s;
                float l = (w - dw) / 2f, t = (h - dh) / 2f;
                // photo window in the frame art's own pixel coordinates
                r.set(l + 56 * s, t + 55 * s, l + 744 * s, t + 506 * s);
                c.save();
                c.clipRect(r);
                SocialArt.cover(c, bmp, r, 0.5f, 0.38f, p);
                p.setColor(0x2E000000);
                // Draws a 1 dp dark line every 3 dp to create scanlines.
                for (float y2 = r.top; y2 < r.bottom; y2 += px(3f)) {
                    c.drawRect(r.left, y2, r.right, y2 + px(1f), p);
                }
                // The vignette stays clear out to 60% of the radius and darkens toward the
                // corners, with its centre set slightly above the middle.
                p.setShader(new RadialGradient(r.centerX(), r.centerY() - r.height() * 0.1f,
                        r.width() * 0.75f,
                        new int[] { 0x00000000, 0x00000000, 0x88000000 },
                        new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP));
                c.drawRect(r, p);
                p.setShader(null);
                c.restore();
                // frame on top
                p.setColor(0xFFFFFFFF);
                r.set(l, t, l + dw, t + dh);
                c.drawBitmap(frame, null, r, p);
                return;
            }

            float radius = px(4f);
            // The rect is inset 1 dp so the stroke drawn later is not clipped at the view edge.
            r.set(px(1f), px(1f), w - px(1f), h - px(1f));
            clip.reset();
            clip.addRoundRect(r, radius, radius, Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            SocialArt.cover(c, bmp, r, 0.5f, 0.40f, p);
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(selected ? 2.5f : 1f));
            p.setColor(selected ? 0xFFAE3CE8 : 0x33FFFFFF);
            c.drawRoundRect(r, radius, radius, p);
            p.setStyle(Paint.Style.FILL);
            if (selected) {
                float bx = w - px(10f), by = px(10f);
                p.setColor(0xFFAE3CE8);
                c.drawCircle(bx, by, px(7.5f), p);
                p.setColor(0xFF15061A);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(px(1.8f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // A new Path is allocated on every draw while the avatar is selected.
                Path check = new Path();
                check.moveTo(bx - px(3.5f), by);
                check.lineTo(bx - px(1f), by + px(2.6f));
                check.lineTo(bx + px(3.5f), by - px(2.6f));
                c.drawPath(check, p);
                p.setStyle(Paint.Style.FILL);
            }
            // status lamp
            if (state > 0) {
                // The lamp sits in the bottom-right corner, offset by its radius plus the 1 dp
                // inset.
                float cx = w - px(5.5f) - px(1f), cy = h - px(5.5f) - px(1f);
                p.setColor(0xFF0C0D0A);
                c.drawCircle(cx, cy, px(5.5f) + px(2f), p);
                // A state of 2 shows green, and any other positive state shows violet.
                int col = state == 2 ? 0xFF6BDC6B : 0xFFAF5BDA;
                p.setColor(col);
                p.setShadowLayer(px(4f), 0, 0, col);
                c.drawCircle(cx, cy, px(5.5f), p);
                // The shadow is cleared so the glow does not carry over onto the next draw.
                p.clearShadowLayer();
            }
        }
    }
}
