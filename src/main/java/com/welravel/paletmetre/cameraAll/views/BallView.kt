/*
 * Draws an arrow over a zoomable image, from a jack toward a ball that the user places by
 * dragging, and shows the ball's distance and its rank among earlier balls. Points are kept in
 * image (source) coordinates and converted to view coordinates on every frame, so the drawings
 * follow zoom animations. onDraw calls initialise once the image is ready, then draws ranks,
 * arrow, crosshair and value badge, and invalidates itself so it redraws continuously. Touch moves
 * shift the ball and recompute the arrow tip and jack contact point; zoomOnTarget and resizeOrigin
 * animate the scale. resizeOrigin also stores the ball in the shared lists and opens SelectBall,
 * while boolCms chooses whether distances start at the jack's edge or at its centre.
 */
package com.welravel.paletmetre.cameraAll.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageButton

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.arrowsCenter
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.ballsCenter
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.jackCenter
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.jackRadius
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.cameraAll.adjust.SelectBall.Companion.eventBall
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolCms
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolPosition

import java.util.ArrayList
import java.util.Locale

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Image view that never pans or zooms by gesture; it only zooms through its own animations and
 * uses single-finger drags to move the current ball.
 */
class BallView @JvmOverloads constructor(ct: Context, attr: AttributeSet? = null) : SubsamplingScaleImageView(ct, attr) {
    /**
     * Count of pointers currently on screen, raised by each down event and lowered by each up
     * event.
     */
    private var pointersDown = 0
    /**
     * Each s-prefixed point is in image coordinates and is the stored truth; its v-prefixed twin
     * is recomputed from it at the start of every onDraw.
     */
    val sCenterJack = PointF()
    val vCenterJack = PointF()
    /**
     * Point on the jack nearest the ball, at jackRadius/2 from the jack centre. It is only set
     * when boolCms is true and otherwise stays at (0,0).
     */
    val sContactJack = PointF()
    val vContactJack = PointF()
    private var sCenterBall = PointF()
    private var vCenterBall = PointF()
    /**
     * Arrow tip: the ball centre moved toward the jack by 0.585 * jackRadius, as computed by
     * calcRealContact.
     */
    private var sCenterArrow = PointF()
    private var vCenterArrow = PointF()

    private var paint = Paint()
    private var paintLine = Paint()
    private var paintJackLine =Paint()
    private var paintArrowBlack = Paint()
    private var paintPerpendicular = Paint()
    private var paintJackPerpendicular = Paint()

    private var pathLine = Path()
    private var pathJackLine = Path()
    private var paintCircleJack  = Paint()
    private var pathPerpendicular = Path()
    private var pathJackPerpendicular = Path()
    private var pathArrow = Path()
    private var pathArrowBlack = Path()
    private var paintText1 = Paint()
    private var paintText2 = Paint()
    /**
     * Becomes true inside initialise, so that setup runs on the first frame drawn after the image
     * is ready and never again.
     */
    private var firstInit = false
    /**
     * Frame countdown for the crosshair: zoomOnTarget sets it to 50 and drawReticle lowers it by
     * one per frame.
     */
    private var reticule = 0f
    /**
     * Set by a one-finger drag. The crosshair only shows while this is true and reticule is above
     * zero.
     */
    private var moveForReticule = false
    /**
     * Last touch position in view pixels. A drag is applied only when the next move lands within
     * the hit box around it.
     */
    var centerXOld = 0
    var centerYOld = 0
    /**
     * Zero-based rank of the current ball by distance to the jack, set by drawPositions and shown
     * as position + 1.
     */
    var position = 0

    private var circlePaint = Paint()
    private var circlePaint1 = Paint()
    private var paintReticule = Paint()
    private var paintValueText = Paint()
    private var paintValueText1 = Paint()
    private var circleValuePaint = Paint()
    private var circleValuePaint1 = Paint()
    private var paintValueRect = Paint()

    /**
     * Pixels added to the badge's y so it sits below the offset computed in drawValue; zero when
     * the view already starts below it.
     */
    var yvalueAdd = 0
    /**
     * Blocks a second zoomOnTarget until the first one's 500 ms reset has run.
     */
    private var zoomInProgess = false

    /**
     * Cleared by stopUpdate, after which drawPositions no longer runs.
     */
    private var updateStatus: Boolean = true

