/*
 * Builds the launcher's home screen as a fixed 800×400 dp layout centred inside a full-screen
 * root. Each control calls an Actions callback, and build stores the views in a Hud so the caller
 * can later change their text, visibility and state. The custom views and drawables paint
 * themselves with three shared helpers: slice3 stretches a cached button bitmap, glass draws a
 * framed translucent panel, and mix blends ARGB colours for press animations. Two static bitmaps
 * are decoded on first use and shared by every view that draws them. The animated views schedule
 * their next frame from inside onDraw, so each keeps redrawing for as long as it keeps being
 * drawn.
 */
package ru.lornetec.anomaly;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Главный экран лаунчера: разметка, кнопки и декоративные виджеты.
 */
final class CsHome {
    /**
     * The private constructor stops instantiation; every member is static or a nested type.
     */
    private CsHome() {}

    /**
     * Converts density-independent pixels to pixels with the current display metrics. The result
     * is a float, so callers round it wherever whole pixels are needed; at density 2, dp(context,
     * 15) returns 30.
     */
    static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Drawable id of the stretchable button art that btn() decodes and slice3 draws.
     */
    static int resBtn() {
        return R.drawable.an_btn;
    }

    /**
     * Drawable id of the glow image that sel() decodes; the press halos of several views draw it
     * with additive blending.
     */
    static int resSel() {
        return R.drawable.an_sel;
    }

    /**
     * Drawable id of the logo that build places in the top-left of the layout.
     */
    static int resLogo() {
        return R.drawable.an_logo;
    }

    /**
     * Palette as ARGB ints with alpha in the top byte; GLASS_TOP, GLASS_BOTTOM, LINE and ACC_GLOW
     * have alpha below 0xFF, so they let what lies beneath show through, and SKY and ACC hold the
     * same value.
     */
    static final int SKY = 0xFFB64FEE;
    static final int SKY_HI = 0xFFDDA6FB;
    static final int SKY_DEEP = 0xFF751AA6;
    static final int ICE = 0xFFF2E8F8;
    static final int MIST = 0xFF93A9B5;
    static final int GLASS_TOP = 0xC41A0B22;
    static final int GLASS_BOTTOM = 0xD80D0610;
    static final int LINE = 0x55A740DF;
    static final int ACC = 0xFFB64FEE;
    static final int ACC_TEXT = 0xFFD28DF7;
    static final int ACC_PRESS_TEXT = 0xFFF6E6FF;
    static final int ACC_GLOW = 0xDDA02AE0;

    /**
     * Icon kinds for DockButton.buildIcon; ICON_LOG is never tested there, because every value
     * other than the first four falls through to the log icon.
     */
    static final int ICON_PLAY = 0;
    static final int ICON_SETTINGS = 1;
    static final int ICON_CONTROLS = 2;
    static final int ICON_GAMEPAD = 3;
    static final int ICON_LOG = 4;

    /**
     * Both condensed typefaces are created once, when the class loads, and every label and paint
     * in this class shares them.
     */
    static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface COND_REG = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    /**
     * Holds the views that build creates so that outside code can update them. Some fields point
     * at the same view: donate and give, news and tg, beta and version. clock, tag and tagline
     * hold 1 sp labels that are never added to a layout, and summary holds a Summary that build
     * creates but never attaches.
     */
    static final class Hud {
        TextView clock;
        TextView tag;
        TextView tagline;
        TextView place;
        TextView sub;
        TextView play;
        TextView status;
        TextView info;
        TextView banner;
        TextView version;
        TextView beta;
        TextView site;
        TextView donate;
        TextView perm;
        TextView permButton;
        TextView shop;
        TextView give;
        LangToggle lang;
        /**
         * Filled by build in the order of its menu titles; each entry is a GlowLink whose click
         * passes its index to Actions.menu.
         */
        final TextView[] menu = new TextView[4];
        CommunityCard community;
        GameCard soc;
        GameCard cop;
        Summary summary;
        TextView tg;
        TextView news;
        GlowButton update;

        /**
         * Delegates to the Summary, so summary must already be set, which build does before it
         * returns.
         */
        void setRows(String[][] rows) {
            summary.setRows(rows);
        }
    }

    /**
     * Callbacks that build wires to the controls; every method except language must be
     * implemented, and language defaults to doing nothing, so a LangToggle tap is ignored unless
     * it is overridden.
     */
    interface Actions {
        void play();
        void perm();
        void menu(int index);
        void update();
        void site();
        void social();
        void donate();
        void shop();
        void news();
        void vk();
        void game(String url);

        default void language(String value) {}
    }

    /**
     * Shared by every view in the process once decoded; the first Context passed to btn or sel
     * decides which resources are used, and later contexts are ignored.
     */
    private static Bitmap btnBmp;
    private static Bitmap selBmp;

    /**
     * Decodes the button bitmap on the first call and returns the same instance afterwards; it is
     * called from onDraw, so the first frame that draws a button pays the decode cost.
     */
    static Bitmap btn(Context context) {
        if (btnBmp == null) {
            btnBmp = bmp(context, resBtn());
        }
        return btnBmp;
    }

    /**
     * Same lazy caching as btn, for the glow bitmap drawn under pressed controls.
     */
    static Bitmap sel(Context context) {
        if (selBmp == null) {
            selBmp = bmp(context, resSel());
        }
        return selBmp;
    }

