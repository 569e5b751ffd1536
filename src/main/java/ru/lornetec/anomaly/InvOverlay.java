package ru.lornetec.anomaly;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Рюкзак под палец поверх окна инвентаря движка: клетки предметов; нажатие — использовать
 * (съесть, применить, надеть), долгое нажатие — выбросить один.
 *
 * nativeInvState(rev) после ревизии (см. TouchWindow): u16 число предметов, затем у каждого
 * int id, u16 количество, UTF секция, UTF название. nativeInvAction(kind, id, count): kind = 0 —
 * закрыть окно, 1 — использовать предмет id, 2 — выбросить count штук предмета id.
 */
final class InvOverlay extends TouchWindow {

    InvOverlay(GameActivity game, Listener listener) {
        super(game, listener);
        title.setText("Рюкзак");
    }

    @Override void overlay(boolean on) { GameActivity.nativeInvOverlay(on); }

    @Override byte[] state(int rev) { return GameActivity.nativeInvState(rev); }

    @Override void close() { action(0, 0, 0); }

    private static void action(int kind, int id, int count) {
        try { GameActivity.nativeInvAction(kind, id, count); } catch (Throwable ignored) {}
    }

    @Override
    void read(DataInputStream in) throws IOException {
        float dp = CsHome.dp(getContext(), 1);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(5);
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            int id = in.readInt(), count = in.readUnsignedShort();
            in.readUTF();
            String name = in.readUTF();
            TextView cell = CsHome.label(getContext(), name + "\n×" + count, 13, CsHome.ICE, CsHome.COND, 0.02f);
            cell.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x66000000);
            bg.setCornerRadius(6 * dp);
            bg.setStroke(Math.max(1, Math.round(dp)), CsHome.LINE);
            cell.setBackground(bg);
            cell.setOnClickListener(v -> action(1, id, 1));
            cell.setOnLongClickListener(v -> { action(2, id, 1); return true; });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = Math.round(96 * dp);
            lp.height = Math.round(64 * dp);
            lp.setMargins(Math.round(3 * dp), Math.round(3 * dp), Math.round(3 * dp), Math.round(3 * dp));
            grid.addView(cell, lp);
        }
        body.addView(grid);
    }
}
