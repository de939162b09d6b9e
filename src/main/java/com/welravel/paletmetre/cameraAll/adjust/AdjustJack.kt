package com.welravel.paletmetre.cameraAll.adjust

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.CameraXScene
import com.welravel.paletmetre.cameraAll.ScreenshotScene
import com.welravel.paletmetre.menu.SplashScreen

/**
 * The first zoom on the tapped jack, as a multiple of the fitted scale.
 */
const val JACK_ZOOM : Float = 4f

/**
 * The user pans and zooms the picture until the jack fills the fixed ring at the view's centre.
 */
class AdjustJack : AppCompatActivity() {

    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_adjust_jack)

        val picture : SubsamplingScaleImageView = findViewById(R.id.pictureJack)
        picture.setImage(ImageSource.cachedBitmap(
            if (SplashScreen.boolBright) CameraXScene.bitmapBright!! else CameraXScene.bitmapOrigin!!))
        // This view is laid out like the one tapped, so at its fitted scale the same view point
        // lies over the same picture point.
        picture.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
            override fun onReady() {
                val tapped = picture.viewToSourceCoord(ScreenshotScene.xEvent - picture.x, ScreenshotScene.yEvent - picture.y)
                picture.setScaleAndCenter(picture.minScale * JACK_ZOOM, tapped)
            }
        })

        app = application as App
        app.layoutTitle(this)
        app.applyMaxBright(this)
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
    }

    override fun onResume() {
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    /**
     * The jack is the picture under the ring: its centre, and the ring's diameter in picture
     * pixels.
     */
    fun validateJack(@Suppress("UNUSED_PARAMETER")view: View) {
        val picture : SubsamplingScaleImageView = findViewById(R.id.pictureJack)
        val ring : View = findViewById(R.id.jackRing)
        CameraXScene.jackCenter = picture.viewToSourceCoord(picture.width / 2f, picture.height / 2f)!!
        CameraXScene.jackRadius = ring.width / picture.scale
        startActivity(Intent(this, SelectBall::class.java))
        overridePendingTransition(0, 0)
    }
}
