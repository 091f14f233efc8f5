/*
 * Launches MainActivity under Robolectric and finds views by type or by exact text. It checks that
 * the title, About, the circle-of-fifths wheel and one button per factory preset appear, and that
 * a touched key produces audible output. Clicking a preset button is expected to set the engine's
 * bus recipes, mode, split point and reverb, and to store the reverb in Prefs. Clicking the
 * premium preset only shows a toast and leaves the rig as the previous preset built it.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.*;
import static org.junit.Assert.*;

/** The start: the main screen comes up with a live engine, and its presets build the rig. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Activity launch() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the main looper for 50 ms lets work posted during setup finish before views are
        // inspected.
        idle(50);
        return a;
    }

    @Test public void startsAndATouchedKeySounds() throws Exception {
        View root = launch().getWindow().getDecorView();
        ProKeyboardView keys = find(root, ProKeyboardView.class);
        assertNotNull(withText(root, "Slgrace Piano Pro"));
        assertNotNull(withText(root, "About"));
        assertNotNull(find(root, CircleOfFifthsView.class));
        // Premium presets are expected to carry a " (Premium)" suffix on their labels.
        for (StagePresets.P p : StagePresets.FACTORY) assertNotNull(p.name, withText(root, p.premium ? p.name + " (Premium)" : p.name));
        // The latest toast must not be the engine's sound notice.
        assertNotEquals(ProEngine.SOUND_NOTICE, ShadowToast.getTextOfLatestToast());

        // Waits until earlier output has died down, so the peak below comes from this key alone.
        awaitSilence();
        // Eight dp right of the centre and 8 px above the bottom is on a white key near the middle
        // of the keyboard.
        float x = keys.getWidth() / 2f + Ui.dp(keys.getContext(), 8), y = keys.getHeight() - 8;
        touch(keys, MotionEvent.ACTION_DOWN, x, y, 0.5f);
        // The loudest sample over 300 ms of real time must exceed 1000 out of 32767.
        assertTrue("a held key is heard", loudest(300) > 1000);
        touch(keys, MotionEvent.ACTION_UP, x, y, 0.5f);
    }

    @Test public void aPresetBuildsTheRigAndThePremiumOneStaysLocked() {
        View root = launch().getWindow().getDecorView();
        ProEngine e = ProEngine.get(root.getContext());

        withText(root, "Worship Split").performClick();
        assertEquals(1, e.busRecipe(0));
        assertEquals(13, e.busRecipe(1));
        assertEquals(ProEngine.MODE_SPLIT, e.mode);
        assertEquals(60, e.splitPoint);

        withText(root, "Soft Worship").performClick();
        assertEquals(4, e.busRecipe(0));
        assertEquals(ProEngine.MODE_SINGLE, e.mode);
        assertEquals(0.45f, e.busFx(0).reverb, 1e-6);
        assertEquals(0.45f, Prefs.busFloat(0, "rev", 0f), 1e-6);

        withText(root, "Grand and Warm Pad (Premium)").performClick();
        assertEquals("Premium opens soon; no payment is taken today.", ShadowToast.getTextOfLatestToast());
        // Every value matches what Soft Worship set, so the locked preset changed nothing.
        assertEquals(4, e.busRecipe(0));
        assertEquals(21, e.busRecipe(1));
        assertEquals(ProEngine.MODE_SINGLE, e.mode);
        assertEquals(0.45f, e.busFx(0).reverb, 1e-6);
    }
}
