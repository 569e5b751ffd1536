/*
 * Lays touch buttons over the game and turns fingers into game input. Each pointer is tracked in
 * touches from press through drag to lift: press hit-tests the topmost visible button, the stick
 * becomes a bitmask of held WASD keys, a touch on free area becomes look movement, and other
 * buttons go through act to SDL keys, mouse buttons or engine calls. A 250 ms poll on the main
 * handler copies game state into fields that drive highlighting, item badges, clicks and the
 * gyroscope look. In edit mode touches go to editTouch instead, and layout() and apply() convert
 * between the ctls list and the stored string. The gamepad wheel is driven by padWheelOpen, then
 * padWheelStick, then padWheelRelease.
 */
package ru.lornetec.anomaly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Экранное управление поверх игры: джойстик движения, область обзора (всё, что не занято
 * кнопками) и кнопки действий. Кнопка шлёт движку клавишу, к которой её действие привязано в
 * user.ltx (KeyBinds); взгляд уходит движку относительным движением мыши.
 *
 * Раскладка правится на месте (startEdit, в игре — долгое нажатие «МЕНЮ») и хранится в
 * настройках "launcher" отдельно для каждой схемы: ctl_scheme (0 — классическая, картинки btn_*;
 * 1 — тактическая, tac_*) и ctl_layout0/ctl_layout1 — строка «id,x,y,размер,флаги;…», где x и y
 * — центр кнопки в долях ширины и высоты, флаги: h — скрыта, c — копия, l — фиксация,
 * f — плавающий джойстик.
 *
 * С inGame == false (редактор вне игры) ни движок, ни SDL не вызываются.
 */
final class TouchControls extends FrameLayout {

    /**
     * Any stored value other than 1 is read as scheme 0 by the constructor; the value indexes ART
     * and names the layout key.
     */
    static final String PREF_SCHEME = "ctl_scheme";
    /**
     * Only a prefix: the scheme number is appended, giving ctl_layout0 or ctl_layout1, so each
     * scheme keeps its own layout.
     */
    static final String PREF_LAYOUT = "ctl_layout";
    /**
     * Indexed by scheme; the drawable name is prefix plus Def id, for example tac_fire. When no
     * such drawable exists the button is drawn with its label only.
     */
    private static final String[] ART = { "btn_", "tac_" };
    private static final String[] SCHEMES = { "Классическая", "Тактическая" };
    private static final int THEME = android.R.style.Theme_DeviceDefault_Dialog_Alert;
    /**
     * Gold used for the ring of lit buttons, item count badges and the selected outline in the
     * editor.
     */
    private static final int LIT = 0xFFE0B030;

    /** Кнопка: id (он же имя картинки после btn_/tac_), надпись, клавиша (0 — своё действие), размер в dp. */
    private static final class Def {
        final String id, word;
        final int key, size;

        Def(String id, String word, int key, int size) {
            this.id = id; this.word = word; this.key = key; this.size = size;
        }
    }

    // Клавиши — коды Android, которые KeyBinds переводит в привязки игры.
    private static final Def[] DEFS = {
            new Def("stick", "ДЖОЙСТИК", 0, 150),
            new Def("fire", "ОГОНЬ", 0, 84), new Def("aim", "ПРИЦЕЛ", 0, 68),
            new Def("jump", "ПРЫЖОК", KeyEvent.KEYCODE_SPACE, 60), new Def("crouch", "ПРИСЕСТЬ", KeyEvent.KEYCODE_CTRL_LEFT, 60),
            new Def("sprint", "БЕГ", 0, 56), new Def("walk", "ШАГ", KeyEvent.KEYCODE_SHIFT_LEFT, 52),
            new Def("lean_l", "ВЛЕВО", KeyEvent.KEYCODE_Q, 52), new Def("lean_r", "ВПРАВО", KeyEvent.KEYCODE_E, 52),
            new Def("reload", "ПЕРЕЗАРЯДКА", KeyEvent.KEYCODE_R, 56), new Def("use", "ВЗЯТЬ", KeyEvent.KEYCODE_F, 56),
            new Def("weapons", "ОРУЖИЕ", KeyEvent.KEYCODE_Y, 52), new Def("wpn_func", "ПОДСТВОЛ", KeyEvent.KEYCODE_V, 52),
            new Def("firemode", "РЕЖИМ", KeyEvent.KEYCODE_0, 48), new Def("safemode", "ОПУСТИТЬ", KeyEvent.KEYCODE_B, 48),
            new Def("knife", "НОЖ", KeyEvent.KEYCODE_1, 48), new Def("pistol", "ПИСТОЛЕТ", KeyEvent.KEYCODE_2, 48),
            new Def("rifle", "ВИНТОВКА", KeyEvent.KEYCODE_3, 48), new Def("grenade", "ГРАНАТА", KeyEvent.KEYCODE_4, 52),
            new Def("binoc", "БИНОКЛЬ", KeyEvent.KEYCODE_5, 48), new Def("bolt", "БОЛТ", KeyEvent.KEYCODE_6, 48),
            new Def("drop", "ВЫБРОСИТЬ", KeyEvent.KEYCODE_G, 48), new Def("inventory", "РЮКЗАК", KeyEvent.KEYCODE_I, 48),
            new Def("pda", "КПК", KeyEvent.KEYCODE_P, 48), new Def("map", "КАРТА", KeyEvent.KEYCODE_M, 48),
            new Def("torch", "ФОНАРЬ", KeyEvent.KEYCODE_L, 48), new Def("nv", "ПНВ", KeyEvent.KEYCODE_N, 48),
            new Def("detector", "ДЕТЕКТОР", KeyEvent.KEYCODE_O, 48),
            new Def("qsave", "СОХРАНИТЬ", KeyEvent.KEYCODE_F5, 48), new Def("qload", "ЗАГРУЗИТЬ", KeyEvent.KEYCODE_F9, 48),
            new Def("qslot1", "СЛОТ 1", KeyEvent.KEYCODE_F1, 48), new Def("qslot2", "СЛОТ 2", KeyEvent.KEYCODE_F2, 48),
            new Def("qslot3", "СЛОТ 3", KeyEvent.KEYCODE_F3, 48), new Def("qslot4", "СЛОТ 4", KeyEvent.KEYCODE_F4, 48),
            new Def("medkit", "АПТЕЧКА", 0, 52), new Def("bandage", "БИНТ", 0, 52),
            new Def("view", "ВИД", 0, 48), new Def("gyro", "ГИРО", 0, 48),
            new Def("assist", "ПОМОЩЬ", 0, 48), new Def("menu", "МЕНЮ", KeyEvent.KEYCODE_ESCAPE, 44),
    };

