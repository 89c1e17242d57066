// Stand-in for an internal logging class of the Google ads library that app/util/CommonHelpers.kt
// calls and no served library holds: it logs the message and the throwable.
package com.google.android.gms.internal.ads

import android.util.Log

object zzbbf {
    @JvmStatic
    fun zzg(msg: String?, e: Throwable?) {
        Log.e("Ads", msg, e)
    }
}
