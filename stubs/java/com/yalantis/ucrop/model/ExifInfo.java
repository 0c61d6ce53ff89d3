/*
 * Stands in for the crop library's ExifInfo model: the EXIF orientation of a loaded picture, with
 * the rotation (degrees) and mirroring (-1 mirrored, 1 not) that were applied to make it upright.
 */
package com.yalantis.ucrop.model;

public class ExifInfo {

    private final int exifOrientation;
    private final int exifDegrees;
    private final int exifTranslation;

    public ExifInfo(int exifOrientation, int exifDegrees, int exifTranslation) {
        this.exifOrientation = exifOrientation;
        this.exifDegrees = exifDegrees;
        this.exifTranslation = exifTranslation;
    }

    public int getExifOrientation() {
        return exifOrientation;
    }
}
