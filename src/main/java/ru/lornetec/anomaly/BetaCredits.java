package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Креды запуска — полноэкранная заставка поверх лаунчера ~7 с (секунды читаются из строки
 * credits.seconds, если прислал удалённый конфиг). Закрывается по нажатию.
 * Каждую строку (в т.ч. версию) можно перенастроить / скрыть удалённым конфигом
 * (ключи credits.brand, credits.title, credits.version, credits.crash, credits.news, credits.site).
 */
final class BetaCredits extends FrameLayout {

    static final String SITE = "game-portal.example";
    private static final int ACCENT = 0xFFA237D9, CREAM = 0xFFDFC9EB, ASH = 0xFFA89F88;
    // узкий жирный шрифт для бренда, заголовка и сайта
    private static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    /**
     * This value is used only if "credits.seconds" does not parse as an integer. The remote
     * default string "7" also gives 7000 ms.
     */
    private static final long HOLD_MS = 7000; // запасной, если remote не задал credits.seconds
    private boolean gone;

    BetaCredits(Context ctx, String version, boolean appUpdate) {
        super(ctx);
        setBackgroundColor(0xB3050504);
        setClickable(true);
        setOnClickListener(v -> dismiss());

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(col, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        String crash = appUpdate ? "Мы видим все вылеты и сбои и быстро их исправляем"
                : "Включите отчёты в настройках лаунчера — тогда мы увидим ваш сбой и исправим его";

        // ключ, текст по умолчанию, размер, цвет, межбуквенный интервал, шрифт, отступ сверху
        Object[][] lines = {
                {"credits.brand", "STALKER MOBILE", 15f, ACCENT, 0.42f, COND, 0},
                {"credits.title", "БЕТА-ТЕСТ", 34f, CREAM, 0.14f, COND, 6},
                {"credits.version",
                        "Версия {version} — ранняя сборка: возможны ошибки и вылеты",
                        15f, ASH, 0f, null, 18},
                {"credits.crash", crash, 15f, CREAM, 0f, null, 14},
                {"credits.news",
                        "Обновления выходят постоянно — все новости и версии в Телеграм-канале @game_portal_news",
                        15f, ASH, 0f, null, 14},
                {"credits.site", SITE, 24f, ACCENT, 0.06f, COND, 4},
        };
        boolean first = true;
        for (Object[] row : lines) {
            String text = RemoteConfig.text(ctx, (String) row[0], (String) row[1]);
            // A hidden line adds no view at all, so it also takes no margin.
            if (RemoteConfig.hidden(text)) continue; // удалённо скрыта — строки нет вовсе
            String shown = text.replace("{version}", version);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The first visible line gets no top margin, even when the brand line above it was
            // hidden, so the block stays centred with no leading gap.
            lp.topMargin = first ? 0 : dp((Integer) row[6]);
            // The table cells are boxed Float and Integer, so their literals must stay 15f-style
            // floats and plain ints, or these casts throw ClassCastException.
            col.addView(line(ctx, shown, (float) row[2], (int) row[3], (float) row[4], (Typeface) row[5]), lp);
            first = false;
        }

        // время показа — из удалённого конфига, от 1 до 20 с; при кривом значении остаётся HOLD_MS
        long hold = HOLD_MS;
        try {
            // The value is clamped to 1..20 s, for example "0" gives 1000 ms and "90" gives 20000
            // ms. Surrounding spaces are trimmed before parsing.
            hold = Math.max(1, Math.min(20,
                    Integer.parseInt(RemoteConfig.text(ctx, "credits.seconds", "7").trim()))) * 1000L;
        } catch (NumberFormatException keepDefault) { }
        // Both the timer and a tap call dismiss, and the gone flag makes the second call a no-op.
        postDelayed(this::dismiss, hold);
    }

    private TextView line(Context ctx, String text, float sp, int color,
                          float spacing, Typeface face) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setLetterSpacing(spacing);
        if (face != null) t.setTypeface(face);
        // тень на каждой строке, чтобы текст читался на любом фоне
        t.setShadowLayer(dp(4), 0f, dp(1), 0xCC000000);
        return t;
    }

    private void dismiss() {
        if (gone) return;
        gone = true;
        ViewGroup parent = (ViewGroup) getParent();
        // If the view was already detached by someone else, there is no parent and nothing more is
        // done.
        if (parent != null) parent.removeView(this);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
