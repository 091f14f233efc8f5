package dev.pages.slgrace_piano_pro.twa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Physical key feel per note: each key travels toward the depth it is heading for, down quickly
 * and back up like a spring. Depth is 0 at rest and 1 fully down. The static helpers turn a depth
 * into the pixel shifts and shadow strengths the keyboard draws.
 */
public final class KeyFeel {

    /** A full press takes about 25 ms. */
    private static final float DOWN_PER_MS = 1f / 25f;
    /** The spring-back closes this share of the remaining travel per ms (about 60 ms to 90%). */
    private static final float UP_RATE = 0.038f;
    /** Closer than this to the target, a key snaps onto it. */
    private static final float SNAP = 0.005f;

    /** Note -> {current depth, target depth}. */
    private final Map<Integer, float[]> keys = new HashMap<>();

    public void press(int midi, float depth) {
        float[] k = keys.get(midi);
        if (k == null) keys.put(midi, k = new float[2]);
        k[1] = Math.max(0f, Math.min(1f, depth));
    }

    public void release(int midi) {
        float[] k = keys.get(midi);
        if (k != null) k[1] = 0f;
    }

    public void releaseAll() { for (float[] k : keys.values()) k[1] = 0f; }

    public float depth(int midi) {
        float[] k = keys.get(midi);
        return k == null ? 0f : k[0];
    }

    /** Moves every key dtMs closer to its target; true while any key is still moving. */
    public boolean stepAll(float dtMs) {
        boolean moving = false;
        for (Iterator<float[]> it = keys.values().iterator(); it.hasNext(); ) {
            float[] k = it.next();
            if (k[0] < k[1]) k[0] = Math.min(k[1], k[0] + dtMs * DOWN_PER_MS);
            else if (k[0] > k[1]) {
                k[0] -= (k[0] - k[1]) * (1f - (float) Math.exp(-UP_RATE * dtMs));
                if (k[0] - k[1] < SNAP) k[0] = k[1];
            }
            if (k[0] != k[1]) moving = true;
            else if (k[0] == 0f) it.remove();   // back at rest: forget it
        }
        return moving;
    }

    /** A harder touch (velocity 0.25..1) goes deeper: 0.55 to 1. */
    public static float depthForVelocity(float velocity) {
        float v = Math.max(0.25f, Math.min(1f, velocity));
        return 0.55f + 0.45f * (v - 0.25f) / 0.75f;
    }

    /** How far a white key's top surface shortens: up to 3% of the key area height. */
    public static float whiteSurfaceShortenPx(float depth, float keysH) { return depth * keysH * 0.03f; }

    /** How far a black key's top surface shortens: up to 2.5% of the key area height. */
    public static float blackSurfaceShortenPx(float depth, float keysH) { return depth * keysH * 0.025f; }

    /** How far a black key sinks: up to 2% of the key area height. */
    public static float blackDipPx(float depth, float keysH) { return depth * keysH * 0.02f; }

    /** Share of a black key's contact shadow still shown: 1 at rest, 0.3 fully down. */
    public static float blackShadowKeep(float depth) { return 1f - 0.7f * depth; }

    /** Alpha of the gap shadow beside a pressed white key: 0 at rest, 90 fully down. */
    public static int gapShadowAlpha(float depth) { return Math.round(Math.max(0f, Math.min(1f, depth)) * 90f); }
}
