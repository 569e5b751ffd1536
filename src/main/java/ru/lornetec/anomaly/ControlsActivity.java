/*
 * Full-screen activity that hosts the touch-controls layout editor. onCreate sets up the window
 * and a background hint, then makeControls builds a TouchControls from the stored look
 * sensitivity, button scale and button opacity, and switches it into edit mode. Changing the
 * scheme rebuilds the controls through makeControls, and ending the edit finishes the activity.
 */
package ru.lornetec.anomaly;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ControlsActivity extends Activity {

    /**
     * Boolean intent extra; when true the sheet opens right after edit mode starts.
     */
    static final String EXTRA_SHEET = "sheet";

    private FrameLayout root;
    private TouchControls controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cutout mode exists only from API 28; short-edges lets the content extend under a notch.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getSharedPreferences("launcher", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF1B1C16);
        TextView hint = new TextView(this);
        hint.setText("Раскладка кнопок\nв игре — удерживайте «МЕНЮ»");
        hint.setTextColor(0xFF4A4C3E);
        hint.setTextSize(18f);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The hint sits 6% of screen height above the bottom edge, e.g. 65 px on a 1080 px tall
        // screen.
        hlp.bottomMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.06f);
        root.addView(hint, hlp);
        setContentView(root);
        Lang.init(this);
        Lang.watch(getWindow().getDecorView());
        hideBars();

        makeControls();
    }

    /**
     * Removes the previous instance first so a scheme change replaces the controls instead of
     * stacking them. Preferences hold percentages: 100 becomes 1.0, and the opacity default 55
     * becomes 0.55.
     */
    private void makeControls() {
        if (controls != null) root.removeView(controls);
        SharedPreferences prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        controls = new TouchControls(this,
                prefs.getInt("look_sens", 100) / 100f,
                prefs.getInt("btn_scale", 100) / 100f,
                prefs.getInt("btn_alpha", 55) / 100f,
                false);
        controls.setOnEditEnd(this::finish);
        controls.setOnSchemeChange(this::makeControls);
        root.addView(controls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boolean openSheet = getIntent().getBooleanExtra(EXTRA_SHEET, false);
        // Deferred with post so edit mode starts only once the new view is attached.
        controls.post(() -> {
            controls.startEdit();
            // The extra is read on every rebuild, so after a scheme change the sheet opens again
            // too.
            if (openSheet) controls.openSheet(true);
        });
    }

    private void hideBars() {
        // Only API 30 and up hides the bars here; older versions rely on FLAG_FULLSCREEN alone.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                ic.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars pulled in by a swipe stay visible, so they are hidden again whenever focus comes
        // back.
        if (hasFocus) hideBars();
    }

    @Override
    public void onBackPressed() {
        // Back acts like the "Готово" button, endEdit(true), which reaches finish through the
        // edit-end callback.
        if (controls.isEditing()) controls.endEdit(true);
        else super.onBackPressed();
    }
}
