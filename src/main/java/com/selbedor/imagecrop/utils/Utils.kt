package com.selbedor.imagecrop.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream

object Utils {
    const val TAG: String = "Image Crop"
    private const val SHOW: Boolean = true
    @JvmStatic
    fun showLog(msg: String?) {
        if (SHOW) {
            Log.i(TAG, msg!!)
        }
    }
//Creates Bitmap From Path; null when the file is missing or not an image
    fun getBitmap(path:String?): Bitmap? {
        return BitmapFactory.decodeFile(path)
    }
//Saves Bitmap as image_crop.jpg in the external Pictures files directory and returns path
    fun saveImage(context: Context?, bitmapImage: Bitmap?): String {
        // Stays empty when context or bitmap is null, or when writing the file fails.
        var path = ""
        if (context!=null &&bitmapImage!=null) {
            // Same file name on every call, so each save replaces the previous image.
            val file =
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image_crop.jpg")
            try {
                // use closes the stream even if compress throws.
                FileOutputStream(file).use { fileOutputStream ->
                    bitmapImage.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        fileOutputStream
                    )
                }
                path = file.absolutePath
            } catch (e: Exception) {
                showLog(e.message)
            }
        }
        return path
    }

}
