package com.selbedor.imagecrop.utils.image

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * Picks an image from the device and tells whether reading it needs the storage permission.
 */
object ImageCropHelper {
    /** The request code MainActivity.onActivityResult expects for a picked image. */
    const val PICK_IMAGE_REQUEST_CODE = 200

    fun startPickImageActivity(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(Intent.createChooser(intent, "Select source"), PICK_IMAGE_REQUEST_CODE)
    }

    fun getPickImageResultUri(context: Context, data: Intent?): Uri? = data?.data

    /**
     * True when READ_EXTERNAL_STORAGE is not granted and the uri can't be read without it.
     */
    fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri?): Boolean {
        if (uri == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) return false
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.read() }
            false
        } catch (e: Exception) {
            true
        }
    }
}
