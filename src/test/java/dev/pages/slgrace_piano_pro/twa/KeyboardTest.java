/*
 * Drives the start screen's keyboard view with synthetic touch events under Robolectric. A
 * listener registered on the engine records which notes start and stop, and the test checks how
 * far keys press down and spring back as the main looper's clock is advanced. Each test opens a
 * fresh activity in open(), finds the keyboard view and the engine, and derives the white-key
 * width and C4's position from the view's size; close() removes the listener. Every touch position
 * is built from those derived values. Two tests render the view into a bitmap and sample pixels on
 * the first white keys to check their colours.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.*;
import static org.junit.Assert.*;

/** The start screen's keyboard, driven by touches: notes reach the engine and keys move. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private ActivityController<MainActivity> screen;
    private ProKeyboardView keys;
    private ProEngine engine;
    /** What the engine's note listeners hear, as "on 60" or "off 60". */
    private final List<String> notes = new ArrayList<>();
    /**
     * Set only on note-on, so it holds the velocity of the latest strike, not of a release.
     */
    private float lastVelocity;
    /**
     * Kept as a field so close() can remove the same listener object that open() added.
     */
    private final ProEngine.NoteListener listener = (midi, down, v) -> {
        notes.add((down ? "on " : "off ") + midi);
        if (down) lastVelocity = v;
    };
    /**
     * ww is one white key's on-screen width, bottom a y on the lower white-key area, and c4 the x
     * at the middle of C4.
     */
    private float ww, bottom, c4;

    @Before public void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(50);
        keys = find(screen.get().getWindow().getDecorView(), ProKeyboardView.class);
        engine = ProEngine.get(keys.getContext());
        engine.addListener(listener);
        // The view fits whole 46 dp keys; the start screen opens with C4's left edge at the centre.
        ww = keys.getWidth() / (float) (keys.getWidth() / Ui.dp(keys.getContext(), 46));
        // Four pixels above the bottom edge keeps touches below the black keys.
        bottom = keys.getHeight() - 4;
        // Half a key right of C4's left edge puts the touch in C4's middle.
        c4 = keys.getWidth() / 2f + ww / 2;
    }

    @After public void close() { engine.removeListener(listener); }

    @Test public void aTouchPlaysWithItsSizeAndTheKeyGoesDownThenSpringsBack() {
        touch(keys, MotionEvent.ACTION_DOWN, c4, bottom, 0.3f);
        assertEquals("[on 60]", notes.toString());
        // The expected velocity comes from the touch size: with size 0.3 it is 0.3 × 1.1 × 0.85 +
        // 0.35 + 0.0375 = 0.668.
        assertEquals(0.3f * 1.1f * 0.85f + 0.35f + 0.15f * 0.25f, lastVelocity, 1e-4);
        // The depth only moves when the looper runs, so straight after the touch it is still zero.
        assertEquals(0f, keys.pressDepth(60), 0f);
        // One 16 ms frame leaves the key partway down, short of its full depth.
        idle(16);
        float first = keys.pressDepth(60);
        assertTrue(first > 0f && first < KeyFeel.depthForVelocity(lastVelocity));
        // After 200 ms the key has settled at the depth for this velocity.
        idle(200);
        float soft = keys.pressDepth(60);
        assertEquals(KeyFeel.depthForVelocity(lastVelocity), soft, 1e-6);
        touch(keys, MotionEvent.ACTION_UP, c4, bottom, 0.3f);
        assertEquals("[on 60, off 60]", notes.toString());
        idle(16);
        assertTrue(keys.pressDepth(60) > 0f && keys.pressDepth(60) < soft);
        idle(500);
        assertEquals(0f, keys.pressDepth(60), 0f);

        // Size 0.9 gives 0.8415 + 0.3875 = 1.229 by the same formula, and the test expects the
        // velocity to be capped at 1.
        touch(keys, MotionEvent.ACTION_DOWN, c4, bottom, 0.9f);
        assertEquals(1f, lastVelocity, 0f);
        idle(200);
        assertTrue("a harder touch goes deeper", keys.pressDepth(60) > soft);
        touch(keys, MotionEvent.ACTION_UP, c4, bottom, 0.9f);
    }

    @Test public void slidingOntoTheNextKeyMovesTheNote() {
        touch(keys, MotionEvent.ACTION_DOWN, c4, bottom, 0.5f);
        idle(200);
        touch(keys, MotionEvent.ACTION_MOVE, c4 + ww, bottom, 0.5f);
        // One white width right of C4 at the bottom lands on D4 (62), past the black key above, so
        // C4 is released before D4 sounds.
        assertEquals("[on 60, off 60, on 62]", notes.toString());
        idle(500);
        assertEquals(0f, keys.pressDepth(60), 0f);
        assertTrue(keys.pressDepth(62) > 0.5f);
        // Sliding up onto the range strip keeps the note.
        touch(keys, MotionEvent.ACTION_MOVE, c4 + ww, 2, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, c4 + ww, 2, 0.5f);
        assertEquals("[on 60, off 60, on 62, off 62]", notes.toString());
    }

    @Test public void draggingTheStripScrollsTheKeysUnderTheFinger() {
        touch(keys, MotionEvent.ACTION_DOWN, 100, 4, 0.5f);
        // A drag across half the view's width scrolls the keyboard, and the strip sounds no note.
        touch(keys, MotionEvent.ACTION_MOVE, 100 + keys.getWidth() / 2f, 4, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, 100 + keys.getWidth() / 2f, 4, 0.5f);
        assertTrue("the strip plays nothing", notes.isEmpty());
        // Half the strip is half the 52 - 6 whites that can scroll: 23 whites, C4 to E7.
        touch(keys, MotionEvent.ACTION_DOWN, c4, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, c4, bottom, 0.5f);
        assertEquals("[on 100, off 100]", notes.toString());

        // Shifting down and then centring on 60 returns to the start position; the octave shift up
        // then puts C4's spot on 72.
        keys.shiftOctave(-1);
        keys.centreOn(60);
        keys.shiftOctave(1);
        touch(keys, MotionEvent.ACTION_DOWN, c4, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, c4, bottom, 0.5f);
        // Index 2 skips the on and off of note 100 recorded above.
        assertEquals("on 72", notes.get(2));
    }

    @Test public void aTwentyFiveKeyLayoutRunsFromC4ToC6() {
        keys.setLayout(25);
        assertEquals(60, keys.lowMidi());
        assertEquals(84, keys.highMidi());
        // A shift far past the range is expected to stop at the 25-key layout's low end, so the
        // leftmost key still plays 60.
        keys.shiftOctave(-9);
        touch(keys, MotionEvent.ACTION_DOWN, 2, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, 2, bottom, 0.5f);
        keys.shiftOctave(9);
        // Two pixels from the right edge, after shifting to the top, is the highest key, 84.
        touch(keys, MotionEvent.ACTION_DOWN, keys.getWidth() - 2, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, keys.getWidth() - 2, bottom, 0.5f);
        assertEquals("[on 60, off 60, on 84, off 84]", notes.toString());
        // A black key sits in the upper part between two whites: C#4.
        keys.shiftOctave(-9);
        // x = ww is the border between the first two whites, and a third of the height is in the
        // black-key zone, giving C#4 (61).
        touch(keys, MotionEvent.ACTION_DOWN, ww, keys.getHeight() / 3f, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, ww, keys.getHeight() / 3f, 0.5f);
        // At twice the key width, one and a half keys in is still the first key.
        touch(keys, MotionEvent.ACTION_DOWN, ww * 1.5f, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, ww * 1.5f, bottom, 0.5f);
        // Doubled keys are 2 ww wide, so the same x now falls in the first white, C4 (60).
        keys.setKeyWidthScale(2f);
        touch(keys, MotionEvent.ACTION_DOWN, ww * 1.5f, bottom, 0.5f);
        touch(keys, MotionEvent.ACTION_UP, ww * 1.5f, bottom, 0.5f);
        assertEquals("[on 61, off 61, on 62, off 62, on 60, off 60]", notes.subList(4, 10).toString());

        keys.setLayout(49);
        assertEquals(41, keys.lowMidi());
        assertEquals(89, keys.highMidi());
        keys.setLayout(61);
        assertEquals(36, keys.lowMidi());
        assertEquals(96, keys.highMidi());
    }

    /**
     * A key pressed from outside the touch path moves to depth 0.8 without sending any note to the
     * engine.
     */
    @Test public void anExternalKeyIsHeldDownWithNoNote() {
        keys.setPressedExternal(64, true);
        idle(200);
        assertEquals(0.8f, keys.pressDepth(64), 1e-6);
        keys.setPressedExternal(64, false);
        idle(500);
        assertEquals(0f, keys.pressDepth(64), 0f);
        assertTrue(notes.isEmpty());
    }

    @Test public void leavingTheScreenReleasesEachHeldNoteOnce() {
        // Two fingers on C4 and a third on D4, then the screen pauses.
        float[][] at = {{c4, bottom}, {c4 + 4, bottom}, {c4 + ww, bottom}};
        // Finger n−1 goes down with the first n fingers present; the first call becomes a plain
        // ACTION_DOWN inside fingers().
        for (int n = 1; n <= 3; n++) fingers(MotionEvent.ACTION_POINTER_DOWN, n - 1, Arrays.copyOf(at, n));
        assertEquals("[on 60, on 60, on 62]", notes.toString());
        screen.pause();
        // Release order is not fixed, so the list is sorted; natural order puts every "off" before
        // every "on". Only one "off 60" answers the two "on 60".
        notes.sort(null);
        assertEquals("[off 60, off 62, on 60, on 60, on 62]", notes.toString());
        idle(500);
        // A zero sum means both keys have fully returned.
        assertEquals(0f, keys.pressDepth(60) + keys.pressDepth(62), 0f);
    }

    @Test public void aCancelledGestureReleasesEveryFinger() {
        float[] c = {c4, bottom}, d = {c4 + ww, bottom};
        fingers(MotionEvent.ACTION_POINTER_DOWN, 0, c);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, c, d);
        // CANCEL is sent for two fingers and is never turned into UP, so the test expects both
        // notes released.
        fingers(MotionEvent.ACTION_CANCEL, 0, c, d);
        notes.sort(null);
        assertEquals("[off 60, off 62, on 60, on 62]", notes.toString());
        idle(500);
        assertEquals(0f, keys.pressDepth(60) + keys.pressDepth(62), 0f);
    }

    @Test public void aKeyFingerLiftedWhileTheStripIsDraggedLetsItsNoteGo() {
        float[] key = {c4, bottom}, strip = {100, 4};
        // The strip finger lifts first and the key finger last.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 0, key);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, key, strip);
        // Index 1 is the strip finger lifting while the key finger stays down.
        fingers(MotionEvent.ACTION_POINTER_UP, 1, key, strip);
        // With one finger left, fingers() sends this as a plain ACTION_UP.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, key);
        assertEquals("[on 60, off 60]", notes.toString());
        // The key finger lifts while the strip finger drags on.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 0, key);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, key, strip);
        // The key finger, index 0, lifts while the strip finger is still down; its note is
        // expected to stop.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, key, strip);
        assertEquals("[on 60, off 60, on 60, off 60]", notes.toString());
    }

    /**
     * Sends one event with finger i at at[i], for the finger at {@code index}; with one finger a
     * pointer action is sent as the plain DOWN or UP.
     */
    private void fingers(int action, int index, float[]... at) {
        // Each pointer's id equals its index in at.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = at[i][0]; pc[i].y = at[i][1]; pc[i].size = 0.5f;
        }
        // A lone finger can't use a pointer action, so DOWN or UP is sent instead; CANCEL stays as
        // it is.
        if (at.length == 1 && action != MotionEvent.ACTION_CANCEL) {
            action = action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        }
        long t = SystemClock.uptimeMillis();
        // The pointer index goes into the action's index bits: POINTER_DOWN (5) for index 1 gives
        // 5 | 1 << 8 = 0x105.
        MotionEvent e = MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                at.length, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
        keys.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch and is not used again.
        e.recycle();
    }

    /**
     * Native graphics mode makes draw() write real pixels that getPixel can read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void heldGuidedAndWrongKeysShowTheirColours() throws InterruptedException {
        keys.setPressedExternal(60, true);
        keys.setGuided(62, 0xFF2E8B57);
        keys.flashWrong(64);
        Bitmap b = draw();
        // The held key, the guided key and the wrongly played key each get their own fill: a fixed
        // held colour, the colour passed to setGuided, and a red-dominant flash.
        assertEquals(0xFFD4AF37, pixelOfWhite(b, 0));
        assertEquals(0xFF2E8B57, pixelOfWhite(b, 1));
        int wrong = pixelOfWhite(b, 2);
        assertTrue(Integer.toHexString(wrong), Color.red(wrong) > Color.green(wrong) + 40);

        Thread.sleep(400);   // the red flash lasts 350 ms of wall-clock time
        keys.setPressedExternal(60, false);
        keys.clearGuided();
        // Idling lets the released key return, so the base white colour can be read on all three
        // keys.
        idle(500);
        b = draw();
        for (int i = 0; i < 3; i++) assertEquals(0xFFFDFBF4, pixelOfWhite(b, i));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aKeyPickedOnTheCircleLightsItsMajorScale() {
        CircleOfFifthsView wheel = find(screen.get().getWindow().getDecorView(), CircleOfFifthsView.class);
        // r is 0.76 of the wheel's radius, a point on the ring of key names; the top of the ring
        // is C.
        float centre = wheel.getWidth() / 2f, r = centre * 0.76f;
        touch(wheel, MotionEvent.ACTION_DOWN, centre, centre - r, 0.5f);   // C
        Bitmap b = draw();
        for (int i = 0; i < 3; i++) assertEquals(0xFFF3D98B, pixelOfWhite(b, i));   // C4 D4 E4
        // This point is 60° clockwise from the top, two 30° steps round the circle of fifths from
        // C (C, G, D).
        touch(wheel, MotionEvent.ACTION_DOWN, centre + r * 0.866f, centre - r * 0.5f, 0.5f);   // D: D4 E4, no C
        b = draw();
        // D major has C# rather than C, so C4 goes back to plain white while D4 and E4 stay lit.
        assertEquals(0xFFFDFBF4, pixelOfWhite(b, 0));
        assertEquals(0xFFF3D98B, pixelOfWhite(b, 1));
        assertEquals(0xFFF3D98B, pixelOfWhite(b, 2));
    }

    private Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(keys.getWidth(), keys.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the view's current state once, at its own size.
        keys.draw(new Canvas(b));
        return b;
    }

    /** A point on the i-th white key from C4, left of its label and below the black keys. */
    private int pixelOfWhite(Bitmap b, int i) {
        // c4 − ww/2 is C4's left edge; i whole widths and 8 px further in, at 80 % of the height,
        // lands below the black keys.
        return b.getPixel((int) (c4 - ww / 2 + i * ww + 8), (int) (keys.getHeight() * 0.8f));
    }
}
