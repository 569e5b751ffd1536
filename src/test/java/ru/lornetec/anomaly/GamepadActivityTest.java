/*
 * Checks that gamepad bindings set on GamepadActivity reach the text that GameFiles.applyGamepad
 * writes for the game. The first test opens the screen from the launcher's menu, binds R1 by
 * tapping a row and pressing the key, and clears another row. It then checks the stored
 * preference, the row's label and the written file. The second test puts a binding straight into
 * the "launcher" preferences and checks only the file. Both tests read the file through applied,
 * which writes to a new temporary file on each call.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamepadActivityTest {

    /**
     * TemporaryFolder gives each test its own empty directory and removes it afterwards, so a file
     * written by applied never reaches another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    String applied(Context c) throws Exception {
        File f = tmp.newFile();
        // applyGamepad reads the bindings through the given context. The whole result is read back
        // as UTF-8 so that the tests can search it with contains.
        GameFiles.applyGamepad(c, f);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void buttonBoundOnTheScreenIsWhatTheGameGets() throws Exception {
        LauncherActivity home = LauncherActivityTest.launch().get();
        // menu[2] is the launcher's entry that starts the gamepad screen. The started intent is
        // then used to build GamepadActivity, so any extras the launcher sets come along with it.
        home.hud.menu[2].performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        GamepadActivity g = Robolectric.buildActivity(GamepadActivity.class, open).setup().get();
        ViewGroup fire = g.getWindow().getDecorView().findViewWithTag("wpn_fire");
        // The row is tapped first and the key comes after. Both the down and the up event of R1
        // are dispatched, as a real press would send them.
        fire.performClick();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            g.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BUTTON_R1));
        ViewGroup jump = g.getWindow().getDecorView().findViewWithTag("jump");
        // Child 2 of the jump row is its clear control, as the label beside it says.
        jump.getChildAt(2).performClick(); // «Убрать»

        SharedPreferences sp = g.getSharedPreferences("launcher", 0);
        // ACTIONS[0] must be wpn_fire here. binding returns the stored name gpRIGHT_SHOULDER,
        // while the row shows the short label R1.
        assertEquals("gpRIGHT_SHOULDER", GamepadActivity.binding(sp, GamepadActivity.ACTIONS[0]));
        assertEquals("R1", ((TextView) fire.getChildAt(1)).getText().toString());
        String ltx = applied(g);
        assertTrue(ltx, ltx.contains("bind_gpad wpn_fire gpRIGHT_SHOULDER\n"));
        // R1 left «Следующий слот», and «Прыжок» was cleared
        assertTrue(ltx, ltx.contains("unbind_gpad wpn_next\n"));
        // The cleared jump row must be written out as its own unbind line.
        assertTrue(ltx, ltx.contains("unbind_gpad jump\n"));
    }

    @Test
    public void oldNextWeaponButtonStaysWithTheNextSlot() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The key is gpad_ followed by the action name. commit writes it before applied runs, and
        // a binding saved with no screen involved must reach the file unchanged.
        c.getSharedPreferences("launcher", 0).edit().putString("gpad_wpn_next", "gpY").commit();
        String ltx = applied(c);
        assertTrue(ltx, ltx.contains("bind_gpad wpn_next gpY\n"));
    }
}
