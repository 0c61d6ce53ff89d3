package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import app.util.collections.k;

import java.util.concurrent.Callable;

public final class BitmapBlur {
    public static final BitmapBlur instance = new BitmapBlur();
    /**
     * Shared by every call through the singleton, so a change here alters all later blurs.
     */
    private static int iterations = 4;

    private BitmapBlur() {
    }

    /**
     * Only the URI's path is used, so the URI must point at a readable file path. Decoding and
     * blurring run only once the result is subscribed to.
     */
    public final a.b.n<Bitmap> blurFromUri(final Context context, Uri inputUri, final int radius) {
        k.b(context, "context");
        k.b(inputUri, "inputUri");
        String path = inputUri.getPath();
        if (path == null) {
            k.a();
        }
        a.b.n<Bitmap> single = BitmapLoader.decodeBitmap$default(BitmapLoader.instance, path, 0, 0, 6, null).a((a.b.e.f_2) new a.b.e.f_2() {
            @Override
            public Object apply(Object o) {
                Bitmap bitmap = (Bitmap) o;
                k.b(bitmap, "it");
                return BitmapBlur.instance.blurBitmapAsync(context, bitmap, radius);
            }
        });
        k.a(single, "decodeBitmap(inputUri.pa…le(context, it, radius) }");
        return single;
    }

    /**
     * Wraps the synchronous blur so that nothing runs until subscription; the blur is never tinted
     * here.
     */
    public final a.b.n<Bitmap> blurBitmapAsync(final Context context, final Bitmap bitmap, final int radius) {
        k.b(context, "context");
        k.b(bitmap, "bitmap");
        a.b.n<Bitmap> single = a.b.n.b(new Callable<Bitmap>() {
            @Override
            public final Bitmap call() {
                return BitmapBlur.blurBitmap$default(BitmapBlur.instance, context, bitmap, radius, null, 8, null);
            }
        });
        k.a(single, "Single.fromCallable {\n  …bitmap, radius)\n        }");
        return single;
    }

    /**
     * Decodes and blurs on the calling thread, so keep it off the UI thread.
     */
    public final Bitmap blurFromUriSync(Context context, Uri inputUri, int radius) {
        k.b(context, "context");
        k.b(inputUri, "inputUri");
        String path = inputUri.getPath();
        if (path == null) {
            k.a();
        }
        Object decoded = BitmapLoader.decodeBitmap$default(BitmapLoader.instance, path, 0, 0, 6, null).a();
        k.a(decoded, "decodeBitmap(inputUri.path!!).blockingGet()");
        return blurBitmap$default(this, context, (Bitmap) decoded, radius, null, 8, null);
    }

    public static Bitmap blurBitmap$default(BitmapBlur bitmapBlur, Context context, Bitmap bitmap, int radius, Float f, int mask, Object unused) {
        // Bit 8 of the mask forces the tint argument to null, so callers using the default never
        // get a tint.
        if ((mask & 8) != 0) {
            f = null;
        }
        return bitmapBlur.blurBitmap(context, bitmap, radius, f);
    }

    public final Bitmap blurBitmap(Context context, Bitmap bitmap, int radius, Float f) {
        k.b(context, "context");
        k.b(bitmap, "bitmap");
        b.a.a.a.b_2 blurFactor = new b.a.a.a.b_2();
        blurFactor.c = radius;
        blurFactor.d = iterations;
        blurFactor.a = bitmap.getWidth();
        blurFactor.b = bitmap.getHeight();
        // Only a non-null f that passes the 0.0f check becomes a black tint in field e; otherwise
        // e keeps whatever b_2 starts with.
        if (f != null) {
            float floatValue = ((Number) f).floatValue();
            if (!k.a(f, 0.0f)) {
                blurFactor.e = instance.toAlphaColor(floatValue);
            }
        }
        Bitmap blurred = b.a.a.a.a_2.a(context, bitmap, blurFactor);
        if (blurred == null) {
            k.a();
        }
        return blurred;
    }

    // Black with the given alpha in the range 0..1
    private final int toAlphaColor(float f) {
        // The float overload of Color.argb exists only from API 26. Older devices scale to 0..255
        // first, e.g. 0.5f gives 127.5 before conversion.
        if (Build.VERSION.SDK_INT >= 26) {
            return Color.argb(f, 0.0f, 0.0f, 0.0f);
        }
        return Color.argb(c.f.a_2.a(f * 255), 0, 0, 0);
    }
}
