/*
 * Robolectric tests of AdjustBall. They cover dragging and validating a ball, leaving with back,
 * and the zoom buttons' pressed look. Setup resets the static CameraXScene and SelectBall state
 * that AdjustBall and BallView read: a blank 1200×1600 picture, the jack at (600, 1300) with
 * radius 80, no stored balls, and a ball starting at (600, 900). After each action the main
 * looper's clock is advanced 600 ms so delayed work can finish.
 */
package com.welravel.paletmetre.cameraAll

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton

import com.welravel.paletmetre.R
import com.welravel.paletmetre.cameraAll.adjust.AdjustBall
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.cameraAll.views.BallView
import com.welravel.paletmetre.menu.SplashScreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.time.Duration

import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdjustBallTest {

    /**
     * The companion fields are static and survive between tests, so every test starts from these
     * values.
     */
    @Before
    fun jackAndBall() {
        CameraXScene.bitmapOrigin = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888)
        CameraXScene.jackCenter = PointF(600f, 1300f)
        CameraXScene.jackRadius = 80f
        CameraXScene.ballsCenter = ArrayList()
        CameraXScene.arrowsCenter = ArrayList()
        SelectBall.eventBall = PointF(600f, 900f)
        // boolBright false makes the screen use bitmapOrigin, the only bitmap set here.
        SplashScreen.boolBright = false
    }

    private fun open(): AdjustBall {
        val adjust = Robolectric.buildActivity(AdjustBall::class.java).setup().get()
        val ball = adjust.findViewById<BallView>(R.id.pictureBall)
        // Draws once before any touch; the tests read the view's scale and hit-test against it
        // afterwards.
        ball.draw(Canvas(Bitmap.createBitmap(ball.width, ball.height, Bitmap.Config.ARGB_8888)))
        return adjust
    }

    /**
     * Advances the looper clock so tasks posted with delays up to 600 ms run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun aDraggedBallIsStoredWithItsContactPointFacingTheJack() {
        val adjust = open()
        val ball = adjust.findViewById<BallView>(R.id.pictureBall)
        val scale = ball.scale
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; times are 0
        // since only positions matter.
        fun touch(action: Int, x: Float, y: Float) = ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // A gesture cancelled by the system leaves no finger down.
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_CANCEL, 100f, 100f)
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // Each step stays inside the hit box around the last point; the first only sets that point.
        for (step in 0..10) touch(MotionEvent.ACTION_MOVE, 100f + 4 * step, 100f + 6 * step)
        // The finger ends 40 px right of and 60 px below where it went down, matching the last
        // move step (100+4×10, 100+6×10).
        touch(MotionEvent.ACTION_UP, 140f, 160f)

        adjust.findViewById<View>(R.id.validateBallButton).performClick()
        idle()
        // The test expects the ball to move by half the finger's travel in picture pixels. At
        // scale 0.5, for example, 40 view pixels give 40/(2×0.5) = 40 picture pixels.
        val moved = PointF(600f + 40f / (2 * scale), 900f + 60f / (2 * scale))
        assertEquals(1, CameraXScene.ballsCenter.size)
        assertEquals(moved.x, CameraXScene.ballsCenter[0].x, 0.01f)
        assertEquals(moved.y, CameraXScene.ballsCenter[0].y, 0.01f)
        // The contact point lies 0.585 jack radius from the ball's centre, towards the jack.
        val toJack = PointF(600f - moved.x, 1300f - moved.y)
        val length = hypot(toJack.x, toJack.y)
        assertEquals(moved.x + toJack.x / length * 0.585f * 80f, CameraXScene.arrowsCenter[0].x, 0.05f)
        assertEquals(moved.y + toJack.y / length * 0.585f * 80f, CameraXScene.arrowsCenter[0].y, 0.05f)
        // Validating also opens SelectBall and finishes AdjustBall.
        assertEquals(SelectBall::class.java.name, shadowOf(adjust).nextStartedActivity.component!!.className)
        assertTrue(adjust.isFinishing)
    }

    @Test
    fun backReturnsWithoutStoringTheBall() {
        val adjust = open()
        adjust.onBackPressed()
        idle()
        assertEquals(0, CameraXScene.ballsCenter.size)
        assertEquals(SelectBall::class.java.name, shadowOf(adjust).nextStartedActivity.component!!.className)
    }

    @Test
    fun aZoomButtonLooksPressedUntilItsZoomIsDone() {
        val adjust = open()
        for ((id, pressed, white) in listOf(Triple(R.id.zoomMoreButton, R.drawable.zoominblackround, R.drawable.zoominwhiteround),
                Triple(R.id.zoomMinusButton, R.drawable.zoomoutblackround, R.drawable.zoomoutwhiteround))) {
            val button = adjust.findViewById<ImageButton>(id)
            button.performClick()
            // Comparing constantState matches two drawables loaded from the same resource.
            assertEquals(adjust.getDrawable(pressed)!!.constantState, button.drawable.constantState)
            idle()
            assertEquals(adjust.getDrawable(white)!!.constantState, button.drawable.constantState)
        }
    }
}
