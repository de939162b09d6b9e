/*
 * Stand-in for the ad SDK (com.google.android.gms.ads, not served): the members this app calls.
 * There is no ad server: an ad loads at once, and an interstitial closes as soon as it is shown,
 * calling its listener as a real one would.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class AdSize private constructor() {
    companion object {
        @JvmField val BANNER = AdSize()
    }
}

/** A banner: a grey strip, 50dp high as a real banner, that says "Ad" once loaded. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    init {
        minHeight = (50 * resources.displayMetrics.density).toInt()
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
    }

    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
        text = "Ad"
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}
