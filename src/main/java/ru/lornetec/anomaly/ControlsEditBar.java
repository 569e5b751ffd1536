/*
 * Overlay holding a draggable panel of editing buttons for a TouchControls layout. The first row
 * acts on the whole layout, and the second acts on the selected button or joystick. Every click
 * only forwards to the TouchControls instance. update pulls the selection state from it to set the
 * hint text and to enable or dim the second row; it runs once in the constructor and must be
 * called again whenever the selection changes.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ControlsEditBar extends FrameLayout {

    /**
     * Panel fill with alpha 0xE6, about 90% opaque, so the controls below show faintly.
     */
    private static final int PANEL = 0xE6151610;
    private static final int TEXT  = 0xFFE8E4D8;
    private static final int DIM   = 0xFF9A9684;
    private static final int ACCENT = 0xFFE0B030;

    private final TouchControls tc;
    private final LinearLayout panel;
    private final TextView info;
    private final Button plus, minus, hide, copy, tune;
    /**
     * Offset between the finger's screen position and the panel's translation at touch-down, so
     * the grabbed point stays under the finger.
     */
    private float grabX, grabY;

    ControlsEditBar(Context ctx, TouchControls tc) {
        super(ctx);
        this.tc = tc;
        panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(PANEL);
        bg.setStroke(dp(1), 0xFF4A4C3E);
        panel.setBackground(bg);
        // drag the panel around
        panel.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // E.g. translation 50 and raw X 300 give grabX 250; moving the finger to 340 sets
                // translation 90.
                grabX = e.getRawX() - v.getTranslationX();
                grabY = e.getRawY() - v.getTranslationY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                v.setTranslationX(e.getRawX() - grabX);
                v.setTranslationY(e.getRawY() - grabY);
            }
            return true;  // swallow everything over the panel
        });

        // row 1 — layout actions
        LinearLayout r1 = row();
        Button done = button("Готово", true);
        done.setOnClickListener(v -> tc.endEdit(true));
        Button cancel = button("Отмена", false);
        cancel.setOnClickListener(v -> tc.endEdit(false));
        Button reset = button("Сброс", false);
        reset.setOnClickListener(v -> tc.resetLayout());
        Button choose = button("Кнопки…", false);
        choose.setOnClickListener(v -> tc.chooseButtons());
        Button aim = button("Прицел…", false);
        aim.setOnClickListener(v -> tc.showAimSettings());
        Button scheme = button("Схема…", false);
        scheme.setOnClickListener(v -> tc.chooseScheme());
        r1.addView(done); r1.addView(cancel); r1.addView(reset); r1.addView(choose); r1.addView(aim); r1.addView(scheme);

        // row 2 — actions on the selected button
        LinearLayout r2 = row();
        minus = button("−", false);
        // Minus divides by the same 1.1 that plus multiplies by, so one press of each returns to
        // the original size apart from float rounding.
        minus.setOnClickListener(v -> tc.resizeSelected(1f / 1.1f));
        plus = button("+", false);
        plus.setOnClickListener(v -> tc.resizeSelected(1.1f));
        hide = button("Скрыть", false);
        hide.setOnClickListener(v -> tc.hideSelected());
        tune = button("Настроить…", false);
        tune.setOnClickListener(v -> tc.tuneSelected());
        copy = button("Копия", false);
        copy.setOnClickListener(v -> tc.copySelected());
        r2.addView(minus); r2.addView(plus); r2.addView(hide); r2.addView(copy); r2.addView(tune);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(r1, rlp);
        panel.addView(r2, new LinearLayout.LayoutParams(rlp));

        info = new TextView(ctx);
        info.setTextSize(12f);
        info.setTextColor(DIM);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, dp(4), 0, 0);
        // Fixed 360 dp width makes the long hint wrap instead of stretching the panel.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(360), LayoutParams.WRAP_CONTENT);
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(info, ilp);

        // panel starts centred near the top of the screen
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Starts 14% of screen height from the top; dragging changes only the translation, not
        // this margin.
        flp.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.14f);
        addView(panel, flp);

        update();
    }

    /**
     * Minus and plus depend only on whether something is selected, while hide, tune and copy each
     * ask their own TouchControls check. Disabled buttons are dimmed to 40% opacity. The hide
     * label becomes "Удалить" when the selection is a copy.
     */
    void update() {
        String selection = tc.selectedInfo();
        info.setText(selection != null
                ? "Выбрано: " + selection + " — тащите, «−/+» или два пальца — размер"
                : "Коснитесь кнопки или джойстика, чтобы выбрать и перетащить. "
                        + "Панель тоже двигается.");
        boolean sel = selection != null;
        minus.setEnabled(sel); plus.setEnabled(sel);
        hide.setEnabled(tc.canHideSelected());
        minus.setAlpha(sel ? 1f : 0.4f); plus.setAlpha(sel ? 1f : 0.4f);
        hide.setAlpha(tc.canHideSelected() ? 1f : 0.4f);
        boolean tunable = tc.canTuneSelected();
        tune.setEnabled(tunable);
        tune.setAlpha(tunable ? 1f : 0.4f);
        boolean copyable = tc.canCopySelected();
        copy.setEnabled(copyable);
        copy.setAlpha(copyable ? 1f : 0.4f);
        hide.setText(tc.selectedIsCopy() ? "Удалить" : "Скрыть");
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER);
        return r;
    }

    /**
     * Primary buttons get the accent fill with dark bold text; the others get a dark fill with a
     * border. Zeroing the minimum sizes removes the platform's default button size, and the fixed
     * 84 dp width lines buttons up in equal columns.
     */
    private Button button(String label, boolean primary) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14f);
        b.setTextColor(primary ? 0xFF15160F : TEXT);
        if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(5));
        bg.setColor(primary ? ACCENT : 0xFF23251D);
        if (!primary) bg.setStroke(dp(1), 0xFF4A4C3E);
        b.setBackground(bg);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(8), dp(6), dp(8), dp(6));
        b.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Converts dp to whole pixels for the current density, e.g. dp(8) is 22 px at density 2.75.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
