package pt.muffin.instapanorama.activities.swipeabletutorial

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.alrefen.shared.image.click.DebouncedClickListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.muffin.instapanorama.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwipeableTutorialActivityTest {

    private val activity = Robolectric.buildActivity(
        SwipeableTutorialActivity::class.java,
        SwipeableTutorialActivity.Companion.createIntent(RuntimeEnvironment.getApplication())
    ).setup().get()

    private val pager get() = activity.findViewById<ViewPager2>(R.id.viewPager)
    private val next get() = activity.findViewById<Button>(R.id.nextButton)
    private val skip get() = activity.findViewById<Button>(R.id.skipButton)

    @Before
    fun allowClicks() = DebouncedClickListener.setClickAllowed(true)

    private fun click(button: Button) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun skipFinishesOnTheFirstPage() {
        assertEquals(4, pager.adapter!!.itemCount)
        click(skip)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nextWalksTheFourPagesAndFinishesOnTheLast() {
        for (page in 1..3) {
            click(next)
            assertEquals(page, pager.currentItem)
            assertFalse(activity.isFinishing)
        }
        assertEquals(activity.getString(R.string.swipeabletutorial_button_finish), next.text.toString())
        assertEquals(View.INVISIBLE, skip.visibility)

        click(next)
        assertTrue(activity.isFinishing)
    }
}
