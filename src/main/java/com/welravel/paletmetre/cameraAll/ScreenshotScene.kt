/*
 * Shows the bitmap CameraXScene stored, fitted to the view with panning and zooming turned off.
 * The first finger-down stores the tap in the companion fields and starts AdjustJack, which reads
 * those fields to centre its own zoom. The title and banner are sized by App.layoutTitle, so the
 * picture lies where AdjustJack's does.
 */
package com.welravel.paletmetre.cameraAll

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.adjust.AdjustJack
import com.welravel.paletmetre.menu.SplashScreen

/**
 * Shows the picture just taken; a tap on the jack opens AdjustJack there.
 */
class ScreenshotScene : AppCompatActivity() {

    /**
     * Static, so the values outlive this activity and stay until the next tap. AdjustJack
     * subtracts its own view's x and y to get back a view point.
     */
    companion object {
        // The tapped point, in the picture view's coordinates plus the view's own x/y.
        var xEvent = 0f
        var yEvent = 0f
    }

    private lateinit var app: App

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_screenshot)

        val picture : SubsamplingScaleImageView = findViewById(R.id.pictureScreenshot)
        // Whichever CameraXScene bitmap the boolBright option picks must already be set; the !!
        // throws otherwise.
        picture.setImage(ImageSource.cachedBitmap(
            if (SplashScreen.boolBright) CameraXScene.bitmapBright!! else CameraXScene.bitmapOrigin!!))
        // With no pan or zoom, the view stays at its fitted scale. A view point then maps to the
        // same picture point in AdjustJack's view at the same scale.
        picture.setPanEnabled(false)
        picture.setZoomEnabled(false)
        picture.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                xEvent = event.x + view.x
                yEvent = event.y + view.y
                startActivity(Intent(this, AdjustJack::class.java))
                overridePendingTransition(0, 0)
            }
            // Returning true consumes every event, so the view handles no other gestures.
            true
        }

        // A caller sets this extra when the last reward was spent on this picture.
        if (intent.getBooleanExtra("lastPicture", false)) {
            Toast.makeText(this, R.string.last_picture, Toast.LENGTH_LONG).show()
        }

        app = application as App
        app.layoutTitle(this)
        app.applyMaxBright(this)
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
    }

    /**
     * Banners are reloaded on each return to the screen; loadAd clears the old one first.
     */
    override fun onResume() {
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }
}
