package com.welravel.paletmetre.addMob

import android.app.Activity
import android.app.Application
import android.graphics.Point
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.menu.SplashScreen

import org.opencv.android.OpenCVLoader

import kotlin.math.floor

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

    /**
     * Sizes the title, the banner and the instruction as SelectBall does, so that the picture
     * below them lies where SelectBall's does and a point handed on from one screen to another
     * stays over the same picture point.
     */
    fun layoutTitle(activity: Activity) {
        val size = Point()
        activity.windowManager.defaultDisplay.getRealSize(size)
        val ldpi = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        val buttonHeight = floor((50.0f*ldpi).toDouble()).toInt()+1
        val dp50Pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        val dp90Pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, resources.displayMetrics).toInt()
        val bannerView = activity.findViewById<LinearLayout>(R.id.bannerView)
        val instruction = activity.findViewById<TextView>(R.id.instruction)
        activity.findViewById<TextView>(R.id.titleBooble).layoutParams.height = buttonHeight
        instruction.layoutParams.height = buttonHeight
        if ((size.y/size.x) < 2) {
            activity.findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height = buttonHeight+dp50Pixel
            bannerView.layoutParams.height = dp50Pixel
            instruction.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            (bannerView.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = R.id.constrainTitle
            }
            if (SplashScreen.rewardNb > 0) bannerView.visibility = View.INVISIBLE
        } else {
            val instructionHeight = floor((52.0f*ldpi).toDouble()).toInt()+1
            val titleHeightNormal = floor((56.0f*ldpi).toDouble()).toInt()+1
            bannerView.layoutParams.height =
                if (size.y-(buttonHeight*2+size.x*4/3+instructionHeight+titleHeightNormal) > dp90Pixel) dp90Pixel
                else dp50Pixel
        }
    }
}
