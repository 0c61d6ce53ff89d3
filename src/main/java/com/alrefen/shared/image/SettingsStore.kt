/*
 * Stores user settings, sticky image options and usage counters in the private "Settings"
 * preferences file. Each property reads its own fixed key with a default when the key is absent,
 * and writes through the `edit` extension, so a write changes only that key. The preferences
 * object is created lazily from `IPApp.app` on first access, so that application instance must
 * exist before any property is touched. Some values are derived on read: `outputFormat` is
 * normalised, and `totalProcessedCount` sums three counters.
 */
package com.alrefen.shared.image

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.TextUtils
import androidx.core.content.edit
import com.alrefen.shared.IPApp

object SettingsStore {

    /**
     * Opened on first use rather than at object creation, so nothing touches `IPApp.app` until a
     * setting is read or written.
     */
    private val sharedPreferencesDelegate = lazy { IPApp.app.getSharedPreferences("Settings", Context.MODE_PRIVATE) }

    var hasLearnedToBlur: Boolean
        get() = preferences.getBoolean("HasLearnedToBlur", false)
        set(value) {
            preferences.edit { putBoolean("HasLearnedToBlur", value) }
        }

    /**
     * Each "loadLast" flag is a plain boolean stored beside the matching "Last" value; the store
     * does not link the two.
     */
    var loadLastStickyImageOptionsSwipeableSlices: Boolean
        get() = preferences.getBoolean("LoadLastStickyImageOptionsSwipeableSlices", false)
        set(value) {
            preferences.edit { putBoolean("LoadLastStickyImageOptionsSwipeableSlices", value) }
        }

    var loadLastStickyImageOptionsSwipeableAspectRatio: Boolean
        get() = preferences.getBoolean("LoadLastStickyImageOptionsSwipeableAspectRatio", false)
        set(value) {
            preferences.edit { putBoolean("LoadLastStickyImageOptionsSwipeableAspectRatio", value) }
        }

    var loadLastStickyImageOptionsNoCropAspectRatio: Boolean
        get() = preferences.getBoolean("LoadLastStickyImageOptionsNoCropAspectRatio", false)
        set(value) {
            preferences.edit { putBoolean("LoadLastStickyImageOptionsNoCropAspectRatio", value) }
        }

    var loadLastStickyImageOptionsNoCropBackground: Boolean
        get() = preferences.getBoolean("LoadLastStickyImageOptionsNoCropBackground", false)
        set(value) {
            preferences.edit { putBoolean("LoadLastStickyImageOptionsNoCropBackground", value) }
        }

    var loadLastStickyImageOptionsNoCropScale: Boolean
        get() = preferences.getBoolean("LoadLastStickyImageOptionsNoCropScale", false)
        set(value) {
            preferences.edit { putBoolean("LoadLastStickyImageOptionsNoCropScale", value) }
        }

    /**
     * Defaults to 2 when nothing has been saved yet.
     */
    var stickyImageOptionsLastSwipeableSlices: Int
        get() = preferences.getInt("StickyImageOptionsLastSwipeableSlices", 2)
        set(value) {
            preferences.edit { putInt("StickyImageOptionsLastSwipeableSlices", value) }
        }

    /**
     * Lets callers tell a saved value of 2 from the default 2, which the getter alone cannot do.
     */
    fun hasStickyImageOptionsLastSwipeableSlices(): Boolean {
        return preferences.contains("StickyImageOptionsLastSwipeableSlices")
    }

    var stickyImageOptionsLastSwipeableAspectRatio: Float
        get() = preferences.getFloat("StickyImageOptionsLastSwipeableAspectRatio", 1.0f)
        set(value) {
            preferences.edit { putFloat("StickyImageOptionsLastSwipeableAspectRatio", value) }
        }

    var stickyImageOptionsLastNoCropAspectRatio: Float
        get() = preferences.getFloat("StickyImageOptionsLastNoCropAspectRatio", 1.0f)
        set(value) {
            preferences.edit { putFloat("StickyImageOptionsLastNoCropAspectRatio", value) }
        }

