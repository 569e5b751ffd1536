/*
 * Robolectric tests of the touch-controls editor. One test checks that the launcher's menu entry
 * at index 1 starts ControlsActivity, with TouchControls in edit mode and its edit bar shown. The
 * other drags the "fire" control, enlarges it and saves it with "Готово", then checks that a later
 * move ended with "Отмена" is dropped and that the saved place and size survive into a fresh
 * activity. The helpers start an activity, search its view tree and dispatch synthetic touches.
 */
package ru.lornetec.anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {

    /**
     * Runs the activity through setup, then idles the main looper for two seconds of simulated
     * time so that posted and delayed work, such as layout, has run before views are measured.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent in) {
        T a = Robolectric.buildActivity(cls, in).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return a;
    }

    private static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first search that returns the first match in child order, or null. A non-null text
        // casts to Button, so text must only be passed with a Button class.
        if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        return null;
    }

    private static TouchControls editor() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ControlsActivity.class);
        return find(start(ControlsActivity.class, in).getWindow().getDecorView(), TouchControls.class, null);
    }

    /**
     * Sends down, an optional move and up, all stamped with the same time. With no target it is a
     * tap; otherwise `to` must hold at least two values.
     */
    private static void touch(View v, float x, float y, float... to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (to.length > 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to.length > 0 ? to[0] : x,
                to.length > 0 ? to[1] : y, 0));
    }

    private static void click(TouchControls tc, String label) {
        // Throws a NullPointerException, failing the test, if no button has this label.
        find(tc, Button.class, label).performClick();
    }

    @Test
    public void launcherOpensTheEditorInEditMode() {
        LauncherActivity a = LauncherActivityTest.launch().get();
        a.hud.menu[1].performClick();
        // Robolectric records the intent instead of launching it, so the test starts the activity
        // itself.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(ControlsActivity.class.getName(), in.getComponent().getClassName());
        TouchControls tc = find(start(ControlsActivity.class, in).getWindow().getDecorView(), TouchControls.class, null);
        assertTrue(tc.isEditing());
        assertTrue(find(tc, ControlsEditBar.class, null) != null);
    }

    @Test
    public void savedLayoutIsKeptAndCancelledOneIsNot() {
        TouchControls tc = editor();
        // Multiplies the stored coordinates by the view's width and height to get pixel positions.
        float x = tc.find("fire").x * tc.getWidth(), y = tc.find("fire").y * tc.getHeight();
        float nx = x - 150, ny = y - 60;
        touch(tc, x, y, nx, ny);
        click(tc, "+");
        assertEquals("ОГОНЬ · 110%", tc.selectedInfo());
        click(tc, "Готово");
        assertTrue(((Activity) tc.getContext()).isFinishing());

        // A tap on the old spot selects nothing, which shows that the saved move took effect.
        tc = editor();
        touch(tc, x, y);
        assertNull(tc.selectedInfo());
        // Drags the control back to the old spot and then cancels.
        touch(tc, nx, ny, x, y);
        click(tc, "Отмена");

        tc = editor();
        // The old spot is still empty and the new spot still holds fire at 110%, so the cancelled
        // move was discarded.
        touch(tc, x, y);
        assertNull(tc.selectedInfo());
        touch(tc, nx, ny);
        assertEquals("ОГОНЬ · 110%", tc.selectedInfo());
    }
}