    /** Раскладки по умолчанию: то, под что нарисованы оба набора картинок. */
    private static final String[] DEFAULTS = {
            "stick,.16,.7,1;fire,.87,.64,1;aim,.74,.82,1;jump,.94,.4,1;crouch,.95,.87,1;"
                    + "reload,.79,.42,1;use,.64,.62,1;sprint,.31,.5,1;medkit,.38,.88,1;"
                    + "bandage,.46,.88,1;grenade,.54,.88,1;weapons,.62,.88,1;menu,.05,.1,1;"
                    + "torch,.13,.1,1;map,.21,.1,1;inventory,.8,.1,1;pda,.88,.1,1",
            "stick,.17,.66,1.1;fire,.9,.56,1.1;fire,.08,.32,.8,c;aim,.78,.74,1;jump,.92,.86,1;"
                    + "crouch,.66,.9,1;reload,.76,.48,1;use,.65,.62,1;sprint,.3,.42,1;"
                    + "lean_l,.62,.3,.9;lean_r,.7,.3,.9;weapons,.9,.3,1;qslot1,.36,.92,.85;"
                    + "qslot2,.43,.92,.85;qslot3,.5,.92,.85;qslot4,.57,.92,.85;menu,.05,.1,1;"
                    + "torch,.13,.1,1;nv,.21,.1,1;map,.79,.1,1;pda,.87,.1,1;inventory,.95,.1,1",
    };

    /** Секции предметов кнопок аптечки и бинта, в порядке, в каком движку отдаются списки. */
    private static final String[][] ITEMS = {
            { "medkit", "medkit", "medkit_army", "medkit_scientic" },
            { "bandage", "bandage" },
    };

    /** Колесо геймпада: R1 — оружие по слотам, L1 — быстрые слоты (подписи — из движка). */
    private static final String[] WHEEL_R = { "knife", "pistol", "rifle", "grenade", "binoc", "bolt" };
    private static final String[] WHEEL_L = { "qslot1", "qslot2", "qslot3", "qslot4" };

    /** Кнопка на экране. */
    static final class Ctl {
        final Def def;
        /**
         * Centre in fractions of the view size and a size multiplier; editTouch keeps the centre
         * inside 0..1 and the scale inside 0.5..2.5.
         */
        float x = .5f, y = .5f, scale = 1f;
        /**
         * Mirror the h, c, l and f flags of the layout string.
         */
        boolean hidden, copy, latch, floating;
        /**
         * down holds while a finger is on the button; latched is the on state of a latch button,
         * whose key stays pressed until the next tap or releaseAll.
         */
        boolean down, latched;
        // плавающий джойстик встаёт под палец, здесь его центр на время касания
        float ox = -1, oy;

        Ctl(Def def) { this.def = def; }
    }

    /** Касание: кнопка под ним (null — обзор) и последняя точка. */
    private static final class Touch {
        /**
         * null marks a touch that started on free area and drives look.
         */
        Ctl ctl;
        /**
         * x and y are the last point, used for drag deltas; sx, sy and at are the start point and
         * uptime, used by lift to tell a tap from a drag.
         */
        float x, y, sx, sy;
        long at;
    }

    /**
     * False in the out-of-game editor: act, key, mouse and look return early, and the poll and
     * gyroscope are never started.
     */
    private final boolean inGame;
    /**
     * lookSens scales mouse look, btnScale multiplies every radius, btnAlpha is the resting
     * opacity, density converts dp to pixels.
     */
    private final float lookSens, btnScale, btnAlpha, density;
    private final SharedPreferences prefs;
    private final int scheme;
    /**
     * Originals come first in DEFS order, copies are appended; drawing follows this order and hit
     * walks it backwards, so the last drawn button wins a touch.
     */
    private final List<Ctl> ctls = new ArrayList<>();
    /**
     * Keyed by pointer id, so several fingers can hold different buttons at once.
     */
    private final SparseArray<Touch> touches = new SparseArray<>();
    /**
     * Caches drawables by name, including null for names with no resource.
     */
    private final Map<String, Drawable> art = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable onEditEnd, onSchemeChange;
    private boolean editing;
    /**
     * Layout string captured by startEdit and reapplied when editing ends without saving.
     */
    private String before;
    private ControlsEditBar bar;
    private Ctl sel;
    /**
     * pinch0 is the finger spread when a pinch starts, 0 when none is active; scale0 is the button
     * scale at that moment; lastX and lastY are the previous one-finger point.
     */
    private float pinch0, scale0, lastX, lastY;
    private AlertDialog sheet;
    /**
     * True while the menu button is down and its long-press timer has not fired; a release with it
     * still set counts as a short press.
     */
    private boolean menuHeld;
    /**
     * Movement keys the stick holds now: 1 W, 2 S, 4 A, 8 D. move compares new bits against it so
     * only changes are sent.
     */
    private int stickKeys;

    // состояние игры, опрашивается в игре
    private boolean sprinting, zoomed, gl, cursor;
    private int view;
    /**
     * Lines up with ITEMS sections in order: medkit takes indexes 0..2 and bandage 3. null until
     * the first poll or when the engine call fails.
     */
    private int[] counts;
    /**
     * One entry per quick slot as name|count; starts empty so count and drawWheel work before the
     * first poll.
     */
    private String[] slots = new String[0];

    // прицел и гироскоп (AimSettings)
    private boolean gyroOn, assistOn, fireLook;
    private int gyroMode;
    private float gyroSens;
    private boolean gyroInvY;
    /**
     * Timestamp of the previous gyroscope event in ns; 0 makes the next event only record its
     * time, so no delta spans a pause.
     */
    private long gyroAt;

    // колесо геймпада
    private String[] wheel;
    /**
     * wheel is WHEEL_R or WHEEL_L while the gamepad wheel is open, null otherwise; wheelSel is the
     * highlighted sector or -1.
     */
    private int wheelSel = -1;

