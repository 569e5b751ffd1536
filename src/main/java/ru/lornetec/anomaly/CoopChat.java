/*
 * A floating squad chat panel that polls the native chat feed every second on the main looper and
 * shows the newest eight lines in its log view. Lines that arrive while the panel is hidden are
 * added to an unread badge on the HUD. start() must be called once to hook the HUD chat toggle and
 * begin polling. send() hands the trimmed input to the native side and polls at once, so the
 * player's own line appears without waiting. Each poll also hides the panel when the gate reports
 * closed, and opening the panel clears the unread count.
 */
package ru.lornetec.anomaly;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Чат отряда: открывается меткой чата на табло (SquadHud.setOnChat), пока пропускают ворота gate;
 * закрытый считает новые строки в бейдж табло (setChatUnread).
 *
 * nativeCoopChat(last) отдаёт строки с номерами после last (нумерация с 1) в UTF-8, по строке
 * «номер|ник|текст\n»; nativeCoopChatSend(text) отправляет строку отряду.
 */
final class CoopChat extends FrameLayout {

    private final SquadHud hud;
    private final SquadHud.Gate gate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout panel;
    private final TextView log;
    private final EditText input;
    /** Последние строки чата, по одной «ник: текст». */
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * last is the highest line number seen so far and is passed back so only newer lines arrive.
     * unread counts lines received while the panel was hidden and is reset when it opens.
     */
    private int last, unread;

    CoopChat(GameActivity game, SquadHud hud, SquadHud.Gate gate) {
        super(game);
        this.hud = hud;
        this.gate = gate;
        float dp = CsHome.dp(game, 1);

        panel = new LinearLayout(game);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that taps on the panel's empty area are consumed by it instead of reaching
        // the views beneath.
        panel.setClickable(true);
        panel.setVisibility(GONE);
        panel.setBackground(TouchWindow.glass(game));
        int p = Math.round(10 * dp);
        panel.setPadding(p, p, p, p);
        LayoutParams plp = new LayoutParams(Math.round(340 * dp), LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        plp.leftMargin = Math.round(16 * dp);
        addView(panel, plp);

        LinearLayout head = new LinearLayout(game);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(CsHome.label(game, "Чат отряда", 14, CsHome.ICE, CsHome.COND, 0.2f),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView close = CsHome.label(game, "✕", 16, CsHome.MIST, CsHome.COND, 0f);
        close.setPadding(p, 0, 0, 0);
        close.setOnClickListener(v -> show(false));
        head.addView(close);
        panel.addView(head);

        log = CsHome.label(game, "", 13, CsHome.ICE, CsHome.COND_REG, 0f);
        log.setGravity(Gravity.BOTTOM);
        log.setPadding(0, p, 0, p);
        panel.addView(log, new LinearLayout.LayoutParams(-1, Math.round(150 * dp)));

        LinearLayout row = new LinearLayout(game);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(game);
        input.setHint("Сообщение отряду");
        input.setTextColor(CsHome.ICE);
        input.setHintTextColor(CsHome.MIST);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Any editor action, not only Send, sends the text. Returning true stops the keyboard's
        // default handling.
        input.setOnEditorActionListener((v, action, e) -> { send(); return true; });
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView send = LauncherActivity.makeSlat(game, "Отправить", true, 36);
        send.setOnClickListener(v -> send());
        row.addView(send);
        panel.addView(row);
    }

    void start() {
        // Each tap on the HUD chat mark flips the panel between shown and hidden.
        hud.setOnChat(() -> show(panel.getVisibility() != VISIBLE));
        // Removing a pending poll first keeps a repeated start() from running two
        // self-rescheduling poll loops.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    private void show(boolean on) {
        panel.setVisibility(on ? VISIBLE : GONE);
        if (on) {
            bringToFront();
            unread = 0;
            hud.setChatUnread(0);
        }
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        // Throwable also covers a missing native method. Whether sending fails or not, the input
        // is cleared and a poll follows.
        try { GameActivity.nativeCoopChatSend(text); } catch (Throwable ignored) {}
        input.setText("");
        // run() always schedules the next poll, so the pending one is dropped first to keep a
        // single loop.
        handler.removeCallbacks(poll);
        poll.run();
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            byte[] b;
            try { b = GameActivity.nativeCoopChat(last); } catch (Throwable t) { b = null; }
            int fresh = 0;
            // Example: the line "5|Ann|hi|there" split with a limit of 3 gives "5", "Ann" and
            // "hi|there", so message text may itself contain pipes.
            if (b != null) for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.split("\\|", 3);
                // Lines with fewer than three fields are skipped, such as the single empty string
                // from an empty reply.
                if (f.length < 3) continue;
                // max keeps last from moving back if lines come out of order. A line whose number
                // does not parse is skipped entirely.
                try { last = Math.max(last, Integer.parseInt(f[0].trim())); } catch (NumberFormatException e) { continue; }
                lines.add(f[1] + ": " + f[2]);
                // The ninth line pushes out the oldest, so at most eight are kept.
                if (lines.size() > 8) lines.remove();
                fresh++;
            }
            if (fresh > 0) log.setText(String.join("\n", lines));
            if (panel.getVisibility() == VISIBLE && !gate.open()) show(false);
            // The count accumulates across polls: 2 lines and then 3 while hidden show a badge of
            // 5.
            if (fresh > 0 && panel.getVisibility() != VISIBLE) hud.setChatUnread(unread += fresh);
            handler.postDelayed(this, 1000);
        }
    };
}
