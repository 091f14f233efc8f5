package dev.pages.slgrace_piano_pro.twa;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAudioTrack;

import static org.robolectric.Shadows.shadowOf;

/** Finds views, sends touches and listens to the engine's output. */
final class TestSupport {
    private TestSupport() {}

    static <T extends View> T find(View root, Class<T> type) { return type.cast(first(root, type::isInstance)); }

    static TextView withText(View root, String text) {
        return (TextView) first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view, depth first, that passes the test. */
    private static View first(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = first(g.getChildAt(i), test);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A one-finger touch event with the given touch size. */
    static void touch(View v, int action, float x, float y, float size) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 1f, size, 0, 1f, 1f, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The peak left and right sample (0..32767) the engine writes over the next ms. */
    static int[] peaks(long ms) throws InterruptedException {
        int[] peak = new int[2];
        ShadowAudioTrack.OnAudioDataWrittenListener l = (track, bytes, format) -> addPeaks(bytes, peak);
        ShadowAudioTrack.addAudioDataListener(l);
        Thread.sleep(ms);
        ShadowAudioTrack.removeAudioDataListener(l);
        return peak.clone();
    }

    /** Raises peak to the loudest left and right sample of 16-bit little-endian stereo PCM. */
    static void addPeaks(byte[] pcm, int[] peak) {
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            peak[0] = Math.max(peak[0], Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
            peak[1] = Math.max(peak[1], Math.abs((short) ((pcm[i + 2] & 0xFF) | (pcm[i + 3] << 8))));
        }
    }

    static int loudest(long ms) throws InterruptedException {
        int[] p = peaks(ms);
        return Math.max(p[0], p[1]);
    }

    /** Waits, up to a few seconds, until every earlier note has died away. */
    static void awaitSilence() throws InterruptedException {
        for (int i = 0; i < 40 && loudest(100) > SILENT; i++) { }
    }

    /** Peaks at or below this count as silence. */
    static final int SILENT = 30;
}
