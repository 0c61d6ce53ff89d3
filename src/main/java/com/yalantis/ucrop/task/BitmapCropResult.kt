/*
 * Holds a crop's output Uri, its offset and its image dimensions.
 */
package com.yalantis.ucrop.task

import android.net.Uri

data class BitmapCropResult(
        val uri: Uri,
        val offsetX: Int,
        val offsetY: Int,
        val imageWidth: Int,
        val imageHeight: Int)
