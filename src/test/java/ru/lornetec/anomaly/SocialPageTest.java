package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lornetec.anomaly.ShopTest.text;
import static ru.lornetec.anomaly.ShopTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hub;
import standin.Relay;
import standin.Servers;
import standin.Social;

@RunWith(RobolectricTestRunner.class)
public class SocialPageTest {

    @Before
    public void freshZone() throws Exception {
        // Each test starts from empty Social and Hub data, so players, friends and messages from
        // one test never reach another.
        Servers.start();
        Social.reset();
        Hub.reset();
    }

    /** The launcher with «СТАЛКЕРЫ» tapped and the first tab loaded. */
    private static LauncherActivity openHub() {
        LauncherActivity a = LauncherActivityTest.launch().get();
        a.hud.community.performClick();
        // The online counter appears only once the first tab has loaded, so a non-null social
        // alone is not enough to wait for.
        waitFor(() -> a.social != null && text(a.social.view(), "● в игре") != null);
        return a;
    }

    /** Taps the tab bar over tab i and waits until the tab shows a view of type c. */
    private static <T extends View> T tab(SocialPage hub, int i, Class<T> c) {
        HubViews.TabBar bar = hub.tabs;
        // The bar is split into 8 equal slots, and the tap lands at the centre of slot i. With a
        // width of 800 and i = 2, x = 250.
        float x = bar.getWidth() / 8f * (i + .5f), y = bar.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP at the same point make a tap.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // The tab index changes on the touch itself; its content may arrive later.
        assertEquals(i, hub.tab);
        waitFor(() -> !all(hub.view(), c).isEmpty());
        return all(hub.view(), c).get(0);
    }

