/*
 * Blurs bitmaps through the Blurry library's Blur.of, sizing a BlurFactor from the bitmap and the
 * shared downsampling value. Entry points either take a decoded Bitmap or first decode one from a
 * Uri's file path with BitmapLoader, and they come in deferred Single forms and blocking forms.
 * Every path in this code reaches blurBitmap through blurBitmap$default with bit 8 set, so
 * tintAlpha is null and no tint is applied; only a direct blurBitmap call can tint.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import kotlin.math.MathKt;

import java.util.concurrent.Callable;

public final class BitmapBlur {
    public static final BitmapBlur instance = new BitmapBlur();
    /**
     * Downsampling factor copied into every BlurFactor; being static, it is shared by all callers.
     */
    private static int sampling = 4;

    private BitmapBlur() {
    }

    /**
     * Nothing runs until subscription: decoding happens first, then flatMap hands the decoded
     * bitmap to blurBitmapAsync, so a decode error skips the blur. A Uri with no path throws
     * before the Single is built.
     */
    public final Single<Bitmap> blurFromUri(final Context context, Uri inputUri, final int radius) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(inputUri, "inputUri");
        String path = inputUri.getPath();
        if (path == null) {
            Intrinsics.throwNpe();
        }
        Single<Bitmap> single = BitmapLoader.decodeBitmap$default(BitmapLoader.instance, path, 0, 0, 6, null).flatMap(new Function<Bitmap, Single<Bitmap>>() {
            @Override
            public Single<Bitmap> apply(Bitmap bitmap) {
                Intrinsics.checkParameterIsNotNull(bitmap, "it");
                return BitmapBlur.instance.blurBitmapAsync(context, bitmap, radius);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(single, "decodeBitmap(inputUri.pa…le(context, it, radius) }");
        return single;
    }

    /**
     * The blur runs when subscribed, on whatever thread subscribes, since no scheduler is set
     * here; an exception from Blur.of reaches the subscriber as onError.
     */
    public final Single<Bitmap> blurBitmapAsync(final Context context, final Bitmap bitmap, final int radius) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        Single<Bitmap> single = Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public final Bitmap call() {
                return BitmapBlur.blurBitmap$default(BitmapBlur.instance, context, bitmap, radius, null, 8, null);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable {\n  …bitmap, radius)\n        }");
        return single;
    }

    /**
     * blockingGet holds the calling thread until decoding finishes, then the blur runs on that
     * same thread.
     */
    public final Bitmap blurFromUriSync(Context context, Uri inputUri, int radius) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(inputUri, "inputUri");
        String path = inputUri.getPath();
        if (path == null) {
            Intrinsics.throwNpe();
        }
        Object decoded = BitmapLoader.decodeBitmap$default(BitmapLoader.instance, path, 0, 0, 6, null).blockingGet();
        Intrinsics.checkExpressionValueIsNotNull(decoded, "decodeBitmap(inputUri.path!!).blockingGet()");
        return blurBitmap$default(this, context, (Bitmap) decoded, radius, null, 8, null);
    }

    /**
     * Bit 8 of mask replaces tintAlpha with null; with that bit clear the given tintAlpha is kept.
     */
    public static Bitmap blurBitmap$default(BitmapBlur bitmapBlur, Context context, Bitmap bitmap, int radius, Float tintAlpha, int mask, Object unused) {
        if ((mask & 8) != 0) {
            tintAlpha = null;
        }
        return bitmapBlur.blurBitmap(context, bitmap, radius, tintAlpha);
    }

    public final Bitmap blurBitmap(Context context, Bitmap bitmap, int radius, Float tintAlpha) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        BlurFactor blurFactor = new BlurFactor();
        blurFactor.radius = radius;
        blurFactor.sampling = sampling;
        blurFactor.width = bitmap.getWidth();
        blurFactor.height = bitmap.getHeight();
        // Only a non-null tintAlpha that passes the 0.0f check becomes a black tint in field color;
        // otherwise color keeps whatever BlurFactor starts with.
        if (tintAlpha != null) {
            float floatValue = tintAlpha.floatValue();
            if (!Intrinsics.areEqual(tintAlpha, 0.0f)) {
                blurFactor.color = instance.toAlphaColor(floatValue);
            }
        }
        // A null result from Blur.of becomes a NullPointerException instead of being returned.
        Bitmap blurred = Blur.of(context, bitmap, blurFactor);
        if (blurred == null) {
            Intrinsics.throwNpe();
        }
        return blurred;
    }

    // Black with the given alpha in the range 0..1
    private final int toAlphaColor(float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Color.argb(alpha, 0.0f, 0.0f, 0.0f);
        }
        // Before API 26 the float overload is unavailable, so alpha is scaled to 0..255 and
        // rounded: 0.5f gives 127.5, which rounds to 128.
        return Color.argb(MathKt.roundToInt(alpha * 255), 0, 0, 0);
    }
}
