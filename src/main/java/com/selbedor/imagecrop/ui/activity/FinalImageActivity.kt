/*
 * Shows a cropped bitmap passed in through an intent extra and lets the user save it as a JPEG or
 * share it. A menu tap sets isShare and starts a SaveTask. The task shows BaseActivity's progress
 * dialog, writes the file on a background thread and records its path through setSavedFilepath. It
 * then dismisses the dialog and, when isShare is true, opens a share chooser for that path. Saving
 * checks the read/write permission first; if it is missing, the request result arrives in
 * onRequestPermissionsResult, which starts the same task. Leaving by back or home recycles the
 * bitmap.
 */
package com.selbedor.imagecrop.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.selbedor.imagecrop.R
import com.selbedor.imagecrop.utils.CheckPermission
import com.selbedor.imagecrop.utils.Constants
import com.selbedor.imagecrop.utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

class FinalImageActivity : BaseActivity() {

    /**
     * Decoded in onCreate and read by SaveTask. It is null when the extra is absent or after
     * releaseBitmap, and then the safe call in saveImage yields null, so saving throws IOException
     * and fails.
     */
    private var image: Bitmap? = null
    /**
     * Written from the worker thread by SaveTask and read on the UI thread in onPostExecute. It is
     * null until a save succeeds, and set back to null when a later save fails.
     */
    private  var savedFilePath: String? = null
    /**
     * Must be set before a SaveTask starts: true hides the saved message and makes onPostExecute
     * open the share chooser.
     */
    var isShare = false


    companion object {
        /**
         * Adds no extras; callers must put Constants.BITMAP on the intent for onCreate to show an
         * image.
         */
        fun getStartIntent(context: Context?): Intent {
            return Intent(context, FinalImageActivity::class.java)
        }
    }

    /**
     * Holds the activity only through a weak reference, so each step fetches it again and does
     * nothing once it is collected or finishing.
     */
    class SaveTask(activity: FinalImageActivity, message: String) :
        AsyncTask<Void, Void, Void>() {
        private val mWeakReference: WeakReference<FinalImageActivity> = WeakReference(activity)
        private val mMessage: String = message

        override fun doInBackground(vararg params: Void?): Void? {
            val activity: FinalImageActivity? = mWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.setSavedFilepath(saveImage(activity))
            }
            return null
        }

        private fun saveImage(activity: FinalImageActivity): String? {
            val file: File =
                File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath + "/ImageCrop")
            if (!file.exists()) {
                Utils.showLog("File created : " + file.mkdir())
            }
            // Named by the current time in milliseconds, e.g. Img-1234.jpg at 1234 ms, so saves
            // made in different milliseconds get distinct files.
            val newLoc = File(file, """Img-${System.currentTimeMillis()}.jpg""")
            try {
                // use closes the stream on success and on exception. compress returns false when
                // it fails, and the safe call gives null when image is null; either case throws,
                // so the catch deletes the file.
                FileOutputStream(newLoc).use { stream ->
                    if (activity.image?.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        stream
                    ) != true) throw IOException("No image written")
                    stream.flush()
                    // Ask the media scanner to index the saved file
                    val broadcastIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    broadcastIntent.data = Uri.fromFile(newLoc)
                    activity.sendBroadcast(broadcastIntent)
                    // saveImage runs on the worker thread, so the message is posted to the UI
                    // thread; when sharing, no message is shown and the chooser follows instead.
                    activity.runOnUiThread {
                        if (!activity.isShare) {
                            val view = activity.findViewById<View>(R.id.content)
                            if (view != null)
                                Snackbar.make(view, "Image Saved Successfully.", Snackbar.LENGTH_SHORT)
                                    .show()
                            else
                                Toast.makeText(
                                    activity,
                                    "Image Saved Successfully.",
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    }
                }
            } catch (e: IOException) {
                Utils.showLog("saveImage Exception " + e)
                // No path for a missing or partial file, so nothing is shared.
                newLoc.delete()
                return null
            }
            // Reached only after compress, flush and the broadcast all finished without an
            // IOException.
            return newLoc.absolutePath
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is showing while the file is
         * written.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity: FinalImageActivity? = mWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.showProgressDialog(mMessage)
            }
        }

        /**
         * If the activity is finishing by now, the dialog is left as is and nothing is shared.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val activity: FinalImageActivity? = mWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.dismissProgressDialog()
                if (activity.isShare)
                    shareIntent(activity)
            }
        }

        private fun shareIntent(activity: FinalImageActivity) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/*"
            // Returns without sending anything when the last save failed, since savedFilePath is
            // then null.
            val path = activity.savedFilePath ?: return
            // A content Uri from the app's FileProvider; a file Uri would be refused from API 24.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                Constants.FILE_PROVIDER_AUTHORITY, File(path)))
            share.putExtra(Intent.EXTRA_SUBJECT, "ImageCrop")
            share.putExtra(
                Intent.EXTRA_TEXT,
                "Try this app : https://play.google.com/store/apps/details?id=com.example.imagecrop"
            )
            activity.startActivity(Intent.createChooser(share, "Share via"))
        }

    }

    /**
     * Recycling frees the pixel memory; nulling the field makes any later save fail through the
     * null check rather than compress a recycled bitmap.
     */
    private fun releaseBitmap() {
        image?.recycle()
        image = null
    }

    private fun setSavedFilepath(path: String?) {
        this.savedFilePath = path
    }

    override fun onBackPressed() {
        releaseBitmap()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_result)
        val toolBar = findViewById<Toolbar>(R.id.toolbar1)
        toolBar.setNavigationIcon(R.drawable.ic_close)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Without the extra, image stays null and setImageBitmap is never called, so the ImageView
        // keeps what the layout gives it.
        if (intent.hasExtra(Constants.BITMAP)) {
            image = Utils.getBitmap(intent.getStringExtra(Constants.BITMAP))
        }
        if (image != null)
            findViewById<ImageView>(R.id.resultImageView)?.setImageBitmap(image)

        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.crop_image_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            releaseBitmap()
            finish()
        } else if (item.itemId == R.id.image_save) {
            isShare = false
            // Only the save item checks the permission; the share item starts the task directly.
            if (CheckPermission.checkPermissionForReadWrite(this))
                SaveTask(this, "Saving...").execute()
            else
                CheckPermission.requestPermissionForReadWrite(this)

        } else if (item.itemId == R.id.image_share) {
            isShare = true
            SaveTask(this, "Sharing...").execute()
        }
        // Every branch still returns the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // BaseActivity's handler runs first. It calls isPermissionGranted, which is empty here, or
        // it shows a denied toast when the results are empty or the code differs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.PERMISSION_READ_EXTERNAL_STORAGE) {
            // Only the first result is checked here, and the task runs with isShare as it was last
            // set.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showLog("permissions granted")
                SaveTask(this, "Saving...").execute()
            } else {
                Utils.showLog("permissions denied")
            }
        }
    }


}
