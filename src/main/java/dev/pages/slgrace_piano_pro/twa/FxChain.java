/*
 * Processes one track's stereo audio in place, block by block, keeping filter and delay-line state
 * between calls. Public fields are read at the start of each process call. Changed EQ gains
 * trigger a coefficient recompute, and any send at or below 0.001 skips its stage, whose buffer
 * and position then stay frozen. All delay lines are ring buffers sized from the sample rate in
 * the constructor. reset zeroes them and the filter histories but leaves the public controls
 * untouched.
 */
package dev.pages.slgrace_piano_pro.twa;

import java.util.Arrays;

/** Per-track effect chain. Volume + pan are applied first; then:
 *
 *    input -> 3-band EQ (bass shelf / mid peak / treble shelf)
 *          -> chorus (modulated delay line) -> feedback echo
 *          -> reverb wet send (4 parallel combs -> 2 allpass) -> stereo width
 *          -> soft clip.
 *
 *  process(left,right,n) works in place on the given buffers. */
public final class FxChain {
    private final int sampleRate;

    /** per-track controls: volume, pan (-1..1), reverb/chorus/delay sends,
     *  stereo width. */
    public float volume = 1f, pan = 0f, reverb = 0f, chorus = 0f, delay = 0f, width = 1f;
    /** per-track 3-band EQ: gains in dB. */
    public float eqLow = 0f, eqMid = 0f, eqHigh = 0f;

    // ---- biquad EQ: 3 sections (lowshelf, peaking, highshelf) x L/R, direct form I ----
    private final double[][] biquadCoeffs = new double[3][5]; // b0,b1,b2,a1,a2
    private final float[][][] bqState = new float[3][2][4];   // x1,x2,y1,y2 per section/channel
    /**
     * The constructor's computeEq overwrites these values. process compares the gains against them
     * to detect changes.
     */
    private float lastLow = Float.NaN, lastMid = Float.NaN, lastHigh = Float.NaN;

    // ---- chorus: modulated delay line per channel, shared read position ----
    private final float[] chorusBufL, chorusBufR;
    private int chorusPos;
    private double chorusPhase;

    // ---- echo: fixed 300 ms feedback delay ----
    private final float[] delayBufL, delayBufR;
    private int delayPos;
    /**
     * At 44100 Hz the tap is 13230 samples inside a 44100-sample buffer, so the read never
     * overtakes the write.
     */
    private final int delayTap;

    // ---- reverb: 4 parallel combs (LP feedback) -> 2 allpass, mono send to both channels ----
    private final float[][] combBuf = new float[4][];
    private final int[] combPos = new int[4];
    private final float[] combLp = new float[4];
    private final float[] ap1Buf, ap2Buf;

    public FxChain(int sampleRate) {
        this.sampleRate = sampleRate;
        // The Math.max floors keep every buffer non-empty even at very low sample rates.
        int chorusLen = Math.max(64, (int) (0.060 * sampleRate));
        chorusBufL = new float[chorusLen];
        chorusBufR = new float[chorusLen];
        int delLen = Math.max(64, sampleRate); // up to 1s
        delayBufL = new float[delLen];
        delayBufR = new float[delLen];
        delayTap = (int) (0.300 * sampleRate);
        int[] combSize = {1557, 1617, 1491, 1422};
        for (int i = 0; i < 4; i++) combBuf[i] = new float[Math.max(16, combSize[i] * sampleRate / 44100)];
        ap1Buf = new float[Math.max(16, 225 * sampleRate / 44100)];
        ap2Buf = new float[Math.max(16, 556 * sampleRate / 44100)];
        computeEq();
    }

    public void reset() {
        Arrays.fill(chorusBufL, 0f); Arrays.fill(chorusBufR, 0f);
        Arrays.fill(delayBufL, 0f); Arrays.fill(delayBufR, 0f);
        for (int i = 0; i < 4; i++) { Arrays.fill(combBuf[i], 0f); combPos[i] = 0; combLp[i] = 0f; }
        Arrays.fill(ap1Buf, 0f); Arrays.fill(ap2Buf, 0f);
        ap1Pos = 0; ap2Pos = 0;
        chorusPos = 0; delayPos = 0; chorusPhase = 0;
        for (int s = 0; s < 3; s++) for (int c = 0; c < 2; c++) Arrays.fill(bqState[s][c], 0f);
    }

    // ---------------- EQ coefficients (RBJ cookbook, Fs-scaled) ----------------

