package com.yalantis.ucrop.ui.activities

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File

/** A PNG picture made from pixels, every pixel different, so tiles can be checked against it. */
internal fun gridTestPicture(width: Int, height: Int, name: String = "picture.png"): Pair<File, Bitmap> {
    val pixels = IntArray(width * height) { i -> Color.rgb(i % width * 255 / width, i / width * 255 / height, 77) }
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file to bitmap
}
