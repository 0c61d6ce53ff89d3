package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapBlurKt {
    /**
     * Blurs the receiver with the given radius and no tint.
     */
    public static final Bitmap blur(Bitmap blur, Context context, int i) {
        Intrinsics.checkParameterIsNotNull(blur, "receiver$0");
        Intrinsics.checkParameterIsNotNull(context, "context");
        return BitmapBlur.blurBitmap$default(BitmapBlur.instance, context, blur, i, null, 8, null);
    }
}
