/*
 * Drives MainActivity under Robolectric through its drawer menu, gallery and camera buttons,
 * rotate buttons, touch drags and crop action, then checks the pixels the crop view cuts. A crop
 * width of 240 means the default picture and 200 means one from writePicture, so the width shows
 * which picture the view holds. The start, nav, pick and crop helpers each idle the main looper
 * before returning.
 */
package com.selbedor.imagecrop

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationView
import com.selbedor.imagecrop.ui.activity.FinalImageActivity
import com.selbedor.imagecrop.ui.activity.MainActivity
import com.selbedor.imagecrop.ui.activity.SplashActivity
import com.selbedor.imagecrop.ui.customview.ImageCropView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        runTasksInline()
        forgetFileProviderRoots()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Triggers the item as if it were tapped and returns its title after idling, so the test sees
     * the label the activity rewrote.
     */
    private fun nav(activity: MainActivity, id: Int): CharSequence {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(id, 0)
        idle()
        return menu.findItem(id).title!!
    }

    private fun pick(activity: MainActivity, uri: Uri) {
        activity.findViewById<View>(R.id.gallery).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // 200 is ImageCropHelper.PICK_IMAGE_REQUEST_CODE, which onActivityResult expects.
        assertEquals(200, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Crops through the view with a listener of the test's own, to see the exact pixels. */
    private fun crop(activity: MainActivity): Bitmap {
        var result: Bitmap? = null
        // Replaces any listener the activity set, so this crop returns the bitmap here instead of
        // going on to the result screen.
        cropView(activity).setOnGetCroppedImageCompleteListener(object : ImageCropView.OnGetCroppedImageCompleteListener {
            override fun onGetCroppedImageComplete(bitmap: Bitmap?, error: Exception?) {
                result = bitmap
            }
        })
        shadowOf(activity).clickMenuItem(R.id.main_action_crop)
        idle()
        // Fails if the crop listener was never called.
        return result!!
    }

    @Test
    fun splashStartsMainScreenAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // Polls for up to 100 x 50 ms, since the splash starts MainActivity later.
        for (i in 0 until 100) {
            next = shadowOf(splash).nextStartedActivity
            if (next != null) break
            Thread.sleep(50)
        }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenShowsDefaultPictureWithOptionsInDrawer() {
        val activity = start()
        val view = cropView(activity)
        assertEquals(ImageCropView.CropShape.RECTANGLE, view.cropShape)
        val picture = crop(activity)
        assertEquals(240, picture.width)
        assertEquals(160, picture.height)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("Show overlay: true", menu.findItem(R.id.nav_show_overlay).title)
        assertEquals("Guidelines: ON_TOUCH", menu.findItem(R.id.nav_guidelines).title)
        assertEquals("Aspect ratio: FREE", menu.findItem(R.id.nav_aspect_ratio).title)
        assertFalse(activity.findViewById<View>(R.id.camera).isEnabled)
    }

    @Test
    fun presetsSwapTheLayoutAndKeepThePicture() {
        val activity = start()
        pick(activity, writePicture(app))
        nav(activity, R.id.nav_circular)
        assertEquals(ImageCropView.CropShape.OVAL, cropView(activity).cropShape)
        val oval = crop(activity)
        assertEquals(100, oval.width)
        assertEquals(100, oval.height)
        // The corner lies outside the inscribed oval, so it is transparent, while 30,30 is inside
        // the oval.
        assertEquals(0, Color.alpha(oval.getPixel(0, 0)))
        assertEquals(Color.RED, oval.getPixel(30, 30))
        nav(activity, R.id.nav_custom)
        assertEquals(ImageCropView.Guidelines.ON, cropView(activity).guidelines)
        nav(activity, R.id.nav_rectangle)
        assertEquals(ImageCropView.CropShape.RECTANGLE, cropView(activity).cropShape)
        assertEquals(200, crop(activity).width)
    }

    @Test
    fun drawerTogglesCycleAndReachTheView() {
        val activity = start()
        assertEquals("Show overlay: false", nav(activity, R.id.nav_show_overlay))
        assertFalse(cropView(activity).isShowCropOverlay)
        assertEquals("Show overlay: true", nav(activity, R.id.nav_show_overlay))
        assertTrue(cropView(activity).isShowCropOverlay)
        // From ON_TOUCH, the toggle goes OFF, ON, ON_TOUCH and then wraps to OFF, and the view
        // follows each step.
        for (step in listOf("OFF", "ON", "ON_TOUCH", "OFF")) {
            assertEquals("Guidelines: $step", nav(activity, R.id.nav_guidelines))
            assertEquals(step, cropView(activity).guidelines.name)
        }
        // From FREE, the ratio goes through the four fixed ratios and back to FREE, which turns
        // the fix off.
        for (step in listOf("1:1", "4:3", "16:9", "9:16", "FREE")) {
            assertEquals("Aspect ratio: $step", nav(activity, R.id.nav_aspect_ratio))
            val view = cropView(activity)
            assertEquals(step, if (view.isFixAspectRatio) "${view.aspectRatio.first}:${view.aspectRatio.second}" else "FREE")
        }
    }

    @Test
    fun galleryPickLoadsOrReportsFailure() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val activity = start()
        pick(activity, writePicture(app))
        assertEquals("Image load successful", ShadowToast.getTextOfLatestToast())
        assertEquals(200, crop(activity).width)
        pick(activity, Uri.fromFile(File(app.cacheDir, "missing.png")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image load failed: "))
        // A failed load leaves the earlier picture and its window in place.
        assertEquals("the picture stays", 200, crop(activity).width)
    }

    @Test
    fun galleryPickAsksForStorageThenLoadsOnceGranted() {
        for (grant in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val uri = Uri.parse("content://pictures.example/$grant")
            val activity = start()
            pick(activity, uri)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(0, request.requestCode)
            assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0])
            val picture = File(writePicture(app).path!!)
            // The stream is registered only after the request, so the denied pass keeps the
            // default picture (240) and the granted pass loads the new one (200).
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { picture.inputStream() }
            activity.onRequestPermissionsResult(0, request.requestedPermissions, intArrayOf(grant))
            idle()
            assertEquals(if (grant == PackageManager.PERMISSION_GRANTED) 200 else 240, crop(activity).width)
        }
    }

    @Test
    fun cameraPhotoIsLoadedThroughTheFileProvider() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        val activity = start()
        activity.findViewById<View>(R.id.camera).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(111, request.requestCode)
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.selbedor.imagecrop.android.fileprovider", output.authority)
        // Writes the picture where the camera would, so the result with null data is loaded from
        // the provider uri.
        app.contentResolver.openOutputStream(output)!!.use { out -> File(writePicture(app).path!!).inputStream().use { it.copyTo(out) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Image load successful", ShadowToast.getTextOfLatestToast())
        assertEquals(200, crop(activity).width)
    }

    @Test
    fun rotateTurnsWhichPixelsAreCut() {
        val activity = start()
        pick(activity, writePicture(app))
        activity.findViewById<View>(R.id.rotate_right).performClick()
        val right = crop(activity)
        assertEquals(100, right.width)
        assertEquals(200, right.height)
        // After one right turn the 200x100 picture is 100x200. Two left turns then bring a
        // different colour to the same spot.
        assertEquals(Color.BLUE, right.getPixel(25, 50))
        activity.findViewById<View>(R.id.rotate_left).performClick()
        activity.findViewById<View>(R.id.rotate_left).performClick()
        assertEquals(Color.GREEN, crop(activity).getPixel(25, 50))
    }

    @Test
    fun touchMovesAndSizesTheWindowWithinThePicture() {
        val activity = start()
        pick(activity, writePicture(app))
        val view = cropView(activity)
        // Taking the top-left corner in by 100 x 50 leaves a 100 x 50 window. The second drag
        // starts inside that window, so the whole window moves and is clamped back to the
        // picture's top-left corner.
        drag(view, 200, 100, 0f, 0f, 100f, 50f)
        val corner = crop(activity)
        assertEquals(100, corner.width)
        assertEquals(50, corner.height)
        assertEquals(Color.YELLOW, corner.getPixel(10, 10))
        drag(view, 200, 100, 150f, 75f, -300f, -300f)
        val moved = crop(activity)
        assertEquals(100, moved.width)
        assertEquals(Color.RED, moved.getPixel(10, 10))
    }

    @Test
    fun fixedRatioIsKeptAfterADrag() {
        val activity = start()
        pick(activity, writePicture(app))
        nav(activity, R.id.nav_aspect_ratio)
        // Two presses from FREE give 4:3.
        nav(activity, R.id.nav_aspect_ratio)
        drag(cropView(activity), 200, 100, 166.6f, 100f, 120f, 60f)
        val window = crop(activity)
        assertTrue(window.width < 133)
        // The cut must keep 4:3 within rounding after the corner drag.
        assertEquals(4.0 / 3, window.width.toDouble() / window.height, 0.05)
    }

    @Test
    fun cropOpensTheResultScreenOnceStorageIsGranted() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.main_action_crop)
        idle()
        shadowOf(activity).clearNextStartedActivities()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3, request.requestCode)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Granting the permission sends the crop on to FinalImageActivity. The file named in the
        // BITMAP extra holds the default picture.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, intArrayOf(0, 0))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FinalImageActivity::class.java.name, started.component!!.className)
        val saved = android.graphics.BitmapFactory.decodeFile(started.getStringExtra("BITMAP"))
        assertEquals(240, saved.width)
        shadowOf(activity).clickMenuItem(R.id.main_action_crop)
        idle()
        assertNotNull("granted: straight to the result", shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cropErrorIsShown() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val activity = start()
        val uri = writePicture(app, "gone.png")
        pick(activity, uri)
        // The uri is deleted after it loads, so the crop's full-size read fails.
        File(uri.path!!).delete()
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).clickMenuItem(R.id.main_action_crop)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image crop failed: "))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        val activity = start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        val canvas = android.graphics.Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888))
        // Sixty 20 ms frames give the drawer's close animation time to finish.
        for (frame in 0 until 60) {
            activity.window.decorView.draw(canvas)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue("default back leaves the screen", activity.isFinishing || shadowOf(activity).isTaskMovedToBack)
    }
}
