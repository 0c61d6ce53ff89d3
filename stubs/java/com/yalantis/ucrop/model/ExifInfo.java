/*
 * Stands in for the crop library's ExifInfo model, the type BitmapLoadCallback.onBitmapLoaded hands
 * on: the EXIF orientation the loaded picture had (it is turned upright when loaded).
 */
package com.yalantis.ucrop.model;

/**
 * Keeps only the orientation, with no getter; the library's ExifInfo also holds the rotation
 * degrees and translation, each with a getter.
 */
public class ExifInfo {

    private final int exifOrientation;

    public ExifInfo(int exifOrientation) {
        this.exifOrientation = exifOrientation;
    }
}
