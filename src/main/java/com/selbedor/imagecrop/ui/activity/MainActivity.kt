/*
 * Hosts the crop screen: a drawer, a toolbar, a banner ad and a MainFragment that does the
 * cropping, with the activity steering it. Images come from a gallery pick or a camera capture and
 * return through onActivityResult. That method stores the uri in mCropImageUri and hands it to the
 * current fragment, though a storage permission request can put the hand-off off until
 * onRequestPermissionsResult. Drawer items either swap in a new fragment for a CropPreset,
 * carrying the last uri over, or change one field of the shared mCropImageViewOptions, push the
 * whole object back to the fragment and relabel the menu item. Most toggle and result paths
 * dereference mCurrentFragment with !!, so setCurrentFragment must have run before they fire.
 */
package com.selbedor.imagecrop.ui.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.selbedor.imagecrop.R
import com.selbedor.imagecrop.listeners.ImageSelections
import com.selbedor.imagecrop.ui.customview.ImageCropView
import com.selbedor.imagecrop.ui.fragment.MainFragment
import com.selbedor.imagecrop.utils.Constants
import com.selbedor.imagecrop.utils.image.CropImageViewOptions
import com.selbedor.imagecrop.utils.image.CropPreset
import com.selbedor.imagecrop.utils.image.ImageCropHelper
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serves as the drawer's item listener and as the click listener for the gallery, camera and
 * rotate buttons wired in initUI.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private var navigationView: NavigationView? = null
    /**
     * Last image picked or captured, kept so that a preset switch or a granted permission can load
     * the same image again.
     */
    private var mCropImageUri: Uri? = null
    /**
     * Assigned only through setCurrentFragment, not when setMainFragmentByPreset creates a
     * fragment.
     */
    private var mCurrentFragment: MainFragment? = null
    /**
     * One options object shared with the fragment: each toggle changes it in place and then passes
     * the whole object back.
     */
    private var mCropImageViewOptions = CropImageViewOptions()
    /**
     * Target of the rotate buttons, set to each fragment that setMainFragmentByPreset creates.
     */
    private var mImageSelections: ImageSelections? = null
    /**
     * Absolute path of the newest temp file from pictureFile. It stays empty until a capture
     * starts, and while empty a camera result is dropped.
     */
    private var pictureFilePath = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Makes the toolbar the action bar, so onCreateOptionsMenu inflates into it; the same
        // toolbar is then given to the drawer toggle.
        setSupportActionBar(toolbar)

        // initialize cropping menu
        if (savedInstanceState == null) {
            // Runs only on a fresh start, because after recreation the fragment manager restores
            // the fragment already in the container.
            setMainFragmentByPreset(CropPreset.RECT, null)
        }

        initUI()

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        drawer?.addDrawerListener(toggle)

        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState()

        navigationView = findViewById(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)

        val adView = findViewById<AdView>(R.id.adView)

        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Preset items rebuild the fragment with the current uri, so the image survives the switch,
     * and they close the drawer. Toggle items change one option and leave the drawer open.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_circular -> {
                setMainFragmentByPreset(CropPreset.CIRCULAR, mCropImageUri)
                findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
            }
            R.id.nav_custom -> {
                setMainFragmentByPreset(CropPreset.CUSTOMIZED_OVERLAY, mCropImageUri)
                findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
            }
            R.id.nav_rectangle -> {
                setMainFragmentByPreset(CropPreset.RECT, mCropImageUri)
                findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
            }
            R.id.nav_show_overlay -> {
                    // Flips the overlay flag and applies it, then writes the new true or false
                    // value into the item title.
                    mCropImageViewOptions.showCropOverlay =  !mCropImageViewOptions.showCropOverlay
                mCurrentFragment!!.setCropImageViewOptions(mCropImageViewOptions)
                navigationView!!.menu.findItem(R.id.nav_show_overlay).title = resources.getString(
                    R.string.drawer_option_toggle_show_overlay,
                        mCropImageViewOptions.showCropOverlay.toString()
                    )
                }
            R.id.nav_guidelines -> guideLines()
            R.id.nav_aspect_ratio -> aspectRatio()
        }
        // Returns true for every item, whether or not it matched a case.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The fragment gets first chance at toolbar menu items, and only items it does not consume
        // reach the base class.
        if (mCurrentFragment != null && mCurrentFragment!!.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setCurrentFragment(fragment: MainFragment?) {
        mCurrentFragment = fragment
    }


    /**
     * Cycles guidelines from OFF to ON to ON_TOUCH and back to OFF. This branch handles only OFF,
     * and guide decides the other two steps.
     */
    private fun guideLines() {
        mCropImageViewOptions.guidelines = if (mCropImageViewOptions.guidelines == ImageCropView.Guidelines.OFF) {
                ImageCropView.Guidelines.ON
            } else {
                guide
            }
        mCurrentFragment!!.setCropImageViewOptions(mCropImageViewOptions)

        navigationView!!.menu.findItem(R.id.nav_guidelines).title = resources.getString(
            R.string.drawer_option_toggle_guidelines, mCropImageViewOptions.guidelines.name
            )
    }

    /**
     * Steps through free, 1:1, 4:3, 16:9 and 9:16, then back to free. For example, with 16:9 fixed
     * the next call sets 9:16. The call after that falls to else and only clears fixAspectRatio,
     * so 9:16 stays stored while the title shows FREE. Any pair outside the list also becomes
     * free.
     */
    private fun aspectRatio() {
        if (mCropImageViewOptions.fixAspectRatio) {
            val ratio = mCropImageViewOptions.aspectRatio
            when {
                ratio.first == 1 && ratio.second == 1 -> mCropImageViewOptions.aspectRatio = Pair(4, 3)
                ratio.first == 4 && ratio.second == 3 -> mCropImageViewOptions.aspectRatio = Pair(16, 9)
                ratio.first == 16 && ratio.second == 9 -> mCropImageViewOptions.aspectRatio = Pair(9, 16)
                else -> mCropImageViewOptions.fixAspectRatio = false
            }
        } else {
            // Leaving free mode always restarts at 1:1, whatever pair was stored.
            mCropImageViewOptions.fixAspectRatio = true
            mCropImageViewOptions.aspectRatio = Pair(1, 1)
        }
        mCurrentFragment!!.setCropImageViewOptions(mCropImageViewOptions)

        val ratio = if (mCropImageViewOptions.fixAspectRatio) "${mCropImageViewOptions.aspectRatio.first}:${mCropImageViewOptions.aspectRatio.second}" else "FREE"
        navigationView!!.menu.findItem(R.id.nav_aspect_ratio).title = resources.getString(R.string.drawer_option_toggle_aspect_ratio, ratio)
    }

    private fun captureImage() {
        val picIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        picIntent.putExtra("android.intent.extra.finishOnCompletion", true)
        // Nothing happens when no installed app can handle the capture intent.
        if (picIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                // Reading pictureFile creates a new empty file and records its path, which
                // onActivityResult checks later.
                photoFile = pictureFile
            } catch (e: IOException) {
                Toast.makeText(this, "Photo file can't be created, please try again", Toast.LENGTH_SHORT).show()
                return
            }
            // FileProvider turns the file into a content uri under the app's authority, so the
            // camera app can write into this app's pictures directory.
            val fileUri = if (photoFile != null) FileProvider.getUriForFile(this,
                Constants.FILE_PROVIDER_AUTHORITY,
                photoFile) else null
            picIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            startActivityForResult(picIntent, REQUEST_PICTURE_CAPTURE)
        }
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var imageUri: Uri?
        if (requestCode == ImageCropHelper.PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            imageUri = ImageCropHelper.getPickImageResultUri(this, data)
            val requirePermissions = ImageCropHelper.isReadExternalStoragePermissionsRequired(
                this,
                imageUri
            )
            mCropImageUri = imageUri

            // When storage access is still needed, the uri stays in mCropImageUri and loading
            // waits for the permission result with request code 0.
            if (requirePermissions) {
                requestPermissions(
                    arrayOf(READ_EXTERNAL_STORAGE),
                    0
                )
                return
            }
        } else {
            if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == Activity.RESULT_OK) {
                // An empty path means no capture was started in this instance, so the result is
                // dropped.
                val imgFile = if (pictureFilePath.isNotEmpty()) File(pictureFilePath) else null

                if (imgFile != null && imgFile.exists()) {
                    imageUri = Uri.fromFile(imgFile)
                    mCropImageUri = imageUri
                } else {
                    return
                }
            } else return
        }

        mCurrentFragment!!.setImageUri(imageUri)
    }

    /**
     * Rotations go to mImageSelections and are skipped without notice while it is null.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.gallery -> ImageCropHelper.startPickImageActivity(this)
            R.id.camera -> captureImage()
            R.id.rotate_left -> mImageSelections?.rotateLeft()
            R.id.rotate_right -> mImageSelections?.rotateRight()
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer != null) {
            // Back first closes an open drawer, and the activity handles back only when the drawer
            // is already closed.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Code 0 is the storage request of a gallery pick: once granted, the kept uri is loaded.
        if (requestCode == 0 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            mCurrentFragment?.setImageUri(mCropImageUri)
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Override Methods
    override fun isPermissionGranted(isGranted: Boolean) {
        // A denial does nothing, and a grant lets the fragment run storeAndStartActivity.
        if (isGranted) {
            mCurrentFragment?.storeAndStartActivity()
        }
    }

    // Companion object
    companion object {
        @JvmStatic
        fun getStartIntent(context: Context?): Intent {
            // Builds an explicit intent, passing the possibly null context straight to the Intent
            // constructor.
            return Intent(context, MainActivity::class.java)
        }

        /**
         * Request code that onActivityResult matches for camera results.
         */
        private const val REQUEST_PICTURE_CAPTURE = 111
    }

    /**
     * Each read creates a new file named IC_ plus the time to the second, plus a part that
     * createTempFile generates, so two captures in the same second still get separate files. Each
     * read also overwrites pictureFilePath, and the getter throws IOException when the file cannot
     * be created.
     */
    private val pictureFile: File
        @Throws(IOException::class)
        get() {
            val imageFileName = "IC_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            val image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",  /* suffix */
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
                )

            pictureFilePath = image.absolutePath
            return image
        }

    /**
     * Second half of the guidelines cycle: ON becomes ON_TOUCH, and anything else becomes OFF,
     * which in guideLines can only be ON_TOUCH.
     */
    private val guide: ImageCropView.Guidelines
        get() = if (mCropImageViewOptions.guidelines == ImageCropView.Guidelines.ON) {
            ImageCropView.Guidelines.ON_TOUCH
        } else {
            ImageCropView.Guidelines.OFF
        }

    private fun initUI() {
        findViewById<View>(R.id.gallery).setOnClickListener(this)
        val camera = findViewById<ImageView>(R.id.camera)
        camera.setOnClickListener(this)
        // On devices without a camera the button keeps its listener but is disabled, so a tap does
        // not reach captureImage.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            camera.isEnabled = false
        }
        findViewById<View>(R.id.rotate_left).setOnClickListener(this)
        findViewById<View>(R.id.rotate_right).setOnClickListener(this)
    }

    private fun setImageSelection(imageSelection: ImageSelections?) {
        mImageSelections = imageSelection
    }

    /**
     * Replaces whatever fragment fills the container, and the new fragment becomes the rotation
     * target at once. mCurrentFragment keeps its old reference until setCurrentFragment is called.
     */
    private fun setMainFragmentByPreset(preset: CropPreset, imageUri: Uri?) {
        val fragment: MainFragment = MainFragment.newInstance(preset, imageUri)
        setImageSelection(fragment)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /**
     * Rebuilds all three toggle titles from the given options, using the same formats as the
     * individual toggles.
     */
    private fun updateDrawerTogglesByOptions(options: CropImageViewOptions) {
        navigationView!!.menu.findItem(R.id.nav_guidelines)
            .title = resources.getString(
                R.string.drawer_option_toggle_guidelines, options.guidelines.name
            )
        navigationView!!.menu.findItem(R.id.nav_show_overlay)
            .title = resources.getString(
                R.string.drawer_option_toggle_show_overlay,
                options.showCropOverlay.toString()
            )

        val ratio = if (options.fixAspectRatio) "${options.aspectRatio.first}:${options.aspectRatio.second}" else "FREE"
        navigationView!!.menu.findItem(R.id.nav_aspect_ratio).title = resources.getString(R.string.drawer_option_toggle_aspect_ratio, ratio)
    }

    /**
     * Adopts the given object as the shared options, so later toggles change it directly, then
     * refreshes the drawer titles.
     */
    fun setCurrentOptions(options: CropImageViewOptions) {
        mCropImageViewOptions = options
        updateDrawerTogglesByOptions(options)
    }

}
