/*
 * Builds a scrolling screen for hiring squad fighters. It shows a banner, a row of fighter-type
 * cards, a grid of weapon tiles and a pinned order bar with a quantity stepper, a summary and a
 * buy button. setCatalog parses the catalog JSON, keeps only weapons the host's shop carries,
 * clamps the selections and rebuilds the cards and tiles; every selection change re-renders the
 * order bar through updateSummary. hire sends a purchase on a shared background executor and
 * handles the reply on the main thread. onShow starts a shared animator and a once-a-second squad
 * poll, and onHide stops both.
 */
package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * «Свой отряд» — вкладка найма наёмников: тип бойца, оружие, количество и
 * покупка через {@link ShopApi}.
 */
final class MercPanel extends LinearLayout {

    /**
     * Callbacks the panel needs from its container. hire reads a negative balance as "shop
     * unreachable". A null item(section) means the shop does not carry that section, which drives
     * weapon filtering, displayed names and tile icons.
     */
    interface Host {
        String wallet();
        long balance();
        ShopPage.Item item(String section);
        File shopDir();
        void toast(String msg, boolean ok);
        /** Открыть пополнение жетонов. */
        void topup();
        void balanceChanged(long before, long after);
        void bought(String id, String section, int qty);
        boolean inGame();
    }

    /**
     * One fighter class parsed from a catalog entry ("id", "n", "d", "p", "aim", "hp"). aim and hp
     * default to 3 and are drawn as five-segment bars on the card.
     */
    static final class Type {
        String id, name, desc;
        int price, aim, hp;
    }

    /**
     * One weapon parsed from a catalog entry ("id", "n", "s", "p", "dmg", "range"). section is the
     * key passed to host.item, and a price of 0 is drawn as included rather than as a surcharge.
     */
    static final class Weapon {
        String id, name, section;
        int price, dmg, range;
    }

    private static final int RED = 0xFFD8432E;

    private final Host host;
    private final ScrollView scroll;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static, so every MercPanel instance shares this one thread and buy requests run strictly one
     * after another in submission order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * paint, rf and clip are shared by the banner, the cards, the tiles and drawCover. Each draw
     * sets the colour, style, shader or alpha it needs, then puts style back to FILL, shader back
     * to null and alpha back to 255, because the next view drawn inherits whatever is left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rf = new RectF();
    private final Path clip = new Path();

    /**
     * The full parsed catalog list; weapons below is rebuilt from it by filterWeapons.
     */
    private final List<Type> types = new ArrayList<>();
    private final List<Weapon> allWeapons = new ArrayList<>();
    /** Видимое оружие: только то, что есть в магазине (если там есть хоть что-то). */
    private final List<Weapon> weapons = new ArrayList<>();
    /**
     * Starts from the catalog "max" value; while in game the squad poll overwrites it with the cap
     * reported by the game.
     */
    private int maxAlive = 6;
    /**
     * setCatalog keeps this at 1 or more, so setQty's clamp range 1..maxQty is never empty.
     */
    private int maxQty = 4;

    /**
     * Initial selections before any catalog arrives. setCatalog clamps them to the list sizes, so
     * with two weapons the starting weaponSel of 3 becomes 1.
     */
    private int typeSel = 1, weaponSel = 3, qty = 1;

    /** -1 — не в игре, >=0 — сколько наёмников уже в отряде (опрос раз в секунду). */
    private int squad = -1;

    /**
     * Child views kept as fields so that selection, summary and animation code can update them
     * directly.
     */
    private final Banner banner;
    private final LinearLayout typeRow;
    private final List<TypeCard> typeCards = new ArrayList<>();
    private final TextView typeDesc, countText, summary, squadText, hireButton;
    private final Tiles weaponGrid;
    private final List<WeaponTile> weaponTiles = new ArrayList<>();

    /**
     * phase runs from 0 to 1 linearly every 14 s and is read during drawing by the banner, the
     * hire button and the selected card. busy is true while a buy request is in flight; it blocks
     * repeat taps and changes the button label.
     */
    private final ValueAnimator anim;
    private float phase;
    private boolean busy;

