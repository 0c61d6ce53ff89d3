/*
 * Brightens or darkens a packed ARGB color.
 */
package com.alrefen.shared.image;

import android.graphics.Color;

public class ColorScaler {

    /**
     * Multiplies red, green and blue by factor, rounds each, and caps each at 255 while keeping
     * alpha: red 200 at 1.5 gives 255.
     */
    public static int scaleColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Math.min(Math.round(Color.red(color) * factor), 255);
        int green = Math.min(Math.round(Color.green(color) * factor), 255);
        int blue = Math.min(Math.round(Color.blue(color) * factor), 255);
        return Color.argb(alpha, red, green, blue);
    }
}
