/*
 * Builds analytics events with the Crashlytics Answers SDK and sends each one at once through the
 * shared `Answers.getInstance()` instance; the object keeps no state of its own. Most methods fill
 * a `CustomEvent` with fixed attribute names, and string values that could be long go through
 * `truncateValue` first. The swipeable, grid and no-crop processing methods each log their own
 * event and then a common "Image Exported" event tagged with the mode. The purchase and revenue
 * methods convert store prices from micros and fall back to a minimal event when building the full
 * one throws.
 */
package com.alrefen.shared.image

import android.graphics.Color
import android.webkit.MimeTypeMap
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.model.fromPickedImage
import java.math.BigDecimal
import java.util.Currency

object AnalyticsTracker {

    /**
     * Gathers name, path, resolution, mime type and extension from the picked image into one
     * event, so a single pick yields one "File chosen" record.
     */
    fun logFileChosen(chosenImage: com.kbeanie.multipicker.api.entity.ChosenImage, fromHome: Boolean) {
        val name = chosenImage.displayName
        val path = chosenImage.originalPath
        val imageSize: ImageSize = fromPickedImage(chosenImage)
        val mimeType = chosenImage.mimeType
        // The extension is read from the display name text, not derived from the mime type, so the
        // two attributes can disagree.
        val fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(chosenImage.displayName)
        // Int product of the two sides, e.g. 4000 x 3000 gives 12000000.
        val totalPixels: Int = imageSize.height * imageSize.width

        val event = CustomEvent("File chosen")
            .putCustomAttribute("File name", truncateValue(name))
            .putCustomAttribute("Path", truncateValue(path))
            .putCustomAttribute("Resolution", truncateValue(imageSize.toString()))
            .putCustomAttribute("MimeType", truncateValue(mimeType))
            .putCustomAttribute("Extension", truncateValue(fileExtension))
            .putCustomAttribute("Total Pixels", totalPixels)
            .putCustomAttribute("Origin", if (fromHome) "Home" else "Intent")

        Answers.getInstance().logCustom(event)
    }

    /**
     * Both branches log the same three attribute keys, and both end with an "Image Exported" event
     * of type "Swipeable".
     */
    fun logImageProcessed(imageSize: ImageSize?, squaresCount: Int) {
        val event = CustomEvent("Image Processed")
        if (imageSize != null) {
            val height: Double = imageSize.height.toDouble()
            // The result is the width of one slice
            // over the height, e.g. 3000 x 1000 with 3 squares gives 3000 / 3 / 1000 = 1.0. A
            // squaresCount of 0 gives Infinity, or NaN when the width is also 0.
            val squareAspectRatio: Double = imageSize.width.toDouble() / squaresCount / height
            event
                .putCustomAttribute("Resolution", truncateValue(imageSize.toString()))
                .putCustomAttribute("Instagram Squares Count", squaresCount)
                .putCustomAttribute("Square Aspect Ratio", squareAspectRatio)
        } else {
            // Placeholder values keep the attribute set identical to the non-null case, using the
            // string "null" for resolution and zero for the numbers.
            event
                .putCustomAttribute("Resolution", "null")
                .putCustomAttribute("Instagram Squares Count", 0)
                .putCustomAttribute("Square Aspect Ratio", 0)
        }
        Answers.getInstance().logCustom(event)
        // Sent after the processed event, so each swipeable export produces two events in this
        // order.
        logImageExported("Swipeable")
    }

    /**
     * Private, and called only by `logBlurProcessed` and `logNoCropColorProcessed`, which pass
     * "Blur" or a color label as `color`.
     */
    private fun logNoCropProcessed(aspectRatio: Double, color: String) {
        val event = CustomEvent("NoCrop Processed")
        event
            .putCustomAttribute("Color", truncateValue(color))
            .putCustomAttribute("Aspect Ratio", aspectRatio)
        Answers.getInstance().logCustom(event)
        logImageExported("NoCrop")
    }

    fun logGridProcessed(xCount: Int, yCount: Int) {
        val event = CustomEvent("Grid Processed")
        event
            .putCustomAttribute("xCount", xCount)
            .putCustomAttribute("yCount", yCount)
        Answers.getInstance().logCustom(event)
        logImageExported("Grid")
    }

    /**
     * Shared by the three processed methods, so `imageType` is always "Swipeable", "NoCrop" or
     * "Grid".
     */
    private fun logImageExported(imageType: String) {
        val event = CustomEvent("Image Exported")
        event.putCustomAttribute("ImageType", imageType)
        Answers.getInstance().logCustom(event)
    }

