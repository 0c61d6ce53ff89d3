/*
 * Stands in for the crop library's BitmapLoadTask: decodes a picture from a Uri, sampled down to
 * the required size, and turns it upright by its EXIF orientation. Run through
 * BitmapLoadUtils.decodeBitmapSingle; its result is a BitmapWorkerResult.
 */
package com.yalantis.ucrop.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.util.concurrent.Callable;

public class BitmapLoadTask implements Callable<BitmapLoadTask.BitmapWorkerResult> {

    private final Context context;
    private final Uri inputUri;
    private final Uri outputUri;
    private final int requiredWidth;
    private final int requiredHeight;

    public BitmapLoadTask(Context context, Uri inputUri, Uri outputUri, int requiredWidth, int requiredHeight) {
        this.context = context.getApplicationContext();
        this.inputUri = inputUri;
        this.outputUri = outputUri;
        this.requiredWidth = requiredWidth;
        this.requiredHeight = requiredHeight;
    }

    /**
     * Decodes straight from inputUri; the library's BitmapLoadTask first downloads an http or
     * https Uri into the output Uri and decodes that, which this stub never does.
     */
    @Override
    public BitmapWorkerResult call() throws Exception {
        if (inputUri == null) {
            throw new NullPointerException("Input Uri cannot be null");
        }
        BitmapFactory.Options options = BitmapLoadUtils.decodeBounds(context, inputUri);
        options.inSampleSize = BitmapLoadUtils.calculateInSampleSize(options, requiredWidth, requiredHeight);
        Bitmap decoded = BitmapLoadUtils.decodeSampled(context, inputUri, options);

        int orientation = BitmapLoadUtils.getExifOrientation(context, inputUri);
        ExifInfo exifInfo = new ExifInfo(orientation);
        Bitmap upright = BitmapLoadUtils.transformBitmap(decoded, orientation);
        return new BitmapWorkerResult(upright, exifInfo, inputUri.getPath(),
                outputUri == null ? null : outputUri.getPath());
    }

    /**
     * The decoded, upright picture with the EXIF orientation it had and the input/output paths.
     */
    public static class BitmapWorkerResult {

        private final Bitmap bitmap;
        private final ExifInfo exifInfo;
        private final String imageInputPath;
        private final String imageOutputPath;

        public BitmapWorkerResult(Bitmap bitmap, ExifInfo exifInfo, String imageInputPath, String imageOutputPath) {
            this.bitmap = bitmap;
            this.exifInfo = exifInfo;
            this.imageInputPath = imageInputPath;
            this.imageOutputPath = imageOutputPath;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public ExifInfo getExifInfo() {
            return exifInfo;
        }

        public String getImageInputPath() {
            return imageInputPath;
        }

        public String getImageOutputPath() {
            return imageOutputPath;
        }
    }
}
