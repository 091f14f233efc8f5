/*
 * Defines a fixed table of additive instrument recipes and a Voice that renders one MIDI note of a
 * recipe into a float buffer. A caller builds a Voice from a recipe, note, velocity and sample
 * rate, may rescale its envelope times and brightness, then calls mix on successive blocks. Each
 * mix call advances a per-sample envelope state machine, oscillator phases, vibrato and a one-pole
 * low-pass filter, and adds the result into the destination. noteOff starts the release; mix sets
 * finished once it has run out, and later calls do nothing. State carries across calls, so a
 * voice's blocks must be mixed in order.
 */
package dev.pages.slgrace_piano_pro.twa;

/**
 * A small additive synthesizer: a table of instrument recipes and a voice
 * that renders one note of a recipe into a float buffer.
 */
public final class SynthCore {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private SynthCore() {}

    /**
     * Stores the arrays it is given as they are, without copying them, so a table entry's arrays
     * are shared by every Voice built from it.
     */
    public static final class Recipe {
        public final String name;
        public final String category;
        public final boolean premium;
        /**
         * Index h holds the amplitude of harmonic h+1, and the length sets how many partials each
         * Voice renders.
         */
        public final float[] harm;
        /**
         * A rate k multiplies its partial by exp(-k*t) with t in seconds, so 1.4 leaves about 0.25
         * after one second; 0 means no decay.
         */
        public final float[] harmDecay;   // exponential decay per second
        /**
         * Attack, decay and release are durations in seconds; sustain is a level, clamped to 0..1
         * once scaled.
         */
        public final double attack, decay, sustain, release;
        /**
         * Vibrato rate in Hz, peak depth in cents, and the seconds from note start before vibrato
         * begins.
         */
        public final double vibRate, vibDepth, vibDelay;
        /**
         * Noise sets the strength of the initial 60 ms burst; bright scales the low-pass cutoff.
         */
        public final double noise, bright;
        /**
         * Organ recipes skip the decay stage and hold full level until release.
         */
        public final boolean organ;
        /**
         * Amplitude of an extra sine one octave below the fundamental.
         */
        public final double sub;
        /**
         * Pitch offset in cents of a second copy of every partial; 0 turns the second copy off.
         */
        public final double detune;       // cents

        public Recipe(String name, String category, boolean premium,
                      float[] harm, float[] harmDecay,
                      double attack, double decay, double sustain, double release,
                      double vibRate, double vibDepth, double vibDelay,
                      double noise, double bright,
                      boolean organ, double sub, double detune) {
            this.name = name;
            this.category = category;
            this.premium = premium;
            this.harm = harm;
            this.harmDecay = harmDecay;
            this.attack = attack;
            this.decay = decay;
            this.sustain = sustain;
            this.release = release;
            this.vibRate = vibRate;
            this.vibDepth = vibDepth;
            this.vibDelay = vibDelay;
            this.noise = noise;
            this.bright = bright;
            this.organ = organ;
            this.sub = sub;
            this.detune = detune;
        }
    }

    /**
     * Equal temperament with note 69 at 440 Hz, so note 60 gives 440 * 2^(-9/12) ≈ 261.63 Hz.
     */
    public static double freqOf(int midi) {
        return 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
    }

