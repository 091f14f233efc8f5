/*
 * Renders synthesized notes into one stereo audio stream, using a single shared engine instance
 * per app. Key presses from callers go through noteOn and noteOff, which apply transpose, the
 * sustain pedal and the play mode to start or release SynthCore voices on one or both buses. A
 * dedicated thread repeatedly renders 512-frame blocks: each bus's voices are mixed, low-pass
 * filtered and passed through its FxChain, then the buses are summed, the metronome click is
 * added, and the result is soft-clipped and written as 16-bit PCM to the AudioTrack and to an
 * optional recording stream. Each bus's voice list is shared between caller threads and the render
 * thread, and every access to it is synchronized on that list. start must succeed before notes
 * sound, because noteOn returns early while the engine is not running.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synth engine with two independent mixer buses, each with its own sound, ADSR
 * and FX chain, mixed into one stereo AudioTrack at the device output rate.
 * All rendering happens on one background thread; controls only mutate
 * volatile state or add voices.
 */
public final class ProEngine {

    /**
     * SINGLE plays bus 0 only, LAYER plays both buses, and SPLIT picks one bus by comparing the
     * transposed note with splitPoint.
     */
    public static final int MODE_SINGLE = 0, MODE_LAYER = 1, MODE_SPLIT = 2;

    public static final String SOUND_NOTICE = "Sound could not start on this phone";

    /** Notified on every note on and note off. */
    public interface NoteListener {
        void onNote(int midi, boolean down, float velocity);
    }

    /** A mixer channel: its voices + its FX chain. */
    private static final class Bus {
        /**
         * Index into SynthCore.RECIPES, read only when a new voice is created, so changing it does
         * not alter voices already sounding.
         */
        int recipe = 0;
        /**
         * The voices list doubles as this bus's lock, and byMidi maps a transposed note to its
         * newest voice. A retriggered note's older voice stays in the list while it releases, so a
         * byMidi entry is removed only if it still points at the voice being dropped.
         */
        final List<SynthCore.Voice> voices = new ArrayList<>();
        final Map<Integer, SynthCore.Voice> byMidi = new HashMap<>();
        FxChain fx;
        /**
         * Carries the one-pole filter output from one 512-frame block into the next, so the filter
         * runs continuously across block boundaries.
         */
        float brightState = 0f;     // per-bus brightness filter memory
        double brightScale = 1.0;   // this bus's brightness
        double attackScale = 1.0, decayScale = 1.0, sustainScale = 1.0, releaseScale = 1.0;
    }

    private static ProEngine inst;

