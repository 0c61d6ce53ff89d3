/*
 * Tests GridCropActivity, the grid-mode crop screen. It checks the premium lock for a picture that
 * needs more rows than the free limit, the whole job from MainActivity through PreviewGridActivity
 * and back with the cache cleared, and that a rotated picture is rescaled on the main thread.
 * setUp runs IO and computation Rx work inline and allows debounced clicks again. Each test waits
 * until blockingView stops taking clicks before it uses the screen.
 */
package com.yalantis.ucrop.ui.activities

import android.app.Activity
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.alrefen.shared.image.click.DebouncedClickListener
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.yalantis.ucrop.R
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.view.TransformImageView
import com.yalantis.ucrop.view.UCropView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pt.muffin.instapanorama.activities.MainActivity
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

@RunWith(RobolectricTestRunner::class)
class GridCropActivityTest {

    @Before
    fun setUp() {
        // Both schedulers run inline, so loading and any timed computation steps finish inside the
        // calls that start them.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        // A debounced click blocks all clicks until a reset a test may not have lived to run.
        DebouncedClickListener.setClickAllowed(true)
    }

    @After
    fun tearDown() {
        // Resets the global Rx hooks set in setUp and in the rotation test.
        RxJavaPlugins.reset()
    }

    @Test
    fun overLimitGridAsksForPremiumWhenUnpaid() {
        // A tall picture: 3 columns need 9 rows, over the free 6.
        val (input, _) = gridTestPicture(30, 90)
        val output = File(RuntimeEnvironment.getApplication().cacheDir, "grid.png")
        val intent = UCrop.of(Uri.fromFile(input), Uri.fromFile(output)).getGridIntent(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(GridCropActivity::class.java, intent).setup().get()
        idleUntil { !activity.findViewById<View>(R.id.blockingView).isClickable }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Over the limit, the lock item replaces the crop item.
        assertTrue(menu.findItem(R.id.menu_crop_lock).isVisible)
        assertFalse(menu.findItem(R.id.menu_crop).isVisible)

        // Tapping the lock opens a dialog offering ways to unlock.
        menu.performIdentifierAction(R.id.menu_crop_lock, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Watch a video: the ad stand-in never fills, so the grid stays locked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The failed ad is reported by a toast, and the lock stays in place.
        assertEquals(activity.getString(R.string.toast_ad_failed_to_load), ShadowToast.getTextOfLatestToast())
        assertTrue(menu.findItem(R.id.menu_crop_lock).isVisible)

        // Firing the hidden crop item directly still gives no crop: a new dialog shows instead.
        menu.performIdentifierAction(R.id.menu_crop, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // No activity was started and no output was written.
        assertFalse(output.exists())
    }

    @Test
    fun gridJobFromHome() {
        // Registers Picasso's content provider, so Picasso has an application context under
        // Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The picker hands home a 60 x 40 picture for the grid mode.
        val (input, _) = gridTestPicture(60, 40)
        val chosen = ChosenImage()
        chosen.setOriginalPath(input.path)
        chosen.setDisplayName(input.name)
        chosen.setRequestId(1238)
        chosen.setWidth(60)
        chosen.setHeight(40)
        home.onImagesChosen(listOf(chosen))
        ShadowLooper.idleMainLooper()
        val cropRequest = shadowOf(home).nextStartedActivityForResult
        // Home uses 68 for the grid crop screen, unlike 69 for the swipeable one.
        assertEquals(68, cropRequest.requestCode)
        // The output path comes from the crop request, so the test can check that the file is
        // created and later removed.
        val output = File(UCrop.getOutput(cropRequest.intent).path!!)

        val crop = Robolectric.buildActivity(GridCropActivity::class.java, cropRequest.intent).setup().get()
        idleUntil { !crop.findViewById<View>(R.id.blockingView).isClickable }
        // 60 x 40 gives 3 columns and 2 rows: free.
        crop.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_crop, 0)
        ShadowLooper.idleMainLooper()
        val previewRequest = shadowOf(crop).nextStartedActivityForResult
        assertEquals(PreviewGridActivity::class.java.name, previewRequest.intent.component!!.className)
        // Cropping writes the output before the preview opens.
        assertTrue(output.exists())

        val preview = Robolectric.buildActivity(PreviewGridActivity::class.java, previewRequest.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val saveAll = preview.findViewById<View>(R.id.saveAllButton)
        saveAll.performClick()
        // Saving runs until the button is disabled, and then each of the 3 x 2 = 6 cells has a
        // file that exists.
        idleUntil { !saveAll.isEnabled }
        assertEquals(6, preview.adapter.savedSlicesInImage.values.count { it!!.exists() })

        // Done: the preview, then the crop screen end OK, and home clears the cache.
        shadowOf(preview).clickMenuItem(R.id.menu_done)
        // The preview's result is forwarded with no data, and an OK ends the crop screen.
        shadowOf(crop).receiveResult(previewRequest.intent, shadowOf(preview).resultCode, null)
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(home).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        ShadowLooper.idleMainLooper()
        // Home deletes the crop output when the job ends.
        assertFalse(output.exists())
    }

    @Test
    fun aTurnedPictureIsZoomedBackOverTheCropFrameOnTheMainThread() {
        // A null handler restores the default computation scheduler, so the timed step runs on
        // another thread and has to come back to the main thread.
        RxJavaPlugins.setComputationSchedulerHandler(null) // the 50 ms wait runs on its own thread, as in the app
        val (input, _) = gridTestPicture(60, 40)
        val app = RuntimeEnvironment.getApplication()
        val intent = UCrop.of(Uri.fromFile(input), Uri.fromFile(File(app.cacheDir, "grid.png"))).getGridIntent(app)
            .putExtra("com.yalantis.ucrop.ImageToCropBoundsAnimDuration", 0)
        val activity = Robolectric.buildActivity(GridCropActivity::class.java, intent).setup().get()
        idleUntil { !activity.findViewById<View>(R.id.blockingView).isClickable }
        val image = activity.findViewById<UCropView>(R.id.uCropView).cropImageView
        val scale = image.currentScale
        // onScale may be called from any thread, so the set is built for concurrent adds.
        val scaledOn = CopyOnWriteArraySet<Thread>()
        image.setTransformImageListener(object : TransformImageView.TransformImageListener {
            override fun onLoadComplete() {}
            override fun onLoadFailure(e: Throwable) {}
            override fun onRotate(currentAngle: Float) {}
            override fun onScale(currentScale: Float) { scaledOn += Thread.currentThread() }
        })

        // Turning the picture leaves the crop frame partly uncovered, so the picture gets zoomed
        // back over it.
        activity.findViewById<View>(R.id.wrapperRotateByAngle).performClick()
        // Keeps draining the main looper until the delayed zoom has raised the scale.
        idleUntil { image.currentScale > scale }
        assertTrue(image.currentScale > scale)
        // Every onScale call ran on the test thread, which is Robolectric's main thread.
        assertEquals(setOf(Thread.currentThread()), scaledOn)
    }
}
