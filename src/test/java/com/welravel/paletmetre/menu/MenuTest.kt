/*
 * Tests the menu screens HomeScreen and Option, and a restart through SplashScreen. Option writes
 * each check box to the preferences file MyPrefsFile, SplashScreen reads them back into its static
 * flags, and Option shows those flags; one test walks that whole round trip. The @Before method
 * puts the static flags in a known state. started() pops the next started activity from
 * Robolectric's record, so each check sees only one new start.
 */
package com.welravel.paletmetre.menu

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.CameraXScene

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * This is the same preferences file that Option writes and SplashScreen reads.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

    @Before
    fun resetOptions() {
        // boolMaxBright starts true and the other flags false, so one click on each box flips it
        // to the value checked below.
        SplashScreen.boolMaxBright = true
        SplashScreen.boolPosition = false
        SplashScreen.boolSensi = false
        SplashScreen.boolNiveauClassic = false
        SplashScreen.boolImageHD = false
        SplashScreen.boolCms = false
        SplashScreen.rewardNb = 0
    }

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun homeOpensOptionsAndTheCameraOnceThePermissionIsGranted() {
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()

        home.findViewById<View>(R.id.optionButton).performClick()
        assertEquals(Option::class.java.name, started(home))

        home.findViewById<View>(R.id.cameraButton).performClick()
        // Without the camera permission the button starts nothing and asks for CAMERA instead.
        assertNull(started(home))
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // The results are fed back by hand: a denial starts nothing, and a grant starts
        // CameraXScene.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(started(home))
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CameraXScene::class.java.name, started(home))

        // Once the permission is already held, the button skips the request and starts the camera
        // screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        home.findViewById<View>(R.id.cameraButton).performClick()
        assertEquals(CameraXScene::class.java.name, started(home))
    }

    @Test
    fun eachOptionIsStoredUnderTheKeyThatTheSplashReads() {
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        val label = option.findViewById<TextView>(R.id.textView8)
        // With boolCms false the label shows the short text.
        assertEquals(option.getString(R.string.distances_cms_text_short), label.text.toString())
        val boxes = mapOf(R.id.positionSwitch to "boolPosition", R.id.higherSensSwitch to "boolSensi",
            R.id.niveauClassicSwitch to "boolNiveauClassic", R.id.imageHDSwitch to "boolImageHD",
            R.id.cmsMesureSwitch to "boolCms")
        // Each box starts unchecked, so one click must store true under its key.
        for ((id, key) in boxes) {
            option.findViewById<CheckBox>(id).performClick()
            assertTrue(key, prefs.getBoolean(key, false))
        }
        option.findViewById<CheckBox>(R.id.maxBrightSwitch).performClick()
        // maxBright starts checked, so a click must store false; the default of true makes the
        // check fail if nothing was written.
        assertEquals(false, prefs.getBoolean("boolMaxBright", true))
        // The cms click in the loop has switched the label to the long text.
        assertEquals(option.getString(R.string.distances_cms_text_long), label.text.toString())

        // A new start reads them back, and Option shows them.
        resetOptions()
        // resetOptions has put the flags back, so only values that SplashScreen reads from the
        // file can check the boxes below.
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Advancing the main looper by SPLASH_TIME runs the splash's delayed work, which finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPLASH_TIME.toLong()))
        assertTrue(splash.isFinishing)
        val again = Robolectric.buildActivity(Option::class.java).setup().get()
        for (id in boxes.keys) assertTrue(again.findViewById<CheckBox>(id).isChecked)
        assertEquals(false, again.findViewById<CheckBox>(R.id.maxBrightSwitch).isChecked)
        assertEquals(again.getString(R.string.distances_cms_text_long), again.findViewById<TextView>(R.id.textView8).text.toString())

        // Unchecking cms brings the short label back.
        again.findViewById<CheckBox>(R.id.cmsMesureSwitch).performClick()
        assertEquals(again.getString(R.string.distances_cms_text_short), again.findViewById<TextView>(R.id.textView8).text.toString())
    }

    @Test
    fun optionsGoHomeByButtonAndBack() {
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        option.findViewById<View>(R.id.returnHomeButton2).performClick()
        assertEquals(HomeScreen::class.java.name, started(option))
        // The back key leads to HomeScreen, as the button does.
        option.onBackPressed()
        assertEquals(HomeScreen::class.java.name, started(option))
    }

    @Test
    fun consentFormOpensTheStoreOnlyForTheAdFreeChoice() {
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        // The form offers three choices. Only the third, index 2, must start a VIEW intent for the
        // store page; the others start nothing.
        for (choice in 0..2) {
            option.findViewById<View>(R.id.consentButton).performClick()
            val form = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(3, form.items.size)
            form.clickOnItem(choice)
            val store = shadowOf(option).nextStartedActivity
            if (choice < 2) {
                assertNull(store)
            } else {
                assertEquals(Intent.ACTION_VIEW, store.action)
                assertEquals("https://play.google.com/store/apps/details?id=com.welravel.paletmetrePremium", store.dataString)
            }
        }
    }

    @Test
    fun bannerAndRewardIcon() {
        // rewardNb 2 makes the reward icon visible; with 0 below it stays invisible.
        SplashScreen.rewardNb = 2
        val option = Robolectric.buildActivity(Option::class.java).setup().get()
        val banner = option.findViewById<LinearLayout>(R.id.bannerView)
        assertEquals(1, banner.childCount)
        (option.application as App).loadAd(banner)
        assertEquals(1, banner.childCount)
        assertEquals(View.VISIBLE, option.findViewById<View>(R.id.rewardIcon).visibility)

        SplashScreen.rewardNb = 0
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        assertEquals(1, home.findViewById<LinearLayout>(R.id.bannerView).childCount)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.rewardIcon).visibility)
    }
}
