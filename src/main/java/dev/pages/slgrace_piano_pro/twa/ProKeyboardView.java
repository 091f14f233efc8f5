/*
 * Draws and plays a scrollable piano keyboard. setLayout picks a MIDI note range, laid out as
 * white keys of equal width, and a fractional window start counted in white keys picks which slice
 * is on screen. Touches in the top strip scrub that window; in the key area, midiAt maps each
 * finger to a note, which is stored per pointer, reported to the Listener and pressed in KeyFeel.
 * The pressed set merges touch and external MIDI holds, so a key stays down until both sources let
 * go. Each press or release starts a 16 ms tick that steps KeyFeel and redraws until it reports no
 * motion, and onDraw reads the depths it produces to shorten and shade keys.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * PRO keyboard: variable key-count layout (88/61/49/25), a range strip at the top that can be
 * dragged to scroll through the whole piano, adjustable key width, optional C labels and a
 * split-point marker. Guided / wrong-note / external live-MIDI key colouring.
 */
public final class ProKeyboardView extends View {

    /**
     * Only touch-played notes reach it, and velocity always comes from velocityOf, so it lies in
     * 0.25..1; setPressedExternal never calls it.
     */
    public interface Listener { void onNoteOn(int midi, float velocity); void onNoteOff(int midi); }

    /** Black-key height as a fraction of the key area height. */
    public static final float BLACK_FRAC = 0.66f;
    /**
     * Black-key width as a fraction of one white width: with 40 px whites a black key is 24.8 px
     * wide.
     */
    private static final float BLACK_W_FRAC = 0.62f;

    /**
     * Pitch classes (midi % 12, C = 0) of the five black keys: C#, D#, F#, G#, A#.
     */
    private static final int[] BLACK_OFFSET = {1, 3, 6, 8, 10};

    private Listener listener;
    /**
     * Inclusive note range; every pair setLayout picks starts and ends on a white key.
     */
    private int lowMidi = 21, highMidi = 108;
    /**
     * Left edge of the visible window, counted in white keys from lowMidi; it is fractional so the
     * view can scroll smoothly, and clampWindow keeps it within 0..totalWhites - visibleWhites.
     */
    private float windowStartWhite = 0f;
    /**
     * Divides the number of whites that fit the width, so 2 shows half as many keys, each twice as
     * wide.
     */
    private float keyWidthScale = 1f;
    private boolean labels = true;
    private boolean interactive = true;
    /**
     * Note whose white key gets a gold divider at its left edge, both on the keys and in the
     * strip; -1 means none.
     */
    private int splitPoint = -1;

    /**
     * Notes drawn as down: the union of touch presses and external holds.
     */
    private final Set<Integer> pressed = new HashSet<>();
    /**
     * Notes held by external MIDI, kept apart so that a finger lifting off a key does not raise it
     * while the external keyboard still holds it.
     */
    private final Set<Integer> extHeld = new HashSet<>();
    /**
     * Note -> ARGB fill, used only while the key is not pressed.
     */
    private final Map<Integer, Integer> guided = new HashMap<>();
    /**
     * Note -> wall-clock time in ms up to which the red wrong-note overlay shows.
     */
    private final Map<Integer, Long> flash = new HashMap<>();
    /** Touch pointer id -> note. */
    private final Map<Integer, Integer> pointers = new HashMap<>();
    /**
     * Scales how much finger size adds to velocity in velocityOf.
     */
    private float sensitivity = 0.85f;
    /** Physical key feel per note (travel + spring-back animation). */
    private final KeyFeel feel = new KeyFeel();
    /**
     * True while a feelTick chain is posted, so kickFeel never starts a second one.
     */
    private boolean feelRunning = false;
    private long feelLastMs = 0;
    /**
     * Steps all key animations by the real elapsed time and reposts itself every 16 ms while
     * stepAll reports motion; a 200 ms stall advances the animation by only 64 ms.
     */
    private final Runnable feelTick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // Clamp the per-step dt to 1..64 ms.
            float dtMs = Math.min(64f, Math.max(1f, now - feelLastMs));
            feelLastMs = now;
            boolean moving = feel.stepAll(dtMs);
            invalidate();
            if (moving) postDelayed(this, 16); else feelRunning = false;
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Height of the range-strip overview at the top. */
    private float stripH;

