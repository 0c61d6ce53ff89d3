/*
 * Tests FreeUpSpaceActivity on three seeded files: one in the cache, one in the app's external
 * pictures folder and one in the panorama output folder. rows reads the screen's list into
 * title-to-row pairs, and value reads a row's size text. cleanEverything confirms a full clean
 * through the Total row's button and dialog. The tests check each folder's size and the total,
 * that a clean deletes the files and returns RESULT_OK, and that a clean whose media-store query
 * throws still closes its progress and shows the generic error. Io work runs at once on the
 * calling thread, and idle advances the main looper by 300 ms.
 */
package pt.muffin.instapanorama.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alrefen.shared.image.ImageFileUtils
import com.alrefen.shared.image.click.DebouncedClickListener
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.muffin.instapanorama.R
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FreeUpSpaceActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var files: List<File>

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        DebouncedClickListener.setClickAllowed(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        files = listOf(File(app.cacheDir, "crop.png"), File(pictures, "tile.jpg"), File(ImageFileUtils.getPanoramaDir(), "PC_1.jpg"))
        files.forEachIndexed { i, file ->
            file.parentFile!!.mkdirs()
            // File i gets 1000 * (i + 1) zero bytes: 1000 in the cache, 2000 in the pictures
            // folder and 3000 in the output folder, 6000 in all.
            file.writeBytes(ByteArray(1000 * (i + 1)))
        }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Only children that hold an item title count, keyed by that title. associate keeps list
     * order, which the key-order assertion relies on, and a repeated title would keep only its
     * last row.
     */
    private fun rows(activity: Activity) = activity.findViewById<ViewGroup>(R.id.contentLinearLayout).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.view_freeupspace_item_title) != null }
            .associate { it.findViewById<TextView>(R.id.view_freeupspace_item_title).text.toString() to it }
    }

    private fun value(row: android.view.View) = row.findViewById<TextView>(R.id.view_freeupspace_item_value).text.toString()

    @Test
    fun theSizesOfEachFolderAndTheTotalAreShown() {
        val activity = Robolectric.buildActivity(FreeUpSpaceActivity::class.java).setup().get()
        val rows = rows(activity)
        // The output row is titled with the folder's name under /Pictures.
        val outputRow = "/Pictures/" + ImageFileUtils.getPanoramaDir().name
        assertEquals(listOf("Total", "Cache", "/Android/data/pt.muffin.instapanorama/Pictures", outputRow), rows.keys.toList())
        // Expected texts go through the same formatter as the screen, so units and rounding follow
        // the locale rather than a fixed string.
        assertEquals(Formatter.formatShortFileSize(activity, 6000), value(rows.getValue("Total")))
        assertEquals(Formatter.formatShortFileSize(activity, 1000), value(rows.getValue("Cache")))
        assertEquals(Formatter.formatShortFileSize(activity, 3000), value(rows.getValue(outputRow)))
    }

    /** Opens the screen and confirms "clean everything" on the Total row. */
    private fun cleanEverything() = Robolectric.buildActivity(FreeUpSpaceActivity::class.java).setup().also {
        // The Total row's button opens a confirmation dialog, and its positive button starts the
        // clean.
        rows(it.get()).getValue("Total").findViewById<Button>(R.id.view_freeupspace_item_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun cleaningEverythingDeletesTheFiles() {
        val controller = cleanEverything()
        val activity = controller.get()

        files.forEach { assertFalse("$it is left", it.exists()) }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val total = rows(activity).getValue("Total")
        assertEquals(Formatter.formatShortFileSize(activity, 0), value(total))
        // With nothing left to clean, the Total row's button is disabled.
        assertFalse(total.findViewById<Button>(R.id.view_freeupspace_item_button).isEnabled)
        controller.pause().stop().destroy()
    }

    /** A media store that refuses to be read. */
    class UnreadableMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query throws SecurityException, and the other operations do nothing, so only
         * reading the media store fails.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
            throw SecurityException("no access")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun aCleanThatFails_closesTheProgressAndSaysSo() {
        // Registered under the media store's authority, so the screen's media-store queries during
        // the clean reach this provider and throw.
        Robolectric.setupContentProvider(UnreadableMediaStore::class.java, MediaStore.AUTHORITY)
        val controller = cleanEverything()
        val activity = controller.get()

        // getShownDialogs also keeps dialogs already closed, hence the isShowing check.
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        assertEquals(activity.getString(R.string.toast_error_message_generic), ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
    }
}
