/*
 * Draws a 100x100 MyCustomLayout into a bitmap and reads the red channel at the centre to measure
 * how much its dark overlay darkens a white background. The test then replaces the background with
 * a new drawable of the same size and expects the same value again, so the overlay must still
 * apply after a background change.
 */
package com.galvolin;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The dark overlay that MyCustomLayout draws over its background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCustomLayoutTest {

    /**
     * Draws the whole layout into a fresh 100x100 bitmap; the red channel at (50, 50) drops as the
     * overlay darkens white.
     */
    private static int drawnRed(MyCustomLayout layout) {
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(shot));
        return Color.red(shot.getPixel(50, 50));
    }

    @Test
    public void overlayDarkensANewBackgroundAtTheSameSize() {
        MyCustomLayout layout = new MyCustomLayout(RuntimeEnvironment.getApplication());
        // A ViewGroup skips its own drawing by default, so this is needed for the overlay to be
        // drawn.
        layout.setWillNotDraw(false);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        layout.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        layout.setEnableDarkPaint(true);
        layout.setRatio(1);
        // Black at alpha 200 over white leaves 255 * (1 - 200/255) = 55 in each channel, allowed
        // within 2.
        int dark = drawnRed(layout);
        assertEquals(255 - 200, dark, 2); // black at alpha 200 over white
        layout.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(dark, drawnRed(layout));
    }
}
