/*
 * Static music-theory tables and the pure functions that read them. Chords and scales are semitone
 * offsets above a root, and progressions and diatonic keys refer to chord types by their index in
 * CHORD_TYPES. chordNotes and scaleNotes turn a root number plus a table index into absolute note
 * numbers. identifyChord reduces held notes to pitch classes with pc and compares them against
 * CHORD_TYPES. keyChords builds on keyChordTypes and chordSymbol. No method changes any field, and
 * callers must pass indexes that lie within the tables.
 */
package dev.pages.slgrace_piano_pro.twa;

/**
 * All music-theory data and algorithms:
 * chord construction/identification, scales, diatonic harmony, the circle of
 * fifths and curated chord progressions.
 */
public final class Theory {

    /**
     * Private so the class only serves as a holder for static members.
     */
    private Theory() {}

    // ── Chord types ────────────────────────────────────────────────────────────
    public static final class ChordType {
        public final String name, suffix;
        /**
         * Ascending semitone offsets from the root; values of 12 or more (14, 17) are upper
         * extensions that identifyChord folds into pitch classes, and each type's offsets land on
         * distinct pitch classes.
         */
        public final int[] intervals;

        public ChordType(String name, String suffix, int[] intervals) {
            this.name = name; this.suffix = suffix; this.intervals = intervals;
        }
    }

    /**
     * A type's position in this array is the typeIdx used throughout, and the T_ constants,
     * MAJOR_TYPES and MINOR_TYPES hard-code positions 0, 1, 2, 6, 7 and 8, so reordering entries
     * changes their meaning. identifyChord returns the first type that matches, so order also
     * settles ties between equal pitch-class sets.
     */
    public static final ChordType[] CHORD_TYPES = new ChordType[]{
        new ChordType("Major",              "",       new int[]{0, 4, 7}),
        new ChordType("Minor",              "m",      new int[]{0, 3, 7}),
        new ChordType("Diminished",         "dim",    new int[]{0, 3, 6}),
        new ChordType("Augmented",          "aug",    new int[]{0, 4, 8}),
        new ChordType("Suspended 2",        "sus2",   new int[]{0, 2, 7}),
        new ChordType("Suspended 4",        "sus4",   new int[]{0, 5, 7}),
        new ChordType("Dominant 7",         "7",      new int[]{0, 4, 7, 10}),
        new ChordType("Major 7",            "maj7",   new int[]{0, 4, 7, 11}),
        new ChordType("Minor 7",            "m7",     new int[]{0, 3, 7, 10}),
        new ChordType("Minor Major 7",      "mMaj7",  new int[]{0, 3, 7, 11}),
        new ChordType("Diminished 7",       "dim7",   new int[]{0, 3, 6, 9}),
        new ChordType("Half Diminished 7",  "m7b5",   new int[]{0, 3, 6, 10}),
        new ChordType("Augmented 7",        "aug7",   new int[]{0, 4, 8, 10}),
        new ChordType("Major 6",            "6",      new int[]{0, 4, 7, 9}),
        new ChordType("Minor 6",            "m6",     new int[]{0, 3, 7, 9}),
        new ChordType("Dominant 9",         "9",      new int[]{0, 4, 7, 10, 14}),
        new ChordType("Major 9",            "maj9",   new int[]{0, 4, 7, 11, 14}),
        new ChordType("Minor 9",            "m9",     new int[]{0, 3, 7, 10, 14}),
        new ChordType("Add 9",              "add9",   new int[]{0, 4, 7, 14}),
        new ChordType("Dominant 11",        "11",     new int[]{0, 4, 7, 10, 14, 17}),
    };

    /**
     * Indexed by pitch class 0 to 11 and spelled only with sharps, so chordSymbol never produces
     * flat names, unlike CIRCLE_KEYS.
     */
    public static final String[] NOTE_NAMES = new String[]{
        "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
    };

    // ── Scales ─────────────────────────────────────────────────────────────────
    public static final class ScaleType {
        public final String name;
        public final int[] intervals;

        public ScaleType(String name, int[] intervals) {
            this.name = name; this.intervals = intervals;
        }
    }

