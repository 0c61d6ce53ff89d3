/*
 * Span that swaps a run's typeface for both drawing and measuring, so measured widths match what
 * is drawn. Where the paint's previous typeface was bold or italic and the new one is not, the
 * paint simulates the missing style.
 */
package com.alrefen.shared.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import kotlin.jvm.internal.Intrinsics;

public final class CustomTypefaceSpan extends TypefaceSpan {

    public CustomTypefaceSpan(Typeface type) {
        super("");
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkParameterIsNotNull(ds, "ds");
        applyTypeface((Paint) ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        Intrinsics.checkParameterIsNotNull(paint, "paint");
        applyTypeface((Paint) paint, this.typeface);
    }

    // Fakes the bold/italic style the paint had that the new typeface lacks.
    private final void applyTypeface(Paint paint, Typeface type) {
        int style;
        Typeface oldTypeface = paint.getTypeface();
        // With no previous typeface the old style counts as normal, so nothing is faked.
        if (oldTypeface != null) {
            style = oldTypeface.getStyle();
        } else {
            style = Typeface.NORMAL;
        }
        // Keeps bits set in the old style but not the new one; e.g. old BOLD_ITALIC (3) and new
        // BOLD (1) give ~1 & 3 = 2, so only italic is faked.
        int fake = (~ type.getStyle()) & style;
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(type);
    }

	private final Typeface typeface;
}
