package com.selbedor.imagecrop

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import androidx.core.content.FileProvider
import com.selbedor.imagecrop.ui.customview.ImageCropView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import kotlin.math.min

/** Runs AsyncTasks on the calling thread; idle() then delivers their results. */
fun runTasksInline() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

/** FileProvider caches its roots statically, but each test has its own folders. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A 200 x 100 picture: red, green on top, blue, yellow below. */
fun writePicture(context: Context, name: String = "picture.png"): Uri {
    val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
    for (x in 0 until 200) for (y in 0 until 100) {
        bitmap.setPixel(x, y, if (y < 50) (if (x < 100) Color.RED else Color.GREEN) else (if (x < 100) Color.BLUE else Color.YELLOW))
    }
    val file = File(context.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

fun cropView(activity: Activity): ImageCropView = activity.findViewById(R.id.cropImageView)

/** Drags on the crop view between two points given in pixels of the shown width x height picture. */
fun drag(view: ImageCropView, width: Int, height: Int, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    val scale = min(view.width.toFloat() / width, view.height.toFloat() / height)
    val left = (view.width - width * scale) / 2
    val top = (view.height - height * scale) / 2
    for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY))) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * scale, top + y * scale, 0))
    }
}
