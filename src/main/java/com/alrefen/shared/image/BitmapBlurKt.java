/*
 * Gives a one-call form of BitmapBlur that blurs a bitmap synchronously on the calling thread with
 * the given radius and no tint.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapBlurKt {
    public static final Bitmap blur(Bitmap bitmap, Context context, int radius) {
        Intrinsics.checkParameterIsNotNull(bitmap, "receiver$0");
        Intrinsics.checkParameterIsNotNull(context, "context");
        return BitmapBlur.blurBitmap$default(BitmapBlur.instance, context, bitmap, radius, null, 8, null);
    }
}
