/*
 * Tests the SelectBall screen, which shows the photo in a SelectView and turns taps on it into
 * dialogs or new activities. The @Before method paints a fixed 1200×1600 picture with two balls
 * and sets the static scene data on CameraXScene and the flags on SplashScreen that the activity
 * reads. Each test then builds a fresh activity and draws its picture view once. It then sends
 * touch events placed with sourceToViewCoord and checks the dialog shown, the shared lists or the
 * next activity started.
 */
package com.welravel.paletmetre.cameraAll

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton

import com.welravel.paletmetre.R
import com.welravel.paletmetre.cameraAll.adjust.AdjustBall
import com.welravel.paletmetre.cameraAll.adjust.AdjustJack
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.cameraAll.views.SelectView
import com.welravel.paletmetre.menu.HomeScreen
import com.welravel.paletmetre.menu.SplashScreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * NATIVE graphics mode makes Bitmap and Canvas really paint pixels, which the getPixel checks in
 * the arrow and brightness tests depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectBallTest {

    /**
     * Background colour of the test picture; the brightness test expects it back at pixel (10,10)
     * once the bright picture is switched off.
     */
    private val ground = Color.rgb(120, 110, 100)
    /**
     * Ball centres in picture pixels; both balls are drawn with radius 60, so the offset taps
     * below, about 32 and 34 px from a centre, land inside them.
     */
    private val green = PointF(300f, 400f)
    private val white = PointF(900f, 700f)

    @Before
    fun pictureWithTwoBalls() {
        val picture = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888)
        picture.eraseColor(ground)
        val canvas = Canvas(picture)
        canvas.drawCircle(green.x, green.y, 60f, Paint().apply { color = Color.rgb(0, 200, 0) })
        canvas.drawCircle(white.x, white.y, 60f, Paint().apply { color = Color.rgb(250, 250, 250) })
        CameraXScene.bitmapOrigin = picture
        // bitmapBright is plain yellow, so one pixel read tells whether the view draws it or the
        // picture with the balls.
        CameraXScene.bitmapBright = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        // The jack sits below both balls; its distances to them set the order the ordering test
        // expects.
        CameraXScene.jackCenter = PointF(600f, 1300f)
        CameraXScene.jackRadius = 80f
        // Fresh lists each time, as tests add balls and arrows to these shared lists and
        // SelectBall reorders and removes from them.
        CameraXScene.ballsCenter = ArrayList()
        CameraXScene.arrowsCenter = ArrayList()
        // boolBright false means the plain picture is shown first; the arrow test switches boolCms
        // itself to cover both modes.
        SplashScreen.boolBright = false
        SplashScreen.boolCms = false
        SplashScreen.rewardStatus = false
        SplashScreen.rewardNb = 0
    }

    /**
     * setup() drives the activity through create, start and resume, so its views exist and are
     * laid out before the test touches them.
     */
    private fun open(): SelectBall = Robolectric.buildActivity(SelectBall::class.java).setup().get()

    /**
     * Renders the view into a bitmap of the view's own size so its pixels can be read.
     */
    private fun drawn(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Converts a picture point to view coordinates, sends only an ACTION_DOWN there and returns
     * the view point; the !! fails the test if the view cannot map the point.
     */
    private fun tap(view: SelectView, source: PointF): PointF {
        val point = view.sourceToViewCoord(source)!!
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        return point
    }

    /**
     * Robolectric removes the intent it returns from its record of started activities, so each
     * call reports the next start not yet checked, or null when there is none.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Draws the view once and discards the result, so the view has been through a draw before any
     * tap or coordinate conversion.
     */
    private fun picture(activity: Activity): SelectView = activity.findViewById<SelectView>(R.id.pictureBall).also { drawn(it) }

    @Test
    fun aTapOnFreeGroundFindsTheBallThere() {
        val select = open()
        val view = picture(select)
        // The tap is 25 px right of and 20 px above the green centre; the found ball must lie
        // within 3 px of the true centre, not at the tap.
        tap(view, PointF(green.x + 25f, green.y - 20f))
        assertEquals(green.x, SelectBall.eventBall.x, 3f)
        assertEquals(green.y, SelectBall.eventBall.y, 3f)
        assertEquals(AdjustBall::class.java.name, started(select))

        tap(view, PointF(white.x - 30f, white.y + 15f))
        assertEquals(white.x, SelectBall.eventBall.x, 3f)
        assertEquals(white.y, SelectBall.eventBall.y, 3f)

        // Nothing is drawn near (1000, 250), so eventBall is expected to be the tap point itself:
        // its view coordinate divided by the view's scale.
        val ground = tap(view, PointF(1000f, 250f))
        assertEquals(ground.x / view.scale, SelectBall.eventBall.x, 0.01f)
        assertEquals(ground.y / view.scale, SelectBall.eventBall.y, 0.01f)
        assertEquals(AdjustBall::class.java.name, started(select))
    }

    @Test
    fun theJackDialogOffersToDeleteTheJackOnlyWhileNoBallIsStored() {
        var select = open()
        var view = picture(select)
        // A tap on the jack centre opens a list dialog instead of starting an activity.
        tap(view, CameraXScene.jackCenter)
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // There are four items while ballsCenter is empty; item 2 leads to ScreenshotScene and
        // item 0 to AdjustJack.
        assertEquals(4, dialog.items.size)
        dialog.clickOnItem(2)
        assertEquals(ScreenshotScene::class.java.name, started(select))
        tap(view, CameraXScene.jackCenter)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(AdjustJack::class.java.name, started(select))
        // yEvent must be the jack's y in the view plus the view's own offset in its parent, within
        // half a pixel.
        assertEquals(view.sourceToViewCoord(CameraXScene.jackCenter)!!.y + view.y, ScreenshotScene.yEvent, 0.5f)

        CameraXScene.ballsCenter.add(PointF(green.x, green.y))
        CameraXScene.arrowsCenter.add(PointF(green.x, green.y + 40f))
        // A new activity is opened so that the stored ball is read at start.
        select = open()
        view = picture(select)
        tap(view, CameraXScene.jackCenter)
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // With a ball stored the dialog has one item fewer, and item 1 starts AdjustBall at the
        // jack's x.
        assertEquals(3, dialog.items.size)
        dialog.clickOnItem(1)
        assertEquals(AdjustBall::class.java.name, started(select))
        assertEquals(CameraXScene.jackCenter.x, SelectBall.eventBall.x, 0.5f)
    }

    @Test
    fun ballsAreOrderedNearestFirstAndADeletedBallTakesItsArrow() {
        val far = PointF(100f, 100f)
        CameraXScene.ballsCenter.addAll(listOf(far, green, white))
        val arrows = listOf(PointF(1f, 1f), PointF(2f, 2f), PointF(3f, 3f))
        CameraXScene.arrowsCenter.addAll(arrows)
        val select = open()
        // Distances from the jack at (600,1300): white about 671, green about 949, far exactly
        // 1300. Opening the activity must therefore reorder the balls to white, green, far, with
        // each arrow moving along with its ball.
        assertEquals(listOf(white, green, far), CameraXScene.ballsCenter)
        assertEquals(listOf(arrows[2], arrows[1], arrows[0]), CameraXScene.arrowsCenter)

        tap(picture(select), green)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // After sorting, green is second, so the dialog title names ball 2.
        assertEquals(select.getString(R.string.ballString) + " 2 " + select.getString(R.string.touchString), dialog.title.toString())
        // Item 2 removes the tapped ball and the arrow at the same index, leaving white and far
        // with arrows (3,3) and (1,1).
        dialog.clickOnItem(2)
        assertEquals(listOf(white, far), CameraXScene.ballsCenter)
        assertEquals(listOf(arrows[2], arrows[0]), CameraXScene.arrowsCenter)
    }

    @Test
    fun eachBallGetsItsArrowFromTheJackInBothModes() {
        CameraXScene.ballsCenter.add(white)
        // Here the stored arrow point is the ball centre itself.
        CameraXScene.arrowsCenter.add(PointF(white.x, white.y))
        for (cms in listOf(false, true)) {
            SplashScreen.boolCms = cms
            val view = picture(open())
            // This is the midpoint of the jack (600,1300) and the white ball (900,700), that is
            // (750,1000) in the picture. The line from jack to ball must be drawn there in the
            // asserted colour whether boolCms is set or not.
            val middle = view.sourceToViewCoord((CameraXScene.jackCenter.x + white.x) / 2, (CameraXScene.jackCenter.y + white.y) / 2)!!
            assertEquals("cms $cms", Color.parseColor("#fE0020"), drawn(view).getPixel(middle.x.toInt(), middle.y.toInt()))
        }
    }

    @Test
    fun theBrightnessButtonSwapsThePicture() {
        val select = open()
        val view = picture(select)
        val button = select.findViewById<ImageButton>(R.id.brightButton1)
        // The first click turns brightness on: the flag is set, the icon changes and the view
        // draws bitmapBright. The second click undoes all three.
        button.performClick()
        assertTrue(SplashScreen.boolBright)
        // Comparing constantState checks that both show the same drawable resource, since
        // getDrawable returns a new Drawable object on each call.
        assertEquals(select.getDrawable(R.drawable.lightblackround)!!.constantState, button.drawable.constantState)
        assertEquals(Color.YELLOW, drawn(view).getPixel(10, 10))
        button.performClick()
        assertEquals(select.getDrawable(R.drawable.lightwhiteround)!!.constantState, button.drawable.constantState)
        assertEquals(ground, drawn(view).getPixel(10, 10))
    }

    @Test
    fun leavingGoesThroughTheAdUnlessRewarded() {
        CameraXScene.ballsCenter.add(green)
        CameraXScene.arrowsCenter.add(green)
        // With a reward active, leaving by the rotation button goes straight to the camera screen
        // and empties the stored balls.
        SplashScreen.rewardStatus = true
        var select = open()
        select.findViewById<View>(R.id.rotationButton).performClick()
        assertEquals(CameraXScene::class.java.name, started(select))
        assertEquals(0, CameraXScene.ballsCenter.size)

        CameraXScene.ballsCenter.add(green)
        CameraXScene.arrowsCenter.add(green)
        // Without a reward the same click must still start CameraXScene at once and clear the
        // stored arrows, and the picture must stop showing the jack.
        SplashScreen.rewardStatus = false
        select = open()
        select.findViewById<View>(R.id.rotationButton).performClick()
        assertEquals(CameraXScene::class.java.name, started(select))
        assertEquals(0, CameraXScene.arrowsCenter.size)
        assertFalse(select.findViewById<SelectView>(R.id.pictureBall).showJack)
        select.findViewById<View>(R.id.optionButton2).performClick()
        assertEquals(HomeScreen::class.java.name, started(select))

        // infoButton both starts ZoomScene and finishes SelectBall, so the back-key check needs a
        // new activity.
        select.findViewById<View>(R.id.infoButton).performClick()
        assertEquals(ZoomScene::class.java.name, started(select))
        assertTrue(select.isFinishing)
        select = open()
        select.onBackPressed()
        assertEquals(AdjustJack::class.java.name, started(select))
    }

    @Test
    fun twoFingersOpenTheZoomWhichOnlyPansAndZooms() {
        val select = open()
        val view = picture(select)
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 50f + 100 * it; y = 100f } }
        // ACTION_POINTER_DOWN with pointer index 1 in the action bits means a second finger
        // touching at (150,100) while the first is at (50,100).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        assertEquals(ZoomScene::class.java.name, started(select))

        // ZoomScene is built on its own; tapping its jack must start nothing, while its back
        // button returns to SelectBall.
        val zoom = Robolectric.buildActivity(ZoomScene::class.java).setup().get()
        tap(picture(zoom), CameraXScene.jackCenter)
        assertNull(started(zoom))
        zoom.findViewById<View>(R.id.backButton).performClick()
        assertEquals(SelectBall::class.java.name, started(zoom))
        // With isJack true in the intent, the back key leads to AdjustJack instead.
        val fromJack = Intent(RuntimeEnvironment.getApplication(), ZoomScene::class.java).putExtra("isJack", true)
        val zoomJack = Robolectric.buildActivity(ZoomScene::class.java, fromJack).setup().get()
        zoomJack.onBackPressed()
        assertEquals(AdjustJack::class.java.name, started(zoomJack))
    }
}
