package dev.pages.slgrace_piano_pro.twa;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Lets tests hear the engine: its short[] writes reach Robolectric's audio listeners as
 * little-endian bytes, and each write takes the frames' play time, as on a device.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] b = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            b[2 * i] = (byte) data[offset + i];
            b[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        int written = native_write_byte(b, 0, b.length, format, blocking);
        try { Thread.sleep(size * 1000L / (2 * 44100)); } catch (InterruptedException ignored) { }
        return written < 0 ? written : written / 2;
    }
}
