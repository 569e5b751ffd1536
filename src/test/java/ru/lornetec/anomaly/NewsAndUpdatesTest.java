/*
 * Checks news, update notices and the background update check against the servers that launch and
 * Servers.start bring up. Each test first loads News, Texts or Updates, then starts the launcher
 * or UpdateJobService. settle then waits for the app's network threads and drains the main looper,
 * and only after that are dialogs, notifications and reports checked. find and latestDialog locate
 * text in the newest dialog. resetServers clears all three sources after each test, so queued news
 * and releases do not carry over.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.lornetec.anomaly.LauncherActivityTest.launch;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.News;
import standin.Servers;
import standin.Texts;
import standin.Updates;

@RunWith(RobolectricTestRunner.class)
public class NewsAndUpdatesTest {

    /**
     * This is the release page passed to Updates.release. Every download button in these tests
     * must open exactly this URL.
     */
    static final String PAGE = "https://updates.example/obnovlenie/anomaly";
    /** The threads on which the app talks to its servers. */
    private static final Set<String> NET = Set.of("remote-config", "broadcasts", "broadcast-report",
            "update-check", "update-job");

    @After
    public void resetServers() {
        // These are static calls, so news, texts and releases kept by them would otherwise reach
        // the next test.
        News.reset();
        Texts.reset();
        Updates.reset();
    }

    /** Waits for the app's network threads and runs what they post to the main thread, until none is left. */
    static void settle() throws InterruptedException {
        // Each round joins every live thread named in NET, then runs the main looper, because the
        // posted results can start more network threads. The loop ends after a round that finds no
        // such thread, or after 20 rounds. For example, with one thread alive in round 0, round 1
        // finds none and the loop stops.
        boolean busy = true;
        for (int round = 0; busy && round < 20; round++) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (NET.contains(t.getName())) {
                    // join returns at once for a thread that has already finished. The 20-second
                    // limit stops a stuck thread from holding the test forever.
                    t.join(20_000);
                    busy = true;
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The first text view under root whose text contains the given text, or null. */
    static TextView find(View root, String text) {
        // The search is depth-first, parent before children, so the first match in view order
        // wins. contains lets part of a text match; for example, «Версия» finds the whole version
        // line.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View latestDialog() {
        // Only the most recently shown dialog is searched.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void dueNewsShowsWithItsImageAndButtonAndIsReportedShownAndClicked() throws Exception {
        // A news button whose url is «download» is resolved through this text key, as the
        // assertion after the click checks.
        Texts.put("link.download", "https://game-portal.example/anomaly-apk");
        // A small solid PNG is served through News.image, and the URL it returns goes into
        // image_url. The dialog body must then hold it as exactly one ImageSpan.
        Bitmap art = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // News 7 is a dialog with three buttons: one with the «download» key, one with an empty
        // url, and one with a full address. News 8 is a notification.
        News.add("{\"id\":7,\"kind\":\"dialog\",\"title\":\"Выброс\",\"body\":\"Укройтесь\",\"image_url\":\""
                + News.image("blowout.png", png.toByteArray())
                + "\",\"buttons\":[{\"text\":\"Скачать\",\"url\":\"download\"},{\"text\":\"Бар\",\"url\":\"\"},"
                + "{\"text\":\"Сайт\",\"url\":\"https://zone-portal.example/\"}]}");
        News.add("{\"id\":8,\"kind\":\"notification\",\"title\":\"Сходка\",\"body\":\"В баре\"}");
        LauncherActivity a = launch().get();
        settle();

        Spanned body = (Spanned) find(latestDialog(), "Укройтесь").getText();
        assertEquals(1, body.getSpans(0, body.length(), ImageSpan.class).length);
        // News 8 must be posted as a notification under id 5108.
        assertNotNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(5108));
        find(latestDialog(), "Скачать").performClick();
        // "download" is the link that the launcher texts give
        assertEquals("https://game-portal.example/anomaly-apk", shadowOf(a).getNextStartedActivity().getDataString());
        find(latestDialog(), "Сайт").performClick();
        assertEquals("https://zone-portal.example/", shadowOf(a).getNextStartedActivity().getDataString());
        // Reports go out on the network threads, so settle runs again before they are read. They
        // are compared as a set, so their order is not checked. «Бар» was never tapped, so 7 is
        // the only click.
        settle();
        assertEquals(Set.of("7 shown", "8 shown", "7 clicked"), new HashSet<>(News.reports()));
    }

    @Test
    public void updateButtonAndDialogOnlyForANewerVersion() throws Exception {
        // A release equal to the installed version must not count as newer, so the update button
        // stays hidden.
        Updates.release(UpdateChecker.installedVersion(RuntimeEnvironment.getApplication()), 1, "", PAGE);
        LauncherActivity a = launch().get();
        settle();
        assertEquals(View.GONE, a.hud.update.getVisibility());

        // A second launch makes the check run again, this time against the new release.
        Updates.release("99.1", 48_300_000, "Новые аномалии", PAGE);
        a = launch().get();
        settle();
        assertEquals(View.VISIBLE, a.hud.update.getVisibility());
        a.hud.update.performClick();
        // 48_300_000 bytes must show as «48,3 МБ», which is 48,300,000 divided by 1,000,000,
        // written with a comma as the decimal mark.
        assertEquals("Версия 99.1 · 48,3 МБ\n\nНовые аномалии", find(latestDialog(), "Версия").getText().toString());
        find(latestDialog(), "Скачать").performClick();
        assertEquals(PAGE, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backgroundJobTellsOfANewerVersionOnlyAndItsNotificationOpensTheUpdateDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Recent Android versions need this permission to post notifications, so it is granted
        // before the job runs. Servers.start is called directly because no launcher is started
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        Servers.start();
        Updates.release(UpdateChecker.installedVersion(app), 1, "", PAGE);
        UpdateJobService job = Robolectric.setupService(UpdateJobService.class);
        // onStartJob is called with null parameters. Its network work runs on the "update-job"
        // thread, which settle waits for.
        job.onStartJob(null);
        settle();
        // With the same version installed, nothing may be posted under 4202.
        assertNull(nm.getNotification(4202));

        Updates.release("99.1", 48_300_000, "Новые аномалии", PAGE);
        job.onStartJob(null);
        settle();
        // The intent saved inside the notification's PendingIntent starts the launcher, as tapping
        // the notification would.
        Intent open = shadowOf(nm.getNotification(4202).contentIntent).getSavedIntent();
        ActivityController<LauncherActivity> c = launch(open);
        settle();
        assertNotNull(find(latestDialog(), "Версия 99.1"));
        // brought back by the notification while it runs
        ShadowDialog.getLatestDialog().dismiss();
        // The same intent is delivered again to the running activity. A second shown dialog proves
        // that the update dialog comes up again, and not only when the activity is created.
        c.newIntent(open);
        settle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