    /**
     * One-time setup, run from the first onDraw after the image is ready, since it needs sWidth
     * and scale. It reads the starting ball from eventBall and the jack from jackCenter, starts
     * the opening zoom and configures every paint. Screen-based stroke widths use the real display
     * width in pixels.
     */
    private fun initialise() {

        val size = Point()
        val window =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = window.defaultDisplay
        // getRealSize gives the full physical display size, including system bars, so widths scale
        // with the screen rather than with the view.
        display.getRealSize(size)


        // Disable pan gesture
        setPanEnabled(false)
        // Disable zoom gesture
        setZoomEnabled(false)

        // Set before the rest so that a later onDraw, even one during the zoom animation, never
        // repeats this setup.
        firstInit = true

        // Allow zoom up to x100
        setMaxScale(100f)

        //get center jack relative to canvas frame
        sCenterJack.set(jackCenter)

        // sCenterJack has to be set first, because calcContactJack and calcRealContact both
        // measure from it.
        if (boolCms) sContactJack.set(
            calcContactJack(eventBall.x.toDouble(), eventBall.y.toDouble())
        )

        //get center ball relative to canvas frame
        sCenterBall.set(eventBall)

        //get point arrow relative to canvas frame
        sCenterArrow.set(calcRealContact(eventBall.x.toDouble(), eventBall.y.toDouble()))

        // Runs after sCenterArrow is set, since the animation centres on that point.
        firstZoom()


        // Initialize paints.
        paint.color = Color.parseColor("#fE0020")
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 1f

        paintLine.color = Color.parseColor("#fE0020")
        paintLine.style = Paint.Style.FILL_AND_STROKE
        // For example, a 1080 px wide screen gives a 10.8 px shaft; drawArrow replaces this width
        // with one based on zoom on every frame.
        paintLine.strokeWidth = size.x*0.01f

        if (boolCms) paintLine.strokeJoin = Paint.Join.MITER
        else  paintLine.strokeJoin = Paint.Join.ROUND

        // The jack-side guide paints are only configured in boolCms mode, because only that branch
        // of drawArrow draws with them.
        if (boolCms) {
            paintJackLine.color = Color.parseColor("#EEFF40")
            paintJackLine.style = Paint.Style.STROKE
            paintJackLine.strokeWidth = size.x*0.002f

            paintJackLine.strokeJoin = Paint.Join.ROUND

            paintCircleJack.color = Color.parseColor("#EEFF40")
            paintCircleJack.style = Paint.Style.FILL_AND_STROKE

            paintJackPerpendicular.color = Color.parseColor("#fE0020")
            paintJackPerpendicular.style = Paint.Style.FILL_AND_STROKE
            paintJackPerpendicular.strokeJoin = Paint.Join.ROUND
        }

        paintArrowBlack.color = Color.BLACK
        paintArrowBlack.style = Paint.Style.STROKE
        // Depends on the scale at setup time; drawArrow sets it again on every frame as the scale
        // changes.
        paintArrowBlack.strokeWidth = 0.00035f*scale*sWidth

        paintPerpendicular.color = Color.parseColor("#fE0020")
        paintPerpendicular.style = Paint.Style.FILL_AND_STROKE
        paintPerpendicular.strokeJoin = Paint.Join.ROUND

        paintText1.color = Color.parseColor("#f7c812")
        // paintText2 keeps Paint's default black colour and only strokes, so drawing it under
        // paintText1 gives the yellow digits a black outline.
        paintText2.style = Paint.Style.STROKE
        paintText2.strokeWidth = size.x * 0.008f
        paintText1.textAlign = Paint.Align.CENTER
        paintText2.textAlign = Paint.Align.CENTER

        circlePaint.color = Color.parseColor("#1499ff")
        circlePaint.isAntiAlias = true
        circlePaint.style = Paint.Style.FILL_AND_STROKE
        circlePaint.alpha = 120

        circlePaint1.color = Color.BLACK
        circlePaint1.isAntiAlias = true
        circlePaint1.style = Paint.Style.STROKE
        circlePaint1.strokeWidth = (size.x * 0.008f)

        // Reset so the badge shows rank 1 until drawPositions has ranked the ball.
        position = 0

        paintReticule.color = Color.BLACK
        paintReticule.style = Paint.Style.STROKE
        paintReticule.strokeWidth = (size.x * 0.003f)

        paintValueText.textSize = size.x * 0.04f
        paintValueText.color = Color.BLACK
        paintValueText.textAlign = Paint.Align.CENTER
        paintValueText.typeface = Typeface.create(
            Typeface.DEFAULT,
            Typeface.BOLD
        )
        circleValuePaint.color = Color.parseColor("#FEC409")
        circleValuePaint.style = Paint.Style.FILL_AND_STROKE
        circleValuePaint1.color = Color.BLACK
        circleValuePaint1.style = Paint.Style.STROKE
        circleValuePaint1.strokeWidth = (size.x*0.004f)
        // The shadow layer gives the badge circle and the rectangle a soft drop shadow offset 8 px
        // right and down.
        circleValuePaint.setShadowLayer(5f, 8f, 8f, Color.parseColor("#80000000"))
        paintValueRect.color = Color.BLACK
        paintValueRect.setShadowLayer(5f, 8f, 8f, Color.parseColor("#80000000"))
        // The text of the distance value is slightly larger when no unit label is appended in
        // boolCms mode... it is larger when boolCms is false.
        if (boolCms) paintValueText1.textSize = size.x * 0.04f
        else paintValueText1.textSize = size.x * 0.046f
        paintValueText1.color = Color.parseColor("#6abbf7")
        paintValueText1.textAlign = Paint.Align.CENTER
        paintValueText1.typeface = Typeface.create(
            Typeface.DEFAULT,
            Typeface.BOLD
        )
    }

