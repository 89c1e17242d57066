package com.selbedor.imagecrop.utils.image

/**
 * The crop screens the drawer offers; each one inflates its own fragment layout.
 */
enum class CropPreset {
    RECT, CIRCULAR, CUSTOMIZED_OVERLAY, MIN_MAX_OVERRIDE, SCALE_CENTER_INSIDE, CUSTOM
}
