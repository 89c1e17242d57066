/*
 * Keeps the picture as a bitmap and the crop window in that bitmap's own pixels, and maps both
 * into view coordinates only when drawing or hit-testing, through imageScale and toView. A picture
 * comes in synchronously from a resource, or from a uri through LoadImageTask, whose result
 * onImageLoaded applies. Each new picture, turn or ratio change resets the window. A press picks a
 * handle bitmask, and each later move turns the pointer delta into bitmap pixels for drag to
 * clamp. Cropping sends the window to ImageCroppingTask, scaled up to the full-size image when a
 * uri is known. Results come back through onGetImageCroppingAsyncComplete.
 */
package com.selbedor.imagecrop.ui.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.Pair
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.selbedor.imagecrop.R
import com.selbedor.imagecrop.task.ImageCroppingTask
import com.selbedor.imagecrop.utils.image.BitmapUtils
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a picture with a crop window over it that touch moves and sizes, turns the picture and
 * crops the window out of it off the UI thread.
 */
class ImageCropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * The init block picks a value from the cropShape attribute's integer by ordinal, so the order
     * of the constants must match the attribute's values.
     */
    enum class CropShape { RECTANGLE, OVAL }

    /** In the order of the cropGuidelines attribute's values. */
    enum class Guidelines { OFF, ON_TOUCH, ON }

    /**
     * FIT_CENTER scales the picture until its tighter side fills the view; CENTER_INSIDE uses the
     * same scale but caps it at 1, so it never enlarges. Chosen from cropScaleType by ordinal.
     */
    enum class ScaleType { FIT_CENTER, CENTER_INSIDE }

    /**
     * Called from onImageLoaded for each load that was not cancelled; error is null when the
     * picture was replaced.
     */
    interface OnSetImageUriCompleteListener {
        fun onSetImageUriComplete(error: Exception?)
    }

    /**
     * Gets each crop result passed to onGetImageCroppingAsyncComplete, after the cropping flag is
     * cleared.
     */
    interface OnGetCroppedImageCompleteListener {
        fun onGetCroppedImageComplete(bitmap: Bitmap?, error: Exception?)
    }

    /**
     * Centred child; after init only updateProgressBar changes its visibility.
     */
    private val mProgressBar = ProgressBar(context)
    /**
     * Already turned by mDegreesRotated. While it is null, drawing, touch, rotation and cropping
     * all do nothing.
     */
    private var mBitmap: Bitmap? = null
    /**
     * Set only by a uri load and cleared by setImageResource; while non-null the crop reads the
     * full picture again from it instead of cutting mBitmap.
     */
    private var mImageUri: Uri? = null
    /**
     * Unsampled, unturned size of the image behind mImageUri; getCroppedImageAsync scales the
     * window up by it.
     */
    private var mFullWidth = 0
    private var mFullHeight = 0
    /**
     * Total turn kept in 0..359, reset to 0 for every new picture.
     */
    private var mDegreesRotated = 0

    /** The crop window in pixels of the shown bitmap. */
    private val mWindow = RectF()
    /**
     * Bitmask of LEFT, TOP, RIGHT and BOTTOM chosen on press; NONE means no drag is in progress,
     * and any other value also shows the ON_TOUCH guidelines.
     */
    private var mHandle = NONE
    /**
     * Previous pointer position in view pixels; each move is measured from it.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Non-null while a load is pending, which keeps the progress bar up.
     */
    private var mLoadTask: LoadImageTask? = null
    /**
     * True from getCroppedImageAsync until onGetImageCroppingAsyncComplete.
     */
    private var mCropping = false
    private var mOnSetImageUriCompleteListener: OnSetImageUriCompleteListener? = null
    private var mOnGetCroppedImageCompleteListener: OnGetCroppedImageCompleteListener? = null

    /**
     * Pixels per dp, used for stroke widths, the touch radius and the minimum window size.
     */
    private val mDensity = resources.displayMetrics.density
    private val mBitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Fills the part of the image outside the window; its colour comes from cropOverlayColor.
     */
    private val mOverlayPaint = Paint()
    private val mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * mDensity
    }
    private val mGuidelinePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = 0xAAFFFFFF.toInt()
        strokeWidth = mDensity
    }

    /**
     * The window is stored in bitmap pixels, so a new scale type only moves and resizes it on
     * screen; it is not reset.
     */
    var scaleType = ScaleType.FIT_CENTER
        set(value) {
            field = value
            invalidate()
        }

    var cropShape = CropShape.RECTANGLE
        set(value) {
            field = value
            invalidate()
        }

    /**
     * ON_TOUCH draws the thirds grid only while a handle is held.
     */
    var guidelines = Guidelines.ON_TOUCH
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Used by resetWindow and drag only while mFixAspectRatio is set.
     */
    private var mAspectRatioX = 1
    private var mAspectRatioY = 1
    private var mFixAspectRatio = false
    /**
     * When false, onDraw shows only the picture and onTouchEvent leaves touches to the default
     * handling.
     */
    private var mShowCropOverlay = true
    private var mShowProgressBar = true

    val aspectRatio: Pair<Int, Int> get() = Pair(mAspectRatioX, mAspectRatioY)
    val isFixAspectRatio get() = mFixAspectRatio
    val isShowCropOverlay get() = mShowCropOverlay
    val isShowProgressBar get() = mShowProgressBar

    init {
        // ViewGroups skip onDraw by default, so without this the picture and the overlay would
        // never be drawn.
        setWillNotDraw(false)
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageCropView)
        try {
            // Each attribute integer must be a valid ordinal of its enum.
            cropShape = CropShape.values()[a.getInt(R.styleable.ImageCropView_cropShape, 0)]
            guidelines = Guidelines.values()[a.getInt(R.styleable.ImageCropView_cropGuidelines, 1)]
            scaleType = ScaleType.values()[a.getInt(R.styleable.ImageCropView_cropScaleType, 0)]
            mFixAspectRatio = a.getBoolean(R.styleable.ImageCropView_cropFixAspectRatio, false)
            mAspectRatioX = a.getInt(R.styleable.ImageCropView_cropAspectRatioX, 1)
            mAspectRatioY = a.getInt(R.styleable.ImageCropView_cropAspectRatioY, 1)
            mOverlayPaint.color = a.getColor(R.styleable.ImageCropView_cropOverlayColor, 0x99000000.toInt())
        } finally {
            // In finally, so the TypedArray is released even when a read throws.
            a.recycle()
        }
        // Hidden until a load or crop is pending and the bar is enabled.
        mProgressBar.visibility = GONE
        addView(mProgressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setOnSetImageUriCompleteListener(listener: OnSetImageUriCompleteListener?) {
        mOnSetImageUriCompleteListener = listener
    }

    fun setOnGetCroppedImageCompleteListener(listener: OnGetCroppedImageCompleteListener?) {
        mOnGetCroppedImageCompleteListener = listener
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        // An unchanged ratio returns early and keeps the user's window; any change resets it, even
        // while the ratio isn't fixed, in which case the window becomes the whole picture again.
        if (aspectRatioX == mAspectRatioX && aspectRatioY == mAspectRatioY) return
        mAspectRatioX = aspectRatioX
        mAspectRatioY = aspectRatioY
        resetWindow()
    }

    fun setFixedAspectRatio(fixAspectRatio: Boolean) {
        if (fixAspectRatio == mFixAspectRatio) return
        mFixAspectRatio = fixAspectRatio
        resetWindow()
    }

    fun setShowCropOverlay(showCropOverlay: Boolean) {
        mShowCropOverlay = showCropOverlay
        invalidate()
    }

    fun setShowProgressBar(showProgressBar: Boolean) {
        mShowProgressBar = showProgressBar
        updateProgressBar()
    }

    /** Loads the picture off the UI thread; the current one stays when it can't be read. */
    fun setImageUriAsync(uri: Uri?) {
        // A cancelled task's onPostExecute skips onImageLoaded, so only the latest uri is applied.
        mLoadTask?.cancel(true)
        // The task reads the view's size when it is built, so a call before layout samples the
        // picture to the screen size instead.
        mLoadTask = LoadImageTask(this, uri).also { it.execute() }
        updateProgressBar()
    }

    fun setImageResource(resId: Int) {
        // Decoded on the caller's thread. Clearing the uri makes later crops cut this bitmap
        // itself.
        mBitmap = BitmapFactory.decodeResource(resources, resId)
        mImageUri = null
        mDegreesRotated = 0
        resetWindow()
    }

    /** Turns the picture by degrees, clockwise when positive. */
    fun rotateImage(degrees: Int) {
        // The bitmap itself is turned, so the window, in the new bitmap's pixels, is reset rather
        // than turned with it.
        mBitmap = BitmapUtils.rotateBitmap(mBitmap ?: return, degrees)
        // Wraps negative turns as well: 0 + (-90) gives -90 % 360 = -90, then +360 = 270 and % 360
        // = 270.
        mDegreesRotated = ((mDegreesRotated + degrees) % 360 + 360) % 360
        resetWindow()
    }

    /** Crops the window out of the picture; the result reaches the crop listener. */
    fun getCroppedImageAsync(cropShape: CropShape?) {
        // With no picture there is no task and no listener call.
        val bitmap = mBitmap ?: return
        val shape = cropShape ?: this.cropShape
        val uri = mImageUri
        val task = if (uri != null) {
            // The window is mapped onto the full-size picture turned as far as the shown one.
            val turned = mDegreesRotated % 180 != 0
            // E.g. a 4000x3000 image sampled to 1000x750 and turned 90 degrees shows as 750x1000,
            // so scaleX = 3000/750 = 4 and scaleY = 4000/1000 = 4.
            val scaleX = (if (turned) mFullHeight else mFullWidth).toFloat() / bitmap.width
            val scaleY = (if (turned) mFullWidth else mFullHeight).toFloat() / bitmap.height
            ImageCroppingTask(this, uri, windowRect(scaleX, scaleY), shape, mDegreesRotated, 0, 0)
        } else {
            // A picture with no uri is cut from mBitmap at scale 1.
            ImageCroppingTask(this, bitmap, windowRect(1f, 1f), shape)
        }
        mCropping = true
        updateProgressBar()
        task.execute()
    }

    fun onGetImageCroppingAsyncComplete(result: ImageCroppingTask.Result) {
        // Cleared before the listener runs, so a crop the listener starts sets it again and the
        // bar stays up.
        mCropping = false
        updateProgressBar()
        mOnGetCroppedImageCompleteListener?.onGetCroppedImageComplete(result.bitmap, result.error)
    }

    private fun onImageLoaded(uri: Uri?, result: Any?) {
        // Cleared first so updateProgressBar can hide the bar.
        mLoadTask = null
        // Anything other than a Decoded result, here the task's Exception, leaves the picture, uri
        // and window as they were and reaches the listener as the error.
        if (result is BitmapUtils.Decoded) {
            mBitmap = result.bitmap
            mImageUri = uri
            mFullWidth = result.fullWidth
            mFullHeight = result.fullHeight
            mDegreesRotated = 0
            resetWindow()
        }
        updateProgressBar()
        mOnSetImageUriCompleteListener?.onSetImageUriComplete(result as? Exception)
    }

    private fun updateProgressBar() {
        // Visible only while the bar is enabled and a load or crop is pending.
        mProgressBar.visibility = if (mShowProgressBar && (mLoadTask != null || mCropping)) VISIBLE else GONE
    }

    /**
     * Scales each axis, then rounds to whole pixels: a window of 10.4..50.6 at scale 2 gives
     * 20.8..101.2, which rounds to 21..101.
     */
    private fun windowRect(scaleX: Float, scaleY: Float) = Rect().also {
        RectF(mWindow.left * scaleX, mWindow.top * scaleY, mWindow.right * scaleX, mWindow.bottom * scaleY).round(it)
    }

    /** The whole picture, or with a fixed ratio the largest centred window of that ratio. */
    private fun resetWindow() {
        val bitmap = mBitmap ?: return
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        if (mFixAspectRatio) {
            // E.g. a 200x100 bitmap at 4:3: windowWidth = min(200, 100 * 1.333) = 133.3 and
            // windowHeight = 100, so the window spans 33.3..166.7 by 0..100.
            val ratio = mAspectRatioX.toFloat() / mAspectRatioY
            val windowWidth = min(width, height * ratio)
            val windowHeight = windowWidth / ratio
            mWindow.set((width - windowWidth) / 2, (height - windowHeight) / 2, (width + windowWidth) / 2, (height + windowHeight) / 2)
        } else {
            mWindow.set(0f, 0f, width, height)
        }
        invalidate()
    }

    /** How much the shown bitmap is scaled in the view. */
    private fun imageScale(bitmap: Bitmap): Float {
        // E.g. a 1080x1920 view and a 540x480 bitmap give min(2, 4) = 2, which CENTER_INSIDE caps
        // at 1. Before layout the view's size is 0, so the scale is 0.
        val fit = min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        return if (scaleType == ScaleType.CENTER_INSIDE) min(fit, 1f) else fit
    }

    /** The given rect of bitmap pixels in view coordinates, the bitmap centred. */
    private fun toView(bitmap: Bitmap, rect: RectF): RectF {
        val scale = imageScale(bitmap)
        // Offsets centre the scaled bitmap on both axes.
        val left = (width - bitmap.width * scale) / 2
        val top = (height - bitmap.height * scale) / 2
        return RectF(left + rect.left * scale, top + rect.top * scale, left + rect.right * scale, top + rect.bottom * scale)
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = mBitmap ?: return
        val image = toView(bitmap, RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()))
        canvas.drawBitmap(bitmap, null, image, mBitmapPaint)
        // Without the overlay, only the picture is drawn.
        if (!mShowCropOverlay) return
        val window = toView(bitmap, mWindow)
        val oval = cropShape == CropShape.OVAL
        val outside = Path().apply {
            // Even-odd filling leaves the window, where the two shapes overlap, unfilled, so only
            // the image outside the window is darkened.
            fillType = Path.FillType.EVEN_ODD
            addRect(image, Path.Direction.CW)
            if (oval) addOval(window, Path.Direction.CW) else addRect(window, Path.Direction.CW)
        }
        canvas.drawPath(outside, mOverlayPaint)
        if (oval) canvas.drawOval(window, mBorderPaint) else canvas.drawRect(window, mBorderPaint)
        // && binds tighter than ||, so ON_TOUCH draws the grid only while a handle is held.
        if (guidelines == Guidelines.ON || guidelines == Guidelines.ON_TOUCH && mHandle != NONE) {
            for (i in 1..2) {
                // Lines sit at one third and two thirds of the window.
                val x = window.left + window.width() * i / 3
                val y = window.top + window.height() * i / 3
                canvas.drawLine(x, window.top, x, window.bottom, mGuidelinePaint)
                canvas.drawLine(window.left, y, window.right, y, mGuidelinePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = mBitmap
        if (bitmap == null || !mShowCropOverlay) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mHandle = findHandle(toView(bitmap, mWindow), event.x, event.y)
                // Returning false on a press outside the window means this view gets no more
                // events of that gesture.
                if (mHandle == NONE) return false
                // Stops the parent from taking over the gesture while a handle is dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (mHandle != NONE) {
                val scale = imageScale(bitmap)
                // View pixels divided by the scale give bitmap pixels: a 30 px move at scale 2
                // moves the sides by 15 bitmap pixels.
                drag((event.x - mLastX) / scale, (event.y - mLastY) / scale, bitmap)
            }
            else -> mHandle = NONE
        }
        // Also stored on press, so the first move is measured from the touch point. Up and cancel
        // clear the handle, which hides ON_TOUCH guidelines on the next draw.
        mLastX = event.x
        mLastY = event.y
        invalidate()
        return true
    }

    /** Which sides of the window a press at x, y moves: a corner's two, an edge's one, or all. */
    private fun findHandle(window: RectF, x: Float, y: Float): Int {
        // An edge counts only within the radius of its line and within the window's span widened
        // by the radius.
        val radius = TOUCH_RADIUS_DP * mDensity
        val nearRows = y > window.top - radius && y < window.bottom + radius
        val nearColumns = x > window.left - radius && x < window.right + radius
        var handle = NONE
        // Left is tested before right and top before bottom, so in a window thinner than twice the
        // radius a press near both sides takes left or top. A corner gets one bit from each axis,
        // e.g. LEFT or TOP = 3.
        if (nearRows && abs(x - window.left) <= radius) handle = LEFT
        else if (nearRows && abs(x - window.right) <= radius) handle = RIGHT
        if (nearColumns && abs(y - window.top) <= radius) handle = handle or TOP
        else if (nearColumns && abs(y - window.bottom) <= radius) handle = handle or BOTTOM
        // A press inside but away from the edges gets MOVE, with all four bits set. An edge hit
        // never sets all four, because left and right exclude each other.
        return if (handle == NONE && window.contains(x, y)) MOVE else handle
    }

    /** Moves the handle's sides by dx, dy bitmap pixels, kept inside the picture. */
    private fun drag(dx: Float, dy: Float, bitmap: Bitmap) {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val w = mWindow
        if (mHandle == MOVE) {
            // E.g. a window of 100..200 by 50..100 in a 200x100 picture: dx -300 is coerced into
            // -100..0, giving -100, and dy -300 into -50..0, giving -50, so the window lands at
            // 0,0.
            w.offset(dx.coerceIn(-w.left, width - w.right), dy.coerceIn(-w.top, height - w.bottom))
            return
        }
        // 32 dp converted into bitmap pixels, capped by the picture's size so the coerce ranges
        // below stay valid for small pictures.
        val minSize = minOf(MIN_WINDOW_DP * mDensity / imageScale(bitmap), width, height)
        val moves = { side: Int -> mHandle and side != 0 }
        // The minimum size is kept first and the picture edge second, so the edge wins when the
        // two conflict.
        val left = if (moves(LEFT)) (w.left + dx).coerceAtMost(w.right - minSize).coerceAtLeast(0f) else w.left
        val right = if (moves(RIGHT)) (w.right + dx).coerceAtLeast(w.left + minSize).coerceAtMost(width) else w.right
        val top = if (moves(TOP)) (w.top + dy).coerceAtMost(w.bottom - minSize).coerceAtLeast(0f) else w.top
        val bottom = if (moves(BOTTOM)) (w.bottom + dy).coerceAtLeast(w.top + minSize).coerceAtMost(height) else w.bottom
        if (!mFixAspectRatio) {
            w.set(left, top, right, bottom)
            return
        }
        // A fixed ratio sizes the window from the corner or side opposite the handle.
        val ratio = mAspectRatioX.toFloat() / mAspectRatioY
        // For a side-only handle, the sides across from it stay anchored at left or top.
        val anchorX = if (moves(LEFT)) w.right else w.left
        val anchorY = if (moves(TOP)) w.bottom else w.top
        // The room from the anchor to the picture's edge, with the vertical room turned into a
        // width.
        val maxWidth = min(if (moves(LEFT)) anchorX else width - anchorX, (if (moves(TOP)) anchorY else height - anchorY) * ratio)
        // E.g. the 4:3 window 33.3..166.7 by 0..100 in 200x100, dragged at bottom-right by 120,60:
        // right clamps to 200, giving 166.7, and maxWidth = min(166.7, 133.3) = 133.3, so the
        // window stays the same.
        val newWidth = (if (moves(LEFT) || moves(RIGHT)) right - left else (bottom - top) * ratio)
            .coerceAtLeast(max(minSize, minSize * ratio)).coerceAtMost(maxWidth)
        val newHeight = newWidth / ratio
        w.set(
            if (moves(LEFT)) anchorX - newWidth else anchorX, if (moves(TOP)) anchorY - newHeight else anchorY,
            if (moves(LEFT)) anchorX else anchorX + newWidth, if (moves(TOP)) anchorY else anchorY + newHeight
        )
    }

    /**
     * Decodes a picture off the UI thread, sampled to fit the view, and hands it or the error back.
     */
    private class LoadImageTask(view: ImageCropView, private val mUri: Uri?) : AsyncTask<Void?, Void?, Any?>() {
        /**
         * A weak reference, so a pending task does not keep a discarded view alive; its result is
         * then dropped.
         */
        private val mWeakReference = WeakReference(view)
        private val mContext = view.context.applicationContext
        /**
         * The view reports 0 before layout, so the screen size stands in.
         */
        private val mReqWidth = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        private val mReqHeight = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels

        /**
         * The result is either a Decoded or the thrown Exception. A null uri fails through
         * requireNotNull and is returned like any other error.
         */
        override fun doInBackground(vararg params: Void?): Any? = try {
            BitmapUtils.decodeBitmap(mContext, requireNotNull(mUri) { "No image to load" }, mReqWidth, mReqHeight)
        } catch (e: Exception) {
            e
        }

        override fun onPostExecute(result: Any?) {
            // Cancelled tasks deliver nothing, which is how a newer setImageUriAsync wins.
            if (!isCancelled) mWeakReference.get()?.onImageLoaded(mUri, result)
        }
    }

    private companion object {
        /**
         * Single bits, so a corner is two sides ORed together; MOVE sets all four, 15.
         */
        const val NONE = 0
        const val LEFT = 1
        const val TOP = 2
        const val RIGHT = 4
        const val BOTTOM = 8
        const val MOVE = LEFT or TOP or RIGHT or BOTTOM
        /**
         * Dp values, scaled by mDensity where they are used.
         */
        const val TOUCH_RADIUS_DP = 24
        const val MIN_WINDOW_DP = 32
    }
}