    /** Shown views of type c under v, in order. */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v) && v.isShown()) out.add(c.cast(v));
        // The instanceof check guards the cast, and a non-group gives zero rounds. The order is
        // pre-order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        }
        return out;
    }

    private static SocialViews.Plate plate(View root, String text) {
        for (SocialViews.Plate p : all(root, SocialViews.Plate.class)) if (p.text.equals(text)) return p;
        throw new AssertionError("no plate " + text);
    }

    @Test
    public void opensFromTheLauncherAndEachTabShowsTheStandInsData() throws Exception {
        // Befriended before the page opens, so Клык already shows in the Squad tab.
        Hub.befriend(ShopApi.wallet(RuntimeEnvironment.getApplication()), "Клык");
        LauncherActivity a = openHub();
        SocialPage hub = a.social;
        assertEquals("● в игре 4 · в лаунчере 1", text(hub.view(), "● в игре").getText().toString());
        assertNotNull(all(hub.view(), HubViews.HubMap.class).get(0));
        tab(hub, SocialPage.DOSSIER, SocialViews.Plate.class);
        assertNotNull(text(hub.view(), "У вас ещё нет сталкера"));
        assertEquals("Стрелок", tab(hub, SocialPage.TOP, SocialViews.Podium.class).top[0].optString("nick"));
        tab(hub, SocialPage.FRIENDS, EditText.class);
        assertEquals("в игре · Кордон", text(hub.view(), "в игре").getText().toString());
        tab(hub, SocialPage.CLANS, SocialViews.InfluenceBar.class);
        assertNotNull(text(hub.view(), "[ДЗР] Долг Зоны"));
        assertEquals("Жетоны", tab(hub, SocialPage.GIFTS, SocialViews.Stage.class).name);
        tab(hub, SocialPage.CONTRACTS, SocialViews.ContractCard.class);
        assertEquals(3, all(hub.view(), SocialViews.ContractCard.class).size());
        tab(hub, SocialPage.SQUAD, SocialViews.Scene.class);
        assertNotNull(text(hub.view(), "Клык"));
        assertNotNull(plate(hub.view(), "Вступить"));
        a.onBackPressed();
        assertNull(a.social);
        assertFalse(hub.view().isAttachedToWindow());
    }

    @Test
    public void theMessageListShowsTheServersStateAgainAfterAThread() throws Exception {
        String me = ShopApi.wallet(RuntimeEnvironment.getApplication());
        Hub.write("Клык", me, "Есть дело");
        Hub.write("Клык", me, "Зайди в бар");
        SocialPage hub = openHub().social;
        // Two unread messages from one sender show as "● 2" on the thread's row.
        hub.onDm();
        waitFor(() -> text(hub.view(), "● 2") != null);
        ((View) text(hub.view(), "● 2").getParent()).performClick();
        waitFor(() -> text(hub.view(), "Зайди в бар") != null && text(hub.view(), "СООБЩЕНИЯ") == null);
        assertTrue(hub.back());
        // On return the list is fetched again: the unread mark is gone and the last line shows.
        waitFor(() -> text(hub.view(), "СООБЩЕНИЯ") != null && text(hub.view(), "● 2") == null);
        assertNotNull(text(hub.view(), "Зайди в бар")); // the thread's last line, now read
    }

    @Test
    public void makingACharacterShowsTheNickInTheHeader() throws Exception {
        LauncherActivity a = openHub();
        SocialPage hub = a.social;
        assertNull(hub.top.nick);
        hub.top.listener.onMe();
        all(hub.view(), EditText.class).get(0).setText("Меченый");
        // The fifth avatar (index 4) stores portrait 5.
        all(hub.view(), SocialViews.Avatar.class).get(4).performClick();
        plate(hub.view(), "Создать").performClick();
        waitFor(() -> "Меченый".equals(hub.top.nick));
        assertEquals(5, hub.top.portrait);
        assertEquals("Меченый", Social.player(ShopApi.wallet(a)).getString("nick"));
        assertTrue(all(hub.view(), EditText.class).isEmpty());
    }

    @Test
    public void claimingAContractMarksItClaimedAndRaisesTheXp() {
        SocialPage hub = openHub().social;
        HubViews.LevelRing ring = tab(hub, SocialPage.CONTRACTS, HubViews.LevelRing.class);
        assertEquals(0, ring.xp);
        SocialViews.ContractCard card = all(hub.view(), SocialViews.ContractCard.class).get(0);
        assertTrue(card.claimable());
        card.performClick();
        waitFor(() -> card.contract.optBoolean("claimed"));
        assertFalse(card.claimable());
        // Claiming the first contract gives 150 xp, and at 150 xp the ring shows level 2.
        assertEquals(150, ring.xp);
        assertEquals(2, ring.level);
    }

    @Test
    public void theSquadTabStartsTheGameWithTheRoomTheStandInMade() throws Exception {
        // The player already has a nick before the hub opens.
        Social.player(ShopApi.wallet(RuntimeEnvironment.getApplication())).put("nick", "Меченый");
        // Without archives in the game folder the squad's game would not start.
        PlayTest.gameFolder(null);
        LauncherActivity a = openHub();
        tab(a.social, SocialPage.SQUAD, SocialViews.Scene.class);
        plate(a.social.view(), "Собрать отряд").performClick();
        Intent[] game = new Intent[1];
        waitFor(() -> (game[0] = shadowOf(a).getNextStartedActivity()) != null);
        Social.Squad squad = Social.squadOf(ShopApi.wallet(a));
        assertEquals(GameActivity.class.getName(), game[0].getComponent().getClassName());
        assertEquals("host", game[0].getStringExtra("coop_role"));
        assertEquals(squad.room, game[0].getStringExtra("coop_room"));
        // The key is the one Hub.key derives from the room name.
        assertEquals(Hub.key(squad.room), game[0].getStringExtra("coop_key"));
        assertEquals(Relay.start(), game[0].getStringExtra("coop_relay"));
        assertEquals(a.shopDir().getPath(), game[0].getStringExtra("shop_dir"));
    }
}