    fun logImageProcessedError(throwable: Throwable?) {
        val event = CustomEvent("Image Processed Error")
        if (throwable != null) {
            // The message may itself be null even when throwable is not.
            event.putCustomAttribute("Exception", throwable.message)
            // `simpleName` drops the package, e.g. `java.io.IOException` is reported as
            // "IOException".
            event.putCustomAttribute("Exception class name", throwable.javaClass.simpleName)
        } else {
            event.putCustomAttribute("Exception", "null")
            event.putCustomAttribute("Exception class name", "null")
        }
        Answers.getInstance().logCustom(event)
    }

    fun logRateNow() {
        Answers.getInstance().logCustom(createRateAppEvent("Rate now"))
    }

    fun logRateDeclined() {
        Answers.getInstance().logCustom(createRateAppEvent("No, thanks"))
    }

    fun logRateLater() {
        Answers.getInstance().logCustom(createRateAppEvent("Later"))
    }

    /**
     * The three rate methods send events with the same name and differ only in the "Pressed
     * Button" value.
     */
    private fun createRateAppEvent(pressedButton: String): CustomEvent {
        return CustomEvent("Rate App Dialog Showed")
            .putCustomAttribute("Pressed Button", pressedButton)
    }

    fun logTutorialOpened(origin: String) {
        // `origin` is sent as given, without truncation.
        Answers.getInstance().logCustom(
            CustomEvent("User clicked to see Tutorial")
                .putCustomAttribute("origin", origin)
        )
    }

    fun logOutputFormatChanged(chosenFormat: String) {
        val event = CustomEvent("Output Format Settings Changed")
            .putCustomAttribute("Chosen Format", truncateValue(chosenFormat))
        Answers.getInstance().logCustom(event)
    }

    // Keeps only the last 100 characters of long values
    private fun truncateValue(value: String?): String? {
        return if (value != null) {
            // Keeps the tail, e.g. a 150-character path becomes `substring(50)`, characters 50 to
            // 149; null stays null.
            if (value.length > 100) value.substring(value.length - 100) else value
        } else null
    }

    fun logFreeUpSpace() {
        val event = CustomEvent("Free Up Space used")
        Answers.getInstance().logCustom(event)
    }

    fun logBlurProcessed(aspectRatio: Double) {
        logNoCropProcessed(aspectRatio, "Blur")
    }

    fun logNoCropColorProcessed(aspectRatio: Double, color: Int) {
        logNoCropProcessed(
            aspectRatio,
            when (color) {
                Color.BLACK -> "Black"
                Color.WHITE -> "White"
                else -> "Palette"
            }
        )
    }

    fun logPanoramaHashtagClicked() {
        val event = CustomEvent("User clicked PanoramaCrop hashtag")
        Answers.getInstance().logCustom(event)
    }

    fun logInstagramOpened() {
        Answers.getInstance().logCustom(CustomEvent("User clicked to open Instagram"))
    }

    fun logAboutClicked() {
        val event = CustomEvent("User clicked About")
        Answers.getInstance().logCustom(event)
    }

    /**
     * Success is judged only by whether `purchase` is non-null; `skuDetails` supplies every other
     * field.
     */
    fun logPurchase(purchase: Purchase?, skuDetails: SkuDetails) {
        try {
            val event = PurchaseEvent()
                .putItemPrice(
                    BigDecimal.valueOf(skuDetails.priceAmountMicros / 1000000.0))
                .putCurrency(Currency.getInstance(skuDetails.priceCurrencyCode))
                .putItemName(skuDetails.title)
                .putItemType(skuDetails.type)
                .putItemId(skuDetails.sku)
                .putSuccess(purchase != null)
            Answers.getInstance().logPurchase(event)
        } catch (e: Exception) {
            timber.log.Timber.e(e)
            // On any failure the exception is logged and a bare event is still sent with
            // only the purchase flag, so the purchase is counted without price details.
            Answers.getInstance().logPurchase(PurchaseEvent().putSuccess(purchase != null))
        }
    }

    /**
     * Uses the same micros-to-price conversion and field mapping as `logPurchase`, but sends an
     * add-to-cart event and has no success flag.
     */
    fun logRevenueEvent(skuDetails: SkuDetails) {
        try {
            val event = AddToCartEvent()
                .putItemPrice(BigDecimal.valueOf(skuDetails.priceAmountMicros / 1000000.0))
                .putCurrency(Currency.getInstance(skuDetails.priceCurrencyCode))
                .putItemName(skuDetails.title)
                .putItemType(skuDetails.type)
                .putItemId(skuDetails.sku)
            Answers.getInstance().logAddToCart(event)
        } catch (e: Exception) {
            timber.log.Timber.e(e)
            // An empty event is still sent, so the add-to-cart count is recorded even without item
            // details.
            Answers.getInstance().logAddToCart(AddToCartEvent())
        }
    }

    fun logThemeChanged(black: Boolean) {
        Answers.getInstance().logCustom(CustomEvent("User changed theme").putCustomAttribute("Changed to", if (black) "Black" else "White"))
    }

}
