package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Сенсорное окно поверх окна движка (рюкзак — InvOverlay, разговор — TalkOverlay). Пока окно
 * движка открыто, показывает его состояние и отдаёт нажатия игрока обратно движку; слушатель
 * узнаёт, когда окно показалось и когда ушло.
 *
 * Состояние движок отдаёт байтами (state(rev)): null — окно движка закрыто; пустой массив — оно не
 * менялось с ревизии rev, которая уже на экране; иначе — int ревизии, за ним данные окна в формате
 * DataInputStream (числа big-endian, строки — как пишет writeUTF: длина u16 и UTF-8), описанном в
 * read() наследника.
 */
abstract class TouchWindow extends FrameLayout {

    /** Окно показалось (true) или ушло (false). */
    interface Listener {
        void on(boolean shown);
    }

    final GameActivity game;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * off is permanent once set, and start() checks it. shown mirrors visibility, so the listener
     * hears only real changes.
     */
    private boolean off, shown;
    /**
     * -1 means no revision is on screen. Passing it to state() keeps the engine from answering
     * "unchanged" against content that is not there.
     */
    private int rev = -1;
    final TextView title;
    /** Содержимое окна, его заполняет read(). */
    final LinearLayout body;

    TouchWindow(GameActivity game, Listener listener) {
        super(game);
        this.game = game;
        this.listener = listener;
        setBackgroundColor(0xB3050504);
        // A clickable view consumes the touches it gets, so taps on the dim backdrop stop here and
        // do not reach the views beneath.
        setClickable(true);
        // The window stays hidden until a poll reports that the engine's window is open.
        setVisibility(GONE);
        float dp = CsHome.dp(game, 1);

        LinearLayout panel = new LinearLayout(game);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(glass(game));
        int p = Math.round(16 * dp);
        panel.setPadding(p, Math.round(12 * dp), p, Math.round(12 * dp));
        addView(panel, new LayoutParams(Math.round(560 * dp), LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ((LayoutParams) panel.getLayoutParams()).setMargins(0, Math.round(24 * dp), 0, Math.round(24 * dp));

        title = CsHome.label(game, "", 20, CsHome.ICE, CsHome.COND, 0.2f);
        panel.addView(title);
        ScrollView scroll = new ScrollView(game);
        body = new LinearLayout(game);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll only the height left after the title and
        // buttons, so the buttons stay on screen however long body grows.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1f);
        slp.topMargin = slp.bottomMargin = Math.round(10 * dp);
        panel.addView(scroll, slp);

        LinearLayout buttons = new LinearLayout(game);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = LauncherActivity.makeSlat(game, "Закрыть", true, 44);
        close.setOnClickListener(v -> close());
        buttons.addView(close);
        TextView classic = CsHome.label(game, "Окна как в оригинале", 13, CsHome.MIST, CsHome.COND_REG, 0.04f);
        classic.setPadding(Math.round(20 * dp), Math.round(10 * dp), 0, Math.round(10 * dp));
        classic.setOnClickListener(v -> game.classicWindows());
        buttons.addView(classic);
        panel.addView(buttons);
    }

    /** Стеклянная подложка панели, как у панелей лаунчера; её же берёт чат отряда. */
    static GradientDrawable glass(Context c) {
        float dp = CsHome.dp(c, 1);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{CsHome.GLASS_TOP, CsHome.GLASS_BOTTOM});
        bg.setCornerRadius(8 * dp);
        // If dp rounds to 0, the stroke still stays at least one pixel.
        bg.setStroke(Math.max(1, Math.round(dp)), CsHome.LINE);
        return bg;
    }

    /** Включает окно: движок отдаёт своё окно ему, опрос идёт, пока не stop() или off(). */
    void start() {
        if (off) return;
        // A failing overlay call is swallowed, and polling still starts.
        try { overlay(true); } catch (Throwable ignored) {}
        // Removing the callback first keeps repeated start() calls from running two poll loops at
        // once.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    void stop() {
        handler.removeCallbacks(poll);
    }

    /** Выключает окно насовсем: движок снова показывает своё. */
    void off() {
        // This is set before stop(), so a later start() returns at once and cannot restart
        // polling.
        off = true;
        stop();
        try { overlay(false); } catch (Throwable ignored) {}
        // This hides the window and tells the listener, but only if it was showing.
        show(false);
    }

    boolean showing() {
        return shown;
    }

    /** nativeXOverlay: окно движка показывает этот слой (true) или сам движок (false). */
    abstract void overlay(boolean on);

    /** nativeXState(rev), см. формат выше. */
    abstract byte[] state(int rev);

    /** Заполняет title и body по данным окна, которые идут за ревизией. */
    abstract void read(DataInputStream in) throws IOException;

    /** Закрывает окно движка. */
    abstract void close();

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            byte[] b;
            // Any failure in state() counts as "engine window closed".
            try { b = state(rev); } catch (Throwable t) { b = null; }
            if (b == null) {
                // The revision is forgotten, so the next time the window opens it is read in full.
                rev = -1;
                show(false);
            } else if (b.length > 0) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                    rev = in.readInt();
                    // read() adds rows to body, so the old rows go first.
                    body.removeAllViews();
                    read(in);
                    show(true);
                } catch (IOException broken) {
                    // On unreadable data the next poll asks from scratch, and the shown or hidden
                    // state is left as it was.
                    rev = -1;
                }
            }
            // The loop re-posts itself every 150 ms whatever the answer was, and only stop() or
            // off() ends it.
            handler.postDelayed(this, 150);
        }
    };

    private void show(boolean on) {
        if (on == shown) return;
        shown = on;
        setVisibility(on ? VISIBLE : GONE);
        // This puts the window above any sibling views added after it.
        if (on) bringToFront();
        listener.on(on);
    }
}
