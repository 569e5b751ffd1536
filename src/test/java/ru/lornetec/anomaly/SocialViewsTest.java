package ru.lornetec.anomaly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialViewsTest {

    /** A player deep in a sub-level shows on its section's mark of the hub map, and a tap reports that section. */
    @Test
    public void hubMapFilesPlayersUnderTheirSection() throws Exception {
        HubViews.HubMap map = new HubViews.HubMap(RuntimeEnvironment.getApplication());
        // Gives the map a parent, as it has inside the page.
        new FrameLayout(map.getContext()).addView(map);
        Bitmap art = SocialArt.bmp(map.getContext(), R.drawable.sc_hub_map);
        // sized to the art, the map is drawn at scale 1 with no offset: a level sits at its fraction of the art
        int w = art.getWidth(), h = art.getHeight();
        map.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, w, h);
        map.setPeople(Collections.singletonList(new JSONObject(
                "{portrait: 4, online: {state: 'game', game: 'anomaly', level: 'L12U_SARCOFAG'}}")));
        // A draw pass comes first, so the marks are placed before the tap is tested against them.
        map.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        String[] got = new String[2];
        map.listener = (game, level) -> { got[0] = game; got[1] = level; };
        // LEVEL_POS holds fractions of the art, so the tap lands at pos[0] * w, pos[1] * h.
        float[] pos = SocialViews.LEVEL_POS.get("l12_stancia");
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            map.onTouchEvent(MotionEvent.obtain(t, t, action, pos[0] * w, pos[1] * h, 0));
        }
        assertArrayEquals(new String[] {"anomaly", "l12_stancia"}, got);
    }

    /** Section keys and names as HubMap builds its marks: Anomaly's own names, parents per game, a raw key when unnamed. */
    @Test
    public void sectionKeysAndNames() {
        assertEquals("Окраины Припяти", SocialViews.SectionMap.nameOf(SocialViews.SectionMap.key("anomaly", "pripyat")));
        assertEquals("Припять", SocialViews.SectionMap.nameOf(SocialViews.SectionMap.key("cop", "pripyat")));
        // A section with no name falls back to its raw key form.
        assertEquals("a/labx8", SocialViews.SectionMap.nameOf(SocialViews.SectionMap.key("anomaly", "labx8")));
        assertEquals("l13_generators", SocialViews.SectionMap.sectionOf("cop", "l13_generators"));
        // A sub-level shares its section's place key.
        assertEquals(HubViews.HubMap.placeKey("anomaly", "l13_generators"), HubViews.HubMap.placeKey("anomaly", "l13u_warlab"));
        // Levels of different games can share one place.
        assertEquals(HubViews.HubMap.placeKey("cop", "pripyat"), HubViews.HubMap.placeKey("soc", "LabX8"));
        assertNull(HubViews.HubMap.placeKey("soc", "no_such_level"));
        assertNull(SocialViews.SectionMap.sectionOf("soc", null));
    }
}
