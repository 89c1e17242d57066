package com.selbedor.imagecrop.utils.image;

import android.util.Pair;

import com.selbedor.imagecrop.ui.customview.ImageCropView;

/**
 * The crop view's options as the drawer toggles them; the defaults are the view's own.
 */
public class CropImageViewOptions {
    public ImageCropView.ScaleType scaleType = ImageCropView.ScaleType.FIT_CENTER;
    public ImageCropView.CropShape cropShape = ImageCropView.CropShape.RECTANGLE;
    public ImageCropView.Guidelines guidelines = ImageCropView.Guidelines.ON_TOUCH;
    public Pair<Integer, Integer> aspectRatio = new Pair<>(1, 1);
    public boolean fixAspectRatio;
    public boolean showCropOverlay = true;
    public boolean showProgressBar = true;
}
