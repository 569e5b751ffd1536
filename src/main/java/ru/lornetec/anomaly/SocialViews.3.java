package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import java.util.Locale;

import org.json.JSONObject;

final class SocialViews {
    static final Locale RU = new Locale("ru");

    interface TopListener {
        void onTab(int tab);
        void onBack();
        void onMe();
        void onDm();
    }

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

        String nick;
        int portrait;
        long balance = -1;
        int online = -1;
        int sel;
        TopListener listener;
        final int[] badges = new int[TABS.length];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        int dm;

        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF[] tabRects = new RectF[TABS.length];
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
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.round(px(48)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Actions fire on ACTION_UP only, and only for the back, me and dm areas. The tab
            // rectangles are never tested here, so onTab is never called from this method.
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
            // Returning true regardless of the hit keeps the gesture stream coming to this view so
            // the later ACTION_UP arrives; super still runs for click and accessibility handling.
            super.onTouchEvent(e);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The paint is shared across frames, so shader, filters and color are reset first to
            // avoid leaking state from the previous draw.
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setMaskFilter(null);

            float w = getWidth();
            float h = getHeight();
            paint.setShader(new LinearGradient(0f, 0f, 0f, h, 0xFF12120F, 0xFF0A0A09, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0f, 0f, w, h, px(6f), px(6f), paint);
            paint.setShader(null);
            paint.setColor(0x40E8DCC0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, px(1f)));
            canvas.drawRoundRect(px(0.5f), px(0.5f), w - px(0.5f), h - px(0.5f), px(6f), px(6f), paint);
            paint.setStyle(Paint.Style.FILL);

            float cy = h / 2f - px(1f);
            float sz = px(13f);
            float bx = px(26f);
            // The back hit area spans from the left edge through the circle plus 8dp, over the
            // full bar height, which is larger than the drawn button.
            backRect.set(0f, 0f, bx + sz + px(8f), h);
            paint.setShader(new RadialGradient(bx - sz * 0.3f, cy - sz * 0.4f, sz * 1.4f,
                    0xFF3A3832, 0xFF121110, Shader.TileMode.CLAMP));
            canvas.drawCircle(bx, cy, sz, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1.3f));
            paint.setColor(0x99AE3CE8);
            canvas.drawCircle(bx, cy, sz, paint);
            paint.setColor(0xFFE3D3EC);
            paint.setStrokeWidth(px(2f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path a = new Path();
            a.moveTo(bx + px(2.5f), cy - px(5f));
            a.lineTo(bx - px(2.5f), cy);
            a.lineTo(bx + px(2.5f), cy + px(5f));
            canvas.drawPath(a, paint);
            paint.setStyle(Paint.Style.FILL);

            float x = bx + sz + px(12f);
            if (logo != null) {
                float lh = h - px(10f);
                // The logo width follows the bitmap aspect ratio at a height 10dp short of the
                // bar; x then advances past it so the status text starts after the logo.
                float lw = lh * logo.getWidth() / logo.getHeight();
                rect.set(x, cy - lh / 2f, x + lw, cy + lh / 2f);
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(logo, null, rect, paint);
                x += lw + px(14f);
            }

            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(10f));
            textPaint.setLetterSpacing(0.16f);
            textPaint.setColor(0xFF52D8C8);
            // A negative online count means no value has arrived yet, and a connecting placeholder
            // is shown instead of a number.
            String status = online >= 0 ? "● " + online + " В ЭФИРЕ" : "● СВЯЗЬ…";
            canvas.drawText(Lang.t(status), x, cy + px(4f), textPaint);
            textPaint.setLetterSpacing(0f);
            textPaint.setTextSize(px(12.5f));
            String displayNick = nick == null ? Lang.t("Создать сталкера") : nick;
            // Measured with the 12.5dp size set just above; the same width is later used to
            // ellipsize, so the drawn text never runs past the cap.
            float nickW = Math.min(px(110f), textPaint.measureText(displayNick));
            float avatarSize = px(34f);
            // The avatar is placed from the right edge: 22dp margin, the nick width capped at
            // 110dp, the 34dp avatar and an 8dp gap. A nick that measures 80dp puts the avatar
            // 144dp in from the right.
            float ax = w - px(22f) - nickW - avatarSize - px(8f);
            // The me hit area runs from just left of the avatar to the right edge over the full
            // height, so it covers both the avatar and the nick text.
            meRect.set(ax - px(4f), 0f, w, h);
            rect.set(ax, cy - avatarSize / 2f, ax + avatarSize, cy + avatarSize / 2f);
            if (nick != null) {
                paint.setColor(0xFFFFFFFF);
                drawRingAvatar(canvas, SocialArt.avatar(getContext(), portrait), rect, ring, paint);
            } else {
                paint.setColor(0xFF15140F);
                canvas.drawCircle(rect.centerX(), rect.centerY(), avatarSize * 0.36f, paint);
                paint.setColor(0xFFAE3CE8);
                paint.setStrokeWidth(px(2.2f));
                canvas.drawLine(rect.centerX() - px(6f), rect.centerY(), rect.centerX() + px(6f), rect.centerY(), paint);
                canvas.drawLine(rect.centerX(), rect.centerY() - px(6f), rect.centerX(), rect.centerY() + px(6f), paint);
                SocialArt.fit(canvas, ring, rect, paint);
            }

            float nx = ax + avatarSize + px(7f);
            textPaint.setColor(0xFFE3D3EC);
            canvas.drawText(TextUtils.ellipsize(displayNick, textPaint, nickW, TextUtils.TruncateAt.END).toString(), nx, cy - px(1f), textPaint);
            // A negative balance hides the coin row; -1 is the initial value.
            if (balance >= 0) {
                rect.set(nx, cy + px(2f), nx + px(12f), cy + px(14f));
                paint.setColor(0xFFFFFFFF);
                SocialArt.fit(canvas, coins, rect, paint);
                textPaint.setTextSize(px(11f));
                textPaint.setColor(0xFFD17FFA);
                canvas.drawText(ShopPage.fmt(balance), nx + px(15f), cy + px(12f), textPaint);
            }

            // dmRect is cleared on every draw so a stale hit area from an earlier frame cannot
            // keep firing onDm once the nick or icon is gone.
            dmRect.setEmpty();
            if (nick != null && dmIcon != null) {
                float dms = px(30f);
                // The dm button sits 16dp left of the avatar, and its hit rectangle is padded by
                // 6dp on each side beyond the 30dp icon.
                float dx = ax - px(16f) - dms;
                dmRect.set(dx - px(6f), 0f, dx + dms + px(6f), h);
                rect.set(dx, cy - dms / 2f, dx + dms, cy + dms / 2f);
                SocialArt.tinted(canvas, dmIcon, rect, dm > 0 ? 0xFFD17FFA : 0xFFB5AE9A, paint);
                // The badge is drawn only for a positive dm count, matching the highlighted icon
                // tint.
                if (dm > 0)
                    drawBadge(canvas, dx + dms - px(2f), cy - dms / 2f + px(3f), dm, paint, textPaint, getContext());
            }
        }

