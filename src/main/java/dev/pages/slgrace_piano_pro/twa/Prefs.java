package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings. Until something is saved, every getter answers the engine's own
 * default: Concert Grand on bus 0, Strings on bus 1, single mode, split at middle C.
 */
public final class Prefs {
    private Prefs() {}

    private static final String FILE = "slgrace_piano_pro";
    private static SharedPreferences sp;

    /** Binds the settings to the app's preferences file; call before any getter or setter. */
    public static synchronized void init(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int recipeA() { return sp.getInt("recipeA", 0); }
    public static int recipeB() { return sp.getInt("recipeB", 16); }
    public static int playMode() { return sp.getInt("playMode", ProEngine.MODE_SINGLE); }
    public static int splitPoint() { return sp.getInt("splitPoint", 60); }
    public static int transpose() { return sp.getInt("transpose", 0); }
    /** Light audio caps the voices per bus for slower phones. */
    public static boolean lightAudio() { return sp.getBoolean("lightAudio", false); }

    /** One bus's saved control, such as its reverb ("rev") or attack scale ("aa"). */
    public static float busFloat(int bus, String key, float def) { return sp.getFloat("bus" + bus + "." + key, def); }
    public static void setBusFloat(int bus, String key, float v) { sp.edit().putFloat("bus" + bus + "." + key, v).apply(); }

    public static void setRecipeA(int v) { sp.edit().putInt("recipeA", v).apply(); }
    public static void setRecipeB(int v) { sp.edit().putInt("recipeB", v).apply(); }
    public static void setPlayMode(int v) { sp.edit().putInt("playMode", v).apply(); }
    public static void setSplitPoint(int v) { sp.edit().putInt("splitPoint", v).apply(); }
    public static void setTranspose(int v) { sp.edit().putInt("transpose", v).apply(); }
}