    /**
     * Each interval list stays within one octave and ascends, which lets scaleNotes stack octaves
     * by adding 12.
     */
    public static final ScaleType[] SCALES = new ScaleType[]{
        new ScaleType("Major",            new int[]{0, 2, 4, 5, 7, 9, 11}),
        new ScaleType("Natural Minor",    new int[]{0, 2, 3, 5, 7, 8, 10}),
        new ScaleType("Harmonic Minor",   new int[]{0, 2, 3, 5, 7, 8, 11}),
        new ScaleType("Melodic Minor",    new int[]{0, 2, 3, 5, 7, 9, 11}),
        new ScaleType("Major Pentatonic", new int[]{0, 2, 4, 7, 9}),
        new ScaleType("Minor Pentatonic", new int[]{0, 3, 5, 7, 10}),
        new ScaleType("Blues",            new int[]{0, 3, 5, 6, 7, 10}),
        new ScaleType("Dorian",           new int[]{0, 2, 3, 5, 7, 9, 10}),
        new ScaleType("Phrygian",         new int[]{0, 1, 3, 5, 7, 8, 10}),
        new ScaleType("Lydian",           new int[]{0, 2, 4, 6, 7, 9, 11}),
        new ScaleType("Mixolydian",       new int[]{0, 2, 4, 5, 7, 9, 10}),
        new ScaleType("Locrian",          new int[]{0, 1, 3, 5, 6, 8, 10}),
        new ScaleType("Whole Tone",       new int[]{0, 2, 4, 6, 8, 10}),
        new ScaleType("Chromatic",        new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}),
        new ScaleType("Major Bebop",      new int[]{0, 2, 4, 5, 7, 8, 9, 11}),
        new ScaleType("Gospel",           new int[]{0, 2, 4, 5, 7, 9, 10}),
    };

    /**
     * Each step moves up a fifth, and entries are parallel to CIRCLE_SIGNATURES.
     */
    public static final String[] CIRCLE_KEYS =
        new String[]{"C", "G", "D", "A", "E", "B", "F#", "Db", "Ab", "Eb", "Bb", "F"};

    /**
     * Positive counts are sharps and negative counts are flats in the key signature, e.g. index 7
     * (Db) has 5 flats.
     */
    public static final int[] CIRCLE_SIGNATURES =
        new int[]{0, 1, 2, 3, 4, 5, 6, -5, -4, -3, -2, -1};

    private static final int[] MAJOR_OFFSETS = {0, 2, 4, 5, 7, 9, 11};
    /**
     * Values are CHORD_TYPES indexes (0 major, 1 minor, 2 diminished), paired degree by degree
     * with MAJOR_OFFSETS; MINOR_TYPES pairs with MINOR_OFFSETS the same way.
     */
    private static final int[] MAJOR_TYPES   = {0, 1, 1, 0, 0, 1, 2};
    private static final int[] MINOR_OFFSETS = {0, 2, 3, 5, 7, 8, 10};
    private static final int[] MINOR_TYPES   = {1, 2, 0, 1, 1, 0, 0};
    /**
     * Parallel to the offsets arrays, one numeral per scale degree.
     */
    private static final String[] MAJOR_ROMANS = {"I", "ii", "iii", "IV", "V", "vi", "vii°"};
    private static final String[] MINOR_ROMANS = {"i", "ii°", "III", "iv", "v", "VI", "VII"};

    /**
     * Must match the positions of Major, Minor, Diminished, Major 7, Minor 7 and Dominant 7 in
     * CHORD_TYPES.
     */
    private static final int T_MAJ = 0, T_MIN = 1, T_DIM = 2, T_MAJ7 = 7, T_MIN7 = 8, T_DOM7 = 6;

    // ── Chord progressions ─────────────────────────────────────────────────────
    public static final class Progression {
        public final String genre, name, display;
        /**
         * roots are semitone offsets from the tonic and types are CHORD_TYPES indexes, paired
         * index by index, so both arrays need the same length.
         */
        public final int[] roots, types;

        public Progression(String genre, String name, int[] roots, int[] types, String display) {
            this.genre = genre; this.name = name;
            this.roots = roots; this.types = types; this.display = display;
        }
    }

    /**
     * For example, with a tonic of C (0), the 2-5-1 entry gives chordSymbol(2, T_MIN7) = "Dm7",
     * then "G7" and "Cmaj7".
     */
    public static final Progression[] PROGRESSIONS = new Progression[]{
        // Gospel
        new Progression("Gospel", "2-5-1 Turnaround",
            new int[]{2, 7, 0}, new int[]{T_MIN7, T_DOM7, T_MAJ7}, "2 – 5 – 1"),
        new Progression("Gospel", "Shout 1-4-1-5",
            new int[]{0, 5, 0, 7}, new int[]{T_DOM7, T_DOM7, T_DOM7, T_DOM7}, "1 – 4 – 1 – 5"),
        new Progression("Gospel", "Praise 1-4-2-5",
            new int[]{0, 5, 2, 7}, new int[]{T_MAJ7, T_MAJ7, T_MIN7, T_DOM7}, "1 – 4 – 2 – 5"),
        // Worship
        new Progression("Worship", "1-5-6-4 Worship",
            new int[]{0, 7, 9, 5}, new int[]{T_MAJ, T_MAJ, T_MIN, T_MAJ}, "1 – 5 – 6 – 4"),
        new Progression("Worship", "6-4-1-5 Worship",
            new int[]{9, 5, 0, 7}, new int[]{T_MIN, T_MAJ, T_MAJ, T_MAJ}, "6 – 4 – 1 – 5"),
        // Pop
        new Progression("Pop", "1-5-6-4 Pop Axis",
            new int[]{0, 7, 9, 5}, new int[]{T_MAJ, T_MAJ, T_MIN, T_MAJ}, "1 – 5 – 6 – 4"),
        new Progression("Pop", "1-6-4-5 Fifties",
            new int[]{0, 9, 5, 7}, new int[]{T_MAJ, T_MIN, T_MAJ, T_MAJ}, "1 – 6 – 4 – 5"),
        // Jazz
        new Progression("Jazz", "2-5-1",
            new int[]{2, 7, 0}, new int[]{T_MIN7, T_DOM7, T_MAJ7}, "2 – 5 – 1"),
        new Progression("Jazz", "1-6-2-5 Turnaround",
            new int[]{0, 9, 2, 7}, new int[]{T_MAJ7, T_DOM7, T_MIN7, T_DOM7}, "1 – 6 – 2 – 5"),
        // Classical
        new Progression("Classical", "1-4-5-1 Cadence",
            new int[]{0, 5, 7, 0}, new int[]{T_MAJ, T_MAJ, T_MAJ, T_MAJ}, "1 – 4 – 5 – 1"),
        new Progression("Classical", "Pachelbel 1-5-6-3-4-1-4-5",
            new int[]{0, 7, 9, 4, 5, 0, 5, 7}, new int[]{T_MAJ, T_MAJ, T_MIN, T_MIN, T_MAJ, T_MAJ, T_MAJ, T_MAJ},
            "1 – 5 – 6 – 3 – 4 – 1 – 4 – 5"),
        // Afrobeat
        new Progression("Afrobeat", "1-4 Loop",
            new int[]{0, 5, 0, 5}, new int[]{T_MAJ, T_MAJ, T_MAJ, T_MAJ}, "1 – 4 – 1 – 4"),
        new Progression("Afrobeat", "1-1-4-5 Groove",
            new int[]{0, 0, 5, 7}, new int[]{T_MAJ, T_MAJ, T_MAJ, T_MAJ}, "1 – 1 – 4 – 5"),
        // Blues – a 12-chord 12-bar blues, all dominant 7ths
        new Progression("Blues", "12-Bar Blues",
            new int[]{0, 0, 0, 0, 5, 5, 0, 0, 7, 5, 0, 7},
            new int[]{T_DOM7, T_DOM7, T_DOM7, T_DOM7, T_DOM7, T_DOM7, T_DOM7, T_DOM7,
                      T_DOM7, T_DOM7, T_DOM7, T_DOM7},
            "1 – 1 – 1 – 1 – 4 – 4 – 1 – 1 – 5 – 4 – 1 – 5"),
    };

    /**
     * Indexed by semitone distance from 0 to 24; intervalName guards the range.
     */
    private static final String[] INTERVAL_NAMES = {
        "Perfect Unison","Minor 2nd","Major 2nd","Minor 3rd","Major 3rd","Perfect 4th",
        "Tritone","Perfect 5th","Minor 6th","Major 6th","Minor 7th","Major 7th",
        "Perfect Octave","Minor 9th","Major 9th","Minor 10th","Major 10th",
        "Perfect 11th","Augmented 11th","Perfect 12th","Minor 13th","Major 13th",
        "Minor 14th","Major 14th","Double Octave"
    };

    /**
     * Java's % keeps the sign of the dividend, so -1 % 12 is -1, and adding 12 gives 11; the
     * result is always 0 to 11.
     */
    private static int pc(int n) { n %= 12; return n < 0 ? n + 12 : n; }

    /** MIDI voicing of a chord; inversion rotates the lowest voice up an octave. */
    public static int[] chordNotes(int root, int typeIdx, int inversion) {
        ChordType ct = CHORD_TYPES[typeIdx];
        int[] iv = ct.intervals;
        // Reduces any inversion, including a negative one, into 0 to length-1: inversion -1 on a
        // triad gives (-1 % 3 + 3) % 3 = 2, and inversion 3 equals root position.
        int inv = (inversion % iv.length + iv.length) % iv.length;
        int[] voiced = new int[iv.length];
        for (int i = 0; i < iv.length; i++) {
            int idx = (i + inv) % iv.length;
            // A voice moves up an octave once i + inv passes the last interval. For C major at 60
            // with inversion 1: 64, 67, then idx 0 with 3/3 = 1 gives 72.
            voiced[i] = root + iv[idx] + 12 * ((i + inv) / iv.length);
        }
        return voiced;
    }

    public static String chordSymbol(int root, int typeIdx) {
        // pc lets root be a MIDI number or a negative value; typeIdx is not checked.
        return NOTE_NAMES[pc(root)] + CHORD_TYPES[typeIdx].suffix;
    }

    /**
     * Identify a chord from a set of held notes (MIDI or pitch classes).
     * Returns {rootNote * 100 + typeIndex}, or -1 if nothing matches.
     * Roots among the held notes are tried first, then the remaining pitch classes.
     */
    public static int identifyChord(int[] notes) {
        if (notes == null || notes.length == 0) return -1;
        // There are at most 12 distinct pitch classes, so the buffer never needs more slots than
        // that.
        int[] uniq = new int[Math.min(notes.length, 12)];
        int count = 0;
        for (int n : notes) {
            int p = pc(n);
            boolean dup = false;
            for (int i = 0; i < count; i++) if (uniq[i] == p) { dup = true; break; }
            // Keeps the order of first appearance, which sets the order in which roots are tried
            // below.
            if (!dup) uniq[count++] = p;
        }
        // Each held pitch class is tried as a root in turn, and the first root and type that match
        // exactly win, so the note order can change the answer: C E G A starting on C gives C6,
        // while starting on A gives Am7.
        for (int pass = 0; pass < 2; pass++) {
            int candCount = pass == 0 ? count : 12;
            for (int ci = 0; ci < candCount; ci++) {
                int candidate = pass == 0 ? uniq[ci] : ci;
                boolean inInput = false;
                for (int i = 0; i < count; i++) if (uniq[i] == candidate) { inInput = true; break; }
                if (pass == 1 && inInput) continue;
                for (int ti = 0; ti < CHORD_TYPES.length; ti++) {
                    // Decoded as result / 100 for the root and result % 100 for the type. For {64,
                    // 67, 60} the pitch classes are [4, 7, 0], E and G match nothing, and C Major
                    // returns 0, so callers must test for -1 rather than for a positive value.
                    if (matches(uniq, count, candidate, CHORD_TYPES[ti])) return candidate * 100 + ti;
                }
            }
        }
        return -1;
    }

    private static boolean matches(int[] uniq, int count, int root, ChordType ct) {
        // The counts must be equal and every needed pitch class present; since a type's pitch
        // classes are distinct, this means the two sets are identical. Doubled notes are harmless
        // after deduplication, but any extra note fails the match.
        if (ct.intervals.length != count) return false;
        for (int iv : ct.intervals) {
            int needed = pc(root + iv);
            boolean found = false;
            for (int i = 0; i < count; i++) if (uniq[i] == needed) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    public static int[] scaleNotes(int root, int scaleIdx, int octaves) {
        int[] iv = SCALES[scaleIdx].intervals;
        // Math.max keeps the array size non-negative, so an octave count of zero or less yields an
        // empty array.
        int[] out = new int[iv.length * Math.max(0, octaves)];
        int k = 0;
        for (int o = 0; o < octaves; o++)
            for (int step : iv) out[k++] = root + 12 * o + step;
        return out;
    }

    /** [degrees][0=pitch class, 1=chord type] for a diatonic key; minor mode is natural minor. */
    public static int[][] keyChordTypes(int keyRoot, boolean minor) {
        int[] off = minor ? MINOR_OFFSETS : MAJOR_OFFSETS;
        int[] types = minor ? MINOR_TYPES : MAJOR_TYPES;
        int[][] out = new int[7][2];
        for (int d = 0; d < 7; d++) {
            // pc wraps the degree into 0 to 11: in A minor (9), degree 2 has offset 3 and lands on
            // 0 (C), with type 0 (Major).
            out[d][0] = pc(keyRoot + off[d]);
            out[d][1] = types[d];
        }
        return out;
    }

    /** [0=chord symbols, 1=roman numerals][degree]. */
    public static String[][] keyChords(int keyRoot, boolean minor) {
        int[][] ktc = keyChordTypes(keyRoot, minor);
        String[][] out = new String[2][7];
        String[] romans = minor ? MINOR_ROMANS : MAJOR_ROMANS;
        for (int d = 0; d < 7; d++) {
            // For D major (2), degree 6 is pc(2 + 11) = 1 with type 2, giving "C#dim" beside
            // "vii°".
            out[0][d] = chordSymbol(ktc[d][0], ktc[d][1]);
            out[1][d] = romans[d];
        }
        return out;
    }

    public static String intervalName(int semitones) {
        // Negative distances and those above 24 return "Unknown" instead of throwing an exception.
        return (semitones >= 0 && semitones < INTERVAL_NAMES.length)
            ? INTERVAL_NAMES[semitones] : "Unknown";
    }
}
