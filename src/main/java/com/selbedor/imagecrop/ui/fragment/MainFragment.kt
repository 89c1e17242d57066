/*
 * Hosts an ImageCropView set up by a CropPreset from the fragment arguments, and passes the host
 * MainActivity's commands to it: rotations, option changes, new image URIs and the crop menu
 * action. The preset chooses the layout when the view is created. onViewCreated then registers
 * this fragment for the view's load and crop callbacks, reports the view's current settings to the
 * activity, and loads either the stored URI or a default drawable. A successful crop keeps its
 * bitmap, then saves it and opens FinalImageActivity with the saved path, or first requests
 * read/write permission. The image URI lives in the companion object, so every instance shares it
 * and each newInstance call overwrites it.
 */
package com.selbedor.imagecrop.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selbedor.imagecrop.R
import com.selbedor.imagecrop.listeners.ImageSelections
import com.selbedor.imagecrop.ui.activity.FinalImageActivity
import com.selbedor.imagecrop.ui.activity.MainActivity
import com.selbedor.imagecrop.ui.customview.ImageCropView
import com.selbedor.imagecrop.utils.CheckPermission
import com.selbedor.imagecrop.utils.Constants
import com.selbedor.imagecrop.utils.Utils
import com.selbedor.imagecrop.utils.image.CropImageViewOptions
import com.selbedor.imagecrop.utils.image.CropPreset

/**
 * A fragment that have [ImageCropView] and operate all its functionality.
 */
