/*
 * Shows the reward icon and a banner, and opens either the camera or the options screen. The
 * camera path checks the CAMERA permission first. If it is missing, the system request runs, and
 * onRequestPermissionsResult opens the camera only on a matching, non-empty, granted result. Both
 * openings use the same middle-out transition.
 */
package com.welravel.paletmetre.menu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.CameraXScene

/**
 * Sent with the permission request and matched in onRequestPermissionsResult to tell this
 * request's answer apart.
 */
const val REQUEST_CAMERA : Int = 10

class HomeScreen : AppCompatActivity() {

    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.supportActionBar!!.hide()
        setContentView(R.layout.activity_home)

        val rewardImage : ImageView = findViewById(R.id.rewardIcon)
        // rewardNb indexes rewardIcons directly, so it must lie within that array's range. The
        // icon is set even at 0 and then hidden.
        rewardImage.setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])
        if (SplashScreen.rewardNb == 0) rewardImage.visibility = View.INVISIBLE

        app = application as App
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
    }

    override fun onResume() {
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))
        super.onResume()
    }

    /**
     * The camera opens at once when the permission is granted, else once the user grants it.
     */
    fun runCameraScene(@Suppress("UNUSED_PARAMETER")view: View) {
        // A granted permission skips the dialog and opens the camera at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes from a cancelled request, or a denial leaves the user
        // on this screen with nothing opened.
        if (requestCode == REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    private fun openCamera() {
        startActivity(Intent(this, CameraXScene::class.java))
        // Both transitions use the same pair of animations, played as the new screen opens.
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runOption(@Suppress("UNUSED_PARAMETER")view: View) {
        startActivity(Intent(this, Option::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }
}