    private void computeEq() {
        // Gains are recorded before the coefficients are built, so process stops seeing a change.
        lastLow = eqLow; lastMid = eqMid; lastHigh = eqHigh;
        setShelf(0, 200.0, eqLow, true);
        setPeak(1, 1000.0, 1.0, eqMid);
        setShelf(2, 4000.0, eqHigh, false);
    }

    private void setShelf(int sec, double f0, double dbGain, boolean low) {
        // A is the square root of the linear gain: +6 dB gives A of about 1.41 and 0 dB gives A=1,
        // a flat filter.
        double A = Math.pow(10.0, dbGain / 40.0);
        double w0 = 2.0 * Math.PI * f0 / sampleRate;
        double alpha = Math.sin(w0) / 2.0 * Math.sqrt((A + 1.0 / A) * (1.0 / 0.9 - 1.0) + 2.0); // S=0.9
        double b0, b1, b2, a0, a1, a2;
        double cosw = Math.cos(w0), twoSqA = 2.0 * Math.sqrt(A);
        if (low) {
            b0 = A * ((A + 1) - (A - 1) * cosw + twoSqA * alpha);
            b1 = 2 * A * ((A - 1) - (A + 1) * cosw);
            b2 = A * ((A + 1) - (A - 1) * cosw - twoSqA * alpha);
            a0 = (A + 1) + (A - 1) * cosw + twoSqA * alpha;
            a1 = -2 * ((A - 1) + (A + 1) * cosw);
            a2 = (A + 1) + (A - 1) * cosw - twoSqA * alpha;
        } else {
            b0 = A * ((A + 1) + (A - 1) * cosw + twoSqA * alpha);
            b1 = -2 * A * ((A - 1) + (A + 1) * cosw);
            b2 = A * ((A + 1) + (A - 1) * cosw - twoSqA * alpha);
            a0 = (A + 1) - (A - 1) * cosw + twoSqA * alpha;
            a1 = 2 * ((A - 1) - (A + 1) * cosw);
            a2 = (A + 1) - (A - 1) * cosw - twoSqA * alpha;
        }
        biquadCoeffs[sec][0] = b0 / a0; biquadCoeffs[sec][1] = b1 / a0; biquadCoeffs[sec][2] = b2 / a0;
        biquadCoeffs[sec][3] = a1 / a0; biquadCoeffs[sec][4] = a2 / a0;
    }

    private void setPeak(int sec, double f0, double q, double dbGain) {
        double A = Math.pow(10.0, dbGain / 40.0);
        double w0 = 2.0 * Math.PI * f0 / sampleRate;
        // With q fixed at 1, the 1 kHz mid band has a moderate width.
        double alpha = Math.sin(w0) / (2.0 * q);
        double cosw = Math.cos(w0);
        double b0 = 1 + alpha * A, b1 = -2 * cosw, b2 = 1 - alpha * A;
        double a0 = 1 + alpha / A, a1 = -2 * cosw, a2 = 1 - alpha / A;
        biquadCoeffs[sec][0] = b0 / a0; biquadCoeffs[sec][1] = b1 / a0; biquadCoeffs[sec][2] = b2 / a0;
        biquadCoeffs[sec][3] = a1 / a0; biquadCoeffs[sec][4] = a2 / a0;
    }

    private float biquad(int sec, int ch, float x) {
        float[] st = bqState[sec][ch];
        double[] b = biquadCoeffs[sec];
        // Direct form I: st holds x1, x2, y1, y2. The a terms are subtracted because they are
        // stored with the denominator's sign. Each section and channel keeps its own state.
        double y = b[0] * x + b[1] * st[0] + b[2] * st[1] - b[3] * st[2] - b[4] * st[3];
        st[1] = st[0]; st[0] = x;
        st[3] = st[2]; st[2] = (float) y;
        return (float) y;
    }

    // ---------------- Reverb / chain primitives ----------------

    private static float allpass(float[] buf, int pos, float x) {
        // This allpass has fixed gain 0.5. The caller advances pos after each call, so one buffer
        // slot is read and written per sample.
        float bufOut = buf[pos];
        float out = -0.5f * x + bufOut;
        buf[pos] = x + 0.5f * out;
        return out;
    }

    private static float softClip(float v) {
        // v/(1+|v|) maps any input into (-1,1): 1 gives 0.5 and 3 gives 0.75. The clamp caps very
        // large inputs, for example 2000 gives about 0.9995, which becomes 0.999.
        float a = v / (1f + Math.abs(v));
        if (a > 0.999f) a = 0.999f;
        if (a < -0.999f) a = -0.999f;
        return a;
    }

