/*
 * Fixtures for the grid tests: a gradient PNG saved in the app's cache and returned with its
 * bitmap for pixel checks, and a loop that runs the main looper until a condition holds.
 */
package com.yalantis.ucrop.ui.activities

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A PNG picture made from pixels, every pixel different, so tiles can be checked against it. */
internal fun gridTestPicture(width: Int, height: Int, name: String = "picture.png"): Pair<File, Bitmap> {
    // Red follows the column and green the row: in a 60 x 40 picture index 61 is (1, 1), so red is
    // 1 * 255 / 60 = 4 and green is 1 * 255 / 40 = 6.
    val pixels = IntArray(width * height) { i -> Color.rgb(i % width * 255 / width, i / width * 255 / height, 77) }
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file to bitmap
}

/** Idles the main looper until the condition holds: the media scanner answers on its own thread. */
internal fun idleUntil(condition: () -> Boolean) {
    // After 10 s it returns without failing, so the caller's assertions report what never
    // happened.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        if (condition() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}
