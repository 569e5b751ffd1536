/*
 * Checks the shop opened from the launcher against the servers reached through ShopApi. It covers
 * browsing and stepping back, the top-up and payment pages, purchases the server accepts or
 * refuses, and hiring. openShop credits a wallet through Shop and waits until the page has loaded
 * a balance. waitFor polls a condition while running the main looper, and text finds a visible
 * label by its prefix. newWallet clears ShopApi's static cached wallet before each test, so the
 * balance starts from the amount credited in that test.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.Shop;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** ShopApi keeps the wallet for the process; each test has a new install id, so a new empty wallet. */
    @Before
    public void newWallet() throws Exception {
        // Reflection is used because cachedWallet is a private static field. Setting it to null
        // drops the wallet kept from an earlier test.
        Field f = ShopApi.class.getDeclaredField("cachedWallet");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The launcher with its «Магазин» tapped once the stand-in has put tokens on its wallet. */
    private static LauncherActivity openShop(long tokens) {
        LauncherActivity a = LauncherActivityTest.launch().get();
        // The tokens are credited before the tap, so the first balance the page loads already
        // includes them.
        Shop.credit(ShopApi.wallet(a), tokens);
        a.hud.shop.performClick();
        // The page counts as loaded once balance() is at least zero, so a wallet credited with 0
        // tokens still passes.
        waitFor(() -> a.shop.balance() >= 0);
        return a;
    }

    static void waitFor(BooleanSupplier done) {
        // The loop uses real time, not the shadow clock, because the shop's work runs on other
        // threads. It sleeps 10 ms between looper runs and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown TextView under v whose text starts with prefix. */
    static TextView text(View v, String prefix) {
        // Unlike NewsAndUpdatesTest.find, this matches only shown views and compares by prefix, so
        // labels on hidden pages of the shop are never returned.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static JSONObject wallet(LauncherActivity a) throws Exception {
        // The wallet is read straight from the server, not from the page, to check the balance and
        // orders it holds.
        return ShopApi.get(a.shopDir(), "wallet?w=" + ShopApi.wallet(a)).body;
    }

    @Test
    public void opensFromTheLauncherWithTheStandInStorefrontAndBackStepsOut() {
        LauncherActivity a = openShop(0);
        ShopPage shop = a.shop;
        assertTrue(shop.view().isShown());
        assertEquals("Новичок", shop.kits().get(0).name);
        // A wallet credited with 0 tokens shows as «● 0  +».
        assertEquals("● 0  +", text(shop.view(), "●").getText().toString());
        shop.openKits();
        assertEquals("НАБОРЫ", text(shop.view(), "НАБОРЫ").getText().toString());
        // The first back leaves the kits list but keeps the same ShopPage. The second back closes
        // the shop and detaches its view.
        a.onBackPressed();
        assertSame(shop, a.shop);
        assertEquals("МАГАЗИН", text(shop.view(), "МАГАЗИН").getText().toString());
        a.onBackPressed();
        assertNull(a.shop);
        assertFalse(shop.view().isAttachedToWindow());
    }

    @Test
    public void tooFewTokensLeadToTheTopUpAndItsPaymentPage() {
        LauncherActivity a = openShop(100);
        a.shop.openItem(a.shop.item("wpn_ak74"));
        text(a.shop.view(), "ПОПОЛНИТЬ").performClick();
        // «99 ₽» is the top-up pack. Its payment URL carries the wallet id, and PayActivity must
        // load exactly that URL in its web view.
        text(a.shop.view(), "99 ₽").performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        String url = "https://launcher-site.example/pay/pack1?w=" + ShopApi.wallet(a);
        assertEquals(url, pay.getStringExtra("url"));
        PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertEquals(url, shadowOf(p.web).getLastLoadedUrl());
    }

    @Test
    public void aPurchaseTheServerFindsShortOfTokensOpensTheTopUp() throws Exception {
        LauncherActivity a = openShop(1000);
        // the wallet spends elsewhere (the game, another device) while the shop still shows 1000
        JSONObject elsewhere = new JSONObject().put("w", ShopApi.wallet(a)).put("s", "medkit").put("n", 5);
        assertTrue(ShopApi.post(a.shopDir(), "buy", elsewhere).ok());
        a.shop.openItem(a.shop.item("wpn_ak74"));
        text(a.shop.view(), "КУПИТЬ").performClick();
        // The refused purchase makes the page show the server's balance of 600, so the medkits
        // cost 1000 − 600 = 400. The page then switches to the top-up page, and the medkit buy
        // stays the only order.
        waitFor(() -> a.shop.balance() == 600);
        assertEquals("ПОПОЛНЕНИЕ", text(a.shop.view(), "ПОПОЛНЕНИЕ").getText().toString());
        assertEquals(1, wallet(a).getJSONArray("orders").length());
    }

    @Test
    public void aCreditedPurchaseLowersTheBalanceAndTheWalletListsTheOrder() throws Exception {
        LauncherActivity a = openShop(5000);
        a.shop.openOffer(a.shop.kits().get(0));
        text(a.shop.view(), "+").performClick();
        text(a.shop.view(), "КУПИТЬ").performClick();
        // Two «Новичок» kits at 1200 each make 5000 − 2400 = 2600, and the server's wallet must
        // report the same balance.
        waitFor(() -> a.shop.balance() == 5000 - 2 * 1200);
        assertEquals("Куплено: Новичок ×2 — ждёт вас в игре", text(a.shop.view(), "Куплено").getText().toString());
        JSONObject w = wallet(a);
        assertEquals(2600, w.getLong("balance"));
        JSONArray orders = w.getJSONArray("orders");
        assertEquals(1, orders.length());
        assertEquals("kit:novice", orders.getJSONObject(0).getString("s"));
        assertEquals(2, orders.getJSONObject(0).getInt("n"));
    }

    @Test
    public void hiringAMercenaryBuysThroughTheShop() throws Exception {
        LauncherActivity a = openShop(5000);
        text(a.shop.view(), "СВОЙ ОТРЯД").performClick();
        text(a.shop.view(), "НАНЯТЬ").performClick();
        // the panel's picks: the second type (Боец, 600) with the weapon it keeps (Абакан, +200)
        waitFor(() -> a.shop.balance() == 4200);
        JSONArray orders = wallet(a).getJSONArray("orders");
        assertEquals(1, orders.length());
        // 4200 = 5000 − 600 − 200. The order code names both the type and the weapon.
        assertEquals("merc:fighter:abakan", orders.getJSONObject(0).getString("s"));
    }

    @Test
    public void donateOpensThePaymentPage() {
        LauncherActivity a = LauncherActivityTest.launch().get();
        // Donate must open PayActivity with the DONATE url as its extra.
        a.hud.donate.performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(LauncherActivity.DONATE, pay.getStringExtra("url"));
    }
}
