/*
 * Drives SettingsActivity under Robolectric through view ids and checks the results in
 * SettingsStore, started intents, toasts, logs and the billing stub. After each action the paused
 * main looper is run, so posted work such as billing answers happens before the asserts.
 * SettingsStore, RxJavaPlugins and the BillingHelper singleton outlive a single test. setUp and
 * tearDown therefore set them to known values, and tests that change more restore it themselves.
 * The billing stub answers unpaid, so premium is reached only through reportPurchaseForTest.
 */
package pt.muffin.instapanorama.activities

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.click.DebouncedClickListener
import com.alrefen.shared.views.SwitchPlus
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pt.muffin.instapanorama.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var controller: ActivityController<SettingsActivity>
    /**
     * A getter rather than a stored value, so once a test replaces controller, click and text look
     * up views in the new activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Trampoline runs work scheduled on the io scheduler at once on the calling thread, so its
        // results are in place before the asserts; tearDown resets it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Set before every test because it lives outside the test instance and may have been
        // changed by another test's clicks.
        DebouncedClickListener.setClickAllowed(true)
        // The store outlives the activity, and a value left from an earlier test would change the
        // first value shown, which the format test expects to be Auto.
        SettingsStore.outputFormat = "Auto"
        controller = start()
        idle()
    }

    // As MainActivity starts it: an intent that the screen keeps across a recreate.
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)).setup()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        SettingsStore.outputFormat = "Auto"
        RxJavaPlugins.reset()
    }

    /**
     * This advances the main looper's fake clock by 300 ms and runs every task due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun outputFormatIsSavedAndReadBack() {
        assertEquals("Auto", text(R.id.outputFormatValueTextView))
        click(R.id.outputFormatSelectorImageView)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Three choices are listed, and the item at index 2 is the one saved as PNG.
        assertEquals(3, dialog.listView.adapter.count)
        shadowOf(dialog.listView).performItemClick(2)
        idle()

        assertEquals("PNG", SettingsStore.outputFormat)
        assertEquals("PNG", text(R.id.outputFormatValueTextView))
        // A fresh activity is built without saved state, so the value shown can only come back
        // from SettingsStore.
        controller.pause().stop().destroy()
        controller = start()
        idle()
        assertEquals("PNG", text(R.id.outputFormatValueTextView))
    }

    @Test
    fun premiumOptionsAreLockedWhenUnpaid() {
        assertEquals(activity.getString(R.string.premium_status_message_non_premium_user), text(R.id.premiumStatusValueTextView))
        for ((switchId, lockId) in listOf(
            R.id.darkThemeSwitch to R.id.darkThemeSwitchLock,
            R.id.swipeableNumberOfSlicesStickyOptionsSwitch to R.id.swipeableNumberOfSlicesStickyOptionsSwitchLock,
            R.id.swipeableAspectRatioStickyOptionsSwitch to R.id.swipeableAspectRatioStickyOptionsSwitchLock,
            R.id.noCropAspectRatioStickyOptionsSwitch to R.id.noCropAspectRatioStickyOptionsSwitchLock,
            R.id.noCropColorStickyOptionsSwitch to R.id.noCropColorStickyOptionsSwitchLock,
            R.id.noCropScaleStickyOptionsSwitch to R.id.noCropScaleStickyOptionsSwitchLock
        )) {
            assertFalse(activity.findViewById<SwitchPlus>(switchId).isEnabled)
            assertEquals(View.VISIBLE, activity.findViewById<View>(lockId).visibility)
        }
        // A change that gets through anyway is dropped by the premium filter.
        activity.findViewById<SwitchPlus>(R.id.noCropScaleStickyOptionsSwitch).isChecked = true
        idle()
        // Setting isChecked bypasses the disabled switch, so only the filter keeps the stored
        // value false.
        assertFalse(SettingsStore.loadLastStickyImageOptionsNoCropScale)
    }

    @Test
    fun freeUpSpaceShowsTheSizeAndOpensItsScreen() {
        assertTrue(text(R.id.freeUpSpaceValueTextView).isNotEmpty())
        click(R.id.freeUpSpaceSelectorImageView)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FreeUpSpaceActivity::class.java.name, started.intent.component!!.className)
        assertEquals(49, started.requestCode)
    }

    @Test
    fun privacyPolicyOpensTheDevelopersSite() {
        click(R.id.privacyPolicySelectorImageView)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https", started.data!!.scheme)
    }

    @Test
    fun aboutIsLoggedAndShowsTheEmojiToastWhereTheFontHasIt() {
        val errors = mutableListOf<Throwable>()
        // Without a handler, RxJava sends undeliverable errors to the thread's uncaught-exception
        // handler; collecting them lets the test require that none occurred.
        RxJavaPlugins.setErrorHandler { errors += it }
        click(R.id.aboutSelectorImageView)
        click(R.id.aboutSelectorImageView)
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.contains("User clicked About") })
        assertEquals(emptyList<Throwable>(), errors)
        // The expected count depends on the test font: two toasts, one per click, when Paint can
        // draw the character, and none when it cannot.
        assertEquals(if (Paint().hasGlyph("\uD83E\uDDC1")) 2 else 0, ShadowToast.shownToastCount())
    }

    @Test
    fun buyPremiumRunsTheBillingFlowAndStaysUnpaid() {
        val buy = activity.findViewById<Button>(R.id.buyPremiumButton)
        assertEquals(View.VISIBLE, buy.visibility)
        click(R.id.buyPremiumButton)
        // The stub ends a launched flow with USER_CANCELED, so a toast here would mean the flow
        // did not launch.
        assertNull("the billing flow was not launched", ShadowToast.getLatestToast())
        assertFalse(BillingHelper.instance.isPremium2())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.darkThemeSwitchLock).visibility)
    }

    @Test
    fun aDarkThemeChangeIsHandedBackToTheHomeScreen() {
        // The purchase goes to the billing client built last, joins its history and is delivered
        // with OK once the main looper runs.
        BillingClient.reportPurchaseForTest(Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\"}", "s"))
        idle()
        try {
            val darkTheme = activity.findViewById<SwitchPlus>(R.id.darkThemeSwitch)
            assertTrue(darkTheme.isEnabled)
            darkTheme.performClick()
            idle()

            assertTrue(SettingsStore.darkMode)
            val result = shadowOf(controller.get()).resultIntent
            assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
            assertTrue(result.getBooleanExtra("DarkModeChanged", false))
        } finally {
            // Both are global: dark mode is turned off, and the shared BillingHelper gets an
            // update with code 0 and no purchases, so later tests don't start with the purchase
            // reported here.
            SettingsStore.darkMode = false
            BillingHelper.instance.onPurchasesUpdated(0, emptyList())
        }
    }
}
