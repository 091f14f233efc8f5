/*
 * Holds a fixed catalog of stage presets and applies one to a ProEngine. Each P record names two
 * recipe numbers, a mode, a split point and an optional reverb level. apply silences held notes,
 * loads recipeA into slot 0 and recipeB into slot 1, then sets the split point and mode. It
 * touches bus 0 reverb only when the preset asks for it.
 */
package dev.pages.slgrace_piano_pro.twa;

/** Factory stage presets — a player taps one, the rig is built on the engine. */
public final class StagePresets {

    /**
     * Immutable preset record: every field is final and is set once by the constructor. recipeB is
     * loaded even for MODE_SINGLE presets.
     */
    public static final class P {
        public final String name, desc;
        public final int recipeA, recipeB, mode, split;
        public final float revA; // bus 0 reverb, or negative to leave as-is
        public final boolean premium;
        public P(String name, String desc, int recipeA, int recipeB, int mode,
                 int split, float revA, boolean premium) {
            this.name = name; this.desc = desc; this.recipeA = recipeA; this.recipeB = recipeB;
            this.mode = mode; this.split = split; this.revA = revA; this.premium = premium;
        }
    }

    /** The catalog. */
    public static final P[] FACTORY = {
        new P("Concert Solo", "The concert grand, alone on stage.",
                0, 16, ProEngine.MODE_SINGLE, 60, -1, false),
        new P("Grand and Strings", "Concert grand layered with strings.",
                0, 16, ProEngine.MODE_LAYER, 60, -1, false),
        new P("Piano and Choir Pad", "Studio grand floating on a choir pad.",
                1, 19, ProEngine.MODE_LAYER, 60, -1, false),
        new P("Worship Split", "Church organ below, studio grand above.",
                1, 13, ProEngine.MODE_SPLIT, 60, -1, false),
        new P("Bass and Piano Split", "Bass guitar in the left hand, grand in the right.",
                0, 27, ProEngine.MODE_SPLIT, 55, -1, false),
        new P("Gospel Stage", "Gospel piano with Hammond organ underneath.",
                6, 14, ProEngine.MODE_LAYER, 60, -1, false),
        new P("Soft Worship", "Soft piano with a long, warm reverb.",
                4, 21, ProEngine.MODE_SINGLE, 60, 0.45f, false),
        new P("Grand and Warm Pad", "Concert grand wrapped in a warm pad.",
                0, 21, ProEngine.MODE_LAYER, 60, 0.40f, true),
    };

    /** Build the rig on the engine. Silences held notes first. */
    public static void apply(ProEngine e, P p) {
        e.allNotesOff();
        e.setRecipe(0, p.recipeA);
        e.setRecipe(1, p.recipeB);
        e.setSplitPoint(p.split);
        e.setMode(p.mode);
        // A negative revA, such as the -1 most presets use, leaves bus 0 reverb as it is. Soft
        // Worship sets it to 0.45 and then calls persistBus(0) to save it.
        if (p.revA >= 0f) { e.busFx(0).reverb = p.revA; e.persistBus(0); }
    }
}