    /**
     * Builds the view tree once, top to bottom. Cards and tiles stay empty until setCatalog calls
     * build.
     */
    MercPanel(Context c, Host host) {
        super(c);
        this.host = host;
        setOrientation(VERTICAL);
        scroll = new SocialViews.Scroll(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, px(8), 0, px(12));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(VERTICAL);
        scroll.addView(col, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all height the bar does not use, so the
        // order bar stays pinned at the bottom.
        addView(scroll, new LayoutParams(-1, 0, 1));

        banner = new Banner(c);
        col.addView(banner, new LayoutParams(-1, px(124)));

        col.addView(header("ТИП БОЙЦА"), headerParams());
        typeRow = new LinearLayout(c);
        typeRow.setOrientation(HORIZONTAL);
        col.addView(typeRow, new LayoutParams(-1, px(182)));

        typeDesc = text("", 12.5f, 0xFFDCE4E7, false);
        typeDesc.setLineSpacing(0, 1.1f);
        typeDesc.setMaxLines(3);
        LayoutParams dp = new LayoutParams(-1, -2);
        dp.topMargin = px(8);
        col.addView(typeDesc, dp);

        col.addView(header("ОРУЖИЕ"), headerParams());
        weaponGrid = new Tiles(c);
        col.addView(weaponGrid, new LayoutParams(-1, -2));

        TextView note = text("Наёмники идут за вами, сами вступают в бой с вашими "
                + "врагами и переходят с вами на другие уровни. Погибший боец не "
                + "возвращается. В отряде одновременно — не больше " + maxAlive
                + ", остальные ждут, пока освободится место.", 11.5f, 0xFF8D9AA1, false);
        note.setLineSpacing(0, 1.1f);
        LayoutParams np = new LayoutParams(-1, -2);
        np.topMargin = px(12);
        col.addView(note, np);

        // Низ — строка заказа: степпер количества, сводка и кнопка с суммой.
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, px(6), 0, px(8));
        // This background draws only a 1 dp line along the top edge, with a horizontal gradient
        // that fades at both ends. The shader is rebuilt on each draw so it follows the current
        // bounds.
        bar.setBackground(new Drawable() {
            final Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas cv) {
                Rect b = getBounds();
                pp.setShader(new LinearGradient(b.left, 0, b.right, 0,
                        new int[]{0x00E0B030, 0x99E0B030, 0x00E0B030},
                        null, Shader.TileMode.CLAMP));
                cv.drawRect(b.left, b.top, b.right, b.top + px(1), pp);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });

        LinearLayout stepper = new LinearLayout(c);
        stepper.setOrientation(HORIZONTAL);
        stepper.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable sb = new GradientDrawable();
        sb.setCornerRadius(px(20));
        sb.setColor(0xFF15140F);
        sb.setStroke(px(1), 0xFF3A382C);
        stepper.setBackground(sb);
        TextView minus = stepButton("\u2212");
        // setQty clamps to 1..maxQty, so pressing minus at 1 or plus at maxQty does nothing.
        minus.setOnClickListener(v -> setQty(qty - 1));
        stepper.addView(minus, new LayoutParams(px(38), px(38)));
        countText = text("1", 18f, 0xFFE9E2ED, true);
        countText.setGravity(Gravity.CENTER);
        stepper.addView(countText, new LayoutParams(px(34), px(38)));
        TextView plus = stepButton("+");
        plus.setOnClickListener(v -> setQty(qty + 1));
        stepper.addView(plus, new LayoutParams(px(38), px(38)));
        bar.addView(stepper, new LayoutParams(-2, px(38)));

        LinearLayout info = new LinearLayout(c);
        info.setOrientation(VERTICAL);
        summary = text("", 13.5f, 0xFFE9E2ED, true);
        summary.setMaxLines(1);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(summary);
        squadText = text("", 11.5f, 0xFF8D9AA1, false);
        squadText.setMaxLines(1);
        squadText.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(squadText);
        LayoutParams ip = new LayoutParams(0, -2, 1);
        ip.leftMargin = px(12);
        ip.rightMargin = px(10);
        bar.addView(info, ip);

        hireButton = text("", 16f, 0xFF10171C, true);
        hireButton.setLetterSpacing(0.08f);
        hireButton.setGravity(Gravity.CENTER);
        hireButton.setPadding(px(18), 0, px(18), 0);
        hireButton.setMinWidth(px(150));
        hireButton.setBackground(new HireBg());
        hireButton.setOnClickListener(v -> hire());
        bar.addView(hireButton, new LayoutParams(-2, px(42)));
        addView(bar, new LayoutParams(-1, -2));

        // Один общий таймер для баннера, блеска кнопки и пульса выбранной
        // карточки; 14 с на цикл.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(14000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(null);
        anim.addUpdateListener(v -> {
            phase = (float) v.getAnimatedValue();
            banner.invalidate();
            hireButton.invalidate();
            // Bounds-checked because typeSel can point past typeCards before build has created the
            // cards.
            if (typeSel >= 0 && typeSel < typeCards.size()) typeCards.get(typeSel).invalidate();
        });

        // Decodes the shared bitmaps on the first construction only; later panels reuse the static
        // copies.
        loadArt(c);
    }

    /** Разбирает каталог наёмников; false, если он пуст или неполон. */
    boolean setCatalog(JSONObject j) {
        if (j == null) return false;
        types.clear();
        allWeapons.clear();
        maxAlive = j.optInt("max", 6);
        maxQty = Math.max(1, j.optInt("q", 4));
        JSONArray ts = j.optJSONArray("types"), ws = j.optJSONArray("weapons");
        if (ts == null || ws == null) return false;
        for (int i = 0; i < ts.length(); i++) {
            JSONObject o = ts.optJSONObject(i);
            if (o == null) continue;
            Type t = new Type();
            t.id = o.optString("id");
            t.name = o.optString("n");
            t.desc = o.optString("d");
            t.price = o.optInt("p");
            t.aim = o.optInt("aim", 3);
            t.hp = o.optInt("hp", 3);
            types.add(t);
        }
        for (int i = 0; i < ws.length(); i++) {
            JSONObject o = ws.optJSONObject(i);
            if (o == null) continue;
            Weapon w = new Weapon();
            w.id = o.optString("id");
            w.name = o.optString("n");
            w.section = o.optString("s");
            w.price = o.optInt("p");
            w.dmg = o.optInt("dmg", 3);
            w.range = o.optInt("range", 3);
            allWeapons.add(w);
        }
        if (types.isEmpty() || allWeapons.isEmpty()) return false;
        // The weapons must be filtered before clamping, because weaponSel indexes the filtered
        // list.
        filterWeapons();
        typeSel = Math.min(typeSel, types.size() - 1);
        weaponSel = Math.min(weaponSel, weapons.size() - 1);
        // Only lowers qty. countText is refreshed by the updateSummary that runs inside build.
        qty = Math.min(qty, maxQty);
        build();
        return true;
    }

    /**
     * weapons falls back to the full catalog in filterWeapons, so it is non-empty whenever
     * allWeapons is.
     */
    boolean ready() { return !types.isEmpty() && !weapons.isEmpty(); }

    /** Отфильтровать оружие по магазину, сохранив выбор, если он ещё виден. */
    private void filterWeapons() {
        // Remembers the selected weapon by id, because its position can move when the visible list
        // is rebuilt.
        String keep = weaponSel >= 0 && weaponSel < weapons.size() ? weapons.get(weaponSel).id : null;
        weapons.clear();
        // Если ни одной позиции нет в магазине — показываем всё.
        boolean haveInv = false;
        // haveInv becomes true if the shop carries at least one catalog weapon. For example, if
        // the catalog has A, B and C and the shop carries only B, the list is [B]. If the shop
        // carries none of them, all three are shown.
        for (Weapon w : allWeapons) if (host.item(w.section) != null) haveInv = true;
        for (Weapon w : allWeapons) {
            if (!haveInv || host.item(w.section) != null) weapons.add(w);
        }
        if (weapons.isEmpty()) weapons.addAll(allWeapons);
        // The old index is clamped first as a fallback. If the remembered id is still visible, the
        // index moves to its new position: "x" at index 2 that is now first gives weaponSel 0.
        weaponSel = Math.min(Math.max(0, weaponSel), weapons.size() - 1);
        if (keep != null) for (int i = 0; i < weapons.size(); i++) {
            if (weapons.get(i).id.equals(keep)) weaponSel = i;
        }
    }

