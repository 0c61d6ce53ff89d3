/*
 * Tests PreviewGridActivity on a gradient picture whose every pixel is known. launch saves the
 * picture as the crop file and opens the screen with a column and row count. cell binds a grid
 * position by hand, the way the RecyclerView would. The tests check the saved tiles pixel for
 * pixel, where placeholder cells fall, and the dialog that stops an out-of-order share. RxJava's
 * io and computation work runs at once on the calling thread, so each load or save completes
 * within the click or looper idle that starts it, and tearDown puts the schedulers back.
 */
package com.yalantis.ucrop.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.alrefen.shared.image.click.DebouncedClickListener
import com.yalantis.ucrop.R
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PreviewGridActivityTest {

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        // A debounced click blocks all clicks until a reset a test may not have lived to run.
        DebouncedClickListener.setClickAllowed(true)
        // Robolectric creates a manifest provider only when its authority is asked for.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    private fun launch(picture: Bitmap, columns: Int, rows: Int): PreviewGridActivity {
        // The screen is launched on this copy, not on the file gridTestPicture wrote; both hold
        // the same pixels.
        val file = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "crop.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = PreviewGridActivity.getLaunchIntent(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file), columns, rows, Bitmap.CompressFormat.PNG)
        val activity = Robolectric.buildActivity(PreviewGridActivity::class.java, intent).setup().get()
        // setup() has already run create, start and resume, and idling then runs the work those
        // steps posted.
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** The cell the grid shows at a position, bound as the RecyclerView binds it. */
    private fun cell(activity: PreviewGridActivity, position: Int): View {
        // A bare FrameLayout serves only as the parent for inflation, and view type 0 is used for
        // every position.
        val holder = activity.adapter.onCreateViewHolder(FrameLayout(activity), 0)
        activity.adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    @Test
    fun saveAllWritesTheTilesThatMakeTheCrop() {
        val (_, picture) = gridTestPicture(60, 40)
        val activity = launch(picture, 3, 2)
        // With no ad the bottom bar sits at the bottom of the screen.
        val bar = activity.findViewById<View>(R.id.bottomButtonsContainer)
        assertEquals((bar.parent as View).height, bar.bottom)

        val saveAll = activity.findViewById<View>(R.id.saveAllButton)
        saveAll.performClick()
        // Once all are saved, the button is disabled.
        idleUntil { !saveAll.isEnabled }

        val tiles = activity.adapter.savedSlicesInImage
        assertEquals(6, tiles.size)
        // Six distinct files means no two tiles share one.
        assertEquals(6, tiles.values.toSet().size)
        for ((coordinate, file) in tiles) {
            val tile = BitmapFactory.decodeFile(file!!.path)
            // Splitting 60 x 40 into 3 columns and 2 rows gives 20 x 20 tiles. Tile (2, 1) must
            // match source pixels x 40..59 and y 20..39 exactly, because PNG keeps every pixel.
            assertEquals(20, tile.width)
            assertEquals(20, tile.height)
            for (y in 0 until 20) for (x in 0 until 20) {
                assertEquals(picture.getPixel(coordinate.x * 20 + x, coordinate.y * 20 + y), tile.getPixel(x, y))
            }
        }
    }

    @Test
    fun twoColumnsLeaveThePlaceholderCells() {
        val (_, picture) = gridTestPicture(40, 40)
        val activity = launch(picture, 2, 2)

        // Two rows of two tiles fill six cells: each row is padded to three, so positions 2 and 5
        // must be the placeholders.
        assertEquals(6, activity.adapter.itemCount)
        for (position in 0 until 6) {
            val placeholder = position % 3 == 2
            assertEquals(placeholder, cell(activity, position).findViewById<View>(R.id.shareAnotherPhotoTextView).visibility == View.VISIBLE)
        }
    }

    @Test
    fun sharingATileOutOfOrderShowsTheDialog() {
        val (_, picture) = gridTestPicture(60, 40)
        val activity = launch(picture, 3, 2)

        // Position 0 is the top-left tile, posted last: number 6.
        cell(activity, 0).performClick()
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Nothing is recorded as shared and no share intent is started, because the dialog stands
        // in the way.
        assertTrue(activity.sharedImagesInGrid.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