    /**
     * Created lazily from the application context, so the singleton never holds on to the caller's
     * own context.
     */
    public static synchronized ProEngine get(Context c) {
        if (inst == null) inst = new ProEngine(c.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private volatile boolean running = false;
    private AudioTrack track;
    private Thread thread;

    /**
     * Stays at 44100 until start reads the device output rate; new voices and the click buffer are
     * built with this value.
     */
    public int sampleRate = 44100;

    private final Bus[] buses = { new Bus(), new Bus() };
    public volatile int mode = MODE_SINGLE;
    /**
     * In split mode, a transposed note below this goes to bus 1 and a note at or above it goes to
     * bus 0; with 60, note 59 plays bus 1 and note 60 plays bus 0.
     */
    public volatile int splitPoint = 60;
    public volatile int transpose = 0;
    /** Sustain (damper) pedal — holds the sound after key release. */
    public volatile boolean sustainPedal = false;
    /** Pitch bend in semitones. */
    private volatile double bendSemis = 0;

    /**
     * Both arrays are indexed by the raw key masked to 0..127, not by the transposed note. gate is
     * true while a key is held; pendingRelease marks keys let go while the pedal was down.
     */
    private final boolean[] gate = new boolean[128];
    private final boolean[] pendingRelease = new boolean[128];
    private final List<NoteListener> listeners = new ArrayList<>();
    /**
     * A clickPos of -1 means no click is playing; the render thread advances it block by block.
     */
    private float[] clickBuf; private volatile int clickPos = -1; private volatile float clickGain = 0f;
    private volatile java.io.OutputStream tap;

    private ProEngine(Context c) { this.ctx = c; }

    /**
     * Returns true at once if already running, and returns false if the track cannot be built or
     * initialized, leaving running false. The FxChains are created before loadFromPrefs because it
     * writes straight into each b.fx.
     */
    public synchronized boolean start() {
        if (running) return true;
        try {
            int rate = 44100;
            android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            String ps = am == null ? null : am.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // A missing or unparsable device rate keeps the 44100 fallback.
            if (ps != null) { try { rate = Integer.parseInt(ps); } catch (Exception ignored) {} }
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports errors as a non-positive value, so 4096 stands in; the
            // track buffer is then at least twice that minimum and never below 16384 bytes.
            if (min <= 0) min = 4096;
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(Math.max(min * 2, 16384))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (t.getState() != AudioTrack.STATE_INITIALIZED) { try { t.release(); } catch (Throwable ig) {} return false; }
            this.sampleRate = rate;
            for (Bus b : buses) b.fx = new FxChain(rate);
            loadFromPrefs();
            // running is set before the thread starts; otherwise renderLoop's while test would
            // fail at once and the thread would end.
            this.track = t; track.play(); running = true;
            thread = new Thread(this::renderLoop, "pianopro-render");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            return true;
        } catch (Throwable th) {
            return false;   // audio unavailable
        }
    }

    public boolean isRunning() { return running; }

    // ---------- settings / state wiring ----------

    /** Loads the saved sounds, play mode and per-bus settings. */
    private void loadFromPrefs() {
        // A failure from Prefs skips every field after it, which then keep their current values,
        // such as the initial 1.0 scales.
        try {
            buses[0].recipe = Prefs.recipeA();
            buses[1].recipe = Prefs.recipeB();
            mode = Prefs.playMode(); splitPoint = Prefs.splitPoint(); transpose = Prefs.transpose();
            for (int i = 0; i < 2; i++) {
                Bus b = buses[i];
                b.fx.volume = Prefs.busFloat(i, "vol", 1f);
                b.fx.pan = Prefs.busFloat(i, "pan", 0f);
                // Default reverb differs per bus: 0.22 on bus 0 and 0.30 on bus 1.
                b.fx.reverb = Prefs.busFloat(i, "rev", i == 0 ? 0.22f : 0.30f);
                b.fx.chorus = Prefs.busFloat(i, "cho", 0f);
                b.fx.delay = Prefs.busFloat(i, "del", 0f);
                b.fx.eqLow = Prefs.busFloat(i, "eql", 0f);
                b.fx.eqMid = Prefs.busFloat(i, "eqm", 0f);
                b.fx.eqHigh = Prefs.busFloat(i, "eqh", 0f);
                b.fx.width = Prefs.busFloat(i, "wid", 1f);
                b.brightScale = Prefs.busFloat(i, "bright", 1f);
                b.attackScale = Prefs.busFloat(i, "aa", 1f);
                b.decayScale = Prefs.busFloat(i, "ad", 1f);
                b.sustainScale = Prefs.busFloat(i, "as", 1f);
                b.releaseScale = Prefs.busFloat(i, "ar", 1f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes the same keys loadFromPrefs reads. b.fx is only set by start, so this needs a started
     * engine.
     */
    public void persistBus(int i) {
        Bus b = buses[i];
        Prefs.setBusFloat(i, "vol", b.fx.volume); Prefs.setBusFloat(i, "pan", b.fx.pan);
        Prefs.setBusFloat(i, "rev", b.fx.reverb); Prefs.setBusFloat(i, "cho", b.fx.chorus);
        Prefs.setBusFloat(i, "del", b.fx.delay);
        Prefs.setBusFloat(i, "eql", b.fx.eqLow); Prefs.setBusFloat(i, "eqm", b.fx.eqMid);
        Prefs.setBusFloat(i, "eqh", b.fx.eqHigh); Prefs.setBusFloat(i, "wid", b.fx.width);
        Prefs.setBusFloat(i, "bright", (float) b.brightScale);
        Prefs.setBusFloat(i, "aa", (float) b.attackScale); Prefs.setBusFloat(i, "ad", (float) b.decayScale);
        Prefs.setBusFloat(i, "as", (float) b.sustainScale); Prefs.setBusFloat(i, "ar", (float) b.releaseScale);
    }

    public FxChain busFx(int i) { return buses[i].fx; }
    public int busRecipe(int i) { return buses[i].recipe; }

    /**
     * Existing voices are released so they fade out with the old recipe; only notes started
     * afterwards use the new index.
     */
    public void setRecipe(int bus, int idx) {
        Bus b = buses[bus];
        synchronized (b.voices) { for (SynthCore.Voice v : b.voices) v.noteOff(); }
        b.recipe = idx;
        if (bus == 0) Prefs.setRecipeA(idx); else Prefs.setRecipeB(idx);
    }

    /**
     * The new scales go to live voices right away and are kept on the bus for voices created
     * later.
     */
    public void setAdsrScale(int bus, double a, double d, double s, double r) {
        Bus b = buses[bus]; b.attackScale = a; b.decayScale = d; b.sustainScale = s; b.releaseScale = r;
        synchronized (b.voices) { for (SynthCore.Voice v : b.voices) v.setAdsrScale(a, d, s, r); }
        persistBus(bus);
    }

    public void setBrightScale(int bus, double x) {
        Bus b = buses[bus]; b.brightScale = x;
        synchronized (b.voices) { for (SynthCore.Voice v : b.voices) v.setBrightScale(x); }
        persistBus(bus);
    }

    public void setMode(int m) { mode = m; Prefs.setPlayMode(m); allNotesOff(); }
    public void setSplitPoint(int sp) { splitPoint = sp; Prefs.setSplitPoint(sp); }
    /**
     * Notes are released before transpose changes because releaseNote recomputes key plus
     * transpose. With transpose 0, key 60 sounds note 60; after a change to +2, releasing key 60
     * would look up note 62 and leave 60 ringing. The value is clamped to -12..12.
     */
    public void setTranspose(int t) { allNotesOff(); transpose = Math.max(-12, Math.min(12, t)); Prefs.setTranspose(transpose); }

    /** Pitch bend amount in semitones, clamped to ±2 and applied to all
     *  voices in the render loop. */
    public void setBend(double semis) { bendSemis = Math.max(-2.0, Math.min(2.0, semis)); }
    public double getBend() { return bendSemis; }

    /** Sustain (damper) pedal: while held, note-offs are deferred until pedal up. */
    public void setSustain(boolean on) { sustainPedal = on;
        // On pedal up, each deferred key is released unless it has been pressed again meanwhile
        // (gate true), and its pending flag is cleared either way.
        if (!on) { for (int t = 0; t < 128; t++) if (pendingRelease[t]) { if (!gate[t]) releaseNote(t); pendingRelease[t] = false; } } }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(NoteListener l) { synchronized (listeners) { if (!listeners.contains(l)) listeners.add(l); } }
    public void removeListener(NoteListener l) { synchronized (listeners) { listeners.remove(l); } }

    /**
     * Runs on the caller's thread under the listeners lock; a listener that throws is skipped, so
     * the others and the note handling still run.
     */
    private void fire(int t, boolean down, float vel) {
        synchronized (listeners) {
            for (NoteListener l : listeners) {
                try { l.onNote(t, down, vel); } catch (Throwable ignored) {}
            }
        }
    }

    // ---------- note control ----------

    public void noteOn(int tone, float velocity) {
        if (!running) return;
        // The sounding note is clamped to 0..127, so key 125 with transpose +5 plays note 127.
        int t = Math.max(0, Math.min(127, tone + transpose));
        gate[tone & 127] = true;
        pendingRelease[tone & 127] = false;
        if (mode == MODE_LAYER) {
            startVoice(buses[0], t, velocity);
            // In layer mode the second bus plays at 0.9 of the key velocity.
            startVoice(buses[1], t, velocity * 0.9f);
        } else if (mode == MODE_SPLIT) {
            Bus b = (t < splitPoint) ? buses[1] : buses[0];
            startVoice(b, t, velocity);
        } else {
            startVoice(buses[0], t, velocity);
        }
        // Listeners receive the untransposed key.
        fire(tone, true, velocity);
    }

    private void startVoice(Bus b, int tone, float velocity) {
        synchronized (b.voices) {
            SynthCore.Voice old = b.byMidi.get(tone);
            // Retriggering a note releases its previous voice, which stays in the list until it
            // finishes.
            if (old != null) old.noteOff();
            // The per-bus voice cap is 12 with light audio and 28 otherwise. Pruning runs only
            // when the cap is reached and first drops voices already marked finished.
            int max = Prefs.lightAudio() ? 12 : 28;   // light audio: fewer voices at once
            if (b.voices.size() >= max) {
                java.util.Iterator<SynthCore.Voice> it = b.voices.iterator();
                while (it.hasNext()) { SynthCore.Voice v = it.next();
                    if (v.finished) { it.remove(); if (b.byMidi.get(v.midi) == v) b.byMidi.remove(v.midi); } }
                // If no finished voice could be pruned, the oldest voice not yet releasing is
                // released rather than removed. The list can briefly exceed max until its release ends.
                if (b.voices.size() >= max) for (SynthCore.Voice o : b.voices) if (!o.releasing()) { o.noteOff(); break; }
            }
            // Velocity is clamped to 0.05..1, so even a zero-velocity press makes some sound.
            SynthCore.Voice v = new SynthCore.Voice(SynthCore.RECIPES[b.recipe], tone,
                    Math.max(0.05f, Math.min(1f, velocity)), sampleRate);
            v.setAdsrScale(b.attackScale, b.decayScale, b.sustainScale, b.releaseScale);
            v.setBrightScale(b.brightScale);
            b.voices.add(v); b.byMidi.put(tone, v);
        }
    }

    public void noteOff(int tone) {
        gate[tone & 127] = false;
        // Listeners hear the key-up immediately, even while the pedal defers the actual release.
        if (sustainPedal) { pendingRelease[tone & 127] = true; fire(tone, false, 0f); }
        else { releaseNote(tone); fire(tone, false, 0f); }
    }

    private void releaseNote(int tone) {
        // Uses the same transposed mapping as noteOn and releases only the voice currently held in
        // byMidi on each bus.
        int t = Math.max(0, Math.min(127, tone + transpose));
        for (Bus b : buses) synchronized (b.voices) {
            SynthCore.Voice v = b.byMidi.get(t); if (v != null) v.noteOff();
        }
    }

    public void allNotesOff() {
        // Releases every voice on both buses and clears all held and pending key state.
        for (Bus b : buses) synchronized (b.voices) { for (SynthCore.Voice v : b.voices) v.noteOff(); }
        for (int t = 0; t < 128; t++) { gate[t] = false; pendingRelease[t] = false; }
    }

    /** True while a physical key is held with this tone. */
    public boolean isGateDown(int tone) { return gate[tone & 127]; }

    /** Short metronome click into the click buffer. */
    public void click(boolean downbeat) {
        // About 30 ms of samples: 1336 at 44100 Hz. The exp(-160t) envelope has fallen to about
        // 0.008 by the end, and the tone is 2100 Hz on downbeats and 1500 Hz otherwise.
        int len = sampleRate / 33;
        if (clickBuf == null || clickBuf.length != len) clickBuf = new float[len];
        for (int i = 0; i < len; i++) {
            double t = i / (double) sampleRate;
            double env = Math.exp(-t * 160.0);
            double s = Math.sin(2 * Math.PI * (downbeat ? 2100 : 1500) * t);
            clickBuf[i] = (float) (s * env);
        }
        clickGain = downbeat ? 0.5f : 0.32f;
        // Setting the position last makes the render thread start the click from its next block.
        clickPos = 0;
    }

    // ---------- live recording tap ----------

    public synchronized boolean startTap(java.io.File wavFile) {
        // Any previous stream is flushed and closed first. What gets written are raw little-endian
        // 16-bit stereo frames from the render loop.
        stopTap();
        try { tap = new java.io.BufferedOutputStream(new java.io.FileOutputStream(wavFile)); return true; }
        catch (Throwable t) { tap = null; return false; }
    }

    public synchronized void stopTap() {
        if (tap != null) { try { tap.flush(); tap.close(); } catch (Throwable ignored) {} tap = null; }
    }

    // ---------- render thread ----------

    private void renderLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // Each block is 512 stereo frames, about 11.6 ms at 44100 Hz. All buffers are allocated
        // once here and reused for every block.
        final int N = 512;
        final float[] tmp = new float[N];     // bus voice mix (mono)
        final float[] l = new float[N];
        final float[] r = new float[N];
        final float[] sumL = new float[N], sumR = new float[N];
        final short[] out = new short[N * 2];
        final byte[] tapBytes = new byte[N * 4];

        while (running) {
            // zero the stereo mix
            java.util.Arrays.fill(sumL, 0f); java.util.Arrays.fill(sumR, 0f);

            for (Bus b : buses) {
                java.util.Arrays.fill(tmp, 0f);
                // The lock is held while voices render, so noteOn cannot change the list
                // mid-iteration; finished voices are dropped here as well as in startVoice.
                synchronized (b.voices) {
                    java.util.Iterator<SynthCore.Voice> it = b.voices.iterator();
                    while (it.hasNext()) {
                        SynthCore.Voice v = it.next();
                        v.mix(tmp, N, bendSemis);
                        if (v.finished) {
                            it.remove();
                            if (b.byMidi.get(v.midi) == v) b.byMidi.remove(v.midi);
                        }
                    }
                }
                // Per-bus brightness low-pass (one-pole). y += a*(x - y); higher a = brighter.
                double a = Math.max(0.04, Math.min(1.0, b.brightScale * 0.42));
                float y = b.brightState;
                for (int n = 0; n < N; n++) { y += (float)a * (tmp[n] - y); tmp[n] = y; }
                b.brightState = y;
                // The mono bus mix is copied to both channels, so any stereo difference comes only
                // from the FxChain.
                System.arraycopy(tmp, 0, l, 0, N);
                System.arraycopy(tmp, 0, r, 0, N);
                if (b.fx != null) b.fx.process(l, r, N);
                for (int n = 0; n < N; n++) { sumL[n] += l[n]; sumR[n] += r[n]; }
            }

            // A click can span several blocks, so the position is saved back after each block; for
            // example, 1336 samples take three 512-frame blocks, and the position becomes -1 once
            // the buffer is used up.
            int cp = clickPos;
            if (cp >= 0 && clickBuf != null) {
                for (int n = 0; n < N && cp < clickBuf.length; n++, cp++) {
                    float c = clickBuf[cp] * clickGain;
                    sumL[n] += c; sumR[n] += c;
                }
                if (cp >= clickBuf.length) cp = -1;
                clickPos = cp;
            }

            // The stream is read once per block, so stopTap clearing the field mid-block does not
            // affect this block's writes.
            java.io.OutputStream tp = tap;
            for (int n = 0; n < N; n++) {
                float fL = softClip(sumL[n]), fR = softClip(sumR[n]);
                // softClip can return up to 1.2, so the clamp is still needed; for example, a sum
                // of 1.5 clips to about 1.046 and then saturates at 32767.
                short sL = (short) Math.max(-32767, Math.min(32767, (int) (fL * 32767)));
                short sR = (short) Math.max(-32767, Math.min(32767, (int) (fR * 32767)));
                out[2 * n] = sL; out[2 * n + 1] = sR;
                if (tp != null) {
                    // Each sample is stored low byte first, left channel before right.
                    tapBytes[4 * n]     = (byte) (sL & 0xFF);
                    tapBytes[4 * n + 1] = (byte) ((sL >> 8) & 0xFF);
                    tapBytes[4 * n + 2] = (byte) (sR & 0xFF);
                    tapBytes[4 * n + 3] = (byte) ((sR >> 8) & 0xFF);
                }
            }

            // Write errors are ignored and the stream stays set, so recording is retried on the
            // next block.
            if (tp != null) { try { tp.write(tapBytes); } catch (Throwable ignored) {} }

            try {
                AudioTrack t = track;
                // The blocking write is what paces the loop to real time. A negative result is an
                // error code, so the loop sleeps 20 ms instead of spinning.
                int w = t.write(out, 0, out.length);
                if (w < 0) { try { Thread.sleep(20); } catch (InterruptedException e) {} }
            } catch (Throwable th) {
                // If writing throws, for example while the track is unusable, the loop waits 30 ms
                // before the next block.
                try { Thread.sleep(30); } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Values within ±1.2 pass through unchanged. Beyond that, the output is 1.2 minus 0.2 divided
     * by the excess plus one, which approaches ±1.2; for example, 2.2 maps to 1.1.
     */
    private static float softClip(float x) {
        final float limit = 1.2f;
        if (x > limit) return limit - 0.2f / (x - limit + 1f);
        if (x < -limit) return -limit + 0.2f / (1f - (x + limit));
        return x;
    }
}