    /** Предметы магазина поменялись: перерисовать или пересобрать плитки. */
    void itemsChanged() {
        // Does nothing before a catalog has been parsed.
        if (allWeapons.isEmpty()) return;
        int before = weapons.size();
        filterWeapons();
        // The tiles are reused when the count is unchanged, because each tile reads
        // weapons.get(idx) when it draws, so a redraw picks up the changed contents. A different
        // count rebuilds the tiles from scratch.
        if (weapons.size() == before && weaponTiles.size() == weapons.size()) {
            // The highlight follows weaponSel, which filterWeapons may have moved.
            for (WeaponTile t : weaponTiles) { t.setSel(t.idx == weaponSel); t.invalidate(); }
            updateSummary();
        } else {
            build();
        }
    }

    /**
     * Call each time the tab appears. Pending polls are removed before posting so that repeated
     * calls never run two poll chains. The card entrance is staggered by 55 ms per card, so the
     * fourth card starts at 225 ms.
     */
    void onShow() {
        if (!anim.isStarted()) anim.start();
        ui.removeCallbacks(squadPoll);
        if (host.inGame()) ui.post(squadPoll);
        updateSummary();
        for (WeaponTile t : weaponTiles) t.invalidate();
        final int n = typeCards.size();
        for (int i = 0; i < n; i++) {
            final TypeCard c = typeCards.get(i);
            c.setAlpha(0f);
            c.setTranslationY(px(18));
            c.animate().alpha(1f).translationY(0)
                    .setStartDelay(60 + i * 55L).setDuration(320)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        scroll.scrollTo(0, 0);
    }

    /**
     * Stops the animator and the poll. The poll would also stop itself once the panel is no longer
     * shown.
     */
    void onHide() {
        anim.cancel();
        ui.removeCallbacks(squadPoll);
    }

    void balanceUpdated() { updateSummary(); }

    /**
     * Recreates all cards and tiles from the current lists. Each click listener captures its
     * index, so the views must be rebuilt whenever either list changes. The final selectType and
     * selectWeapon calls reapply the highlight and refresh the summary.
     */
    private void build() {
        typeRow.removeAllViews();
        typeCards.clear();
        for (int i = 0; i < types.size(); i++) {
            TypeCard card = new TypeCard(getContext(), i);
            final int idx = i;
            card.setOnClickListener(v -> selectType(idx));
            // Zero width with weight 1 gives every card an equal share of the row, with 8 dp gaps
            // after the first card.
            LayoutParams lp = new LayoutParams(0, -1, 1);
            if (i > 0) lp.leftMargin = px(8);
            typeRow.addView(card, lp);
            typeCards.add(card);
        }
        weaponGrid.removeAllViews();
        weaponTiles.clear();
        for (int i = 0; i < weapons.size(); i++) {
            WeaponTile tile = new WeaponTile(getContext(), i);
            final int idx = i;
            tile.setOnClickListener(v -> selectWeapon(idx));
            weaponGrid.addView(tile);
            weaponTiles.add(tile);
        }
        selectType(typeSel);
        selectWeapon(weaponSel);
    }

    /**
     * build passes the already clamped typeSel; a tap on a card that outlived a failed reload of
     * the catalog (see TypeCard.onDraw) is ignored.
     */
    private void selectType(int idx) {
        if (idx >= types.size()) return;
        typeSel = idx;
        // setSel animates only the cards whose state actually changes.
        for (TypeCard c : typeCards) c.setSel(c.idx == idx);
        typeDesc.setText(types.get(idx).desc);
        updateSummary();
    }

    /**
     * No bounds check: it is called with a tile's own index or with weaponSel, which setCatalog
     * and filterWeapons have already clamped.
     */
    private void selectWeapon(int idx) {
        weaponSel = idx;
        for (WeaponTile t : weaponTiles) t.setSel(t.idx == idx);
        updateSummary();
    }

    private void setQty(int n) {
        // Clamps to 1..maxQty and returns early when the value is unchanged, so the pop animation
        // plays only on a real change. For example, plus at qty 4 with maxQty 4 does nothing.
        n = Math.max(1, Math.min(maxQty, n));
        if (n == qty) return;
        qty = n;
        countText.setText(String.valueOf(n));
        countText.setScaleX(1.25f);
        countText.setScaleY(1.25f);
        countText.animate().scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new OvershootInterpolator(2f)).start();
        updateSummary();
    }

    /**
     * The type price plus the weapon surcharge, or 0 when nothing can be selected. Callers widen
     * the result to long before multiplying by qty.
     */
    private int unitPrice() {
        if (!ready()) return 0;
        return types.get(typeSel).price + weapons.get(weaponSel).price;
    }

    private String section() {
        // Builds "merc:<type id>:<weapon id>". It is sent as "s" in the buy request and used as
        // the fallback section in the bought callback.
        return "merc:" + types.get(typeSel).id + ":" + weapons.get(weaponSel).id;
    }

    /** Имя оружия — как в магазине, иначе из каталога. */
    private String weaponName(Weapon w) {
        ShopPage.Item item = host.item(w.section);
        return item != null && item.name != null && !item.name.isEmpty() ? item.name : w.name;
    }

