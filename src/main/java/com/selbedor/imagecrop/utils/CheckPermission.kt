/*
 * Checks whether external-storage read access is granted and asks the user for it when needed.
 */
package com.selbedor.imagecrop.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object CheckPermission {
    /**
     * Returns true only when READ_EXTERNAL_STORAGE is currently granted.
     */
    fun checkPermissionForReadWrite(context: Context): Boolean {
        Log.i(Utils.TAG, "checkPermissionForReadWrite")
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissionForReadWrite(context: Context) {
        Log.i(Utils.TAG, "requestPermissionForReadWrite")
        // The context must be an Activity, or this cast throws ClassCastException. The user's
        // answer arrives later, asynchronously, in that Activity's onRequestPermissionsResult
        // under Constants.PERMISSION_READ_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(
            context as Activity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            Constants.PERMISSION_READ_EXTERNAL_STORAGE
        )
    }

}