    /**
     * Lets the table below be written with plain double literals.
     */
    private static float[] floats(double... v) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (float) v[i];
        return out;
    }

    /**
     * Takes the arguments in the same order as the Recipe constructor.
     */
    private static Recipe r(String name, String cat, boolean prem,
                            float[] harm, float[] hd,
                            double a, double d, double s, double rel,
                            double vr, double vd, double vdel,
                            double noise, double bright, boolean organ,
                            double sub, double detune) {
        return new Recipe(name, cat, prem, harm, hd, a, d, s, rel, vr, vd, vdel,
                noise, bright, organ, sub, detune);
    }

    /**
     * After name, category, premium flag and the two arrays, each entry gives attack, decay,
     * sustain, release, vibRate, vibDepth, vibDelay, noise, bright, organ, sub and detune. A
     * category of exactly "Piano" makes mix stretch the partials.
     */
    public static final Recipe[] RECIPES = {
        // PIANO (13)
        r("Concert Grand", "Piano", false,
                floats(1, .66, .50, .28, .13, .08, .045, .02),
                floats(0, .15, .4, .8, 1.4, 2.2, 3.2, 4.5),
                .003, 5.3, .15, .35, 0, 0, 0, .35, .78, false, 0, 0),
        r("Studio Grand", "Piano", false,
                floats(1, .52, .30, .16, .09, .05, .02),
                floats(0, .2, .5, 1.0, 1.8, 2.8, 4.0),
                .003, 4.6, .13, .30, 0, 0, 0, .3, .48, false, 0, 0),
        r("Upright Piano", "Piano", false,
                floats(1, .68, .45, .28, .15, .07),
                floats(0, .3, .7, 1.3, 2.2, 3.5),
                .004, 1.35, .10, .28, 0, 0, 0, .42, .42, false, .08, 0),
        r("Bright Piano", "Piano", false,
                floats(1, .70, .55, .42, .30, .20, .12, .07),
                floats(0, .1, .25, .5, .9, 1.5, 2.4, 3.5),
                .002, 2.2, .22, .30, 0, 0, 0, .38, .95, false, 0, 0),
        r("Soft Piano", "Piano", false,
                floats(1, .35, .15, .06, .02),
                floats(0, .4, .9, 1.8, 3.0),
                .014, 1.7, .20, .40, 0, 0, 0, .18, .18, false, 0, 0),
        r("Pop Piano", "Piano", false,
                floats(1, .62, .40, .30, .18, .10, .05),
                floats(0, .2, .5, .9, 1.6, 2.6, 4.0),
                .002, 1.45, .38, .25, 0, 0, 0, .30, .78, false, 0, 0),
        r("Gospel Piano", "Piano", false,
                floats(1, .58, .36, .24, .16, .10, .06, .03),
                floats(0, .12, .3, .6, 1.1, 1.8, 2.8, 4.0),
                .003, 3.2, .36, .45, 0, 0, 0, .32, .70, false, .30, 4.0),
        r("Electric Piano", "Piano", false,
                floats(1, .40, .28, .34, .10, .04),
                floats(0, .5, .9, .7, 1.8, 3.0),
                .016, .7, .30, .30, 4.5, 8.0, 0, .15, .42, false, 0, 0),
        r("Rhodes EP", "Piano", false,
                floats(1, .18, .60, .40, .08, .03),
                floats(0, 1.5, 5.0, 6.5, 8.0, 9.0),
                .002, 4.4, .22, .35, 5.0, 6.0, .30, .12, .36, false, 0, 0),
        r("Wurlitzer EP", "Piano", false,
                floats(1, .60, .55, .30, .16, .08),
                floats(0, .8, 1.5, 2.5, 4.0, 6.0),
                .008, .62, .22, .25, 6.0, 10.0, .10, .22, .85, false, 0, 0),
        r("Stage Piano", "Piano", false,
                floats(1, .60, .40, .26, .16, .10, .06),
                floats(0, .18, .45, .85, 1.5, 2.4, 3.6),
                .016, 1.9, .28, .30, 0, 0, 0, .28, .85, false, 0, 0),
        r("Honky-Tonk Piano", "Piano", false,
                floats(1, .60, .42, .25, .14, .08),
                floats(0, .3, .7, 1.3, 2.2, 3.4),
                .004, .60, .15, .22, 0, 0, 0, .30, .60, false, 0, 18),
        r("Prepared Piano", "Piano", true,
                floats(1, .40, .50, .35, .45, .30, .20, .12),
                floats(0, 2.0, 1.0, 3.0, 2.0, 4.0, 5.0, 6.0),
                .001, .45, .05, .20, 0, 0, 0, .60, .90, false, 0, 7),

        // ORGAN (3)
        r("Church Organ", "Organ", false,
                floats(1, .6, .4, .3, .15, .2, .1, .08),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .035, .10, 1.0, .12, 0, 0, 0, .05, .50, true, .40, 0),
        r("Hammond Organ", "Organ", false,
                floats(1, .7, .5, .35, .20, .25, .15),
                floats(0, 0, 0, 0, 0, 0, 0),
                .005, .10, 1.0, .08, 0, 0, 0, .14, .55, true, .80, 5),
        r("Pipe Organ", "Organ", false,
                floats(1, .7, .45, .35, .22, .18, .10, .06),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .130, .10, 1.0, .40, 0, 0, 0, .15, .55, true, .50, 0),

        // ENSEMBLE (4)
        r("Strings", "Ensemble", false,
                floats(1, .58, .42, .30, .22, .16, .12, .09),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .220, .80, .75, .50, 5.5, 12, .40, .05, .52, false, 0, 7),
        r("Warm Strings", "Ensemble", false,
                floats(1, .50, .30, .11, .05, .02),
                floats(0, 0, 0, 0, 0, 0),
                .500, 1.0, .70, .70, 5.0, 10, .50, .04, .20, false, 0, 9),
        r("Choir", "Ensemble", false,
                floats(1, .35, .60, .75, .55, .30, .15),
                floats(0, 0, 0, 0, 0, 0, 0),
                .300, .90, .70, .60, 5.2, 15, .30, .18, .50, false, 0, 4),
        r("Choir Pad", "Ensemble", false,
                floats(1, .35, .45, .50, .38, .20, .08),
                floats(0, 0, 0, 0, 0, 0, 0),
                1.40, 1.2, .75, 1.2, 4.8, 12, .50, .12, .30, false, 0, 10),

        // KEYS & MORE (11 + premium Atmospheric Texture)
        r("Synth Pad", "Keys & More", false,
                floats(1, .5, .25, .18, .1, .05),
                floats(0, 0, 0, 0, 0, 0),
                .500, .70, .45, 1.0, .5, 8, 0, .030, .45, false, 0, 12),
        r("Warm Pad", "Keys & More", false,
                floats(1, .34, .12, .05, .02),
                floats(0, 0, 0, 0, 0),
                .900, 1.2, .80, 1.4, .4, 6, 0, .020, .18, false, 0, 8),
        r("Brass", "Keys & More", false,
                floats(1, .60, .50, .42, .34, .30, .24, .18),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .160, .50, .68, .25, 5.0, 8, .35, .080, .95, false, 0, 0),
        r("Saxophone", "Keys & More", false,
                floats(1, .58, .46, .36, .27, .19, .13, .08),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .020, .40, .75, .20, 5.0, 14, .30, .150, .60, false, 0, 0),
        r("Flute", "Keys & More", false,
                floats(1, .22, .05, .01),
                floats(0, .3, .8, 1.5),
                .030, .30, .80, .15, 5.2, 18, .35, .400, .30, false, 0, 0),
        r("Violin", "Keys & More", false,
                floats(1, .52, .36, .26, .19, .14, .10, .07),
                floats(0, 0, 0, 0, 0, 0, 0, 0),
                .070, .60, .78, .30, 5.6, 16, .20, .060, .60, false, 0, 3),
        r("Guitar", "Keys & More", false,
                floats(1, .62, .40, .26, .15, .08, .04),
                floats(0, .3, .7, 1.2, 2.0, 3.0, 4.0),
                .001, 1.55, .05, .12, 0, 0, 0, .30, .65, false, 0, 0),
        r("Bass Guitar", "Keys & More", false,
                floats(1, .40, .16, .06, .02),
                floats(0, .4, .9, 1.6, 2.5),
                .005, 1.00, .25, .18, 0, 0, 0, .12, .16, false, .30, 0),
        r("Synth Lead", "Keys & More", false,
                floats(1, .55, .40, .30, .22, .16, .11),
                floats(0, 0, 0, 0, 0, 0, 0),
                .014, .30, .45, .20, 5.5, 20, .25, .050, .90, false, 0, 6),
        r("Bells", "Keys & More", false,
                floats(1, .25, .50, .18, .40, .12, .30, .08),
                floats(0, 1.0, .3, 1.5, .5, 2.0, .8, 2.5),
                .001, 3.5, .05, .80, 0, 0, 0, .15, .92, false, 0, 0),
        r("Mallets", "Keys & More", false,
                floats(1, .30, .45, .12, .06),
                floats(0, 1.5, 1.0, 3.0, 4.0),
                .001, .18, .02, .10, 0, 0, 0, .25, .70, false, 0, 0),

        r("Atmospheric Texture", "Keys & More", true,
                floats(1, .30, .22, .30, .18, .24, .12, .16),
                floats(0, .2, .4, .3, .6, .5, .9, .7),
                1.90, 2.6, .42, 2.0, .40, 25, 0, .20, .55, false, .20, 14),
    };

    /** Single voice rendering one note of a recipe. */
    public static final class Voice {
        private final Recipe recipe;
        public int midi;
        private final float velocity;
        private final int sampleRate;

        /**
         * Fixed at construction; transposition comes from the offset passed to each mix call.
         */
        private final double baseFreq;
        private final int nHarm;
        /**
         * Phase of each partial in cycles, kept in [0,1); phase2 serves the detuned copy.
         */
        private final double[] phase;
        private final double[] phase2;
        private double phaseSub;

        /**
         * Read at the start of each mix call, so the setters take effect from the next block.
         */
        private double attackMul = 1.0, decayMul = 1.0, sustainMul = 1.0, releaseMul = 1.0, brightScale = 1.0;

        /**
         * A voice moves only forward: attack to decay (or straight to sustain for organs), decay
         * to sustain, and any state to release through noteOff.
         */
        private int state = 0;             // 0 attack 1 decay 2 sustain 3 release
        private double env = 0.0;
        /**
         * stateSamples counts samples within decay or release; totalSamples counts from note start
         * and gives the time used by harmonic decay, vibrato delay and the noise burst.
         */
        private long stateSamples = 0, totalSamples = 0;
        /**
         * Captured at noteOff so the release fades from whatever level the envelope had reached,
         * even mid-attack.
         */
        private double releaseStartEnv = 0;
        private double vibPhase = 0.0;
        /**
         * Filter memory carried between blocks so the filtered output stays continuous across
         * block boundaries.
         */
        private double lp = 0.0;
        private final double gain;
        /**
         * Noise generator state, seeded from the note and recipe name length, so the same note of
         * the same recipe gets the same noise.
         */
        private int rng;
        public boolean finished;
        private final boolean breathy;

        public Voice(Recipe recipe, int midi, float velocity, int sampleRate) {
            this.recipe = recipe;
            this.midi = midi;
            this.velocity = velocity;
            this.sampleRate = sampleRate;
            this.baseFreq = freqOf(midi);
            this.nHarm = recipe.harm.length;
            this.phase = new double[nHarm];
            this.phase2 = new double[nHarm];

            // The 1.17 factor matches the 0.85 + 0.32 weights mix gives the two copies of a
            // partial. For Concert Grand the harmonics sum to 2.715, times 0.62 is 1.683, so gain
            // at velocity 1 is 0.8 / 1.683 ≈ 0.475.
            double sum = 0;
            for (float h : recipe.harm) sum += h;
            sum *= recipe.detune != 0 ? 1.17 : 1.0;
            sum += recipe.sub;
            // The floor of 1.0 caps gain at velocity * 0.8 for recipes with small totals.
            this.gain = (velocity * 0.8) / Math.max(1.0, sum * 0.62);

            // Enables continuous noise that follows the envelope; in the table only Flute has both
            // noise above 0.25 and a vibrato delay.
            this.breathy = recipe.noise > 0.25 && recipe.vibDelay > 0;
            this.rng = midi * 131 + 22222 + recipe.name.length() * 17;
            this.finished = false;
        }

        /**
         * Times are floored at 0.10 of their recipe value so none collapses; the sustain factor
         * may reach 0 and is clamped to 1 after scaling in mix.
         */
        public void setAdsrScale(double a, double d, double s, double r) {
            attackMul  = clamp(a, 0.10, 4.0);
            decayMul   = clamp(d, 0.10, 4.0);
            sustainMul = clamp(s, 0.0, 4.0);
            releaseMul = clamp(r, 0.10, 4.0);
        }

        public void setBrightScale(double s) { brightScale = clamp(s, 0.20, 2.0); }

        private static double clamp(double v, double lo, double hi) {
            return v < lo ? lo : v > hi ? hi : v;
        }

        /**
         * Ignored once finished or already releasing, so repeated calls do not restart the fade.
         */
        public void noteOff() {
            if (finished || state == 3) return;
            state = 3;
            stateSamples = 0;
            releaseStartEnv = env;
        }

        /** True once noteOff has started the release. */
        public boolean releasing() { return state == 3; }

        /**
         * Linear congruential step using int wraparound; 16 bits taken from bit 9 upward give
         * 0..65535, mapped to [-1, 1).
         */
        private double nextNoise() {
            rng = rng * 1103515245 + 12345;
            int x = (rng >>> 9) & 0xFFFF;
            return (x / 32768.0) - 1.0;
        }

        /**
         * Adds count samples into dst starting at index 0, so dst needs at least count entries.
         * semitoneOffset transposes, e.g. 12 doubles the pitch, and applies to this call only.
         */
        public void mix(float[] dst, int count, double semitoneOffset) {
            if (finished) return;

            final Recipe p = recipe;
            final int sr = sampleRate;
            final double semis = Math.pow(2.0, semitoneOffset / 12.0);
            final double detuneRatio = Math.pow(2.0, p.detune / 1200.0);
            final boolean piano = "Piano".equals(p.category);

            final double susLevel = p.organ ? 1.0 : clamp(p.sustain * sustainMul, 0.0, 1.0);
            // Floors keep the per-sample divisions below away from zero when a recipe time or
            // multiplier makes the length zero.
            final double attack = Math.max(0.0005, p.attack * attackMul);
            final double decay = Math.max(0.001, p.decay * decayMul);
            final double release = Math.max(0.005, p.release * releaseMul);

            // For bright 0.78 at scale 1, velocity 1 gives 250 + 9500 * 0.78 = 7660 Hz, while
            // velocity 0 gives 250 + 7410 * 0.35 ≈ 2844 Hz.
            final double cutoff = 250.0 + 9500.0 * clamp(p.bright * brightScale, 0.0, 1.2) * (0.35 + 0.65 * velocity);
            // One-pole coefficient; 7660 Hz at 44100 Hz gives 1 - exp(-1.091) ≈ 0.664.
            final double lpA = 1.0 - Math.exp(-2.0 * Math.PI * cutoff / sr);
            // Partials above 45% of the sample rate are skipped, keeping them under half the rate
            // with some margin.
            final double nyq = sr * 0.45;
            // The attack noise lasts 60 ms, which is 2646 samples at 44100 Hz.
            final long noiseSamples = (long) (sr * 0.06);

            for (int i = 0; i < count; i++) {
                if (finished) break;
                double t = (double) totalSamples / sr;

                switch (state) {
                    // Linear ramp reaching 1 after attack * sr samples, about 132 samples for
                    // 0.003 s at 44100 Hz.
                    case 0:
                        env += 1.0 / (attack * sr);
                        if (env >= 1.0) {
                            env = 1.0;
                            state = p.organ ? 2 : 1;
                            stateSamples = 0;
                        }
                        break;
                    // Exponential fall toward the sustain level; at the end of the decay time
                    // exp(-3) ≈ 5% of the gap remains, and the level then snaps to sustain.
                    case 1: {
                        stateSamples++;
                        double pt = stateSamples / (decay * sr);
                        if (pt >= 1.0) {
                            env = susLevel;
                            state = 2;
                        } else {
                            env = susLevel + (1.0 - susLevel) * Math.exp(-3.0 * pt);
                        }
                        break;
                    }
                    case 2:
                        env = p.organ ? 1.0 : susLevel;
                        break;
                    // Quadratic fade from the captured level: halfway through, k = 0.5 leaves a
                    // quarter of it.
                    default: {
                        stateSamples++;
                        double pt = stateSamples / (release * sr);
                        if (pt >= 1.0) {
                            env = 0.0;
                            finished = true;
                        } else {
                            double k = 1.0 - pt;
                            env = releaseStartEnv * k * k;
                        }
                        break;
                    }
                }
                if (finished) break;
                // Ends the voice early once it is near silent in the last 1% of the release.
                // Samples after the break in dst are left untouched.
                if (state == 3 && env < 5e-4 && stateSamples > (long)(release * sr * 0.99)) {
                    finished = true;
                    break;
                }

                double vibRatio = 1.0;
                // The phase advances only after the delay, so vibrato always starts from zero
                // phase. A 18-cent depth swings pitch by a factor of about 1.0105 either way.
                if (p.vibRate > 0 && p.vibDepth > 0 && t > p.vibDelay) {
                    vibPhase += 2.0 * Math.PI * p.vibRate / sr;
                    if (vibPhase > 2.0 * Math.PI) vibPhase -= 2.0 * Math.PI;
                    vibRatio = Math.pow(2.0, p.vibDepth * Math.sin(vibPhase) / 1200.0);
                }
                double f0 = baseFreq * semis * vibRatio;

                double s = 0.0;
                boolean dual = p.detune != 0;
                for (int h = 0; h < nHarm; h++) {
                    int hi = h + 1;
                    double f;
                    // Stretched partials for pianos: harmonic 8 is multiplied by sqrt(1 + 0.00025
                    // * 63) ≈ 1.0079, about 0.8% sharp.
                    if (piano) {
                        double b = 0.00025;
                        f = f0 * hi * Math.sqrt(1.0 + b * (hi * hi - 1));
                    } else {
                        f = f0 * hi;
                    }
                    // A skipped partial keeps its phase frozen, and its detuned copy is skipped
                    // too.
                    if (f > nyq) continue;
                    double hv = p.harm[h];
                    // The length check lets a decay array shorter than harm leave the remaining
                    // partials undecayed.
                    if (h < p.harmDecay.length && p.harmDecay[h] != 0.0f)
                        hv *= Math.exp(-p.harmDecay[h] * t);

                    phase[h] += f / sr;
                    // Subtracting the whole part keeps the phase in [0,1) even if one step passes
                    // more than a full cycle.
                    if (phase[h] >= 1.0) phase[h] -= (long) phase[h];
                    s += Math.sin(2.0 * Math.PI * phase[h]) * hv * (dual ? 0.85 : 1.0);
                    if (dual) {
                        // At 7 cents the copy is about 1.00405 times higher, beating at roughly
                        // 1.06 Hz against a 261.63 Hz fundamental.
                        double f2 = f * detuneRatio;
                        if (f2 <= nyq) {
                            phase2[h] += f2 / sr;
                            if (phase2[h] >= 1.0) phase2[h] -= (long) phase2[h];
                            s += Math.sin(2.0 * Math.PI * phase2[h]) * hv * 0.32;
                        }
                    }
                }
                if (p.sub > 0) {
                    // The sub-octave step is always under one cycle at the frequencies allowed
                    // here, so a single subtraction wraps it.
                    phaseSub += (f0 * 0.5) / sr;
                    if (phaseSub >= 1.0) phaseSub -= 1.0;
                    s += p.sub * Math.sin(2.0 * Math.PI * phaseSub);
                }

                s *= gain * env;
                // The attack noise fades linearly over 60 ms, ignoring the envelope and scaling
                // with velocity.
                if (p.noise > 0 && totalSamples < noiseSamples)
                    s += nextNoise() * p.noise * (1.0 - (double)totalSamples / noiseSamples) * 0.35 * velocity;
                if (breathy) s += nextNoise() * p.noise * 0.15 * env * 0.5;

                // Filtering after the noise is added means the cutoff shapes the noise as well as
                // the partials.
                lp += lpA * (s - lp);
                s = lp;

                // Adds rather than assigns so several voices can sum into one buffer; no limiting
                // happens here.
                dst[i] += (float) s;
                // Counts only rendered samples, so time stops advancing once the voice is
                // finished.
                totalSamples++;
            }
        }
    }
}