class MainFragment : Fragment(),
    ImageCropView.OnSetImageUriCompleteListener,
    ImageCropView.OnGetCroppedImageCompleteListener, ImageSelections {
    // VIEW PROPERTIES

    /** The crop image view widget used in the fragment.  */
    private var mCropImageView: ImageCropView? = null

    /** The crop preset to use in the fragment (received from the fragment arguments).  */
    private var mDemoPreset: CropPreset? = null

    /**
     * Stays null until a crop succeeds; storeAndStartActivity reads this field instead of taking
     * the bitmap as a parameter.
     */
    private var mBitmap : Bitmap?=null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing argument fails the !! with a NullPointerException, and a name that matches no
        // preset makes valueOf throw. The cast requires the host to be a MainActivity.
        mDemoPreset = CropPreset.valueOf(arguments?.getString(DEMO_PRESET)!!)
        (context as MainActivity).setCurrentFragment(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mDemoPreset?.run {
        // CUSTOM reuses the rectangular layout. A null preset is not handled here but by the elvis
        // branch below, which throws the same exception.
        when (this) {
            CropPreset.RECT -> inflater.inflate(R.layout.fragment_main_rect, container, false)
            CropPreset.CIRCULAR -> inflater.inflate(R.layout.fragment_main_oval, container, false)
            CropPreset.CUSTOMIZED_OVERLAY -> inflater.inflate(R.layout.fragment_main_customized, container, false)
            CropPreset.MIN_MAX_OVERRIDE -> inflater.inflate(R.layout.fragment_main_min_max, container, false)
            CropPreset.SCALE_CENTER_INSIDE -> inflater.inflate(R.layout.fragment_main_scale_center, container, false)
            CropPreset.CUSTOM -> inflater.inflate(R.layout.fragment_main_rect, container, false)
            else -> throw IllegalStateException("Unknown preset: $mDemoPreset")
        }
    } ?: run { throw IllegalStateException("Unknown preset: $mDemoPreset") }

    override fun onDetach() {
        super.onDetach()
        // Clearing both listeners stops load or crop results from reaching this fragment after it
        // has left its activity.
        mCropImageView?.setOnSetImageUriCompleteListener(null)
        mCropImageView?.setOnGetCroppedImageCompleteListener(null)
    }

    override fun onGetCroppedImageComplete(bitmap: Bitmap?, error: Exception?) {
        if (error == null) {
            mBitmap=bitmap
            val hostActivity: FragmentActivity? = activity
            if (hostActivity != null){
                // If permission is missing, only the request is made here; the bitmap stays in
                // mBitmap and nothing is saved in this call.
                if (CheckPermission.checkPermissionForReadWrite(hostActivity)) {
                    storeAndStartActivity()
                } else {
                    CheckPermission.requestPermissionForReadWrite(hostActivity)
                }
            }

        } else {
            Log.e("AIC", "Failed to crop image", error)
            Toast.makeText(
                activity,
                "Image crop failed: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.main_action_crop) {
            // Passes the view's current crop shape so the result follows the shape shown; the
            // bitmap arrives later in onGetCroppedImageComplete.
            mCropImageView?.getCroppedImageAsync(mCropImageView?.cropShape)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSetImageUriComplete(error: Exception?) {
        if (error == null) {
            Toast.makeText(
                activity,
                "Image load successful",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Log.e("AIC", "Failed to load image by URI", error)
            Toast.makeText(
                activity,
                "Image load failed: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mCropImageView = view.findViewById(R.id.cropImageView)
        mCropImageView?.setOnSetImageUriCompleteListener(this)
        mCropImageView?.setOnGetCroppedImageCompleteListener(this)

        // Snapshot of the settings the inflated layout gave the view. The three flags fall back to
        // false if the view was not found.
        val options = CropImageViewOptions().apply {
            scaleType = mCropImageView?.scaleType
            cropShape = mCropImageView?.cropShape
            guidelines = mCropImageView?.guidelines
            aspectRatio = mCropImageView?.aspectRatio
            fixAspectRatio = mCropImageView?.isFixAspectRatio?:false
            showCropOverlay = mCropImageView?.isShowCropOverlay?:false
            showProgressBar = mCropImageView?.isShowProgressBar?:false
        }
        (activity as MainActivity?)?.setCurrentOptions(options)
        // Uses the URI from the most recent newInstance call, whichever instance made it; a null
        // URI shows the bundled default image instead.
        mPresentImage?.let {
            mCropImageView?.setImageUriAsync(it)
        }?: run {
            mCropImageView?.setImageResource(R.drawable.default_img)
        }
    }


    override fun rotateLeft(){
        // -90 and 90 turn the image a quarter turn in opposite directions.
        mCropImageView?.rotateImage(-90)
    }

    override fun rotateRight(){
        mCropImageView?.rotateImage(90)
    }

    /**
     * Does nothing before onViewCreated has set mCropImageView. The aspect ratio pair is passed as
     * its two parts, for example 16 and 9.
     */
    fun setCropImageViewOptions(options: CropImageViewOptions) {
        mCropImageView?.apply {
            scaleType = options.scaleType
        }
        mCropImageView?.cropShape = options.cropShape
        mCropImageView?.guidelines = options.guidelines
        mCropImageView?.setAspectRatio(options.aspectRatio.first, options.aspectRatio.second)
        mCropImageView?.setFixedAspectRatio(options.fixAspectRatio)
        mCropImageView?.setShowCropOverlay(options.showCropOverlay)
        mCropImageView?.setShowProgressBar(options.showProgressBar)
    }

    fun setImageUri(imageUri: Uri?) {
        mCropImageView?.setImageUriAsync(imageUri)
    }

    fun storeAndStartActivity(){
        // Saves the bitmap kept from the last crop; the next screen gets the resulting path, not
        // the bitmap itself.
        val path = Utils.saveImage(activity, mBitmap)
        val intent: Intent = FinalImageActivity.getStartIntent(activity)
        // The extra stored under Constants.BITMAP holds the saved file's path string, not the
        // bitmap itself.
        intent.putExtra(Constants.BITMAP, path)
        startActivity(intent)

    }

    companion object {

        /** The key for argument of the crop preset.  */
        private const val DEMO_PRESET = "DEMO_PRESET"
        private var mPresentImage: Uri? = null

        /**
         * Create new fragment instance based on the given preset.
         *
         * @param preset
         * the preset to configure the fragment by
         * @param imageUri
         * the image to show in the crop view, or null for the default image
         * @return fragment instance for the given case
         */
        fun newInstance(preset: CropPreset,imageUri:Uri?): MainFragment {
            val fragment = MainFragment()
            val args = Bundle()
            // Only the preset name goes into the arguments Bundle; the URI goes into the shared
            // static field, so it is not part of the saved arguments.
            mPresentImage=imageUri
            args.putString(DEMO_PRESET, preset.name)
            fragment.arguments = args
            return fragment
        }
    }
}
