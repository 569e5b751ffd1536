/*
 * Robolectric tests of downloading the game. The tests build a .tar.xz of FILES and serve it
 * through Archive, then tap «Играть» and «Скачать» in the launcher and run the DownloadService
 * that this starts. They wait for the "game-download" worker thread and then check the outcome.
 * The outcomes checked are: files unpacked into the folder that play later finds, a stopped
 * download that resumes with an open-ended Range request, and a missing archive reported as an
 * HTTP 404 error. Archive and Texts are reset after each test.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornetec.anomaly.LauncherActivityTest.launch;
import static ru.lornetec.anomaly.NewsAndUpdatesTest.find;
import static ru.lornetec.anomaly.NewsAndUpdatesTest.latestDialog;
import static ru.lornetec.anomaly.NewsAndUpdatesTest.settle;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import standin.Archive;
import standin.Texts;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {

    /** The game's files as the test writes them: incompressible bytes (stored chunks) and text (LZMA chunks). */
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    static {
        // The fixed seed makes FILES, and so the archive, the same on every run.
        Random r = new Random(16);
        // 200 000 random bytes barely compress.
        byte[] noise = new byte[200_000];
        r.nextBytes(noise);
        StringBuilder text = new StringBuilder();
        // Grows the text to at least 900 000 ASCII characters, so its UTF-8 length is the same
        // number of bytes.
        while (text.length() < 900_000) {
            text.append("level_").append(r.nextInt(5000)).append(" = ").append(r.nextInt(100)).append('\n');
        }
        FILES.put("db/configs/configs.db0", noise);
        FILES.put("db/levels/levels.db0", text.toString().getBytes(StandardCharsets.UTF_8));
        FILES.put("fsgame.ltx", "$fs_root$ = false | false | $fs_root$\n".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void resetServers() {
        Archive.reset();
        Texts.reset();
    }

    /** FILES in a .tar.xz, as the server keeps the game. */
    private static byte[] archive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // LZMA2 preset 3. Closing the tar stream in try-with-resources also closes the XZ stream,
        // which finishes the archive before toByteArray reads it.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(bytes, new LZMA2Options(3)))) {
            for (Map.Entry<String, byte[]> f : FILES.entrySet()) {
                TarArchiveEntry e = new TarArchiveEntry(f.getKey());
                // The size goes into the tar header, so it must be set before putArchiveEntry.
                e.setSize(f.getValue().length);
                tar.putArchiveEntry(e);
                tar.write(f.getValue());
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Taps «Играть» with no game folder (or an unfinished one), then «Скачать», and runs the service it starts. */
    private static ServiceController<DownloadService> download(LauncherActivity a) {
        // Keeps the latest dialog so the test can prove the tap opened a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        a.hud.play.performClick();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        find(latestDialog(), "Скачать").performClick();
        // Robolectric only records startService, so the service is built from that intent and
        // given startId 1.
        Intent start = shadowOf(a.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    /** Waits for the download's worker (well within its read timeout), then lets the service and the launcher show how it ended. */
    private static void end() throws InterruptedException {
        // Joins only the thread named "game-download" and fails if it is still alive after 10 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game-download")) {
                t.join(10_000);
                assertFalse(t.isAlive());
            }
        }
        // Runs posted main-thread work so the service's and launcher's updates are shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static File folder() {
        return new File(GameFiles.storageRoot(), LauncherActivity.GAME_FOLDER);
    }

    /**
     * Compares each file byte for byte, with its path as the failure message.
     */
    private static void assertUnpacked() throws Exception {
        for (Map.Entry<String, byte[]> f : FILES.entrySet()) {
            assertArrayEquals(f.getKey(), f.getValue(), Files.readAllBytes(new File(folder(), f.getKey()).toPath()));
        }
    }

    @Test
    public void downloadUnpacksTheGameIntoTheFolderThatPlayThenFinds() throws Exception {
        Archive.put("anomaly.tar.xz", archive());
        LauncherActivity a = launch().get();
        settle();
        download(a);
        end();
        assertUnpacked();
        // gameDir now resolves to the downloaded folder.
        assertEquals(folder(), a.gameDir());
        assertEquals("Игра загружена — можно играть", a.hud.status.getText().toString());
    }

    @Test
    public void aStoppedDownloadGoesOnFromWhereItStopped() throws Exception {
        byte[] xz = archive();
        Archive.put("anomaly.tar.xz", xz);
        // Stalls the transfer at three quarters of the archive. For a 400 000-byte archive, that
        // is after 300 000 bytes.
        Archive.stallAfter(xz.length * 3 / 4);
        LauncherActivity a = launch().get();
        settle();
        ServiceController<DownloadService> service = download(a);
        assertTrue(Archive.awaitStall());
        // Polls up to 200 × 50 ms, about 10 s, for the status to show progress.
        for (int i = 0; i < 200 && !DownloadService.state.status.startsWith("Загрузка "); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500); // until the worker waits on the stalled network
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.hud.status.getText().toString().startsWith("Загрузка db/"));
        assertTrue(a.hud.info.getText().toString().contains(" ГБ"));

        // the notification's «Остановить»
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(7);
        // Delivers that intent to the same running service with startId 2.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        end();
        assertEquals("Загрузка остановлена. «Скачать» продолжит с того же места.", a.hud.status.getText().toString());

        // The second download must pick up from the stopped point and still unpack every file.
        download(a);
        end();
        assertUnpacked();
        List<String> ranges = Archive.ranges();
        assertEquals(2, ranges.size());
        // The second request asks for an open-ended range that starts at a non-zero offset.
        assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void aBrokenLinkEndsWithAnErrorMessage() throws Exception {
        // Points the game link at an archive that the server does not hold, so the request gets
        // 404.
        Texts.put("link.game", "https://game-portal.example/files/missing.tar.xz");
        LauncherActivity a = launch().get();
        settle();
        download(a);
        end();
        assertEquals("Ошибка: архива игры нет на сервере (HTTP 404)", a.hud.info.getText().toString());
        // A failed download leaves game_dir unset.
        assertNull(a.prefs.getString("game_dir", null));
    }
}
