/*
 * Shows the measured picture in a SelectView that can only be panned and zoomed. Back, whether
 * from the system or from the layout's button through runBack, restarts the screen it came from:
 * AdjustJack when the intent carries isJack=true, SelectBall otherwise. It then finishes this one
 * with no transition animation. Unlike the other picture screens, it does not call layoutTitle.
 */
package com.welravel.paletmetre.cameraAll

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.davemorrissey.labs.subscaleview.ImageSource
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.adjust.AdjustJack
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.cameraAll.views.SelectView
import com.welravel.paletmetre.menu.SplashScreen

/**
 * Shows the measurement in a SelectView that only pans and zooms.
 */
class ZoomScene : AppCompatActivity() {

    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_zoom)

        val picture : SelectView = findViewById(R.id.pictureBall)
        // Set before the first draw, so the view zooms in once and then only pans and zooms.
        picture.canMove = false
        // Both CameraXScene bitmaps may be read here; the chosen one must be non-null.
        picture.setImage(ImageSource.cachedBitmap(
            if (SplashScreen.boolBright) CameraXScene.bitmapBright!! else CameraXScene.bitmapOrigin!!))

        app = application as App
        app.applyMaxBright(this)
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
    }

    override fun onResume() {
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    /**
     * Wired from the layout's click attribute, hence the unused View parameter.
     */
    fun runBack(@Suppress("UNUSED_PARAMETER")view: View) {
        onBackPressed()
    }

    /**
     * A missing isJack extra counts as false, so SelectBall is the default. finish() keeps this
     * screen off the back stack.
     */
    override fun onBackPressed() {
        val back = if (intent.getBooleanExtra("isJack", false)) AdjustJack::class.java else SelectBall::class.java
        startActivity(Intent(this, back))
        finish()
        overridePendingTransition(0, 0)
    }
}
