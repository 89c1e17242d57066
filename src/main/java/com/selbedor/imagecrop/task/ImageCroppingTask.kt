package com.selbedor.imagecrop.task

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import com.selbedor.imagecrop.ui.customview.ImageCropView
import com.selbedor.imagecrop.utils.image.BitmapUtils
import java.lang.ref.WeakReference

/**
 * Async task used to crop image from the view from a given rectangle.
 */
class ImageCroppingTask : AsyncTask<Void?, Void?, Any?> {

    // region: Fields

    /**
     * Use a WeakReference to ensure the ImageCropView can be garbage collected
     */
    private val mWeakReference: WeakReference<ImageCropView>

    /**
     * the bitmap to crop
     */
    private val mBitmap: Bitmap?

    /**
     * The rectangle of the source bitmap to crop from
     */
    private val mRect: Rect

    /**
     * optional width the image should be resized to
     */
    private val mReqWidth: Int

    /**
     * optional height the image should be resized to
     */
    private val mReqHeight: Int
    private val mUri: Uri?
    private val mDegreesRotated: Int
    private val mCropShape: ImageCropView.CropShape
    // endregion

    /**
     * The result of the cropping task.
     */
    class Result {
        /**
         * cropped bitmap
         */
        val bitmap: Bitmap?

        /**
         * error while cropping
         */
        val error: Exception?

        constructor(bitmap: Bitmap?) {
            this.bitmap = bitmap
            this.error = null
        }

        constructor(error: Exception?) {
            bitmap = null
            this.error = error
        }
    }

    constructor(
        cropImageView: ImageCropView,
        bitmap: Bitmap?,
        rect: Rect,
        cropShape: ImageCropView.CropShape
    ) : super() {
        mWeakReference = WeakReference(cropImageView)
        mUri = null
        mBitmap = bitmap
        mRect = rect
        mCropShape = cropShape
        // A bitmap source needs no rotation or resizing, so these stay at zero.
        mDegreesRotated = 0
        mReqWidth = 0
        mReqHeight = 0
    }



    constructor(
        cropImageView: ImageCropView,
        uri: Uri?,
        rect: Rect,
        cropShape: ImageCropView.CropShape,
        degreesRotated: Int,
        reqWidth: Int,
        reqHeight: Int
    ) : super() {
        mWeakReference = WeakReference(cropImageView)
        mUri = uri
        mRect = rect
        mCropShape = cropShape
        mDegreesRotated = degreesRotated
        mReqWidth = reqWidth
        mReqHeight = reqHeight
        // This constructor always loads from the URI; the bitmap field stays null.
        mBitmap = null
    }

    /**
     * Crop the image in background thread using the given parameters.
     */
    override fun doInBackground(vararg params: Void?): Any? {
        val imageCropView = mWeakReference.get()
        // A collected view or one without a context skips the work entirely and yields null.
        if (imageCropView != null && imageCropView.context != null) {
            try {
                if (!isCancelled) {
                    var bitmap: Bitmap? = null
                    // The URI source wins when both are set; with neither, the result holds a null
                    // bitmap and no error.
                    if (mUri != null) {
                        bitmap = BitmapUtils.cropBitmap(
                            imageCropView.context,
                            mUri,
                            mRect,
                            mDegreesRotated,
                            mReqWidth,
                            mReqHeight
                        )
                    } else if (mBitmap != null) {
                        bitmap = BitmapUtils.cropBitmap(mBitmap, mRect)
                    }
                    // An oval crop is applied only after a bitmap was produced; a null crop result
                    // passes through unchanged.
                    if (bitmap != null) if (mCropShape == ImageCropView.CropShape.OVAL) {
                        bitmap = BitmapUtils.toOvalBitmap(bitmap)
                    }

                    return Result(bitmap)
                }
            } catch (e: Exception) {
                // Any failure while cropping is returned as a result so the view can report it,
                // not thrown on the worker thread.
                return Result(e)
            }
        }

        return null
    }

    /**
     * Once complete, see if ImageCropView is still around and set bitmap to it
     */
    override fun onPostExecute(r: Any?) {

        // Null here means doInBackground produced nothing: the view was gone, it had no context,
        // or the task was cancelled.
        val result = r as Result?
        if (result != null) {
            var completeCalled = false
            if (!isCancelled) {
                val imageCropView = mWeakReference.get()
                if (imageCropView != null) {
                    completeCalled = true
                    imageCropView.onGetImageCroppingAsyncComplete(result)
                }
            }

            // The bitmap is recycled only when no view took it; once handed over, the view owns
            // it.
            if (!completeCalled && result.bitmap != null) {
                // fast release of unused bitmap
                result.bitmap.recycle()
            }
        }
    }
}
