package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.stalkeranomaly016.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Starts the launcher as the system does, with the servers' stand-in and access to shared
     * storage granted, and lets its first frames and delayed posts run.
     */
    static ActivityController<LauncherActivity> launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    static ActivityController<LauncherActivity> launch(Intent intent) {
        // Started before the activity is built, because setup() runs onCreate and onResume, and
        // they may already contact the servers.
        Servers.start();
        // Environment.isExternalStorageManager() asks about the first storage volume; its app op is allowed
        ShadowEnvironment.addExternalDir("storage");
        // setup() runs create, start, postCreate, resume and visible.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // Robolectric gives no window focus by itself, so code that waits for focus would
        // otherwise never run.
        c.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return c;
    }

    /** Draws the whole window into a PNG under target/, as a person would see the screen. */
    static void screenshot(View decor, String name) throws Exception {
        // The bitmap takes the window's laid-out size. A window that has not been laid out (width
        // or height 0) makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        // The target/ directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startsOnHomeScreenAndEntryToastsOnce() throws Exception {
        // Entry's flags hold for the process, and each test gets a new Application: start afresh
        for (String flag : new String[] {"shown", "registered"}) {
            // The flags are private static booleans, reset through reflection.
            Field f = Entry.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Entry.install(RuntimeEnvironment.getApplication());
        // Cleared so the count below holds only the toasts from this launch.
        ShadowToast.reset();
        ActivityController<LauncherActivity> c = launch();
        LauncherActivity a = c.get();
        // Robolectric's visible() runs the clock past Entry's wait for focus: resume with focus
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Играть", a.hud.play.getText().toString());
        assertEquals(View.VISIBLE, a.hud.play.getVisibility());
        assertEquals("Версия " + a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName,
                a.hud.version.getText().toString());
        assertEquals("MODHUB.EXAMPLE", ShadowToast.getTextOfLatestToast());
        screenshot(a.getWindow().getDecorView(), "launcher.png");

        // A second resume must not show the toast again: the count stays at 1.
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void languageToggleBringsTheScreenUpInEnglish() {
        ActivityController<LauncherActivity> c = launch();
        CsHome.LangToggle toggle = c.get().hud.lang;
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP is enough for the toggle. A lift at 0.75 of the width, near the top,
        // picks "eng", as the assert shows.
        toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toggle.getWidth() * 0.75f, 5, 0));
        assertEquals("eng", c.get().getSharedPreferences("launcher", 0).getString("game_lang", null));
        // recreate() builds a new activity that has not had focus yet, so focus is given again.
        c.recreate();
        c.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Play", c.get().hud.play.getText().toString());
        c.get().getSharedPreferences("launcher", 0).edit().remove("game_lang").commit();
        Lang.init(c.get()); // back to Russian for the other tests
    }

    @Test
    public void linkActionsOpenTheirPages() {
        LauncherActivity a = launch().get();
        a.hud.site.performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(LauncherActivity.SITE, site.getDataString());
        a.hud.soc.performClick();
        assertEquals(LauncherActivity.SOC_URL, shadowOf(a).getNextStartedActivity().getDataString());
    }
}
