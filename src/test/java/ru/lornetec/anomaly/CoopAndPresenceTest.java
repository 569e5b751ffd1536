/*
 * Robolectric tests for co-op and presence features: recovery of co-op logs at launch, a host and
 * guest CoopTunnel joined through the relay from Relay.start, the community card's online and
 * unread counts, and the CoopKeepAlive foreground service. The helpers poll a condition with a
 * bounded wait, read an exact number of bytes from a socket, and write a file after creating its
 * folders. Social and Presence keep static state between tests, so the tests that read it clear or
 * stop it first.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornetec.anomaly.LauncherActivityTest.launch;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Relay;
import standin.Social;

@RunWith(RobolectricTestRunner.class)
public class CoopAndPresenceTest {

    /**
     * Every socket in these tests, both listening and connecting, uses the loopback interface.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Polls every 50 ms for at most 300 rounds, about 15 s, then checks once more and asserts. A
     * condition that never turns true fails the test instead of letting it run on.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads exactly n bytes, so callers pass UTF-8 byte lengths, not letter counts. readFully
     * blocks until all n bytes arrive or throws EOFException. The 15 s read timeout turns a
     * stalled peer into a SocketTimeoutException.
     */
    private static String read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        s.setSoTimeout(15_000);
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Creates the parent folders first so nested paths such as coop-logs/active.json can be
     * written; an existing file is overwritten.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Leaves one saved chunk (seq 2) and an active.json describing an interrupted session (seq 3).
     * Launching should send both in order, mark the last one final with the engine log and a
     * reason, and empty the folder.
     */
    @Test
    public void launcherSendsSavedChunksAndTheInterruptedSession() throws Exception {
        // Clears uploads from earlier tests so the count of 2 below covers only this launch.
        Social.reset();
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getFilesDir(), "logs");
        write(new File(logs, "xray.log"), "загрузка уровня l01_escape\n");
        File dir = new File(app.getFilesDir(), "coop-logs");
        write(new File(dir, "chunk-1000-2.json"), "{\"session\":\"5e55\",\"seq\":2,\"final\":false}");
        // With engine_off 0, the engine field expected below is the whole of xray.log. The crash
        // path is empty.
        write(new File(dir, "active.json"), new JSONObject().put("room", "r7").put("session", "5e55")
                .put("role", "guest").put("seq", 3).put("logs", logs.getPath()).put("crash", "")
                .put("engine", "xray.log").put("engine_off", 0).toString());

        launch();
        // Joins the recovery thread by name, for up to 20 s, so the assertions see finished
        // uploads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("coop-log-recover")) {
                t.join(20_000);
            }
        }
        List<JSONObject> got = Social.coopLogs();
        // The saved chunk comes first, then the final chunk built from active.json.
        assertEquals(2, got.size());
        assertEquals(2, got.get(0).getInt("seq"));
        JSONObject last = got.get(1);
        assertEquals("5e55", last.getString("session"));
        assertEquals(3, last.getInt("seq"));
        assertTrue(last.getBoolean("final"));
        // "me" carries this install's SocialApi.id.
        assertEquals(SocialApi.id(app), last.getString("me"));
        assertEquals("загрузка уровня l01_escape\n", last.getString("engine"));
        assertEquals("процесс игры завершился без выхода (система закрыла игру или вылет без отчёта)",
                last.getString("reason"));
        // Both the chunk file and active.json are gone once sent.
        assertEquals(0, dir.list().length);
    }

    /**
     * A ServerSocket on CoopTunnel.ENGINE_PORT plays the host's game. The guest's game connects to
     * the guest tunnel's local port, and bytes must cross in both directions. Two raw JOINs then
     * fill the room, so a fresh guest connection is refused.
     */
    @Test
    public void tunnelCarriesBytesBothWaysAndAFullSquadTurnsAGuestAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Relay.start returns "host:port"; only the port after the colon is used.
        int port = Integer.parseInt(Relay.start().split(":")[1]);
        List<String> hostStates = new CopyOnWriteArrayList<>();
        List<String> guestStates = new CopyOnWriteArrayList<>();
        // The listener keeps only the state text; its second argument is ignored.
        CoopTunnel host = new CoopTunnel(app, true, "127.0.0.1", port, "r1", "k1", (st, n) -> hostStates.add(st));
        CoopTunnel guest = new CoopTunnel(app, false, "127.0.0.1", port, "r1", "k1", (st, n) -> guestStates.add(st));
        try (ServerSocket engine = new ServerSocket(CoopTunnel.ENGINE_PORT, 5, LOOPBACK)) {
            engine.setSoTimeout(15_000);
            host.start();
            // The guest starts only once the host has opened the room.
            await(() -> hostStates.contains("Отряд открыт — ждём бойцов"));
            guest.start();
            await(() -> guestStates.contains("Ждём игру"));
            try (Socket guestGame = new Socket(LOOPBACK, CoopTunnel.guestPort(app))) {
                guestGame.getOutputStream().write("привет".getBytes(StandardCharsets.UTF_8));
                try (Socket hostGame = engine.accept()) {
                    // "привет" is six Cyrillic letters at two UTF-8 bytes each, so 12 bytes;
                    // "приём" is five letters, so 10 bytes.
                    assertEquals("привет", read(hostGame, 12));
                    hostGame.getOutputStream().write("приём".getBytes(StandardCharsets.UTF_8));
                    assertEquals("приём", read(guestGame, 10));
                    // the guest leaves first: had the host's end closed first, the relay would drop
                    // the guest on the host's word and send the host no word of it
                    guestGame.close();
                    await(() -> hostStates.contains("Боец вышел из отряда"));
                }
            }
            // two other stalkers fill the squad
            for (int i = 0; i < 2; i++) {
                // Each JOIN must get exactly "OK\n", three bytes. These sockets stay open so that
                // they keep their places in the squad.
                Socket other = new Socket(LOOPBACK, port);
                other.getOutputStream().write("JOIN r1 k1\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("OK\n", read(other, 3));
            }
            // A new game connection makes the guest tunnel try the room again, and the relay now
            // answers that it is full.
            try (Socket again = new Socket(LOOPBACK, CoopTunnel.guestPort(app))) {
                await(() -> guestStates.contains("Отряд уже полный"));
            }
        } finally {
            // Stops both tunnels even when an assertion failed.
            host.stop();
            guest.stop();
        }
    }

    @Test
    public void communityCardShowsTheOnlineCountAndUnreadMessages() throws Exception {
        Presence.stop(); // the pulse of an earlier test's launcher
        Social.reset();
        // Gives this install's id 4 unread messages, which the badge must show.
        Social.unread(SocialApi.id(RuntimeEnvironment.getApplication()), 4);
        CsHome.CommunityCard card = launch().get().hud.community;
        // online and badge are private fields, so they are read by reflection.
        Field online = CsHome.CommunityCard.class.getDeclaredField("online");
        Field badge = CsHome.CommunityCard.class.getDeclaredField("badge");
        online.setAccessible(true);
        badge.setAccessible(true);
        // Each poll runs the main looper so that posted UI updates land. A negative online count
        // counts as not loaded yet.
        await(() -> {
            ShadowLooper.idleMainLooper();
            try {
                return online.getInt(card) >= 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // This install is the only one present.
        assertEquals(1, Social.online());
        assertEquals(1, online.getInt(card));
        assertEquals(4, badge.getInt(card));
    }

    @Test
    public void keepAliveHoldsTheGameInTheForegroundUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        CoopKeepAlive.stop(app); // no session yet: nothing to stop
        // With true, the notification title checked below is the commander's.
        CoopKeepAlive.start(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the test builds it from the
        // recorded intent and delivers startCommand. That makes the service post its foreground
        // notification.
        CoopKeepAlive service = Robolectric.buildService(CoopKeepAlive.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Вы командир отряда", n.extras.getString(Notification.EXTRA_TITLE));
        CoopKeepAlive.stop(app);
        // stop must issue a stopService aimed at CoopKeepAlive.
        assertEquals(CoopKeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
