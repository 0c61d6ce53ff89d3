package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.collections.k;

public final class BitmapBlurKt {
    /**
     * Blurs the receiver with the given radius and no tint.
     */
    public static final Bitmap blur(Bitmap blur, Context context, int i) {
        k.b(blur, "receiver$0");
        k.b(context, "context");
        return BitmapBlur.blurBitmap$default(BitmapBlur.instance, context, blur, i, null, 8, null);
    }
}
