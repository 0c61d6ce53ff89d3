/*
 * Copies a fixed set of EXIF tags from a source picture, carries them between Android components
 * as a Parcelable, and writes them into each output file. The LinkedHashMap keeps insertion order,
 * so parcelling and writing follow the order of COPIED_TAGS, and tags added later by putTag come
 * after them.
 */
package com.alrefen.shared.model

import android.os.Parcel
import android.os.Parcelable
import androidx.exifinterface.media.ExifInterface
import io.reactivex.Completable
import timber.log.Timber
import java.io.IOException

/**
 * EXIF tags of a picked picture, carried to the files written from it. Size and orientation tags
 * are left out: the written pictures have their own size and are already turned upright.
 */
class ExifData() : Parcelable {

    private val tags = LinkedHashMap<String, String>()

    fun putTag(tag: String, value: String?): ExifData {
        // A null value is skipped, so a tag the source lacks is never stored or written. A
        // repeated tag replaces the earlier value, and returning this lets calls chain.
        if (value != null) tags[tag] = value
        return this
    }

    fun getTag(tag: String): String? = tags[tag]

    /** Writes the tags into the file [exif] was read from; a file that can't hold EXIF (PNG) is left as it is. */
    fun writeToExifAsync(exif: ExifInterface): Completable = Completable.fromAction {
        // Nothing runs until the Completable is subscribed to. Only an IOException from saving is
        // caught and logged; any other exception reaches the subscriber as an error.
        for ((tag, value) in tags) exif.setAttribute(tag, value)
        try {
            exif.saveAttributes()
        } catch (e: IOException) {
            Timber.e(e, "EXIF not saved")
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The layout is the count, then each tag followed by its value; createFromParcel reads it
        // back in exactly this order.
        parcel.writeInt(tags.size)
        for ((tag, value) in tags) {
            parcel.writeString(tag)
            parcel.writeString(value)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        private val COPIED_TAGS = arrayOf(
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF
        )

        @JvmStatic
        fun fromExifInterface(exif: ExifInterface): ExifData {
            val data = ExifData()
            // getAttribute gives null for a tag the file doesn't have, and putTag drops it.
            for (tag in COPIED_TAGS) data.putTag(tag, exif.getAttribute(tag))
            return data
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ExifData> {
            override fun createFromParcel(parcel: Parcel): ExifData {
                val data = ExifData()
                // Kotlin evaluates arguments left to right, so the tag string is read before its
                // value.
                repeat(parcel.readInt()) { data.putTag(parcel.readString()!!, parcel.readString()) }
                return data
            }

            override fun newArray(size: Int) = arrayOfNulls<ExifData>(size)
        }
    }
}
