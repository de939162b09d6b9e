/*
 * Shows the settings screen. Each checkbox starts from a flag in SplashScreen's companion object.
 * Each toggle handler copies its checkbox back into that flag and saves it under the matching key
 * in "MyPrefsFile", which SplashScreen reads at launch. onCreate builds a consent form that is
 * loaded only when runConfidential is called and is shown once loading finishes. It also sizes the
 * title, banner and home button from the real screen size and density, and passes the banner
 * container to App.loadAd, which onResume repeats. The back key and the home button both start
 * HomeScreen with the "SansPub" extra set to true.
 */
package com.welravel.paletmetre.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App

import java.net.URL

import kotlin.math.floor

class Option : AppCompatActivity() {

    private lateinit var app: App
    /**
     * Built in onCreate; runConfidential and showConsentForm dereference it with !!, so they
     * depend on onCreate having run first.
     */
    private var form : ConsentForm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.supportActionBar!!.hide()
        setContentView(R.layout.activity_option)

        val rewardImage : ImageView = findViewById(R.id.rewardIcon)
        // rewardNb indexes rewardIcons directly, so it must stay within 0..10 (the array has 11
        // entries); a stored count outside that range throws here.
        rewardImage.setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])

        val privacyUrl = URL("http://consent.example/app/")

        // The form is event driven: load() in runConfidential leads to onConsentFormLoaded, which
        // shows the form, and closing it reports the user's choice.
        form = ConsentForm.Builder(this, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    showConsentForm()
                }
                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?
                ) {
                    // Only an explicit ad-free choice opens the store page for the package name
                    // with "Premium" appended; a null or false flag does nothing, and
                    // consentStatus is not kept here.
                    if (userPrefersAdFree == true) {
                        startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "Premium")
                        ))
                    }
                }
                // Errors are only logged under the tag "AZE", so the user sees no message when the
                // form fails to load.
                override fun onConsentFormError(errorDescription: String?) { Log.d("AZE", errorDescription) }
                override fun onConsentFormOpened() {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build()

        // Each checkbox is set only when its flag is true, so a false flag leaves whatever state
        // the layout defines.
        if (SplashScreen.boolMaxBright) {
            val lightSwitch : CheckBox = findViewById(R.id.maxBrightSwitch)
            lightSwitch.isChecked = true
        }

        if (SplashScreen.boolPosition) {
            val lightSwitch : CheckBox = findViewById(R.id.positionSwitch)
            lightSwitch.isChecked = true
        }

        if (SplashScreen.boolSensi) {
            val lightSwitch : CheckBox = findViewById(R.id.higherSensSwitch)
            lightSwitch.isChecked = true
        }

        if (SplashScreen.boolNiveauClassic) {
            val lightSwitch : CheckBox = findViewById(R.id.niveauClassicSwitch)
            lightSwitch.isChecked = true
        }

        if (SplashScreen.boolImageHD) {
            val lightSwitch : CheckBox = findViewById(R.id.imageHDSwitch)
            lightSwitch.isChecked = true
        }

        // The cms switch also swaps the unit label to the long text, and changeMesureLevel keeps
        // the label in step after later toggles.
        if (SplashScreen.boolCms) {
            val lightSwitch : CheckBox = findViewById(R.id.cmsMesureSwitch)
            lightSwitch.isChecked = true
            val unitMesure : TextView = findViewById(R.id.textView8)
            unitMesure.text = getString(R.string.distances_cms_text_long)
        }

        val size= Point()
        val windowManager =  applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealSize gives the full display in pixels, system bars included.
        windowManager.defaultDisplay.getRealSize(size)
        val screenWidth = size.x
        val screenHeigth = size.y

        // Dividing the panel's horizontal xdpi by the 160 baseline of DENSITY_DEFAULT gives a
        // scale, e.g. xdpi 480 gives 3.0; it can differ from displayMetrics.density, which
        // applyDimension uses below.
        val density : Float = resources.displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT

        // floor(...) + 1 adds a pixel even for whole results: density 3.0 gives 151 px, and
        // density 2.625 gives floor(131.25) + 1 = 132.
        val bigBareTall      = floor(density * 50f).toInt() + 1
        // 90 dp and 50 dp converted with the system density, e.g. 270 px and 150 px at density 3.
        val maxMarginTopBare = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, resources.displayMetrics)).toInt()
        val bannerViewHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics)).toInt()
        val bareHomeTall     = floor(56f * density).toInt() + 1

        val bareHome : ImageButton = findViewById(R.id.returnHomeButton2)
        // Only the later assignment takes effect, so the button ends up bareHomeTall high, e.g.
        // floor(168) + 1 = 169 px at density 3.
        bareHome.layoutParams.height = bigBareTall
        bareHome.layoutParams.height = bareHomeTall


        val caseOffset    = floor(density * 52f).toInt() + 1
        // A 4:3 area as wide as the screen, e.g. 1080 px wide gives 1440 px.
        val tableHeigth   = screenWidth * 4 / 3

        // Integer division: 1080x1920 gives 1 and takes this branch, while 1080x2340 gives 2 and
        // takes the else branch, so any ratio below 2.0 lands here.
        if (screenHeigth/screenWidth < 2) {

            val barTop: ConstraintLayout = findViewById(R.id.constrainTitle)
            barTop.layoutParams.height = bannerViewHeight
            val titrePaletMetre: TextView = findViewById(R.id.titleBooble)
            titrePaletMetre.layoutParams.height = bigBareTall

            val bannerView: LinearLayout = findViewById(R.id.bannerView)
            bannerView.layoutParams.height = bannerViewHeight
            val layoutParams = bannerView.layoutParams as ConstraintLayout.LayoutParams
            // UNSET clears the constraint, so the banner is anchored to the top of the title instead
            // of below it.
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToTop = titrePaletMetre.id
            // The layout params were changed in place, which does not trigger a new layout pass by
            // itself.
            bannerView.requestLayout()

            // With any reward earned, the banner keeps its space but is hidden; INVISIBLE rather
            // than GONE keeps the surrounding views where they are.
            if (SplashScreen.rewardNb > 0) {
                bannerView.visibility =  View.INVISIBLE
            }

        } else {

            val titrePaletMetre : TextView = findViewById(R.id.titleBooble)
            titrePaletMetre.layoutParams.height = bigBareTall

            // Space left under two title heights, the case offset, the table and the home button,
            // e.g. 1080x2340 at density 3: 2340 - 302 - 157 - 1440 - 169 = 272 px.
            val bannerHeight = screenHeigth - bigBareTall * 2 - caseOffset - tableHeigth - bareHomeTall

            val bannerView : LinearLayout = findViewById(R.id.bannerView)
            // In the 272 px example this exceeds the 270 px cap, so the banner gets 270 px;
            // otherwise it falls back to 50 dp, and bannerHeight itself is never used as a height.
            if (bannerHeight > maxMarginTopBare) {
                bannerView.layoutParams.height = maxMarginTopBare
            } else {
                bannerView.layoutParams.height = bannerViewHeight
            }

            val bareHome : ImageButton = findViewById(R.id.returnHomeButton2)
            val layoutParams = bareHome.layoutParams as ConstraintLayout.LayoutParams
            // The home button is detached from the bottom edge and placed below
            // constraintLayoutOption, with a top margin of bigBareTall.
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = (findViewById<ConstraintLayout>(R.id.constraintLayoutOption)).id
            layoutParams.topMargin = bigBareTall
            bareHome.requestLayout()
        }



        // The icon image is still set above, but with no rewards it is hidden while keeping its
        // space.
        if (SplashScreen.rewardNb == 0) {
            val starsButton : ImageView = findViewById(R.id.rewardIcon)
            starsButton.visibility = View.INVISIBLE
        }

        // onResume also uses app; onCreate always runs before onResume, so it is set by then.
        app = application as App

        val bannerView : LinearLayout = findViewById(R.id.bannerView)
        // onResume calls loadAd again right after this first creation, so a new screen loads the
        // banner twice.
        app.loadAd(bannerView)
    }

    override fun onResume() {
        val bannerView : LinearLayout = findViewById(R.id.bannerView)
        app.loadAd(bannerView)
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * A public method taking a View has the signature android:onClick expects; it only loads the
     * form, and the listener shows it after loading completes.
     */
    fun runConfidential(view: View) {

        form!!.load()
    }

    private fun showConsentForm() {
        form!!.show()
    }

    /**
     * Starts HomeScreen with the same extra and animation as onBackPressed, without finishing this
     * screen.
     */
    fun runHomeScreen(@Suppress("UNUSED_PARAMETER")view: View) {

        val intent = Intent(this, HomeScreen::class.java)

        intent.putExtra(
            "SansPub",
            true
        )

        startActivity(intent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    /**
     * Reads the checkbox by id rather than from the view argument, updates the shared flag so
     * other screens see the change at once, and saves it with apply(), which writes
     * asynchronously.
     */
    fun changeBrightLevel(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.maxBrightSwitch)
        SplashScreen.boolMaxBright = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolMaxBright", SplashScreen.boolMaxBright)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()
    }

    /**
     * Same pattern as changeBrightLevel, for the key "boolPosition".
     */
    fun changePositionLevel(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.positionSwitch)
        SplashScreen.boolPosition = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolPosition", SplashScreen.boolPosition)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()
    }

    fun changeSensiLevel(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.higherSensSwitch)
        SplashScreen.boolSensi = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolSensi", SplashScreen.boolSensi)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()
    }

    fun changeNiveau(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.niveauClassicSwitch)
        SplashScreen.boolNiveauClassic = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolNiveauClassic", SplashScreen.boolNiveauClassic)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()

    }

    fun changeImageHD(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.imageHDSwitch)
        SplashScreen.boolImageHD = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolImageHD", SplashScreen.boolImageHD)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()

    }

    /**
     * Besides saving the flag, this also switches the unit label between the long and short texts.
     */
    fun changeMesureLevel(view: View) {

        val lightSwitch : CheckBox = findViewById(R.id.cmsMesureSwitch)
        SplashScreen.boolCms = lightSwitch.isChecked

        val sharedPref = getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        //open Editor for the SharedPreferences file

        sharedPrefEditor.putBoolean("boolCms", SplashScreen.boolCms)
        // write your data to the sharedPreferences
        sharedPrefEditor.apply()



        val unitMesure : TextView = findViewById(R.id.textView8)
        if (SplashScreen.boolCms) {
            unitMesure.text = getString(R.string.distances_cms_text_long)
        } else {
            unitMesure.text = getString(R.string.distances_cms_text_short)
        }
    }

    /**
     * super is not called, so back does not pop this screen; like runHomeScreen, it starts a new
     * HomeScreen.
     */
    override fun onBackPressed() {
        val intent = Intent(this, HomeScreen::class.java)
        intent.putExtra(
            "SansPub",
            true
        )

        startActivity(intent)
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }


}