    /**
     * Returns the point reached by moving from the ball centre toward the jack centre by 1.17 *
     * jackRadius / 2 = 0.585 * jackRadius, which equals the radius of the ball circles drawn in
     * drawPositions. acos gives an angle between 0 and pi from the x component of the ball-to-jack
     * direction, and its sign is flipped when the ball is at or below the jack in y, so that (cos,
     * sin) points at the jack. Example: jack (100,100), ball (100,200), jackRadius 20 gives theta
     * pi/2, flipped to -pi/2, and a result of (100, 188.3).
     */
    private fun calcRealContact (bCentreX : Double, bCentreY : Double) : PointF {
        val vectRefTheta = sqrt((sCenterJack.x - bCentreX).pow(2) + (sCenterJack.y - bCentreY).pow(2)).toFloat()
        val theta = acos(((sCenterJack.x - bCentreX)/vectRefTheta).toFloat())
        val distToContact = 1.17*jackRadius
        val xContact = bCentreX + cos(if (bCentreY < sCenterJack.y) theta else theta*-1).toDouble() * (distToContact/2)
        val yContact = bCentreY + sin(if (bCentreY < sCenterJack.y) theta else theta*-1) * (distToContact/2)
        // When the ball sits exactly on the jack centre the distance is 0 and 0/0 makes theta NaN,
        // so the jack centre is returned instead.
        return if (xContact.isNaN()) (PointF(sCenterJack.x,sCenterJack.y)) else PointF(xContact.toFloat(),yContact.toFloat())
    }

    /**
     * Same direction as calcRealContact, but it steps back from the jack centre toward the ball by
     * jackRadius/2, giving the jack-edge point that faces the ball. With jack (100,100), ball
     * (100,200) and jackRadius 20 the result is (100,110). It has the same NaN fallback when the
     * ball is on the jack centre.
     */
    private fun calcContactJack (bCentreX : Double, bCentreY : Double) : PointF {
        val vectRefTheta = sqrt((sCenterJack.x - bCentreX).pow(2) + (sCenterJack.y - bCentreY).pow(2)).toFloat()
        val theta = acos(((sCenterJack.x - bCentreX)/vectRefTheta).toFloat())
        val xContact = sCenterJack.x - cos(if (bCentreY < sCenterJack.y) theta else theta*-1) * (jackRadius/2)
        val yContact = sCenterJack.y - sin(if (bCentreY < sCenterJack.y) theta else theta*-1) * (jackRadius/2)
        return if (xContact.isNaN()) (PointF(sCenterJack.x,sCenterJack.y)) else PointF(xContact,yContact)
    }

    /**
     * Converts the four image points to view coordinates before any drawing, so every helper below
     * works in the current zoom. Drawing order matters: ranks, then arrow, then crosshair, then
     * the badge on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Don't draw before image is ready so nothing moves around during setup.
        if (!isReady) {
            return
        }
        // initialise needs a ready image to know sWidth and scale, which is why this check comes
        // after the isReady check.
        if (!firstInit) {
            initialise()
        }

        sourceToViewCoord(sCenterJack, vCenterJack)
        sourceToViewCoord(sContactJack, vContactJack)
        sourceToViewCoord(sCenterArrow,vCenterArrow)
        sourceToViewCoord(sCenterBall,vCenterBall)

        //draw ball position if necessary
        if (updateStatus) drawPositions (canvas)

        //draw arrow
        drawArrow(canvas)

        //draw reticule and value if necessary
        drawReticle(canvas)
        drawValue(canvas)

        // Asks for the next frame straight away, so the view redraws continuously. drawReticle
        // relies on this to count its frames down, and zoom animations stay smooth.
        invalidate()
    }

    /**
     * Opening animation: zooms to ten times the minimum scale, centred on the arrow tip, over 600
     * ms, and it cannot be interrupted.
     */
    private fun firstZoom() {
        val anim = animateScaleAndCenter(minScale * 10, sCenterArrow)
        if (anim != null) {
            anim.withDuration(600)
            anim.withInterruptible(false)
            anim.start()
        }
    }

