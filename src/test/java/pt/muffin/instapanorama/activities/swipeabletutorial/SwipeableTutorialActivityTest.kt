/*
 * Drives SwipeableTutorialActivity under Robolectric: the Next and Skip buttons across its four
 * pager pages, and how AutoResizeTextView sizes page text. Button tests click and then run the
 * main looper for a second, so page changes and finishing take effect before the asserts. The text
 * tests measure and lay out views by hand at a fixed 400 px width and compare sizes in pixels.
 */
package pt.muffin.instapanorama.activities.swipeabletutorial

import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.alrefen.shared.views.AutoResizeTextView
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
import org.robolectric.annotation.Config
import pt.muffin.instapanorama.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwipeableTutorialActivityTest {

    /**
     * Built in the initializer, so JUnit's new instance for each test method gives each test a
     * fresh activity, created before allowClicks runs.
     */
    private val activity = Robolectric.buildActivity(
        SwipeableTutorialActivity::class.java,
        SwipeableTutorialActivity.Companion.createIntent(RuntimeEnvironment.getApplication())
    ).setup().get()

    private val pager get() = activity.findViewById<ViewPager2>(R.id.viewPager)
    private val next get() = activity.findViewById<Button>(R.id.nextButton)
    private val skip get() = activity.findViewById<Button>(R.id.skipButton)

    @Before
    fun allowClicks() = DebouncedClickListener.setClickAllowed(true)

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /** A page's fitting text view, laid out 400 px wide. */
    private fun fitted(view: AutoResizeTextView, text: String, height: Int) = view.apply {
        setText(text)
        // The caller reads textSize after both measure and layout, each with an exact box 400 px
        // wide and height tall; the value is in px.
        measure(exactly(400), exactly(height))
        layout(0, 0, 400, height)
    }

    private fun click(button: Button) {
        button.performClick()
        // One second on the fake clock lets the pager's move and the activity's reaction to the
        // click finish.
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
        // Each Next from page 0 moves one page on, so after the loop the pager is on page 3, the
        // last, where Next reads finish and Skip is hidden.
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

    @Test
    @Config(qualifiers = "xhdpi")
    fun pageTextThatFitsKeepsItsSpSizeAcrossALineBreak() {
        // 20 sp is 40 px at xhdpi.
        assertEquals(40f, fitted(AutoResizeTextView(activity).apply { textSize = 20f }, "Swipe\nright", 200).textSize)
    }

    @Test
    fun lineSpacingSetInTheLayoutCountsWhenTheTextIsFitted() {
        val lines = "Swipe\nleft\nright"
        val plain = TextView(activity).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f); text = lines }
        // With no height limit, the plain view's measured height is what three lines at 40 px with
        // default spacing need.
        plain.measure(exactly(400), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val spaced = AutoResizeTextView(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.lineSpacingMultiplier, "1.5").build())
        spaced.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
        // Lines one and a half apart don't fit at 40 px in the height of plain ones.
        assertTrue(fitted(spaced, lines, plain.measuredHeight).textSize < 40f)
    }
}
