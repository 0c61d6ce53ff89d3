/*
 * Context-first shortcut to the shared TypefaceCache's observeTypeface; the returned Single loads
 * or reuses the font only once subscribed.
 */
package com.alrefen.shared.typeface;

import io.reactivex.Single;

import android.content.Context;
import android.graphics.Typeface;

import kotlin.jvm.internal.Intrinsics;

public final class TypefaceRxKt {

    public static final Single<Typeface> typefaceSingle(Context context, int fontResId) {
        Intrinsics.checkParameterIsNotNull(context, "receiver$0");
        return TypefaceCache.instance.observeTypeface(fontResId, context);
    }
}