    /**
     * Re-renders all of the order bar from the current state and does nothing until the panel is
     * ready. Call it after anything that affects the price, the balance, the squad count or busy.
     */
    private void updateSummary() {
        if (!ready()) return;
        countText.setText(String.valueOf(qty));
        Type t = types.get(typeSel);
        Weapon wpn = weapons.get(weaponSel);
        summary.setText(t.name + " · " + weaponName(wpn) + (qty > 1 ? " ×" + qty : ""));
        // The squad line differs in game. With 4 of 6 in the squad and qty 3, 4+3 > 6, so the text
        // says the new fighters wait for a free place.
        if (squad >= 0) {
            squadText.setText("В отряде сейчас " + squad + " из " + maxAlive
                    + (squad + qty > maxAlive ? " — новые придут, когда освободится место"
                    : " — прибудут через пару секунд"));
        } else {
            squadText.setText(host.inGame()
                    ? "Прибудут к вам через пару секунд"
                    : "Прибудут к вам, как только вы войдёте в игру");
        }
        long total = (long) unitPrice() * qty;
        long bal = host.balance();
        String head;
        if (busy) head = "НАНИМАЕМ…";
        else if (bal >= 0 && total > bal) head = "ПОПОЛНИТЬ  ";
        else head = "НАНЯТЬ  ";
        SpannableStringBuilder sb = new SpannableStringBuilder(head);
        if (!busy) {
            int a = sb.length();
            // The "●" is a placeholder that the image span replaces with the token drawing. The
            // token is sized to 95% of the button text so it lines up with the digits.
            sb.append("●");
            ShopPage.TokenDrawable td = new ShopPage.TokenDrawable();
            int ts = Math.round(hireButton.getTextSize() * 0.95f);
            td.setBounds(0, 0, ts, ts);
            sb.setSpan(new ShopPage.CenteredImageSpan(td), a, a + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ").append(ShopPage.fmt(total));
        }
        hireButton.setText(sb);
    }

    /**
     * The price, qty, section, wallet and name are copied before the background work starts, so
     * taps made while the request runs do not change it. busy blocks a second purchase until the
     * reply has been handled on the main thread. Every reply path clears busy and restores the
     * button.
     */
    private void hire() {
        if (busy || !ready()) return;
        final int price = unitPrice();
        final int n = qty;
        // Widened before multiplying: a unit price of 150 with qty 3 costs 450, and a balance of
        // 400 opens top-up.
        final long cost = (long) price * n;
        final long bal = host.balance();
        if (bal < 0) {
            host.toast("Нет связи с магазином. Проверьте интернет и откройте магазин ещё раз", false);
            return;
        }
        // Opens top-up without sending anything when the cost exceeds the balance.
        if (cost > bal) { host.topup(); return; }
        final String sec = section();
        final String what = types.get(typeSel).name + " · " + weaponName(weapons.get(weaponSel));
        // busy is set before updateSummary so the label switches to the in-progress text straight
        // away.
        busy = true;
        hireButton.setAlpha(0.75f);
        updateSummary();
        final File d = host.shopDir();
        final String wallet = host.wallet();
        // Runs on the shared single thread. Any exception while building or sending leaves r null,
        // which the UI side reports as no connection with no tokens charged.
        io.execute(() -> {
            ShopApi.Reply r = null;
            try {
                JSONObject body = new JSONObject();
                body.put("w", wallet);
                body.put("s", sec);
                body.put("n", n);
                body.put("p", price);
                r = ShopApi.post(d, "buy", body);
            } catch (Exception ignored) {}
            final ShopApi.Reply rr = r;
            ui.post(() -> {
                busy = false;
                hireButton.setAlpha(1f);
                if (rr == null) {
                    updateSummary();
                    host.toast("Нет связи с магазином — жетоны не списаны", false);
                    return;
                }
                if (rr.ok()) {
                    JSONObject order = rr.body.optJSONObject("order");
                    long before = host.balance();
                    // Uses the server's "balance" if the reply has one; otherwise it assumes the
                    // balance before the purchase minus the cost.
                    host.balanceChanged(before, rr.body.optLong("balance", before - cost));
                    updateSummary();
                    host.toast((n > 1 ? "Отряд нанят: " + what + " ×" + n : "Нанят: " + what)
                            + (host.inGame() ? " — уже в пути" : " — встретит вас в игре"), true);
                    // Reports the purchase only when the reply carries an order object; its
                    // missing fields fall back to the section and count that were sent.
                    if (order != null) {
                        host.bought(order.optString("id"), order.optString("s", sec),
                                order.optInt("n", n));
                    }
                    celebrate();
                } else if (rr.code == 402) {
                    host.balanceChanged(host.balance(), rr.body.optLong("balance", host.balance()));
                    updateSummary();
                    host.topup();
                } else if (rr.code == 403) {
                    updateSummary();
                    host.toast("Кошелёк привязан к другому устройству — напишите в поддержку", false);
                } else if (rr.code == 429) {
                    updateSummary();
                    host.toast("Слишком часто — подождите минуту", false);
                } else {
                    updateSummary();
                    host.toast("Наёмники сейчас недоступны — обновите лаунчер или попробуйте позже", false);
                }
            });
        });
    }

    /** Вспышка на выбранной карточке после найма. */
    private void celebrate() {
        if (typeSel < 0 || typeSel >= typeCards.size()) return;
        TypeCard c = typeCards.get(typeSel);
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        a.setDuration(900);
        a.addUpdateListener(v -> { c.flash = (float) v.getAnimatedValue(); c.invalidate(); });
        a.start();
        c.animate().scaleX(1.06f).scaleY(1.06f).setDuration(140)
                .withEndAction(() -> c.animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(new OvershootInterpolator(2f)).start())
                .start();
    }

    // ── Опрос отряда в игре ──

    private final Runnable squadPoll = new Runnable() {
        public void run() {
            if (!isShown()) return;
            // A negative reading, or not being in game, maps to -1. Otherwise the low byte is the
            // squad count and the next byte is the cap, kept at 1 or more; for example 0x0603
            // gives 3 of 6.
            int s = host.inGame() ? GameActivity.mercSquad() : -1;
            int now = s >= 0 ? (s & 0xFF) : -1;
            if (s >= 0) maxAlive = Math.max(1, (s >> 8) & 0xFF);
            // Redraws only when the count changes. A new cap alone is stored and appears on the
            // next redraw.
            if (now != squad) {
                squad = now;
                updateSummary();
                banner.invalidate();
            }
            ui.postDelayed(this, 1000);
        }
    };

    // ── Арт ──

    private static Bitmap bannerArt;
    private static final String[] TYPE_IDS = {"rookie", "fighter", "veteran", "master"};
    private static final int[] TYPE_ART = {R.drawable.merc_rookie, R.drawable.merc_fighter,
            R.drawable.merc_veteran, R.drawable.merc_master};
    private static final Bitmap[] typeArt = new Bitmap[4];

    /**
     * Returns early once the banner bitmap exists. Any Throwable, including running out of memory,
     * is swallowed and leaves null entries; every draw site checks for null before using a bitmap.
     */
    private static void loadArt(Context c) {
        if (bannerArt != null) return;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            bannerArt = BitmapFactory.decodeResource(c.getResources(), R.drawable.merc_banner, o);
            for (int i = 0; i < typeArt.length; i++) {
                typeArt[i] = BitmapFactory.decodeResource(c.getResources(), TYPE_ART[i], o);
            }
        } catch (Throwable ignored) {}
    }

