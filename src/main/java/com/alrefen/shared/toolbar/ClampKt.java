/*
 * Bounds an int, double or float by optional lower and upper limits, where a null limit leaves
 * that side open; the default-argument entry point forwards to the int overload.
 */
package com.alrefen.shared.toolbar;

import androidx.core.math.MathUtils;

public final class ClampKt {
    /**
     * Entry point for calls that leave min or max at its default of null; bit 1 of the mask
     * drops min, bit 2 drops max.
     */
    public static int clamp$default(int value, Integer min, Integer max, int mask, Object marker) {
        return clamp(value, (mask & 1) != 0 ? null : min, (mask & 2) != 0 ? null : max);
    }

    public static final int clamp(int value, Integer min, Integer max) {
        // The cases are: no limits returns value; only min returns max(min, value); only max
        // returns min(max, value); both limits go to MathUtils.clamp. For example, clamp(15, null,
        // 10) takes the max-only branch and gives 10, while clamp(-3, 0, null) gives 0.
        return (min != null || max != null) ? ((min == null || max != null) ? ((min != null || max == null) ? (min == null || max == null) ? value : MathUtils.clamp(value, min.intValue(), max.intValue()) : Math.min(max.intValue(), value)) : Math.max(min.intValue(), value)) : value;
    }

    public static final double clamp(double value, Double min, Double max) {
        return (min != null || max != null) ? ((min == null || max != null) ? ((min != null || max == null) ? (min == null || max == null) ? value : MathUtils.clamp(value, min.doubleValue(), max.doubleValue()) : Math.min(max.doubleValue(), value)) : Math.max(min.doubleValue(), value)) : value;
    }

    public static final float clamp(float value, Float min, Float max) {
        return (min != null || max != null) ? ((min == null || max != null) ? ((min != null || max == null) ? (min == null || max == null) ? value : MathUtils.clamp(value, min.floatValue(), max.floatValue()) : Math.min(max.floatValue(), value)) : Math.max(min.floatValue(), value)) : value;
    }
}
