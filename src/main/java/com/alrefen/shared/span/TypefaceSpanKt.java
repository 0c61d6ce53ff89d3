/*
 * Wraps a non-null Typeface in a CustomTypefaceSpan and returns it as a platform TypefaceSpan for
 * spannable text.
 */
package com.alrefen.shared.span;

import android.graphics.Typeface;
import android.text.style.TypefaceSpan;

import kotlin.jvm.internal.Intrinsics;

public final class TypefaceSpanKt {

    public static final TypefaceSpan createTypefaceSpan(Typeface typeface) {
        Intrinsics.checkParameterIsNotNull(typeface, "receiver$0");
        return (TypefaceSpan) new CustomTypefaceSpan(typeface);
    }
}