    /**
     * Defaults to `Color.WHITE`; the blur flag and radius are kept under separate keys, so this
     * color survives while blur is on.
     */
    var stickyImageOptionsLastNoCropBackground: Int
        get() = preferences.getInt("StickyImageOptionsLastNoCropBackground", Color.WHITE)
        set(value) {
            preferences.edit { putInt("StickyImageOptionsLastNoCropBackground", value) }
        }

    var stickyImageOptionsLastNoCropBackgroundIsBlur: Boolean
        get() = preferences.getBoolean("StickyImageOptionsLastNoCropBackgroundIsBlur", false)
        set(isBlur) {
            preferences.edit { putBoolean("StickyImageOptionsLastNoCropBackgroundIsBlur", isBlur) }
        }

    var stickyImageOptionsLastNoCropBackgroundBlurRadius: Int
        get() = preferences.getInt("StickyImageOptionsLastNoCropBackgroundBlurRadius", 0)
        set(blurRadius) {
            preferences.edit { putInt("StickyImageOptionsLastNoCropBackgroundBlurRadius", blurRadius) }
        }

    var stickyImageOptionsLastNoCropScale: Float
        get() = preferences.getFloat("StickyImageOptionsLastNoCropScale", 1.0f)
        set(scale) {
            preferences.edit { putFloat("StickyImageOptionsLastNoCropScale", scale) }
        }

    /**
     * The getter normalises and the setter stores the raw string, so writing "png file" reads back
     * as "PNG".
     */
    var outputFormat: String
        get() = normalizeOutputFormat(preferences.getString("OutputFormat", "Auto"))
        set(format) {
            preferences.edit { putString("OutputFormat", format) }
        }

    /**
     * Has no key of its own and is recomputed from three separate reads on every access.
     */
    val totalProcessedCount: Int
        get() = processedImagesCount + processedNoCropCount + processedGridCount

    /**
     * The setter overwrites the value, so counting needs a read then a write, e.g.
     * `processedImagesCount += 1`.
     */
    var processedImagesCount: Int
        get() = preferences.getInt("ProcessedImagesCount", 0)
        set(count) {
            preferences.edit { putInt("ProcessedImagesCount", count) }
        }

    var processedNoCropCount: Int
        get() = preferences.getInt("ProcessedNoCropCount", 0)
        set(count) {
            preferences.edit { putInt("ProcessedNoCropCount", count) }
        }

    var processedGridCount: Int
        get() = preferences.getInt("ProcessedGridCount", 0)
        set(count) {
            preferences.edit { putInt("ProcessedGridCount", count) }
        }

    var rateAppDialogShown: Boolean
        get() = preferences.getBoolean("RateAppDialogShown", false)
        set(value) {
            preferences.edit { putBoolean("RateAppDialogShown", value) }
        }

    var isScreenSimpleLayout: Boolean
        get() = "android:layout/screen_simple" == preferences.getString("layout_name_decor", null)
        set(value) {
            preferences.edit {
                // False removes the key instead of storing a different string, and the getter
                // reads a missing key as false.
                if (value) {
                    putString("layout_name_decor", "android:layout/screen_simple")
                } else {
                    remove("layout_name_decor")
                }
            }
        }

    var darkMode: Boolean
        get() = preferences.getBoolean("DarkMode", false)
        set(isDarkMode) {
            preferences.edit {
                // Clearing removes the key, and a missing key reads back through the false
                // default, so both give the same result.
                if (isDarkMode) {
                    putBoolean("DarkMode", isDarkMode)
                } else {
                    remove("DarkMode")
                }
            }
        }

    // Maps any stored value to one of "Auto", "JPG" or "PNG"
    private fun normalizeOutputFormat(format: String?): String {
        // `isEmpty` covers both null and zero length, so the `!!` below only runs on a non-null
        // value.
        return if (TextUtils.isEmpty(format)) {
            "Auto"
        } else if (format!!.uppercase().contains("JPG".uppercase())) {
            "JPG"
        } else if (format.uppercase().contains("PNG".uppercase())) {
            "PNG"
        } else {
            "Auto"
        }
    }

    /**
     * Every property goes through this getter, so they all share the one lazily created instance.
     */
    private val preferences: SharedPreferences
        get() = sharedPreferencesDelegate.value
}
