/*
 * Recolors a drawable in place by checking its concrete type, and reports through the boolean
 * whether the color was applied.
 */
package com.alrefen.shared.toolbar;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;

public final class DrawableKt {
    /**
     * Sets the color on the supported drawable types; returns false for any other type.
     */
    public static final boolean trySetColor(Drawable drawable, int color) {
        // ShapeDrawable is colored through the Paint it draws with; the gradient and color types
        // take the color directly.
        if (drawable instanceof ShapeDrawable) {
            Paint paint = ((ShapeDrawable) drawable).getPaint();
            paint.setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else {
            if (!(drawable instanceof ColorDrawable)) {
                return false;
            }
            ((ColorDrawable) drawable).setColor(color);
        }
        return true;
    }
}
