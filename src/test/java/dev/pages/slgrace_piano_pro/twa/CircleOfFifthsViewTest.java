package dev.pages.slgrace_piano_pro.twa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.touch;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleOfFifthsViewTest {
    private static final int SIZE = 300;

    @Test public void tappingAKeyPicksItAndMovesTheHighlight() {
        CircleOfFifthsView wheel = new CircleOfFifthsView(RuntimeEnvironment.getApplication());
        wheel.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, SIZE, SIZE);
        List<Integer> picks = new ArrayList<>();
        wheel.setPick(picks::add);
        assertEquals(0xFFD4AF37, highlightAt(wheel, 0));

        float r = SIZE / 2f * 0.76f;
        double a = Math.toRadians(3 * 30 - 90);   // A, at three o'clock
        touch(wheel, MotionEvent.ACTION_DOWN, SIZE / 2f + r * (float) Math.cos(a), SIZE / 2f + r * (float) Math.sin(a), 0.5f);
        assertEquals("[3]", picks.toString());
        assertEquals(0xFFD4AF37, highlightAt(wheel, 3));
        assertEquals(0xFF14264C, highlightAt(wheel, 0));

        touch(wheel, MotionEvent.ACTION_DOWN, SIZE / 2f, SIZE / 2f, 0.5f);   // the centre is no key
        wheel.setSelected(7);
        assertEquals("[3]", picks.toString());
        assertEquals(0xFFD4AF37, highlightAt(wheel, 7));
    }

    /** The colour just above label i, inside its highlight disc when selected. */
    private static int highlightAt(View wheel, int i) {
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(b));
        float outer = SIZE / 2f - Ui.dp(wheel.getContext(), 6f), r = outer * 0.76f;
        double a = Math.toRadians(i * 30 - 90);
        return b.getPixel(Math.round(SIZE / 2f + r * (float) Math.cos(a)),
                Math.round(SIZE / 2f + r * (float) Math.sin(a) - outer * 0.1f));
    }
}
