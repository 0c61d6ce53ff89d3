/*
 * Tests the splash delay, the home screen's toolbar and menu, and the storage permission in front
 * of the picture picker. It also covers the mode chooser for a picture sent in, the free-up-space
 * banner, the rate prompt and a slow folder scan. start builds MainActivity from an intent,
 * records its controller and idles. tearDown destroys every recorded activity still alive and
 * resets the SettingsStore values and RxJava hooks the tests change, since both outlive a single
 * test. idle advances the main looper by 300 ms.
 */
package pt.muffin.instapanorama.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.click.DebouncedClickListener
import com.alrefen.shared.toolbar.findTitleView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.reactivex.internal.operators.single.SingleFromCallable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import pt.muffin.instapanorama.R
import pt.muffin.instapanorama.activities.swipeabletutorial.SwipeableTutorialActivity
import pt.muffin.instapanorama.utils.RateAppHelper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Holds every controller that start creates, so tearDown can destroy them and a test can reach
     * the latest screen.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        DebouncedClickListener.setClickAllowed(true)
        SettingsStore.rateAppDialogShown = false
    }

    @After
    fun tearDown() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        SettingsStore.rateAppDialogShown = false
        SettingsStore.processedImagesCount = 0
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The title TextView inside AppCompat's alert layout; !! fails the test if the dialog has
     * none.
     */
    private fun dialogTitle() = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun theSplashScreenOpensTheHomeScreenAfter600ms() {
        val clock = TestScheduler()
        // The splash wait runs on the computation scheduler. Here that is a TestScheduler whose
        // clock moves only when advanced, so the 600 ms boundary can be hit exactly.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // 599 ms is one short of the wait, so nothing may have started yet; the next 1 ms crosses
        // it.
        clock.advanceTimeBy(599, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun theToolbarTitleIsTheAppNameAndOpensInstagram() {
        val activity = start()
        val title = activity.findViewById<Toolbar>(R.id.toolbar).findTitleView(activity)
        assertEquals(activity.getString(R.string.app_name), title.text.toString())

        title.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Only the host is checked, not the full URI.
        assertEquals("instagram.com", started.data!!.host)
    }

    @Test
    fun theMenuItemsOpenInstagramTheTutorialTheStoreThePurchaseAndSettings() {
        val instagram = ComponentName("com.instagram.android", "com.instagram.android.Main")
        // Makes the package manager resolve a launcher activity for that external package, which
        // the menu item is then expected to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(instagram)
        shadowOf(app.packageManager).addIntentFilterForActivity(instagram,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = start()
        val shadow = shadowOf(activity)

        assertTrue(shadow.clickMenuItem(R.id.action_instagram))
        assertEquals("com.instagram.android", shadow.nextStartedActivity.component!!.packageName)

        assertTrue(shadow.clickMenuItem(R.id.action_tutorial))
        assertEquals(SwipeableTutorialActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        assertTrue(shadow.clickMenuItem(R.id.action_rate))
        assertEquals(Uri.parse("market://details?id=pt.muffin.instapanorama"), shadow.nextStartedActivity.data)
        // Opening the store from the menu also sets rateAppDialogShown, the same flag the rate
        // prompt sets when answered.
        assertTrue(SettingsStore.rateAppDialogShown)

        // Remove ads shows once billing is ready; the stand-in's purchase flow ends unpaid.
        assertTrue(shadow.optionsMenu.findItem(R.id.action_remove_ads).isVisible)
        assertTrue(shadow.clickMenuItem(R.id.action_remove_ads))
        idle()
        assertFalse(BillingHelper.instance.isPremium2())
        assertTrue(shadow.optionsMenu.findItem(R.id.action_remove_ads).isVisible)

        assertTrue(shadow.clickMenuItem(R.id.action_settings))
        val settings = shadow.nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        // Settings is expected to start for a result with this request code, and receiveResult
        // then answers that request.
        assertEquals(347, settings.requestCode)
        // A theme changed in settings rebuilds the home screen.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, Intent().putExtra("DarkModeChanged", true))
        idle()
        // After the rebuild, the controller is expected to hand back a new MainActivity instance.
        assertNotSame(activity, controllers.last().get())
    }

    @Test
    fun eachModeButtonLaunchesThePickerOnceStorageIsGranted() {
        shadowOf(app).grantPermissions(*storage)
        val activity = start()
        for (button in listOf(R.id.swipeableButton, R.id.noCropButton, R.id.gridButton)) {
            click(activity, button)
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            assertEquals("image/*", picker.intent.type)
            // All three mode buttons share one picker request code.
            assertEquals(3111, picker.requestCode)
        }
    }

    @Test
    fun eachModeButtonShowsTheStorageDialogWhenRefused() {
        val activity = start()
        for (button in listOf(R.id.swipeableButton, R.id.noCropButton, R.id.gridButton)) {
            click(activity, button)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(storage.toList(), request.requestedPermissions.toList())
            // Activity keeps this field set while a permission request is pending and answers any
            // new request with empty results. The denial below is delivered by hand, so nothing
            // else clears the field, and the next button in the loop could not ask.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            // The denial goes straight to the activity's callback, since no system dialog answers
            // under Robolectric.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
            idle()

            assertEquals(activity.getString(R.string.dialog_permission_storage_title),
                dialogTitle())
            latestDialog().dismiss()
            // generateSequence drains every recorded start-for-result until it reaches null,
            // proving no picker was launched after the refusal.
            assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .none { it.intent.action == Intent.ACTION_GET_CONTENT })
        }
    }

    @Test
    fun anImageSharedInAsksForTheMode() {
        shadowOf(app).grantPermissions(*storage)
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: its size is 0 x 0
        val activity = start(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(app.cacheDir, "shared.jpg").apply { writeText("not a picture") })))

        val modes = latestDialog().listView.adapter
        assertEquals(listOf("Swipeable", "NoCrop", "Grid"), (0 until modes.count).map { modes.getItem(it).toString() })
        // Not a picture: Swipeable still opens the crop screen, which reports the failure.
        shadowOf(latestDialog().listView).performItemClick(0)
        // Polls up to 100 times, 20 ms apart, for the crop request. The sleep lets work not driven
        // by the looper finish, and firstNotNullOf throws if no request appears.
        val crop = (1..100).firstNotNullOf { Thread.sleep(20); idle(); shadowOf(activity).nextStartedActivityForResult }
        assertEquals(69, crop.requestCode)
        // The crop screen is built from the very intent the home screen sent, so it meets the same
        // unreadable file.
        val screen = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        idle()
        assertEquals(UCrop.RESULT_ERROR, shadowOf(screen).resultCode)
    }

    @Test
    fun theFreeUpSpaceBannerShowsOver5MiBAndOpensItsScreen() {
        shadowOf(app).grantPermissions(*storage)
        // Before any large file exists, the banner is hidden.
        assertEquals(View.GONE, start().findViewById<View>(R.id.freeUpSpaceContainer).visibility)

        // 6 MiB in the cache puts the total over the 5 MiB in the test's name. A fresh start
        // measures again, and the label begins with the 6 of the rounded size.
        File(app.cacheDir, "big.jpg").writeBytes(ByteArray(6 * 1024 * 1024))
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.freeUpSpaceContainer).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.freeUpXSpaceTextView).text.startsWith("Free up 6"))

        click(activity, R.id.freeUpSpaceContainer)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FreeUpSpaceActivity::class.java.name, started.intent.component!!.className)
        assertEquals(342, started.requestCode)
    }

    @Test
    fun theRatePromptComesAfter6ProcessedImages() {
        val activity = start()
        // The per-mode counts are zeroed so that values left by other tests don't affect the
        // check; only processedImagesCount moves, from 5 to 6.
        SettingsStore.processedNoCropCount = 0
        SettingsStore.processedGridCount = 0
        SettingsStore.processedImagesCount = 5
        RateAppHelper.INSTANCE.showIfDue(activity)
        assertNull(ShadowDialog.getLatestDialog())

        SettingsStore.processedImagesCount = 6
        RateAppHelper.INSTANCE.showIfDue(activity)
        assertEquals(activity.getString(R.string.rta_dialog_title), dialogTitle())
        // Declining still records that the prompt was shown.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(SettingsStore.rateAppDialogShown)
    }

    @Test
    fun aFolderScanOverTwoSecondsOnResume_endsQuietly() {
        shadowOf(app).grantPermissions(*storage)
        val errors = mutableListOf<Throwable>()
        // Errors that reach RxJava's global handler are collected instead of thrown, so the test
        // can assert there are none.
        RxJavaPlugins.setErrorHandler { errors += it }
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Each read on a worker, the folder scan among them, takes 3 s.
        RxJavaPlugins.setOnSingleAssembly { if (it is SingleFromCallable) it.delay(3, TimeUnit.SECONDS, clock) else it }
        start()
        // 2 s is past the two seconds in the test's name but short of the 3 s delay, so the scan
        // is still unanswered. Whatever the screen does about that must send nothing to the error
        // handler.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        idle()
        assertEquals(emptyList<Throwable>(), errors)
    }
}
