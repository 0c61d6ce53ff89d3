/*
 * Stands in for the crop library's BitmapLoadCallback: told when the crop view has decoded its
 * picture (upright, sampled) or failed to.
 */
package com.yalantis.ucrop.callback;

import android.graphics.Bitmap;

import com.yalantis.ucrop.model.ExifInfo;

public interface BitmapLoadCallback {

    void onBitmapLoaded(Bitmap bitmap, ExifInfo exifInfo, String imageInputPath, String imageOutputPath);

    void onFailure(Throwable bitmapWorkerException);
}
