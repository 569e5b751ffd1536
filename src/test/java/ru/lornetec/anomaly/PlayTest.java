/*
 * Checks the launcher's «Играть» path. This covers gating on storage access, preparing the game
 * folder, starting GameActivity with its extras, and what the launcher reports on failure or when
 * it comes back from the game. gameFolder builds a game install under Download from
 * GameFiles.REQUIRED. play taps the button and polls until an intent is started. The tests then
 * check the files, intent extras, dialogs and preferences.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /** A game folder where GameFiles looks first, with every archive but the skipped one. */
    static File gameFolder(String skip) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/S.T.A.L.K.E.R. Anomaly");
        // Each REQUIRED entry pairs a subfolder with a file name. skip leaves out the entry with
        // that file name, and null keeps them all.
        for (String[] req : GameFiles.REQUIRED) {
            if (req[1].equals(skip)) continue;
            File f = new File(dir, req[0] + "/" + req[1]);
            // Parent folders are created per archive because each one sits in its own subfolder.
            f.getParentFile().mkdirs();
            // one chunk: the file list (id 1) with 8 bytes
            Files.write(f.toPath(), new byte[] {1, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        return dir;
    }

    static void write(File f, String text) throws Exception {
        // Parent folders are created first, so a file deep in the game folder can be written with
        // one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the system's «all files access» switch sets for the app. */
    static void allFilesAccess(LauncherActivity a, int mode) {
        // The mode is set directly on the shadowed AppOpsManager. The tests then pause and resume,
        // so the launcher checks access again.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                a.getApplicationInfo().uid, a.getPackageName(), mode);
    }

    @Test
    public void withoutStorageAccessTheAccessButtonTakesPlaysPlace() {
        ActivityController<LauncherActivity> c = LauncherActivityTest.launch();
        LauncherActivity a = c.get();
        // MODE_ERRORED is the mode for the switch turned off.
        allFilesAccess(a, AppOpsManager.MODE_ERRORED);
        c.pause().resume();
        assertEquals(View.GONE, a.hud.play.getVisibility());
        assertEquals(View.VISIBLE, a.hud.perm.getVisibility());
        // The access button must open the system settings screen for this package alone, named by
        // a package: URI.
        a.hud.permButton.performClick();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals("package:" + a.getPackageName(), asked.getDataString());

        allFilesAccess(a, AppOpsManager.MODE_ALLOWED); // the player allowed it
        c.pause().resume();
        // With access back, Play shows again and the access button is hidden.
        assertEquals(View.VISIBLE, a.hud.play.getVisibility());
        assertEquals(View.GONE, a.hud.permButton.getVisibility());
    }

    /** Taps «Играть» on a game folder and waits for the game to start; returns the game's intent. */
    static Intent play(LauncherActivity a) throws Exception {
        // Every archive is present, so the tap gets as far as starting the game instead of
        // reporting missing files.
        gameFolder(null);
        a.hud.play.performClick();
        // A one-slot array lets the lambda pass the intent out. The start comes after background
        // work, so the intent is polled with waitFor instead of read once.
        Intent[] game = new Intent[1];
        ShopTest.waitFor(() -> (game[0] = shadowOf(a).getNextStartedActivity()) != null);
        return game[0];
    }

    @Test
    public void playPreparesTheGameFolderAndStartsTheGame() throws Exception {
        LauncherActivity a = LauncherActivityTest.launch().get();
        // btn_scale is stored as a percentage, so 150 here must arrive in the intent as 1.5f.
        a.prefs.edit().putInt("btn_scale", 150).commit();
        File dir = gameFolder(null);
        // A patch left in the folder's root must be moved into db/patches before the game starts.
        write(new File(dir, "xpatch_01.db"), "patch"); // a stray patch in the folder's root
        // An existing user.ltx must keep its own lines at the top, and the launcher's settings
        // come after them.
        write(new File(dir, "openxray/appdata/user.ltx"), "bind_sec custom19 kJ\n");
        Intent game = play(a);
        assertEquals(true, new File(dir, "db/patches/xpatch_01.db").isFile());
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // fsltx is the path of the written filesystem file. appdata and the crash file path are
        // built from the same folder.
        File fsltx = new File(game.getStringExtra("fsltx"));
        assertEquals(true, GameFiles.readText(fsltx).contains("true|  $arch_dir$|           patches\\"));
        String user = GameFiles.readText(new File(fsltx.getParentFile(), "appdata/user.ltx"));
        assertEquals(true, user.startsWith("bind_sec custom19 kJ\n"));
        // vid_mode must use the width and height from the game's own extras, so the two always
        // agree.
        assertEquals(true, user.contains("vid_mode " + game.getIntExtra("width", 0) + "x" + game.getIntExtra("height", 0)));
        assertEquals(1.5f, game.getFloatExtra("btn_scale", 0), 0);
        // No btn_alpha is stored in this test, so 0.55f is the value the launcher sends by
        // default.
        assertEquals(0.55f, game.getFloatExtra("btn_alpha", 0), 0);
        assertEquals(new File(fsltx.getParentFile(), "appdata/logs/crash.txt").getPath(), game.getStringExtra("crash_file"));
        assertEquals(a.shopDir().getPath(), game.getStringExtra("shop_dir"));
        assertEquals(CrashReporter.installId(a.prefs), game.getStringExtra("install_id"));
        // The status line stays hidden after a start that succeeds.
        assertEquals(View.GONE, a.hud.status.getVisibility());
    }

    @Test
    public void aCrashOfTheRunIsShownWhenTheLauncherComesBack() throws Exception {
        ActivityController<LauncherActivity> c = LauncherActivityTest.launch();
        Intent game = play(c.get());
        // The launcher is paused as if the game held the screen. The crash file and the
        // preferences change while it is away.
        c.pause();
        write(new File(game.getStringExtra("crash_file")), "signal 11 (SIGSEGV) at #00 libxrCore.so");
        // the game's process ":game" wrote the same prefs file: the squad HUD dragged down
        File xml = new File(c.get().getDataDir(), "shared_prefs/launcher.xml");
        // The extra float is added to the XML on disk, as another process writing the same prefs
        // file would do. After resume it must survive the launcher's own edit.
        write(xml, GameFiles.readText(xml).replace("</map>", "<float name=\"squad_hud_y\" value=\"0.5\" />\n</map>"));
        // On resume the launcher shows the last run's crash text in a dialog.
        c.resume();
        assertNotNull(NewsAndUpdatesTest.find(NewsAndUpdatesTest.latestDialog(), "signal 11 (SIGSEGV)"));
        assertEquals(0.5f, c.get().prefs.getFloat(SquadHud.PREF_Y, 0), 0); // kept through lastRun's edit
        assertEquals(false, c.get().prefs.contains("game_started")); // shown once
    }

    @Test
    public void aMissingArchiveIsNamedAndNothingStarts() throws Exception {
        // The folder is made before launch, with sounds.db0 left out.
        gameFolder("sounds.db0");
        LauncherActivity a = LauncherActivityTest.launch().get();
        a.hud.play.performClick();
        // The main looper runs the posted work, so the report dialog is shown before it is
        // checked.
        ShadowLooper.idleMainLooper();
        View report = NewsAndUpdatesTest.latestDialog(); // the whole text, with «Копировать»
        assertNotNull(NewsAndUpdatesTest.find(report, "Нет файлов: db/sounds/sounds.db0"));
        assertNotNull(NewsAndUpdatesTest.find(report, "Копировать"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // No openxray folder appears, so a failed check does not start preparing the game folder.
        assertEquals(false, new File(Environment.getExternalStorageDirectory(),
                "Download/S.T.A.L.K.E.R. Anomaly/openxray").exists());
    }

    @Test
    public void noGameFolderIsSaidAndTheDownloadIsOffered() {
        // This test creates nothing under storage, so the launcher has no game folder to find.
        LauncherActivity a = LauncherActivityTest.launch().get();
        a.hud.play.performClick();
        assertEquals(View.VISIBLE, a.hud.status.getVisibility());
        assertEquals(true, a.hud.status.getText().toString().startsWith("Игра не найдена"));
        assertNotNull(NewsAndUpdatesTest.find(NewsAndUpdatesTest.latestDialog(), "Скачать"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void theLogShowsTheEndOfTheLastGameLog() throws Exception {
        File dir = gameFolder(null);
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 200; i++) log.append("line ").append(i).append(" of the engine\n");
        write(new File(GameFiles.logsDir(dir), "xray_player.log"), log.toString());
        // game_dir points the launcher at this folder, and menu[3] then opens the log dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                .putString("game_dir", dir.getAbsolutePath()).commit();
        LauncherActivity a = LauncherActivityTest.launch().get();
        a.hud.menu[3].performClick();
        View d = NewsAndUpdatesTest.latestDialog();
        assertNotNull(NewsAndUpdatesTest.find(d, "line 200 of the engine"));
        assertNull(NewsAndUpdatesTest.find(d, "line 100 of the engine"));
    }

    @Test
    public void aSquadEndedInGameIsExplainedOnReturn() {
        // The coop_ended extra carries the message, and the launcher must show it in a dialog on
        // start.
        LauncherActivityTest.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("coop_ended", "Командир вышел из игры — отряд распущен."));
        assertNotNull(NewsAndUpdatesTest.find(NewsAndUpdatesTest.latestDialog(), "Командир вышел из игры"));
    }
}
