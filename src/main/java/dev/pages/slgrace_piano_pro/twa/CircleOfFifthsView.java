/*
 * Draws a square wheel of twelve labels taken from Theory.CIRCLE_KEYS. The selected index is
 * highlighted, and its signature count from Theory.CIRCLE_SIGNATURES is printed in the centre. On
 * a touch-down, each label position is hit-tested in turn; the first hit updates the selection,
 * redraws and reports the index through Pick. setSelected changes the highlight without firing the
 * callback.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/** Custom-drawn, tappable circle-of-fifths wheel with twelve key labels;
 *  the selected key also shows its number of sharps or flats in the centre.
 *  Tapping a key fires onPick(index). */
public final class CircleOfFifthsView extends View {
    /**
     * Receives an index from 0 to 11 in wheel order, where position i sits i*30 degrees clockwise
     * from the top.
     */
    public interface Pick { void onPick(int rootIndex); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Pick pick;
    /**
     * This value is not range-checked. Any value outside 0..11 highlights nothing and leaves the
     * centre without a signature line.
     */
    private int selected = 0;

    public CircleOfFifthsView(Context context) {
        super(context);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setPick(Pick pick) { this.pick = pick; }

    public void setSelected(int rootIndex) { this.selected = rootIndex; invalidate(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Taking the smaller of the two sizes makes the view square. When either spec size is 0,
        // the view falls back to 300 dp.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (size <= 0) size = Ui.dp(getContext(), 300f);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The 6 dp inset keeps the 2 dp gold ring inside the view bounds.
        float outerR = Math.min(cx, cy) - Ui.dp(getContext(), 6f);
        float innerR = outerR * 0.52f;
        float labelR = outerR * 0.76f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF14264C);
        canvas.drawCircle(cx, cy, outerR, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFD4AF37);
        paint.setStrokeWidth(Ui.dp(getContext(), 2f));
        canvas.drawCircle(cx, cy, outerR - Ui.dp(getContext(), 1f), paint);
        canvas.drawCircle(cx, cy, innerR, paint);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < 12; i++) {
            // Subtracting 90 degrees puts index 0 at the top. For example, i=3 gives 0 radians,
            // which places that label at the three o'clock position.
            double angle = Math.toRadians(i * 30 - 90);
            float lx = cx + labelR * (float) Math.cos(angle);
            float ly = cy + labelR * (float) Math.sin(angle);
            if (i == selected) {
                paint.setColor(0xFFD4AF37);
                canvas.drawCircle(lx, ly, outerR * 0.145f, paint);
            }
            text.setTextSize(outerR * 0.11f);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setColor(i == selected ? 0xFF14264C : 0xFFFFFFFF);
            canvas.drawText(Theory.CIRCLE_KEYS[i], lx, ly + outerR * 0.04f, text);
            int sig = Theory.CIRCLE_SIGNATURES[i];
            String sigText = sig == 0 ? "no sharps or flats"
                    : (sig > 0 ? sig + (sig == 1 ? " sharp" : " sharps") : (-sig) + (-sig == 1 ? " flat" : " flats"));
            text.setTextSize(outerR * 0.062f);
            text.setTypeface(Typeface.DEFAULT);
            text.setColor(i == selected ? 0xFF14264C : 0xFFF3D98B);
            // sigText is built for every key, but only the selected key's text is drawn at the
            // centre.
            if (i == selected) canvas.drawText(sigText, cx, cy + outerR * 0.05f, text);
        }

        text.setTextSize(outerR * 0.075f);
        text.setColor(0xFFF3D98B);
        canvas.drawText("CIRCLE OF FIFTHS", cx, cy - outerR * 0.10f, text);
        text.setTextSize(outerR * 0.060f);
        text.setColor(0xFFFFFFFF);
        canvas.drawText("tap a key", cx, cy + outerR * 0.16f, text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The hit test uses the radius without the 6 dp inset and a tap radius of 0.17,
            // against the drawn highlight's 0.145. Tap circles are therefore a little larger than
            // the gold disc, and their centres sit slightly further out.
            float outerR = Math.min(cx, cy);
            float labelR = outerR * 0.76f;
            float tapR = outerR * 0.17f;
            for (int i = 0; i < 12; i++) {
                double angle = Math.toRadians(i * 30 - 90);
                float lx = cx + labelR * (float) Math.cos(angle);
                float ly = cy + labelR * (float) Math.sin(angle);
                // Comparing squared distances avoids a square root. The loop stops at the first
                // key whose circle contains the touch.
                if ((event.getX() - lx) * (event.getX() - lx)
                        + (event.getY() - ly) * (event.getY() - ly)
                        < Math.pow(tapR, 2.0)) {
                    selected = i;
                    invalidate();
                    if (pick != null) pick.onPick(i);
                    return true;
                }
            }
        }
        // Misses and all non-down events fall through to the default View handling.
        return super.onTouchEvent(event);
    }
}