    /**
     * One Ctl per Def must exist before apply, which only positions originals and adds copies.
     * loadAim runs before the view is attached, so it reads settings but registers no sensor yet.
     */
    TouchControls(Context ctx, float lookSens, float btnScale, float btnAlpha, boolean inGame) {
        super(ctx);
        this.lookSens = lookSens;
        this.btnScale = btnScale;
        this.btnAlpha = btnAlpha;
        this.inGame = inGame;
        density = getResources().getDisplayMetrics().density;
        prefs = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        scheme = prefs.getInt(PREF_SCHEME, 0) == 1 ? 1 : 0;
        // FrameLayout skips onDraw by default; the buttons are painted in onDraw.
        setWillNotDraw(false);
        for (Def d : DEFS) ctls.add(new Ctl(d));
        // Falls back to the built-in layout for this scheme when nothing was saved.
        apply(prefs.getString(PREF_LAYOUT + scheme, DEFAULTS[scheme]));
        // Привязки клавиш — в appdata/user.ltx рядом с fsgame.ltx, путь к которому игра получает.
        String fs = ctx instanceof Activity ? ((Activity) ctx).getIntent().getStringExtra("fsltx") : null;
        // A path dir/fsgame.ltx gives dir/appdata/user.ltx. Without the extra, or outside the
        // game, KeyBinds is not initialised here.
        if (inGame && fs != null) KeyBinds.init(new File(new File(fs).getParentFile(), "appdata/user.ltx"));
        loadAim();
    }

    void setOnEditEnd(Runnable r) { onEditEnd = r; }

    void setOnSchemeChange(Runnable r) { onSchemeChange = r; }

    // ── раскладка ─────────────────────────────────────────────────────────

    Ctl find(String id) {
        // Skips copies and returns the original; every Def has one original, so lookups of stick
        // and menu find a Ctl.
        for (Ctl c : ctls) if (!c.copy && c.def.id.equals(id)) return c;
        return null;
    }

    /** Разбирает строку раскладки; кнопки, которых в ней нет, скрыты. */
    private void apply(String layout) {
        // Drops every copy and hides every original, so a button the string does not mention stays
        // hidden.
        List<Ctl> keep = new ArrayList<>();
        for (Ctl c : ctls) if (!c.copy) { c.hidden = true; keep.add(c); }
        ctls.clear();
        ctls.addAll(keep);
        for (String item : layout.split(";")) {
            String[] f = item.split(",");
            // Entries with fewer than four fields or an unknown id are skipped. layout() ends each
            // entry with a comma, which split drops, so an entry without flags has exactly four
            // fields.
            if (f.length < 4) continue;
            Ctl c = find(f[0]);
            if (c == null) continue;
            String flags = f.length > 4 ? f[4] : "";
            // A c entry adds a new Ctl with the same Def instead of moving the original:
            // fire,.08,.32,.8,c adds a second fire button.
            if (flags.contains("c")) {
                c = new Ctl(c.def);
                c.copy = true;
                ctls.add(c);
            }
            try {
                c.x = Float.parseFloat(f[1]);
                c.y = Float.parseFloat(f[2]);
                c.scale = Float.parseFloat(f[3]);
            } catch (NumberFormatException e) {
                continue;
            }
            // Flags are set, not merged: an entry for an original without h makes it visible.
            c.hidden = flags.contains("h");
            c.latch = flags.contains("l");
            c.floating = flags.contains("f");
        }
        // The stick and menu are made visible whatever flags they carried; hideSelected and
        // chooseButtons also leave them shown.
        find("stick").hidden = false;
        find("menu").hidden = false;
        invalidate();
    }

    /**
     * Writes every Ctl, hidden ones included, so a pass through apply keeps their places. A hidden
     * latched jump at its default place becomes jump,0.9400,0.4000,1.000,hl. Locale.ROOT keeps the
     * dot that Float.parseFloat expects.
     */
    private String layout() {
        StringBuilder b = new StringBuilder();
        for (Ctl c : ctls) {
            if (b.length() > 0) b.append(';');
            b.append(String.format(Locale.ROOT, "%s,%.4f,%.4f,%.3f,", c.def.id, c.x, c.y, c.scale));
            if (c.hidden) b.append('h');
            if (c.copy) b.append('c');
            if (c.latch) b.append('l');
            if (c.floating) b.append('f');
        }
        return b.toString();
    }

    /**
     * Def size is a diameter in dp. Fire is 84 dp; at density 2.75, btnScale 1 and scale 1 the
     * radius is 42 × 2.75 = 115.5 px.
     */
    private float radius(Ctl c) {
        return c.def.size / 2f * density * btnScale * c.scale;
    }

    /**
     * ox is non-negative only while a floating stick sits under a finger; press sets it and lift
     * resets it to -1.
     */
    private float cx(Ctl c) { return c.ox >= 0 ? c.ox : c.x * getWidth(); }

    private float cy(Ctl c) { return c.ox >= 0 ? c.oy : c.y * getHeight(); }

    /** Верхняя видимая кнопка под точкой. */
    private Ctl hit(float x, float y) {
        // Walks from the end because later Ctls are drawn on top; the hit area is a circle of the
        // button radius.
        for (int i = ctls.size() - 1; i >= 0; i--) {
            Ctl c = ctls.get(i);
            float r = radius(c);
            if (!c.hidden && Math.hypot(x - cx(c), y - cy(c)) <= r) return c;
        }
        return null;
    }

    // ── правка раскладки ──────────────────────────────────────────────────

    boolean isEditing() { return editing; }

    /**
     * Releases every touch and held key first, since touches stop reaching press and lift while
     * editing, and saves the current layout for a cancel.
     */
    void startEdit() {
        if (editing) return;
        releaseAll();
        before = layout();
        editing = true;
        sel = null;
        bar = new ControlsEditBar(getContext(), this);
        // Fills the whole view; ControlsEditBar receives this view as its target.
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        invalidate();
    }

    /** save — сохранить раскладку в настройки, иначе вернуть ту, что была до правки. */
    void endEdit(boolean save) {
        if (!editing) return;
        // commit writes synchronously, so the stored layout is in place before onEditEnd runs.
        if (save) prefs.edit().putString(PREF_LAYOUT + scheme, layout()).commit();
        else apply(before);
        stopEditing();
        if (onEditEnd != null) onEditEnd.run();
    }

    /**
     * Leaves edit mode without saving or restoring; endEdit and chooseScheme decide what becomes
     * of the layout.
     */
    private void stopEditing() {
        editing = false;
        sel = null;
        if (sheet != null) sheet.dismiss();
        removeView(bar);
        bar = null;
        invalidate();
    }

