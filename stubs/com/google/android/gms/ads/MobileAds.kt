// Stand-in for the Google Mobile Ads SDK, which no ad network serves here: MobileAds, AdRequest and
// AdView with the members the app calls. No ad is requested or shown; the AdView is an empty slot.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}
