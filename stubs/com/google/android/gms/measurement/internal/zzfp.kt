// Stand-in for an internal class of the Google analytics library that app/util/CommonHelpers.kt
// calls and no served library holds: zzau().zzb().zza(message) logs the message.
package com.google.android.gms.measurement.internal

import android.util.Log

class zzfp {
    fun zzau() = Logger()

    class Logger {
        fun zzb() = Channel()
    }

    class Channel {
        fun zza(msg: String?) {
            Log.i("Measurement", msg.toString())
        }
    }
}