    /** Портрет бойца из drawable. */
    static Bitmap portrait(Context c, int idx) {
        loadArt(c);
        return typeArt[Math.max(0, Math.min(typeArt.length - 1, idx))];
    }

    /**
     * A known type id picks its own portrait. Any other type uses its catalog position, capped at
     * the last portrait, so the sixth type falls back to the fourth image.
     */
    private Bitmap artFor(Type t) {
        for (int i = 0; i < TYPE_IDS.length; i++) {
            if (TYPE_IDS[i].equals(t.id)) return typeArt[i];
        }
        return typeArt[Math.min(typeArt.length - 1, types.indexOf(t))];
    }

    /** center-crop с фокусом по Y (0..1), зумом и сдвигом по X. */
    private void drawCover(Canvas cv, Bitmap b, RectF dst, float focusY, float zoom, float panX) {
        if (b == null) return;
        float bw = b.getWidth(), bh = b.getHeight();
        float s = Math.max(dst.width() / bw, dst.height() / bh) * zoom;
        float sw = dst.width() / s, sh = dst.height() / s;
        float left = Math.max(0, Math.min(bw - sw, (panX + 0.5f) * (bw - sw)));
        float top = Math.max(0, Math.min(bh - sh, focusY * (bh - sh)));
        cv.drawBitmap(b, new Rect(Math.round(left), Math.round(top),
                Math.round(left + sw), Math.round(top + sh)), dst, paint);
    }

    // ── Вёрстка ──

    private TextView header(String t) {
        TextView h = text(t, 12f, 0xFFA237D9, true);
        h.setLetterSpacing(0.22f);
        return h;
    }

    private LayoutParams headerParams() {
        LayoutParams lp = new LayoutParams(-2, -2);
        lp.topMargin = px(12);
        lp.bottomMargin = px(6);
        return lp;
    }

