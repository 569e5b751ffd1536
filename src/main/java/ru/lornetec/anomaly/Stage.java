package ru.lornetec.anomaly;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Эталонная сцена 800×400: плотность подбирается так, чтобы сцена
 * целиком вписалась в экран.
 */
final class Stage {
    private Stage() {}

    /** Размер эталонной сцены. */
    static final int STAGE_W = 800;
    static final int STAGE_H = 400;

    /**
     * Конфигурация с densityDpi = 160 × min(H/400, W/800) (не меньше 80)
     * и fontScale = 1; null при нулевом размере экрана или ошибке.
     */
    static Configuration config(Context base) {
        try {
            // масштаб считается из реального размера дисплея
            WindowManager wm = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
            int w, h;
            if (Build.VERSION.SDK_INT >= 30) {
                Rect r = wm.getMaximumWindowMetrics().getBounds();
                w = r.width(); h = r.height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                w = dm.widthPixels; h = dm.heightPixels;
            }
            // The long side is treated as width, so portrait and landscape give the same density.
            int W = Math.max(w, h), H = Math.min(w, h);
            if (W <= 0 || H <= 0) return null;
            // The tighter axis decides the scale. For example, 1920×1080 gives min(2.7, 2.4) =
            // 2.4, so densityDpi = 384, and 800 dp then spans 1920 px.
            float ratio = Math.min(H / (float) STAGE_H, W / (float) STAGE_W);
            Configuration cfg = new Configuration();
            // Density is never set below 80 dpi, even on very small screens.
            cfg.densityDpi = Math.max(80, (int) (ratio * 160f));
            // A fontScale of 1 keeps system font scaling from breaking the fixed layout.
            cfg.fontScale = 1.0f;
            return cfg;
        } catch (Throwable t) {
            return null;
        }
    }
}
