package com.alrefen.shared.image

import android.graphics.Color
import android.webkit.MimeTypeMap
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.b.a.a.a_2
import com.b.a.a.b_2.c
import com.b.a.a.l
import com.b.a.a.r
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.model.fromPickedImage
import java.math.BigDecimal
import java.util.Currency

object AnalyticsTracker {

    fun logFileChosen(chosenImage: com.kbeanie.multipicker.a.b.b_2, fromHome: Boolean) {
        val name = chosenImage.a()
        val path = chosenImage.d()
        val imageSize: ImageSize = fromPickedImage(chosenImage)
        val mimeType = chosenImage.i()
        val fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(chosenImage.a())
        val totalPixels: Int = imageSize.height * imageSize.width

        // Only the last 100 characters of the name and path are kept, so the end of a long path
        // with the file name survives. Total Pixels is height times width as Int, e.g. 1080 x 1350
        // gives 1458000.
        val event = l("File chosen")
            .a("File name", truncateValue(name))
            .a("Path", truncateValue(path))
            .a("Resolution", truncateValue(imageSize.toString()))
            .a("MimeType", truncateValue(mimeType))
            .a("Extension", truncateValue(fileExtension))
            .a("Total Pixels", totalPixels)
            .a("Origin", if (fromHome) "Home" else "Intent")

        c().a(event)
    }

    fun logImageProcessed(imageSize: ImageSize?, squaresCount: Int) {
        val event = l("Image Processed")
        if (imageSize != null) {
            val aspectRatio: Double = imageSize.height.toDouble()
            // Despite its name, aspectRatio holds the height. The result is the width of one slice
            // over the height, e.g. 3000 x 1000 with 3 squares gives 3000 / 3 / 1000 = 1.0. A
            // squaresCount of 0 gives Infinity, or NaN when the width is also 0.
            val fullStitchedAspectRatio: Double = imageSize.width.toDouble() / squaresCount / aspectRatio
            event
                .a("Resolution", truncateValue(imageSize.toString()))
                .a("Instagram Squares Count", squaresCount)
                .a("Square Aspect Ratio", fullStitchedAspectRatio)
        } else {
            // The same keys are sent with placeholders, so every event carries the same fields.
            event
                .a("Resolution", "null")
                .a("Instagram Squares Count", 0)
                .a("Square Aspect Ratio", 0)
        }
        c().a(event)
        // Each processed image sends two events: this one and a generic "Image Exported" tagged
        // with its type.
        logImageExported("Swipeable")
    }

    private fun logNoCropProcessed(aspectRatio: Double, color: String) {
        val event = l("NoCrop Processed")
        event
            .a("Color", truncateValue(color))
            .a("Aspect Ratio", aspectRatio)
        c().a(event)
        logImageExported("NoCrop")
    }

    fun logGridProcessed(xCount: Int, yCount: Int) {
        val event = l("Grid Processed")
        event
            .a("xCount", xCount)
            .a("yCount", yCount)
        c().a(event)
        logImageExported("Grid")
    }

    private fun logImageExported(imageType: String) {
        val event = l("Image Exported")
        event.a("ImageType", imageType)
        c().a(event)
    }

    fun logImageProcessedError(e1: Throwable?) {
        val event = l("Image Processed Error")
        if (e1 != null) {
            // The message may itself be null even when e1 is not.
            event.a("Exception", e1.message)
            event.a("Exception class name", e1.javaClass.simpleName)
        } else {
            event.a("Exception", "null")
            event.a("Exception class name", "null")
        }
        c().a(event)
    }

    fun logRateNow() {
        c().a(createRateAppEvent("Rate now"))
    }

    fun logRateDeclined() {
        c().a(createRateAppEvent("No, thanks"))
    }

    fun logRateLater() {
        c().a(createRateAppEvent("Later"))
    }

    private fun createRateAppEvent(pressedButton: String): l {
        return l("Rate App Dialog Showed")
            .a("Pressed Button", pressedButton)
    }

    fun logTutorialOpened(origin: String) {
        c().a(
            l("User clicked to see Tutorial")
                .a("origin", origin)
        )
    }

    fun logOutputFormatChanged(chosenFormat: String) {
        val event = l("Output Format Settings Changed")
            .a("Chosen Format", truncateValue(chosenFormat))
        c().a(event)
    }

    // Keeps only the last 100 characters of long values
    private fun truncateValue(value: String?): String? {
        return if (value != null) {
            // For example, a 150-character value keeps characters 50 to 149; values of 100 or
            // fewer pass through unchanged.
            if (value.length > 100) value.substring(value.length - 100) else value
        } else null
    }

    fun logFreeUpSpace() {
        val event = l("Free Up Space used")
        c().a(event)
    }

    fun logBlurProcessed(aspectRatio: Double) {
        logNoCropProcessed(aspectRatio, "Blur")
    }

    fun logNoCropColorProcessed(aspectRatio: Double, color: Int) {
        logNoCropProcessed(
            aspectRatio,
            when (color) {
                // Only an exact ARGB match counts, so a semi-transparent black falls through to
                // "Palette".
                Color.BLACK -> "Black"
                Color.WHITE -> "White"
                else -> "Palette"
            }
        )
    }

    fun logPanoramaHashtagClicked() {
        val event = l("User clicked PanoramaCrop hashtag")
        c().a(event)
    }

    fun logInstagramOpened() {
        c().a(l("User clicked to open Instagram"))
    }

    fun logAboutClicked() {
        val event = l("User clicked About")
        c().a(event)
    }

    fun logPurchase(purchase: Purchase?, skuDetails: SkuDetails) {
        try {
            val event = r()
                .a(
                    BigDecimal.valueOf(skuDetails.priceAmountMicros / 1000000.0))
                .a(Currency.getInstance(skuDetails.priceCurrencyCode))
                .b(skuDetails.title)
                .c(skuDetails.type)
                .a(skuDetails.sku)
                .a(purchase != null)
            c().a(event)
        } catch (e: Exception) {
            f.a.a_2.a(e)
            // On any failure the exception goes to f.a.a_2 and a bare event is still sent with
            // only the purchase flag, so the purchase is counted without price details.
            c().a(r().a(purchase != null))
        }
    }

    fun logRevenueEvent(skuDetails: SkuDetails) {
        try {
            val event = a_2()
                .a(BigDecimal.valueOf(skuDetails.priceAmountMicros / 1000000.0))
                .a(Currency.getInstance(skuDetails.priceCurrencyCode))
                .b(skuDetails.title)
                .c(skuDetails.type)
                .a(skuDetails.sku)
            c().a(event)
        } catch (e: Exception) {
            f.a.a_2.a(e)
            // The fallback event carries no price, currency or SKU.
            c().a(a_2())
        }
    }

    fun logThemeChanged(black: Boolean) {
        c().a(l("User changed theme").a("Changed to", if (black) "Black" else "White"))
    }

}