    private TextView stepButton(String t) {
        TextView b = text(t, 20f, 0xFFBC5EEC, true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable r = new GradientDrawable();
        r.setShape(GradientDrawable.OVAL);
        r.setColor(0xFFFFFFFF);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x40E0B030), null, r));
        return b;
    }

    /**
     * cond chooses between the two shared typefaces; sizes are in sp through setTextSize.
     */
    private TextView text(String t, float sizeSp, int color, boolean cond) {
        TextView tv = new TextView(getContext());
        tv.setText(t);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setTypeface(cond ? SettingsWidgets.COND : SettingsWidgets.COND_REG);
        return tv;
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest. sp below returns unrounded pixels for
     * TextPaint sizes.
     */
    private int px(float d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                getResources().getDisplayMetrics()));
    }

    private float sp(float s) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, s,
                getResources().getDisplayMetrics());
    }

    // ── Баннер ──

    private final class Banner extends View {
        private final TextPaint big = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pill = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint badge = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final String[] pills = {"Идут за вами", "Бьют ваших врагов", "Переходят между уровнями"};

        Banner(Context c) {
            super(c);
            big.setTypeface(SettingsWidgets.COND);
            big.setTextSize(sp(26));
            big.setColor(0xFFE9E2ED);
            big.setLetterSpacing(0.16f);
            small.setTypeface(SettingsWidgets.COND_REG);
            small.setTextSize(sp(12.5f));
            small.setColor(0xFFD8D0B8);
            pill.setTypeface(SettingsWidgets.COND);
            pill.setTextSize(sp(11.5f));
            pill.setColor(0xFFE9E2ED);
            badge.setTypeface(SettingsWidgets.COND);
            badge.setTextSize(sp(12));
            badge.setTextAlign(Paint.Align.CENTER);
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), r = px(10);
            rf.set(0, 0, w, h);
            cv.save();
            clip.reset();
            clip.addRoundRect(rf, r, r, Path.Direction.CW);
            cv.clipPath(clip);
            paint.setColor(0xFF120E0A);
            cv.drawRect(rf, paint);
            // Очень медленное «дыхание» баннера: кадр плывёт и чуть зуммит.
            float br = (float) (0.5 - Math.cos(phase * Math.PI * 2) * 0.5);
            drawCover(cv, bannerArt, rf, 0.42f, 1.06f + br * 0.04f, (br - 0.5f) * 0.18f);
            // Слева темно (текст), дальше сходит на нет.
            paint.setShader(new LinearGradient(0, 0, w, 0,
                    new int[]{0xF00B0907, 0xC00B0907, 0x300B0907, 0},
                    new float[]{0f, 0.34f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRect(rf, paint);
            paint.setShader(new LinearGradient(0, h * 0.55f, 0, h, 0,
                    0xB0000000, Shader.TileMode.CLAMP));
            cv.drawRect(rf, paint);
            paint.setShader(null);
            // Тёплая подсветка у левой кромки.
            paint.setShader(new RadialGradient(px(60), h * 0.35f, h * 1.1f,
                    new int[]{SettingsWidgets.alpha(RED, 0.30f), 0}, null, Shader.TileMode.CLAMP));
            cv.drawRect(rf, paint);
            paint.setShader(null);

            float x = px(16);
            cv.drawText(Lang.t("СВОЙ ОТРЯД"), x, px(38), big);
            // The right 112 dp is reserved so the subtitle stops short of the badge.
            cv.drawText(TextUtils.ellipsize(Lang.t("Выберите бойцов и оружие — они придут к вам в игре "
                    + "и прикроют в любой заварушке"), small, w - x - px(112),
                    TextUtils.TruncateAt.END).toString(), x, px(58), small);

            float pillX = x;
            float py = px(76), ph = px(24);
            for (String s : pills) {
                float pw = pill.measureText(s) + px(30);
                // Stops at the first pill that would come within 10 dp of the right edge; later
                // pills are dropped even if they are shorter.
                if (pillX + pw > w - px(10)) break;
                rf.set(pillX, py, pillX + pw, py + ph);
                paint.setColor(0xA0120F0A);
                cv.drawRoundRect(rf, ph / 2f, ph / 2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(px(1));
                paint.setColor(SettingsWidgets.alpha(0xFFA237D9, 0.55f));
                cv.drawRoundRect(rf, ph / 2f, ph / 2f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFBC5EEC);
                cv.drawCircle(pillX + px(12), py + ph / 2f, px(3), paint);
                // Offsetting the baseline by -(descent+ascent)/2 centres the text vertically in
                // the pill.
                cv.drawText(Lang.t(s), pillX + px(21), py + ph / 2f - (pill.descent() + pill.ascent()) / 2f, pill);
                pillX += pw + px(6);
            }

            // Значок отряда справа.
            String badgeText = squad >= 0 ? (squad + " / " + maxAlive) : ("ДО " + maxAlive);
            String sub = squad >= 0 ? "В ОТРЯДЕ" : "БОЙЦОВ СРАЗУ";
            float bw = px(86), bh = px(46);
            float bx = w - bw - px(12), by = px(12);
            rf.set(bx, by, bx + bw, by + bh);
            paint.setColor(0xC0100D09);
            cv.drawRoundRect(rf, px(8), px(8), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1.2f));
            paint.setColor(SettingsWidgets.alpha(RED, 0.8f));
            cv.drawRoundRect(rf, px(8), px(8), paint);
            paint.setStyle(Paint.Style.FILL);
            // The shared badge paint changes size, colour and letter spacing for each line, and
            // the spacing is reset so the next draw starts clean.
            badge.setTextSize(sp(18));
            badge.setColor(0xFFE9E2ED);
            cv.drawText(Lang.t(badgeText), bx + bw / 2f, by + px(23), badge);
            badge.setTextSize(sp(9.5f));
            badge.setColor(SettingsWidgets.alpha(RED, 1f));
            badge.setLetterSpacing(0.12f);
            cv.drawText(Lang.t(sub), bx + bw / 2f, by + px(38), badge);
            badge.setLetterSpacing(0f);

            // The border is drawn after restoring the clip and inset by half a dp so the whole
            // stroke stays visible.
            cv.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1));
            paint.setColor(0xFF3A2A1C);
            rf.set(px(0.5f), px(0.5f), w - px(0.5f), h - px(0.5f));
            cv.drawRoundRect(rf, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    // ── Карточка типа бойца: портрет и подсветка выбора ──

    private final class TypeCard extends View {
        final int idx;
        float selT, flash;
        private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint price = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint lab = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint art = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final ColorMatrix cm = new ColorMatrix();

        TypeCard(Context c, int idx) {
            super(c);
            this.idx = idx;
            setClickable(true);
            name.setTypeface(SettingsWidgets.COND);
            name.setTextSize(sp(15));
            name.setColor(0xFFE9E2ED);
            name.setLetterSpacing(0.06f);
            price.setTypeface(SettingsWidgets.COND);
            price.setTextSize(sp(14));
            price.setColor(0xFFBC5EEC);
            lab.setTypeface(SettingsWidgets.COND_REG);
            lab.setTextSize(sp(9.5f));
            lab.setColor(0xFFB8B09A);
        }

        /**
         * Animates from the current selT, so a reversal mid-fade continues smoothly; it is a no-op
         * when already at the target.
         */
        void setSel(boolean s) {
            float to = s ? 1f : 0f;
            if (selT == to) return;
            ValueAnimator a = ValueAnimator.ofFloat(selT, to);
            a.setDuration(200);
            a.addUpdateListener(v -> { selT = (float) v.getAnimatedValue(); invalidate(); });
            a.start();
        }

        /**
         * Shrinks slightly on press and springs back on release.
         */
        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? 0.96f : 1f).scaleY(p ? 0.96f : 1f)
                    .setDuration(p ? 70 : 160).start();
        }

        @Override protected void onDraw(Canvas cv) {
            // The card can outlive a catalog reload that left fewer types, so it draws nothing
            // when its index is out of range.
            if (idx >= types.size()) return;
            Type t = types.get(idx);
            float w = getWidth(), h = getHeight(), r = px(9);
            rf.set(0, 0, w, h);
            cv.save();
            clip.reset();
            clip.addRoundRect(rf, r, r, Path.Direction.CW);
            cv.clipPath(clip);
            paint.setColor(0xFF15120D);
            cv.drawRect(rf, paint);
            // Портрет приглушён, на выборе насыщенность и яркость растут.
            cm.setSaturation(0.35f + 0.65f * selT);
            art.setColorFilter(new ColorMatrixColorFilter(cm));
            art.setAlpha(Math.round((0.62f + 0.38f * selT) * 255));
            Bitmap b = artFor(t);
            if (b != null) {
                float bw = b.getWidth(), bh = b.getHeight();
                // Cover scaling like drawCover, centred horizontally and anchored 18% down so
                // faces stay in frame; selection adds 4% zoom.
                float s = Math.max(w / bw, h / bh) * (1.04f + selT * 0.04f);
                float sw = w / s, sh = h / s;
                float cx = (bw - sw) / 2f, cy = (bh - sh) * 0.18f;
                cv.drawBitmap(b, new Rect(Math.round(cx), Math.round(cy),
                        Math.round(cx + sw), Math.round(cy + sh)), rf, art);
            }
            paint.setShader(new LinearGradient(0, h * 0.42f, 0, h,
                    0, 0xF2080604, Shader.TileMode.CLAMP));
            cv.drawRect(rf, paint);
            paint.setShader(null);
            // Внутренний «фонарь» на выбранной — медленно пульсирует.
            if (selT > 0) {
                // sin(phase·8π) gives four pulses per 14 s cycle, about 3.5 s each.
                float pulse = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 8);
                paint.setShader(new RadialGradient(w / 2f, h, h * 0.9f,
                        new int[]{SettingsWidgets.alpha(0xFFA237D9, (0.18f + 0.08f * pulse) * selT), 0},
                        null, Shader.TileMode.CLAMP));
                cv.drawRect(rf, paint);
                paint.setShader(null);
            }
            if (flash > 0) {
                paint.setColor(SettingsWidgets.alpha(0xFFFFE6A0, flash * 0.45f));
                cv.drawRect(rf, paint);
            }

            // Отметки класса: по галочке на ступень.
            float sx = px(10), sy = px(12);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(SettingsWidgets.mix(0xFF9A9684, 0xFFBC5EEC, selT));
            // Draws idx+1 chevrons, so the rank comes from catalog order: the first card gets one
            // and the fourth gets four.
            for (int i = 0; i <= idx; i++) {
                float oy = sy + i * px(5);
                cv.drawLine(sx, oy, sx + px(6), oy + px(4), paint);
                cv.drawLine(sx + px(6), oy + px(4), sx + px(12), oy, paint);
            }
            paint.setStyle(Paint.Style.FILL);

            // Текст-блок внизу.
            float ty = h - px(58);
            cv.drawText(Lang.t(t.name), px(10), ty, name);
            bars(cv, "МЕТКОСТЬ", t.aim, px(10), ty + px(8), w - px(20));
            bars(cv, "ЖИВУЧЕСТЬ", t.hp, px(10), ty + px(20), w - px(20));
            float cy = h - px(9);
            paint.setColor(0xFFFFFFFF);
            float coin = px(7);
            // The token is drawn at the same horizontal inset as the price text and raised by
            // about a third of the text size to sit level with the digits.
            ShopPage.drawToken(cv, paint, px(10) + coin, cy - price.getTextSize() * 0.36f, coin);
            cv.drawText(Lang.t(ShopPage.fmt(t.price)), px(10) + coin * 2f + px(4), cy, price);

            cv.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(selT * 1.2f + 1f));
            paint.setColor(selT > 0
                    ? SettingsWidgets.alpha(0xFFBC5EEC, 0.35f + 0.65f * selT)
                    : 0xFF2E2B22);
            rf.set(px(0.75f), px(0.75f), w - px(0.75f), h - px(0.75f));
            cv.drawRoundRect(rf, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Five segments, with the first `value` filled: a value of 3 lights three, values above 5
         * light all five, and 0 or below lights none. The label column is min(62 dp, 48% of
         * width).
         */
        private void bars(Canvas cv, String title, int value, float x, float y, float w) {
            float labW = Math.min(px(62), w * 0.48f);
            cv.drawText(Lang.t(title), x, y + px(6), lab);
            float bx = x + labW, gap = px(2);
            float bw = (w - labW - gap * 4) / 5f, bh = px(4);
            for (int i = 0; i < 5; i++) {
                float lx = bx + i * (bw + gap);
                paint.setColor(i < value ? SettingsWidgets.mix(0xFFC9A04A, 0xFFBC5EEC, selT) : 0x40FFFFFF);
                cv.drawRect(lx, y + px(1.5f), lx + bw, y + px(1.5f) + bh, paint);
            }
        }
    }

    // ── Плитка оружия ──

    private final class WeaponTile extends View {
        final int idx;
        float selT;
        private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint kind = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint price = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        WeaponTile(Context c, int idx) {
            super(c);
            this.idx = idx;
            setClickable(true);
            name.setTypeface(SettingsWidgets.COND);
            name.setTextSize(sp(13));
            name.setColor(0xFFE9E2ED);
            kind.setTypeface(SettingsWidgets.COND_REG);
            kind.setTextSize(sp(10.5f));
            kind.setColor(0xFF8D9AA1);
            price.setTypeface(SettingsWidgets.COND);
            price.setTextSize(sp(12.5f));
            price.setColor(0xFFBC5EEC);
            price.setTextAlign(Paint.Align.RIGHT);
        }

        void setSel(boolean s) {
            float to = s ? 1f : 0f;
            if (selT == to) return;
            ValueAnimator a = ValueAnimator.ofFloat(selT, to);
            a.setDuration(180);
            a.addUpdateListener(v -> { selT = (float) v.getAnimatedValue(); invalidate(); });
            a.start();
        }

        @Override public void setPressed(boolean p) {
            super.setPressed(p);
            animate().scaleX(p ? 0.965f : 1f).scaleY(p ? 0.965f : 1f)
                    .setDuration(p ? 70 : 160).start();
        }

        @Override protected void onDraw(Canvas cv) {
            if (idx >= weapons.size()) return;
            Weapon wpn = weapons.get(idx);
            float w = getWidth(), h = getHeight(), r = px(8);
            rf.set(0, 0, w, h);
            paint.setShader(new LinearGradient(0, 0, 0, h,
                    SettingsWidgets.mix(0xFF1F1E17, 0xFF33280F, selT), 0xFF0F0E0A, Shader.TileMode.CLAMP));
            cv.drawRoundRect(rf, r, r, paint);
            paint.setShader(null);

            // Иконка оружия из магазина.
            ShopPage.Item item = host.item(wpn.section);
            float iw = w * 0.46f;
            if (item != null && item.icon != null) {
                float ow = item.icon.getWidth(), oh = item.icon.getHeight();
                float fw = iw - px(14), fh = h - px(30);
                float s = Math.min(fw / ow, fh / oh);
                float dw = ow * s, dh = oh * s;
                float dx = px(8) + (fw - dw) / 2f, dy = px(8) + (fh - dh) / 2f;
                if (selT > 0) { // мягкое пятно под оружием на выборе
                    paint.setShader(new RadialGradient(dx + dw / 2, dy + dh / 2, Math.max(dw, dh) * 0.7f,
                            new int[]{SettingsWidgets.alpha(0xFFA237D9, 0.22f * selT), 0}, null,
                            Shader.TileMode.CLAMP));
                    cv.drawRect(0, 0, iw, h, paint);
                    paint.setShader(null);
                }
                paint.setAlpha(Math.round((0.75f + 0.25f * selT) * 255));
                cv.drawBitmap(item.icon, null, new RectF(dx, dy, dx + dw, dy + dh), paint);
                paint.setAlpha(255);
            }

            float tx = iw + px(2), tw = w - tx - px(10);
            // The catalog name is drawn small on top, and the name from weaponName is drawn below
            // it in larger type, up to two lines.
            cv.drawText(TextUtils.ellipsize(Lang.t(wpn.name), kind, tw, TextUtils.TruncateAt.END).toString(),
                    tx, px(18), kind);
            String wn = weaponName(wpn);
            StaticLayout sl = StaticLayout.Builder.obtain(wn, 0,
                            wn.length(), name, Math.max(1, Math.round(tw)))
                    .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false).setLineSpacing(0, 0.9f)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            cv.save();
            cv.translate(tx, px(22));
            sl.draw(cv);
            cv.restore();

            // Характеристики точками: урон + дальность.
            float dotY = h - px(11);
            dots(cv, wpn.dmg, px(10), dotY, 0xFFE5604A);
            dots(cv, wpn.range, px(10) + px(48), dotY, 0xFFC752EF);
            // A price of 0 shows a green "included" label with no token. Otherwise the text is
            // right-aligned and the token sits just left of its measured width.
            String pt = wpn.price == 0 ? "входит" : "+" + ShopPage.fmt(wpn.price);
            if (wpn.price == 0) {
                price.setColor(0xFF86C95A);
                cv.drawText(Lang.t(pt), w - px(10), h - px(8), price);
                price.setColor(0xFFBC5EEC);
            } else {
                float tw2 = price.measureText(pt);
                float cs = px(6);
                cv.drawText(Lang.t(pt), w - px(10), h - px(8), price);
                paint.setColor(0xFFFFFFFF);
                ShopPage.drawToken(cv, paint, w - px(10) - tw2 - px(4) - cs,
                        h - px(8) - price.getTextSize() * 0.36f, cs);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(selT * 1f + 1f));
            paint.setColor(selT > 0
                    ? SettingsWidgets.alpha(0xFFBC5EEC, 0.3f + 0.7f * selT) : 0xFF2D2B21);
            rf.set(px(0.5f), px(0.5f), w - px(0.5f), h - px(0.5f));
            cv.drawRoundRect(rf, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Five dots 8 dp apart, with the first `value` filled in the given colour.
         */
        private void dots(Canvas cv, int value, float x, float y, int color) {
            for (int i = 0; i < 5; i++) {
                paint.setColor(i < value ? color : 0x30FFFFFF);
                cv.drawCircle(x + i * px(8), y, px(2.6f), paint);
            }
        }
    }

    /** Сетка плиток: число колонок зависит от ширины. */
    private final class Tiles extends ViewGroup {
        final int gap = px(8);
        final int cellH = px(78);
        final int minCell = px(170);

        Tiles(Context c) { super(c); }

        private int cols(int w) { return Math.max(2, (w + gap) / (minCell + gap)); }

        @Override protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws);
            int c = cols(w);
            int cw = (w - gap * (c - 1)) / c;
            int n = getChildCount();
            for (int i = 0; i < n; i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
            }
            int rows = (n + c - 1) / c;
            // Rows are rounded up: 5 tiles in 3 columns make 2 rows. No tiles gives zero height.
            setMeasuredDimension(w, rows == 0 ? 0 : rows * cellH + (rows - 1) * gap);
        }

        /**
         * Uses the same column formula as onMeasure so that positions match the measured sizes.
         * Tiles fill row by row.
         */
        @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
            int w = r - l;
            int c = cols(w), cw = (w - gap * (c - 1)) / c;
            int n = getChildCount();
            for (int i = 0; i < n; i++) {
                int x = (i % c) * (cw + gap), y = (i / c) * (cellH + gap);
                getChildAt(i).layout(x, y, x + cw, y + cellH);
            }
        }
    }

    // ── Кнопка «Нанять»: пузырь с медленным блеском ──

    private final class HireBg extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas cv) {
            Rect b = getBounds();
            float rr = b.height() / 2f;
            RectF rf2 = new RectF(b);
            boolean press = hireButton.isPressed();
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    press ? 0xFFD8A830 : 0xFFBC5EEC,
                    press ? 0xFFA8761A : 0xFFC8901E, Shader.TileMode.CLAMP));
            cv.drawRoundRect(rf2, rr, rr, p);
            // блик ходит по кнопке три раза за цикл таймера
            float sx = b.left - b.width() * 0.5f
                    + (phase * 3f % 1f) * b.width() * 2f;
            p.setShader(new LinearGradient(sx, 0, sx + b.width() * 0.35f, 0,
                    new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            cv.save();
            Path pth = new Path();
            pth.addRoundRect(rf2, rr, rr, Path.Direction.CW);
            // The clip keeps the shine band inside the rounded ends.
            cv.clipPath(pth);
            cv.drawRect(rf2, p);
            cv.restore();
            p.setShader(null);
        }
        /**
         * Together with isStateful, this redraws the background when the pressed state changes, so
         * the pressed colours appear.
         */
        @Override protected boolean onStateChange(int[] s) { invalidateSelf(); return true; }
        @Override public boolean isStateful() { return true; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
