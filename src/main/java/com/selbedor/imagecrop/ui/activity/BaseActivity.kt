package com.selbedor.imagecrop.ui.activity

import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selbedor.imagecrop.utils.Constants

/**
 * Shared base for activities: holds one progress dialog and routes the result of the storage
 * permission request to isPermissionGranted.
 */
abstract class BaseActivity : AppCompatActivity() {


    private var mProgressDialog: ProgressDialog? = null

     /**
      * Each call replaces the stored dialog, so only the latest one can be dismissed later.
      */
     fun showProgressDialog(message: String) {
        mProgressDialog = ProgressDialog(this@BaseActivity).also {
            it.setMessage(message)
            it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            it.setCancelable(false)
            it.show()
        }
    }

    fun dismissProgressDialog() {
        mProgressDialog?.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // The storage request expects two results; both must be granted for isGranted to be true.
        if (grantResults.isNotEmpty() && requestCode == Constants.PERMISSION_READ_EXTERNAL_STORAGE) {
            isPermissionGranted(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
        } else Toast.makeText(this@BaseActivity, "Requested permissions denied", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * No-op by default; subclasses override it to react to the two-permission result.
     */
    open fun isPermissionGranted(isGranted: Boolean) {

    }


}