    /** Runs the chain in place over the first n samples of left/right. */
    public void process(float[] left, float[] right, int n) {
        if (eqLow != lastLow || eqMid != lastMid || eqHigh != lastHigh) computeEq();
        // Only the far side is cut, linearly. At pan 0.5, the left gain is 0.5*volume and the
        // right stays at volume.
        float panL = volume * Math.min(1f, 1f - pan);
        float panR = volume * Math.min(1f, 1f + pan);
        boolean doChorus = chorus > 0.001f, doDelay = delay > 0.001f, doReverb = reverb > 0.001f;
        int sr = sampleRate;
        int chl = chorusBufL.length, dll = delayBufL.length;
        for (int i = 0; i < n; i++) {
            float l = left[i] * panL;
            float r = right[i] * panR;

            // 1. 3-band EQ
            l = biquad(0, 0, l); l = biquad(1, 0, l); l = biquad(2, 0, l);
            r = biquad(0, 1, r); r = biquad(1, 1, r); r = biquad(2, 1, r);

            // 2. chorus: 0.7 Hz modulated delay, mixed wet
            if (doChorus) {
                chorusBufL[chorusPos] = l; chorusBufR[chorusPos] = r;
                // The phase advances one step of a 0.7 Hz sine per sample and wraps at 2*pi.
                chorusPhase += 2.0 * Math.PI * 0.7 / sr;
                if (chorusPhase > 2 * Math.PI) chorusPhase -= 2 * Math.PI;
                // The tap swings 17 ms plus or minus 5 ms. At 44100 Hz that is about 529 to 970
                // samples, truncated to an int.
                int c = (int) (0.0170 * sr + sr * 0.0050 * Math.sin(chorusPhase));
                // The double modulo keeps the index in range when chorusPos - c is negative.
                int rp = ((chorusPos - c) % chl + chl) % chl;
                l += chorusBufL[rp] * (chorus * 0.5f);
                r += chorusBufR[rp] * (chorus * 0.5f);
                chorusPos = (chorusPos + 1) % chl;
            }

            // 3. echo: feedback delay, wet into the bus
            if (doDelay) {
                int rp = ((delayPos - delayTap) % dll + dll) % dll;
                float dl = delayBufL[rp], dr = delayBufR[rp];
                // Each repeat is fed back at 0.35 of the previous one, so the echoes fall to 1,
                // 0.35 and then 0.1225 of the first.
                delayBufL[delayPos] = l + dl * 0.35f;
                delayBufR[delayPos] = r + dr * 0.35f;
                // The buffer is written before the wet echo is added, so the feedback path carries
                // the pre-echo signal.
                l += dl * (delay * 0.5f);
                r += dr * (delay * 0.5f);
                delayPos = (delayPos + 1) % dll;
            }

            // 4. reverb wet send (4 parallel LP-feedback combs -> allpass)
            if (doReverb) {
                float mono = (l + r) * 0.5f;
                float combSum = 0f;
                for (int c = 0; c < 4; c++) {
                    float[] cb = combBuf[c];
                    int pp = combPos[c];
                    float out = cb[pp];
                    // A one-pole lowpass in each feedback path dulls highs on every pass. With a
                    // loop gain of 0.76, the tail decays.
                    combLp[c] += (out - combLp[c]) * 0.28f; // damping LP
                    cb[pp] = 0.22f * mono + combLp[c] * 0.76f;
                    combPos[c] = (pp + 1) % cb.length;
                    combSum += out;
                }
                // Multiplying by 0.25 averages the four comb outputs before the two allpasses.
                float a = allpass(ap1Buf, ap1Pos, combSum * 0.25f); ap1Pos = (ap1Pos + 1) % ap1Buf.length;
                a = allpass(ap2Buf, ap2Pos, a); ap2Pos = (ap2Pos + 1) % ap2Buf.length;
                float wet = a * (reverb * 0.60f);
                l += wet; r += wet;
            }

            // 5. stereo width: mid/side scale of the side signal
            float mid = (l + r) * 0.5f;
            // A width of 1 leaves the signal unchanged, 0 collapses it to mono, and values above 1
            // widen the side signal.
            float side = (l - r) * 0.5f * width;
            l = mid + side; r = mid - side;

            // 6. soft clip
            left[i] = softClip(l);
            right[i] = softClip(r);
        }
    }
    /**
     * These positions are declared after process, but Java still starts them at 0 and reset clears
     * them.
     */
    private int ap1Pos, ap2Pos;
}
