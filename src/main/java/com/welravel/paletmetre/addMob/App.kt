package com.welravel.paletmetre.addMob

import android.app.Activity
import android.app.Application
import android.view.WindowManager
import android.widget.LinearLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.welravel.paletmetre.menu.SplashScreen

import org.opencv.android.OpenCVLoader

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The colour detection of SelectView makes Mats, which need the native library first.
        OpenCVLoader.initDebug()
    }

    /**
     * Puts one banner into bannerView. Screens call this in onCreate and again in onResume, so
     * the old banner is removed first and banners never stack up.
     */
    fun loadAd(bannerView: LinearLayout) {
        val adView = AdView(bannerView.context)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        bannerView.removeAllViews()
        bannerView.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * The screens that show the picture turn the window to full brightness while the option is on.
     */
    fun applyMaxBright(activity: Activity) {
        if (SplashScreen.boolMaxBright) {
            val params = activity.window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            activity.window.attributes = params
        }
    }
}
