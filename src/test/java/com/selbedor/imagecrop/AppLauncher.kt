/*
 * Launches the app under Robolectric: it builds SplashActivity, polls for the activity the splash
 * starts, builds that one from the captured intent and idles the main looper. Each screen's decor
 * view is rendered into a PNG.
 */
package com.selbedor.imagecrop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.selbedor.imagecrop.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app in its host: the splash screen, then the activity it starts. Prints which
 * activity shows and writes a PNG of each screen under target/. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Showing: ${splash.javaClass.simpleName}")
        snapshot(splash, "splash")
        // Polls for up to five seconds, because the splash starts the next activity
        // asynchronously.
        val deadline = System.currentTimeMillis() + 5000
        var next = shadowOf(splash).nextStartedActivity
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            next = shadowOf(splash).nextStartedActivity
        }
        val activityClass = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        val main = Robolectric.buildActivity(activityClass, next).setup().get()
        // Runs the work the new activity queued, so the snapshot shows its settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        println("Showing: ${main.javaClass.simpleName} (splash finished: ${splash.isFinishing})")
        snapshot(main, "main")
    }

    private fun snapshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