    public ProKeyboardView(Context c) { super(c); init(); }
    public ProKeyboardView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        // Fixed 12 dp strip: touches above this height scrub, touches below it play.
        stripH = Ui.dp(getContext(), 12);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
    }

    public void setListener(Listener l) { listener = l; }
    public void setInteractive(boolean on) { interactive = on; }
    public void setLabels(boolean on) { labels = on; invalidate(); }
    public void setSensitivity(float s) { sensitivity = s; }
    /** @param midiFromLeft -1 to disable the split. */
    public void setSplitPoint(int midiFromLeft) { splitPoint = midiFromLeft; invalidate(); }

    /**
     * Any count other than 88, 49 or 25 falls back to the 61-key range. The window is re-clamped
     * because the white count changes: 52 whites for 88 keys, 36 for 61.
     */
    public void setLayout(int keyCount) {
        switch (keyCount) {
            case 88: lowMidi = 21; highMidi = 108; break;   // A0..C8
            case 49: lowMidi = 41; highMidi = 89; break;    // F2..F6
            case 25: lowMidi = 60; highMidi = 84; break;    // C4..C6
            default: lowMidi = 36; highMidi = 96; break;    // 61-key
        }
        clampWindow();
        invalidate();
    }

    public int lowMidi() { return lowMidi; }
    public int highMidi() { return highMidi; }

    public void setKeyWidthScale(float scale) { keyWidthScale = scale; clampWindow(); invalidate(); }

    /** Moves the visible window by whole octaves. */
    public void shiftOctave(int dir) { windowStartWhite += dir * 7f; clampWindow(); invalidate(); }

    /**
     * Puts the note's white index at the middle of the window: on 88 keys with 15 whites visible,
     * middle C (60) has index 23, giving a start of 15.5 before clamping. A black note shares the
     * index of the white just above it.
     */
    public void centreOn(int midi) {
        windowStartWhite = whiteIndexOf(midi) - visibleWhites() / 2f;
        clampWindow();
        invalidate();
    }

    /* ---------------- Key feel / animation ---------------- */

    private void kickFeel() {
        // feelLastMs is reset so that the first tick's dt is roughly the 16 ms post delay, not the
        // time since the last chain ended.
        if (feelRunning) return;
        feelRunning = true;
        feelLastMs = SystemClock.uptimeMillis();
        postDelayed(feelTick, 16);
    }

    /**
     * Linear scan over the live touches; two fingers can map to the same note.
     */
    private boolean anyPointerOn(int midi) {
        for (int v : pointers.values()) if (v == midi) return true;
        return false;
    }

    /** A fresh touch-driven press on note {@code midi}. */
    private void pressTouch(int midi, float velocity) {
        // Velocity sets the target press depth in KeyFeel, and the tick then animates toward it.
        pressed.add(midi);
        feel.press(midi, KeyFeel.depthForVelocity(velocity));
        kickFeel();
    }

    /**
     * Order matters: a key another finger still holds keeps its touch depth, a key held only
     * externally drops to the fixed external depth of 0.8, and only a key held by neither leaves
     * pressed and springs back.
     */
    private void releaseTouch(int midi) {
        // Another finger still on the key -> stay down.
        if (anyPointerOn(midi)) return;
        if (extHeld.contains(midi)) {
            // The external keyboard still holds it.
            feel.press(midi, 0.8f);
            kickFeel();
            return;
        }
        pressed.remove(midi);
        feel.release(midi);
        kickFeel();
    }

    /** External live MIDI key state (also drives the key colour). */
    public void setPressedExternal(int midi, boolean down) {
        // A finger on the same key keeps its own velocity-based depth, so here the external hold
        // only adds the note to extHeld and pressed. On release, the key stays down while a finger
        // remains on it.
        if (down) {
            extHeld.add(midi);
            pressed.add(midi);
            if (!anyPointerOn(midi)) feel.press(midi, 0.8f);
        } else {
            extHeld.remove(midi);
            if (!anyPointerOn(midi)) { pressed.remove(midi); feel.release(midi); }
        }
        kickFeel();
        invalidate();
    }

    public void setGuided(int midi, int color) { guided.put(midi, color); invalidate(); }
    public void clearGuided() { guided.clear(); invalidate(); }
    /**
     * Wall-clock expiry; onDraw keeps redrawing every 60 ms until the 350 ms have passed.
     */
    public void flashWrong(int midi) { flash.put(midi, System.currentTimeMillis() + 350); invalidate(); }

    /** Current press depth of a note. */
    public float pressDepth(int midi) { return feel.depth(midi); }

    /* ---------------- Geometry ---------------- */

    private static boolean isBlack(int midi) {
        // Expects a non-negative note; midi 61 gives 1, which is black.
        int o = midi % 12;
        for (int b : BLACK_OFFSET) if (o == b) return true;
        return false;
    }

    /**
     * Counts the whites from lowMidi up to, but not including, midi: on 88 keys, C1 (24) gets
     * index 2, after A0 and B0.
     */
    private int whiteIndexOf(int midi) {
        int idx = 0;
        for (int m = lowMidi; m < midi; ++m) if (!isBlack(m)) ++idx;
        return idx;
    }

    /**
     * 52 for the 88-key range.
     */
    private int totalWhites() {
        int n = 0;
        for (int m = lowMidi; m <= highMidi; ++m) if (!isBlack(m)) ++n;
        return n;
    }

    /**
     * Before the first layout pass the width is 0, so 15 whites are assumed. Otherwise one white
     * is 46 dp at scale 1: a view 690 dp wide shows 15 whites, or 10 at scale 1.5.
     */
    private float visibleWhites() {
        int w = getWidth();
        float fitWhites = w > 0 ? (w / Ui.dp(getContext(), 46)) : 15f;
        return fitWhites / keyWidthScale;
    }

    /**
     * When every key fits, the maximum start is 0 and the window is pinned left; 52 whites with 15
     * visible allow starts from 0 to 37.
     */
    private void clampWindow() {
        float maxStart = Math.max(0, totalWhites() - visibleWhites());
        if (windowStartWhite < 0) windowStartWhite = 0;
        if (windowStartWhite > maxStart) windowStartWhite = maxStart;
    }

    /**
     * Sized so that exactly visibleWhites keys span the view.
     */
    private float whiteW() { return getWidth() / visibleWhites(); }
    private float keysTop() { return stripH; }
    private float keysH() { return getHeight() - stripH; }

    /**
     * Tests the top BLACK_FRAC of the key area against black keys first, then picks a white from x
     * alone. Returns -1 in the strip, or whatever midiOfWhite returns past the last white, so
     * callers accept only lowMidi..highMidi.
     */
    private int midiAt(float x, float y) {
        if (y < keysTop()) return -1;
        float ww = whiteW();
        float localY = y - keysTop();
        int firstWhite = (int) Math.floor(windowStartWhite);
        float frac = windowStartWhite - firstWhite;
        if (localY < keysH() * BLACK_FRAC) {
            // The walk starts one white to the left for the black key that overhangs the left edge.
            int startWhite = Math.max(0, firstWhite - 1);
            // Left edge of startWhite on screen: with a start of 15.5 the walk begins at white 14,
            // whose left edge is at -1.5 white widths.
            float x0 = (startWhite - firstWhite - frac) * ww;
            for (int m = midiOfWhite(startWhite); m <= highMidi && x0 < getWidth(); ) {
                int nextM = nextWhite(m);
                if (nextM > highMidi) break;
                // Two semitones between consecutive whites means a black key lies between them;
                // E-F and B-C have none.
                if (nextM - m == 2) {
                    int bm = m + 1;
                    float bw = ww * BLACK_W_FRAC;
                    // Centres the black key on the right edge of the current white.
                    float bx = x0 + ww - bw / 2f;
                    if (x >= bx && x <= bx + bw) return bm;
                }
                x0 += ww;
                m = nextM;
            }
        }
        // Adding the hidden fraction of the first white turns x into a whole-white offset: with
        // frac 0.5 and ww 40, x = 10 gives offset 0 and x = 30 gives offset 1.
        int whiteOffset = (int) ((x + frac * ww) / ww);
        return midiOfWhite(firstWhite + whiteOffset);
    }

    /**
     * Inverse of whiteIndexOf, by linear scan; an index past the last white returns -1, which ends
     * the draw loops.
     */
    private int midiOfWhite(int whiteIndex) {
        int idx = 0;
        for (int m = lowMidi; m <= highMidi; ++m) {
            if (!isBlack(m)) {
                if (idx == whiteIndex) return m;
                ++idx;
            }
        }
        return -1;
    }

    /**
     * Returns Integer.MAX_VALUE once past highMidi, so the callers' m <= highMidi checks end their
     * walks.
     */
    private int nextWhite(int m) {
        do { ++m; if (m > highMidi) return Integer.MAX_VALUE; } while (isBlack(m));
        return m;
    }

    /**
     * Blends each channel linearly and rounds it: t = 0 gives a, t = 1 gives b, and t = 0.5
     * between channel values 0x00 and 0xFF gives 0x80.
     */
    private static int lerpColor(int a, int b, float t) {
        int aa = Color.alpha(a) + Math.round((Color.alpha(b) - Color.alpha(a)) * t);
        int rr = Color.red(a) + Math.round((Color.red(b) - Color.red(a)) * t);
        int gg = Color.green(a) + Math.round((Color.green(b) - Color.green(a)) * t);
        int bb = Color.blue(a) + Math.round((Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(aa, rr, gg, bb);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // visibleWhites depends on the width, so a resize can change the allowed scroll range.
        clampWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();

        // Keyboard well.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B1730);
        canvas.drawRect(0, 0, w, h, paint);

        drawStrip(canvas, w);

        float ww = whiteW();
        float keysTopV = keysTop();
        float keysHv = keysH();
        float frontH = keysHv * 0.055f;               // height of the white keys' front face
        float bottom = keysTopV + keysHv;
        // Splits the window start the same way midiAt does, so drawing and hit testing agree.
        int firstWhite = (int) Math.floor(windowStartWhite);
        float frac = windowStartWhite - firstWhite;
        long now = System.currentTimeMillis();

        // White keys: top surface shortened by the press depth, then the front face below it.
        float x = -frac * ww;
        // Walks the whites left to right, from the first partly visible one, until the right edge
        // or highMidi.
        for (int m = midiOfWhite(firstWhite); m >= 0 && m <= highMidi && x < w; x += ww, m = nextWhite(m)) {
            boolean down = pressed.contains(m);
            float depth = feel.depth(m);
            float dip = KeyFeel.whiteSurfaceShortenPx(depth, keysHv);
            float frontY = bottom - frontH - dip;
            Integer guide = guided.get(m);
            // Pressed gold wins over a guide colour, which wins over ivory.
            int fill = down ? 0xFFD4AF37 : (guide != null ? guide : 0xFFFDFBF4);
            paint.setColor(fill);
            float gl = x + 0.75f, gr = x + ww - 0.75f;
            canvas.drawRect(gl, keysTopV, gr, frontY, paint);
            // Contact shade only while the surface dips.
            if (depth > 0.01f) {
                int sa = Math.min(70, Math.round(depth * 70f));
                // sa << 24 is black at that alpha, which grows with depth up to 70 of 255.
                paint.setColor(sa << 24);
                canvas.drawRect(gl, Math.max(keysTopV, frontY - 0.2f * keysHv), gr, frontY, paint);
            }
            // Front face, darkened with depth.
            int keyFront = down ? 0xFFB8912A : 0xFFD9D2C0;
            paint.setColor(lerpColor(keyFront, down ? 0xFF7A5E14 : 0xFF9A8F76, 0.55f * depth));
            canvas.drawRect(gl, frontY, gr, bottom, paint);
            paint.setColor(0xFFD4AF37);
            canvas.drawRect(gl, bottom - 2.2f, gr, bottom, paint);
            // The red overlay shows only while the flash expiry is still ahead of now.
            if (flash.containsKey(m) && flash.get(m) > now) {
                paint.setColor(0x66C0392B);
                canvas.drawRect(gl, keysTopV, gr, bottom, paint);
            }
            if (labels) {
                int lo = m % 12;
                if (lo == 0 || (labels && m >= lowMidi)) {
                    // Label size is about a third of the key width, capped at 11 dp.
                    textPaint.setTextSize(Math.min(ww * 0.34f, Ui.dp(getContext(), 11)));
                    textPaint.setColor(down ? 0xFF14264C : 0xFF7A7466);
                    // Only C keys get a label; the octave is m / 12 - 1, so 60 prints C4.
                    if (lo == 0) canvas.drawText("C" + (m / 12 - 1), x + ww / 2f, frontY - 0.035f * keysHv, textPaint);
                }
            }
            // Places the split marker on the left edge of the split note's white.
            if (splitPoint == m) {
                paint.setColor(0xFFD4AF37);
                canvas.drawRect(x - 1.6f, keysTopV, x + 1.6f, bottom, paint);
            }
            if (m == highMidi) break;
        }
        // Gap shadows beside pressed white keys; strength follows the press depth.
        x = -frac * ww;
        // Runs as a second pass, so the shadows are drawn after all the whites are painted.
        for (int m = midiOfWhite(firstWhite); m >= 0 && m <= highMidi && x < w; x += ww, m = nextWhite(m)) {
            float depth = feel.depth(m);
            if (depth > 0.01f) {
                float frontY = bottom - frontH - KeyFeel.whiteSurfaceShortenPx(depth, keysHv);
                paint.setColor(KeyFeel.gapShadowAlpha(depth) << 24);
                canvas.drawRect(x + 0.75f, keysTopV, x + 0.75f + 2.4f, frontY, paint);
                canvas.drawRect(x + ww - 0.75f - 2.4f, keysTopV, x + ww - 0.75f, frontY, paint);
            }
            if (m == highMidi) break;
        }

        // Black keys on top.
        float bw = ww * BLACK_W_FRAC;
        float bh = keysHv * BLACK_FRAC;
        // The walk starts one white to the left for the black key that overhangs the left edge.
        int startWhite = Math.max(0, firstWhite - 1);
        x = (startWhite - firstWhite - frac) * ww;
        for (int m = midiOfWhite(startWhite); m >= 0 && m <= highMidi && x < w; x += ww, m = nextWhite(m)) {
            int nextM = nextWhite(m);
            // continue still runs the loop update, so x and m advance; whites with no black key to
            // their right draw nothing.
            if (nextM > highMidi || nextM - m != 2) continue;
            int bm = m + 1;
            float bx = x + ww - bw / 2f;
            boolean down = pressed.contains(bm);
            float depth = feel.depth(bm);
            float dip = KeyFeel.blackDipPx(depth, keysHv);
            // The black top stops 18% of the key height short of its bottom, which leaves room for
            // the front face, and shortens further as depth grows.
            float surfShort = (0.18f * bh) + KeyFeel.blackSurfaceShortenPx(depth, keysHv);
            float frontY = keysTopV + bh - surfShort;
            Integer guide = guided.get(bm);
            // Contact shadow below the key.
            int shadowAlpha = Math.round(KeyFeel.blackShadowKeep(depth) * 48f);
            paint.setColor(shadowAlpha << 24);
            // The shadow is shifted right by 7% of a white and moved down by half the dip.
            canvas.drawRect(bx + 0.07f * ww, keysTopV + 0.96f * bh + dip * 0.5f,
                            bx + bw + 0.07f * ww, keysTopV + 1.10f * bh + dip * 0.5f, paint);
            int body = down ? 0xFFD4AF37 : (guide != null ? guide : 0xFF14161C);
            paint.setColor(body);
            canvas.drawRect(bx, keysTopV, bx + bw, frontY, paint);
            if (!down) {
                // Left edge highlight.
                paint.setColor(0xFF3A4152);
                canvas.drawRect(bx, keysTopV, bx + bw * 0.16f, frontY, paint);
            }
            // Front face.
            paint.setColor(down ? 0xFF8A6D1F : 0xFF05070B);
            canvas.drawRect(bx, frontY, bx + bw, keysTopV + bh, paint);
            if (flash.containsKey(bm) && flash.get(bm) > now) {
                paint.setColor(0x88C0392B);
                canvas.drawRect(bx, keysTopV, bx + bw, keysTopV + bh, paint);
            }
        }

        // While any wrong-note flash is live, another frame is requested in 60 ms, so the overlay
        // vanishes soon after it expires.
        boolean anyFlash = false;
        for (long v : flash.values()) if (v > now) { anyFlash = true; break; }
        if (anyFlash) postInvalidateDelayed(60);
    }

    /**
     * Each white gets a tick of width w / totalWhites, and the gold rectangle marks the window in
     * the same units: with 52 whites on a 520 px view, a start of 15.5 with 15 visible draws from
     * x 155 to 305.
     */
    private void drawStrip(Canvas canvas, float w) {
        // Strip background.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0A1226);
        canvas.drawRect(0, 0, w, stripH, paint);
        int total = totalWhites();
        // Guards the division below.
        if (total == 0) return;
        float uw = w / total;
        paint.setColor(0xFF3D4A6B);
        int idx = 0;
        for (int m = lowMidi; m <= highMidi; ++m) {
            if (!isBlack(m)) {
                // Ticks fill the lower 38% of the strip and are at least 1 px wide.
                canvas.drawRect(idx * uw, stripH * 0.62f, idx * uw + Math.max(1f, uw * 0.6f), stripH, paint);
                ++idx;
            }
        }
        // Viewport rectangle.
        float vx = windowStartWhite * uw;
        float vw = visibleWhites() * uw;
        paint.setColor(0xFFD4AF37);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawRect(vx, 1.5f, Math.min(w - 1, vx + vw), stripH - 1.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Split marker.
        if (splitPoint >= 0) {
            // Marks the left edge of the split note's white, matching the marker on the keys.
            float sx = whiteIndexOf(splitPoint) * uw;
            paint.setColor(0xFFF3D98B);
            canvas.drawRect(sx - 1f, 0, sx + 1f, stripH, paint);
        }
    }

    /* ---------------- Touch: strip to scrub, keys to play ---------------- */

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With interaction off, every event is declined and no key or scrub state changes.
        if (!interactive) return false;
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int ptr = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);

        // Strip scrubbing.
        if (y < stripH && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            stripDragging = true;
            stripDragStartX = x;
            stripDragStartWindow = windowStartWhite;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (stripDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Track fraction maps across the full strip width.
                float frac = (x - stripDragStartX) / getWidth();
                // Drag distance as a fraction of the width maps onto the whole scroll range: 52
                // whites with 15 visible leave 37, so dragging half the width moves the window
                // 18.5 whites from where the scrub began.
                windowStartWhite = stripDragStartWindow + frac * Math.max(0, totalWhites() - visibleWhites());
                clampWindow();
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                stripDragging = false;
            }
            // A key finger lifting, or a cancel, still lets its keys go below.
            if (action == MotionEvent.ACTION_MOVE
                    || (action != MotionEvent.ACTION_CANCEL && !pointers.containsKey(ptr))) return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A touch in the key area with no note in range plays nothing but is still
                // claimed.
                int midi = midiAt(x, y);
                if (midi >= lowMidi && midi <= highMidi) {
                    pointers.put(ptr, midi);
                    pressTouch(midi, velocityOf(e, idx));
                    // The listener gets the same velocity that set the press depth.
                    if (listener != null) listener.onNoteOn(midi, velocityOf(e, idx));
                    invalidate();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < e.getPointerCount(); ++i) {
                    int pid = e.getPointerId(i);
                    Integer cur = pointers.get(pid);
                    // Only fingers that started on a key are tracked; a scrubbing finger has no
                    // entry.
                    if (cur == null) continue;
                    int midi = midiAt(e.getX(i), e.getY(i));
                    // Sliding into the strip or past the range gives an out-of-range note, so the
                    // finger keeps its current key.
                    if (midi != cur && midi >= lowMidi && midi <= highMidi) {
                        pointers.put(pid, midi);
                        // New key takes over: the old key starts springing back now
                        // (releasing it also bails out if another finger is on it).
                        releaseTouch(cur);
                        // The note-off is sent even when another finger keeps the key visibly
                        // down.
                        if (listener != null) listener.onNoteOff(cur);
                        pressTouch(midi, velocityOf(e, i));   // new key goes down
                        if (listener != null) listener.onNoteOn(midi, velocityOf(e, i));
                    } else if (midi == cur) {
                        // Still on the same key: re-feed the current finger size.
                        feel.press(cur, KeyFeel.depthForVelocity(velocityOf(e, i)));
                        kickFeel();
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The pointer is removed before releaseTouch, so anyPointerOn no longer counts the
                // lifting finger and the key can actually come up. A cancel ends every finger.
                for (int p : action == MotionEvent.ACTION_CANCEL
                        ? new HashSet<>(pointers.keySet()) : Collections.singleton(ptr)) {
                    // remove returns null for a finger that never hit a key, such as one that only
                    // scrubbed.
                    Integer midi = pointers.remove(p);
                    if (midi != null) {
                        releaseTouch(midi);
                        if (listener != null) listener.onNoteOff(midi);
                        invalidate();
                    }
                }
                return true;
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * At sensitivity 0.85 and size 0.5: 0.5 * 1.1 * 0.85 = 0.4675, plus 0.35, plus 0.15 * 0.25 =
     * 0.0375, gives 0.855. Lower sensitivity weakens the size term and raises the constant term.
     */
    private float velocityOf(MotionEvent e, int idx) {
        float s = 0.5f;
        // Fall back to a mid value if the touch size can't be read.
        try { s = e.getSize(idx); } catch (Throwable ignore) { /* keep fallback */ }
        // Map finger size to velocity, scaled by sensitivity and clamped to 0.25..1.
        return Math.max(0.25f, Math.min(1.0f, s * 1.1f * sensitivity + 0.35f + (1.0f - sensitivity) * 0.25f));
    }

    /**
     * Scrub state: the start x and start window let each move be computed from where the scrub
     * began, not from the previous move.
     */
    private boolean stripDragging;
    private float stripDragStartX;
    private float stripDragStartWindow;

    /** Releases every held key; touch-held notes get a note-off. */
    public void releaseAll() {
        // Copying the values into a set sends one note-off per note even when two fingers share
        // it; external holds are cleared without any callback.
        for (int p : new HashSet<>(pointers.values())) if (listener != null) listener.onNoteOff(p);
        pointers.clear();
        extHeld.clear();
        pressed.clear();
        feel.releaseAll();
        kickFeel();
        invalidate();
    }
}