    /**
     * Builds the arrow paths in view pixels along a direction vector d. In boolCms mode d runs
     * from the jack contact to the arrow tip, with extra guides from the jack centre to the
     * contact; otherwise d runs from the jack centre to the tip. Offsets use b = 0.012 * scale *
     * sWidth / |d|, so b * d always spans 0.012 * scale * sWidth pixels: the size of the head
     * follows zoom, not distance. Swapping components as (-dy, dx) gives the perpendicular used
     * for widths.
     */
    private fun drawArrow(canvas: Canvas) {

        if (boolCms) {
            val diffJackContactX = vContactJack.x-vCenterJack.x
            val diffJackContactY = vContactJack.y-vCenterJack.y

            //arrow composed from jack's center facing the reference center distance between him and the graphic
            val bJackCenterContactDistance = (0.012f/ sqrt(
                (diffJackContactX*diffJackContactX
                        + diffJackContactY* diffJackContactY).toDouble()
            )).toFloat()*scale*sWidth

            //distance between c contact and ball center
            val diffContactArrowX = vCenterArrow.x- vContactJack.x
            val diffContactArrowY = vCenterArrow.y-vContactJack.y
            // Length of the jack-centre-to-contact segment; it is compared below with the length
            // of the arrow.
            val cContactBallCenterDistance = sqrt(diffJackContactX*diffJackContactX
                    + diffJackContactY* diffJackContactY)
            val aContactBallCenterDistance = sqrt(diffContactArrowX*diffContactArrowX  + diffContactArrowY* diffContactArrowY)
            val bContactBallCenterDistance =
                (0.012f/sqrt((diffContactArrowX*diffContactArrowX + diffContactArrowY* diffContactArrowY).toDouble())).toFloat()*scale*sWidth


            pathLine.reset()
            pathJackLine.reset()
            pathJackPerpendicular.reset()
            pathPerpendicular.reset()
            pathArrow.reset()
            pathArrowBlack.reset()


            //create line contact between contact point and jack center
            pathJackLine.moveTo(vContactJack.x,
                vContactJack.y)
            pathJackLine.lineTo(vCenterJack.x, vCenterJack.y)
            pathJackLine.close()

            //create line on the opposite of arrow to discriminate whenever arrow touches line or not
            pathLine.moveTo(
                (vContactJack.x + (1 - 2.9f*bContactBallCenterDistance)*diffContactArrowX - bContactBallCenterDistance*diffContactArrowY +
                        vContactJack.x + (1 - 2.9f*bContactBallCenterDistance)*diffContactArrowX + bContactBallCenterDistance*diffContactArrowY)/2,
                (vContactJack.y + (1 - 2.9f*bContactBallCenterDistance)*diffContactArrowY + bContactBallCenterDistance*diffContactArrowX +
                        vContactJack.y + (1 - 2.9f*bContactBallCenterDistance)*diffContactArrowY - bContactBallCenterDistance*diffContactArrowX)/2)
            pathLine.lineTo(vContactJack.x, vContactJack.y)
            pathLine.close()

            //create dash perpendicular to distance between jack's center and ball's center to give impression of cms's diminution from this point
            pathPerpendicular.moveTo(
                vContactJack.x + (1-0.104166664f*bContactBallCenterDistance)*diffContactArrowX - 2*bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1-0.104166664f*bContactBallCenterDistance)*diffContactArrowY + 2*bContactBallCenterDistance*diffContactArrowX
            )
            pathPerpendicular.lineTo(
                vContactJack.x + (1-0.104166664f*bContactBallCenterDistance)*diffContactArrowX + 2*bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1-0.104166664f*bContactBallCenterDistance)*diffContactArrowY - 2*bContactBallCenterDistance*diffContactArrowX
            )
            pathPerpendicular.close()

            //create dash perpendicular to distance between jack's center and ball's center to give impression of cms's diminution from this point
            pathJackPerpendicular.moveTo(
                vCenterJack.x + (1+0.104166664f*bJackCenterContactDistance)*diffJackContactX - 2*bJackCenterContactDistance*diffJackContactY,
                vCenterJack.y + (1+0.104166664f*bJackCenterContactDistance)*diffJackContactY + 2*bJackCenterContactDistance*diffJackContactX
            )
            pathJackPerpendicular.lineTo(
                vCenterJack.x + (1+0.104166664f*bJackCenterContactDistance)*diffJackContactX + 2*bJackCenterContactDistance*diffJackContactY,
                vCenterJack.y + (1+0.104166664f*bJackCenterContactDistance)*diffJackContactY - 2*bJackCenterContactDistance*diffJackContactX
            )
            pathJackPerpendicular.close()