    /**
     * inScaled = false decodes the bitmap at its stored pixel size instead of rescaling it for
     * screen density; the draw code scales it to the view instead. Unlike btn and sel, each call
     * decodes a new bitmap.
     */
    static Bitmap bmp(Context context, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), id, opts);
    }

    /**
     * Scratch rectangles that slice3 overwrites on each call to avoid allocating during draws;
     * their contents mean nothing outside a single call.
     */
    private static final Rect SRC = new Rect();
    private static final RectF DST = new RectF();

    /** 3-slice по горизонтали: края сохраняют пропорции, центр растягивается */
    static void slice3(Canvas c, Bitmap b, float w, float h, Paint p) {
        // The bitmap must have non-zero height, because the cap width is divided by it.
        int bw = b.getWidth(), bh = b.getHeight();
        // Each end cap is 9% of the bitmap width, rounded to whole pixels.
        int cap = Math.round(bw * 0.09f);
        // The cap keeps its aspect ratio at the target height but is limited to half the target
        // width, so the two caps never overlap on short wide buttons. For a 400×100 bitmap drawn
        // at 248×50: cap = 36, dw = min(124, 36·50/100) = 18, which gives a left cap 0..18, a
        // stretched middle 18..230 and a right cap 230..248.
        float dw = Math.min(w / 2f, cap * h / bh);
        SRC.set(0, 0, cap, bh);
        DST.set(0, 0, dw, h);
        c.drawBitmap(b, SRC, DST, p);
        // The middle source strip lies between the two caps and is stretched to fill whatever
        // width the caps leave.
        SRC.set(cap, 0, bw - cap, bh);
        DST.set(dw, 0, w - dw, h);
        c.drawBitmap(b, SRC, DST, p);
        SRC.set(bw - cap, 0, bw, bh);
        DST.set(w - dw, 0, w, h);
        c.drawBitmap(b, SRC, DST, p);
    }

    /** Стеклянная панель: градиентная заливка, рамка и угловые засечки; press усиливает подсветку */
    static void glass(Canvas c, RectF r, float tick, float press, Paint p) {
        // Leaves the paint in FILL style with no shader but with the last corner colour set, so
        // callers that reuse the paint must set colour and alpha again before their next fill.
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255); // the last frame colour's alpha would fade the gradient
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                GLASS_TOP, GLASS_BOTTOM, Shader.TileMode.CLAMP));
        c.drawRect(r, p);
        p.setShader(null);
        // A strip one tick high across the top of the panel, in faint white, brightens the upper
        // edge.
        p.setColor(0x14FFFFFF);
        c.drawRect(r.left, r.top, r.right, r.top + tick, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(tick);
        p.setColor(mix(LINE, 0xCCC76FF7, press));
        // The stroke is inset by half its width so the whole border falls inside r instead of
        // straddling its edge.
        c.drawRect(r.left + tick / 2f, r.top + tick / 2f,
                r.right - tick / 2f, r.bottom - tick / 2f, p);
        // Corner marks are twice as thick as the border and run 9 ticks along each edge from every
        // corner; with tick = 1 dp that makes 9 dp arms.
        p.setStrokeWidth(tick * 2f);
        p.setColor(mix(0xCCB64FEE, 0xFFE9BFFF, press));
        float arm = tick * 9.0f;
        c.drawLine(r.left + tick, r.top + tick, r.left + arm, r.top + tick, p);
        c.drawLine(r.left + tick, r.top + tick, r.left + tick, r.top + arm, p);
        c.drawLine(r.right - tick, r.top + tick, r.right - arm, r.top + tick, p);
        c.drawLine(r.right - tick, r.top + tick, r.right - tick, r.top + arm, p);
        c.drawLine(r.left + tick, r.bottom - tick, r.left + arm, r.bottom - tick, p);
        c.drawLine(r.left + tick, r.bottom - tick, r.left + tick, r.bottom - arm, p);
        c.drawLine(r.right - tick, r.bottom - tick, r.right - arm, r.bottom - tick, p);
        c.drawLine(r.right - tick, r.bottom - tick, r.right - tick, r.bottom - arm, p);
        p.setStyle(Paint.Style.FILL);
    }

    /** Покомпонентная линейная интерполяция ARGB-цветов, t ограничивается [0, 1] */
    static int mix(int a, int b, float t) {
        // Out-of-range t is clamped, so a press value that overshoots 1 or dips below 0 cannot
        // push a channel outside 0..255.
        t = Math.max(0, Math.min(1, t));
        // Alpha is extracted with an unsigned shift because an opaque colour is a negative int,
        // and a signed shift would carry the sign bit into the result.
        int na = a >>> 24;
        int ra = a >> 16 & 255;
        int ga = a >> 8 & 255;
        int ba = a & 255;
        int nb = b >>> 24;
        int rb = b >> 16 & 255;
        int gb = b >> 8 & 255;
        int bb = b & 255;

        // Each channel moves linearly from a to b. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f)
        // gives 127.5 per colour channel, which rounds to 128, so the result is 0xFF808080;
        // shifting an alpha of 255 left by 24 sets the sign bit, which is the correct int form of
        // an opaque colour.
        return Math.round(na + (nb - na) * t) << 24
                | Math.round(ra + (rb - ra) * t) << 16
                | Math.round(ga + (gb - ga) * t) << 8
                | Math.round(ba + (bb - ba) * t);
    }

    /**
     * A GlowButton with small text for the social row; when an icon is given, its bounds are set
     * explicitly to 15 dp because setCompoundDrawables uses the drawable's existing bounds, and
     * the padding is tightened to fit icon and text.
     */
    static GlowButton socialButton(Context context, String text, Drawable icon) {
        GlowButton button = new GlowButton(context, text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setLetterSpacing(0.06f);
        button.setTextColor(0xFFF0E6F6);
        if (icon != null) {
            int size = Math.round(dp(context, 15));
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(Math.round(dp(context, 6)));
            button.setPadding(Math.round(dp(context, 10)), 0, Math.round(dp(context, 8)), 0);
        }
        return button;
    }

    /**
     * Common factory for this screen's labels. With font padding off, the view height follows the
     * glyphs, which keeps the absolute positions passed to put predictable, and every label gets
     * the same dark drop shadow.
     */
    static TextView label(Context context, String text, float sp, int color, Typeface face, float spacing) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(face);
        view.setLetterSpacing(spacing);
        view.setIncludeFontPadding(false);
        view.setShadowLayer(dp(context, 3), 0, dp(context, 1), 0xE6000000);
        return view;
    }

    /** Абсолютное размещение в dp; отрицательные w/h означают WRAP_CONTENT */
    static void put(FrameLayout parent, View view, float x, float y, float w, float h) {
        // Places a child at absolute dp coordinates from the parent's top-left corner through
        // margins. At density 2, put(game, view, 34, 116, 248, 50) gives margins of 68 and 232 px
        // and a 496×100 px size.
        Context context = parent.getContext();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                w < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(dp(context, w)),
                h < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(dp(context, h)),
                Gravity.TOP | Gravity.START);
        params.leftMargin = Math.round(dp(context, x));
        params.topMargin = Math.round(dp(context, y));
        parent.addView(view, params);
    }

    /** Диалог в стиле лаунчера; кнопки с null-подписью не показываются */
    static void dialog(Activity activity, String title, CharSequence message, String positive, Runnable onPositive,
                       String neutral, Runnable onNeutral, String cancel) {
        // Passes no cancel action, so the third button only dismisses the dialog.
        dialog(activity, title, message, positive, onPositive, neutral, onNeutral, cancel, null);
    }

    /** То же, с действием у третьей кнопки: три кнопки новости с сервера */
    static void dialog(Activity activity, String title, CharSequence message, String positive, Runnable onPositive,
                       String neutral, Runnable onNeutral, String cancel, Runnable onCancel) {
        // Builds the dialog entirely in code: a vertical panel with a title, a separator, a
        // scrolling body and a button row, shown at a fixed size over a dimmed window.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();

            {
                // ViewGroups skip onDraw unless this flag is cleared, and the panel paints its
                // whole background there.
                setWillNotDraw(false);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                float dp = dp(getContext(), 1);
                rect.set(0, 0, getWidth(), getHeight());
                paint.setColor(0xF20C070E);
                float radius = 4 * dp;
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Draws the glow from the widest stroke to the narrowest: i = 5 gives a 7 dp
                // stroke at alpha 18, and i = 1 gives a 1.4 dp stroke at alpha 50, so the
                // brighter, narrower strokes land on top of the fainter, wider ones.
                for (int i = 5; i >= 1; i--) {
                    paint.setStrokeWidth(i * dp * 1.4f);
                    paint.setColor(((6 - i) * 8 + 10) << 24 | 0xB64FEE);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }
                // A solid 1.2 dp outline in SKY is drawn last and sits above the glow.
                paint.setStrokeWidth(dp * 1.2f);
                paint.setColor(SKY);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                // Called after the background so that anything LinearLayout draws itself lands on
                // top of the frame.
                super.onDraw(canvas);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        int side = Math.round(dp(activity, 22));
        panel.setPadding(side, Math.round(dp(activity, 18)), side, Math.round(dp(activity, 16)));
        TextView head = label(activity, title, 18, 0xFFF7F2FA, COND, 0.16f);
        head.setAllCaps(true);
        head.setShadowLayer(dp(activity, 9), 0, 0, ACC_GLOW);
        panel.addView(head);
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(-1, Math.round(dp(activity, 8)));
        sepParams.topMargin = Math.round(dp(activity, 6));
        // A Sep view as a thin faded rule under the title, 8 dp tall with a 6 dp gap above.
        panel.addView(new Sep(activity), sepParams);
        // The body starts empty and receives the message through setText, so a CharSequence with
        // spans keeps its styling.
        TextView body = label(activity, "", 12.5f, 0xFFD6E0E5, COND_REG, 0.01f);
        body.setText(message);
        body.setLineSpacing(0, 1.15f);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view whatever height the title and buttons
        // leave inside the fixed 300 dp window, so long messages scroll instead of pushing the
        // buttons out.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = Math.round(dp(activity, 8));
        panel.addView(scroll, scrollParams);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        // A button is built only when its label is non-null, and each button dismisses the dialog
        // before it runs its optional action. The row order is cancel, then neutral, a flexible
        // spacer, and the positive button at the right edge.
        if (cancel != null) {
            GlowLink cancelLink = new GlowLink(activity, cancel);
            cancelLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            cancelLink.setOnClickListener(v -> {
                dialog.dismiss();
                if (onCancel != null) {
                    onCancel.run();
                }
            });
            buttons.addView(cancelLink,
                    new LinearLayout.LayoutParams(Math.round(dp(activity, 100)), Math.round(dp(activity, 34))));
        }
        if (neutral != null) {
            GlowLink neutralLink = new GlowLink(activity, neutral);
            neutralLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            neutralLink.setOnClickListener(v -> {
                dialog.dismiss();
                if (onNeutral != null) {
                    onNeutral.run();
                }
            });
            buttons.addView(neutralLink,
                    new LinearLayout.LayoutParams(Math.round(dp(activity, 120)), Math.round(dp(activity, 34))));
        }
        // The weight-1 spacer absorbs the spare width, which pins the positive button to the right
        // however many link buttons precede it.
        buttons.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        if (positive != null) {
            GlowButton ok = new GlowButton(activity, positive);
            ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ok.setLetterSpacing(0.22f);
            ok.setOnClickListener(v -> {
                dialog.dismiss();
                if (onPositive != null) {
                    onPositive.run();
                }
            });
            buttons.addView(ok,
                    new LinearLayout.LayoutParams(Math.round(dp(activity, 190)), Math.round(dp(activity, 42))));
        }
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = Math.round(dp(activity, 12));
        panel.addView(buttons, buttonsParams);
        dialog.setContentView(panel);
        Lang.watch(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's own frame show instead of the
            // platform dialog background.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // A fixed 470×300 dp window; content that needs more height scrolls in the body.
            window.setLayout(Math.round(dp(activity, 470)), Math.round(dp(activity, 300)));
            window.setDimAmount(0.7f);
        }
        dialog.show();
    }

    /**
     * Text button painted over the stretched button bitmap, with a pulsing additive glow, a light
     * sweep every few seconds and a halo while pressed; press runs from 0 to 1 and born fixes the
     * animation clock.
     */
    static final class GlowButton extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint addPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF inner = new RectF();
        private final long born = SystemClock.uptimeMillis();
        private float press;

        GlowButton(Context context, String label) {
            super(context);
            setText(label);
            setTypeface(CsHome.COND);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            setLetterSpacing(0.32f);
            setTextColor(CsHome.ACC_TEXT);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setMaxLines(1);
            setAllCaps(true);
            setClickable(true);
            setFocusable(true);
            setShadowLayer(dp(context, 10), 0, 0, ACC_GLOW);
            // ADD mode sums the source colour onto what is already drawn, so the second slice3
            // pass and the halo brighten the button instead of covering it.
            addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            // The view is drawn into its own hardware layer, so the additive passes blend with the
            // view's own pixels before the result is composited.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Disabled buttons skip the press animation, but the event still goes to TextView so
            // click handling stays the same.
            if (isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animatePress(1f);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    animatePress(0f);
                }
            }
            return super.onTouchEvent(event);
        }

        private void animatePress(float target) {
            // Animates from the current press value rather than from 0 or 1, so a release during
            // the press-in continues smoothly from wherever it had got to.
            ValueAnimator animator = ValueAnimator.ofFloat(press, target);
            // Pressing in takes 90 ms and releasing takes 420 ms, because the direction is decided
            // by whether the target is above the current value.
            animator.setDuration(target > press ? 90 : 420);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                press = (float) animation.getAnimatedValue();
                setTextColor(mix(CsHome.ACC_TEXT, CsHome.ACC_PRESS_TEXT, press));
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Seconds since the view was created; the pulse and the sweep are both computed from
            // it, so every frame is a pure function of time and press.
            float seconds = (SystemClock.uptimeMillis() - born) / 1000f;
            boolean active = isEnabled();
            // The pulse oscillates between 0 and 1 with a period of 2π/1.7 ≈ 3.7 s and stays at 0
            // while the button is disabled.
            float pulse = active ? 0.5f + 0.5f * (float) Math.sin(seconds * 1.7d) : 0f;
            Bitmap b = btn(getContext());
            paint.setAlpha(255);
            slice3(canvas, b, w, h, paint);
            // Additive alpha runs from 40 (disabled, not pressed) up to 40 + 70 + 120 = 230 at
            // full pulse and press, which stays below 255.
            addPaint.setAlpha(Math.round(40 + pulse * 70 + press * 120));
            slice3(canvas, b, w, h, addPaint);
            inner.set(w * 0.035f, h * 0.2f, w * 0.965f, h * 0.8f);
            // блик пробегает по кнопке раз в 5.2 с
            float sweep = (seconds % 5.2f) / 1.3f;
            if (sweep < 1f && active) {
                // The highlight centre travels from two inner heights left of the inner rect to
                // two inner heights past its right edge, so the 3-height-wide gradient enters and
                // leaves fully outside the visible area.
                float sx = inner.left - inner.height() * 2f
                        + sweep * (inner.width() + inner.height() * 4f);
                paint.setShader(new LinearGradient(sx - inner.height() * 1.5f, 0, sx + inner.height() * 1.5f, 0,
                        new int[] { 0x00FFFFFF, 0x38FFFFFF, 0x00FFFFFF },
                        null, Shader.TileMode.CLAMP));
                canvas.drawRect(inner, paint);
                paint.setShader(null);
            }
            // The halo is 90% of the button width, keeps the glow bitmap's aspect ratio, is
            // centred on the button and fades with press up to alpha 200.
            if (press > 0f) {
                Bitmap dot = sel(getContext());
                addPaint.setAlpha(Math.round(press * 200));
                float dw = w * 0.9f;
                float dh = dw * dot.getHeight() / dot.getWidth();
                canvas.drawBitmap(dot, null, new RectF((w - dw) / 2, h / 2 - dh / 2, (w + dw) / 2, h / 2 + dh / 2), addPaint);
            }
            // The text is drawn last so it sits above the bitmap, the sweep and the halo.
            super.onDraw(canvas);
            if (active) {
                // Schedules the next frame in 30 ms (about 33 fps) only while enabled; a disabled
                // button draws once and stops animating.
                postInvalidateDelayed(30);
            }
        }
    }

    /**
     * Text link for the menu and dialog buttons; sel drives a glow halo behind the text together
     * with a brighter text colour and a wider shadow. It has no isEnabled check, so it animates on
     * touch even when disabled.
     */
    static final class GlowLink extends TextView {
        private final Paint addPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private float sel;

        GlowLink(Context context, String label) {
            super(context);
            setText(label);
            setAllCaps(true);
            setTypeface(CsHome.COND);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            setLetterSpacing(0.14f);
            setTextColor(0xFFAEB7BC);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setClickable(true);
            setShadowLayer(dp(context, 4), 0, dp(context, 1), 0xF0000000);
            addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Pressing in takes 110 ms and releasing fades over 520 ms; like GlowButton, each
                // animation starts from the current sel value.
                animateSel(1f, 110);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animateSel(0f, 520);
            }
            return super.onTouchEvent(event);
        }

        private void animateSel(float target, long duration) {
            ValueAnimator animator = ValueAnimator.ofFloat(sel, target);
            animator.setDuration(duration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                sel = (float) animation.getAnimatedValue();
                setTextColor(mix(0xFFAEB7BC, 0xFFF7E9FF, sel));
                // The shadow radius grows from 4 dp to 12 dp and its colour shifts from near-black
                // toward ACC_GLOW, which turns the drop shadow into a glow at full selection.
                setShadowLayer(dp(getContext(), 4 + sel * 8), 0, 0, mix(0xF0000000, ACC_GLOW, sel));
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Values below 0.01 count as no halo, which skips a nearly invisible bitmap draw at
            // the tail of the release animation.
            if (sel > 0.01f) {
                Bitmap dot = sel(getContext());
                float w = getWidth();
                float h = getHeight();
                float dw = w * 1.15f;
                // The halo is 115% of the view wide and at least 160% of its height, or taller if
                // the bitmap's aspect ratio needs it, and is centred on the view.
                float dh = Math.max(h * 1.6f, dw * dot.getHeight() / dot.getWidth());
                rect.set((w - dw) / 2, h / 2 - dh / 2, (w + dw) / 2, h / 2 + dh / 2);
                addPaint.setAlpha(Math.round(sel * 230));
                canvas.drawBitmap(dot, null, rect, addPaint);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Horizontal divider: a 1 dp line that fades in over the first quarter and out over the last
     * quarter, with a brighter 2 dp highlight across the middle 40–60% of the width.
     */
    static final class Sep extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Sep(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float dp = dp(getContext(), 1);
            // The shader depends on the current width, so it is created on every draw instead of
            // once.
            paint.setShader(new LinearGradient(0, 0, w, 0, new int[] { 0x00AEB7BC, 0x40AEB7BC, 0x40AEB7BC, 0x00AEB7BC },
                    new float[] { 0, 0.25f, 0.75f, 1 }, Shader.TileMode.CLAMP));
            canvas.drawRect(0, h / 2 - dp / 2, w, h / 2 + dp / 2, paint);
            paint.setShader(new LinearGradient(w * 0.4f, 0, w * 0.6f, 0, new int[] { 0x00F2E6F8, 0xDDF2E6F8, 0x00F2E6F8 },
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(w * 0.4f, h / 2 - dp, w * 0.6f, h / 2 + dp, paint);
            paint.setShader(null);
        }
    }

    /**
     * Five rising bars that alternate between three and four lit bars; it has no state besides its
     * creation time.
     */
    static final class Signal extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long born = SystemClock.uptimeMillis();

        Signal(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            float w = getWidth();
            float h = getHeight();
            // The level is 3 or 4 and switches every 1400 ms, because the elapsed time divided by
            // 1400 alternates between even and odd.
            int level = 3 + (int) (((SystemClock.uptimeMillis() - born) / 1400) % 2);
            // Four 3 dp gaps take 12 dp, and the rest of the width is split among the five bars;
            // the heights step from 30% of the view by 17.5% each, up to 100% for the last bar.
            float bar = (w - dp * 12) / 5;
            for (int i = 0; i < 5; i++) {
                float bh = h * (0.3f + i * 0.175f);
                float x = i * (bar + dp * 3);
                paint.setColor(i < level ? CsHome.SKY_HI : 0x406B3F82);
                canvas.drawRect(x, h - bh, x + bar, h, paint);
            }
            // The next frame is 700 ms away, twice per level change, so a switch shows at most 700
            // ms late.
            postInvalidateDelayed(700);
        }
    }

    /**
     * Two-segment switch whose lang field only ever holds "rus" or "eng"; the selected half gets a
     * gradient pill and dark text.
     */
    static final class LangToggle extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private String lang = "rus";
        private Listener listener;

        LangToggle(Context context) {
            super(context);
            paint.setTypeface(CsHome.COND);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setLetterSpacing(0.12f);
            setClickable(true);
            setContentDescription("Язык игры");
        }

        void setListener(Listener listener) {
            this.listener = listener;
        }

        void setLang(String value) {
            // Any value other than "eng", including null, selects "rus".
            lang = "eng".equals(value) ? "eng" : "rus";
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Reads the choice only on ACTION_UP, from the half under the finger: x left of the
            // midpoint means "rus", otherwise "eng". The listener runs only when the choice
            // actually changes, so tapping the selected half does nothing but the click.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                String value = event.getX() < getWidth() / 2f ? "rus" : "eng";
                if (!value.equals(lang)) {
                    setLang(value);
                    if (listener != null) {
                        listener.pick(value);
                    }
                }
                // performClick runs for every release so accessibility services and click
                // listeners see the tap even when the language did not change.
                performClick();
            }
            // Returns true for every event, including ACTION_DOWN, which is what keeps the later
            // ACTION_UP arriving at this view.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            float w = getWidth();
            float h = getHeight();
            float half = w / 2;
            float inset = 3 * dp;
            float radius = 5 * dp;
            rect.set(dp, dp, w - dp, h - dp);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(0xF2100818);
            canvas.drawRoundRect(rect, radius, radius, paint);
            boolean rus = "rus".equals(lang);
            // The pill fills one half, inset 3 dp from the outer frame and 0.5 dp from the
            // midpoint, so a small gap separates it from the other half.
            float left = rus ? inset : half + dp * 0.5f;
            float right = rus ? half - dp * 0.5f : w - inset;
            rect.set(left, inset, right, h - inset);
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, 0xFFE2A8FF, 0xFF9B2BE0, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius * 0.7f, radius * 0.7f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * dp);
            paint.setColor(0xFFC77BFF);
            rect.set(dp, dp, w - dp, h - dp);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(h * 0.5f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // The baseline is chosen so the middle of the glyph box sits at h/2; ascent is
            // negative, so subtracting the average of ascent and descent moves the baseline down.
            float y = h / 2 - (metrics.ascent + metrics.descent) / 2;
            // The selected label is dark on the light pill and the other is light on the dark
            // background, so the two colours swap when the language changes.
            paint.setColor(rus ? 0xFF16061F : ICE);
            canvas.drawText("RU", half / 2, y, paint);
            paint.setColor(rus ? ICE : 0xFF16061F);
            canvas.drawText("EN", half + half / 2, y, paint);
        }

        interface Listener {
            void pick(String lang);
        }
    }

    /**
     * Clickable card that draws a rotating radar, a title, a subtitle and either an online count
     * with a blinking dot or a link label, plus an optional counter badge. online = -1 means no
     * count is known.
     */
    static final class CommunityCard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint addPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final TextPaint big = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint num = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final long born = SystemClock.uptimeMillis();
        private int online = -1;
        private String sub = "СООБЩЕСТВО · КЛАНЫ · РЕЙТИНГ · ПОДАРКИ";
        private String link = "ОТКРЫТЬ";
        private float press;
        /**
         * A badge of 0 or less hides the counter circle.
         */
        private int badge;

        CommunityCard(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            big.setTypeface(CsHome.COND);
            big.setColor(0xFFF7F2FA);
            big.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, displayMetrics));
            big.setLetterSpacing(0.24f);
            big.setShadowLayer(dp(context, 9), 0, 0, ACC_GLOW);
            small.setTypeface(CsHome.COND);
            small.setColor(0xFF9FB0B9);
            small.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8.5f, displayMetrics));
            small.setLetterSpacing(0.2f);
            num.setTypeface(CsHome.COND);
            num.setColor(ACC_TEXT);
            num.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, displayMetrics));
            num.setShadowLayer(dp(context, 6), 0, 0, ACC_GLOW);
            addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        /**
         * Any negative value switches the card back to the link layout.
         */
        void setOnline(int value) {
            online = value;
            invalidate();
        }

        void setBadge(int value) {
            badge = value;
            invalidate();
        }

        /**
         * sub is only drawn while online is negative, and link only in that same state.
         */
        void setLines(String subtitle, String link) {
            sub = subtitle;
            this.link = link;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                animatePress(1f);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animatePress(0f);
            }
            return super.onTouchEvent(event);
        }

        /**
         * The same press animation as GlowButton (90 ms in, 420 ms out), without any text colour
         * change.
         */
        private void animatePress(float target) {
            ValueAnimator animator = ValueAnimator.ofFloat(press, target);
            animator.setDuration(target > press ? 90 : 420);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                press = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas c) {
            float dp = dp(getContext(), 1);
            float w = getWidth();
            float h = getHeight();
            float seconds = (SystemClock.uptimeMillis() - born) / 1000f;
            Bitmap b = btn(getContext());
            slice3(c, b, w, h, paint);
            // The glow pulses between alpha 30 and 70 with a period of about 4.2 s, and pressing
            // adds up to 120 more.
            addPaint.setAlpha(Math.round((0.5f + 0.5f * (float) Math.sin(seconds * 1.5d)) * 40
                    + 30 + press * 120));
            slice3(c, b, w, h, addPaint);
            if (press > 0f) {
                Bitmap dot = sel(getContext());
                // The press halo is 95% of the card width and centred.
                addPaint.setAlpha(Math.round(press * 190));
                float dw = w * 0.95f;
                float dh = dw * dot.getHeight() / dot.getWidth();
                c.drawBitmap(dot, null, new RectF((w - dw) / 2, h / 2 - dh / 2, (w + dw) / 2, h / 2 + dh / 2), addPaint);
            }
            // радар с вращающимся лучом
            float cx = 32 * dp;
            float cy = h / 2;
            float r = h * 0.24f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f * dp);
            paint.setColor(0xAAB64FEE);
            c.drawCircle(cx, cy, r, paint);
            c.drawCircle(cx, cy, r * 0.55f, paint);
            paint.setStyle(Paint.Style.FILL);
            // Colour stops at 0, 0.12 and 0.13 make a wedge of about 47° that brightens toward its
            // leading edge and cuts off sharply; rotating it by 140° per second gives one turn
            // about every 2.6 s.
            paint.setShader(new SweepGradient(cx, cy, new int[] { 0x00FFFFFF, 0x99B64FEE, 0x00FFFFFF },
                    new float[] { 0, 0.12f, 0.13f }));
            c.save();
            c.rotate(((seconds * 140) % 360), cx, cy);
            c.drawCircle(cx, cy, r, paint);
            c.restore();
            paint.setShader(null);
            paint.setColor(0xFFFFFFFF);
            c.drawCircle(cx + 0.35f * r, cy - 0.3f * r, 1.8f * dp, paint);
            c.drawCircle(cx - 0.45f * r, cy + 0.2f * r, 1.4f * dp, paint);
            float textX = 58 * dp;
            // Text starts 58 dp from the left, clear of the radar, and the baseline sits slightly
            // below the vertical centre by 15% of the title size.
            c.drawText(Lang.t("СТАЛКЕРЫ"), textX, cy + big.getTextSize() * 0.15f, big);
            // With a known online count the subtitle is a fixed string; the configurable sub only
            // shows when no count is set.
            c.drawText(Lang.t(online >= 0 ? "КЛАНЫ · РЕЙТИНГ · ПОДАРКИ" : sub), textX, cy + big.getTextSize() * 0.15f + small.getTextSize() * 1.6f, small);
            float rx = w - 18 * dp;
            // The count is right-aligned 18 dp from the right edge, and its label is right-aligned
            // below it; the green dot sits 8 dp left of the number and blinks with a period of
            // about 2.1 s, alpha 120 to 255.
            if (online >= 0) {
                String number = String.valueOf(online);
                float nw = num.measureText(number);
                c.drawText(Lang.t(number), rx - nw, cy + 1 * dp, num);
                // small is shared by several draws and keeps its colour between frames, so each
                // branch that changes it sets it again before use and restores the grey
                // afterwards.
                small.setColor(0xFF9FB0B9);
                String label = Lang.t("В ЗОНЕ");
                float sw = small.measureText(label);
                c.drawText(Lang.t(label), rx - sw, cy + 1 * dp + small.getTextSize() * 1.5f, small);
                float blink = 0.5f + 0.5f * (float) Math.sin(seconds * 3);
                paint.setColor(0xFF6EE07A);
                paint.setAlpha(Math.round(120 + blink * 135));
                c.drawCircle(rx - nw - 8 * dp, cy - num.getTextSize() * 0.32f, 3 * dp, paint);
                paint.setAlpha(255);
            } else {
                small.setColor(ACC_TEXT);
                String label = Lang.t(link) + "  ›";
                float rw = small.measureText(label);
                c.drawText(Lang.t(label), rx - rw, cy + small.getTextSize() * 0.4f, small);
                small.setColor(0xFF9FB0B9);
            }
            if (badge > 0) {
                // Counts above 99 are shown as 99+, which keeps the text inside the 9 dp circle
                // placed 14 dp from the top-right corner.
                String label = badge > 99 ? "99+" : String.valueOf(badge);
                float br = 9 * dp;
                float bx = w - 14 * dp;
                float by = 14 * dp;
                paint.setColor(0xFFE5483A);
                c.drawCircle(bx, by, br, paint);
                small.setColor(0xFFFFFFFF);
                c.drawText(Lang.t(label), bx - small.measureText(label) / 2, by + small.getTextSize() * 0.36f, small);
                small.setColor(0xFF9FB0B9);
            }
            // Redraws every 40 ms with no enabled check, so the radar and the blink run for as
            // long as the card keeps being drawn.
            postInvalidateDelayed(40);
        }
    }

    /**
     * Card for another game: a cover image cropped to fill a rounded frame, darkened toward the
     * bottom, with the title and a note drawn over it. The title is fixed at construction, while
     * the note can change.
     */
    static final class GameCard extends View {
        private final Bitmap art;
        private final String title;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint addPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint notePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clip = new Path();
        private float press;
        private String note;

        GameCard(Context context, int artId, String title, String note) {
            super(context);
            // Each card decodes its own cover bitmap instead of using the shared cache.
            art = bmp(context, artId);
            this.title = title;
            this.note = note;
            setClickable(true);
            setFocusable(true);
            titlePaint.setTypeface(CsHome.COND);
            titlePaint.setColor(0xFFF6F0F9);
            titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f, context.getResources().getDisplayMetrics()));
            titlePaint.setLetterSpacing(0.16f);
            titlePaint.setShadowLayer(dp(context, 4), 0, dp(context, 1), 0xF0000000);
            notePaint.setTypeface(CsHome.COND);
            notePaint.setColor(ACC_TEXT);
            notePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9.5f, context.getResources().getDisplayMetrics()));
            notePaint.setLetterSpacing(0.22f);
            notePaint.setShadowLayer(dp(context, 3), 0, dp(context, 1), 0xF0000000);
            addPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        void setNote(String value) {
            note = value;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                animatePress(1f);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animatePress(0f);
            }
            return super.onTouchEvent(event);
        }

        /**
         * The same 90 ms press and 420 ms release timing as the other cards; here press also zooms
         * the cover.
         */
        private void animatePress(float target) {
            ValueAnimator animator = ValueAnimator.ofFloat(press, target);
            animator.setDuration(target > press ? 90 : 420);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                press = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            float w = getWidth();
            float h = getHeight();
            float radius = 3 * dp;
            // The frame is inset 1 dp so the 1 dp border drawn later falls inside the view.
            rect.set(dp, dp, w - dp, h - dp);
            clip.reset();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            // Clipping to the rounded rect keeps the zoomed cover, the dark gradient and the halo
            // inside the corners; the border is drawn after restore so it is not clipped.
            canvas.clipPath(clip);
            // обложка заполняет карточку (center-crop) и слегка увеличивается при нажатии
            float scale = 1.04f + press * 0.04f;
            // Scales the cover by the larger of the two fit ratios so it covers both dimensions,
            // then by the zoom. For a 298×182 px frame and a 600×400 art: max(0.497, 0.455) × 1.04
            // ≈ 0.517, giving about 310×207 px, centred, with the overflow clipped.
            float s = scale * Math.max(rect.width() / art.getWidth(), rect.height() / art.getHeight());
            float sw = art.getWidth() * s;
            float sh = art.getHeight() * s;
            paint.setAlpha(255); // the border colour of the last frame leaves its alpha
            canvas.drawBitmap(art, null, new RectF(rect.centerX() - sw / 2, rect.centerY() - sh / 2, rect.centerX() + sw / 2, rect.centerY() + sh / 2), paint);
            // The darkening starts transparent at 35% of the frame height and reaches alpha 0xE6
            // at the bottom, where the text is drawn.
            paint.setShader(new LinearGradient(0, rect.top + rect.height() * 0.35f, 0, rect.bottom, 0x00070309, 0xE6070309, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            if (press > 0f) {
                Bitmap dot = sel(getContext());
                addPaint.setAlpha(Math.round(press * 200));
                float dw = w * 1.1f;
                float dh = dw * dot.getHeight() / dot.getWidth();
                // The halo is wider than the card (110%) and is anchored at the bottom edge, with
                // 62% of its height above that edge, so only its upper part shows inside the clip.
                canvas.drawBitmap(dot, null, new RectF((w - dw) / 2, rect.bottom - dh * 0.62f, (w + dw) / 2, rect.bottom + dh * 0.38f), addPaint);
            }
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f * dp);
            // The border shifts only 60% of the way toward white at full press, while the two
            // corner accents shift all the way.
            paint.setColor(mix(0x66B64FEE, 0xFFFFFFFF, press * 0.6f));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStrokeWidth(1.6f * dp);
            paint.setColor(mix(0xCCB64FEE, 0xFFFFFFFF, press));
            canvas.drawLine(rect.left + radius, rect.top, rect.left + radius + 8 * dp, rect.top, paint);
            canvas.drawLine(rect.right - radius, rect.bottom, rect.right - radius - 8 * dp, rect.bottom, paint);
            paint.setStyle(Paint.Style.FILL);
            float pad = 9 * dp;
            String text = Lang.t(title).toUpperCase(Locale.ROOT);
            float size = titlePaint.getTextSize();
            float width = rect.width() - pad * 2;
            float measured = titlePaint.measureText(text);
            // A title too wide for the frame minus 9 dp padding on each side has its size scaled
            // down in proportion: 25 px text measuring 300 px in a 262 px space becomes about 21.8
            // px. The size is restored after drawing so the next frame measures again from the
            // base size.
            if (measured > width) {
                titlePaint.setTextSize(size * width / measured);
            }
            // The title baseline sits above the note by the note's text size plus the corner
            // radius.
            canvas.drawText(text, rect.left + pad, rect.bottom - pad - notePaint.getTextSize() - radius, titlePaint);
            titlePaint.setTextSize(size);
            // No redraw is scheduled here, so the card only changes when press, note or
            // invalidation changes it.
            canvas.drawText(Lang.t(note).toUpperCase(Locale.ROOT) + "  ›", rect.left + pad, rect.bottom - pad, notePaint);
        }
    }

    /**
     * Glass panel with a fixed heading, a rows section that setRows rebuilds, and a bottom strip
     * of equal-width links added through link; the separator above the links is drawn in onDraw.
     */
    static final class Summary extends LinearLayout {
        final LinearLayout links;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final LinearLayout rows;

        Summary(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setWillNotDraw(false);
            int pad = Math.round(dp(context, 14));
            setPadding(pad, Math.round(dp(context, 12)), pad, Math.round(dp(context, 10)));
            addView(label(context, "СВОДКА", 10.5f, SKY_HI, COND, 0.38f));
            rows = new LinearLayout(context);
            rows.setOrientation(VERTICAL);
            LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(-1, -2);
            rowsParams.topMargin = Math.round(dp(context, 8));
            addView(rows, rowsParams);
            links = new LinearLayout(context);
            links.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams linksParams = new LinearLayout.LayoutParams(-1, Math.round(dp(context, 26)));
            linksParams.topMargin = Math.round(dp(context, 8));
            addView(links, linksParams);
        }

        /**
         * Each call appends one more weight-1 link, so all links share the strip width equally.
         * action must be non-null, because the click listener calls it directly.
         */
        TextView link(String value, Runnable action) {
            TextView link = label(getContext(), value, 11.5f, SKY_HI, COND, 0.12f);
            link.setGravity(Gravity.CENTER_VERTICAL);
            link.setAllCaps(true);
            link.setOnClickListener(v -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            links.addView(link, params);
            return link;
        }

        /** Строки: {подпись, значение[, цвет ARGB в hex]} */
        void setRows(String[][] value) {
            // Removes all existing rows first, so each call replaces the list; an empty array
            // leaves the section empty. Every entry needs at least two elements.
            Context context = getContext();
            rows.removeAllViews();
            for (String[] pair : value) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView key = label(context, pair[0], 9.5f, MIST, COND, 0.22f);
                row.addView(key, new LinearLayout.LayoutParams(Math.round(dp(context, 76)), -2));
                // The optional third element is parsed as hex through Long and then cast to int,
                // so an eight-digit ARGB value with a high alpha still parses. A value that is not
                // hex throws NumberFormatException, and without a third element the value uses
                // ICE.
                int color = pair.length > 2 ? (int) Long.parseLong(pair[2], 16) : ICE;
                TextView val = label(context, pair[1], 12f, color, COND, 0.02f);
                val.setSingleLine(true);
                val.setEllipsize(TextUtils.TruncateAt.END);
                // The label column is a fixed 76 dp, and the value takes the rest of the row, cut
                // to one line with an ellipsis.
                row.addView(val, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Math.round(dp(context, 21)));
                rows.addView(row, rowParams);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            rect.set(0, 0, getWidth(), getHeight());
            // Passing press 0 gives the unpressed border colours; glass leaves the paint in FILL
            // style, ready for the separator.
            glass(canvas, rect, dp, 0, paint);
            // The separator sits 4 dp above the link strip, using its top as laid out, and is
            // inset 14 dp to match the panel padding.
            float sepY = links.getTop() - dp(getContext(), 4);
            paint.setColor(LINE);
            canvas.drawRect(dp(getContext(), 14), sepY, getWidth() - dp(getContext(), 14), sepY + dp, paint);
            super.onDraw(canvas);
        }
    }

    /**
     * Square icon with rounded corners and centred white text. Its bounds are not set here, so the
     * caller must set them; socialButton does, at 15 dp.
     */
    static final class VkIcon extends Drawable {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);

        VkIcon() {
            bg.setColor(0xFFA600FF);
            fg.setColor(0xFFFFFFFF);
            fg.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            fg.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float w = bounds.width();
            float h = bounds.height();
            // The corner radius is 28% of each dimension, so the rounding scales with the icon
            // size.
            canvas.drawRoundRect(new RectF(bounds), 0.28f * w, 0.28f * h, bg);
            fg.setTextSize(h * 0.5f);
            fg.setLetterSpacing(-0.06f);
            Paint.FontMetrics fm = fg.getFontMetrics();
            // Centres the text vertically with the same ascent and descent average used by
            // LangToggle.
            canvas.drawText("VK", bounds.exactCenterX(), bounds.exactCenterY() - (fm.ascent + fm.descent) / 2, fg);
        }

        @Override
        public void setAlpha(int value) {
            bg.setAlpha(value);
            fg.setAlpha(value);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // The colour filter reaches only the text paint; the background keeps its colour.
            fg.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Line-drawn globe icon that sets its own bounds to a 13 dp square, so it can go straight into
     * setCompoundDrawables without further setup.
     */
    static final class GlobeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        GlobeDrawable(Context context, int color) {
            size = Math.round(dp(context, 13));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1.2f));
            paint.setColor(color);
            setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // Subtracting the stroke width from the radius keeps the whole outline inside the
            // bounds.
            float r = bounds.width() / 2f - paint.getStrokeWidth();
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawOval(new RectF(cx - 0.45f * r, cy - r, cx + 0.45f * r, cy + r), paint);
            canvas.drawLine(cx - r, cy, cx + r, cy, paint);
            // The two latitude lines sit at ±0.5 r with half-length 0.86 r; since 0.5² + 0.86² ≈
            // 1, their ends land on the outer circle.
            canvas.drawLine(cx - 0.86f * r, cy - 0.5f * r, cx + 0.86f * r, cy - 0.5f * r, paint);
            canvas.drawLine(cx - 0.86f * r, cy + 0.5f * r, cx + 0.86f * r, cy + 0.5f * r, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int value) {
            paint.setAlpha(value);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Ruler line along the bottom edge with ticks every 16 dp and a light pulse running along it.
     */
    static final class Rule extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long born = SystemClock.uptimeMillis();

        Rule(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            float w = getWidth();
            // The baseline is 1 dp above the bottom so the 1 dp line and the 2 dp pulse stay
            // inside the view.
            float baseY = getHeight() - dp;
            paint.setColor(LINE);
            canvas.drawRect(0, baseY - dp * 0.5f, w, baseY + dp * 0.5f, paint);
            for (float i = 0; i <= w; i += 16 * dp) {
                canvas.drawRect(i, baseY - 3 * dp, i + dp, baseY, paint);
            }
            // световой импульс проходит по линейке за 6 с
            float f = ((SystemClock.uptimeMillis() - born) % 6000) / 6000f;
            float x = f * (w + 80 * dp) - 80 * dp;
            paint.setShader(new LinearGradient(x, 0, x + 80 * dp, 0,
                    new int[] { 0x00B64FEE, 0xCCD58FFB, 0x00B64FEE }, null, Shader.TileMode.CLAMP));
            // The drawn rectangle is clamped to 0..w, while the gradient keeps its unclamped
            // position, so the pulse fades correctly at both ends.
            canvas.drawRect(Math.max(0, x), baseY - dp, Math.min(w, x + 80 * dp), baseY + dp, paint);
            paint.setShader(null);
            // Requests a frame on every vsync with no condition, so the pulse never stops while
            // the view keeps being drawn.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Dock tile with an icon path. The primary style is a filled gradient bar with the icon at its
     * left, a pulsing outline and a sweep; the secondary style is a glass tile with a stroked icon
     * above bottom-aligned text. kind and primary are fixed at construction.
     */
    static final class DockButton extends TextView {
        private final int kind;
        private final boolean primary;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path icon = new Path();
        private final long born = SystemClock.uptimeMillis();
        private float press;

        DockButton(Context context, String label, int kind, boolean primary) {
            super(context);
            this.kind = kind;
            this.primary = primary;
            setText(label);
            setAllCaps(true);
            setTypeface(CsHome.COND);
            setIncludeFontPadding(false);
            setClickable(true);
            setFocusable(true);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            if (primary) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                setLetterSpacing(0.3f);
                setTextColor(0xFFFBF4FF);
                setGravity(Gravity.CENTER);
                // The 46 dp left padding keeps the text clear of the icon centred 30 dp from the
                // left edge.
                setPadding(Math.round(dp(context, 46)), 0, Math.round(dp(context, 12)), 0);
                setShadowLayer(dp(context, 6), 0, dp(context, 1), 0xAA29053D);
            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                setLetterSpacing(0.16f);
                setTextColor(ICE);
                setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The 12 dp bottom padding with bottom gravity places the text under the icon,
                // whose centre is at 40% of the height.
                setPadding(Math.round(dp(context, 4)), 0, Math.round(dp(context, 4)), Math.round(dp(context, 12)));
                setShadowLayer(dp(context, 3), 0, dp(context, 1), 0xE6000000);
            }
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            iconPaint.setStrokeJoin(Paint.Join.ROUND);
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animatePress(1f);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    animatePress(0f);
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Presses in over 80 ms and releases over 280 ms, shrinking the whole view by up to 3%
         * around its pivot as press rises.
         */
        private void animatePress(float target) {
            ValueAnimator animator = ValueAnimator.ofFloat(press, target);
            animator.setDuration(target > press ? 80 : 280);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                press = (float) animation.getAnimatedValue();
                setScaleX(1f - press * 0.03f);
                setScaleY(1f - press * 0.03f);
                invalidate();
            });
            animator.start();
        }

        /**
         * The icon path depends on the view size, so it is rebuilt whenever the size changes and
         * onDraw can use it as is. rect is inset 1 dp for the strokes.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            float dp = dp(getContext(), 1);
            rect.set(dp, dp, w - dp, h - dp);
            icon.reset();
            float cx;
            float cy;
            float size;
            if (primary) {
                cy = h / 2f;
                size = h * 0.34f;
                cx = 30 * dp;
            } else {
                cy = h * 0.4f;
                cx = w / 2f;
                size = h * 0.3f;
            }
            // The stroke width (dp) is passed along, although the shapes are built from size
            // alone.
            buildIcon(icon, kind, cx, cy, size, dp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = dp(getContext(), 1);
            float seconds = (SystemClock.uptimeMillis() - born) / 1000f;
            if (primary) {
                // t runs from 0 to 1 with a period of π ≈ 3.1 s and drives the outer glow alpha
                // from 35 to 90 while enabled.
                float t = 0.5f + 0.5f * (float) Math.sin(seconds * 2.0d);
                if (isEnabled()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5 * dp);
                    paint.setColor(SKY);
                    paint.setAlpha(Math.round(35 + t * 55));
                    canvas.drawRect(rect, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                paint.setAlpha(255); // the fill is opaque, whatever the glow left
                // The top stop moves toward a lighter colour as press rises; the middle and bottom
                // stops stay fixed.
                paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[] { mix(0xFFC363F6, 0xFFDA9AFC, press), 0xFF992FD2, SKY_DEEP },
                        new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
                paint.setShader(null);
                paint.setColor(0x33FFFFFF);
                // A translucent white band over the top 45% of the bar gives the surface a sheen.
                canvas.drawRect(rect.left, rect.top, rect.right, rect.top + rect.height() * 0.45f, paint);
                // The sweep shows during the first 1.2 s of every 4.6 s, moving from one bar
                // height left of rect to one bar height past its right edge.
                float sweep = (seconds % 4.6f) / 1.2f;
                if (sweep < 1f && isEnabled()) {
                    float sx = rect.left - rect.height() + sweep * (rect.width() + rect.height() * 2f);
                    paint.setShader(new LinearGradient(sx - rect.height(), 0, sx + rect.height(), 0,
                            new int[] { 0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF }, null, Shader.TileMode.CLAMP));
                    canvas.drawRect(rect, paint);
                    paint.setShader(null);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1 * dp);
                paint.setColor(0xCCF3DDFF);
                canvas.drawRect(rect, paint);
                paint.setStrokeWidth(2 * dp);
                paint.setColor(0xFFFFFFFF);
                // The white accents cover only the top-left and bottom-right corners, 10 dp along
                // each edge.
                canvas.drawLine(rect.left, rect.top, rect.left + 10 * dp, rect.top, paint);
                canvas.drawLine(rect.left, rect.top, rect.left, rect.top + 10 * dp, paint);
                canvas.drawLine(rect.right, rect.bottom, rect.right - 10 * dp, rect.bottom, paint);
                canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - 10 * dp, paint);
                paint.setStyle(Paint.Style.FILL);
                // The primary icon is filled, and the paint is set back to STROKE afterwards
                // because the secondary branch strokes with it.
                iconPaint.setStyle(Paint.Style.FILL);
                iconPaint.setColor(0xFFFBF4FF);
                canvas.drawPath(icon, iconPaint);
                iconPaint.setStyle(Paint.Style.STROKE);
            } else {
                // The secondary tile uses the shared glass panel, and press brightens both its
                // border and the icon.
                glass(canvas, rect, dp, press, paint);
                iconPaint.setStrokeWidth(1.8f * dp);
                iconPaint.setColor(mix(SKY_HI, 0xFFFFFFFF, press));
                canvas.drawPath(icon, iconPaint);
            }
            super.onDraw(canvas);
            // Only an enabled primary button keeps requesting frames; secondary tiles redraw only
            // when invalidated, for example by the press animator.
            if (primary && isEnabled()) {
                postInvalidateOnAnimation();
            }
        }

        /** Иконка по kind: ICON_PLAY, ICON_SETTINGS, ICON_CONTROLS, ICON_GAMEPAD, иначе журнал */
        static void buildIcon(Path path, int kind, float cx, float cy, float size, float dp) {
            // Right-pointing triangle whose tip is 0.58 size right of centre and whose back edge
            // is 0.42 size left of it.
            if (kind == ICON_PLAY) {
                path.moveTo(cx - size * 0.42f, cy - size * 0.55f);
                path.lineTo(cx + size * 0.58f, cy);
                path.lineTo(cx - size * 0.42f, cy + size * 0.55f);
                path.close();
            } else if (kind == ICON_SETTINGS) {
                // Builds a gear outline from 16 steps at alternating radii, eight on the outer
                // ring and eight on the inner. Each step draws an arc chord of π/16 at its radius
                // and then jumps to the next step's radius, so the even steps form eight teeth;
                // the -π/32 offset centres the first tooth on the positive x axis.
                float out = size * 0.52f;
                float in = size * 0.38f;
                for (int i = 0; i < 16; i++) {
                    double a = Math.PI * 2 * i / 16 - Math.PI / 32;
                    double b = a + Math.PI * 0.5f / 8;
                    float r1 = i % 2 == 0 ? out : in;
                    float x1 = cx + (float) Math.cos(a) * r1;
                    float y1 = cy + (float) Math.sin(a) * r1;
                    float x2 = cx + (float) Math.cos(b) * r1;
                    float y2 = cy + (float) Math.sin(b) * r1;
                    if (i == 0) {
                        path.moveTo(x1, y1);
                    } else {
                        path.lineTo(x1, y1);
                    }
                    path.lineTo(x2, y2);
                }
                path.close();
                // A circle at 16% of size marks the gear's hub.
                path.addCircle(cx, cy, size * 0.16f, Path.Direction.CW);
            } else if (kind == ICON_CONTROLS) {
                // Body of 1.44 by 0.8 size with rounded corners, a larger circle on the left and
                // two small ones to the right of centre.
                RectF body = new RectF(cx - size * 0.72f, cy - size * 0.4f, cx + size * 0.72f, cy + size * 0.4f);
                path.addRoundRect(body, size * 0.12f, size * 0.12f, Path.Direction.CW);
                path.addCircle(cx - size * 0.36f, cy, size * 0.2f, Path.Direction.CW);
                path.addCircle(cx + size * 0.28f, cy - size * 0.1f, size * 0.07f, Path.Direction.CW);
                path.addCircle(cx + size * 0.46f, cy + size * 0.12f, size * 0.07f, Path.Direction.CW);
            } else if (kind == ICON_GAMEPAD) {
                // Outline of the pad traced clockwise from the top-left: a top edge, grips curving
                // down on each side, and an inner bottom edge raised to 0.2 size.
                path.moveTo(cx - size * 0.55f, cy - size * 0.3f);
                path.lineTo(cx + size * 0.55f, cy - size * 0.3f);
                path.quadTo(cx + size * 0.78f, cy - size * 0.3f, cx + size * 0.8f, cy + size * 0.05f);
                path.lineTo(cx + size * 0.86f, cy + size * 0.32f);
                path.quadTo(cx + size * 0.86f, cy + size * 0.5f, cx + size * 0.68f, cy + size * 0.46f);
                path.lineTo(cx + size * 0.4f, cy + size * 0.2f);
                path.lineTo(cx - size * 0.4f, cy + size * 0.2f);
                path.lineTo(cx - size * 0.68f, cy + size * 0.46f);
                path.quadTo(cx - size * 0.86f, cy + size * 0.5f, cx - size * 0.86f, cy + size * 0.32f);
                path.lineTo(cx - size * 0.8f, cy + 0.05f * size);
                path.quadTo(cx - size * 0.78f, cy - size * 0.3f, cx - size * 0.55f, cy - size * 0.3f);
                path.close();
                // The horizontal bar (x from -0.52 to -0.28 size) and the vertical bar (y from
                // -0.16 to +0.08 size) both have midpoints at (cx - 0.4 size, cy - 0.04 size), so
                // together they form a plus centred there.
                float clearance = size * 0.04f;
                path.moveTo(cx - size * 0.52f, cy - clearance);
                path.lineTo(cx - size * 0.28f, cy - clearance);
                float stem = size * 0.4f;
                path.moveTo(cx - stem, cy - size * 0.16f);
                path.lineTo(cx - stem, cy + size * 0.08f);
                path.addCircle(cx + size * 0.32f, cy - size * 0.1f, size * 0.05f, Path.Direction.CW);
                path.addCircle(cx + size * 0.46f, cy + size * 0.03f, size * 0.05f, Path.Direction.CW);
            } else {
                float left = cx - size * 0.42f;
                path.addRect(new RectF(left, cy - size * 0.56f, cx + size * 0.42f, cy + size * 0.56f), Path.Direction.CW);
                for (int i = 0; i < 4; i++) {
                    float row = cy - size * 0.3f + i * size * 0.2f;
                    path.moveTo(cx - size * 0.24f, row);
                    float rowRight = i == 3 ? cx + size * 0.06f : cx + size * 0.24f;
                    path.lineTo(rowRight, row);
                }
            }
        }
    }

    /** Собирает главный экран: фон на весь экран и макет 800×400 dp по центру */
    static FrameLayout build(Context context, Hud hud, Actions actions, String soc,
                             int socArt, String socUrl, String cop, int copArt, String copUrl) {
        // The root only holds the background layers and the centred layout, so the layout keeps
        // its dp positions on any screen while the backgrounds stretch to fill it.
        FrameLayout root = new FrameLayout(context);
        root.setClipChildren(false);
        View glassLeft = new View(context);
        // A horizontal gradient darkens the left side and fades out toward the right, and a 90 dp
        // gradient darkens the bottom edge.
        glassLeft.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xB8050207, 0x70050207, 0x10050207, 0x00050207 }));
        root.addView(glassLeft, new FrameLayout.LayoutParams(-1, -1));
        View vignette = new View(context);
        vignette.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xD0050207, 0x00050207 }));
        root.addView(vignette, new FrameLayout.LayoutParams(-1, Math.round(dp(context, 90)), Gravity.BOTTOM));
        FrameLayout game = new FrameLayout(context);
        // With clipping off, halos and glows wider than their views can draw past their own bounds
        // inside the 800×400 area.
        game.setClipChildren(false);
        game.setClipToPadding(false);
        root.addView(game, new FrameLayout.LayoutParams(Math.round(dp(context, 800)), Math.round(dp(context, 400)), Gravity.CENTER));

        ImageView logo = new ImageView(context);
        logo.setImageResource(resLogo());
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        put(game, logo, 33, 12, 250, 96);
        // The logo's alpha swings between 0.9 and 1 over 3.2 s in each direction, indefinitely.
        ObjectAnimator logoBreath = ObjectAnimator.ofFloat(logo, View.ALPHA, 0.9f, 1f);
        logoBreath.setDuration(3200);
        logoBreath.setRepeatMode(ValueAnimator.REVERSE);
        logoBreath.setRepeatCount(ValueAnimator.INFINITE);
        logoBreath.start();

        GlowButton play = new GlowButton(context, "Играть");
        play.setOnClickListener(v -> actions.play());
        hud.play = play;
        // The play button's left edge (34 dp) and right edge (34 + 248 = 282 dp) set the column
        // that the shop and donate buttons below it fill.
        put(game, play, 34, 116, 248, 50);

        // кнопка доступа занимает место «Играть», пока разрешение не выдано
        GlowButton perm = new GlowButton(context, "Дать доступ");
        perm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        perm.setLetterSpacing(0.22f);
        perm.setOnClickListener(v -> actions.perm());
        // Starts hidden; both buttons occupy the same box, and the caller decides which one shows.
        perm.setVisibility(View.GONE);
        hud.permButton = perm;
        put(game, perm, 34, 116, 248, 50);

        GlowButton shop = new GlowButton(context, "Магазин");
        shop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        shop.setLetterSpacing(0.2f);
        shop.setOnClickListener(v -> actions.shop());
        hud.shop = shop;
        // Shop (34..153 dp) and donate (163..282 dp) are each 119 dp wide with a 10 dp gap, which
        // together span the play button's width.
        put(game, shop, 34, 172, 119, 36);
        GlowButton give = new GlowButton(context, "Пожертвовать");
        give.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        give.setLetterSpacing(0.12f);
        give.setOnClickListener(v -> actions.donate());
        hud.give = give;
        // The same button is stored in both give and donate, so updating either field affects the
        // one view.
        hud.donate = give;
        put(game, give, 163, 172, 119, 36);

        String[] menuTitles = { "Настройки", "Управление", "Геймпад", "Журнал" };
        for (int i = 0; i < 4; i++) {
            GlowLink link = new GlowLink(context, menuTitles[i]);
            link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The loop index is copied into a local so each click lambda keeps its own value; the
            // lambda cannot capture the changing i.
            int index = i;
            link.setOnClickListener(v -> actions.menu(index));
            hud.menu[i] = link;
            // Links sit 30 dp apart from 218 dp down, and a separator goes 25 dp below each of the
            // first three, so there is none after the last.
            float top = 218 + i * 30;
            put(game, link, 48, top, 220, 24);
            if (i < 3) {
                put(game, new Sep(context), 58, top + 25, 200, 6);
            }
        }

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        hud.perm = label(context, "Нужен доступ к файлам, чтобы читать архивы игры", 10, 0xFFFF9A6A, COND, 0.02f);
        hud.status = label(context, "", 10, ICE, COND, 0.02f);
        hud.info = label(context, "", 9.5f, 0xFFFF9A6A, COND_REG, 0.02f);
        // The three status lines start hidden in one centred column at 334 dp; the caller shows
        // each as needed, and each is cut to one line.
        for (TextView line : new TextView[] { hud.perm, hud.status, hud.info }) {
            line.setGravity(Gravity.CENTER_HORIZONTAL);
            line.setMaxLines(1);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setVisibility(View.GONE);
            info.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
        put(game, info, 8, 334, 300, -1);

        hud.place = label(context, "", 12, 0xFFE8DCEE, COND, 0.38f);
        hud.place.setGravity(Gravity.END);
        hud.place.setSingleLine(true);
        // place and sub are right-aligned in a 300 dp box whose right edge is at 770 dp, the same
        // edge as the card, toggle and banner below.
        put(game, hud.place, 470, 18, 300, -1);
        hud.sub = label(context, "", 10, 0xFFC2CED5, COND_REG, 0.08f);
        hud.sub.setGravity(Gravity.END);
        hud.sub.setSingleLine(true);
        put(game, hud.sub, 470, 36, 300, -1);

        TextView langLabel = label(context, "ЯЗЫК", 10, ICE, COND, 0.3f);
        langLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        put(game, langLabel, 558, 56, 106, 30);
        hud.lang = new LangToggle(context);
        // The method reference routes each language change to Actions.language, which does nothing
        // unless the implementation overrides it.
        hud.lang.setListener(actions::language);
        put(game, hud.lang, 670, 56, 100, 30);

        hud.community = new CommunityCard(context);
        hud.community.setOnClickListener(v -> actions.social());
        // The community card spans 460..770 dp, 66 dp tall at 150 dp down.
        put(game, hud.community, 460, 150, 310, 66);

        hud.banner = label(context, "", 10.5f, ACC_TEXT, COND, 0.02f);
        hud.banner.setGravity(Gravity.END);
        hud.banner.setMaxLines(2);
        hud.banner.setEllipsize(TextUtils.TruncateAt.END);
        // The banner sits above the community card, starts hidden and shows at most two lines.
        hud.banner.setVisibility(View.GONE);
        put(game, hud.banner, 460, 112, 310, -1);

        TextView otherParts = label(context, "ДРУГИЕ ЧАСТИ", 9, 0xFF9FB3BE, COND, 0.34f);
        otherParts.setGravity(Gravity.END);
        put(game, otherParts, 470, 224, 300, -1);
        hud.soc = new GameCard(context, socArt, soc, "Скачать");
        // The click passes socUrl as the argument to game(), not the card note.
        hud.soc.setOnClickListener(v -> actions.game(socUrl));
        // The two game cards span 460..610 and 620..770 dp, with a 10 dp gap.
        put(game, hud.soc, 460, 238, 150, 92);
        hud.cop = new GameCard(context, copArt, cop, "Скачать");
        hud.cop.setOnClickListener(v -> actions.game(copUrl));
        put(game, hud.cop, 620, 238, 150, 92);

        put(game, new Sep(context), 30, 349, 740, 6);
        hud.version = label(context, "", 10, 0xFF9FB3BE, COND, 0.2f);
        hud.version.setSingleLine(true);
        hud.version.setAllCaps(true);
        hud.version.setGravity(Gravity.CENTER_VERTICAL);
        // version and the update button share the bottom-left row; update starts hidden and covers
        // the version text when shown.
        put(game, hud.version, 30, 358, 260, 30);
        GlowButton update = new GlowButton(context, "Обновить");
        update.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        update.setLetterSpacing(0.16f);
        update.setVisibility(View.GONE);
        update.setOnClickListener(v -> actions.update());
        hud.update = update;
        put(game, update, 26, 357, 196, 32);
        TextView site = label(context, "zone-portal.example", 11, 0xFFE8DCEE, COND, 0.14f);
        site.setAllCaps(true);
        site.setGravity(Gravity.CENTER_VERTICAL);
        site.setCompoundDrawables(new GlobeDrawable(context, ACC_TEXT), null, null, null);
        site.setCompoundDrawablePadding(Math.round(dp(context, 7)));
        // Unlike the other views, the site link is centred by gravity instead of placed through
        // put, so it stays centred whatever its text width.
        site.setOnClickListener(v -> actions.site());
        hud.site = site;
        FrameLayout.LayoutParams siteParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Math.round(dp(context, 30)),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        siteParams.topMargin = Math.round(dp(context, 358));
        game.addView(site, siteParams);
        TextView copyright = label(context, "", 8, 0xFFB4C6CE, COND, 0.05f);
        SpannableStringBuilder rights = new SpannableStringBuilder("ПОДПИШИТЕСЬ ОБЯЗАТЕЛЬНО\n");
        // The first-line styling stops one character before the end, so the newline is excluded
        // and only the first line is brightened and enlarged; the appended second line stays
        // plain.
        rights.setSpan(new ForegroundColorSpan(0xFFF7F2F9), 0, rights.length() - 1, 0);
        rights.setSpan(new RelativeSizeSpan(1.1f), 0, rights.length() - 1, 0);
        rights.append("при блокировке там будут ссылки и обновления");
        copyright.setText(rights);
        copyright.setGravity(Gravity.CENTER);
        copyright.setLineSpacing(0, 1.05f);
        copyright.setMaxLines(2);
        put(game, copyright, 554, 332, 220, -1);
        GlowButton tg = socialButton(context, "Телеграм", context.getDrawable(R.drawable.ic_telegram));
        tg.setOnClickListener(v -> actions.news());
        hud.tg = tg;
        // tg and news point at the same button.
        hud.news = tg;
        // The two social buttons are each 108 dp wide and span 554..662 and 666..774 dp on the
        // bottom row.
        put(game, tg, 554, 357, 108, 32);
        GlowButton vk = socialButton(context, "ВКонтакте", new VkIcon());
        vk.setOnClickListener(v -> actions.vk());
        put(game, vk, 666, 357, 108, 32);

        // поля без места в разметке получают невидимые заглушки
        hud.beta = hud.version;
        // These labels are 1 sp with colour 0, which is fully transparent, and are never added to
        // any layout, so code that writes to them has no visible effect.
        hud.clock = label(context, "", 1, 0, COND, 0);
        hud.tag = label(context, "", 1, 0, COND, 0);
        hud.tagline = label(context, "", 1, 0, COND, 0);
        // The Summary is created but not attached, so setRows can still be called safely without
        // anything being shown.
        hud.summary = new Summary(context);
        // Returns only the root; the other views are reachable through hud, which this call has
        // filled in.
        return root;
    }
}
