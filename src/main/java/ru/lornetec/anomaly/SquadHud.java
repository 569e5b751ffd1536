/*
 * Shows a draggable squad panel over the game view: a header capsule, a row of four command
 * buttons and a grid of cards, one per squad member. A poll runnable on the main looper calls
 * update() every 200 or 450 ms. update() parses the pipe-separated lines from GameActivity into
 * the mercs map and decides whether the panel is shown. onMeasure, fit and place size the panel
 * and position it from the saved fractions. onDraw advances per-card animations by the real frame
 * time, draws everything and posts another frame only while something still moves. The hit
 * rectangles that onTouchEvent tests are filled in during drawing, so taps act on whatever the
 * last frame showed.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Тактическое табло отряда. Капсула «ОТРЯД · N» с шевроном сворачивания,
 * под ней полоса команд (ЗА МНОЙ / СТОЯТЬ / КО МНЕ / ТУДА) с подсветкой
 * активного режима, под ней сетка карточек в 2 или 3 колонки: портрет-кружок
 * с кольцом HP («призрак» отхлынувшего HP), имя, числовой HP, сегментная
 * шкала, подпись статуса, дистанция и стрелка курса.
 *
 * Данные опрашиваются через GameActivity. Табло перетаскивается долгим
 * нажатием на шапку, позиция сохраняется в SharedPreferences (ось Y — от
 * верха). Анимация — на Handler(MainLooper) + invalidate; в покое кадры
 * не заказываются, опрос замедлен до 450 мс.
 */
final class SquadHud extends View {

    /**
     * Keys in the "launcher" preferences file; PREF defaults to true in update(), so the panel is
     * on unless it is switched off explicitly.
     */
    static final String PREF = "squad_hud";          // вкл/выкл
    static final String PREF_X = "squad_hud_x";      // центр табло, 0..1 ширины
    static final String PREF_Y = "squad_hud_y";      // верх табло, 0..1 высоты
    static final String PREF_MIN = "squad_hud_min";  // свёрнуто в капсулу

    /** Дополнительное условие показа табло. */
    interface Gate {
        /**
         * Checked on every poll in addition to cursor and menu state; returning false hides the
         * panel just as an empty squad does.
         */
        boolean open();
    }

