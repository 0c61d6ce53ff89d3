/*
 * Sizes in pixels and the arithmetic the picture code does with them: fitting to a width/height
 * ratio, counting squares or slices across a wide picture, and scaling. As a data class, ImageSize
 * compares by value. Worked numbers: 20 x 10 at ratio 1 becomes 20 x 20 through adjustToRatio and
 * 10 x 10 through adjustToRatioInverse, and 3000 x 1000 with sliceCount(0.8f) gives 3.75, which
 * rounds to 4.
 */
package com.alrefen.shared.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.kbeanie.multipicker.api.entity.ChosenImage
import kotlin.math.roundToInt

/**
 * Width and height of a picture in pixels.
 */
data class ImageSize(var width: Int, var height: Int) : Parcelable {

    /** Both sides above zero (a picture that could be read). */
    val isValid: Boolean
        get() = width > 0 && height > 0

    /** Width over height. */
    fun getAspectRatio(): Double = width.toDouble() / height

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSize> {
            // Arguments are evaluated left to right, so width is read first, in the order
            // writeToParcel wrote it.
            override fun createFromParcel(parcel: Parcel) = ImageSize(parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ImageSize>(size)
        }
    }
}

fun fromBitmap(bitmap: Bitmap): ImageSize = ImageSize(bitmap.width, bitmap.height)

/** Upright: the picker's size is the stored one, and EXIF orientations 5 to 8 turn it a quarter. */
fun fromPickedImage(image: ChosenImage): ImageSize =
    if (image.orientation in 5..8) ImageSize(image.height, image.width) else ImageSize(image.width, image.height)

/** The smallest size of the given width/height ratio that holds this one (this one centred in it). */
fun ImageSize.adjustToRatio(ratio: Double): ImageSize =
    if (getAspectRatio() > ratio) ImageSize(width, (width / ratio).roundToInt())
    else ImageSize((height * ratio).roundToInt(), height)

/** The largest size of the given width/height ratio that fits inside this one. */
fun ImageSize.adjustToRatioInverse(ratio: Double): ImageSize =
    if (getAspectRatio() > ratio) ImageSize((height * ratio).roundToInt(), height)
    else ImageSize(width, (width / ratio).roundToInt())

/** How many squares side by side come nearest to this size: 3000 x 1000 gives 3; 0 x 0 gives 0. */
fun ImageSize.squareCount(): Int = getAspectRatio().roundOrZero()

/** How many slices of the given width/height ratio side by side come nearest to this size. */
fun ImageSize.sliceCount(ratio: Float): Int = (getAspectRatio() / ratio).roundOrZero()

/** Rounds as Java's Math.round does for a ratio of an unknown size: NaN gives 0. */
private fun Double.roundOrZero(): Int = if (isNaN()) 0 else roundToInt()

/**
 * Each side is divided and rounded on its own: 3000 x 1000 divided by 2.5 gives 1200 x 400, and a
 * side of 1001 divided by 2 gives 500.5, which rounds up to 501.
 */
fun ImageSize.divide(divisor: Double): ImageSize =
    ImageSize((width / divisor).roundToInt(), (height / divisor).roundToInt())

/**
 * Rounds the same way as divide: 3000 x 1000 times 0.5 gives 1500 x 500.
 */
fun ImageSize.multiply(factor: Double): ImageSize =
    ImageSize((width * factor).roundToInt(), (height * factor).roundToInt())
