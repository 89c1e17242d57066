package com.selbedor.imagecrop.utils

object Constants {
    /**
     * Request code for the storage permission request, so the result callback can tell it apart.
     */
    const val PERMISSION_READ_EXTERNAL_STORAGE = 3
    /**
     * Key under which a bitmap value is passed around.
     */
    const val BITMAP = "BITMAP"
}
