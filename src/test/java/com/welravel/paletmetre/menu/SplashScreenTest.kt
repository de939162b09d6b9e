/*
 * Tests start-up: SplashScreen fills its static flags from the stored preferences and, after
 * exactly SPLASH_TIME ms on the main looper, starts HomeScreen and finishes. The stored values are
 * the opposite of the flags set beforehand, so each assertion at the end shows the value came from
 * the file.
 */
package com.welravel.paletmetre.menu

import android.content.Context
import android.os.Looper
import android.widget.TextView

import com.welravel.paletmetre.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun splashShowsTheVersionThenOpensHomeWithTheStoredOptions() {
        SplashScreen.boolMaxBright = true
        SplashScreen.rewardNb = 0
        SplashScreen.rewardStatus = false
        // commit() writes synchronously, so the values are stored before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
            .putBoolean("boolMaxBright", false).putBoolean("boolPosition", true).putBoolean("boolSensi", true)
            .putBoolean("boolNiveauClassic", true).putBoolean("boolImageHD", true).putBoolean("boolCms", true)
            .putInt("intReward", 3).commit()

        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        assertEquals("Version 1.0", splash.findViewById<TextView>(R.id.versionTextView).text.toString())

        // 100 ms short of SPLASH_TIME nothing has started yet; the last 100 ms is what starts
        // HomeScreen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPLASH_TIME - 100L))
        assertNull(shadowOf(splash).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, home.component!!.className)
        // A stored intReward of 3 gives rewardNb 3, sets rewardStatus and passes SansPub as true
        // to HomeScreen.
        assertTrue(home.getBooleanExtra("SansPub", false))
        assertTrue(splash.isFinishing)
        assertFalse(SplashScreen.boolMaxBright)
        assertTrue(SplashScreen.boolPosition && SplashScreen.boolSensi && SplashScreen.boolNiveauClassic &&
            SplashScreen.boolImageHD && SplashScreen.boolCms)
        assertEquals(3, SplashScreen.rewardNb)
        assertTrue(SplashScreen.rewardStatus)
    }
}
