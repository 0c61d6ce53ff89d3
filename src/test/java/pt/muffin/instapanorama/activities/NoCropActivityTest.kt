/*
 * Tests the NoCrop flow from the chosen picture to the saved file. MainActivity takes a picked
 * picture and starts NoCropActivity for a result. The test moves the ratio and scale sliders,
 * picks a background row and confirms from the menu. It then hands the result back to
 * MainActivity, which saves one file in the panorama folder and shows a dialog. start remembers
 * each controller so tearDown can destroy the screens, startFor opens NoCropActivity straight from
 * an intent, and idleUntilADialogShows waits for the dialog that ends the save.
 */
package pt.muffin.instapanorama.activities

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.alrefen.shared.image.ImageFileUtils
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.model.ExifData
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.views.NoCropImageView
import com.alrefen.shared.views.SeekBarCompat
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.yalantis.ucrop.UCrop
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pt.muffin.instapanorama.R
import java.io.File

/**
 * NoCrop from the picked picture to the saved file. The pictures are 32 x 16, red left half and
 * blue right half. The test graphics don't paint colour fills or scaled bitmaps, so the output is
 * checked by its size and the picture's own pixels in it.
 */
@RunWith(RobolectricTestRunner::class)
class NoCropActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // An empty output folder lets outputFile expect exactly one file per test.
        ImageFileUtils.getPanoramaDir().deleteRecursively()
    }

    @After
    fun tearDown() {
        // Destroyed, so each screen disconnects the (static) billing helper again.
        started.forEach { it.pause().stop().destroy() }
        // One test sets JPG, so the default Auto is put back for the rest.
        SettingsStore.outputFormat = "Auto"
        RxJavaPlugins.reset()
    }

    private fun picture(name: String, format: Bitmap.CompressFormat): File {
        // it % 32 is the column: columns 0..15 are red and 16..31 blue.
        val pixels = IntArray(32 * 16) { if (it % 32 < 16) Color.RED else Color.BLUE }
        val file = File(app.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(pixels, 32, 16, Bitmap.Config.ARGB_8888).compress(format, 100, it) }
        return file
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { started += it }.setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * Opens NoCropActivity without MainActivity, for a 32 x 16 input saved as PNG at quality 100.
     * exif defaults to an empty ExifData, and a test passes null to send none.
     */
    private fun startFor(input: File, extension: String, exif: ExifData? = ExifData(), forcedRatio: Double? = null): NoCropActivity = start(
        NoCropActivity::class.java, NoCropActivity.createIntent(
            app, Uri.fromFile(input), Uri.fromFile(File(app.cacheDir, "out")), ImageSize(32, 16), extension,
            exif, Bitmap.CompressFormat.PNG, 100, forcedRatio
        )
    )

    private fun setSlider(screen: Activity, id: Int, progress: Int) {
        // Setting progress from code still calls the SeekBar's change listener, though with
        // fromUser false.
        screen.findViewById<SeekBar>(id).progress = progress
    }

    private fun tapColorRow(screen: Activity, position: Int) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, and !! then
        // fails the test.
        screen.findViewById<RecyclerView>(R.id.colorsRecyclerView)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The media scan answers on the main looper, and the dialog follows it. */
    private fun idleUntilADialogShows(): Dialog {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            // Takes the latest dialog that is showing and isn't the progress dialog shown while
            // saving.
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !is ProgressDialog }?.let { return it }
            // The sleep lets work off the looper proceed. After 100 rounds, about 2 s, it gives up
            // with an AssertionError.
            Thread.sleep(20)
        }
        throw AssertionError("No dialog")
    }

    /**
     * single throws unless the folder holds exactly one file.
     */
    private fun outputFile(): File = ImageFileUtils.getPanoramaDir().listFiles()!!.single()

    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 24 }

    @Test
    fun jpeg_fromTheChosenPictureThroughMainActivity_oneFileOfTheRatioWithThePictureScaledInside() {
        val main = start(MainActivity::class.java)
        val input = picture("in.jpg", Bitmap.CompressFormat.JPEG)
        main.onImagesChosen(listOf(ChosenImage().apply {
            originalPath = input.path
            displayName = input.name
            mimeType = "image/jpeg"
            width = 32
            height = 16
            requestId = 1236
        }))
        ShadowLooper.idleMainLooper()
        val request = shadowOf(main).nextStartedActivityForResult
        // The NoCrop screen's request code, the same one later tests pass to callOnActivityResult.
        assertEquals(72, request.requestCode)

        val screen = start(NoCropActivity::class.java, request.intent)
        setSlider(screen, R.id.squareAspectRatioSeekBar, 742) // 4:5
        setSlider(screen, R.id.squareScaleSeekBar, 80)
        tapColorRow(screen, 2) // blur, white, black, ...
        shadowOf(screen).clickMenuItem(R.id.menu_crop)
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Row 2 picked black, and the result carries it.
        assertEquals(Color.BLACK, NoCropActivity.getColor(result.resultIntent))

        // The result goes back under the original request, as the platform would deliver it.
        shadowOf(main).receiveResult(request.intent, result.resultCode, result.resultIntent)
        val dialog = idleUntilADialogShows()

        val output = outputFile()
        // With the default Auto format, the JPEG input gives a .jpg file.
        assertTrue(output.name, output.name.endsWith("(99).jpg"))
        // 32 x 16 held in 4:5 is 32 x 40; at 80 % the frame is 40 x 50 and the picture lies at (4, 17).
        val bitmap = BitmapFactory.decodeFile(output.path)
        assertEquals(40, bitmap.width)
        assertEquals(50, bitmap.height)
        // The picture spans x 4..35 and y 17..32: (6, 19) is in its red half and (33, 30) in its
        // blue half, while (6, 12) lies above it on the background.
        assertTrue(near(Color.RED, bitmap.getPixel(6, 19)))
        assertTrue(near(Color.BLUE, bitmap.getPixel(33, 30)))
        assertFalse(near(Color.RED, bitmap.getPixel(6, 12)))
        assertEquals(
            app.getString(R.string.dialog_success_photo_square_cropped_and_saved),
            dialog.findViewById<TextView>(android.R.id.message).text.toString()
        )
    }

    @Test
    fun aJpegTurnedByItsExif_fitsItsUprightSizeAtTheStartingScale() {
        val main = start(MainActivity::class.java)
        val input = File(app.cacheDir, "turned.jpg")
        input.outputStream().use { Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Orientation 6 means rotated 90° clockwise, so upright the picture is 250 x 400.
        ExifInterface(input.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // The picker reports the stored size and the EXIF orientation.
        main.onImagesChosen(listOf(ChosenImage().apply {
            originalPath = input.path; displayName = input.name; mimeType = "image/jpeg"
            width = 400; height = 250; orientation = 6; requestId = 1236
        }))
        ShadowLooper.idleMainLooper()
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = start(NoCropActivity::class.java, request.intent)
        screen.findViewById<TextView>(R.id.squareAspectRatioFitButton).performClick()
        shadowOf(screen).clickMenuItem(R.id.menu_crop)
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idleUntilADialogShows()

        // 250 x 400 upright fits 4:5 (0.625 clamped) at 100 %: 320 x 400.
        val bitmap = BitmapFactory.decodeFile(outputFile().path)
        assertEquals(320, bitmap.width)
        assertEquals(400, bitmap.height)
    }

    @Test
    fun png_onItsBlurredCopy_savedInTheFormatChosenInSettings() {
        // The setting wins over the input's own format, so the PNG input must come out as .jpg.
        SettingsStore.outputFormat = "JPG"
        val main = start(MainActivity::class.java)
        val screen = startFor(picture("in.png", Bitmap.CompressFormat.PNG), "png")
        setSlider(screen, R.id.squareAspectRatioSeekBar, 0) // 16:9
        setSlider(screen, R.id.squareScaleSeekBar, 100)
        // Row 0 is the blur background.
        tapColorRow(screen, 0)

        // The preview lies on the blurred copy: red and blue run together in it.
        val blurred = screen.findViewById<NoCropImageView>(R.id.previewImageView).backgroundBitmap!!
        val middle = blurred.getPixel(blurred.width / 2, blurred.height / 2)
        // Both channels strictly between 0 and 255 show that the colours mixed; the unblurred
        // halves each have one of them at 0.
        assertTrue(Color.red(middle) in 1..254 && Color.blue(middle) in 1..254)

        shadowOf(screen).clickMenuItem(R.id.menu_crop)
        val result = shadowOf(screen)
        assertTrue(NoCropActivity.isBlurSelected(result.resultIntent))
        // The blur radius sent back must be the one kept as the sticky setting.
        assertEquals(NoCropActivity.getBlurRadius(result.resultIntent), SettingsStore.stickyImageOptionsLastNoCropBackgroundBlurRadius)
        // The result is delivered straight to onActivityResult with the NoCrop request code, with
        // no request started before.
        shadowOf(main).callOnActivityResult(72, result.resultCode, result.resultIntent)
        idleUntilADialogShows()

        val output = outputFile()
        assertTrue(output.name, output.name.endsWith("(99).jpg"))
        // 32 x 16 held in 16:9 is 32 x 18, the picture at (0, 1).
        val bitmap = BitmapFactory.decodeFile(output.path)
        assertEquals(32, bitmap.width)
        assertEquals(18, bitmap.height)
        // The picture spans y 1..16: (2, 8) lies in its red half and (29, 8) in its blue half.
        assertTrue(near(Color.RED, bitmap.getPixel(2, 8)))
        assertTrue(near(Color.BLUE, bitmap.getPixel(29, 8)))
    }

    @Test
    fun aPictureThatCantBeDecoded_endsInMainActivitysErrorPath() {
        ShadowBitmapFactory.setAllowInvalidImageData(false) // decoding gives null, as on a device
        val bad = File(app.cacheDir, "bad.jpg").apply { writeText("not a picture") }
        val screen = startFor(bad, "jpg")
        val result = shadowOf(screen)
        // The screen finishes during its own start, before any input.
        assertTrue(screen.isFinishing)
        assertEquals(98, result.resultCode)
        // getError reads the error from the result; !! fails the test if there is none.
        val error = UCrop.getError(result.resultIntent)!!

        val main = start(MainActivity::class.java)
        shadowOf(main).callOnActivityResult(72, result.resultCode, result.resultIntent)
        // MainActivity's toast shows the error's message, or "Error" when it has none.
        assertEquals(error.message ?: "Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPictureWithoutMetadata_isSavedAllTheSame() {
        val main = start(MainActivity::class.java)
        // With null exif, the intent carries no metadata at all.
        val screen = startFor(picture("in.png", Bitmap.CompressFormat.PNG), "png", exif = null)
        shadowOf(screen).clickMenuItem(R.id.menu_crop)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(main).callOnActivityResult(72, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idleUntilADialogShows()
        assertTrue(outputFile().exists())
    }

    @Test
    fun aColourPickedWhileTheBlurIsMade_givesTheConfirmActionBack() {
        val screen = startFor(picture("in.png", Bitmap.CompressFormat.PNG), "png")
        // Installed after start, so only work scheduled from here lands on a TestScheduler that is
        // never advanced.
        RxJavaPlugins.setIoSchedulerHandler { TestScheduler() } // the blur never gets to run
        val confirm = { screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_crop).isVisible }
        tapColorRow(screen, 0)
        // While the blur is pending, the confirm action is hidden. Picking row 1, white, needs no
        // blur and brings the action back.
        assertFalse(confirm())
        tapColorRow(screen, 1)
        assertTrue(confirm())
    }

    @Test
    fun aForcedRatioStaysInThePreviewWhenTheLastRatioIsRestored() {
        // The screen is told to restore the last ratio, 0.8, which the forced ratio must override.
        SettingsStore.loadLastStickyImageOptionsNoCropAspectRatio = true
        SettingsStore.stickyImageOptionsLastNoCropAspectRatio = 0.8f
        try {
            val screen = startFor(picture("in.png", Bitmap.CompressFormat.PNG), "png", forcedRatio = 16.0 / 9.0)
            assertEquals(16.0 / 9.0, screen.findViewById<NoCropImageView>(R.id.previewImageView).targetRatio, 1e-9)
        } finally {
            // Reset in finally so later tests don't restore a ratio.
            SettingsStore.loadLastStickyImageOptionsNoCropAspectRatio = false
        }
    }

    @Test
    fun theScaleSliderBelowApi26_comesBackFromItsSavedStateAtTheSameValue() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is faked as 25 so SeekBarCompat takes its path for levels below 26, where the
        // platform SeekBar has no minimum.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            // Both bars get min 66 and max 100, so the saved state is read back under the same
            // range.
            val (saved, restored) = List(2) { SeekBarCompat(app).apply { min = 66; max = 100 } }
            saved.progress = 80
            restored.onRestoreInstanceState(saved.onSaveInstanceState())
            assertEquals(80, restored.progress)
        } finally {
            // Put back in finally so later tests see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