    private final Gate gate;
    private final SharedPreferences prefs;
    private final float density;
    /**
     * Bound to the main looper so poll, frame and longPress all run on the UI thread and can touch
     * view state and the maps without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // -------- данные последнего кадра --------
    private static final class Merc {
        /**
         * Key in the mercs map, taken from field 0 of a status line.
         */
        int id;
        /**
         * 0..3 selects a portrait and rank chevrons; player members are forced to 0 and use
         * playerFace instead.
         */
        int type = 1;
        boolean player;
        /**
         * Bit 2 marks combat, bit 4 death and bit 8 "in transit".
         */
        int flags;
        /**
         * -1 means no distance known, which shows the transit label and hides the course arrow.
         */
        int dist = -1;
        int bearing;
        String name = "";
        String weapon = "";
        int portrait = -1;
        /**
         * Target HP as a 0..1 fraction of the thousandths sent in field 2.
         */
        float hp = 1f;
        float shown = 1f;     // анимируемый HP
        float ghost = 1f;     // «теневой» HP
        /**
         * Uptime before which the ghost value is held still; after it the ghost drains toward
         * shown.
         */
        long ghostHold;
        float bearingShown;
        /**
         * Starts far in the past so a new card shows no hit shake or heal glow: uptime minus
         * -10000 always exceeds the 500..900 ms windows.
         */
        long hitAt = -10000L;
        long healAt = -10000L;
        /**
         * Uptime when the card first appeared; drives the 400 ms slide-in.
         */
        long bornAt;
        boolean dead;
        /**
         * Uptime of death; the card fades from 4.8 s and update() removes it after 6 s.
         */
        long deadAt;
    }

    /**
     * LinkedHashMap keeps insertion order, which is the order cards are laid out row by row in
     * onDraw.
     */
    private final Map<Integer, Merc> mercs = new LinkedHashMap<>();
    /**
     * Ids whose death card has already expired; while the server keeps sending them they are
     * skipped so the card does not come back.
     */
    private final Set<Integer> gone = new HashSet<>();
    /**
     * True while the panel should be visible; it also selects the faster 200 ms poll.
     */
    private boolean open = false;
    /**
     * Index 0..3 into CMD of the highlighted command, from the server or set optimistically by
     * command().
     */
    private int mode = 0;
    /**
     * Distance shown on the fourth button while it is active; -1 hides it.
     */
    private int targetDist = -1;
    private int targetBearing = 0;

    // -------- геометрия / раскладка --------
    private static final int[] FACE_RES = {
            R.drawable.merc_rookie, R.drawable.merc_fighter,
            R.drawable.merc_veteran, R.drawable.merc_master
    };
    /**
     * Button labels, indexed by the same 0..3 command code that command() sends and icon() draws.
     */
    private static final String[] CMD = {"ЗА МНОЙ", "СТОЯТЬ", "КО МНЕ", "ТУДА"};
    private static final int GREEN = 0xFF7ED957;
    private static final int AMBER = 0xFFF2C14E;
    private static final int RED = 0xFFE5503A;
    private static final int VIOLET = 0xFFCA6FF2;    // «В ПУТИ»
    private static final int TEAL = 0xFF52D8C8;    // игрок

    /**
     * Recomputed by fit() on every measure; the 156dp set in the constructor is only the starting
     * value.
     */
    private float cardW;           // 2..3 колонки; ширина считается от экрана
    private final float cardH;
    private final float gap;
    private final float headH;
    private final float headGap;
    private final float pad;
    private final float barH;
    /**
     * Column cap chosen by fit(); cols() lowers it further when there are fewer members.
     */
    private int colsFit = 3;

    // -------- отрисовка --------
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Separate TextPaints per role because the drawing code changes their colors freely between
     * calls.
     */
    private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint head = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tag = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scratchRect = new RectF();
    private final Path path = new Path();
    private final Bitmap[] faces = new Bitmap[4];
    private final Bitmap[] greyFaces = new Bitmap[4];
    /**
     * Values from the previous layout request; update() calls requestLayout only when one of them
     * changes.
     */
    private int lastCount = -1;
    private boolean lastCollapsed, lastCombat;
    private boolean collapsed;
    /**
     * Touch rectangles written during drawing: headRect every frame, chatRect empty while the chat
     * icon is hidden.
     */
    private final RectF headRect = new RectF();
    private final RectF chatRect = new RectF();
    /**
     * Only tested for > 0 to draw the badge; the count itself is not drawn.
     */
    private int chatUnread;
    private Runnable onChat;
    /**
     * One hit rectangle per command button, set in drawBar and emptied when the button row is
     * hidden.
     */
    private final RectF[] cmdRect = {
            new RectF(), new RectF(), new RectF(), new RectF()
    };

    // -------- подтверждение приказа --------
    private int modeSeq = -1;
    /**
     * Uptime of the last command() call; drives the 600 ms flash and the 1.5 s window in which
     * server mode is ignored.
     */
    private long sentAt = -10000L;
    private int sentCmd = -1;

    /**
     * Uptime of the previous onDraw; 0 means the next frame uses a fixed 16 ms step.
     */
    private long lastFrame;
    private boolean dragging;
    private boolean pressHead;
    private float downX, downY, startPX, startPY;
    private long downAt;
    private int pressCmd = -1;
    private long pressAt;
    private boolean pressChat;

    /**
     * posX is the panel center and posY its top edge, as fractions of the parent size; place()
     * clamps the result to the parent.
     */
    private float posX, posY;      // 0..1 от размеров родителя

    /**
     * Reads layout sizes in density-independent units and restores position and collapsed state;
     * the panel starts hidden until update() opens it.
     */
    SquadHud(Context ctx, Gate gate) {
        super(ctx);
        this.gate = gate;
        // Defaults put the panel centered horizontally, 1.5% below the top, expanded.
        this.prefs = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        cardW = 156f * density;
        cardH = 48f * density;
        gap = 6f * density;
        headH = 20f * density;
        headGap = 5f * density;
        pad = 3f * density;
        barH = 26f * density;
        posX = prefs.getFloat(PREF_X, 0.5f);
        posY = prefs.getFloat(PREF_Y, 0.015f);
        collapsed = prefs.getBoolean(PREF_MIN, false);

        name.setTypeface(SettingsWidgets.COND);
        // scaledDensity makes text follow the user's font scale, while card geometry uses plain
        // density.
        name.setTextSize(12.5f * getResources().getDisplayMetrics().scaledDensity);
        name.setColor(SettingsWidgets.CREAM);
        small.setTypeface(SettingsWidgets.COND_REG);
        small.setTextSize(9.5f * getResources().getDisplayMetrics().scaledDensity);
        small.setColor(SettingsWidgets.DIM);
        head.setTypeface(SettingsWidgets.COND);
        head.setTextSize(10.5f * getResources().getDisplayMetrics().scaledDensity);
        head.setLetterSpacing(0.22f);
        tag.setTypeface(SettingsWidgets.COND);
        tag.setTextSize(9.5f * getResources().getDisplayMetrics().scaledDensity);
        tag.setLetterSpacing(0.08f);
        // Hidden until the first poll finds a squad; update() then fades it in.
        setVisibility(GONE);
        loadFaces(ctx);
    }

    /**
     * Removing first keeps repeated start() calls from running two poll chains; the first poll
     * comes after one second.
     */
    void start() {
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 1000);
    }

    /**
     * Cancels both chains; an already queued longPress is not removed here.
     */
    void stop() {
        handler.removeCallbacks(poll);
        handler.removeCallbacks(frame);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Each poll reschedules itself after update(), so an exception escaping update() would
            // end the chain.
            update();
            // OFF-режим: пока отряда нет на экране — опрос раз в 450 мс.
            handler.postDelayed(this, (open && !mercs.isEmpty()) ? 200 : 450);
        }
    };

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Drawing only, no state change; onDraw decides whether to post the next frame.
            if (getVisibility() == VISIBLE) invalidate();
        }
    };

    /**
     * Reads the squad status, merges it into mercs with hit, heal and death timing, prunes
     * vanished members, and fades the panel in or out. The text has one optional header line
     * starting with "#" (fields: mode, sequence, target distance, target bearing) and member lines
     * "id|type|hp|flags|dist|bearing|name|weapon".
     */
    private void update() {
        boolean ok;
        String data = "";
        try {
            // Any Throwable from these native or static calls lands in the catch below and counts
            // as "do not show".
            boolean cursor = GameActivity.nativeCursorVisible();
            int st = GameActivity.nativeMenuState();
            // Табло рисуем, только когда курсор спрятан, установлен бит 2
            // состояния меню и пропускают ворота gate.open().
            ok = !cursor && (st & 2) != 0 && gate.open();
            if (ok) {
                // Co-op lines are appended after the squad lines and parsed by the same loop, so a
                // co-op entry with type 4 becomes a player card.
                data = GameActivity.mercStatus();
                // Строки кооп-статуса добавляются к данным отряда.
                String coop = GameActivity.coopStatus();
                if (coop != null && !coop.isEmpty()) {
                    // Joins with a newline only when both parts are non-empty, so no blank line
                    // enters the split.
                    data = (data != null && !data.isEmpty()) ? data + "\n" + coop : coop;
                }
            } else {
                data = "";
            }
        } catch (Throwable t) {
            ok = false;
        }
        // A null status becomes empty, which takes the pruning path below and clears every card.
        String st = data == null ? "" : data;
        long now = SystemClock.uptimeMillis();
        // Ids present in this poll; used afterwards to drop cards and gone entries the server
        // stopped sending.
        Set<Integer> seen = new HashSet<>();
        if (!st.isEmpty()) for (String line : st.split("\n")) {
            if (line.startsWith("#")) {
                // The -1 limit keeps trailing empty fields, so the five-field check counts them.
                String[] h = line.split("\\|", -1);
                if (h.length >= 5) {
                    int seq = parse(h[2], -1);
                    // Example: after command(1) at t=0 the server still reports the old seq; until
                    // t=1500 the local mode 1 stays, then the server value wins even without a new
                    // seq. The initial modeSeq -1 and sentAt -10000 make the first header always
                    // apply.
                    if (seq != modeSeq || now - sentAt > 1500) {
                        // Пока сервер не сквитировал наш приказ новым seq,
                        // его режим не откатывает подсветку (не дольше 1.5 с).
                        mode = parse(h[1], 0);
                        modeSeq = seq;
                    }
                    // Target distance and bearing are taken from every header, whatever the
                    // sequence.
                    targetDist = parse(h[3], -1);
                    targetBearing = parse(h[4], 0);
                }
                continue;
            }
            // Member line; the -1 limit keeps empty name and weapon fields, so a line with blank
            // trailing fields still has eight entries.
            String[] f = line.split("\\|", -1);
            // Lines with fewer than eight fields or a negative or unparsable id are ignored and
            // also not marked as seen.
            if (f.length < 8) continue;
            int id = parse(f[0], -1);
            if (id < 0) continue;
            // Marked as seen before the gone check, so an expired corpse that the server still
            // sends keeps its gone entry.
            seen.add(id);
            if (gone.contains(id)) continue;
            Merc m = mercs.get(id);
            // A new card starts with shown and ghost equal to its HP and the arrow already at its
            // bearing, so it appears without a drain or spin.
            if (m == null) {
                m = new Merc();
                m.id = id;
                m.bornAt = now;
                // Field 2 is HP in thousandths: "450" gives 0.45; an unparsable value counts as
                // full health.
                float hp = parse(f[2], 1000) / 1000f;
                m.hp = hp;
                m.shown = hp;
                m.ghost = hp;
                m.bearingShown = parse(f[5], 0);
                mercs.put(id, m);
            }
            // Type 4 is a player; other values are clamped into 0..3, so "7" becomes 3 and "-2"
            // becomes 0.
            int t = parse(f[1], 1);
            m.player = (t == 4);          // игрок: ник, без звания
            m.type = m.player ? 0 : Math.max(0, Math.min(3, t));
            // Parsed again for existing cards; comparing it against the previous m.hp below
            // detects hits and heals.
            float hp = parse(f[2], 1000) / 1000f;
            m.flags = parse(f[3], 0);
            m.dist = parse(f[4], -1);
            m.bearing = parse(f[5], 0);
            m.name = f[6].trim();
            m.weapon = f[7].trim();
            boolean wasDead = m.dead;
            // Death is latched once: on the first poll with bit 4 the card records death time, hit
            // flash and a 300 ms ghost hold, and HP is forced to 0 whatever the server sent.
            if ((m.flags & 4) != 0 && !wasDead) {
                m.dead = true;
                m.deadAt = now;
                m.hitAt = now;
                m.ghost = Math.max(m.ghost, m.shown);
                m.ghostHold = now + 300;
                // Forcing 0 makes the hit branch below fire too, which extends the ghost hold to
                // 450 ms.
                hp = 0f;
            }
            // HP-реверс: удар оставляет призрак старого HP, который
            // запаздывает и плавно сходит на шкалу.
            if (hp < m.hp - 0.004f) {
                m.ghost = Math.max(m.ghost, m.shown);
                m.ghostHold = now + 450;
                m.hitAt = now;
            } else if (hp > m.hp + 0.01f && !m.dead) {
                // A rise of more than 0.01 starts the 900 ms heal glow; dead cards never glow.
                m.healAt = now;
            }
            m.hp = hp;
            // Checked on every poll after death, so removal happens on the first poll more than 6
            // s after death, when drawCard's fade has already reached zero.
            if (m.dead && now - m.deadAt > 6000) {
                // Труп уходит с табло; id лежит в gone, пока сервер
                // присылает его в списке, чтобы карточка не вернулась.
                mercs.remove(id);
                gone.add(id);
            }
        }
        // Бойцы, пропавшие из списка, уходят сразу (без карточки смерти).
        Iterator<Map.Entry<Integer, Merc>> it = mercs.entrySet().iterator();
        // Members missing from this poll leave without a death card.
        while (it.hasNext()) {
            // Includes every card when the status is empty or unreadable, so closing the gate also
            // clears the squad.
            if (!seen.contains(it.next().getKey())) it.remove();
        }
        // Ids the server stopped sending are forgotten, so the same id returning later gets a
        // fresh card.
        gone.retainAll(seen);
        // The preference is read on every poll, so switching it off hides the panel on the next
        // poll.
        boolean should = ok && !mercs.isEmpty() && prefs.getBoolean(PREF, true);
        if (should != open) {
            open = should;
            // Cancelling a running fade lets a quick reopen start cleanly from alpha 0.
            animate().cancel();
            if (should) {
                setVisibility(VISIBLE);
                setAlpha(0f);
                animate().alpha(1f).setDuration(220).start();
            } else {
                animate().alpha(0f).setDuration(160)
                        .withEndAction(() -> {
                            // Re-checks open because the panel may have been reopened during the
                            // 160 ms fade-out; GONE would otherwise hide a live panel.
                            if (!open) setVisibility(GONE);
                        }).start();
            }
        }
        // The measured size depends on card count, collapsed state and the combat badge width, so
        // a change in any of them needs a new layout pass.
        if (mercs.size() != lastCount || collapsed != lastCollapsed || anyCombat() != lastCombat) {
            lastCount = mercs.size();
            lastCollapsed = collapsed;
            lastCombat = anyCombat(); // the «БОЙ» badge widens the head
            requestLayout();
        }
        // Redraws on every poll while visible so new values start animating; onDraw keeps frames
        // going from there.
        if (open) invalidate();
    }

    /**
     * Any parse failure, including a null string, returns the fallback instead of throwing.
     */
    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * At least 1, so rows() never divides by zero; 2 members with colsFit 3 give 2 columns.
     */
    private int cols() {
        return Math.max(1, Math.min(colsFit, mercs.size()));
    }

    /**
     * True when at least one card is not a player; only then is the command row shown.
     */
    private boolean hasMercs() {
        for (Merc m : mercs.values()) if (!m.player) return true;
        return false;
    }

    /**
     * Vertical space of the command row plus its gap, or 0 when it is hidden; onMeasure and onDraw
     * both use it so the grid starts at the same y.
     */
    private float barSpace() {
        return hasMercs() ? barH + headGap : 0f;
    }

    /** Подгон числа колонок и ширины карточки под ширину родителя:
     *  по краям оставляется 472dp. */
    private void fit() {
        // Falls back to the screen width before the parent has been laid out.
        View parent = (View) getParent();
        float pw = (parent != null && parent.getWidth() > 0)
                ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        // Example at density 1 with a 1000px parent: available is 528; (528 - 12) / 3 = 172,
        // capped to cardW 158 in three columns.
        float available = pw - 472f * density;
        // Три колонки — если влезают карточки по 132dp; при пяти и более
        // бойцах — и более узкие, по 112dp.
        if (available >= 396f * density + gap * 2f) {
            colsFit = 3;
            // The first branch requires room for three cards of at least 132dp plus two gaps; the
            // cap keeps cards at most 158dp.
            cardW = Math.min(158f * density, (available - gap * 2f) / 3f);
        } else if (mercs.size() > 4 && available >= 336f * density + gap * 2f) {
            // With five or more members three narrower columns are allowed, from 112dp each,
            // instead of three rows of two.
            colsFit = 3;
            cardW = (available - gap * 2f) / 3f;
        } else {
            // Two-column cards stay within 132..158dp even when that exceeds the available width.
            colsFit = 2;
            cardW = Math.max(132f * density, Math.min(158f * density, (available - gap) / 2f));
        }
    }

    /**
     * Row count by ceiling division: 5 cards in 3 columns give (5 + 2) / 3 = 2 rows.
     */
    private int rows() {
        int c = cols();
        return (mercs.size() + c - 1) / c;
    }

    /** Метка в шапке — открыть чат. */
    void setOnChat(Runnable onChat) {
        // A non-null callback is one of the two conditions for the chat icon; the other is a
        // player card in the squad.
        this.onChat = onChat;
    }

    /** Счётчик непрочитанных для бейджа в шапке. */
    void setChatUnread(int n) {
        // Ignoring equal values avoids a layout pass on every repeated call.
        if (n == chatUnread) return;
        chatUnread = n;
        // Layout is requested along with the redraw although the header width does not depend on
        // the count.
        requestLayout();
        invalidate();
    }

    /** Метка чата видна, пока в отряде есть игрок. */
    private boolean chatShown() {
        // Without a callback the icon is hidden even with players present, and drawHead empties
        // chatRect.
        if (onChat == null) return false;
        for (Merc m : mercs.values()) if (m.player) return true;
        return false;
    }

    /**
     * Width of the header capsule from its fixed parts: chevron area, "ОТРЯД", a one-digit counter
     * width and the collapse triangle. It must match the offsets drawHead uses, or the text and
     * dots overflow the capsule.
     */
    private float headWidth() {
        // Measures the untranslated word and a single digit, so a translated label or a two-digit
        // count can be wider than reserved.
        float base = density * 26f + head.measureText("ОТРЯД")
                + density * 8f + tag.measureText("6") + density * 22f;
        if (chatShown()) base += density * 24f;  // иконка чата
        // Collapsed mode reserves 11dp per member for the HP dots plus 6dp; 4 members add 50dp.
        if (collapsed) base += mercs.size() * 11 * density + density * 6f;
        // Same 16dp spacing drawHead adds after the combat label.
        if (anyCombat()) base += tag.measureText("БОЙ") + density * 16f;
        return base;
    }

    /**
     * Ignores both measure specs; the size comes only from the content.
     */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float w, h;
        // Runs first because cardW and colsFit feed cols() and the grid width below.
        fit();
        // Collapsed or empty panels measure as the header alone; onDraw then draws no cards.
        if (collapsed || mercs.isEmpty()) {
            w = headWidth() + pad * 2;
            h = headH;
        } else {
            int c = cols(), r = rows();
            float gridW = c * cardW + (c - 1) * gap;
            // At least 300dp wide so the four command buttons keep room, and never narrower than
            // the header.
            w = Math.max(Math.max(gridW, headWidth()), 300f * density) + pad * 2;
            // Example with 5 cards in 3 columns at density 1: 20 + 5 + 31 + 2 * 48 + 6 = 158, plus
            // the 3dp padding on both sides.
            h = headH + headGap + barSpace() + r * cardH + (r - 1) * gap;
        }
        // Pads are added here on both axes, matching the pad offset at which drawing starts.
        setMeasuredDimension(Math.round(w), Math.round(h + pad * 2));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Re-places after every layout because the measured size, and so the clamping, may have
        // changed.
        super.onLayout(changed, l, t, r, b);
        place();
    }

    /**
     * Converts the saved fractions to a position via translation, leaving the view's own layout
     * bounds unchanged.
     */
    private void place() {
        View parent = (View) getParent();
        // Before the parent has a width, the fractions cannot be converted; the next layout pass
        // calls this again.
        if (parent == null || parent.getWidth() == 0) return;
        float pw = parent.getWidth(), ph = parent.getHeight();
        float w = getMeasuredWidth(), h = getMeasuredHeight();
        // posX is a center: at 0.5 in a 1000px parent a 400px panel starts at x = 300.
        float x = posX * pw - w / 2f;
        float y = posY * ph;
        // Keeps 4dp from the side edges and 2dp from the top and bottom; a panel wider than its
        // parent ends up 4dp from the left.
        x = Math.max(4f * density, Math.min(pw - w - 4f * density, x));
        y = Math.max(2f * density, Math.min(ph - h - 2f * density, y));
        // Translation is measured from the layout position the parent assigned, so the panel lands
        // at x and y whatever that position is.
        setTranslationX(x - getLeft());
        setTranslationY(y - getTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // View-local coordinates are used for hit tests; drag math below uses raw screen
        // coordinates, which do not move with the panel's translation.
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            // Hit order is chat icon, then command buttons, then header; returning true claims the
            // gesture so the later events come here.
            case MotionEvent.ACTION_DOWN: {
                // The emptiness check keeps a cleared rectangle from matching anything.
                if (!chatRect.isEmpty() && chatRect.contains(x, y)) {
                    pressChat = true;
                    invalidate();
                    return true;
                }
                // Buttons are not drawn while collapsed, yet their rectangles keep the last
                // positions, so they are skipped here.
                if (!collapsed) for (int i = 0; i < cmdRect.length; i++) {
                    if (cmdRect[i].contains(x, y)) {
                        pressCmd = i;
                        pressAt = SystemClock.uptimeMillis();
                        invalidate();
                        return true;
                    }
                }
                if (headRect.contains(x, y)) {
                    pressHead = true;
                    dragging = false;
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startPX = posX;
                    startPY = posY;
                    downAt = SystemClock.uptimeMillis();
                    // The drag starts only if the finger stays down 420 ms without moving 14dp; a
                    // shorter press is handled as a tap on release.
                    handler.postDelayed(longPress, 420);
                    invalidate();
                    return true;
                }
                // A touch outside every zone is not consumed, so it goes to the views below.
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                // Once the chat icon is pressed the gesture stays with it; the tap is decided on
                // release.
                if (pressChat) return true;
                // Leaving the button area plus a 10dp margin cancels the press; coming back does
                // not restore it.
                if (pressCmd >= 0) {
                    // Клик берём лишь пока палец в кнопке или рядом (слоп 10dp).
                    RectF btn = cmdRect[pressCmd];
                    RectF slop = new RectF(btn.left - 10f * density, btn.top - 10f * density,
                            btn.right + 10f * density, btn.bottom + 10f * density);
                    if (!slop.contains(x, y)) {
                        pressCmd = -1;
                        invalidate();
                    }
                    return true;
                }
                // Returning false on a move without a press in progress lets other handlers see
                // it.
                if (!pressHead) return false;
                if (dragging) {
                    View parent = (View) getParent();
                    if (parent != null && parent.getWidth() > 0) {
                        // Offsets are divided by the parent size so the position stays in
                        // fractions; X is kept within 0..1 and Y within 0..0.85 of the height.
                        posX = Math.max(0f, Math.min(1f, startPX + (e.getRawX() - downX)
                                / parent.getWidth()));
                        posY = Math.max(0f, Math.min(0.85f, startPY + (e.getRawY() - downY)
                                / parent.getHeight()));
                        // Moves the panel at once via translation; the new position is saved only
                        // on release.
                        place();
                    }
                } else if (Math.hypot(e.getRawX() - downX, e.getRawY() - downY)
                        > 14f * density) {
                    // Moving more than 14dp before the long press fires cancels the drag; the same
                    // distance also rules out a tap on release.
                    handler.removeCallbacks(longPress);
                }
                return true;
            // Cancel clears presses like release but never runs an action.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressChat) {
                    pressChat = false;
                    // The chat callback runs only on a real release that is still inside the icon.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && onChat != null && chatRect.contains(x, y)) {
                        onChat.run();
                    }
                    invalidate();
                    return true;
                }
                // The command index was set on down and survived the 10dp slop; a release
                // elsewhere already cleared it during moves.
                if (pressCmd >= 0) {
                    int idx = pressCmd;
                    pressCmd = -1;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        command(idx);
                    }
                    invalidate();
                    return true;
                }
                // Header release: finishes a drag or, for a short tap, toggles the collapsed
                // state.
                if (pressHead) {
                    // Stops a pending long press so it cannot turn on dragging after the finger is
                    // up.
                    handler.removeCallbacks(longPress);
                    pressHead = false;
                    if (dragging) {
                        dragging = false;
                        // Saved only when the drag ends, not on every move.
                        prefs.edit()
                                .putFloat(PREF_X, posX).putFloat(PREF_Y, posY).apply();
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && SystemClock.uptimeMillis() - downAt < 400
                            && Math.hypot(e.getRawX() - downX, e.getRawY() - downY)
                            < 14f * density) {
                        // A tap is a release within 400 ms that moved less than 14dp and never
                        // became a drag.
                        collapsed = !collapsed;
                        prefs.edit().putBoolean(PREF_MIN, collapsed).apply();
                        // Updated here so the next poll does not request a second layout for the
                        // same change.
                        lastCollapsed = collapsed;
                        requestLayout();
                    }
                    invalidate();
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Fires 420 ms after a header press; checking pressHead drops a callback that outlived its
     * press.
     */
    private final Runnable longPress = () -> {
        if (!pressHead) return;
        // Turns later move events into position changes; the haptic buzz tells the user the drag
        // has started.
        dragging = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    };

    /**
     * Dead members never count as fighting, even if bit 2 is still set.
     */
    private boolean anyCombat() {
        for (Merc m : mercs.values()) {
            if (!m.dead && (m.flags & 2) != 0) return true;
        }
        return false;
    }

    /**
     * Maps shown HP to a color: above 0.85 plain green, 0.6..0.85 blends amber to green, 0.3..0.6
     * blends red to amber, 0.3 and below red. Example: v = 0.725 gives fraction (0.725 - 0.6) /
     * 0.25 = 0.5 between amber and green.
     */
    private static int hpColor(float v) {
        // Три зоны: зелёный / янтарный / красный; между зонами — плавный
        // перелив (интерполяция между опорными цветами).
        if (v > 0.6f) return SettingsWidgets.mix(AMBER, GREEN, Math.min(1f, (v - 0.6f) / 0.25f));
        // The fraction here spans the whole 0.3..0.6 zone: v = 0.45 gives 0.5.
        if (v > 0.3f) return SettingsWidgets.mix(RED, AMBER, (v - 0.3f) / 0.3f);
        return RED;
    }

    // =================== отрисовка ===================

    @Override
    protected void onDraw(Canvas c) {
        // With no cards nothing is drawn and no frame is posted; the next poll redraws.
        if (mercs.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        // The step is the real time since the last frame, capped at 0.1 s so a stall does not make
        // animations jump; after an idle pause lastFrame is 0 and one 16 ms step is used.
        float dt = lastFrame == 0 ? 0.016f
                : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        boolean animating = false;

        // Шаг анимаций карточек; animating — нужен ли следующий кадр.
        for (Merc m : mercs.values()) {
            // HP-анимация: плавная дотяжка к цели.
            m.shown += (m.hp - m.shown) * Math.min(1f, dt * 9f);
            // The eased value is snapped to the target within 0.002 so the easing ends instead of
            // creeping; at 30 fps each frame closes about 30% of the gap.
            if (Math.abs(m.hp - m.shown) < 0.002f) m.shown = m.hp;
            else animating = true;
            // After its hold time the ghost drains 0.55 per second and never drops below shown: a
            // drop from 0.8 to 0.5 drains in about 0.55 s after the 450 ms hold.
            if (now > m.ghostHold && m.ghost > m.shown) {
                // Clamping at shown keeps the ghost from crossing the main bar during the drain.
                m.ghost = Math.max(m.shown, m.ghost - dt * 0.55f);
                animating = true;
            } else if (m.ghost < m.shown) m.ghost = m.shown;
            // A ghost still held above shown keeps frames going until the drain can start.
            if (m.ghost > m.shown) animating = true;
            // Стрелка курса: кратчайший поворот.
            float d = m.bearing - m.bearingShown;
            while (d > 180) d -= 360;
            while (d < -180) d += 360;
            // The difference is first wrapped to -180..180 so the arrow turns the short way:
            // bearing 10 with shown 350 gives d = 20, not -340. bearingShown itself is not
            // wrapped, which the rotation tolerates.
            if (Math.abs(d) > 0.5f) {
                m.bearingShown += d * Math.min(1f, dt * 10f);
                animating = true;
            }
            // Frames continue while hit shake or heal glow is fading.
            if (now - m.hitAt < 700 || now - m.healAt < 900) animating = true;
            if (now - m.bornAt < 450) animating = true; // вход карточки
            // Dead cards keep animating for their fade until update() removes them.
            if (m.dead) animating = true;
            // Combat and low HP run pulsing colors, so these cards always request frames.
            if (!m.dead && ((m.flags & 2) != 0 || m.hp < 0.3f)) animating = true;
        }

        int w = getWidth();
        // The header is drawn even when collapsed, and its dots use the shown values just eased
        // above.
        drawHead(c, w, pad, now);

        if (!collapsed) {
            int cols = cols();
            float gridW = cols * cardW + (cols - 1) * gap;
            // Uses the same 300dp minimum as onMeasure so the button row fills the measured width.
            float barW = Math.max(gridW, 300f * density); // ≥ ширина грида
            if (hasMercs()) {
                // Buttons sit below the header and its gap; drawBar also writes cmdRect, so the
                // hit zones follow this layout.
                drawBar(c, (w - barW) / 2f, pad + headH + headGap, barW, now);
            } else {
                // Без наёмников строка команд скрыта — сбрасываем хит-зоны,
                // иначе призрачные кнопки ловили бы тапы по карточкам.
                for (RectF r : cmdRect) r.setEmpty();
            }
            // The grid is centered horizontally in the measured width, which can be wider than the
            // grid.
            float gx = (w - gridW) / 2f;
            // Starts below the command row when it is visible, using the same barSpace as
            // onMeasure.
            float gy = pad + headH + headGap + barSpace();
            int i = 0;
            for (Merc m : mercs.values()) {
                // Row-major placement: with 3 columns the fifth card (i = 4) lands in column 1 of
                // row 1.
                int cx = i % cols, cy = i / cols;
                drawCard(c, m, gx + cx * (cardW + gap),
                        gy + cy * (cardH + gap), now);
                i++;
            }
        }
        // Besides card animations, frames continue while the third button (mode 2) pulses, during
        // the 600 ms command flash and while a press or drag is in progress; the 33 ms delay gives
        // about 30 frames per second.
        if (animating || mode == 2 || now - sentAt < 700 || pressCmd >= 0 || dragging || pressHead) {
            handler.postDelayed(frame, 33);
        } else {
            // Zeroing lastFrame here is what makes the next onDraw use the fixed first step.
            lastFrame = 0; // покой: следующий кадр — с dt=0.016, без скачка анимации
        }
    }

    /**
     * Draws the header capsule centered in width w and refreshes headRect and chatRect for touch
     * handling; the x offsets follow those reserved in headWidth().
     */
    private void drawHead(Canvas c, int w, float p, long now) {
        // Recomputed on every frame so the capsule follows the combat badge and collapsed dots as
        // they change.
        float hw = headWidth();
        float x0 = (w - hw) / 2f, x1 = x0 + hw, y0 = p, y1 = p + headH;
        // The touch zone is wider than the capsule by 6dp on each side, reaches up to the view's
        // top and extends 4dp below, which eases grabbing it.
        headRect.set(x0 - 6 * density, y0 - pad, x1 + 6 * density,
                y1 + 4 * density);
        // A radius of half the height makes the ends fully round.
        float r = headH / 2f;
        scratchRect.set(x0, y0, x1, y1);
        boolean combat = anyCombat();
        // Shared pulse running at 2.4 cycles per second, mapped to 0..1 for the frame and badge
        // alpha.
        float pulse = (float) Math.sin(now / 1000.0 * Math.PI * 2.4) * 0.5f + 0.5f;
        // Стекло: вертикальный градиент.
        paint.setStyle(Paint.Style.FILL);
        // The paint color is set to opaque white so the shader's own alpha is not reduced by it.
        paint.setColor(0xFFFFFFFF);
        // A lighter top color marks the capsule while it is being dragged.
        paint.setShader(new LinearGradient(0, y0, 0, y1,
                dragging ? 0xF0302712 : 0xE01A1712,
                0xE00C0B08, Shader.TileMode.CLAMP));
        c.drawRoundRect(scratchRect, r, r, paint);
        paint.setShader(null);
        // Рамка: в бою — пульсирующая красная.
        paint.setStyle(Paint.Style.STROKE);
        // Thicker and brighter outline while pressed or dragged; in combat a red alpha between
        // 0.55 and 0.95 follows the pulse.
        paint.setStrokeWidth(dragging ? 1.6f * density : density);
        paint.setColor(combat
                ? SettingsWidgets.alpha(RED,
                    0.55f + 0.4f * pulse) : SettingsWidgets.alpha(SettingsWidgets.ACCENT, dragging || pressHead ? 0.95f : 0.55f));
        c.drawRoundRect(scratchRect, r, r, paint);

        // Иконка-шеврон слева.
        paint.setStyle(Paint.Style.FILL);
        // Icon center 13dp from the left edge, vertically centered in the header.
        float ix = x0 + 13 * density, iy = y0 + headH / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(SettingsWidgets.ACCENT_HI);
        // Three stacked V strokes 3.2dp apart form the left chevron icon.
        for (int k = 0; k < 3; k++) {
            float yy = iy - 4 * density + k * 3.2f * density;
            c.drawLine(ix - 4 * density, yy, ix, yy + 2.6f * density, paint);
            c.drawLine(ix, yy + 2.6f * density, ix + 4 * density, yy, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // «ОТРЯД» + счётчик живых + индикатор БОЙ + точки бойцов (свёрнуто).
        float tx = x0 + 24 * density;
        // Baseline that centers the glyphs on iy: subtracting half of descent + ascent (ascent is
        // negative) shifts the text down by half its height.
        float headMid = iy - (head.descent() + head.ascent()) / 2f;
        head.setColor(SettingsWidgets.ACCENT_HI);
        // Drawn translated but advanced by the width of the untranslated word, matching what
        // headWidth() reserved.
        c.drawText(Lang.t("ОТРЯД"), tx, headMid, head);
        tx += head.measureText("ОТРЯД") + 4 * density;
        // The counter counts living members only, while the collapsed dots below include dead
        // ones.
        int alive = 0;
        for (Merc m : mercs.values()) if (!m.dead) alive++;
        tag.setColor(SettingsWidgets.CREAM);
        c.drawText(String.valueOf(alive), tx, headMid, tag);
        tx += tag.measureText(String.valueOf(alive)) + 8 * density;
        // The red dot's radius grows from 2.4 to 3.2dp with the pulse; the label starts 9dp right
        // of the dot start.
        if (combat) {
            paint.setColor(SettingsWidgets.alpha(RED,
                    0.6f + 0.4f * pulse));
            c.drawCircle(tx + 3 * density, iy, (2.4f + 0.8f * pulse) * density, paint);
            tag.setColor(RED);
            c.drawText(Lang.t("БОЙ"), tx + 9 * density, headMid, tag);
            tx += tag.measureText("БОЙ") + 16 * density;
        }
        // One HP-colored dot per member, in map order, 11dp apart; dead members are grey.
        if (collapsed) {
            for (Merc m : mercs.values()) {
                float cxp = tx + 4 * density;
                paint.setColor(m.dead ? 0xFF5A524A : hpColor(m.shown));
                c.drawCircle(cxp, iy, 3.6f * density, paint);
                // A white overlay fades linearly over 600 ms after a hit: 300 ms after the hit its
                // alpha factor is 0.4.
                if (now - m.hitAt < 600) {
                    paint.setColor(SettingsWidgets.alpha(
                            0xFFFFFFFF, (1f - (now - m.hitAt) / 600f) * 0.8f));
                    c.drawCircle(cxp, iy, 3.6f * density, paint);
                }
                tx += 11 * density;
            }
        }
        // Иконка чата: только пока в отряде есть игрок.
        if (chatShown()) {
            // The icon center is 33dp left of the right end, clearing the collapse triangle at
            // 11dp.
            float cx0 = x1 - 33f * density;     // левее шеврона с запасом
            // The 24dp-wide touch zone is taller than the icon, the same vertical reach as
            // headRect.
            chatRect.set(cx0 - 12 * density, y0 - pad,
                    cx0 + 12 * density, y1 + 4 * density);
            // The bubble outline is 14dp wide and 8.5dp tall, centered slightly above iy.
            scratchRect.set(cx0 - 7 * density, iy - 5 * density,
                    cx0 + 7 * density, iy + 3.5f * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 1.4f);
            paint.setColor(pressChat ? SettingsWidgets.ACCENT_HI
                    : SettingsWidgets.alpha(SettingsWidgets.CREAM, 0.85f));
            c.drawRoundRect(scratchRect, 3 * density, 3 * density, paint);
            // Path is shared; it is reset before each shape.
            path.reset(); // хвостик диалога у левого нижнего угла
            path.moveTo(cx0 - 3 * density, iy + 3.5f * density);
            path.lineTo(cx0 - 4.5f * density, iy + 6.5f * density);
            path.lineTo(cx0, iy + 3.5f * density);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // Dots are filled in the current paint color, which is the bubble outline color.
            for (int d = -1; d <= 1; d++)      // три точки — символ чата
                c.drawCircle(cx0 + d * 3.2f * density,
                        iy - 0.8f * density, 0.9f * density, paint);
            // Only the presence of unread messages is shown, not their number.
            if (chatUnread > 0) {              // бейдж непрочитанного
                paint.setColor(SettingsWidgets.ACCENT_HI);
                c.drawCircle(cx0 + 7 * density, iy - 5 * density,
                        3 * density, paint);
            }
        } else {
            // Emptied so onTouchEvent's emptiness check ignores the icon while it is hidden.
            chatRect.setEmpty();
        }
        // Шеврон сворачивания/разворота — справа; свёрнутый смотрит вниз.
        float chx = x1 - 11 * density;
        // Pointing up while expanded and down while collapsed.
        path.reset();
        if (collapsed) {
            path.moveTo(chx - 3 * density, iy - 1.5f * density);
            path.lineTo(chx + 3 * density, iy - 1.5f * density);
            path.lineTo(chx, iy + 2.5f * density);
        } else {
            path.moveTo(chx - 3 * density, iy + 2 * density);
            path.lineTo(chx + 3 * density, iy + 2 * density);
            path.lineTo(chx, iy - 2 * density);
        }
        // Closing makes the triangle a filled shape under the fill style set earlier.
        path.close();
        paint.setColor(SettingsWidgets.alpha(SettingsWidgets.CREAM, 0.75f));
        c.drawPath(path, paint);
    }

    /**
     * Draws one member card at (x0, y0) sized cardW by cardH, including its entrance slide, hit
     * shake, death fade and all text. Every save or layer opened here is undone by restoreToCount
     * at the end, so translations and alpha do not leak into the next card.
     */
    private void drawCard(Canvas c, Merc m, float x0, float y0, long now) {
        float x1 = x0 + cardW, y1 = y0 + cardH, r = 9f * density;
        // Вход: карточка проезжает короткий путь сверху и проступает;
        // павшая карточка гаснет к концу шестой секунды.
        float reveal = Math.min(1f, (now - m.bornAt) / 400.0f);
        // Alpha starts from the 400 ms entrance; dead cards multiply in a fade that begins at 4.8
        // s and reaches 0 at 6 s: at 5.4 s after death the factor is 0.5.
        float a = reveal;
        if (m.dead) a *= Math.max(0f, Math.min(1f, (6000 - (now - m.deadAt)) / 1200f));
        // An offscreen alpha layer is used only while the card is partly transparent; fully opaque
        // cards use a plain save.
        boolean fading = a < 0.995f;
        // The layer bounds reach 10dp above and a few dp beyond the card so the slide, shake and
        // drop shadow stay inside it.
        int layer = fading ? c.saveLayerAlpha(x0 - 2f * density, y0 - 10f * density,
                x1 + 4f * density, y1 + 4f * density, Math.round(a * 255f)) : c.save();
        // The card slides 8dp down into place: at 200 ms reveal is 0.5 and the offset is -4dp.
        c.translate(0, (1f - reveal) * -8f * density);

        // Combat only counts while alive; transit is independent of death and of combat.
        boolean combat = !m.dead && (m.flags & 2) != 0;
        boolean inTransit = (m.flags & 8) != 0;
        // Low HP uses the target hp rather than the eased value, so the warning switches as soon
        // as the poll reports it.
        boolean lowHp = !m.dead && m.hp < 0.3f;
        // Low-HP cards pulse at 4 cycles per second, others at 2.4.
        float pulse = (float) Math.sin(now / 1000.0 * Math.PI
                * (lowHp ? 4f : 2.4f)) * 0.5f + 0.5f;
        // Hit strength fades linearly from 1 to 0 over 500 ms; death also sets hitAt, so dying
        // cards shake too.
        float hitA = now - m.hitAt < 500 ? 1f - (now - m.hitAt) / 500f : 0f;
        // Урон: затухающее качание карточки по X.
        float shx = hitA > 0 ? (float) Math.sin((now - m.hitAt) / 18.0)
                * 2.2f * density * hitA : 0f;
        // The shake is a sine of elapsed ms / 18 scaled by 2.2dp and the fading strength.
        c.translate(shx, 0);

        // Dead cards use a fixed grey accent instead of the HP color.
        int accent = m.dead ? 0xFF6A6058 : hpColor(m.shown);
        // Тень + стекло + отсвет цвета HP слева.
        scratchRect.set(x0, y0, x1, y1);
        paint.setStyle(Paint.Style.FILL);
        // Drop shadow offset 0.5dp right and 1.5dp down under the card.
        paint.setColor(0x66000000);
        c.drawRoundRect(x0 + 0.5f * density, y0 + 1.5f * density,
                x1 + 0.5f * density, y1 + 1.5f * density, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, y0, 0, y1,
                m.dead ? 0xE0151312 : 0xE21C1914, 0xE20B0A08, Shader.TileMode.CLAMP));
        c.drawRoundRect(scratchRect, r, r, paint);
        // The accent tint fades from 20% alpha at the left edge to nothing at 55% of the card
        // width.
        paint.setShader(new LinearGradient(x0, 0, x0 + cardW * 0.55f, 0,
                SettingsWidgets.alpha(accent, 0.20f),
                SettingsWidgets.alpha(accent, 0.0f), Shader.TileMode.CLAMP));
        c.drawRoundRect(scratchRect, r, r, paint);
        paint.setShader(null);
        // Красная вспышка урона.
        if (hitA > 0) {
            // Red overlay alpha is 0.42 right after a hit and fades with the shake.
            paint.setColor(SettingsWidgets.alpha(RED, 0.42f * hitA));
            c.drawRoundRect(scratchRect, r, r, paint);
        }
        // Зелёный блик исцеления.
        float healA = now - m.healAt < 900 ? 1f - (now - m.healAt) / 900f : 0f;
        // The heal glow is centered on the portrait area and fades over 900 ms.
        if (healA > 0) {
            paint.setColor(0xFFFFFFFF);
            // The gradient color stops have no positions (null), so the colors spread evenly from
            // center to radius.
            paint.setShader(new RadialGradient(x0 + 25 * density, y0 + cardH / 2f,
                    cardW * 0.8f, new int[]{SettingsWidgets.alpha(
                    GREEN, healA * 0.35f), 0},
                    null, Shader.TileMode.CLAMP));
            c.drawRoundRect(scratchRect, r, r, paint);
            paint.setShader(null);
        }
        // Акцентная планка слева (цвет HP).
        paint.setColor(SettingsWidgets.alpha(accent, m.dead ? 0.5f : 0.9f));
        // A 3dp bar inset 6dp from top and bottom; half alpha when dead.
        c.drawRoundRect(x0, y0 + 6 * density, x0 + 3 * density,
                y1 - 6 * density, 1.5f * density, 1.5f * density, paint);

        // Кружок портрета с кольцом HP.
        float face = 17f * density, fx = x0 + 9 * density + face, fy = y0 + cardH / 2f;
        // Non-player types are clamped to 0..3 in update(), matching the four portrait slots.
        Bitmap portrait = m.player
                ? playerFace(m)
                : (m.dead ? greyFaces : faces)[m.type];
        // A missing portrait leaves only the ring and dark backing.
        if (portrait != null) {
            paint.setColor(0xFFFFFFFF);
            // The portrait is drawn 2dp inside the ring radius so the ring stroke does not cover
            // it.
            scratchRect.set(fx - face + 2 * density, fy - face + 2 * density,
                    fx + face - 2 * density, fy + face - 2 * density);
            c.drawBitmap(portrait, null, scratchRect, paint);
        }
        // Dark full circle under the HP arcs so the unfilled part of the ring stays visible.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f * density);
        paint.setColor(0x80000000); // тёмная подложка кольца
        c.drawCircle(fx, fy, face, paint);
        scratchRect.set(fx - face, fy - face, fx + face, fy + face);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Теневое кольцо HP (отхлынувший урон) — под основной дугой.
        if (m.ghost > m.shown) {
            // The ghost arc is drawn before the main arc, so only its part beyond shown remains
            // visible.
            paint.setColor(SettingsWidgets.alpha(0xFFFFE6B0, 0.8f));
            // Arcs start at -90 degrees, the top, and sweep clockwise 360 degrees times the
            // fraction: shown 0.25 covers a quarter.
            c.drawArc(scratchRect, -90, 360f * m.ghost, false, paint);
        }
        // Основное кольцо HP: от верха по часовой.
        paint.setColor(lowHp ? SettingsWidgets.alpha(RED, 0.55f + 0.45f * pulse) : accent);
        // Near-zero HP draws no arc, so the round cap does not leave a dot at the top.
        if (m.shown > 0.001f) c.drawArc(scratchRect, -90, 360f * m.shown, false, paint);
        // The cap is reset because the segment bar and outline below are drawn with the same
        // paint.
        paint.setStrokeCap(Paint.Cap.BUTT);

        // Под портретом: шевроны звания бойца, для игрока — чип.
        float labRow = fy + face - density * 1.0f;
        // Chip width for the chevrons: 5dp plus 4.2dp per chevron; type 2 draws 3 chevrons in
        // 17.6dp.
        float pipsW = 5f * density + (m.player ? 0 : (m.type + 1) * 4.2f * density);
        if (m.player) {
            // Width uses the untranslated word; the translated text is centered with the same
            // width.
            float chipW = small.measureText("ИГРОК") + 6f * density;
            scratchRect.set(fx - chipW / 2f, labRow - 5f * density,
                    fx + chipW / 2f, labRow + 5f * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE6100E0B);
            c.drawRoundRect(scratchRect, 5f * density, 5f * density, paint);
            // The previous text color is restored so the status line below starts from a known
            // color.
            int oc = small.getColor();
            small.setColor(m.dead ? 0xFF6A6058 : TEAL);
            c.drawText(Lang.t("ИГРОК"),
                    fx - small.measureText("ИГРОК") / 2f, labRow + 3.2f * density,
                    small);
            small.setColor(oc);
        } else {
            scratchRect.set(fx - pipsW / 2f, labRow - 4f * density,
                    fx + pipsW / 2f, labRow + 4.5f * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE6100E0B);
            c.drawRoundRect(scratchRect, 4f * density, 4f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f * density);
            paint.setColor(m.dead ? 0xFF6A6058 : SettingsWidgets.ACCENT_HI);
            // type + 1 chevrons, from one for type 0 to four for type 3.
            for (int b = 0; b <= m.type; b++) {
                float bx = fx - pipsW / 2f + 4.6f * density + b * 4.2f * density;
                c.drawLine(bx - 1.6f * density, labRow - 1.2f * density,
                        bx, labRow + 1.2f * density, paint);
                c.drawLine(bx, labRow + 1.2f * density,
                        bx + 1.6f * density, labRow - 1.2f * density, paint);
            }
        }
        // Крест павшего поверх портрета.
        if (m.dead) {
            paint.setStrokeWidth(2.2f * density);
            paint.setColor(SettingsWidgets.alpha(RED, 0.85f));
            // The cross spans 45% of the portrait radius in each direction.
            float sc = face * 0.45f;
            c.drawLine(fx - sc, fy - sc, fx + sc, fy + sc, paint);
            c.drawLine(fx + sc, fy - sc, fx - sc, fy + sc, paint);
        }

        // ---- право: имя + HP% , шкала 10 сегментов, статус, дистанция ----
        float tx = fx + face + 8 * density;
        // Right text edge with an 8dp margin; percent, distance and the segment bar all align to
        // it.
        float rx = x1 - 8 * density;
        float row1 = y0 + 16 * density;
        // Rounded to whole percent: shown 0.456 prints 46%; dead cards print nothing.
        String pct = m.dead ? "" : Math.round(m.shown * 100) + "%";
        tag.setColor(lowHp ? SettingsWidgets.alpha(RED, 0.6f + 0.4f * pulse) : accent);
        float pctW = tag.measureText(pct);
        // Width was measured on the untranslated percent string and is used to right-align the
        // drawn text.
        if (!pct.isEmpty()) c.drawText(Lang.t(pct), rx - pctW, row1, tag);
        name.setColor(m.dead ? 0xFF8A8276 : SettingsWidgets.CREAM);
        // Empty names fall back to a generic label chosen by whether the card is a player.
        String nm = m.name.isEmpty() ? (m.player ? "Напарник" : "Наёмник") : m.name;
        // Name is cut with an ellipsis to fit left of the percent with a 5dp gap, but is allowed
        // at least 10dp.
        c.drawText(TextUtils.ellipsize(Lang.t(nm), name,
                        Math.max(10f * density, rx - pctW - 5f * density - tx),
                        TextUtils.TruncateAt.END).toString(),
                tx, row1, name);

        float barY = y0 + 22 * density, bh = 7 * density, seg = 1.6f * density;
        // Ten segments with nine 1.6dp gaps share the width from tx to rx.
        float bw = (rx - tx - seg * 9) / 10f;
        for (int s = 0; s < 10; s++) {
            // Each segment covers one tenth of HP, starting at fraction s / 10.
            float sx = tx + s * (bw + seg);
            float lo = s / 10f;
            paint.setColor(0x2EFFFFFF);
            c.drawRect(sx, barY, sx + bw, barY + bh, paint);
            // Теневой HP в сегменте.
            float cellG = Math.max(0f, Math.min(1f,
                    (m.ghost - lo) / (((s + 1) / 10f) - lo)));
            // Ghost fill is drawn first and only while the ghost is ahead of shown.
            if (cellG > 0 && m.ghost > m.shown) {
                paint.setColor(SettingsWidgets.alpha(0xFFFFE6B0, 0.85f));
                c.drawRect(sx, barY, sx + cellG * bw, barY + bh, paint);
            }
            // Fraction of this segment covered by shown HP: shown 0.456 fills segments 0 to 3,
            // fills segment 4 to 0.56 and leaves the rest empty.
            float cellF = Math.max(0f, Math.min(1f,
                    (m.shown - lo) / (((s + 1) / 10f) - lo)));
            if (cellF > 0) {
                // Low HP bars blend toward a light red with the pulse; others use the accent
                // color.
                int col = lowHp ? SettingsWidgets.mix(RED, 0xFFFF9A80, pulse * 0.6f) : accent;
                paint.setColor(0xFFFFFFFF);
                // Each filled part gets a vertical gradient from a lighter version of its color
                // down to the color itself.
                paint.setShader(new LinearGradient(0, barY, 0, barY + bh,
                        SettingsWidgets.mix(col, 0xFFFFFFFF, 0.35f), col,
                        Shader.TileMode.CLAMP));
                c.drawRect(sx, barY, sx + cellF * bw, barY + bh, paint);
                paint.setShader(null);
            }
        }

        // Second text row 8dp above the card bottom.
        float row2 = y1 - 8 * density;
        String distTxt;
        int distCol;
        // Distance text: none when dead, the transit label when bit 8 is set or distance is
        // unknown, plain meters outside combat, and the combat label with meters in combat.
        if (m.dead) {
            distTxt = "";
            distCol = RED;
        } else if (inTransit || m.dist < 0) {
            distTxt = "В ПУТИ";
            distCol = VIOLET;
        } else if (!combat) {
            distTxt = m.dist + " м";
            distCol = 0xFFC9C2AE;
        } else {
            distTxt = "БОЙ · " + m.dist + " м";
            distCol = RED;
        }
        // Стрелка курса + дистанция — справа; статус — слева в той же строке.
        small.setColor(combat ? SettingsWidgets.alpha(RED, 0.7f + 0.3f * pulse) : distCol);
        // Width of the untranslated text, used both to right-align the drawn text and to place the
        // arrow left of it.
        float distW = distTxt.isEmpty() ? 0f : small.measureText(distTxt);
        if (distW > 0) {
            c.drawText(Lang.t(distTxt), rx - distW, row2, small);
        }
        // The arrow sits 3dp left of the distance text, or of rx when there is none, raised about
        // a third of the text size so it sits on the text's middle.
        float arrR = 4.6f * density;
        float lastRight = rx - distW;
        float arrCx = lastRight - arrR - 3f * density;
        float arrCy = row2 - small.getTextSize() * 0.33f;
        // The arrow is shown only for living members with a known position and not in transit.
        boolean arrow = !m.dead && !inTransit && m.dist >= 0;
        if (arrow) {
            c.save();
            // Rotated by the eased bearing around its own center; the path points up at 0 degrees.
            c.rotate(m.bearingShown, arrCx, arrCy);
            path.reset();
            path.moveTo(arrCx, arrCy - arrR);
            path.lineTo(arrCx + arrR * 0.78f, arrCy + arrR * 0.72f);
            path.lineTo(arrCx, arrCy + arrR * 0.25f);
            path.lineTo(arrCx - arrR * 0.78f, arrCy + arrR * 0.72f);
            path.close();
            paint.setColor(combat ? RED : SettingsWidgets.ACCENT_HI);
            c.drawPath(path, paint);
            c.restore();
        }
        // Status text priority: dead, then low HP (under 0.3), then wounded under 0.6 with weapon,
        // then the player label, then weapon or a default.
        String status;
        int statusCol;
        if (m.dead) {
            statusCol = SettingsWidgets.alpha(RED, 0.9f);
            status = "Погиб в бою";
        } else if (lowHp) {
            statusCol = SettingsWidgets.alpha(RED, 0.6f + 0.4f * pulse);
            status = "Тяжело ранен";
        } else if (m.hp < 0.6f) {
            status = "Ранен" + (m.weapon.isEmpty() ? "" : " · " + m.weapon);
            statusCol = AMBER;
        } else if (m.player) {
            statusCol = SettingsWidgets.alpha(TEAL, 0.85f);
            status = "Напарник по отряду";
        } else {
            status = m.weapon.isEmpty() ? "Прикрывает" : m.weapon;
            statusCol = SettingsWidgets.DIM;
        }
        small.setColor(statusCol);
        // The status stops 6dp left of the arrow, or of the distance text when there is no arrow,
        // and is ellipsized to fit, keeping at least 10dp.
        float statusRight = arrow ? (arrCx - arrR) : lastRight;
        c.drawText(TextUtils.ellipsize(Lang.t(status), small,
                        Math.max(10f * density, statusRight - 6f * density - tx),
                        TextUtils.TruncateAt.END).toString(),
                tx, row2, small);

        // Контур карточки: тонкий в покое, красный — в бою и при низком HP.
        scratchRect.set(x0 + 0.5f * density, y0 + 0.5f * density,
                x1 - 0.5f * density, y1 - 0.5f * density);
        // Outline inset by half a dp so the stroke stays inside the card and layer bounds.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((combat || lowHp ? 1.4f : 1f) * density);
        // Dead cards get a dim red outline; fighting or low-HP cards get a pulsing red one.
        paint.setColor(m.dead ? 0x66803028
                : (combat || lowHp) ? SettingsWidgets.alpha(RED, 0.45f + 0.5f * pulse)
                : SettingsWidgets.alpha(SettingsWidgets.ACCENT, 0.32f));
        c.drawRoundRect(scratchRect, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
        // Undoes the layer or save and both translations made for this card.
        c.restoreToCount(layer);
    }

    // =================== приказы ===================

    private void command(int cmd) {
        // Sends the command through GameActivity before changing anything locally.
        GameActivity.mercCommand(cmd);
        // Оптимистично: подсветка активного режима переключается сразу, не
        // дожидаясь опроса; update() до 1.5 с не откатывает её, вспышка 0.6 с.
        mode = cmd;
        // sentCmd and sentAt drive the button flash in drawBar and hold the highlight against a
        // stale server mode in update().
        sentCmd = cmd;
        sentAt = SystemClock.uptimeMillis();
        // Tap feedback is immediate, independent of any server reply.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        invalidate();
    }

    /**
     * Draws the four command buttons across barW starting at (x, y) and writes their hit
     * rectangles. Highlight, press and flash come from mode, pressCmd and sentCmd.
     */
    private void drawBar(Canvas c, float x, float y, float barW, long now) {
        float bgap = 5f * density;
        // Four equal buttons with three 5dp gaps: a 300dp row gives buttons of 71.25dp.
        float bw = (barW - bgap * 3) / 4f;
        float r = barH / 2f;
        // Pulse for the active third button at 1.5 cycles per second.
        float pulse = (float) Math.sin(now / 1000.0 * Math.PI * 3) * 0.5f + 0.5f;
        for (int i = 0; i < 4; i++) {
            float bx = x + i * (bw + bgap);
            // Hit rectangles are refreshed on every frame so taps match what is drawn; the pressed
            // scale below is visual only.
            cmdRect[i].set(bx, y, bx + bw, y + barH);
            boolean on = mode == i, press = pressCmd == i;
            // White overlay fading over 600 ms on the last sent button: 300 ms after the tap its
            // alpha is 0.225.
            float flash = sentCmd == i && now - sentAt < 600
                    ? 1f - (now - sentAt) / 600f : 0f;
            // Нажатая кнопка проседает на 6%.
            c.save();
            // Scales by 0.94 around the button center; the matching restore is at the end of the
            // loop body.
            if (press) c.scale(0.94f, 0.94f, cmdRect[i].centerX(), cmdRect[i].centerY());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            // The active button gets a light gradient; the third button's top color blends toward
            // a paler tone with the pulse.
            if (on) {
                // Активная кнопка — светлая заливка; «КО МНЕ» пульсирует.
                int base = i == 2 ? SettingsWidgets.mix(SettingsWidgets.ACCENT_HI, 0xFFFFE6A0, pulse * 0.5f)
                        : SettingsWidgets.ACCENT_HI;
                paint.setShader(new LinearGradient(0, cmdRect[i].top, 0,
                        cmdRect[i].bottom, base, 0xFFC8901E, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(new LinearGradient(0, cmdRect[i].top, 0, cmdRect[i].bottom,
                        press ? 0xF02A2414 : 0xE01A1712, 0xE00C0B08, Shader.TileMode.CLAMP));
            }
            // Paint color is white so the shader alpha is used unchanged.
            c.drawRoundRect(cmdRect[i], r, r, paint);
            paint.setShader(null);
            // The flash overlays whatever fill was drawn, active or not.
            if (flash > 0) { // вспышка подтверждения приказа
                paint.setColor(SettingsWidgets.alpha(0xFFFFFFFF, flash * 0.45f));
                c.drawRoundRect(cmdRect[i], r, r, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(on ? SettingsWidgets.alpha(0xFFFFE6A0, 0.9f)
                    : SettingsWidgets.alpha(SettingsWidgets.ACCENT, press ? 0.95f : 0.5f));
            c.drawRoundRect(cmdRect[i], r, r, paint);
            paint.setStyle(Paint.Style.FILL);

            // The fourth label shows the target distance while that command is active and a
            // distance is known, which widens it.
            String label = CMD[i];
            if (i == 3 && on && targetDist >= 0) label = "ТУДА · " + targetDist + " м";
            // Активная кнопка — тёмный текст на светлой заливке.
            tag.setColor(on ? 0xFF1A1A14 : SettingsWidgets.CREAM);
            // Width of icon, 5dp gap and label; the icon is dropped when this exceeds the button
            // width minus 8dp, so a long label keeps its room.
            float iconW = 11f * density, txtW = tag.measureText(label);
            float total = iconW + 5f * density + txtW;
            if (total > bw - 8f * density) { // не влезает — без иконки
                iconW = 0f;
                total = txtW;
            }
            // The icon-plus-label group is centered as one block in the button.
            float sx = cmdRect[i].centerX() - total / 2f;
            float cy = cmdRect[i].centerY();
            // Icon and label are dark on the active light fill and light otherwise.
            if (iconW > 0) icon(c, i, sx + iconW / 2f, cy, iconW, on ? 0xFF1A1A14 : SettingsWidgets.ACCENT_HI);
            // Same vertical centering as in the header: baseline offset by half of descent +
            // ascent.
            c.drawText(Lang.t(label), sx + (iconW > 0 ? iconW + 5f * density : 0),
                    cy - (tag.descent() + tag.ascent()) / 2f, tag);
            // Restores the scale applied to a pressed button.
            c.restore();
        }
    }

    /** Линейные глифы команд: 0 за мной — двойной шеврон вверх; 1 стоять —
     *  восьмиугольник; 2 ко мне — стрелки к центру; 3 туда — прицел. */
    private void icon(Canvas c, int idx, float cx, float cy, float s, int col) {
        // Glyphs are drawn in a box of size s around (cx, cy); h is its half size.
        float h = s / 2f;
        paint.setColor(col);
        paint.setStrokeWidth(1.5f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.reset();
        // The index is the command code; any value other than 0..2 draws the crosshair.
        switch (idx) {
            case 0: // за мной — двойной шеврон вверх
                paint.setStyle(Paint.Style.STROKE);
                path.moveTo(cx - h * 0.8f, cy + h * 0.1f);
                path.lineTo(cx, cy - h * 0.7f);
                path.lineTo(cx + h * 0.8f, cy + h * 0.1f);
                path.moveTo(cx - h * 0.8f, cy + h * 0.9f);
                path.lineTo(cx, cy + h * 0.1f);
                path.lineTo(cx + h * 0.8f, cy + h * 0.9f);
                c.drawPath(path, paint);
                break;
            case 1: // стоять — восьмиугольник
                paint.setStyle(Paint.Style.STROKE);
                // Vertices start at an angle of pi / 8 and step by pi / 4, which puts flat edges
                // on top, bottom and sides.
                for (int k = 0; k < 8; k++) {
                    double a = Math.PI * k / 4.0 + Math.PI / 8.0;
                    float px = cx + (float) Math.cos(a) * h;
                    float py = cy + (float) Math.sin(a) * h;
                    if (k == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close();
                c.drawPath(path, paint);
                // A short horizontal bar across the octagon center.
                c.drawLine(cx - h * 0.45f, cy, cx + h * 0.45f, cy, paint);
                break;
            case 2: // ко мне — четыре стрелки к центру
                paint.setStyle(Paint.Style.STROKE);
                // One arrow drawn four times, rotated by 90 degrees each time around the center,
                // all pointing inward.
                for (int q = 0; q < 4; q++) {
                    c.save();
                    // Each rotation is wrapped in save and restore so the next arrow starts
                    // unrotated.
                    c.rotate(q * 90, cx, cy);
                    c.drawLine(cx, cy - h, cx, cy - h * 0.25f, paint);
                    c.drawLine(cx - h * 0.3f, cy - h * 0.55f, cx, cy - h * 0.25f, paint);
                    c.drawLine(cx + h * 0.3f, cy - h * 0.55f, cx, cy - h * 0.25f, paint);
                    c.restore();
                }
                break;
            default: // туда — прицел
                paint.setStyle(Paint.Style.STROKE);
                // Ring at 68% of the half size with four ticks crossing it and a center dot.
                c.drawCircle(cx, cy, h * 0.68f, paint);
                c.drawLine(cx, cy - h, cx, cy - h * 0.35f, paint);
                c.drawLine(cx, cy + h * 0.35f, cx, cy + h, paint);
                c.drawLine(cx - h, cy, cx - h * 0.35f, cy, paint);
                c.drawLine(cx + h * 0.35f, cy, cx + h, cy, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy, 1.4f * density, paint);
                break;
        }
        // Restores fill style and butt caps, which the rest of the drawing code expects.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    // ---- портрет игрока — из SocialArt по id портрета из лобби ----
    private final Map<Integer, Bitmap> playerFaces = new HashMap<>();

    /**
     * Returns a round portrait for a player card, built once per portrait id and alive/dead state.
     * The portrait id comes from GameActivity.coopPortraits by the member's name, 1 when the name
     * is unknown.
     */
    private Bitmap playerFace(Merc m) {
        Integer lobbyPid = GameActivity.coopPortraits.get(m.name);
        int pid = lobbyPid == null ? 1 : lobbyPid;
        // Two cache slots per id: id 3 uses key 6 alive and 7 dead, so the grey version is built
        // separately.
        int key = pid * 2 + (m.dead ? 1 : 0);
        Bitmap cached = playerFaces.get(key);
        // Cache hit; nothing is rebuilt on later frames.
        if (cached != null) return cached;
        try {
            Bitmap src = SocialArt.avatar(getContext(), pid);
            // A null source is not cached, so it is asked for again on the next frame.
            if (src == null) return null;
            int dim = Math.round(34f * density);
            Bitmap circ = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix mx = new Matrix();
            // Scaling by the shorter side makes that side fill the circle; with no translation the
            // crop starts at the image's top-left.
            float scale = dim / (float) Math.min(src.getWidth(), src.getHeight());
            mx.setScale(scale, scale);
            sh.setLocalMatrix(mx);
            facePaint.setShader(sh);
            // Dead players are desaturated and drawn at alpha 150, as loadFaces does for grey
            // portraits.
            if (m.dead) {
                android.graphics.ColorMatrix cmx = new android.graphics.ColorMatrix();
                cmx.setSaturation(0f);
                facePaint.setColorFilter(new android.graphics.ColorMatrixColorFilter(cmx));
                facePaint.setAlpha(150);
            }
            Canvas cc = new Canvas(circ);
            // Drawing a circle with the bitmap shader cuts the image to a circle of diameter dim.
            cc.drawCircle(dim / 2f, dim / 2f, dim / 2f, facePaint);
            // Stored under the alive/dead key so switching state picks the other slot.
            playerFaces.put(key, circ);
            return circ;
        } catch (Throwable t) {
            // Any failure returns null and drawCard skips the portrait; nothing is cached, so it
            // is retried on the next frame.
            return null;
        }
    }

    // =================== портреты ===================

    private void loadFaces(Context ctx) {
        // Builds the four round portraits and their grey copies once, both dim pixels square,
        // matching the 34dp drawn circle.
        int dim = Math.round(34f * density);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes at half resolution in each dimension, enough for a 34dp circle.
        o.inSampleSize = 2;
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        cm.setSaturation(0f);     // серая маска убитого
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        // Paint for the grey copies: full desaturation and alpha 150.
        p.setAlpha(150);
        // Each portrait is decoded on its own, so one failing leaves only its slot null.
        for (int i = 0; i < 4; i++) {
            try {
                Bitmap src = BitmapFactory.decodeResource(ctx.getResources(),
                        FACE_RES[i], o);
                // A null decode leaves both slots empty for this type.
                if (src == null) continue;
                // Квадратный вырез лица: по центру, у верхнего края.
                int sz = Math.round(src.getWidth() * 0.44f);
                // The crop is 44% of the width, centered: a 400px-wide image gives a 176px square
                // starting at x = 112 and 6% of the height down.
                int sx = (src.getWidth() - sz) / 2;
                int sy = Math.round(src.getHeight() * 0.06f);
                // Height is cut to what remains below sy, so the crop never runs past the bottom
                // edge.
                Bitmap sq = Bitmap.createBitmap(src, sx, sy,
                        sz, Math.min(sz, src.getHeight() - sy));
                Bitmap circ = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                Canvas cc = new Canvas(circ);
                Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                BitmapShader sh = new BitmapShader(sq, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                Matrix mx = new Matrix();
                // Scaled by the crop width on both axes, so the square fills the circle without
                // distortion.
                mx.setScale(dim / (float) sq.getWidth(), dim / (float) sq.getWidth());
                sh.setLocalMatrix(mx);
                facePaint.setShader(sh);
                cc.drawCircle(dim / 2f, dim / 2f, dim / 2f, facePaint);
                faces[i] = circ;
                Bitmap grey = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                // The grey copy is drawn from the finished round portrait, so it has the same
                // circular cut.
                new Canvas(grey).drawBitmap(circ, 0, 0, p);
                greyFaces[i] = grey;
                // createBitmap can return the source itself, so the crop is recycled only when it
                // is a separate bitmap.
                if (sq != src) sq.recycle();
                // The decoded source is released once both round copies exist.
                src.recycle();
            } catch (Throwable t) {
                // портрет не критичен — рисуем кружок без лица
            }
        }
    }
}
