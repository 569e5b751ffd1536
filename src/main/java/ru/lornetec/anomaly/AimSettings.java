/*
 * Builds a scrollable dialog for gyroscope camera control and aim assist, and reads the same keys
 * back from the shared preferences file "launcher". Other code calls prefs() and the getters,
 * which supply defaults. show() fills the widgets from stored values and writes all of them back
 * when a checkbox or radio changes, when a slider is released, and on the positive button. Sliders
 * store whole percentages, which gyroSens and assistStrength divide by 100.
 */
package ru.lornetec.anomaly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Диалог «Гироскоп и помощь в наведении» и чтение его настроек */
final class AimSettings {

    /**
     * GYRO_AIM and GYRO_ALWAYS also serve as the radio button view ids; show() only stores these
     * two, and on/off is kept separately under gyro_on.
     */
    static final int GYRO_OFF = 0, GYRO_AIM = 1, GYRO_ALWAYS = 2;
    private static final int TEXT = 0xFFE2D9E7, ACCENT = 0xFFA237D9;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("launcher", Context.MODE_MULTI_PROCESS);
    }

    static int gyroMode(SharedPreferences p) { return p.getInt("gyro_mode", GYRO_AIM); }

    static boolean gyroOn(SharedPreferences p) { return p.getBoolean("gyro_on", false); }

    /**
     * Stored 10..300 percent; for example 150 gives 1.5f, the default 100 gives 1.0f.
     */
    static float gyroSens(SharedPreferences p) { return p.getInt("gyro_sens", 100) / 100f; }

    static boolean gyroInvertY(SharedPreferences p) { return p.getBoolean("gyro_inv_y", false); }

    static boolean assistOn(SharedPreferences p) { return p.getBoolean("assist_on", false); }

    static boolean fireLook(SharedPreferences p) { return p.getBoolean("fire_look", true); }

    /**
     * Stored 10..100; the default 60 gives 0.6f.
     */
    static float assistStrength(SharedPreferences p) { return p.getInt("assist_str", 60) / 100f; }

    /**
     * Показать диалог настроек. onChanged (может быть null) вызывается после каждого
     * сохранения. Возвращает показанный диалог.
     */
    static AlertDialog show(Context ctx, Runnable onChanged) {
        SharedPreferences p = prefs(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 this is 32 px at the sides and 16 px on top.
        int pad = Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad / 2, pad, 0);

        CheckBox fireChk = check(ctx,
                "Кнопка «ОГОНЬ» поворачивает камеру, если вести по ней пальцем", fireLook(p));
        col.addView(fireChk);

        CheckBox on = check(ctx, "Гироскоп: камера поворачивается вместе с телефоном", gyroOn(p));
        col.addView(on);

        RadioGroup mode = new RadioGroup(ctx);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton aimOnly = radio(ctx, "только в прицеле", GYRO_AIM);
        RadioButton always = radio(ctx, "всегда", GYRO_ALWAYS);
        mode.addView(aimOnly);
        mode.addView(always);
        // Any stored mode other than GYRO_ALWAYS, GYRO_OFF included, shows as aim-only.
        mode.check(gyroMode(p) == GYRO_ALWAYS ? GYRO_ALWAYS : GYRO_AIM);
        col.addView(mode);

        TextView sensLbl = label(ctx, "");
        SeekBar sens = slider(ctx, 10, 300, p.getInt("gyro_sens", 100), v -> sensLbl.setText(
                "Чувствительность гироскопа: " + v + "%"));
        // Needed because slider() sets the initial progress before attaching its listener, so the
        // callback never fires for the starting value.
        sensLbl.setText("Чувствительность гироскопа: " + p.getInt("gyro_sens", 100) + "%");
        col.addView(sensLbl);
        col.addView(sens);

        CheckBox invY = check(ctx, "Инвертировать по вертикали", gyroInvertY(p));
        col.addView(invY);

        CheckBox assist = check(ctx,
                "Помощь в наведении: прицел притормаживает на враге и помогает вести его, "
                        + "при входе в прицел мягко доводится, пули чуть доворачивают в тело — "
                        + "управление всегда у вас", assistOn(p));
        col.addView(assist);

        TextView strengthLbl = label(ctx, "");
        SeekBar strength = slider(ctx, 10, 100, p.getInt("assist_str", 60),
                v -> strengthLbl.setText("Сила помощи: " + v + "%"));
        strengthLbl.setText("Сила помощи: " + p.getInt("assist_str", 60) + "%");
        col.addView(strengthLbl);
        col.addView(strength);

        col.addView(label(ctx,
                "В игре их можно быстро включать и выключать кнопками «ГИРО» и «ПОМОЩЬ» "
                        + "(добавьте в раскладке, «Кнопки…»)."));

        // Сохраняем по каждому изменению, а не только по «Готово».
        Runnable save = () -> {
            // Writes all seven keys on every call; adding 10 undoes the slider's min offset, so
            // progress 140 is stored as 150. commit() finishes before onChanged runs, so the
            // callback reads the new values.
            p.edit()
                    .putBoolean("gyro_on", on.isChecked())
                    .putInt("gyro_mode", mode.getCheckedRadioButtonId() == GYRO_ALWAYS
                            ? GYRO_ALWAYS : GYRO_AIM)
                    .putInt("gyro_sens", sens.getProgress() + 10)
                    .putBoolean("gyro_inv_y", invY.isChecked())
                    .putBoolean("assist_on", assist.isChecked())
                    .putBoolean("fire_look", fireChk.isChecked())
                    .putInt("assist_str", strength.getProgress() + 10)
                    .commit();
            if (onChanged != null) onChanged.run();
        };
        // У чекбоксов и переключателя сохраняем сразу, у бегунков — только при
        // отпускании пальца (слушатель кладётся в тег бегунка).
        on.setOnCheckedChangeListener((v, b) -> save.run());
        fireChk.setOnCheckedChangeListener((v, b) -> save.run());
        mode.setOnCheckedChangeListener((g, id) -> save.run());
        invY.setOnCheckedChangeListener((v, b) -> save.run());
        assist.setOnCheckedChangeListener((v, b) -> save.run());
        // Only the release hook does anything. It is placed in the tag because setting it as the
        // seek bar listener would replace the one slider() installed, which keeps the label
        // updated.
        SeekBar.OnSeekBarChangeListener flush = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int v, boolean u) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar b) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar b) {
                save.run();
            }
        };
        sens.setTag(flush);
        strength.setTag(flush);

        ScrollView sv = new ScrollView(ctx);
        sv.addView(col);

        // The positive button saves once more, even when nothing changed.
        return new Lang.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Гироскоп и помощь в наведении").setView(sv)
                .setPositiveButton("Готово", (d, w) -> save.run()).show();
    }

    private interface IntCb {
        void on(int v);
    }

    /**
     * Бегунок от min до max; cb получает текущее значение.
     * Отпускание пальца передаётся слушателю, лежащему в теге бегунка.
     */
    private static SeekBar slider(Context ctx, int min, int max, int value, IntCb cb) {
        // Progress runs from 0 to max - min, so every value is shifted by min on the way in and
        // out.
        SeekBar b = new SeekBar(ctx);
        b.setMax(max - min);
        // Clamps the start value; with min 10 and max 300, a stored 5 starts at progress 0 and a
        // stored 500 at 290.
        b.setProgress(Math.max(0, Math.min(max - min, value - min)));
        b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int v, boolean u) {
                // Fires for every progress change, including ones from the user dragging, and
                // passes the value back in min..max terms.
                cb.on(v + min);
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) {
                // слушатель из тега бегунка (flush из show())
                Object f = s.getTag();
                // A slider with no listener in its tag ignores the release.
                if (f instanceof SeekBar.OnSeekBarChangeListener)
                    ((SeekBar.OnSeekBarChangeListener) f).onStopTrackingTouch(s);
            }
        });
        return b;
    }

    private static CheckBox check(Context ctx, String text, boolean on) {
        CheckBox c = new CheckBox(ctx);
        c.setText(text);
        c.setTextColor(TEXT);
        c.setButtonTintList(android.content.res.ColorStateList.valueOf(ACCENT));
        c.setChecked(on);
        return c;
    }

    private static RadioButton radio(Context ctx, String text, int id) {
        RadioButton r = new RadioButton(ctx);
        // The id equals the mode constant, so getCheckedRadioButtonId() returns the mode directly.
        r.setId(id);
        r.setText(text);
        r.setTextColor(TEXT);
        r.setButtonTintList(android.content.res.ColorStateList.valueOf(ACCENT));
        return r;
    }

    private static TextView label(Context ctx, String s) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(0xFF9A9684);
        t.setPadding(0, Math.round(8 * ctx.getResources().getDisplayMetrics().density), 0, 0);
        return t;
    }

}
