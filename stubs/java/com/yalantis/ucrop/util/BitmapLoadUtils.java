/*
 * Stands in for the crop library's BitmapLoadUtils: sampled decoding of a picture from a Uri
 * (file or content), its EXIF orientation and turning the pixels upright, and the largest bitmap
 * size worth decoding for the screen.
 */
package com.yalantis.ucrop.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.task.BitmapLoadTask;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import io.reactivex.Single;

public class BitmapLoadUtils {

    /** No decoded side is made longer than this, whatever the screen. */
    private static final int MAX_BITMAP_SIZE = 4096;

    private BitmapLoadUtils() {
    }

    /**
     * Decodes the picture at inputUri sampled so that it is not much larger than the required
     * size, upright by its EXIF orientation. Runs on the subscribing thread.
     */
    public static Single<BitmapLoadTask.BitmapWorkerResult> decodeBitmapSingle(Context context, Uri inputUri, Uri outputUri,
                                                                              int requiredWidth, int requiredHeight) {
        return Single.fromCallable(new BitmapLoadTask(context, inputUri, outputUri, requiredWidth, requiredHeight));
    }

    /**
     * The smallest power of two to sample by so that the picture fits in the required size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A zero or negative required side gives 1 here; the library's calculateInSampleSize has
        // no such check and keeps doubling for those sides.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The longest side worth decoding: the screen's diagonal, at most 4096.
     */
    public static int calculateMaxBitmapSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int maxBitmapSize = (int) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
        // The fixed 4096 is the only cap here; the library's calculateMaxBitmapSize also caps by
        // the Canvas's largest bitmap side and by the device's largest OpenGL texture size.
        return Math.min(maxBitmapSize, MAX_BITMAP_SIZE);
    }

    /** The picture's size (options.outWidth / outHeight) without decoding its pixels. */
    public static BitmapFactory.Options decodeBounds(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = openInputStream(context, uri);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            close(stream);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("Bounds for bitmap could not be retrieved from the Uri: [" + uri + "]");
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Decodes with options.inSampleSize, sampling twice as much again each time memory runs out.
     */
    public static Bitmap decodeSampled(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        if (options.inSampleSize < 1) {
            options.inSampleSize = 1;
        }
        while (true) {
            InputStream stream = openInputStream(context, uri);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap == null) {
                    throw new IllegalArgumentException("Bitmap could not be decoded from the Uri: [" + uri + "]");
                }
                return bitmap;
            } catch (OutOfMemoryError error) {
                if (options.inSampleSize >= 1 << 10) {
                    throw error;
                }
                options.inSampleSize *= 2;
            } finally {
                close(stream);
            }
        }
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream stream;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            stream = new FileInputStream(uri.getPath());
        } else {
            stream = context.getContentResolver().openInputStream(uri);
        }
        if (stream == null) {
            throw new FileNotFoundException("No stream for the Uri: [" + uri + "]");
        }
        return stream;
    }

    /** The EXIF orientation tag, ORIENTATION_NORMAL when the picture has none or can't be read. */
    public static int getExifOrientation(Context context, Uri uri) {
        InputStream stream = null;
        try {
            stream = openInputStream(context, uri);
            return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            close(stream);
        }
    }

    /** True when the orientation swaps width and height. */
    public static boolean swapsSides(int exifOrientation) {
        return exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
                || exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE || exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * The stored pixels turned upright: each pixel of the result is read from where the EXIF
     * orientation says it is stored. The source is recycled when a new bitmap is made.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, int exifOrientation) {
        if (exifOrientation <= ExifInterface.ORIENTATION_NORMAL || exifOrientation > ExifInterface.ORIENTATION_ROTATE_270) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean swap = swapsSides(exifOrientation);
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] out = new int[outW * outH];
        for (int oy = 0; oy < outH; oy++) {
            for (int ox = 0; ox < outW; ox++) {
                int sx;
                int sy;
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: sx = w - 1 - ox; sy = oy; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: sx = w - 1 - ox; sy = h - 1 - oy; break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: sx = ox; sy = h - 1 - oy; break;
                    case ExifInterface.ORIENTATION_TRANSPOSE: sx = oy; sy = ox; break;
                    case ExifInterface.ORIENTATION_ROTATE_90: sx = oy; sy = h - 1 - ox; break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: sx = w - 1 - oy; sy = h - 1 - ox; break;
                    default: sx = w - 1 - oy; sy = ox; break; // ORIENTATION_ROTATE_270
                }
                out[oy * outW + ox] = src[sy * w + sx];
            }
        }
        Bitmap result = Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888);
        bitmap.recycle();
        return result;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
