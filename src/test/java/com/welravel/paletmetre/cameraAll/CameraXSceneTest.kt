/*
 * Robolectric tests of CameraXScene. They cover the level-triggered capture, the capture on tap
 * when there is no rotation sensor, the level drawing, the torch switch and a failed capture. Each
 * test writes a 400×300 JPEG of one colour and points the camera.picture property at it. It also
 * resets the SplashScreen options and the reward count, which are static and would otherwise carry
 * over. Rotation readings are pushed through the shadow SensorManager as quaternion vector values,
 * and the main looper is idled so the scene handles them.
 */
package com.welravel.paletmetre.cameraAll

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton

import androidx.camera.core.CameraX

import com.welravel.paletmetre.R
import com.welravel.paletmetre.menu.SplashScreen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraXSceneTest {

    /**
     * A fresh temporary directory per test, deleted afterwards, holds the JPEG.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The sensor exists only in tests that call addSensor; the others run as on a device with no
     * rotation sensor.
     */
    private val rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    @Before
    fun takeablePicture() {
        val picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // One flat colour means any pixel of the stored pictures can be checked against known
        // channel values.
        picture.eraseColor(Color.rgb(100, 120, 140))
        val file = folder.newFile("picture.jpg")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // aFailedCaptureLeavesTheCameraOpen clears this property to get a capture that fails.
        System.setProperty("camera.picture", file.path)
        SplashScreen.boolImageHD = false
        SplashScreen.boolSensi = false
        SplashScreen.boolNiveauClassic = false
        SplashScreen.rewardNb = 0
    }

    @After
    fun noPicture() {
        System.clearProperty("camera.picture")
    }

    private fun openCamera(): CameraXScene {
        val camera = Robolectric.buildActivity(CameraXScene::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return camera
    }

    /** Readings of the rotation vector. */
    private fun readings(values: FloatArray, count: Int) {
        // The same event is sent count times to every listener registered with the shadow
        // SensorManager.
        val event = SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values).build()
        repeat(count) { shadowOf(sensorManager).sendSensorEventToListeners(event) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Readings of the phone tilted about its x axis. */
    private fun tilt(degrees: Double, count: Int) = readings(floatArrayOf(sin(Math.toRadians(degrees) / 2).toFloat(), 0f, 0f), count)

    /**
     * Allows 8 levels per channel, to absorb JPEG rounding and resampling.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue("$expected ~ $actual", abs(expected - actual) <= 8)

    @Test
    fun twentyLevelReadingsTakeThePictureAndSpendTheLastReward() {
        shadowOf(sensorManager).addSensor(rotationSensor)
        SplashScreen.rewardNb = 1
        // The reward count is set before opening so the scene sees one reward left.
        val camera = openCamera()
        // Readings count only after the first second.
        Thread.sleep(1100)
        // The higher sensitivity allows 1.5 degrees: 2 degrees starts the count again.
        camera.findViewById<CompoundButton>(R.id.sensiSwitch).performClick()
        assertTrue(app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("boolSensi", false))
        // tilt(d) sends the vector (sin(d/2), 0, 0), a turn of d degrees about x. 2 degrees gives
        // about 0.01745. The count resets at the 2-degree reading, so the 19 readings at 0.5
        // degrees fall one short of 20.
        tilt(0.0, 19)
        tilt(2.0, 1)
        tilt(0.5, 19)
        assertNull(shadowOf(camera).nextStartedActivity)

        // The twentieth level reading since the reset takes the picture.
        tilt(0.0, 1)
        val next = shadowOf(camera).nextStartedActivity
        assertEquals(ScreenshotScene::class.java.name, next.component!!.className)
        // Spending the only reward marks the next screen's picture as the last one and saves 0
        // under intReward.
        assertTrue(next.getBooleanExtra("lastPicture", false))
        assertTrue(camera.isFinishing)
        assertEquals(0, SplashScreen.rewardNb)
        assertEquals(0, app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getInt("intReward", -1))
        assertFalse(SplashScreen.rewardStatus)

        val origin = CameraXScene.bitmapOrigin!!
        val bright = CameraXScene.bitmapBright!!
        // With boolImageHD off, both stored pictures are 2460×3280, not the JPEG's 400×300.
        assertEquals(listOf(2460, 3280), listOf(origin.width, origin.height))
        assertEquals(listOf(2460, 3280), listOf(bright.width, bright.height))
        val o = origin.getPixel(1000, 2000)
        val b = bright.getPixel(1000, 2000)
        assertNear(100, Color.red(o))
        // The bright picture should be about 50 above the original in every channel; red starts
        // near the JPEG's 100.
        assertNear(Color.red(o) + 50, Color.red(b))
        assertNear(Color.green(o) + 50, Color.green(b))
        assertNear(Color.blue(o) + 50, Color.blue(b))
    }

    @Test
    fun aRestartedCameraListensAgainAndUpsideDownCountsAsLevel() {
        shadowOf(sensorManager).addSensor(rotationSensor)
        val controller = Robolectric.buildActivity(CameraXScene::class.java).setup()
        // A full pause/stop and start/resume cycle checks that listening resumes after the scene
        // was stopped.
        controller.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1100)
        // Half a turn about the y axis: screen down, roll 180.
        readings(floatArrayOf(0f, 1f, 0f), 20)
        // Roll 180 counts as level, so 20 screen-down readings take the picture.
        assertEquals(ScreenshotScene::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutARotationSensorATapTakesTheHdPicture() {
        // Without addSensor there is no rotation sensor. HD is on and two rewards are left.
        SplashScreen.boolImageHD = true
        SplashScreen.rewardNb = 2
        val camera = openCamera()
        // A dialog shows on opening and the sensitivity switch is hidden, since there is no
        // sensor.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.INVISIBLE, camera.findViewById<View>(R.id.sensiSwitch).visibility)

        camera.findViewById<View>(R.id.viewRotation).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(camera).nextStartedActivity
        assertEquals(ScreenshotScene::class.java.name, next.component!!.className)
        // With a reward still left after this picture, the intent carries no lastPicture extra.
        assertFalse(next.hasExtra("lastPicture"))
        assertEquals(1, SplashScreen.rewardNb)
        // The HD picture keeps the JPEG's pixel count with width and height swapped: 400×300
        // becomes 300×400.
        assertEquals(listOf(300, 400), listOf(CameraXScene.bitmapOrigin!!.width, CameraXScene.bitmapOrigin!!.height))
    }

    @Test
    fun theLevelDrawsTheBubbleOrTwoDiscsThatCancelOutWhenFlat() {
        for (classic in listOf(true, false)) {
            SplashScreen.boolNiveauClassic = classic
            // canvas is the scene's level view; it is drawn at its laid-out size without any
            // sensor reading.
            val level = openCamera().canvas
            val bitmap = Bitmap.createBitmap(level.width, level.height, Bitmap.Config.ARGB_8888)
            level.draw(Canvas(bitmap))
            val centre = bitmap.getPixel(level.width / 2, level.height / 2)
            // Flat, the classic level shows its blue bubble at the centre, while the other style
            // leaves the centre transparent.
            assertEquals(if (classic) Color.parseColor("#1499ff") else Color.TRANSPARENT, centre)
        }
    }

    @Test
    fun flashSwitchTurnsTheTorchOnAndOff() {
        // CameraX.torchOn is the state read back after each click of the switch.
        val flash = openCamera().findViewById<CompoundButton>(R.id.flashSwitch)
        flash.performClick()
        assertTrue(CameraX.torchOn)
        flash.performClick()
        assertFalse(CameraX.torchOn)
    }

    @Test
    fun aFailedCaptureLeavesTheCameraOpen() {
        // With no picture path, the capture triggered by the tap fails.
        System.clearProperty("camera.picture")
        val camera = openCamera()
        camera.findViewById<View>(R.id.viewRotation).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No next screen is started and the scene stays open for another try.
        assertNull(shadowOf(camera).nextStartedActivity)
        assertFalse(camera.isFinishing)
    }
}
