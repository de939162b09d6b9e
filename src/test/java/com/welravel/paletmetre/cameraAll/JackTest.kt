/*
 * Robolectric tests of the path that picks the jack. They cover a tap on ScreenshotScene, the
 * first zoom and the validation in AdjustJack, and the route from a tapped jack in SelectBall on
 * two screen shapes. Each test uses a blank 2460×3280 picture as both the original and bright
 * bitmap and turns the full-brightness option on. Views are drawn into throwaway bitmaps so the
 * image view lays out, becomes ready and applies pending scale changes.
 */
package com.welravel.paletmetre.cameraAll

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.cameraAll.adjust.AdjustJack
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.cameraAll.views.SelectView
import com.welravel.paletmetre.menu.SplashScreen

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JackTest {

    @Before
    fun picture() {
        CameraXScene.bitmapOrigin = Bitmap.createBitmap(2460, 3280, Bitmap.Config.ARGB_8888)
        // The same bitmap for both means the boolBright choice cannot change what is shown.
        CameraXScene.bitmapBright = CameraXScene.bitmapOrigin
        SplashScreen.boolBright = false
        // With this on, applyMaxBright sets the window to BRIGHTNESS_OVERRIDE_FULL, which the
        // first test checks.
        SplashScreen.boolMaxBright = true
    }

    /**
     * Renders the view into a bitmap of its own size, which runs its draw-time work.
     */
    private fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    @Test
    fun aTapOnThePictureOpensAdjustJackThere() {
        // The extra makes ScreenshotScene show the last_picture toast.
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenshotScene::class.java).putExtra("lastPicture", true)
        val scene = Robolectric.buildActivity(ScreenshotScene::class.java, intent).setup().get()
        assertEquals(scene.getString(R.string.last_picture), ShadowToast.getTextOfLatestToast())
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, scene.window.attributes.screenBrightness)

        val picture = scene.findViewById<View>(R.id.pictureScreenshot)
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
        // The stored tap includes the view's own offset, so it is in the parent's coordinates.
        assertEquals(100f + picture.x, ScreenshotScene.xEvent)
        assertEquals(150f + picture.y, ScreenshotScene.yEvent)
        assertEquals(AdjustJack::class.java.name, shadowOf(scene).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun adjustJackZoomsOnTheTapAndTakesTheJackUnderTheRing() {
        val adjust = Robolectric.buildActivity(AdjustJack::class.java).setup().get()
        val picture = adjust.findViewById<SubsamplingScaleImageView>(R.id.pictureJack)
        // The tap is set before the first draw, so onReady reads it when the view becomes ready:
        // 60% across and 40% down the view.
        ScreenshotScene.xEvent = picture.x + picture.width * 0.6f
        ScreenshotScene.yEvent = picture.y + picture.height * 0.4f
        draw(picture)
        // A second draw applies the scale and centre that onReady set.
        draw(picture)
        // The first zoom is minScale times JACK_ZOOM (4).
        assertEquals(picture.minScale * 4f, picture.scale, 0.001f)
        // At the fitted scale the tap maps to the same fraction of the picture: 0.6×2460 = 1476
        // and 0.4×3280 = 1312.
        assertEquals(2460 * 0.6f, picture.center!!.x, 2f)
        assertEquals(3280 * 0.4f, picture.center!!.y, 2f)

        // The test puts picture point (700, 900) under the view's centre, where the ring is, at
        // scale 2.
        picture.setScaleAndCenter(2f, PointF(700f, 900f))
        draw(picture)
        adjust.findViewById<View>(R.id.validateJackButton).performClick()
        assertEquals(700f, CameraXScene.jackCenter.x, 0.5f)
        assertEquals(900f, CameraXScene.jackCenter.y, 0.5f)
        // At scale 2, the ring's width divided by the scale is ring.width / 2 picture pixels.
        assertEquals(adjust.findViewById<View>(R.id.jackRing).width / 2f, CameraXScene.jackRadius, 0.01f)
        assertEquals(SelectBall::class.java.name, shadowOf(adjust).nextStartedActivity.component!!.className)
    }

    @Test
    fun adjustTheJackFromSelectBallOpensOnTheTappedJackOnBothScreenShapes() {
        // The jack sits at the picture's centre, and no balls are stored.
        CameraXScene.jackCenter = PointF(1230f, 1700f)
        CameraXScene.ballsCenter = ArrayList()
        CameraXScene.arrowsCenter = ArrayList()
        // 411×731 dp and 411×891 dp at xxhdpi give layoutTitle's integer height-to-width ratio of
        // 1 and 2. The two screens therefore take its two branches.
        for (screen in listOf("w411dp-h731dp-xxhdpi", "w411dp-h891dp-xxhdpi")) {
            RuntimeEnvironment.setQualifiers(screen)
            val select = Robolectric.buildActivity(SelectBall::class.java).setup().get()
            val view = select.findViewById<SelectView>(R.id.pictureBall)
            draw(view)
            // Taps the view point over the jack's centre, whatever zoom SelectView chose.
            val jack = view.sourceToViewCoord(CameraXScene.jackCenter)!!
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, jack.x, jack.y, 0))
            // Picks the first item of the dialog the tap opened; the test then expects SelectBall
            // to have started AdjustJack.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

            // AdjustJack is built from the very intent SelectBall started, so it opens as it would
            // in the app.
            val adjust = Robolectric.buildActivity(AdjustJack::class.java, shadowOf(select).nextStartedActivity).setup().get()
            val picture = adjust.findViewById<SubsamplingScaleImageView>(R.id.pictureJack)
            draw(picture)
            draw(picture)
            // The jack should come back within 3 picture pixels of where it was tapped on either
            // screen shape.
            assertEquals(screen, 1230f, picture.center!!.x, 3f)
            assertEquals(screen, 1700f, picture.center!!.y, 3f)
        }
    }
}
