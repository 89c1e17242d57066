/*
 * Drives the result screen under Robolectric and checks four behaviours: saving, sharing, opening
 * with a missing file, and leaving. Each test opens the screen on a picture first written through
 * Utils.saveImage. setUp makes AsyncTasks run inline and clears FileProvider's cached roots, so
 * work started by a menu click finishes once idle() drains the main looper. Outcomes are read from
 * the ImageCrop pictures folder and from the activity's and application's shadows.
 */
package com.selbedor.imagecrop

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.selbedor.imagecrop.ui.activity.FinalImageActivity
import com.selbedor.imagecrop.utils.Utils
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolved on every read, and the folder need not exist yet, which the save test checks before
     * permission is granted.
     */
    private val folder get() = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ImageCrop")

    @Before
    fun setUp() {
        runTasksInline()
        forgetFileProviderRoots()
    }

    /** Opens the result screen as the crop screen does: with the path Utils.saveImage gives. */
    private fun start(): FinalImageActivity {
        // The 200 x 100 test picture is decoded and saved the way the crop screen does, and its
        // returned path goes in the "BITMAP" extra.
        val path = Utils.saveImage(app, BitmapFactory.decodeFile(writePicture(app).path))
        val intent = FinalImageActivity.getStartIntent(app).putExtra("BITMAP", path)
        return Robolectric.buildActivity(FinalImageActivity::class.java, intent).setup().get()
    }

    private fun shownBitmap(activity: FinalImageActivity) =
        (activity.findViewById<ImageView>(R.id.resultImageView).drawable as BitmapDrawable).bitmap

    /**
     * Collects the text of every TextView under the view, recursing through groups, so a shown
     * message can be found anywhere in the window.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun saveAsksForStorageThenWritesTheFile() {
        val activity = start()
        // Width 200 shows the whole picture reached the ImageView.
        assertEquals(200, shownBitmap(activity).width)
        shadowOf(activity).clickMenuItem(R.id.image_save)
        idle()
        // Nothing may be written before the storage permission is answered: the folder is either
        // absent or empty.
        assertFalse(folder.exists() && folder.list()!!.isNotEmpty())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3, request.requestCode)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Replays the screen's request code 3 with two grant results of 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, intArrayOf(0, 0))
        idle()
        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("Img-\\d+\\.jpg")))
        // Height 100 confirms the saved file keeps the picture's size.
        assertEquals(100, BitmapFactory.decodeFile(saved.path).height)
        val scan = shadowOf(app).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(Uri.fromFile(saved), scan.data)
        assertTrue("Image Saved Successfully." in texts(activity.window.decorView))
    }

    @Test
    fun shareSavesThenOffersTheFile() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.image_share)
        idle()
        // Share starts a chooser whose EXTRA_INTENT is the actual ACTION_SEND of an image.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        val bytes = app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }
        // The content URI must serve exactly the bytes of the single file that sharing wrote.
        assertTrue(bytes.contentEquals(folder.listFiles()!!.single().readBytes()))
    }

    @Test
    fun opensEmptyWhenThePictureIsMissing() {
        val intent = FinalImageActivity.getStartIntent(app).putExtra("BITMAP", File(folder, "none.jpg").path)
        val activity = Robolectric.buildActivity(FinalImageActivity::class.java, intent).setup().get()
        // A missing file leaves the ImageView without a drawable instead of failing setup.
        assertNull(activity.findViewById<ImageView>(R.id.resultImageView).drawable)
    }

    @Test
    fun closeAndBackReleaseTheBitmapAndLeave() {
        val closed = start()
        shadowOf(closed).clickMenuItem(android.R.id.home)
        assertTrue(closed.isFinishing)
        assertTrue(shownBitmap(closed).isRecycled)
        val back = start()
        back.onBackPressed()
        assertTrue(shownBitmap(back).isRecycled)
        // Back is accepted whether it finishes the activity or moves the task to the back.
        assertTrue(back.isFinishing || shadowOf(back).isTaskMovedToBack)
    }
}