    /**
     * Called after each change to the selection or a button: refreshes the bar and redraws.
     */
    private void selected() {
        if (bar != null) bar.update();
        invalidate();
    }

    void resetLayout() {
        // Nothing is stored until endEdit(true); cancelling restores the layout from before
        // editing.
        apply(DEFAULTS[scheme]);
        sel = null;
        selected();
    }

    void resizeSelected(float factor) {
        if (sel == null) return;
        // Same range as a pinch: scale 2.4 times 1.1 gives 2.5, not 2.64.
        sel.scale = Math.max(0.5f, Math.min(2.5f, sel.scale * factor));
        selected();
    }

    /** Копия удаляется, кнопка прячется. */
    void hideSelected() {
        if (!canHideSelected()) return;
        // Copies leave the list; originals are only hidden, since apply needs the original of
        // every Def.
        if (sel.copy) ctls.remove(sel);
        else sel.hidden = true;
        sel = null;
        selected();
    }

    void copySelected() {
        if (!canCopySelected()) return;
        // The copy takes scale and latch but not floating, and sits 0.06 of the width to the
        // right, capped at 0.95: x .87 gives .93. It becomes the selection.
        Ctl c = new Ctl(sel.def);
        c.copy = true;
        c.scale = sel.scale;
        c.latch = sel.latch;
        c.x = Math.min(0.95f, sel.x + 0.06f);
        c.y = sel.y;
        ctls.add(c);
        sel = c;
        selected();
    }

    /** Джойстик: плавающий или нет; кнопка с клавишей: фиксация нажатия. */
    void tuneSelected() {
        // The checkbox changes the Ctl at once; only endEdit(true) stores it and a cancel undoes
        // it.
        if (!canTuneSelected()) return;
        Ctl c = sel;
        boolean stick = c.def.id.equals("stick");
        String text = stick ? "Плавающий джойстик: встаёт под палец"
                : "Фиксация: первое нажатие включает, второе — выключает";
        new Lang.Builder(getContext(), THEME).setTitle(c.def.word)
                .setMultiChoiceItems(new String[]{ Lang.t(text) }, new boolean[]{ stick ? c.floating : c.latch },
                        (d, w, on) -> { if (stick) c.floating = on; else c.latch = on; })
                .setPositiveButton("Готово", null).show();
    }