            //create top triangle arrow in black situated between point and back triangle of arrow
            pathArrowBlack.moveTo(
                vContactJack.x + (1-0.04608333f*bContactBallCenterDistance)*diffContactArrowX,
                vContactJack.y + (1-0.04608333f*bContactBallCenterDistance)*diffContactArrowY
            )
            pathArrowBlack.lineTo(
                vContactJack.x + (1 - 3*bContactBallCenterDistance)*diffContactArrowX - bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1 - 3*bContactBallCenterDistance)*diffContactArrowY + bContactBallCenterDistance*diffContactArrowX
            )
            pathArrowBlack.lineTo(
                vContactJack.x + (1 - 3*bContactBallCenterDistance)*diffContactArrowX + bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1 - 3*bContactBallCenterDistance)*diffContactArrowY - bContactBallCenterDistance*diffContactArrowX
            )
            pathArrowBlack.close()

            //create top triangle arrow
            pathArrow.moveTo(
                vContactJack.x + (1-0.04608333f*bContactBallCenterDistance)*diffContactArrowX,
                vContactJack.y + (1-0.04608333f*bContactBallCenterDistance)*diffContactArrowY
            )
            pathArrow.lineTo(vContactJack.x + (1 - 3*bContactBallCenterDistance)*diffContactArrowX - bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1 - 3*bContactBallCenterDistance)*diffContactArrowY + bContactBallCenterDistance*diffContactArrowX)
            pathArrow.lineTo(vContactJack.x + (1 - 3*bContactBallCenterDistance)*diffContactArrowX + bContactBallCenterDistance*diffContactArrowY,
                vContactJack.y + (1 - 3*bContactBallCenterDistance)*diffContactArrowY - bContactBallCenterDistance*diffContactArrowX)
            pathArrow.close()

            // Widths and dash intervals are reset on every frame from scale * sWidth, so the
            // strokes keep the same size relative to the image while zooming.
            paintLine.strokeWidth = (0.007f*scale*sWidth)
            paintJackLine.strokeWidth = (0.0014f*scale*sWidth)

            paintJackLine.pathEffect = DashPathEffect(
                floatArrayOf(
                    0.001f*scale*sWidth,0.002f*scale*sWidth, 0.001f*scale*sWidth, 0.002f*scale*sWidth), 0.002f*scale*sWidth)

            paintPerpendicular.strokeWidth = (0.0025f*scale*sWidth)
            paintArrowBlack.strokeWidth = (0.00035f*scale*sWidth)
            paint.strokeWidth = (1f)
            paintJackPerpendicular.strokeWidth = (0.0025f*scale*sWidth)

            //draw references if necessary
            canvas.drawPath(pathJackPerpendicular,paintJackPerpendicular)
            canvas.drawPath(pathJackLine,paintJackLine)
            canvas.drawCircle(vCenterJack.x , vCenterJack.y, 0.002f*scale*sWidth,paintCircleJack)

            //draw arrow

            canvas.drawPath(pathPerpendicular, paintPerpendicular)
            canvas.drawPath(pathArrow, paint)
            canvas.drawPath(pathArrowBlack, paintArrowBlack)
            // The shaft is drawn only when the arrow is longer than the jack-centre-to-contact
            // segment.
            if (aContactBallCenterDistance > cContactBallCenterDistance) canvas.drawPath(
                pathLine,
                paintLine
            )
        }
        else {
            // Centre mode: the arrow runs from the jack centre to the arrow tip, with the same
            // head and cross-mark construction as above and a shaft that is always drawn.
            val diffJackArrowX = vCenterArrow.x-vCenterJack.x
            val diffJackArrowY = vCenterArrow.y-vCenterJack.y

            //arrow comprised from jack's center facing the reference center distance between him and the graphic
            val bContactBallCenterDistance = (0.012f/ sqrt((diffJackArrowX*diffJackArrowX
                    + diffJackArrowY* diffJackArrowY).toDouble())).toFloat()*scale*sWidth

            pathLine.reset()
            pathPerpendicular.reset()
            pathArrow.reset()
            pathArrowBlack.reset()

            //create line contact between contact point and jack center
            pathLine.moveTo(
                (vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX - bContactBallCenterDistance*diffJackArrowY +
                        vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX + bContactBallCenterDistance*diffJackArrowY)/2,
                (vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY + bContactBallCenterDistance*diffJackArrowX +
                        vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY - bContactBallCenterDistance*diffJackArrowX)/2)
            pathLine.lineTo(vCenterJack.x, vCenterJack.y)
            pathLine.close()

            //create dash perpendicular to distance between jack's center and ball's center to give impression of cms's diminution from this point
            pathPerpendicular.moveTo(
                vCenterJack.x + (1-0.104166664f*bContactBallCenterDistance)*diffJackArrowX - 2*bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1-0.104166664f*bContactBallCenterDistance)*diffJackArrowY + 2*bContactBallCenterDistance*diffJackArrowX
            )
            pathPerpendicular.lineTo(
                vCenterJack.x + (1-0.104166664f*bContactBallCenterDistance)*diffJackArrowX + 2*bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1-0.104166664f*bContactBallCenterDistance)*diffJackArrowY - 2*bContactBallCenterDistance*diffJackArrowX
            )
            pathPerpendicular.close()

            //create top triangle arrow in black situated between point and back triangle of arrow
            pathArrowBlack.moveTo(
                vCenterJack.x + (1-0.04608333f*bContactBallCenterDistance)*diffJackArrowX,
                vCenterJack.y + (1-0.04608333f*bContactBallCenterDistance)*diffJackArrowY
            )
            pathArrowBlack.lineTo(
                vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX - bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY + bContactBallCenterDistance*diffJackArrowX
            )
            pathArrowBlack.lineTo(vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX + bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY - bContactBallCenterDistance*diffJackArrowX)
            pathArrowBlack.close()

            //draw top triangle arrow
            pathArrow.moveTo(
                vCenterJack.x + (1-0.04608333f*bContactBallCenterDistance)*diffJackArrowX,
                vCenterJack.y + (1-0.04608333f*bContactBallCenterDistance)*diffJackArrowY
            )
            pathArrow.lineTo(vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX - bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY + bContactBallCenterDistance*diffJackArrowX)
            pathArrow.lineTo(vCenterJack.x + (1 - 3*bContactBallCenterDistance)*diffJackArrowX + bContactBallCenterDistance*diffJackArrowY,
                vCenterJack.y + (1 - 3*bContactBallCenterDistance)*diffJackArrowY - bContactBallCenterDistance*diffJackArrowX)
            pathArrow.close()

            paintLine.strokeWidth = (0.007f*scale*sWidth)
            paintPerpendicular.strokeWidth = (0.0025f*scale*sWidth)
            paintArrowBlack.strokeWidth = (0.00035f*scale*sWidth)
            paint.strokeWidth = (1f)

            //draw arrow
            canvas.drawPath(pathPerpendicular, paintPerpendicular)
            canvas.drawPath(pathArrow, paint)
            canvas.drawPath(pathArrowBlack, paintArrowBlack)
            canvas.drawPath(pathLine, paintLine)

        }

        //draw ball position if asked for
        if (boolPosition) {
            paintText1.textSize = 1.1f*jackRadius*scale
            paintText2.textSize = 1.1f*jackRadius*scale
            canvas.drawText((position+1).toString(),vCenterBall.x,vCenterBall.y+0.4f*jackRadius*scale,paintText2)
            canvas.drawText((position+1).toString(),vCenterBall.x,vCenterBall.y+0.4f*jackRadius*scale,paintText1)
        }

    }

    /**
     * Ranks the stored balls in ballsCenter, together with the current ball, by increasing
     * distance to jackCenter. Each pass takes the nearest remaining stored ball, unless the
     * current ball has not been placed yet and is strictly nearer, in which case it is inserted
     * and that pass removes nothing. Example: stored balls at 30 and 80 and current ball at 50
     * give the order 30, current, 80, with position 1. Ties rank the current ball after the stored
     * one, and with no stored balls position is 0.
     */
    private fun drawPositions(canvas: Canvas) {

        val ballsForPosition = arrayListOf<PointF>()
        //position where first ball is closest to jack
        //else it's the most recent previous launch
        var endBall = false
        // Works on a copy, so removing from it leaves the shared ballsCenter list unchanged.
        val remainingBalls = ArrayList(ballsCenter)

        while (remainingBalls.size > 0) {
            var minDistance = 0.0
            var indexClose = 0
            var index = 0

            for (i in remainingBalls) {
                var ballDistance = sqrt(
                    (
                            ((jackCenter.x
                                    - i.x).toDouble()).pow(2) +
                                    ((jackCenter.y
                                            - i.y).toDouble()).pow(2)
                            )
                )
                // index == 0 seeds the minimum with the first remaining ball; after that a ball
                // only replaces it when strictly nearer, so the earliest of several equal
                // distances wins.
                if (index == 0 || ballDistance < minDistance) {
                    minDistance = ballDistance
                    indexClose = index
                }
                index++
            }


            //check if current ball is closer to jack than ball in list
            var currentDistance = sqrt(
                (
                        ((jackCenter.x
                                - sCenterBall.x).toDouble()).pow(2) +
                                ((jackCenter.y
                                        - sCenterBall.y).toDouble()).pow(2)
                        )
            )
            if (!endBall && currentDistance < minDistance) {
                position = ballsForPosition.size
                ballsForPosition.add(sCenterBall)
                endBall = true
            } else {
                ballsForPosition.add(remainingBalls.get(indexClose))
                remainingBalls.remove(remainingBalls.get(indexClose))
            }
        }

        // The current ball is farther than every stored ball, or there are none, so it takes the
        // last rank.
        if (!endBall) {
            position = ballsForPosition.size
            ballsForPosition.add(sCenterBall)
        }

        var index = 0
        for (i in ballsForPosition) {
            // The current ball is skipped here because the arrow and the boolPosition label mark
            // it instead; each other ball gets a translucent blue disc, a black ring and its
            // one-based rank.
            if (index != position) {
                var pointCanvasFormat = PointF()
                sourceToViewCoord(i, pointCanvasFormat)
                paintText1.textSize = 1.1f*jackRadius*scale
                paintText2.textSize = 1.1f*jackRadius*scale
                canvas.drawCircle(pointCanvasFormat.x, pointCanvasFormat.y,  0.585f*jackRadius*scale,circlePaint)
                canvas.drawCircle(pointCanvasFormat.x, pointCanvasFormat.y,  0.585f*jackRadius*scale,circlePaint1)
                canvas.drawText ((index+1).toString(),pointCanvasFormat.x,pointCanvasFormat.y+0.4f*jackRadius*scale,paintText2)
                canvas.drawText ((index+1).toString(),pointCanvasFormat.x,pointCanvasFormat.y+0.4f*jackRadius*scale,paintText1)
            }
            index++
        }
    }

    /**
     * Draws full-width and full-height lines through the view centre while a drag has been flagged
     * and frames remain. Starting from 50 it shows for 49 frames until the count reaches 1 and
     * clears moveForReticule; the next frame then sets reticule to 0. Without a flagged drag, any
     * remaining count is cleared on the next frame.
     */
    private fun drawReticle(canvas: Canvas) {
        if (moveForReticule && reticule > 0) {
            val path = Path()
            circleValuePaint.alpha = 120


            path.moveTo(0f, height / 2f)
            path.lineTo(width.toFloat(), height / 2f)

            path.moveTo(width / 2f, 0f)
            path.lineTo(width / 2f, height.toFloat())
            canvas.drawPath(path, paintReticule)


            reticule -= 1f

            if (reticule == 1f){
                moveForReticule = false
            }

        }
        else if (reticule > 0) reticule = 0f
    }

    /**
     * Draws the badge in the top-left corner: a yellow circle with the rank, then a black rounded
     * rectangle holding the distance. Sizes come from the real screen width, and everything is
     * shifted down by yvalueAdd.
     */
    private fun drawValue(canvas: Canvas) {
        val size = Point()
        val window =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = window.defaultDisplay
        display.getRealSize(size)

        // Vertical offset built from the horizontal dpi scaled to 50 units plus 50 dp in pixels;
        // yvalueAdd is how far this offset exceeds the view's y position.
        var yMetrics = kotlin.math.floor((resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 50f).toDouble()).toInt() + 1
        yMetrics += TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            resources.displayMetrics
        ).toInt()

        yvalueAdd = if (yMetrics > y) (yMetrics-y).toInt() else 0

        circleValuePaint.alpha = 255
        canvas.drawCircle(size.x*0.05f, size.x*0.05f + yvalueAdd  , size.x*0.03f,circleValuePaint)
        canvas.drawCircle(size.x*0.05f, size.x*0.05f + yvalueAdd  , size.x*0.03f,circleValuePaint1)
        canvas.drawText ((position+1).toString(),size.x*0.05f,size.x*0.065f + yvalueAdd ,paintValueText)
        canvas.drawRoundRect((size.x*0.10f),  size.x*0.02f + yvalueAdd ,size.x*0.350f, size.x*0.080f + yvalueAdd ,size.x*0.015f,size.x*0.015f, paintValueRect)


        // The region code of the resource locale selects the unit: "US" uses a different factor
        // and a trailing " \"" instead of " cm".
        var country = resources.configuration.locale.country
        country = country.uppercase(Locale.getDefault())
        if (boolCms) {
            val contactToJackX = vContactJack.x-vCenterJack.x
            val contactToJackY = vContactJack.y-vCenterJack.y
            val ballToJackX = vCenterArrow.x-vCenterJack.x
            val ballToJackY = vCenterArrow.y-vCenterJack.y
            val distBallJack = sqrt((contactToJackX*contactToJackX + contactToJackY*contactToJackY).toDouble()).toFloat()
            // When the arrow tip is closer to the jack centre on screen than the jack contact
            // point, the ball overlaps the jack and 0.0 is shown.
            if (sqrt(ballToJackX*ballToJackX + ballToJackY*ballToJackY) < distBallJack) {
                if (country == "US") canvas.drawText (((0f).roundToLong()/100f).toString() + " \"",size.x*0.225f,size.x*0.065f + yvalueAdd ,paintValueText1)
                else canvas.drawText (((0f).roundToLong()/100f).toString() + " cm",size.x*0.225f,size.x*0.065f + yvalueAdd ,paintValueText1)
            } else {
                // Value = source-pixel distance from arrow tip to jack contact, times a unit
                // factor, divided by 0.5 * jackRadius, and rounded to two decimals through *100,
                // roundToLong and /100. Example for the cm branch: distance 40 and jackRadius 20
                // give 40 * 2.3 / 10 = 9.2, shown as "9.2 cm".
                if (country == "US") canvas.drawText (((sqrt(((sCenterArrow.x-sContactJack.x).toDouble().pow(2) + (sCenterArrow.y-sContactJack.y).toDouble().pow(2)))*0.905511811023622/ (0.5*jackRadius) *100f).roundToLong()/100f).toString() + " \"",size.x*0.225f,size.x*0.065f + yvalueAdd ,paintValueText1)
                else canvas.drawText (
                    ((sqrt(
                    ((sCenterArrow.x - sContactJack.x)
                        .toDouble().pow(2) + (sCenterArrow.y - sContactJack.y)
                        .toDouble().pow(2))
                ) * 2.3 / (0.5 * jackRadius) * 100f).roundToLong() / 100f).toString() + " cm",
                    size.x * 0.225f,
                    size.x * 0.065f + yvalueAdd ,
                    paintValueText1
                )
            }
        } else {
            // Centre mode shows the source-pixel distance from arrow tip to jack centre divided by
            // 10, rounded to two decimals and without a unit. For example, 123.456 gives 1234.56,
            // then 1235, then 12.35.
            canvas.drawText (((sqrt(((sCenterArrow.x-sCenterJack.x).toDouble().pow(2) + (sCenterArrow.y-sCenterJack.y).toDouble().pow(2))) *10f).roundToLong()/100f).toString(),size.x*0.225f,size.x*0.065f + yvalueAdd ,paintValueText1)
        }
    }

    /**
     * Tracks the pointer count and moves the ball only during one-finger drags. It always passes
     * the event on to the superclass, whose pan and zoom were turned off in initialise, and
     * reports the event handled if either part used it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        var touch = false
        var parentTouch = false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // pointersDown counts pointers currently down, and dragging only acts when
                // exactly one is down.
                pointersDown++
                touch = true
            }
            MotionEvent.ACTION_UP -> {
                pointersDown--
                touch = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pointersDown++
                touch = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pointersDown--
                touch = true
            }
            // A cancelled gesture ends with no up event, so no pointer stays down.
            MotionEvent.ACTION_CANCEL -> pointersDown = 0
            MotionEvent.ACTION_MOVE -> {
                // user dragging curPoint
                if (pointersDown == 1) {
                    moveForReticule = true
                    var centreX = event.getX(0).toInt()
                    var centreY= event.getY(0).toInt()

                    // Integer hit box in view pixels that grows with view area. For example, 1080
                    // x 1920 / 18000 gives 115.
                    val hitBox = width*height/18000


                    // Only moves within the hit box of the previous touch point are applied.
                    // Because centerXOld is not reset on ACTION_DOWN, the first move of a new
                    // gesture far from the last one only records the position, so the ball does
                    // not jump.
                    if (centreX > centerXOld-hitBox && centreX < centerXOld+hitBox && centreY > centerYOld-hitBox && centreY < centerYOld+hitBox) {
                        // The finger movement is divided by 2 * scale, so the ball moves half as
                        // far as the finger in image terms, for finer placement at any zoom.
                        sCenterBall.set(
                            sCenterBall.x + ((centreX - centerXOld).toFloat()) / (2f *scale),
                            sCenterBall.y + ((centreY - centerYOld).toFloat()) / (2f *scale)
                        )
                        // The arrow tip and jack contact depend on the ball position, so both are
                        // recomputed after every move.
                        sCenterArrow.set(calcRealContact(sCenterBall.x.toDouble(), sCenterBall.y.toDouble()))

                        if (boolCms) sContactJack.set(
                            calcContactJack(
                                sCenterBall.x.toDouble(),
                                sCenterBall.y.toDouble()
                            )
                        )
                    }

                    centerXOld = centreX
                    centerYOld = centreY
                    invalidate()
                }
                touch = true
            }

        }

        parentTouch = super.onTouchEvent(event)
        return parentTouch || touch
    }


    /**
     * Zooms back out to the whole image over 500 ms. After the same delay it stops rank drawing,
     * appends the ball and its arrow tip to the shared ballsCenter and arrowsCenter lists, opens
     * SelectBall and finishes this Activity without a transition. The context must be an Activity,
     * or the casts fail.
     */
    fun resizeOrigin() {
        val anim = animateScaleAndCenter(minScale, PointF((sWidth / 2).toFloat(), (sHeight / 2).toFloat()))
        if (anim != null) {
            anim.withDuration(500)
            anim.withInterruptible(false)
            anim.start()
        }

        postOnAnimationDelayed(object : Runnable {
            override fun run() {
                // Without this, drawPositions in the frames before finishing would rank
                // sCenterBall both as a stored ball and as the current one.
                stopUpdate()
                ballsCenter.add(sCenterBall)
                arrowsCenter.add(calcRealContact(sCenterBall.x.toDouble(), sCenterBall.y.toDouble()))
                context.startActivity(Intent(context, SelectBall::class.java))
                (context as Activity).finish()
                (context as Activity).overridePendingTransition(0, 0)
            }
        }, 500)

    }

    /**
     * Zooms by zoomValue around the arrow tip over 500 ms, showing the matching button in its
     * pressed style, and restores the normal style and clears the guard after 500 ms. A positive
     * value uses the zoom-in button; zero or below uses the zoom-out button. The library clamps
     * the target scale to its limits. If animateScaleAndCenter returns null nothing moves, but the
     * delayed reset still runs.
     */
    fun zoomOnTarget(zoomValue : Float) {
        //zoom centered on arrow tip position and change Buttons if necessary
        if (!zoomInProgess) {
            zoomInProgess = true
            if (zoomValue > 0) {
                (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton)
                    .setImageResource(R.drawable.zoominblackround)
                (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setBackgroundResource(
                    R.drawable.border_home_pressed)

            }
            else {
                (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton)
                    .setImageResource(R.drawable.zoomoutblackround)
                (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setBackgroundResource(
                    R.drawable.border_home_pressed)
            }

            val anim = animateScaleAndCenter(scale + zoomValue, PointF(sCenterArrow.x, sCenterArrow.y))
            if (anim != null) {
                anim.withDuration(500)
                anim.withInterruptible(false)
                anim.start()
            }


            postOnAnimationDelayed(object : Runnable {
                override fun run() {
                    zoomInProgess = false
                    if (zoomValue > 0) {
                        (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton)
                            .setImageResource(R.drawable.zoominwhiteround)
                        (context as Activity).findViewById<ImageButton>(R.id.zoomMoreButton).setBackgroundResource(
                            R.drawable.border_home)
                    }
                    else {
                        (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton)
                            .setImageResource(R.drawable.zoomoutwhiteround)
                        (context as Activity).findViewById<ImageButton>(R.id.zoomMinusButton).setBackgroundResource(
                            R.drawable.border_home)
                    }
                }
            }, 500)
            // Starts the crosshair countdown; drawReticle only shows it once a drag has set
            // moveForReticule.
            reticule = 50f
        }
    }

    /**
     * One-way switch: nothing here sets updateStatus back to true.
     */
    fun stopUpdate() {
        updateStatus = false
    }

}
