/*
 * Defines the engine graphics options, each with a cost and three preset levels, plus the helpers
 * that read user.ltx lines, build preset maps, score the load and write queued or migrated values
 * into user.ltx. The full-screen settings sheet is also here. Engine choices made in the sheet are
 * not written to user.ltx at once: queue stores each value under gs_<key> and adds the key to a
 * space-separated pending list, which applyPending later writes and clears. Launcher settings such
 * as the frame limit, touch controls, language and toggles go straight to preferences. Each
 * migration runs once behind a boolean flag and leaves keys the player chose in the sheet alone.
 */
package ru.lornetec.anomaly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static ru.lornetec.anomaly.SettingsWidgets.*;

/**
 * Настройки: лист настроек лаунчера и запись выбранного в user.ltx движка.
 * Графику лист копит в prefs, в user.ltx её пишет applyPending при следующем запуске;
 * настройки самого лаунчера сохраняются сразу.
 */
final class GameSettings {

    private GameSettings() {}

    private static final String PENDING = "gs_pending"; // ключи user.ltx, ждущие записи, через пробел
    private static final String CHOSEN = "gs_";         // gs_<ключ> — выбранное в листе значение

    /** Настройка движка: значения от дешёвого к дорогому, cost — цена 1..3, preset — индекс значения в пресетах 0..2. */
    static final class Opt {
        final String key, label;
        final int tab, cost;
        /**
         * A null names marks a two-state option shown as a switch. Otherwise names labels the
         * values index by index.
         */
        final String[] values, names;
        /**
         * Holds one index into values per preset level. Example: r2_ssao has {0, 0, 3}, giving
         * st_opt_off, st_opt_off and st_opt_high.
         */
        final int[] preset;

        Opt(String key, String label, int tab, int cost, String[] values, String[] names, int... preset) {
            this.key = key; this.label = label; this.tab = tab; this.cost = cost;
            this.values = values; this.names = names; this.preset = preset;
        }

        /** Доля «дороговизны» значения v, 0..1; чужое значение считается дешёвым. */
        float level(String v) {
            // indexOf gives -1 for a null or unknown value, which the next line maps to 0 along
            // with the cheapest value.
            int i = java.util.Arrays.asList(values).indexOf(v);
            // Example: r2_ssao at st_opt_medium is index 2 of 4 values, so its level is 2/3 ≈
            // 0.67. For r2_ls_bloom_fast, "off" is the expensive value.
            return i <= 0 ? 0f : i / (float) (values.length - 1);
        }
    }

    private static final String[] OFF_ON = {"off", "on"};
    private static final String[] LMH = {"Низко", "Средне", "Высоко"};

