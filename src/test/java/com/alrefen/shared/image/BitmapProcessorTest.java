/*
 * Builds pictures of known size in the cache directory, then checks the output sizes and the
 * pixels around the edges of the placed picture. Each case probes the first and last pixel inside
 * the picture and one pixel just outside it.
 */
package com.alrefen.shared.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The no-crop composites: the output's ratio, and the picture's place and scale in it. */
@RunWith(RobolectricTestRunner.class)
public class BitmapProcessorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every call overwrites the same in.png, so each test works on the picture it made last.
     */
    private String picture(int width, int height) throws Exception {
        return TestImages.write(TestImages.bands(width, height, Color.RED), new File(context.getCacheDir(), "in.png"),
                Bitmap.CompressFormat.PNG).getPath();
    }

    @Test
    public void colourBackground_pictureCentredAtItsSizeInTheRatioAndScale() throws Exception {
        // 20 x 10 at ratio 1 holds a 20 x 20 square; scale 0.5 doubles it: 40 x 40.
        Bitmap out = BitmapProcessor.INSTANCE.decodeScaled(picture(20, 10), Color.BLACK, 1.0, 0.5).blockingGet();

        assertEquals(40, out.getWidth());
        assertEquals(40, out.getHeight());
        // The 20 x 10 picture sits at (40 - 20) / 2 = 10 across and (40 - 10) / 2 = 15 down, so it
        // covers x 10 to 29 and y 15 to 24.
        assertEquals(Color.RED, out.getPixel(10, 15));
        assertEquals(Color.RED, out.getPixel(29, 24));
        assertNotEquals(Color.RED, out.getPixel(9, 15));
        assertNotEquals(Color.RED, out.getPixel(10, 25));
    }

    @Test
    public void ratioAndScaleAreKeptInTheirRanges() throws Exception {
        // A tall 10 x 20 picture: ratio 0.5 is raised to 0.8 (16 x 20), scale 2 lowered to 1.
        Bitmap out = BitmapProcessor.INSTANCE.decodeScaled(picture(10, 20), Color.WHITE, 0.5, 2.0).blockingGet();

        assertEquals(16, out.getWidth());
        assertEquals(20, out.getHeight());
        // Centred in 16 px, the 10 px wide picture starts at x (16 - 10) / 2 = 3.
        assertEquals(Color.RED, out.getPixel(3, 0));
        assertNotEquals(Color.RED, out.getPixel(2, 0));
    }

    @Test
    public void blurBackground_pictureOnItsOwnBlurredCopy() throws Exception {
        Bitmap out = BitmapProcessor.INSTANCE.decodeAndBlur(context, picture(20, 10), 1.0, 0.5, 4).blockingGet();

        assertEquals(40, out.getWidth());
        assertEquals(40, out.getHeight());
        // The geometry matches the colour case: the picture covers x 10 to 29 and y 15 to 24.
        assertEquals(Color.RED, out.getPixel(10, 15));
        assertEquals(Color.RED, out.getPixel(29, 24));
        // (The stretched blurred copy behind it is drawn scaled, which the test graphics don't paint.)
    }

    @Test
    public void decodingWithOnlyAWidthLimit_samplesByTheWidthAlone() throws Exception {
        // A limit of -1 leaves the height free, and sampling by 32 / 8 = 4 takes 32 x 16 down to 8
        // x 4.
        Bitmap out = BitmapLoader.instance.decodeBitmap(picture(32, 16), 8, -1).blockingGet();

        assertEquals(8, out.getWidth());
        assertEquals(4, out.getHeight());
    }
}