    void chooseButtons() {
        List<Ctl> list = new ArrayList<>();
        // Lists originals only, without stick and menu, so copies keep their state.
        for (Ctl c : ctls) if (!c.copy && !c.def.id.equals("stick") && !c.def.id.equals("menu")) list.add(c);
        String[] words = new String[list.size()];
        boolean[] on = new boolean[list.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = Lang.t(list.get(i).def.word);
            on[i] = !list.get(i).hidden;
        }
        // Ticks change on, but the buttons change only when the positive button runs, so Cancel
        // leaves the layout untouched.
        sheet = new Lang.Builder(getContext(), THEME).setTitle("Кнопки на экране")
                .setMultiChoiceItems(words, on, (d, w, b) -> on[w] = b)
                .setPositiveButton("Готово", (d, w) -> {
                    for (int i = 0; i < on.length; i++) list.get(i).hidden = !on[i];
                    // A selection that was just hidden is dropped so it can't be dragged while
                    // invisible.
                    if (sel != null && sel.hidden) sel = null;
                    selected();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** open — открыть выбор кнопок, иначе закрыть его. */
    void openSheet(boolean open) {
        if (open) chooseButtons();
        else if (sheet != null) sheet.dismiss();
    }

    void showAimSettings() {
        // loadAim is passed as the callback so the new aim settings are read back.
        AimSettings.show(getContext(), this::loadAim);
    }

    /** Выбранная схема пишется в настройки, хозяин пересобирает управление. */
    void chooseScheme() {
        String[] names = new String[SCHEMES.length];
        for (int i = 0; i < names.length; i++) names[i] = Lang.t(SCHEMES[i]);
        new Lang.Builder(getContext(), THEME).setTitle("Схема кнопок")
                .setSingleChoiceItems(names, scheme, (d, w) -> {
                    d.dismiss();
                    // Picking the current scheme only closes the dialog.
                    if (w == scheme) return;
                    // The layout under edit is not saved here: editing stops and the host rebuilds
                    // the controls from preferences.
                    prefs.edit().putInt(PREF_SCHEME, w).commit();
                    stopEditing();
                    if (onSchemeChange != null) onSchemeChange.run();
                }).show();
    }

    String selectedInfo() {
        if (sel == null) return null;
        // A copy of fire at scale 1.1 reads ОГОНЬ (копия) · 110%.
        return sel.def.word + (sel.copy ? " (копия)" : "") + " · " + Math.round(sel.scale * 100) + "%";
    }

    boolean canHideSelected() {
        return sel != null && !sel.def.id.equals("stick") && !sel.def.id.equals("menu");
    }

    boolean canTuneSelected() {
        // && binds tighter than ||: true for the stick, or for a keyed button other than menu;
        // actions with key 0, such as fire or sprint, have no latch.
        return sel != null && (sel.def.id.equals("stick") || sel.def.key != 0 && !sel.def.id.equals("menu"));
    }

    boolean canCopySelected() {
        // Shares the hide rule, so the editor offers no copy of the stick or menu.
        return canHideSelected();
    }

    boolean selectedIsCopy() {
        return sel != null && sel.copy;
    }

    /** Один палец тащит выбранную кнопку, два — меняют её размер. */
    private void editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            // A new gesture selects the topmost button under the first finger; empty space clears
            // the selection.
            case MotionEvent.ACTION_DOWN:
                sel = hit(e.getX(), e.getY());
                selected();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only with exactly two fingers and a selection; the early return
                // keeps lastX and lastY on the first finger.
                if (sel != null && e.getPointerCount() == 2) {
                    pinch0 = spread(e);
                    scale0 = sel.scale;
                }
                return;
            case MotionEvent.ACTION_MOVE:
                if (sel == null) break;
                if (e.getPointerCount() >= 2 && pinch0 > 0) {
                    // Scale follows the spread ratio: spread growing from 200 to 300 px at start
                    // scale 1 gives 1.5, clamped to 0.5..2.5.
                    sel.scale = Math.max(0.5f, Math.min(2.5f, scale0 * spread(e) / pinch0));
                } else if (e.getPointerCount() == 1) {
                    // The move since the last event becomes a fraction of the view: 100 px on a
                    // 2000 px wide view adds 0.05 to x.
                    sel.x = Math.max(0f, Math.min(1f, sel.x + (e.getX() - lastX) / getWidth()));
                    sel.y = Math.max(0f, Math.min(1f, sel.y + (e.getY() - lastY) / getHeight()));
                }
                selected();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // дальше тащит оставшийся палец
                pinch0 = 0;
                // With two fingers down, the index not lifting is the remaining finger; rebasing
                // on it keeps the button from jumping when one-finger dragging resumes.
                int rest = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(rest);
                lastY = e.getY(rest);
                return;
        }
        // Records the first finger's point for the next move delta.
        lastX = e.getX();
        lastY = e.getY();
    }

    private static float spread(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    // ── касания в игре ────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The action index matters for secondary pointers; for ACTION_DOWN and ACTION_UP it is 0.
        int act = e.getActionMasked(), i = e.getActionIndex();
        if (editing) {
            editTouch(e);
            return true;
        }
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                press(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries every pointer, so each finger is updated.
                for (int p = 0; p < e.getPointerCount(); p++) drag(e.getPointerId(p), e.getX(p), e.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                lift(e.getPointerId(i));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases every finger and key so none stays held in the
                // game.
                releaseAll();
                break;
        }
        // Redraws after each event to show pressed states and the stick knob.
        invalidate();
        return true;
    }

    private void press(int id, float x, float y) {
        Touch t = new Touch();
        t.x = t.sx = x;
        t.y = t.sy = y;
        t.at = SystemClock.uptimeMillis();
        Ctl c = hit(x, y);
        Ctl stick = find("stick");
        // Only empty space in the left 40% of the width places a floating stick: on a 2000 px view
        // a touch at x 700 starts the stick there, one at x 900 becomes look.
        if (c == null && stick.floating && x < getWidth() * 0.4f) {
            stick.ox = x;
            stick.oy = y;
            c = stick;
        }
        t.ctl = c;
        touches.put(id, t);
        if (c == null) return;
        c.down = true;
        // From the centre of a freshly placed floating stick no key is held until the finger
        // moves.
        if (c == stick) steer(c, x, y);
        else act(c, true);
    }

    private void drag(int id, float x, float y) {
        Touch t = touches.get(id);
        if (t == null) return;
        float dx = x - t.x, dy = y - t.y;
        t.x = x;
        t.y = y;
        // Look runs for a free-area touch, or for a touch on fire while fireLook is on, and fire
        // keeps firing meanwhile. Other buttons ignore drags, so a finger sliding off a button
        // keeps holding it.
        if (t.ctl == null || t.ctl.def.id.equals("fire") && fireLook) look(dx, dy);
        else if (t.ctl.def.id.equals("stick")) steer(t.ctl, x, y);
    }

    private void lift(int id) {
        Touch t = touches.get(id);
        if (t == null) return;
        touches.remove(id);
        Ctl c = t.ctl;
        if (c == null) {
            // касание обзора без сдвига при курсоре игры — щелчок мыши
            if (cursor && Math.hypot(t.x - t.sx, t.y - t.sy) < 12 * density
                    && SystemClock.uptimeMillis() - t.at < 300) {
                // A tap is under 12 dp of travel, 36 px at density 3, within 300 ms, and counts
                // only while the game cursor is shown.
                mouse(MotionEvent.BUTTON_PRIMARY, true);
                mouse(MotionEvent.BUTTON_PRIMARY, false);
            }
            return;
        }
        c.down = false;
        if (c.def.id.equals("stick")) {
            // Resetting ox returns a floating stick to its stored place; move(0) releases every
            // held direction.
            c.ox = -1;
            move(0);
        } else act(c, false);
    }

    /** Отпускает все пальцы и клавиши. */
    void releaseAll() {
        // Cancels a pending long press so the editor does not open after release.
        handler.removeCallbacks(menuLong);
        menuHeld = false;
        while (touches.size() > 0) lift(touches.keyAt(0));
        // lift has released non-latch buttons; latched keys are released here since a lift never
        // releases them.
        for (Ctl c : ctls)
            if (c.latched) {
                c.latched = false;
                key(c.def.key, false);
            }
        invalidate();
    }

    /** Джойстик держит клавиши вперёд/назад/влево/вправо по отклонению пальца. */
    private void steer(Ctl c, float x, float y) {
        // Offsets are in radius units with a 0.35 dead zone per axis, and diagonals hold two keys.
        // Radius 150 px, finger 60 px left and 80 px up: sx -0.4 sets A (4), sy -0.53 sets W (1),
        // keys 5.
        float r = radius(c);
        float sx = (x - cx(c)) / r, sy = (y - cy(c)) / r;
        int keys = 0;
        if (sy < -0.35f) keys |= 1;
        if (sy > 0.35f) keys |= 2;
        if (sx < -0.35f) keys |= 4;
        if (sx > 0.35f) keys |= 8;
        move(keys);
    }

    private static final int[] MOVE_KEYS = {  // forward back lstrafe rstrafe
            KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D };

    /**
     * Sends only changes: going from W (1) to W plus D (9) sends D down alone while W stays held.
     */
    private void move(int keys) {
        for (int b = 0; b < 4; b++) {
            int bit = 1 << b;
            if ((keys & bit) != (stickKeys & bit)) key(MOVE_KEYS[b], (keys & bit) != 0);
        }
        stickKeys = keys;
    }

    private void act(Ctl c, boolean down) {
        // Without the game nothing is sent, and fire, aim and menu get their own handling below.
        if (!inGame) return;
        switch (c.def.id) {
            case "fire": mouse(MotionEvent.BUTTON_PRIMARY, down); return;
            case "aim": mouse(MotionEvent.BUTTON_SECONDARY, down); return;
            case "menu":
                // Долгое нажатие открывает правку раскладки, короткое — Escape игре.
                if (down) {
                    menuHeld = true;
                    handler.postDelayed(menuLong, 600);
                } else if (menuHeld) {
                    handler.removeCallbacks(menuLong);
                    menuHeld = false;
                    key(c.def.key, true);
                    key(c.def.key, false);
                }
                return;
        }
        // On release only non-latch key buttons send key up; latch buttons and engine actions
        // ignore releases.
        if (!down) {
            if (c.def.key != 0 && !c.latch) key(c.def.key, false);
            return;
        }
        switch (c.def.id) {
            // The local toggle flips at once; poll overwrites it with the engine state within 250
            // ms.
            case "sprint": setSprint(!sprinting); sprinting = !sprinting; return;
            case "medkit": case "bandage": use(c.def.id); return;
            case "view": setView(view == 0 ? 1 : 0); return;
            case "gyro":
                // Toggles the stored flag, then loadAim re-registers or drops the sensor and
                // resends assist strength.
                AimSettings.prefs(getContext()).edit().putBoolean("gyro_on", !gyroOn).commit();
                loadAim();
                return;
            case "assist":
                AimSettings.prefs(getContext()).edit().putBoolean("assist_on", !assistOn).commit();
                loadAim();
                return;
        }
        // The assignment flips latched and passes the new value as the key state: the first tap
        // presses, the second releases.
        if (c.latch) key(c.def.key, c.latched = !c.latched);
        else key(c.def.key, true);
    }

    /**
     * Runs on the main looper; clearing menuHeld makes the later release send no Escape.
     */
    private final Runnable menuLong = () -> {
        menuHeld = false;
        startEdit();
    };

    /** Предмет кнопки: первая секция её списка, которая есть у игрока. */
    private void use(String id) {
        // k is the offset of the current list in counts; each list takes length minus 1 slots.
        // With counts [0,2,1,5] medkit uses medkit_army. With no counts or all zeros the first
        // section is used anyway.
        int k = 0;
        for (String[] list : ITEMS) {
            if (list[0].equals(id)) {
                for (int s = 1; s < list.length; s++)
                    if (counts != null && k + s - 1 < counts.length && counts[k + s - 1] > 0) {
                        useItem(list[s]);
                        return;
                    }
                useItem(list[1]);
                return;
            }
            k += list.length - 1;
        }
    }

    /**
     * -1 means draw no badge. For qslot3, charAt(5) is 3, n is 2, and a line Name|4 gives 4; an
     * empty or absent line gives -1. Item buttons sum their sections' counts.
     */
    private int count(String id) {
        if (id.startsWith("qslot")) {
            int n = id.charAt(5) - '1';
            String[] f = n < slots.length ? slots[n].split("\\|") : new String[0];
            try { return f.length > 1 ? Integer.parseInt(f[1].trim()) : -1; } catch (NumberFormatException e) { return -1; }
        }
        int k = 0;
        for (String[] list : ITEMS) {
            if (list[0].equals(id)) {
                if (counts == null) return -1;
                int sum = 0;
                for (int s = 1; s < list.length && k + s - 1 < counts.length; s++) sum += counts[k + s - 1];
                return sum;
            }
            k += list.length - 1;
        }
        return -1;
    }

    // ── SDL ───────────────────────────────────────────────────────────────

    private void key(int code, boolean down) {
        // Code 0 marks an action with no key and is dropped; KeyBinds turns the Android code into
        // the key bound in user.ltx.
        if (!inGame || code == 0) return;
        if (down) SDLActivity.onNativeKeyDown(KeyBinds.down(code));
        else SDLActivity.onNativeKeyUp(KeyBinds.up(code));
    }

    private void mouse(int button, boolean down) {
        // Button events carry position 0, 0.
        if (inGame) SDLActivity.onNativeMouse(button,
                down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, true);
    }

    /** Сдвиг взгляда в пикселях экрана: курсору игры, если он показан, иначе мышью. */
    private void look(float dx, float dy) {
        // Zero moves are dropped. The cursor gets raw pixels; only the mouse path is scaled by
        // lookSens.
        if (!inGame || dx == 0 && dy == 0) return;
        if (cursor) touchCursor(dx, dy);
        else SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, dx * lookSens, dy * lookSens, true);
    }

    // ── прицел, гироскоп, опрос игры ──────────────────────────────────────

    private void loadAim() {
        // Runs from the constructor, on attach, after the aim dialog and after the gyro and assist
        // buttons. Fields are read in every case so drawing matches; engine and sensor calls
        // happen only in the game.
        SharedPreferences p = AimSettings.prefs(getContext());
        gyroOn = AimSettings.gyroOn(p);
        gyroMode = AimSettings.gyroMode(p);
        gyroSens = AimSettings.gyroSens(p);
        gyroInvY = AimSettings.gyroInvertY(p);
        assistOn = AimSettings.assistOn(p);
        fireLook = AimSettings.fireLook(p);
        invalidate();
        if (!inGame) return;
        setAimAssist(assistOn ? AimSettings.assistStrength(p) : 0f);
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor g = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (g == null) return;
        // Unregistering first avoids a second registration when loadAim runs again; the reset
        // makes the first new event only set the time.
        sm.unregisterListener(gyro);
        gyroAt = 0;
        // Before attach nothing is registered; onAttachedToWindow calls loadAim again.
        if (gyroOn && isAttachedToWindow()) sm.registerListener(gyro, g, SensorManager.SENSOR_DELAY_GAME);
    }

    /** Поворот телефона — взгляд: за радиан около 600 пикселей при чувствительности 100 %. */
    private final SensorEventListener gyro = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent ev) {
            long at = gyroAt;
            // Updated even for ignored events, so resuming does not apply a long dt.
            gyroAt = ev.timestamp;
            if (at == 0 || editing || cursor || getVisibility() != VISIBLE || wheel != null) return;
            // Outside always-on mode the gyroscope aims only while the weapon is zoomed.
            if (gyroMode != AimSettings.GYRO_ALWAYS && !zoomed) return;
            float dt = (ev.timestamp - at) / 1e9f;
            // в альбомной ориентации ось x телефона — вертикаль экрана, y — горизонталь
            float flip = getDisplay() != null && getDisplay().getRotation() == Surface.ROTATION_270 ? -1 : 1;
            // 0.5 rad/s over 20 ms at sensitivity 1 gives -0.5 × 0.02 × 600 = -6 px. Dividing by
            // lookSens below cancels its factor in look, so gyro speed depends on gyroSens only.
            float dx = -ev.values[0] * flip * dt * 600 * gyroSens;
            float dy = -ev.values[1] * flip * dt * 600 * gyroSens * (gyroInvY ? -1 : 1);
            look(dx / lookSens, dy / lookSens);
        }

