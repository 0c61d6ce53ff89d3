/*
 * Helpers for image tests. They build a bitmap from vertical colour bands, write a bitmap to a PNG
 * or JPEG file, and compare two colours channel by channel within a tolerance.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures made from pixels, and written to real PNG / JPEG files. */
final class TestImages {
    private TestImages() {
    }

    /** Width x height in vertical bands of width / colours.length px (the last band takes the rest). */
    static Bitmap bands(int width, int height, int... colors) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With width 10 and 3 colours the band width is 3: x 0-2 takes colour 0 and x 3-5
                // colour 1, while x 6-9 gives 2 or 3 and min clamps it to the last index. A width
                // smaller than the colour count makes the band width 0, and the division throws
                // ArithmeticException.
                pixels[y * width + x] = colors[Math.min(colors.length - 1, x / (width / colors.length))];
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static File write(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Colour channels each within the tolerance (JPEG is lossy). */
    static boolean near(int expected, int actual, int tolerance) {
        // Shifts 0, 8 and 16 cover blue, green and red, so alpha is never compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}
