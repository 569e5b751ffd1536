/*
 * Robolectric tests of the launcher's settings sheet and of how GameSettings rewrites user.ltx.
 * The helpers open the sheet from the launcher's first menu button, switch tabs by tag, and tap a
 * view at a share of its width. They also write a user.ltx into a temporary folder. Choices made
 * in the sheet are queued and written into user.ltx once by applyPending. Each migration also
 * rewrites its old value only once.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens «Настройки» from the launcher's menu and returns the sheet's window. */
    static View openSheet(LauncherActivity a) {
        a.hud.menu[0].performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /** Opens a tab of the sheet and lets the new page lay out. */
    static void tab(View sheet, String name) {
        // Tabs carry their visible name as the view tag.
        sheet.findViewWithTag(name).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A finger put down and lifted at the given share of the view's width. */
    static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Taps at the vertical middle, with one timestamp for both events. For example, x 0.4 on a
        // 500-px view taps at 200 px.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() * x, v.getHeight() / 2f, 0));
    }

    File userLtx(String text) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each test calls this once.
        File f = tmp.newFile("user.ltx");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void engineOptionChosenInTheSheetLandsInUserLtxAtTheNextLaunch() throws Exception {
        LauncherActivity a = LauncherActivityTest.launch().get();
        View sheet = openSheet(a);
        tab(sheet, "Свет");
        // A share of 0.4 picks st_opt_low for r2_ssao, and 0.9 picks st_opt_high for
        // r2_sun_quality, as the expected text below shows.
        tap(sheet.findViewWithTag("r2_ssao"), 0.4f);
        tap(sheet.findViewWithTag("r2_sun_quality"), 0.9f);
        tab(sheet, "Эффекты");
        sheet.findViewWithTag("r3_volumetric_smoke").performClick();

        File f = userLtx("bind jump kSPACE\nr2_ssao st_opt_off\n");
        // The existing r2_ssao line is replaced in place, and new keys are appended after the
        // untouched bind line.
        GameSettings.applyPending(a, f);
        GameSettings.migrateSunShadows(a, f); // as GameFiles.prepare runs it: the pick stays
        assertEquals("bind jump kSPACE\nr2_ssao st_opt_low\nr2_sun_quality st_opt_high\nr3_volumetric_smoke off\n",
                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // written once: what the game changes later stays
        Files.write(f.toPath(), "r2_ssao st_opt_medium\n".getBytes(StandardCharsets.UTF_8));
        GameSettings.applyPending(a, f);
        // The game's later value survives a second applyPending.
        assertEquals("st_opt_medium", GameSettings.read(f).get("r2_ssao"));
    }

    @Test
    public void presetCardQueuesTheWholePreset() throws Exception {
        LauncherActivity a = LauncherActivityTest.launch().get();
        openSheet(a).findViewWithTag("Экономно").performClick();
        File f = userLtx("r2_smap_size 2048\n");
        GameSettings.applyPending(a, f);
        // Whole maps are compared, so the file must hold exactly preset 0's keys and values.
        assertEquals(GameSettings.preset(0), GameSettings.read(f));
        assertEquals(0, a.getSharedPreferences("launcher", 0).getInt("gfx_idx", -1));
    }

    @Test
    public void launcherPrefChosenInTheSheetReachesItsReader() {
        LauncherActivity a = LauncherActivityTest.launch().get();
        View sheet = openSheet(a);
        tab(sheet, "Изображение");
        // A tap at 0.1 of the fps slider gives a limit of 30.
        tap(sheet.findViewWithTag("fps_idx"), 0.1f);
        assertEquals(30, GameFiles.fpsLimit(a));
    }

    @Test
    public void migrationsRewriteTheirOldValueOnlyOnce() throws Exception {
        Context a = RuntimeEnvironment.getApplication();
        String old = "gamepad_invert_y on\nr2_sun_quality st_opt_high\nr2_ls_bloom_kernel_scale 0,7\n";
        File f = userLtx(old);
        // The file is restored to the old text after run 0. The second run leaving it unchanged
        // shows that the once-only mark is kept outside the file. For example, "0,7" becomes "0.7"
        // only on the first run.
        for (int run = 0; run < 2; run++) {
            GameSettings.migrateGamepadY(a, f);
            GameSettings.migrateSunShadows(a, f);
            GameSettings.migrateBloomStrength(a, f);
            assertEquals(run == 0
                            ? "gamepad_invert_y off\nr2_sun_quality st_opt_medium\nr2_ls_bloom_kernel_scale 0.7\n"
                            : old,
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Files.write(f.toPath(), old.getBytes(StandardCharsets.UTF_8));
        }
    }
}