    /**
     * Array order sets the row order within each tab and the key order of preset maps. Every
     * preset array has exactly three entries, one per level 0..2.
     */
    static final Opt[] OPTS = {
            new Opt("texture_lod", "Текстуры", IC_QUALITY, 2, new String[]{"3", "2", "1"}, LMH, 0, 1, 2),
            new Opt("r__detail_density", "Густота травы", IC_QUALITY, 2, new String[]{"0.8", "0.6", "0.3"},
                    new String[]{"Редко", "Средне", "Густо"}, 0, 1, 2),
            new Opt("r__tf_aniso", "Анизотропная фильтрация", IC_QUALITY, 1, new String[]{"2", "4"},
                    new String[]{"2×", "4×"}, 0, 1, 1),
            new Opt("r2_steep_parallax", "Рельеф поверхностей", IC_QUALITY, 2, OFF_ON, null, 0, 0, 1),
            new Opt("r2_sun_quality", "Тени от солнца", IC_LIGHT, 3,
                    new String[]{"st_opt_low", "st_opt_medium", "st_opt_high"}, LMH, 0, 0, 1),
            new Opt("r2_smap_size", "Чёткость теней", IC_LIGHT, 2, new String[]{"1024", "1536", "2048"}, LMH, 0, 1, 2),
            new Opt("r2_ssao", "Затенение (SSAO)", IC_LIGHT, 3,
                    new String[]{"st_opt_off", "st_opt_low", "st_opt_medium", "st_opt_high"},
                    new String[]{"Выкл", "Низко", "Средне", "Высоко"}, 0, 0, 3),
            new Opt("r2_sun_shafts", "Солнечные лучи", IC_LIGHT, 3,
                    new String[]{"st_opt_off", "st_opt_low", "st_opt_medium"},
                    new String[]{"Выкл", "Низко", "Средне"}, 0, 0, 2),
            new Opt("r2_volumetric_lights", "Объёмный свет", IC_LIGHT, 2, OFF_ON, null, 0, 0, 1),
            new Opt("r3_volumetric_smoke", "Объёмный дым", IC_FX, 2, OFF_ON, null, 0, 0, 1),
            new Opt("r3_dynamic_wet_surfaces", "Мокрые поверхности", IC_FX, 2, OFF_ON, null, 0, 0, 1),
            new Opt("r3_water_refl", "Отражения в воде", IC_FX, 2,
                    new String[]{"st_opt_off", "st_opt_low", "st_opt_high"},
                    new String[]{"Выкл", "Низко", "Высоко"}, 0, 1, 2),
            new Opt("r2_soft_water", "Мягкая вода", IC_FX, 1, OFF_ON, null, 0, 1, 1),
            new Opt("r2_soft_particles", "Мягкие частицы", IC_FX, 1, OFF_ON, null, 0, 1, 1),
            new Opt("r2_dof_enable", "Размытие вдали", IC_FX, 2, OFF_ON, null, 0, 0, 1),
            new Opt("r2_ls_bloom_fast", "Свечение", IC_IMAGE, 1, new String[]{"on", "off"},
                    new String[]{"Быстрое", "Полное"}, 1, 1, 1),
            new Opt("r2_ls_bloom_kernel_scale", "Сила свечения", IC_IMAGE, 1, new String[]{"0.5", "0.7", "1"},
                    new String[]{"Слабо", "Средне", "Сильно"}, 1, 1, 1),
    };

    // пресеты графики называются как старые пресеты, GameFiles.GFX_NAMES
    private static final String[] PRESET_NOTES = {"Для слабых телефонов", "Плавно и красиво", "Для мощных телефонов"};

