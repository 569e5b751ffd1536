/*
 * Robolectric tests that drive GameActivity with the engine loaded through SDLActivity and the
 * servers from Servers.start. Each test builds a launcher-like intent over a temporary folder and
 * opens the game. Every controller is recorded so the @After method can destroy any game still
 * alive. The helpers search the view tree, send down/up touch pairs, and draw the squad HUD. The
 * tests cover the touch pad and its keys, a hired merc on the squad HUD, shop orders opened from
 * the menu pill, the touch inventory, squad chat, and a guest sent back to the launcher when the
 * host leaves.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornetec.anomaly.ShopTest.text;
import static ru.lornetec.anomaly.ShopTest.waitFor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.Relay;
import standin.Servers;
import standin.Shop;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Lists every game this test opened, in order, so endGames can tear them down. squad() puts
     * the host first.
     */
    private final List<ActivityController<GameActivity>> games = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newWallet() throws Exception {
        // Runs ShopTest's own setup before each test.
        new ShopTest().newWallet();
    }

    /** Ends each game as the system does: the engine's game ends and its port 5446 closes. */
    @After
    public void endGames() {
        // Skips games a test already destroyed, such as the host in the host-leaves test.
        for (ActivityController<GameActivity> c : games)
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /** The launcher's intent: the prepared game folder (fsgame.ltx, user.ltx, logs), the shop's folder. */
    private Intent intent() throws Exception {
        // A new folder on every call, so the two games of a squad get separate user.ltx files and
        // logs.
        File own = tmp.newFolder();
        File appdata = new File(own, "appdata");
        new File(appdata, "logs").mkdirs();
        Files.write(new File(appdata, "user.ltx").toPath(), "bind jump kSPACE\n".getBytes());
        return new Intent(app, GameActivity.class)
                .putExtra("fsltx", new File(own, "fsgame.ltx").getPath())
                .putExtra("crash_file", new File(appdata, "logs/crash.txt").getPath())
                .putExtra("shop_dir", shopDir().getPath())
                .putExtra("install_id", CrashReporter.installId(app.getSharedPreferences("launcher", 0)))
                .putExtra("look_sens", 1f).putExtra("btn_scale", 1f).putExtra("btn_alpha", 0.55f);
    }

    /**
     * One shop folder under the app's files, shared by every game in a test; mkdirs is harmless
     * when it already exists.
     */
    private File shopDir() {
        File d = new File(app.getFilesDir(), "shop");
        d.mkdirs();
        return d;
    }

    private GameActivity open(Intent in) {
        Servers.start();
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, in).setup();
        games.add(c);
        return c.get();
    }

    /** Starts the game and lets it load, past its first polls and the credits. */
    private GameActivity start(Intent in) {
        GameActivity g = open(in);
        // Waits for bit value 2 of nativeMenuState, the same condition the pad test waits on
        // before the pad shows.
        waitFor(() -> (GameActivity.nativeMenuState() & 2) != 0);
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        return g;
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order. Returns
     * the first match, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    private static <T extends View> T find(GameActivity g, Class<T> cls) {
        return find(g.getWindow().getDecorView(), cls);
    }

    /**
     * Down and up share one timestamp and one point, given in v's own coordinates.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A control's x and y are shares of the pad's size. For example, x 0.5 on a 1000-px-wide pad
     * taps at 500 px.
     */
    private static void press(TouchControls tc, String id) {
        tap(tc, tc.find(id).x * tc.getWidth(), tc.find(id).y * tc.getHeight());
    }

    /** Draws the squad HUD, as a frame does, so that its buttons have their places. */
    private static void draw(SquadHud hud) {
        // The bitmap takes the HUD's own size, so the HUD must already be laid out with a non-zero
        // width and height.
        hud.draw(new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void padAppearsOnceTheGameIsInAndItsButtonsReachTheEngine() throws Exception {
        GameActivity g = open(intent());
        TouchControls tc = find(g, TouchControls.class);
        // The pad stays hidden until the game is in.
        assertEquals(View.GONE, tc.getVisibility());
        waitFor(() -> (GameActivity.nativeMenuState() & 2) != 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, tc.getVisibility());
        // Drains earlier events so the next assertion sees only this press.
        EngineInput.events();
        press(tc, "jump");
        // One press yields exactly one key-down line and one key-up line.
        assertEquals("key down 62\nkey up 62\n", EngineInput.events());
    }

    @Test
    public void aHiredMercJoinsTheSquadHudAndTakesItsOrders() throws Exception {
        GameActivity g = start(intent());
        SquadHud hud = find(g, SquadHud.class);
        assertEquals(View.GONE, hud.getVisibility());
        String w = ShopApi.wallet(g);
        // Gives the wallet enough to pay for the merc bought below.
        Shop.credit(w, 1000);
        JSONObject buy = new JSONObject().put("w", w).put("s", "merc:fighter:abakan").put("n", 1);
        assertTrue(ShopApi.post(shopDir(), "buy", buy).ok());
        // 20 s of looper time for the game to pick up the paid order.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> {
            idle();
            return hud.getVisibility() == View.VISIBLE;
        });
        // mercStatus starts "#|" followed by the current order index. It is 0 at first, then 1 and
        // 3 after the two taps below.
        assertTrue(GameActivity.mercStatus().startsWith("#|0|"));
        assertTrue(GameActivity.mercStatus().contains("|Сыч|АН-94"));
        draw(hud);
        // at its default place the HUD leaves the torch free
        TouchControls tc = find(g, TouchControls.class);
        // The decor view takes window coordinates, so the pad's offset in the window is added to
        // the control's place.
        int[] at = new int[2];
        tc.getLocationInWindow(at);
        EngineInput.events();
        TouchControls.Ctl torch = tc.find("torch");
        tap(g.getWindow().getDecorView(), at[0] + torch.x * tc.getWidth(), at[1] + torch.y * tc.getHeight());
        assertEquals("key down 40\nkey up 40\n", EngineInput.events());
        // the command bar under the header: ЗА МНОЙ, СТОЯТЬ, КО МНЕ, ТУДА across the HUD
        float y = CsHome.dp(g, 3 + 20 + 5 + 13);
        // Four equal buttons span the width, with centres at 1/8, 3/8, 5/8 and 7/8. So 3/8 hits
        // the second button (index 1) and 7/8 the fourth (index 3). y is 3 + 20 + 5 + 13 = 41 dp
        // from the HUD's top.
        tap(hud, hud.getWidth() * 3 / 8f, y);
        assertTrue(GameActivity.mercStatus().startsWith("#|1|"));
        tap(hud, hud.getWidth() * 7 / 8f, y);
        assertTrue(GameActivity.mercStatus().startsWith("#|3|"));
    }

    @Test
    public void thePillOpensTheShopInTheMenuAndWalletOrdersReachTheEngineAndAreAcked() throws Exception {
        GameActivity g = start(intent());
        String w = ShopApi.wallet(g);
        Shop.credit(w, 100);
        JSONObject buy = new JSONObject().put("w", w).put("s", "medkit").put("n", 1);
        // Keeps the order id so the engine's delivery can be matched to it.
        String id = ShopApi.post(shopDir(), "buy", buy).body.getJSONObject("order").getString("id");
        View decor = g.getWindow().getDecorView();
        // The pill is absent while the game is playing; a back press opens the menu that shows it.
        assertNull(text(decor, "●  МАГАЗИН"));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        text(decor, "●  МАГАЗИН").performClick();
        assertEquals("МАГАЗИН", text(decor, "МАГАЗИН").getText().toString());
        // An empty orders list means the game has acknowledged the order.
        waitFor(() -> {
            idle();
            try {
                return ShopApi.get(shopDir(), "wallet?w=" + w).body.getJSONArray("orders").length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The engine and delivered.txt each hold the id once, one per line.
        assertEquals(id + "\n", GameActivity.nativeShopDone());
        assertEquals(id + "\n", new String(Files.readAllBytes(new File(shopDir(), "delivered.txt").toPath())));
    }

    @Test
    public void theTouchInventoryShowsWhileTheEngineHasItOpenAndTapsReachIt() throws Exception {
        // Switches the touch inventory on in the launcher prefs before the game starts.
        app.getSharedPreferences("launcher", 0).edit().putBoolean("touch_windows_on", true).commit();
        GameActivity g = start(intent());
        InvOverlay inv = find(g, InvOverlay.class);
        TouchControls tc = find(g, TouchControls.class);
        assertEquals(View.GONE, inv.getVisibility());
        press(tc, "inventory");
        idle();
        assertTrue(inv.showing());
        // While the inventory shows, the pad is INVISIBLE rather than GONE; closing the inventory
        // brings it back to VISIBLE.
        assertEquals(View.INVISIBLE, tc.getVisibility());
        text(inv, "Аптечка").performClick();
        idle();
        // Tapping an item changes its label to its name and a count.
        assertEquals("Аптечка\n×1", text(inv, "Аптечка").getText().toString());
        text(inv, "Закрыть").performClick();
        idle();
        assertEquals(View.GONE, inv.getVisibility());
        assertEquals(View.VISIBLE, tc.getVisibility());
    }

    /** A host's game and a guest's game of one squad, joined through the relay stand-in. */
    private GameActivity[] squad() throws Exception {
        // Both games join this one relay.
        String relay = Relay.start();
        // Clears a state left by an earlier test so that the wait below sees only this host's
        // room.
        GameActivity.coopState = "";
        GameActivity host = start(intent().putExtra("coop_role", "host").putExtra("coop_room", "r10")
                .putExtra("coop_relay", relay).putExtra("coop_key", "k10"));
        // The guest starts only after the host's room is open.
        waitFor(() -> GameActivity.coopState.equals("Отряд открыт — ждём бойцов"));
        GameActivity guest = start(intent().putExtra("coop_role", "guest").putExtra("coop_room", "r10")
                .putExtra("coop_relay", relay).putExtra("coop_key", "k10"));
        // the engine here is both ends: the host's player and the guest's, each seen by the other
        waitFor(() -> GameActivity.coopStatus().split("\n").length == 2);
        return new GameActivity[] {host, guest};
    }

    @Test
    public void aChatLineIsSentAndShown() throws Exception {
        GameActivity guest = squad()[1];
        SquadHud hud = find(guest, SquadHud.class);
        waitFor(() -> {
            idle();
            return hud.getVisibility() == View.VISIBLE;
        });
        draw(hud);
        // chatRect is private and only gets its place from draw, which is why draw runs first.
        Field f = SquadHud.class.getDeclaredField("chatRect");
        f.setAccessible(true);
        RectF chat = (RectF) f.get(hud);
        tap(hud, chat.centerX(), chat.centerY());
        // Takes the first EditText in the guest's window.
        EditText input = find(guest, EditText.class);
        assertTrue(input.isShown());
        input.setText("Иду к вам");
        text(guest.getWindow().getDecorView(), "Отправить").performClick();
        // The sent line shows with the sender's prefix.
        assertEquals("Сталкер: Иду к вам", text(guest.getWindow().getDecorView(), "Сталкер:").getText().toString());
    }

    @Test
    public void theGuestGoesBackToTheLauncherWhenTheHostLeaves() throws Exception {
        GameActivity[] squad = squad();
        // games.get(0) is the host, because squad() opens it first.
        games.get(0).pause().stop().destroy();
        waitFor(() -> squad[1].isFinishing());
        Intent back = shadowOf(squad[1]).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Командир вышел из игры — отряд распущен.", back.getStringExtra("coop_ended"));
    }
}
