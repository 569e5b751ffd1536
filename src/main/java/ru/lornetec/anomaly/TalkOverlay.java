package ru.lornetec.anomaly;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Разговор под палец поверх окна диалога движка: реплики и крупные кнопки ответов.
 *
 * nativeTalkState(rev) после ревизии (см. TouchWindow): UTF имя собеседника; u16 число реплик, у
 * каждой u8 кто (0 — собеседник, 1 — игрок) и UTF текст; u16 число ответов, у каждого UTF id и
 * UTF текст. nativeTalkAction(kind, sec): 0 — игрок говорит ответ с id sec, 1 — конец разговора.
 */
final class TalkOverlay extends TouchWindow {

    TalkOverlay(GameActivity game, Listener listener) {
        super(game, listener);
    }

    @Override void overlay(boolean on) { GameActivity.nativeTalkOverlay(on); }

    @Override byte[] state(int rev) { return GameActivity.nativeTalkState(rev); }

    /**
     * Closing is reported to the engine as kind 1, the end of the conversation.
     */
    @Override void close() { action(1, ""); }

    /**
     * Native calls may throw when the engine is absent; any Throwable is swallowed so a tap never
     * crashes the overlay.
     */
    private static void action(int kind, String sec) {
        try { GameActivity.nativeTalkAction(kind, sec); } catch (Throwable ignored) {}
    }

    /**
     * Fields are read strictly in the order of the format in the class comment; reading one out of
     * place shifts every later field.
     */
    @Override
    void read(DataInputStream in) throws IOException {
        title.setText(in.readUTF());
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            // Only the value 1 marks the player; any other byte is shown as the interlocutor.
            boolean player = in.readUnsignedByte() == 1;
            TextView line = CsHome.label(getContext(), (player ? "— " : "") + in.readUTF(), 15,
                    player ? CsHome.ACC_TEXT : CsHome.ICE, CsHome.COND_REG, 0f);
            line.setPadding(0, 0, 0, Math.round(CsHome.dp(getContext(), 8)));
            body.addView(line);
        }
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            String id = in.readUTF();
            TextView answer = LauncherActivity.makeSlat(getContext(), in.readUTF(), false, 40);
            answer.setAllCaps(false);
            answer.setLetterSpacing(0.04f);
            // Each answer captures its own id, so the tap sends the id read for that row.
            answer.setOnClickListener(v -> action(0, id));
            body.addView(answer, new LinearLayout.LayoutParams(-1, -2));
        }
    }
}