    /**
     * The helpers and the sheet all read and write this single "launcher" preference file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** Число для user.ltx: всегда с точкой, без лишних нулей (0.4, 1). */
    static String fmt(float v) {
        // Locale.ROOT keeps the period whatever the device locale is. Example: 0.4f becomes
        // "0.400", then "0.4"; 1f becomes "1.000", then "1.", then "1".
        String s = String.format(Locale.ROOT, "%.3f", v).replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** Пресет графики 0..2 (экономно, баланс, высоко) как ключи user.ltx. */
    static Map<String, String> preset(int level) {
        // Out-of-range levels are clamped: 5 becomes 2 and -1 becomes 0.
        int l = Math.max(0, Math.min(2, level));
        Map<String, String> m = new LinkedHashMap<>();
        for (Opt o : OPTS) m.put(o.key, o.values[o.preset[l]]);
        return m;
    }

    /** Нагрузка на телефон 0..1: доля цены включённого, по всем настройкам. */
    static float load(Map<String, String> values) {
        // Each option adds its cost times its level. The costs total 32, so a map where only
        // r2_ssao is at st_opt_high scores 3/32 ≈ 0.09. Missing keys count as cheapest.
        float sum = 0, all = 0;
        for (Opt o : OPTS) {
            sum += o.cost * o.level(values.get(o.key));
            all += o.cost;
        }
        return sum / all;
    }

    /** Строки user.ltx «ключ значение»; у повторного ключа побеждает последняя строка. */
    static Map<String, String> read(File userLtx) {
        Map<String, String> m = new LinkedHashMap<>();
        String txt = GameFiles.readText(userLtx);
        // A null text yields an empty map rather than an error.
        if (txt == null) return m;
        for (String line : txt.split("\n")) {
            String l = line.trim();
            // trim also removes a trailing \r. Lines without a space after a non-empty key, such
            // as blank lines, are skipped. Example: "r2_ssao   st_opt_low" gives the key r2_ssao
            // and the value st_opt_low.
            int sp = l.indexOf(' ');
            if (sp > 0) m.put(l.substring(0, sp), l.substring(sp + 1).trim());
        }
        return m;
    }

    /** Пишет в user.ltx выбранное в листе с прошлого запуска — один раз. */
    static void applyPending(Context ctx, File userLtx) throws IOException {
        SharedPreferences p = prefs(ctx);
        String pending = p.getString(PENDING, "").trim();
        if (pending.isEmpty()) return;
        List<String[]> kv = new ArrayList<>();
        for (String k : pending.split(" ")) {
            String v = p.getString(CHOSEN + k, null);
            // A pending key with no stored gs_ value is dropped.
            if (v != null) kv.add(new String[]{k, v});
        }
        GameFiles.setUserSettings(userLtx, kv.toArray(new String[0][]));
        // The list is cleared only after setUserSettings returns, so a failed write keeps the
        // queue for the next launch. The gs_ values stay, since current() reads them.
        p.edit().remove(PENDING).apply();
    }

    /** Однократно: старые сборки писали ось Y геймпада перевёрнутой. */
    static void migrateGamepadY(Context ctx, File userLtx) throws IOException {
        once(ctx, userLtx, "gs_fix_gpad_y", "gamepad_invert_y", "on", "off");
    }

    /** Однократно: старый пресет «Высоко» ставил солнечные тени, которые телефоны не тянут. */
    static void migrateSunShadows(Context ctx, File userLtx) throws IOException {
        once(ctx, userLtx, "gs_fix_sun", "r2_sun_quality", "st_opt_high", "st_opt_medium");
    }

    /** Однократно: старый лаунчер писал силу свечения с запятой, движок читал её как 0. */
    static void migrateBloomStrength(Context ctx, File userLtx) throws IOException {
        once(ctx, userLtx, "gs_fix_bloom", "r2_ls_bloom_kernel_scale", "0,7", "0.7");
    }

    private static void once(Context ctx, File userLtx, String flag, String key, String old, String now)
            throws IOException {
        SharedPreferences p = prefs(ctx);
        if (p.getBoolean(flag, false)) return;
        // выбранное игроком в листе не трогаем
        if (old.equals(read(userLtx).get(key)) && !old.equals(p.getString(CHOSEN + key, null)))
            GameFiles.setUserSettings(userLtx, new String[][]{{key, now}});
        // The flag is set even when nothing changed, so the check happens once. If the write
        // throws, the flag stays unset and the check runs again next time.
        p.edit().putBoolean(flag, true).apply();
    }

    // ===== Лист настроек =====

    private static final String[] TABS = {"Качество", "Свет", "Эффекты", "Изображение", "Управление", "Другое"};

    /** Открывает лист настроек поверх лаунчера. */
    static Dialog show(Activity a) {
        // The Sheet constructor builds and shows the dialog itself.
        return new Sheet(a).dialog;
    }

    private static final class Sheet {
        final Activity activity;
        final SharedPreferences prefs;
        final Dialog dialog;
        final LoadMeter meter;
        final LinearLayout page;
        final TabView[] tabs = new TabView[TABS.length];
        /**
         * Preset cards exist only while the quality tab is open. open() nulls them on every tab
         * switch.
         */
        final PresetCard[] cards = new PresetCard[3];
        /**
         * Captured at opening so the dismiss listener can detect a language change.
         */
        final String lang;

        Sheet(Activity activity) {
            this.activity = activity;
            prefs = prefs(activity);
            lang = prefs.getString(GameFiles.PREF_LANG, "rus");
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(0xF20C070E);
            FrameLayout stage = new FrameLayout(activity);
            root.addView(stage, new FrameLayout.LayoutParams(Math.round(dp(activity, 800)), Math.round(dp(activity, 400)),
                    Gravity.CENTER));

            TextView head = CsHome.label(activity, "Настройки", 18, 0xFFF7F2FA, CsHome.COND, 0.16f);
            head.setAllCaps(true);
            head.setShadowLayer(dp(activity, 9), 0, 0, CsHome.ACC_GLOW);
            CsHome.put(stage, head, 24, 18, -1, -1);
            meter = new LoadMeter(activity);
            CsHome.put(stage, meter, 420, 10, -1, -1);
            CsHome.GlowButton done = new CsHome.GlowButton(activity, "Готово");
            done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Dismissing runs the listener set below, which may recreate the activity.
            done.setOnClickListener(v -> dialog.dismiss());
            CsHome.put(stage, done, 670, 10, 114, 38);
            CsHome.put(stage, new CsHome.Sep(activity), 16, 52, 768, 8);

            LinearLayout side = new LinearLayout(activity);
            side.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < TABS.length; i++) {
                int tab = i;
                tabs[i] = new TabView(activity, i, TABS[i]);
                tabs[i].setTag(TABS[i]);
                // The IC_* tab numbers index TABS, since open(tab) highlights tabs[tab].
                tabs[i].setOnClickListener(v -> open(tab));
                side.addView(tabs[i], new LinearLayout.LayoutParams(-1, -2));
            }
            CsHome.put(stage, side, 12, 64, 176, -1);
            page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(page);
            CsHome.put(stage, scroll, 196, 64, 590, 330);

            // The first page is built before the content is set.
            open(IC_QUALITY);
            dialog.setContentView(root);
            Lang.watch(root);
            // язык меняется целиком пересозданием лаунчера, как у переключателя на главном экране
            dialog.setOnDismissListener(d -> {
                // Nothing is recreated when the language is unchanged.
                if (!lang.equals(prefs.getString(GameFiles.PREF_LANG, "rus"))) activity.recreate();
            });
            dialog.show();
        }

        Map<String, String> current() {
            // The base is the preset saved in PREF_GFX. Each option's gs_ value, when present,
            // overrides it.
            Map<String, String> m = preset(prefs.getInt(GameFiles.PREF_GFX, GameFiles.GFX_DEFAULT));
            for (Opt o : OPTS) m.put(o.key, prefs.getString(CHOSEN + o.key, m.get(o.key)));
            return m;
        }

        /** Нагрузка и пресет, с которым совпадает выбранное (или «Свои»). */
        void refresh(boolean animate) {
            Map<String, String> cur = current();
            int match = -1;
            // The loop runs downward so the lowest matching level wins. With no gs_ values and
            // PREF_GFX 1, the current map equals preset(1) and match is 1.
            for (int i = 2; i >= 0; i--) if (preset(i).equals(cur)) match = i;
            meter.set(load(cur), match < 0 ? "Свои" : GameFiles.GFX_NAMES[match], animate);
            // Null checks cover tabs other than quality, where the cards are cleared.
            for (int i = 0; i < 3; i++) if (cards[i] != null) cards[i].setSel(i == match, animate);
        }

        /** Ставит значения в очередь на запись в user.ltx. */
        void queue(Map<String, String> kv, SharedPreferences.Editor ed) {
            // Padding with spaces lets indexOf match whole keys only. Example: pending "r2_ssao"
            // becomes " r2_ssao ", re-adding r2_ssao is found and skipped, and adding texture_lod
            // leaves "r2_ssao texture_lod" after trim.
            StringBuilder pending = new StringBuilder(" " + prefs.getString(PENDING, "") + " ");
            for (Map.Entry<String, String> e : kv.entrySet()) {
                ed.putString(CHOSEN + e.getKey(), e.getValue());
                if (pending.indexOf(" " + e.getKey() + " ") < 0) pending.append(e.getKey()).append(' ');
            }
            // commit saves synchronously. The editor may carry other edits, such as PREF_GFX from
            // a preset card, which are saved in the same write.
            ed.putString(PENDING, pending.toString().trim()).commit();
        }

        void open(int tab) {
            for (int i = 0; i < tabs.length; i++) tabs[i].setSel(i == tab);
            page.removeAllViews();
            // Cleared so refresh does not update cards removed from the page.
            cards[0] = cards[1] = cards[2] = null;
            Map<String, String> cur = current();
            if (tab == IC_QUALITY) {
                LinearLayout rack = new LinearLayout(activity);
                for (int i = 0; i < 3; i++) {
                    int level = i;
                    cards[i] = new PresetCard(activity, GameFiles.GFX_NAMES[i], PRESET_NOTES[i], load(preset(i)));
                    cards[i].setTag(GameFiles.GFX_NAMES[i]);
                    cards[i].setOnClickListener(v -> {
                        // A card queues every option's preset value together with the level, then
                        // rebuilds the tab so every row shows the new values.
                        queue(preset(level), prefs.edit().putInt(GameFiles.PREF_GFX, level));
                        open(IC_QUALITY);
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                    lp.setMargins(i == 0 ? 0 : Math.round(dp(activity, 6)), 0, 0, Math.round(dp(activity, 6)));
                    rack.addView(cards[i], lp);
                }
                page.addView(rack);
            }
            for (Opt o : OPTS) if (o.tab == tab) option(o, cur.get(o.key));
            // The stored frame-limit index is clamped to the FPS_NAMES range and saved at once on
            // each pick.
            if (tab == IC_IMAGE)
                seg("Ограничение кадров", GameFiles.PREF_FPS, GameFiles.FPS_NAMES,
                        Math.max(0, Math.min(GameFiles.FPS_NAMES.length - 1,
                                prefs.getInt(GameFiles.PREF_FPS, GameFiles.FPS_DEFAULT))),
                        i -> prefs.edit().putInt(GameFiles.PREF_FPS, i).apply());
            if (tab == IC_TOUCH) {
                percent("Чувствительность обзора", "look_sens", 10, 300, 100);
                percent("Плавность камеры", GameFiles.PREF_LOOK_SMOOTH, 0, 100, GameFiles.LOOK_SMOOTH_DEFAULT);
                percent("Размер кнопок", "btn_scale", 50, 200, 100);
                percent("Видимость кнопок", "btn_alpha", 10, 100, 55);
                toggle("Окна игры под телефон", "touch_windows_on", false);
                toggle("Колёса на L1/R1 геймпада", "pad_wheels", true);
            }
            if (tab == IC_OTHER) {
                String[] langs = {"rus", "eng"};
                seg("Язык игры", GameFiles.PREF_LANG, new String[]{"Русский", "English"},
                        "eng".equals(prefs.getString(GameFiles.PREF_LANG, "rus")) ? 1 : 0,
                        i -> prefs.edit().putString(GameFiles.PREF_LANG, langs[i]).commit());
                toggle("Табло отряда", "squad_hud", true);
                toggle("Магазин в меню паузы", "pause_shop", true);
                // отчёты хранятся числом: 1 — включены
                toggle("Отчёты о сбоях", "reports", prefs.getInt("reports", 0) == 1,
                        on -> prefs.edit().putInt("reports", on ? 1 : 0).apply(), null);
            }
            // Sets the meter and the card highlight for the new page without animation.
            refresh(false);
        }

        /** Плитка строки: подпись и справа side (если есть); control (если есть) — под ними. */
        void row(String label, View side, View control) {
            LinearLayout tile = new LinearLayout(activity);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setBackground(new TileBg(activity));
            int pad = Math.round(dp(activity, 10));
            // Horizontal padding is 1.5 times pad: 10 dp above and below, 15 dp at the sides.
            tile.setPadding(pad + pad / 2, pad, pad + pad / 2, pad);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(CsHome.label(activity, label, 13, TEXT, COND, 0.04f), new LinearLayout.LayoutParams(0, -2, 1));
            if (side != null) line.addView(side);
            tile.addView(line);
            if (control != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = pad / 2;
                tile.addView(control, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Math.round(dp(activity, 6));
            page.addView(tile, lp);
        }

        /** Настройка движка: цена и переключатель или ряд значений. */
        void option(Opt o, String value) {
            CostView cost = new CostView(activity);
            cost.set(o.cost, o.level(value));
            // Switch options map on to "on". Any other value, including an unknown one, shows as
            // off.
            if (o.names == null) {
                LinearLayout side = new LinearLayout(activity);
                side.setGravity(Gravity.CENTER_VERTICAL);
                side.addView(cost);
                // The cost view is passed as side so it sits just before the switch.
                toggle(o.label, o.key, "on".equals(value), on -> choose(o, on ? "on" : "off", cost), side);
                return;
            }
            SegView seg = new SegView(activity);
            seg.setNames(o.names);
            // indexOf gives -1 when the stored value is not among values.
            seg.setSelected(java.util.Arrays.asList(o.values).indexOf(value), false);
            seg.setListener(i -> choose(o, o.values[i], cost));
            seg.setTag(o.key);
            row(o.label, cost, seg);
        }

        /**
         * Queues only this key. PREF_GFX is left as is, since current() lets gs_ values override
         * it, and refresh then reports a matching preset or "Свои".
         */
        void choose(Opt o, String value, CostView cost) {
            Map<String, String> kv = new LinkedHashMap<>();
            kv.put(o.key, value);
            queue(kv, prefs.edit());
            cost.set(o.cost, o.level(value));
            refresh(true);
        }

        void seg(String label, String key, String[] names, int sel, OnPick pick) {
            SegView seg = new SegView(activity);
            seg.setNames(names);
            seg.setSelected(sel, false);
            seg.setListener(pick);
            seg.setTag(key);
            row(label, null, seg);
        }

        /** Целые проценты от min до max, шаг 5; сохраняется, когда палец отпущен. */
        void percent(String label, String key, int min, int max, int def) {
            TextView shown = CsHome.label(activity, "", 13, ACCENT_HI, COND, 0.04f);
            SliderView s = new SliderView(activity);
            // The stored value is clamped into min..max before it is shown.
            int v = Math.max(min, Math.min(max, prefs.getInt(key, def)));
            // Example: look_sens at 100 within 10..300 puts the slider at 90/290 ≈ 0.31.
            s.setValue((v - min) / (float) (max - min));
            shown.setText(v + "%");
            s.setListener((f, done) -> {
                // Snaps in steps of 5 counted from min. Example: f 0.31 times 290 is about 89.9,
                // /5 rounds to 18, giving 10 + 90 = 100. f = 1 gives max exactly.
                int pct = min + Math.round(f * (max - min) / 5f) * 5;
                shown.setText(pct + "%");
                // While dragging only the label changes. The value is written once the finger is
                // released.
                if (done) prefs.edit().putInt(key, pct).apply();
            });
            s.setTag(key);
            row(label, shown, s);
        }

        void toggle(String label, String key, boolean def) {
            toggle(label, key, prefs.getBoolean(key, def), on -> prefs.edit().putBoolean(key, on).apply(), null);
        }

        /** Строка с переключателем; side — что стоит перед ним справа (или null). */
        void toggle(String label, String key, boolean on, OnToggle l, LinearLayout side) {
            // Without a given side, a fresh row holds just the switch.
            if (side == null) {
                side = new LinearLayout(activity);
                side.setGravity(Gravity.CENTER_VERTICAL);
            }
            SwitchView sw = new SwitchView(activity);
            sw.setOn(on, false);
            sw.setListener(l);
            sw.setTag(key);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // 10 dp of space separates the switch from whatever side already holds.
            lp.leftMargin = Math.round(dp(activity, 10));
            side.addView(sw, lp);
            row(label, side, null);
        }
    }
}
