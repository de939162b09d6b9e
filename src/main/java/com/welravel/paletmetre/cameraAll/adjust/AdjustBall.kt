package com.welravel.paletmetre.cameraAll.adjust

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.davemorrissey.labs.subscaleview.ImageSource
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.CameraXScene
import com.welravel.paletmetre.cameraAll.views.BallView
import com.welravel.paletmetre.menu.SplashScreen

/**
 * The scale that one press of a zoom button adds or takes away.
 */
const val ZOOM_STEP : Float = 1f

/**
 * The user drags the ball placed at SelectBall.eventBall into place and validates it.
 */
class AdjustBall : AppCompatActivity() {

    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_adjust_ball)

        findViewById<BallView>(R.id.pictureBall).setImage(ImageSource.cachedBitmap(
            if (SplashScreen.boolBright) CameraXScene.bitmapBright!! else CameraXScene.bitmapOrigin!!))

        app = application as App
        app.applyMaxBright(this)
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
    }

    override fun onResume() {
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    fun zoomMore(@Suppress("UNUSED_PARAMETER")view: View) {
        findViewById<BallView>(R.id.pictureBall).zoomOnTarget(ZOOM_STEP)
    }

    fun zoomMinus(@Suppress("UNUSED_PARAMETER")view: View) {
        findViewById<BallView>(R.id.pictureBall).zoomOnTarget(-ZOOM_STEP)
    }

    /**
     * BallView stores the ball and opens SelectBall.
     */
    fun validateBall(@Suppress("UNUSED_PARAMETER")view: View) {
        findViewById<BallView>(R.id.pictureBall).resizeOrigin()
    }

    /**
     * Back returns to SelectBall without storing the ball.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, SelectBall::class.java))
        finish()
        overridePendingTransition(0, 0)
    }
}
