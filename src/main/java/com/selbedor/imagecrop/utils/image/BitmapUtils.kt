package com.selbedor.imagecrop.utils.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import java.io.IOException

/**
 * Decoding, turning and cutting of the pictures that the crop view shows and crops.
 */
object BitmapUtils {

    /** A decoded picture with the size of the full image it was sampled from. */
    class Decoded(val bitmap: Bitmap, val fullWidth: Int, val fullHeight: Int)

    /**
     * Decodes the uri, sampled down by powers of two until it fits reqWidth x reqHeight
     * (0 x 0: full size). Throws when the uri can't be read or holds no image.
     */
    fun decodeBitmap(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Decoded {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $uri")
        var sampleSize = 1
        if (reqWidth > 0 && reqHeight > 0) {
            while (bounds.outWidth / sampleSize > reqWidth || bounds.outHeight / sampleSize > reqHeight) sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Failed to decode image: $uri")
        return Decoded(bitmap, bounds.outWidth, bounds.outHeight)
    }

    /** Turns the bitmap by degrees, clockwise when positive. */
    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Decodes the uri at full size, turns it by degreesRotated, cuts rect out and scales the cut
     * to reqWidth x reqHeight when both are above 0.
     */
    fun cropBitmap(context: Context, uri: Uri, rect: Rect, degreesRotated: Int, reqWidth: Int, reqHeight: Int): Bitmap {
        val cropped = cropBitmap(rotateBitmap(decodeBitmap(context, uri, 0, 0).bitmap, degreesRotated), rect)
        return if (reqWidth > 0 && reqHeight > 0) Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true) else cropped
    }

    fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap =
        Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())

    /** Keeps the pixels inside the inscribed oval; the rest becomes transparent. */
    fun toOvalBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawOval(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }
}
