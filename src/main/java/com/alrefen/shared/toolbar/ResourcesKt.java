/*
 * Reads display metrics, a system dimension and colors from a Context's resources and theme;
 * dpToPxInt rounds dpToPx, and getThemeColor resolves a theme attribute before reading the color
 * through getColor.
 */
package com.alrefen.shared.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import kotlin.math.MathKt;

public final class ResourcesKt {
    public static final float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        // density is pixels per dp, so 16dp at density 2.0 gives 32.0 px.
        return dp * resources.getDisplayMetrics().density;
    }

    public static final int dpToPxInt(float dp, Context context) {
        return MathKt.roundToInt(dpToPx(dp, context));
    }

    public static final int getScreenHeight(Context context) {
        Resources resources = context.getResources();
        return resources.getDisplayMetrics().heightPixels;
    }

    public static final int getScreenWidth(Context context) {
        Resources resources = context.getResources();
        return resources.getDisplayMetrics().widthPixels;
    }

    public static final int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension isn't found, so the height falls back
        // to 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static final int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static final int getThemeColor(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(id, typedValue, true);
        // Only the resolved resource id is read, not typedValue.data, so the attribute must point
        // at a color resource.
        return getColor(context, typedValue.resourceId);
    }
}