        // Draws a small outlined "БЕТА" tag starting at x and returns the x just after it.
        private float drawBeta(Canvas canvas, float x, float cy) {
            // The current size, spacing and color are saved and restored afterwards so callers
            // keep their text settings.
            float os = textPaint.getTextSize();
            float ol = textPaint.getLetterSpacing();
            int oc = textPaint.getColor();
            textPaint.setTextSize(px(7.5f));
            textPaint.setLetterSpacing(0.1f);
            float tw = textPaint.measureText("БЕТА") + px(6f);
            rect.set(x, cy - px(6f), x + tw, cy + px(5f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1f));
            paint.setColor(0xFFAE3CE8);
            canvas.drawRoundRect(rect, px(2f), px(2f), paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(0xFFAE3CE8);
            canvas.drawText("БЕТА", x + px(3f), cy + px(2.5f), textPaint);
            textPaint.setTextSize(os);
            textPaint.setLetterSpacing(ol);
            textPaint.setColor(oc);
            return x + tw + px(4f);
        }

    }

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
            // The count label is shown only for more than one item; a single item shows just the
            // icon.
            if (count > 1) {
                textPaint.setTypeface(SocialArt.COND);
                textPaint.setTextSize(px(getContext(), 9.5f));
                textPaint.setColor(0xFFE3D3EC);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPaint.setShadowLayer(2f, 0f, 1f, 0xFF000000);
                canvas.drawText(Lang.t("×" + count), w - w * 0.12f, h - h * 0.12f, textPaint);
                textPaint.clearShadowLayer();
            }
        }
    }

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
            // The glow keeps the RGB of color and forces alpha 0x26, fading to fully transparent;
            // the incoming alpha of color is discarded.
            paint.setShader(new RadialGradient(h * 0.55f, h / 2f, h * 0.9f, (color & 0x00FFFFFF) | 0x26000000, 0, Shader.TileMode.CLAMP));
            canvas.drawRect(px(c, 4f), px(c, 4f), w - px(c, 4f), h - px(c, 4f), paint);
            paint.setShader(null);
            float size = h * 0.42f;
            rect.set(px(c, 12f), h / 2f - size / 2f, px(c, 12f) + size, h / 2f + size / 2f);
            if (icon != null) {
                // A blurred pass with alpha forced to 0x99 is drawn under the sharp icon to give
                // it a glow; the mask filter must be cleared before the second pass or the icon
                // itself would blur.
                paint.setMaskFilter(new BlurMaskFilter(px(c, 4f), BlurMaskFilter.Blur.NORMAL));
                SocialArt.tinted(canvas, icon, rect, (color & 0x00FFFFFF) | 0x99000000, paint);
                paint.setMaskFilter(null);
                SocialArt.tinted(canvas, icon, rect, color, paint);
            }
            float x = rect.right + px(c, 10f);
            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(c, 19f));
            textPaint.setColor(0xFFE3D3EC);
            // Value and label are both ellipsized to the width left after the icon minus a 6dp
            // margin.
            canvas.drawText(Lang.t(TextUtils.ellipsize(value, textPaint, w - x - px(c, 6f), TextUtils.TruncateAt.END).toString()), x, h * 0.52f, textPaint);
            textPaint.setTypeface(SocialArt.COND_REG);
            textPaint.setTextSize(px(c, 10.5f));
            textPaint.setColor(0xFF8C8674);
            canvas.drawText(Lang.t(TextUtils.ellipsize(label, textPaint, w - x - px(c, 6f), TextUtils.TruncateAt.END).toString()), x, h * 0.80f, textPaint);
        }
    }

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
            level = exp.optInt("level", 1);
            xp = exp.optLong("xp");
            from = exp.optLong("from");
            // Defaulting to from + 1 keeps the range one point wide when "to" is absent, so the
            // progress fraction never divides by zero.
            to = exp.optLong("to", from + 1);
            // The title falls back to the rank name for the level only when the key is absent; a
            // present but empty title is kept as is.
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
            rect.set(0f, 0f, h, h);
            paint.setColor(0xFFFFFFFF);
            // The rank badge is drawn twice, first blurred and tinted as a halo, then sharp on
            // top.
            paint.setMaskFilter(new BlurMaskFilter(h * 0.12f, BlurMaskFilter.Blur.NORMAL));
            SocialArt.tinted(canvas, SocialArt.rank(c, level), rect, 0x88AE3CE8, paint);
            paint.setMaskFilter(null);
            SocialArt.fit(canvas, SocialArt.rank(c, level), rect, paint);

            float x = h + px(c, 10f);
            textPaint.setTypeface(SocialArt.COND);
            textPaint.setTextSize(px(c, 19f));
            textPaint.setLetterSpacing(0.04f);
            textPaint.setColor(0xFFD17FFA);
            textPaint.setShadowLayer(px(c, 8f), 0f, 0f, 0x88AE3CE8);
            String lvl = "УР. " + level;
            canvas.drawText(Lang.t(lvl), x, h * 0.42f, textPaint);
            textPaint.clearShadowLayer();
            // Measured after the shadow is cleared but with the 19dp size still set, so the title
            // starts right after the level text as drawn.
            float lw = textPaint.measureText(lvl);
            textPaint.setTextSize(px(c, 11.5f));
            textPaint.setLetterSpacing(0.18f);
            textPaint.setColor(0xFFE3D3EC);
            canvas.drawText(Lang.t(title == null ? "" : title.toUpperCase(RU)), x + lw + px(c, 9f), h * 0.42f, textPaint);
            if (place != null) {
                // Alignment is restored to LEFT afterwards because the later text relies on the
                // left alignment.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPaint.setColor(0xFF52D8C8);
                canvas.drawText(Lang.t(place), w, h * 0.42f, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }

            float byy = h * 0.58f;
            float barH = px(c, 9f);
            rect.set(x, byy, w, byy + barH);
            paint.setColor(0xFF0B0A08);
            canvas.drawRoundRect(rect, barH / 2f, barH / 2f, paint);
            // When to is not above from (missing or degenerate range) the bar shows full;
            // otherwise the fraction is clamped to 0..1, so xp below from gives 0 and xp past to
            // gives 1. Example: from 100, to 300, xp 250 gives 0.75.
            float f = to > from ? Math.max(0f, Math.min(1f, (float) (xp - from) / (to - from))) : 1f;
            if (f > 0f) {
                // The fill is at least barH wide so a small nonzero fraction still draws a full
                // rounded cap instead of a sliver narrower than its corner radius.
                RectF fill = new RectF(rect.left, rect.top, rect.left + Math.max(barH, rect.width() * f), rect.bottom);
                paint.setShader(new LinearGradient(fill.left, 0f, fill.right, 0f, 0xFF9019B1, 0xFFD17FFA, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(fill, barH / 2f, barH / 2f, paint);
                // A second gradient over the upper half of the fill adds a highlight.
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
            textPaint.setColor(0xFF8C8674);
            canvas.drawText(Lang.t(ShopPage.fmt(xp) + " / " + ShopPage.fmt(to) + " опыта"), x, h * 0.98f, textPaint);
        }
    }

}
