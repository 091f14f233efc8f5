package dev.pages.slgrace_piano_pro.twa;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.*;
import static org.junit.Assert.*;

/**
 * The engine as the app starts it, heard through its AudioTrack. Bus 0 is panned hard left and
 * bus 1 hard right, dry, so the left channel tells what bus 0 plays and the right what bus 1 plays.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final int LOUD = 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ProEngine e;
    private final List<String> heard = new ArrayList<>();
    private final ProEngine.NoteListener listener = (midi, down, v) -> heard.add((down ? "on " : "off ") + midi);

    @Before public void start() throws InterruptedException {
        Prefs.init(app);
        e = ProEngine.get(app);
        assertTrue(e.start());
        e.setSustain(false);
        e.setTranspose(0);
        e.setMode(ProEngine.MODE_SINGLE);
        for (int bus = 0; bus < 2; bus++) {
            e.setRecipe(bus, 0);
            e.setAdsrScale(bus, 1, 1, 1, 1);
            e.setBrightScale(bus, 1);
            FxChain fx = e.busFx(bus);
            fx.volume = 1f; fx.pan = bus == 0 ? -1f : 1f; fx.width = 1f;
            fx.reverb = 0f; fx.chorus = 0f; fx.delay = 0f;
        }
        e.addListener(listener);
        awaitSilence();
    }

    @After public void stop() { e.removeListener(listener); e.allNotesOff(); }

    /** Asserts which channels (buses) sound while the note is held, then lets it go. */
    private void assertHeard(int tone, boolean bus0, boolean bus1) throws InterruptedException {
        e.noteOn(tone, 0.9f);
        int[] p = peaks(200);
        e.noteOff(tone);
        assertEquals("bus 0 playing " + tone + ": " + p[0], bus0, p[0] > LOUD);
        assertEquals("bus 1 playing " + tone + ": " + p[1], bus1, p[1] > LOUD);
        if (!bus0) assertTrue(p[0] <= SILENT);
        if (!bus1) assertTrue(p[1] <= SILENT);
        awaitSilence();
    }

    @Test public void eachModeRoutesNotesToItsBuses() throws InterruptedException {
        assertHeard(60, true, false);
        e.setMode(ProEngine.MODE_LAYER);
        assertHeard(60, true, true);
        e.setMode(ProEngine.MODE_SPLIT);
        e.setSplitPoint(60);
        assertHeard(59, false, true);
        assertHeard(60, true, false);
        // Routing follows the transposed tone.
        e.setTranspose(1);
        assertHeard(59, true, false);
        assertEquals("[on 60, off 60, on 60, off 60, on 59, off 59, on 60, off 60, on 59, off 59]", heard.toString());

        e.setTranspose(20);
        assertEquals(12, e.transpose);
        e.setTranspose(-20);
        assertEquals(-12, e.transpose);
        assertEquals(-12, Prefs.transpose());
    }

    @Test public void thePedalHoldsReleasedKeysUntilItLifts() throws InterruptedException {
        e.setMode(ProEngine.MODE_SPLIT);
        e.setSplitPoint(61);
        e.setSustain(true);
        e.noteOn(60, 0.9f);   // bus 1, right
        e.noteOff(60);
        e.noteOn(62, 0.9f);   // bus 0, left, still held
        assertEquals("[on 60, off 60, on 62]", heard.toString());
        Thread.sleep(600);
        int[] p = peaks(100);
        assertTrue("held by the pedal: " + p[1], p[1] > LOUD / 4);
        e.setSustain(false);
        Thread.sleep(1000);
        p = peaks(100);
        assertTrue("released at pedal up: " + p[1], p[1] <= SILENT);
        assertTrue("a held key keeps sounding: " + p[0], p[0] > LOUD / 4);
        assertTrue(e.isGateDown(62));

        e.noteOn(64, 0.9f);
        e.allNotesOff();
        assertFalse(e.isGateDown(62));
        Thread.sleep(1000);
        assertTrue(loudest(100) <= SILENT);
    }

    @Test public void theMetronomeClickIsHeardWithNoNoteHeld() throws InterruptedException {
        e.click(true);
        int[] p = peaks(150);
        assertTrue(p[0] > LOUD && p[1] > LOUD);
        awaitSilence();
        e.click(false);
        assertTrue(loudest(150) > LOUD);
    }

    @Test public void theTapRecordsWhatIsPlayedAsStereoPcm() throws Exception {
        File take = new File(PerformRecorder.dir(app), "tap.pcm");
        assertTrue(e.startTap(take));
        e.noteOn(60, 0.9f);
        Thread.sleep(300);
        e.noteOff(60);
        e.stopTap();
        byte[] pcm;
        try (FileInputStream in = new FileInputStream(take)) { pcm = in.readAllBytes(); }
        assertTrue(pcm.length > 0 && pcm.length % 4 == 0);
        int[] peak = new int[2];
        addPeaks(pcm, peak);
        assertTrue("bus 0 is in the left samples: " + peak[0], peak[0] > LOUD);
        assertEquals(0, peak[1]);
        assertFalse("a folder is no file to record into", e.startTap(PerformRecorder.dir(app)));
    }

    @Test public void soundEditsAreSavedAndLoadedByTheNextStart() throws Exception {
        e.busFx(1).reverb = 0.5f;
        e.busFx(1).eqLow = -3f;
        e.persistBus(1);
        e.setAdsrScale(0, 1.5, 0.8, 1.2, 2.0);
        e.setBrightScale(1, 1.4);
        e.setRecipe(1, 19);
        e.setMode(ProEngine.MODE_LAYER);
        e.setSplitPoint(55);
        assertEquals(1.5f, Prefs.busFloat(0, "aa", 1f), 1e-6);
        assertEquals(2.0f, Prefs.busFloat(0, "ar", 1f), 1e-6);
        assertEquals(1.4f, Prefs.busFloat(1, "bright", 1f), 1e-6);

        // A later start of the app builds a new engine, which loads what was saved.
        Field inst = ProEngine.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
        ProEngine next = ProEngine.get(app);
        assertNotSame(e, next);
        assertTrue(next.start());
        assertEquals(0.5f, next.busFx(1).reverb, 1e-6);
        assertEquals(-3f, next.busFx(1).eqLow, 1e-6);
        assertEquals(0, next.busRecipe(0));
        assertEquals(19, next.busRecipe(1));
        assertEquals(ProEngine.MODE_LAYER, next.mode);
        assertEquals(55, next.splitPoint);
    }
}
