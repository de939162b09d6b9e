/*
 * Shows a full-screen splash with the app's version name. After SPLASH_TIME milliseconds it starts
 * HomeScreen with "SansPub" set to true, finishes itself and loads the saved settings from
 * "MyPrefsFile" into its companion object. That companion object is state shared across screens:
 * Option reads and writes its flags, and rewardNb selects an entry of rewardIcons. Back presses
 * are ignored while the splash is showing.
 */
package com.welravel.paletmetre.menu

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX

import com.google.ads.consent.ConsentForm
import com.google.android.gms.ads.InterstitialAd
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App

const val PALETMETRE_PREMIUM : Boolean = false
/**
 * Delay in milliseconds, passed to postDelayed.
 */
const val SPLASH_TIME : Int = 4000

class SplashScreen : AppCompatActivity() {

    private lateinit var app : App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.supportActionBar!!.hide()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_splash_screen)

        val pInfo = this.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        val stVersion : TextView = findViewById(R.id.versionTextView)
        stVersion.text = "Version ${pInfo.versionName}"

        app = this.application as App

        // Handler() binds to this thread's looper, so the delayed block runs on the main thread.
        Handler().postDelayed({
            val intent = Intent(this@SplashScreen, HomeScreen::class.java)
            intent.putExtra(
                "SansPub",
                true
            )
            // startActivity only queues the launch, so the values below are set before HomeScreen
            // is created on this same thread.
            startActivity(intent)
            finish()

            val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
            // These defaults match the companion's initial values: max brightness on and every
            // other flag off.
            val defaultValue = true
            boolMaxBright = sharedPref.getBoolean("boolMaxBright", defaultValue)

            val defaultValue2 = false
            boolPosition = sharedPref.getBoolean("boolPosition", defaultValue2)
            boolSensi = sharedPref.getBoolean("boolSensi", defaultValue2)
            boolNiveauClassic = sharedPref.getBoolean("boolNiveauClassic", defaultValue2)
            boolImageHD = sharedPref.getBoolean("boolImageHD", defaultValue2)

            boolCms = sharedPref.getBoolean("boolCms", defaultValue2)

            val defaultIntValue = 0
            // The count is stored under "intReward"; the default 0 makes Option hide the reward
            // icon.
            rewardNb = sharedPref.getInt("intReward", defaultIntValue)
            // Any positive count sets rewardStatus.
            rewardStatus = SplashScreen.rewardNb > 0
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, SPLASH_TIME.toLong())
    }

    /**
     * This empty override keeps the back key from leaving during the delay.
     */
    override fun onBackPressed() {

    }

    companion object {

        var form : ConsentForm? = null
        var boolMaxBright : Boolean = true
        var boolPosition : Boolean = false
        var boolSensi : Boolean = false
        var boolNiveauClassic : Boolean = false
        var boolImageHD : Boolean = false
        var boolCms : Boolean = false
        var rewardNb = 0
        var rewardMax = 5
        var rewardedVideoLoaded = false
        var mInterstitialAd : InterstitialAd? = null
        var rewardStatus = false

        var boolface : CameraX.LensFacing = CameraX.LensFacing.FRONT
        var boolBright : Boolean = false

        /**
         * Option indexes this with rewardNb, so valid counts run from 0 to 10.
         */
        var rewardIcons = intArrayOf(
            R.drawable.r0,
            R.drawable.r1,
            R.drawable.r2,
            R.drawable.r3,
            R.drawable.r4,
            R.drawable.r5,
            R.drawable.r6,
            R.drawable.r7,
            R.drawable.r8,
            R.drawable.r9,
            R.drawable.r10
        )
    }
}
