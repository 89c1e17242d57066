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
    /**
     * Authority of the FileProvider declared in the manifest, for the camera's and the share's files.
     */
    const val FILE_PROVIDER_AUTHORITY = "com.selbedor.imagecrop.android.fileprovider"
}