        @Override
        public void onAccuracyChanged(Sensor s, int a) {
        }
    };

    /**
     * Reads engine state every 250 ms on the main thread and reschedules itself;
     * onDetachedFromWindow removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            sprinting = sprintState() != 0;
            zoomed = weaponZoom() != 0;
            gl = weaponGL() == 1;
            cursor = cursorVisible();
            counts = itemCounts();
            // Limit -1 keeps trailing empty lines, so an empty last slot still has its entry and
            // indexes match slot numbers.
            slots = slotInfo().split("\n", -1);
            // Stays first-person when hudState has no parsable view.
            view = 0;
            for (String kv : hudState().split(";"))
                if (kv.startsWith("view=")) try { view = Integer.parseInt(kv.substring(5).trim()); } catch (NumberFormatException ignored) {}
            invalidate();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inGame) return;
        // Sends the section lists before the first poll so counts come back in the order use and
        // count index them.
        StringBuilder lists = new StringBuilder();
        for (String[] list : ITEMS) {
            if (lists.length() > 0) lists.append(';');
            lists.append(String.join(",", java.util.Arrays.copyOfRange(list, 1, list.length)));
        }
        setItemLists(lists.toString());
        loadAim();
        // The first poll runs through the handler, after which it reposts itself.
        handler.post(poll);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the poll and any pending menu long press.
        handler.removeCallbacksAndMessages(null);
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(gyro);
        if (sheet != null) sheet.dismiss();
    }

    // ── колесо геймпада ───────────────────────────────────────────────────

    /** Открывает колесо: right — оружие (R1), иначе быстрые слоты (L1). */
    boolean padWheelOpen(boolean right) {
        // Refused outside the game and while editing; releaseAll drops every held key and touch so
        // nothing stays pressed while the wheel is up.
        if (!inGame || editing) return false;
        releaseAll();
        wheel = right ? WHEEL_R : WHEEL_L;
        wheelSel = -1;
        invalidate();
        return true;
    }

    boolean padWheelActive() { return wheel != null; }

    /** Стик выбирает сектор по направлению; вверх — первый, дальше по часовой. */
    void padWheelStick(float x, float y) {
        if (wheel == null) return;
        int s = -1;
        // Dead zone: the stick must pass magnitude 0.5. atan2(x, -y) gives 0° up and 90° right;
        // with 6 sectors of 60°, 90° gives 1.5, rounded to 2, and 350° gives 5.83, rounded to 6,
        // which wraps to 0.
        if (x * x + y * y > 0.25f) {
            double a = Math.toDegrees(Math.atan2(x, -y));
            if (a < 0) a += 360;
            s = (int) Math.round(a / (360.0 / wheel.length)) % wheel.length;
        }
        // Redraws only when the sector changes.
        if (s != wheelSel) invalidate();
        wheelSel = s;
    }

    /** Закрывает колесо и нажимает клавишу выбранного сектора. */
    void padWheelRelease() {
        if (wheel == null) return;
        // Released in the dead zone, no key is sent; every wheel id is in DEFS, so find returns a
        // button.
        if (wheelSel >= 0) {
            Ctl c = find(wheel[wheelSel]);
            key(c.def.key, true);
            key(c.def.key, false);
        }
        wheel = null;
        invalidate();
    }

    // ── рисование ─────────────────────────────────────────────────────────

    private Drawable art(String name) {
        // containsKey rather than get, so names without a resource are looked up once.
        if (!art.containsKey(name)) {
            int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            // mutate gives this view its own drawable state, so setAlpha here leaves other uses of
            // the resource alone.
            art.put(name, id != 0 ? getResources().getDrawable(id, null).mutate() : null);
        }
        return art.get(name);
    }

    /**
     * Toggles show engine state from poll or the aim settings; other buttons light while latched.
     */
    private boolean lit(Ctl c) {
        switch (c.def.id) {
            case "aim": return zoomed;
            case "sprint": return sprinting;
            case "wpn_func": return gl;
            case "view": return view != 0;
            case "gyro": return gyroOn;
            case "assist": return assistOn;
            default: return c.latched;
        }
    }

    @Override
    protected void onDraw(Canvas cv) {
        // Copies draw after originals; the wheel goes on top of everything.
        for (Ctl c : ctls) if (!c.hidden) draw(cv, c);
        if (wheel != null) drawWheel(cv);
    }

    private void draw(Canvas cv, Ctl c) {
        float x = cx(c), y = cy(c), r = radius(c);
        // 0.9 in the editor; pressed or lit adds 0.35 capped at 1, so btnAlpha 0.5 becomes 0.85.
        float a = editing ? 0.9f : c.down || lit(c) ? Math.min(1f, btnAlpha + 0.35f) : btnAlpha;
        // The paint is shared, so a dash left by the editor outline is cleared first.
        paint.setPathEffect(null);
        if (c.def.id.equals("stick")) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SettingsWidgets.alpha(0x66202418, a));
            cv.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(SettingsWidgets.alpha(0xFFB8B49C, a));
            cv.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.FILL);
            // The knob moves half a radius toward each held direction, showing the held keys
            // rather than the finger position.
            cv.drawCircle(x + ((stickKeys & 8) != 0 ? r / 2 : (stickKeys & 4) != 0 ? -r / 2 : 0),
                    y + ((stickKeys & 2) != 0 ? r / 2 : (stickKeys & 1) != 0 ? -r / 2 : 0), r * 0.38f, paint);
        } else {
            Drawable d = art(ART[scheme] + c.def.id);
            if (d != null) {
                d.setBounds(Math.round(x - r), Math.round(y - r), Math.round(x + r), Math.round(y + r));
                d.setAlpha(Math.round(255 * a));
                d.draw(cv);
            }
            if (lit(c) || c.down) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                // White while pressed, gold while only lit.
                paint.setColor(c.down ? 0xFFFFFFFF : LIT);
                cv.drawCircle(x, y, r - 1.5f * density, paint);
            }
            label(cv, Lang.t(c.def.word), x, y, r, a);
            int n = count(c.def.id);
            if (n >= 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(r * 0.5f);
                paint.setColor(SettingsWidgets.alpha(LIT, a));
                paint.setTextAlign(Paint.Align.RIGHT);
                // The badge sits at the bottom-right corner of the button.
                cv.drawText(Integer.toString(n), x + r, y + r, paint);
            }
        }
        if (editing) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((c == sel ? 3 : 1) * density);
            paint.setColor(c == sel ? LIT : 0x99FFFFFF);
            // Dashed circle just outside each button; the selected one is thicker and gold.
            paint.setPathEffect(new DashPathEffect(new float[]{ 6 * density, 4 * density }, 0));
            cv.drawCircle(x, y, r + 3 * density, paint);
        }
    }

    /** Надпись по центру кнопки, ужатая по ширине. */
    private void label(Canvas cv, String s, float x, float y, float r, float a) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(SettingsWidgets.COND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 0.42f);
        float w = paint.measureText(s);
        // Text starts at 0.42 r and shrinks to fit 1.7 r: with r 50 and a width of 120 px the size
        // becomes 21 × 85 / 120 ≈ 14.9.
        if (w > r * 1.7f) paint.setTextSize(r * 0.42f * r * 1.7f / w);
        paint.setShadowLayer(2 * density, 0, 0, 0xFF000000);
        paint.setColor(SettingsWidgets.alpha(0xFFFFFFFF, Math.min(1f, a + 0.3f)));
        // Offsetting by half of ascent plus descent centres the glyphs on y.
        cv.drawText(s, x, y - (paint.ascent() + paint.descent()) / 2, paint);
        // The shared paint would otherwise shadow later shapes.
        paint.clearShadowLayer();
    }

    private void drawWheel(Canvas cv) {
        // Ring radius is 80% of the smaller half-dimension.
        float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y) * 0.8f;
        Drawable ring = art("tac_wheel_ring");
        if (ring != null) {
            ring.setBounds(Math.round(x - r), Math.round(y - r), Math.round(x + r), Math.round(y + r));
            ring.setAlpha(230);
            ring.draw(cv);
        }
        for (int i = 0; i < wheel.length; i++) {
            double a = Math.toRadians(i * 360.0 / wheel.length);
            // Sector i sits at 72% of the radius, clockwise from up, matching padWheelStick.
            float ix = x + (float) Math.sin(a) * r * 0.72f, iy = y - (float) Math.cos(a) * r * 0.72f;
            Ctl c = find(wheel[i]);
            // Quick-slot sectors use the engine's slot name when present, otherwise the button
            // word.
            String[] slot = wheel == WHEEL_L && i < slots.length ? slots[i].split("\\|") : new String[0];
            String word = slot.length > 0 && !slot[0].isEmpty() ? slot[0] : Lang.t(c.def.word);
            if (i == wheelSel) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x88E0B030);
                cv.drawCircle(ix, iy, r * 0.22f, paint);
            }
            label(cv, word, ix, iy, r * 0.22f, 1f);
        }
    }

    // ── движок ────────────────────────────────────────────────────────────
    // Статические native-методы GameActivity, которыми пользуются только кнопки. Каждый вызов
    // ловится, как GameActivity ловит свои: без движка кнопки получают пустой ответ. Под описанием
    // каждого — формат, которого ждёт эта сторона.

    /** nativeSprintState: не 0, пока включён бег (спринт). */
    private static int sprintState() {
        try { return GameActivity.nativeSprintState(); } catch (Throwable t) { return 0; }
    }

    /** nativeSetSprint: включить или выключить бег. */
    private static void setSprint(boolean on) {
        try { GameActivity.nativeSetSprint(on); } catch (Throwable ignored) {}
    }

    /** nativeSetAimAssist: сила помощи в наведении 0.1..1, 0 — выключена. */
    private static void setAimAssist(float force) {
        try { GameActivity.nativeSetAimAssist(force); } catch (Throwable ignored) {}
    }

    /**
     * nativeSetItemLists: списки секций предметов кнопок через ';', секции в списке через ','
     * ("medkit,medkit_army,medkit_scientic;bandage"); nativeItemCounts считает по ним.
     */
    private static void setItemLists(String lists) {
        try { GameActivity.nativeSetItemLists(lists); } catch (Throwable ignored) {}
    }

    /** nativeItemCounts: сколько у игрока предметов каждой секции из списков, подряд в их порядке. */
    private static int[] itemCounts() {
        // null makes count return -1 and use fall back to the first section.
        try { return GameActivity.nativeItemCounts(); } catch (Throwable t) { return null; }
    }

    /** nativeUseItem: использовать предмет этой секции. */
    private static void useItem(String sec) {
        try { GameActivity.nativeUseItem(sec); } catch (Throwable ignored) {}
    }

    /**
     * nativeSlotInfo: быстрые слоты 1..4, строки через '\n', каждая «название|число»; пустая
     * строка — слот пуст.
     */
    private static String slotInfo() {
        // null and failure both become an empty string, which poll splits into one empty slot
        // line.
        try { String s = GameActivity.nativeSlotInfo(); return s != null ? s : ""; } catch (Throwable t) { return ""; }
    }

    /** nativeWeaponZoom: не 0, пока оружие в прицеле. */
    private static int weaponZoom() {
        try { return GameActivity.nativeWeaponZoom(); } catch (Throwable t) { return 0; }
    }

    /** nativeWeaponGL: 1 — подствольник включён, 0 — выключен, -1 — его нет. */
    private static int weaponGL() {
        // -1 reads as no grenade launcher, so wpn_func stays unlit.
        try { return GameActivity.nativeWeaponGL(); } catch (Throwable t) { return -1; }
    }

    /** nativeHudState: пары «ключ=значение» через ';'; читается view — вид камеры (0 — от первого лица, 1 — от третьего). */
    private static String hudState() {
        try { String s = GameActivity.nativeHudState(); return s != null ? s : ""; } catch (Throwable t) { return ""; }
    }

    /** nativeSetView: вид камеры, 0 — от первого лица, 1 — от третьего. */
    private static void setView(int v) {
        try { GameActivity.nativeSetView(v); } catch (Throwable ignored) {}
    }

    /** nativeTouchCursor: сдвинуть курсор игры на dx, dy пикселей экрана. */
    private static void touchCursor(float dx, float dy) {
        try { GameActivity.nativeTouchCursor(dx, dy); } catch (Throwable ignored) {}
    }

    /** nativeCursorVisible: true, пока игра показывает курсор (меню, окна). */
    private static boolean cursorVisible() {
        // false sends look through the mouse and turns off tap clicks.
        try { return GameActivity.nativeCursorVisible(); } catch (Throwable t) { return false; }
    }
}
