/*
 * Starts the app the way the launcher does and saves the home screen as a picture. It builds the
 * manifest's launcher activity, then polls the main looper in real time until that activity starts
 * a next one. It builds MainActivity from that intent and draws its window into a bitmap. The
 * qualifiers set a 360 x 640 dp xhdpi screen, so the picture's size doesn't depend on the machine.
 */
package pt.muffin.instapanorama

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.muffin.instapanorama.activities.MainActivity
import java.io.File

/**
 * The start (README): `mvn -B test -Pstart` runs the launcher as a user starts it, SplashActivity,
 * its 600 ms wait (in real time), then MainActivity, and writes the home screen to
 * target/home-screen.png. Not a test: the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splashClass = Class.forName(launcher.component!!.className)
        Robolectric.buildActivity(splashClass as Class<android.app.Activity>, launcher).setup()
        println("Started ${launcher.component!!.shortClassName}")

        var next: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping between idles lets the real-time wait elapse. The loop ends at the first
        // started activity or after 10 s; in the second case the assertion below fails.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(app).nextStartedActivity
        }
        assertNotNull("The splash screen started nothing", next)
        println("Then ${next!!.component!!.shortClassName}")

        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Half a second of real time, then an idle, so delayed work becomes due and runs before
        // the screen is drawn.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        val root = home.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // LEGACY is printed when the graphics-mode property isn't set.
        println("Home screen (${System.getProperty("robolectric.graphicsMode") ?: "LEGACY"} graphics): ${file.absolutePath}")
    }
}
