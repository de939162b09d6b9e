/*
 * Shows the captured photo with pan and zoom and draws over it a jack marker, one arrow and
 * distance label per ball, and a fading touch circle, redrawing on every frame. Positions are kept
 * in source (image) pixels in CameraXScene's shared ballsCenter, arrowsCenter, jackCenter and
 * jackRadius, and each frame converts them to view pixels before drawing. A single-finger tap near
 * the jack or a ball opens a dialog whose choices either hand a position to AdjustJack or
 * AdjustBall through static fields or edit the ball lists directly. A tap elsewhere crops the
 * original bitmap around the finger, looks for one coloured, white or black circle with OpenCV,
 * and starts AdjustBall at its centre or at the touch. A two-finger touch turns this handling off
 * and opens ZoomScene.
 */
package com.welravel.paletmetre.cameraAll.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.WindowManager

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.welravel.paletmetre.R
import com.welravel.paletmetre.cameraAll.CameraXScene
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.arrowsCenter
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.ballsCenter
import com.welravel.paletmetre.cameraAll.CameraXScene.Companion.jackRadius
import com.welravel.paletmetre.cameraAll.ScreenshotScene
import com.welravel.paletmetre.cameraAll.ZoomScene
import com.welravel.paletmetre.cameraAll.adjust.AdjustBall
import com.welravel.paletmetre.cameraAll.adjust.AdjustJack
import com.welravel.paletmetre.cameraAll.adjust.SelectBall
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolCms

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Extends the tiling image view, so scale, sWidth, isReady, center and sourceToViewCoord come from
 * that library; ball and jack data are read from and written to static state in CameraXScene,
 * SelectBall and ScreenshotScene rather than held here.
 */
class SelectView @JvmOverloads constructor(ct: Context, attr: AttributeSet? = null) : SubsamplingScaleImageView(ct, attr) {


    // PicturePoint (source (original def) and view correspondances
    var radius: Float = 0f
    /**
     * rX and rY hold the view-pixel position of the last single-finger down, where drawTouchZone
     * draws the fading circle.
     */
    private var rX: Float = 0f
    private var rY: Float = 0f
    private var timeTouched = 0f
    /**
     * Frames left to draw the touch circle: set to 50 on each tap, reduced by one per drawn frame,
     * and zeroed when a two-finger touch begins so no circle lingers.
     */
    private var reticleTouch: Float = 0f
    /**
     * Read and decremented only by drawTouchZone; each tap resets it to 5.
     */
    private var timeAlpha: Int = 5
    /**
     * Rotation of the jack marker in degrees; drawJack adds 2 per frame, and because onDraw
     * requests frames continuously the quartered disc keeps spinning.
     */
    private var actualAngle: Int = 0
    /**
     * When false the jack marker is hidden even while no balls exist; arrows and labels are drawn
     * regardless.
     */
    var showJack = true


    // PoinEvent
    private var actualEventX = 0f
    /**
     * actualEventX and actualEventY keep the view-pixel centre of the jack or ball hit by the last
     * tap (that centre, not the finger); the dialog handlers run later and read them.
     */
    private var actualEventY = 0f
    /**
     * Index into ballsCenter and arrowsCenter of the ball hit by the last tap; builderArrow's
     * adjust and delete choices act on it, so both lists must stay index-aligned.
     */
    private var actualPosition = 0


    // Jack
    private val sCenterJack = PointF()
    /**
     * View-pixel position of the jack, rebuilt from sCenterJack on every onDraw because pan and
     * zoom change the mapping; hit tests and all arrow geometry are measured against it.
     */
    private val vCenterJack = PointF()
    private val strokePaint = Paint()
    private val arcPaint = Paint()
    private val blurPaint = Paint()
    private val paintCircleTouch = Paint()
    /**
     * Bounding square of the jack marker, replaced on each drawJack call.
     */
    private var circlePosition: RectF = RectF()
    /**
     * builderJack1 is shown on a jack tap when at least one ball exists and offers three choices;
     * builderJack2 is shown when there are none and adds a delete-jack choice at index 2.
     */
    private var builderJack1 = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))
    private var builderJack2 = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))
    /**
     * Set on the first ready onDraw so the jack centre and radius are copied from CameraXScene
     * once; later changes to CameraXScene.jackCenter are not read again by this view.
     */
    private var firstInit = false

    /*** STUDIO CMS (Palet Métré) */

    // Les trajets des boules
    private val paint = Paint()
    private val paintLine = Paint()
    private val paintPerpendicular = Paint()
    private val paintText1 = Paint()
    private val paintText2 = Paint()
    /**
     * pathLines, pathPerpendiculars and pathArrows hold one reusable Path per ball index;
     * drawArrow resets and rebuilds the entry for its index each frame. pathPerpendiculars is
     * filled only in the boolCms variant.
     */
    private val pathLines: ArrayList<Path> = ArrayList()
    private val pathPerpendiculars: ArrayList<Path> = ArrayList()
    private val pathArrows: ArrayList<Path> = ArrayList()

    // ClickPopUp
    private var builderArrow = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_AlertDialogTheme))
    /**
     * Frame counter for blinking the first ball's number: shown while at most 30, hidden above
     * that, wrapped back at 60.
     */
    private var firstOneArrow: Int = 0

    // AfficageValeurCms
    private val paintValueText = Paint()
    /**
     * Fill of the rounded box behind each distance label; only its shadow is set, so it keeps
     * Paint's default black.
     */
    private var paintValueRect = Paint()
    /**
     * While true this view handles single taps itself; a two-finger touch sets it false, after
     * which every touch goes straight to the image view's own gesture handling, and the first
     * ready onDraw zooms in if it is already false.
     */
    var canMove = true
    /********************/


    init {
        // Runs during construction, before any image is set, so widths based on scale and sWidth
        // are recomputed later in drawArrow.
        this.initialise()
    }


    /**
     * Prepares all paints, one Path per existing ball, and the three dialog builders with their
     * click handlers; it does no drawing and can be called before the image is loaded.
     */
    fun initialise() {
        // Allows zooming up to 12 view pixels per source pixel.
        this.maxScale = 12.0f

        /******************************* JACK ***************************************/
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Real size includes system bars, so widths below scale with the full physical screen
        // width; on a 1080-pixel-wide screen strokePaint becomes 5.4 px and paintText2 8.64 px.
        wm.defaultDisplay.getRealSize(point)
        strokePaint.color = Color.BLACK
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = point.x * 0.005f

        arcPaint.color = Color.parseColor("#ec0816")
        // Only alpha is set, so the alternate quarters are a faint form of Paint's default black.
        blurPaint.alpha = 40
        paintCircleTouch.color = Color.WHITE
        /*****************************************************************************/


        /***************************** STUDIO CMS ********************************/
        this.paint.color = Color.parseColor("#fE0020")
        this.paint.style = Paint.Style.FILL_AND_STROKE
        // These widths depend on scale and sWidth, which drawArrow sets again before each path is
        // drawn.
        this.paint.strokeWidth = 0.00023f * this.scale * this.sWidth
        this.paintLine.color = Color.parseColor("#fE0020")
        this.paintLine.style = Paint.Style.FILL_AND_STROKE
        this.paintLine.strokeWidth = 0.007f * this.scale * this.sWidth
        // The joins and paintPerpendicular matter only for the variant picked by boolCms;
        // paintPerpendicular is configured only when boolCms is true, the only branch that draws
        // with it.
        if (!boolCms)
            this.paintLine.strokeJoin = Paint.Join.ROUND
        else {
            this.paintLine.strokeJoin = Paint.Join.BEVEL
            this.paintPerpendicular.color = Color.parseColor("#fE0020")
            this.paintPerpendicular.style = Paint.Style.FILL_AND_STROKE
            this.paintPerpendicular.strokeJoin = Paint.Join.ROUND
        }

        this.paintText1.color = Color.parseColor("#f7c812")
        // paintText2 strokes the ball number's outline in default black and paintText1 fills it in
        // yellow; both are centred so the text sits on the ball's x.
        this.paintText2.style = Paint.Style.STROKE
        this.paintText2.strokeWidth = point.x * 0.008f
        this.paintText1.textAlign = Paint.Align.CENTER
        this.paintText2.textAlign = Paint.Align.CENTER

        this.paintValueText.color = Color.parseColor("#6abbf7")
        this.paintValueText.textAlign = Paint.Align.CENTER
        this.paintValueText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        // Blur 5 and offset 8,8 give the label box a semi-transparent dark drop shadow.
        this.paintValueRect.setShadowLayer(5f, 8f, 8f, Color.parseColor("#80000000"))


        // Sizes the path lists to the balls present now; drawArrow grows them if more balls appear
        // later.
        for (i in 0 until ballsCenter.size) {
            this.pathLines.add(Path())
            if (boolCms) this.pathPerpendiculars.add(Path())
            this.pathArrows.add(Path())
        }

        // Item indexes: 0 adjusts the jack, 1 adds a ball; index 2, the abort entry, has no
        // branch, so choosing it only closes the dialog.
        val options1: Array<CharSequence> = arrayOf(context.getString(R.string.ajustJack), context.getString(R.string.addball), context.getString(R.string.abord))
        this.builderJack1.setTitle(context.getString(R.string.cochonnetTouch))
        this.builderJack1.setItems(options1, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    // Hands the jack's position to AdjustJack shifted by this view's x and y, that
                    // is, relative to its parent rather than to this view.
                    ScreenshotScene.xEvent = this.actualEventX + this.x
                    ScreenshotScene.yEvent = this.actualEventY + this.y
                    this.context.startActivity(Intent(this.context, AdjustJack::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    // The view position is divided by scale before AdjustBall reads it from
                    // SelectBall.eventBall; a tap at view x 600 with scale 0.5 gives 1200.
                    SelectBall.eventBall = PointF(this.actualEventX / this.scale, this.actualEventY / this.scale)
                    this.context.startActivity(Intent(this.context, AdjustBall::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
            }
        })

        val options2: Array<CharSequence> = arrayOf(context.getString(R.string.ajustJack), context.getString(R.string.addball), context.getString(R.string.supprJack), context.getString(R.string.abord))
        this.builderJack2.setTitle(context.getString(R.string.cochonnetTouch))
        this.builderJack2.setItems(options2, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    // Same hand-off as in builderJack1, with the offset taken from the view found
                    // under R.id.pictureBall.
                    ScreenshotScene.xEvent = this.actualEventX + this.findViewById<SelectView>(R.id.pictureBall).x
                    ScreenshotScene.yEvent = this.actualEventY + this.findViewById<SelectView>(R.id.pictureBall).y
                    this.context.startActivity(Intent(this.context, AdjustJack::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    SelectBall.eventBall = PointF(this.actualEventX / this.scale, this.actualEventY / this.scale)
                    this.context.startActivity(Intent(this.context, AdjustBall::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
                2 -> {
                    // Delete jack only starts ScreenshotScene; nothing in this view clears
                    // sCenterJack.
                    this.context.startActivity(Intent(this.context, ScreenshotScene::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
            }
        })

        val options: Array<CharSequence> = arrayOf(context.getString(R.string.ajustBall), context.getString(R.string.addball), context.getString(R.string.supprBall), context.getString(R.string.abord))
        // The 0 is a placeholder; onTouchEvent sets the real ball number in the title before each
        // show.
        this.builderArrow.setTitle(context.getString(R.string.ballString) + "0" + context.getString(R.string.touchString))
        this.builderArrow.setItems(options, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    SelectBall.eventBall = PointF(this.actualEventX / this.scale, this.actualEventY / this.scale)
                    // Adjust takes the ball and its arrow out before AdjustBall opens.
                    // remove(element) drops the first equal entry, so if two stored points are
                    // equal the earlier one goes even when actualPosition names the later.
                    ballsCenter.remove(ballsCenter[this.actualPosition])
                    arrowsCenter.remove(arrowsCenter[this.actualPosition])
                    this.context.startActivity(Intent(this.context, AdjustBall::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
                1 -> {
                    SelectBall.eventBall = PointF(this.actualEventX / this.scale, this.actualEventY / this.scale)
                    this.context.startActivity(Intent(this.context, AdjustBall::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
                2 -> {
                    // Delete removes the ball and its arrow; the next frame's drawAllArrow sees
                    // the shorter list, and once it is empty the jack marker is drawn again.
                    ballsCenter.remove(ballsCenter[this.actualPosition])
                    arrowsCenter.remove(arrowsCenter[this.actualPosition])
                }
            }
        })
        /*****************************************************************************/


    }

    fun firstZoom() {
        // Animates to twice the minimum scale around the current centre over 500 ms and touches
        // cannot interrupt it; the ?. calls skip it when the library returns no builder.
        this.animateScaleAndCenter(this.minScale * 2f, this.center)?.withDuration(500)?.withInterruptible(false)?.start()
    }


    /**
     * Source-pixel rectangle cut from CameraXScene.bitmapOrigin around a tap; width and height are
     * always set to 500.
     */
    private var cropX = 0
    private var cropY = 0
    private var cropW = 0
    private var cropH = 0
    /**
     * Centre and radius of the best circle so far, in crop coordinates; radiusTrouve 0 means none
     * found yet.
     */
    private var xCenterTrouve: Float = 0f
    private var yCenterTrouve: Float = 0f
    private var radiusTrouve: Float = 0f
    /**
     * distCentreTrouve is the crop-centre distance of the best accepted circle, and each colour
     * field that colour's candidate distance; all start at 120 per tap, making 120 px the
     * acceptance limit.
     */
    private var distCentreTrouve: Float = 0f
    private var distCentreGreen: Float = 0f
    private var distCentreBlue: Float = 0f
    private var distCentreRed1: Float = 0f
    private var distCentreRed2: Float = 0f
    private var distCentreWhite: Float = 0f
    private var distCentreBlack: Float = 0f

    /**
     * Moves the ball centre toward the jack centre by 0.585 × jackRadius (half of 1.17 ×
     * jackRadius) along the line joining them, in source pixels. Example: jack (100,100), ball
     * (100,200), jackRadius 20: a = 100, b = 0, angle = acos(0) = π/2, flipped to −π/2 since 200 ≥
     * 100, result (100, 188.3).
     */
    private fun calcRealCenter(bCentreX: Double, bCentreY: Double): PointF {
        val a = sqrt((sCenterJack.x - bCentreX).pow(2.0).toFloat() + (sCenterJack.y - bCentreY).pow(2.0).toFloat())
        val b = sCenterJack.x - bCentreX.toFloat()
        val c = CameraXScene.jackRadius * 1.17
        val d = sCenterJack.y

        // acos gives 0..π, so sin alone would always be positive; flipping the sign when the ball
        // is at or below the jack makes (cos, sin) the unit vector from ball to jack.
        var angle = acos((b / a).toDouble()).toFloat()
        if (bCentreY >= d)
            angle *= -1
        val x = (bCentreX + cos(angle) * (c / 2)).toFloat()
        val y = (bCentreY + sin(angle) * (c / 2)).toFloat()

        // NaN when the ball lies on the jack centre
        return if (x.isNaN())
            PointF(sCenterJack.x, sCenterJack.y)
        else
            PointF(x, y)
    }

    /**
     * Returns the point of the jack facing the ball: the jack centre moved toward the ball by
     * jackRadius / 2, with the same angle as calcRealCenter.
     */
    private fun calcContactJack(bCentreX: Double, bCentreY: Double): PointF {
        val a = sqrt((sCenterJack.x - bCentreX).pow(2.0).toFloat() + (sCenterJack.y - bCentreY).pow(2.0).toFloat())
        val b = sCenterJack.x - bCentreX.toFloat()
        val d = sCenterJack.y

        var angle = acos((b / a).toDouble()).toFloat()
        if (bCentreY >= d)
            angle *= -1

        // Subtracting the ball-to-jack unit vector goes back toward the ball; jack (100,100), ball
        // (100,200) and jackRadius 20 give (100,110).
        val x = sCenterJack.x - cos(angle) * (CameraXScene.jackRadius / 2)
        val y = sCenterJack.y - sin(angle) * (CameraXScene.jackRadius / 2)

        // NaN when the ball lies on the jack centre
        return if (x.isNaN())
            PointF(sCenterJack.x, sCenterJack.y)
        else
            PointF(x, y)
    }


    /**
     * Draw order puts the jack marker first, then arrows and labels, then the touch circle on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        // Before the image is ready scale and sWidth are not usable, so nothing is overlaid.
        if (isReady) {

            if (!firstInit) {
                if (!canMove)
                    this.firstZoom()
                this.firstInit = true
                this.sCenterJack.set(CameraXScene.jackCenter)
                this.radius = CameraXScene.jackRadius
            }

            // Recomputed every frame so the jack, against which every arrow and hit test is
            // measured, follows pan and zoom.
            sourceToViewCoord(sCenterJack, vCenterJack)


            // The spinning marker is shown only until the first ball is recorded, and only while
            // showJack is true.
            if (ballsCenter.size == 0 && this.showJack) {
                this.drawJack(canvas)
            }
            this.drawAllArrow(canvas)
            this.drawTouchZone(canvas)


            // Requesting another frame unconditionally keeps onDraw running; the jack rotation,
            // touch-circle countdown and number blinking all advance per frame and depend on it.
            invalidate()


        }
    }

    /**
     * The circle is drawn with the alpha left by the previous frame and the next value is set
     * afterwards, so a fresh tap's first frame still uses the old alpha.
     */
    private fun drawTouchZone(canvas: Canvas) {
        // reticleTouch counts down one per frame. The alpha is 50 × timeAlpha and drops by 50 on
        // each drawn frame until it reaches 0; a new touch starts it again from 5.
        if (this.reticleTouch > 0) { // duration to display for click
            // Radius is 0.06 × sWidth source pixels times scale, so the circle keeps its size
            // relative to the image when zooming.
            canvas.drawCircle(rX, rY, 0.06f * scale * sWidth, paintCircleTouch)
            reticleTouch--
            paintCircleTouch.alpha = (50 * timeAlpha--).coerceAtLeast(0)
        }
    }

    /**
     * Draws a disc of 0.5 × radius source pixels split into four 90° sectors, two red and two
     * faint, rotated by actualAngle, with a black outline.
     */
    private fun drawJack(canvas: Canvas) {
        this.actualAngle += 2
        // Example: radius 40 at scale 0.5 gives a 10 px view radius.
        val size = radius * this.scale * 0.5f
        circlePosition = RectF(vCenterJack.x - size, vCenterJack.y - size, vCenterJack.x + size, vCenterJack.y + size)
        canvas.drawArc(circlePosition, actualAngle.toFloat() + 0f, 90f, true, arcPaint) //Rouge
        canvas.drawArc(circlePosition, actualAngle.toFloat() + 180f, 90f, true, arcPaint) //Rouge
        canvas.drawArc(circlePosition, actualAngle.toFloat() + 90f, 90f, true, blurPaint)
        canvas.drawArc(circlePosition, actualAngle.toFloat() + 270f, 90f, true, blurPaint)
        canvas.drawCircle(vCenterJack.x, vCenterJack.y, size, strokePaint)
    }

    /**
     * Index order matters: index 0 gets the blinking number, and each label reads i + 1.
     */
    private fun drawAllArrow(canvas: Canvas) {
        for (i in 0 until ballsCenter.size)
            this.drawArrow(canvas, i)
    }

    /**
     * For one ball index draws a guide line toward the jack, a triangular head, the ball number
     * and a distance label, in one of two geometries chosen by boolCms. Points are converted to
     * view pixels first, and head sizes are fractions of the segment length, so they are
     * recomputed from scale and sWidth every frame.
     */
    private fun drawArrow(canvas: Canvas, position: Int) {
        if (boolCms) {
            var arrowRealStart = PointF()
            val arrowRealEnd = PointF()
            // In source pixels, arrowImagineStart is the ball centre moved toward the jack and
            // contactJack the jack point facing the ball; in view pixels they become
            // arrowRealStart and arrowImagineEnd, and the ball centre becomes arrowRealEnd.
            val arrowImagineStart = calcRealCenter(ballsCenter[position].x.toDouble(), ballsCenter[position].y.toDouble())
            var arrowImagineEnd = PointF()
            val contactJack = calcContactJack(ballsCenter[position].x.toDouble(), ballsCenter[position].y.toDouble())
            this.sourceToViewCoord(arrowImagineStart, arrowRealStart)
            this.sourceToViewCoord(contactJack, arrowImagineEnd)
            this.sourceToViewCoord(ballsCenter[position].x, ballsCenter[position].y, arrowRealEnd)

            val arrowImagine = 0.007f
            // Head size as a fraction s of the start-to-contact length, so the head is 3s × length
            // = 0.033 × scale × sWidth long and 0.011 × scale × sWidth half-wide whatever the
            // length. Example: sWidth 3000, scale 0.4, length 200 px: s = 0.011 / 200 × 1200 =
            // 0.066, giving a 39.6 px head, 13.2 px half-wide.
            val arrowSizeReal = (0.011f / sqrt(
                    ((arrowRealStart.x - arrowImagineEnd.x) * (arrowRealStart.x - arrowImagineEnd.x) + (arrowRealStart.y - arrowImagineEnd.y) * (arrowRealStart.y - arrowImagineEnd.y)).toDouble()
            )).toFloat() * this.scale * this.sWidth

            // Same scaling for the bar at the jack: dividing 0.007 by the contact-to-jack-centre
            // length makes the bar's half-length 0.007 × scale × sWidth.
            val arrowSizeImagine = (arrowImagine / sqrt(
                    ((arrowImagineEnd.x - vCenterJack.x) * (arrowImagineEnd.x - vCenterJack.x) + (arrowImagineEnd.y - vCenterJack.y) * (arrowImagineEnd.y - vCenterJack.y)).toDouble()
            )).toFloat() * this.scale * this.sWidth

            // Covers balls added after initialise; appending position + 1 paths to each list makes
            // the index valid, possibly leaving spare entries.
            if (position >= this.pathLines.size) {
                for (i in 0..position) {
                    this.pathLines.add(Path())
                    this.pathPerpendiculars.add(Path())
                    this.pathArrows.add(Path())
                }
            }

            this.pathLines[position].reset()
            this.pathPerpendiculars[position].reset()
            this.pathArrows[position].reset()

            // Average of the head's two base points: the sideways terms cancel, leaving
            // arrowImagineEnd + (1 − 3s)(arrowRealStart − arrowImagineEnd), the middle of the
            // base, so the line runs from where the head begins to the contact point.
            this.pathLines[position].moveTo(
                    (arrowImagineEnd.x + arrowImagineEnd.x + (1 - 3 * arrowSizeReal) * (arrowRealStart.x - arrowImagineEnd.x) - arrowSizeReal * (arrowRealStart.y - arrowImagineEnd.y) +
                            (1 - 3 * arrowSizeReal) * (arrowRealStart.x - arrowImagineEnd.x) + arrowSizeReal * (arrowRealStart.y - arrowImagineEnd.y)) / 2,
                    (arrowImagineEnd.y + arrowImagineEnd.y + (1 - 3 * arrowSizeReal) * (arrowRealStart.y - arrowImagineEnd.y) + arrowSizeReal * (arrowRealStart.x - arrowImagineEnd.x) +
                            (1 - 3 * arrowSizeReal) * (arrowRealStart.y - arrowImagineEnd.y) - arrowSizeReal * (arrowRealStart.x - arrowImagineEnd.x)) / 2
            )
            this.pathLines[position].lineTo(arrowImagineEnd.x, arrowImagineEnd.y)
            this.pathLines[position].close()

            // Bar perpendicular to the jack-centre-to-contact direction, centred 0.17857143 ×
            // 0.007 = 0.00125 × scale × sWidth beyond the contact point; that is half the 0.0025
            // stroke width set below, so the stroked bar's inner edge meets the contact point.
            this.pathPerpendiculars[position].moveTo(vCenterJack.x +
                    ((1 + 0.17857143f * arrowSizeImagine) * (arrowImagineEnd.x - vCenterJack.x) - arrowSizeImagine * (arrowImagineEnd.y - vCenterJack.y)),
                    (vCenterJack.y + ((1 + 0.17857143f * arrowSizeImagine) * (arrowImagineEnd.y - vCenterJack.y) + arrowSizeImagine * (arrowImagineEnd.x - vCenterJack.x))))
            this.pathPerpendiculars[position].lineTo(vCenterJack.x +
                    ((1 + 0.17857143f * arrowSizeImagine) * (arrowImagineEnd.x - vCenterJack.x) + arrowSizeImagine * (arrowImagineEnd.y - vCenterJack.y)),
                    (vCenterJack.y + ((1 + 0.17857143f * arrowSizeImagine) * (arrowImagineEnd.y - vCenterJack.y) - arrowSizeImagine * (arrowImagineEnd.x - vCenterJack.x))))
            this.pathPerpendiculars[position].close()


            // Triangle with its tip at arrowRealStart and its base 3s of the segment back toward
            // the contact point, spread ± s along the perpendicular (−dy, dx).
            this.pathArrows[position].moveTo(arrowRealStart.x, arrowRealStart.y)
            this.pathArrows[position].lineTo(
                    arrowImagineEnd.x + (1 - 3 * arrowSizeReal) * (arrowRealStart.x - arrowImagineEnd.x) - arrowSizeReal * (arrowRealStart.y - arrowImagineEnd.y),
                    arrowImagineEnd.y + (1 - 3 * arrowSizeReal) * (arrowRealStart.y - arrowImagineEnd.y) + arrowSizeReal * (arrowRealStart.x - arrowImagineEnd.x)
            )
            this.pathArrows[position].lineTo(
                    arrowImagineEnd.x + (1 - 3 * arrowSizeReal) * (arrowRealStart.x - arrowImagineEnd.x) + arrowSizeReal * (arrowRealStart.y - arrowImagineEnd.y),
                    arrowImagineEnd.y + (1 - 3 * arrowSizeReal) * (arrowRealStart.y - arrowImagineEnd.y) - arrowSizeReal * (arrowRealStart.x - arrowImagineEnd.x)
            )
            this.pathArrows[position].close()

            // All three widths are fractions of sWidth times scale, so lines thicken and thin with
            // zoom.
            this.paint.strokeWidth = 0.00023f * this.scale * this.sWidth
            this.paintLine.strokeWidth = 0.007f * this.scale * this.sWidth
            this.paintPerpendicular.strokeWidth = 0.0025f * this.scale * this.sWidth

            // Bar first, then line, then head, so the head paints over the line's end.
            canvas.drawPath(this.pathPerpendiculars[position], this.paintPerpendicular)
            canvas.drawPath(this.pathLines[position], this.paintLine)
            canvas.drawPath(this.pathArrows[position], this.paint)
            // Number size is 1.1 × jackRadius source pixels scaled to view; the value label's size
            // follows sWidth instead.
            this.paintText1.textSize = this.scale * 1.1f * jackRadius
            this.paintText2.textSize = this.scale * 1.1f * jackRadius
            this.paintValueText.textSize = this.scale * 0.035f * sWidth
            // Counter traced: drawn at 0..30, hidden at 31..59, reset at 60 and raised to 1, so
            // after the first pass it shows 30 frames and hides 30. It advances only when ball 0
            // is drawn.
            if (position == 0) {
                if (this.firstOneArrow <= 30) { // the first ball's number blinks
                    // Outline first, fill second, so the yellow stays on top; the baseline sits
                    // 0.4 × jackRadius below the ball centre.
                    canvas.drawText((position + 1).toString(), arrowRealEnd.x, arrowRealEnd.y + this.scale * 0.4f * jackRadius, this.paintText2)
                    canvas.drawText((position + 1).toString(), arrowRealEnd.x, arrowRealEnd.y + this.scale * 0.4f * jackRadius, this.paintText1)
                } else
                    if (this.firstOneArrow == 60)
                        this.firstOneArrow = 0
                this.firstOneArrow++
            } else {
                canvas.drawText((position + 1).toString(), arrowRealEnd.x, arrowRealEnd.y + this.scale * 0.4f * jackRadius, this.paintText2)
                canvas.drawText((position + 1).toString(), arrowRealEnd.x, arrowRealEnd.y + this.scale * 0.4f * jackRadius, this.paintText1)
            }

            val locale = this.resources.configuration.locale
            val country = locale.country
            // Ratio of the ball-to-contact gap to jackRadius, times 20, times a unit factor: 2.3
            // for centimetres, or 2.3 / 2.54 (centimetres per inch) when the locale's country code
            // uppercases to US. Example in cm: gap 50 px, jackRadius 40 px gives 50 × 2.3 / 40 ×
            // 20 = 57.5.
            val dballRebondToJack = if (country.toUpperCase() == "US") { // if country is USA in inches
                (sqrt((arrowImagineStart.x - contactJack.x).toDouble().pow(2.0) + (arrowImagineStart.y - contactJack.y).toDouble().pow(2.0)) * 0.905511811023622) / jackRadius * 20
            } else { // value in cm
                (sqrt((arrowImagineStart.x - contactJack.x).toDouble().pow(2.0) + (arrowImagineStart.y - contactJack.y).toDouble().pow(2.0)) * 2.3) / jackRadius * 20
            }
            // The label goes on the side of the ball away from the jack: above when the head's tip
            // is higher on screen than the jack, below otherwise, pushed out by 0.75 × jackRadius
            // to clear the ball.
            if (arrowRealStart.y < this.vCenterJack.y) { // boule haut ecran
                canvas.drawRoundRect(RectF(arrowRealEnd.x - 0.063f * this.sWidth * this.scale, arrowRealEnd.y - 0.063f * this.sWidth * this.scale - jackRadius * this.scale * 0.75f, arrowRealEnd.x + 0.063f * this.sWidth * this.scale, arrowRealEnd.y - 0.016f * this.sWidth * this.scale - jackRadius * this.scale * 0.75f), 0.01f * this.sWidth * this.scale, 0.01f * this.sWidth * this.scale, this.paintValueRect)
                // Shows the value divided by 10 to two decimals: 57.5 × 10 = 575, rounded 575, /
                // 100 = 5.75.
                canvas.drawText(((dballRebondToJack * 10.0f).roundToLong() / 100f).toString(), arrowRealEnd.x, arrowRealEnd.y - this.scale * 0.028f * this.sWidth - jackRadius * this.scale * 0.75f, this.paintValueText)
            } else { // boule bas écran
                canvas.drawRoundRect(RectF(arrowRealEnd.x - 0.063f * this.sWidth * this.scale, arrowRealEnd.y + 0.016f * this.sWidth * this.scale + jackRadius * this.scale * 0.75f, arrowRealEnd.x + 0.063f * this.sWidth * this.scale, arrowRealEnd.y + 0.063f * this.sWidth * this.scale + jackRadius * this.scale * 0.75f), 0.01f * this.sWidth * this.scale, 0.01f * this.sWidth * this.scale, this.paintValueRect)
                canvas.drawText(((dballRebondToJack * 10.0f).roundToLong() / 100f).toString(), arrowRealEnd.x, arrowRealEnd.y + this.scale * 0.052f * this.sWidth + jackRadius * this.scale * 0.75f, this.paintValueText)
            }
        } else { // version MiniCms
            // Variant without contact point or bar: the line and head run from calcRealCenter's
            // point straight toward the jack centre, and the label shows a source-pixel distance
            // with no unit factor.
            var p1 = PointF()
            var p2 = PointF()
            val c = calcRealCenter(ballsCenter[position].x.toDouble(), ballsCenter[position].y.toDouble())
            this.sourceToViewCoord(c, p1)
            this.sourceToViewCoord(ballsCenter[position].x, ballsCenter[position].y, p2)

            // Same head sizing as above, measured against the view distance from p1 to the jack
            // centre.
            val a = (0.011f / sqrt(((p1.x - vCenterJack.x) * (p1.x - vCenterJack.x) + (p1.y - vCenterJack.y) * (p1.y - vCenterJack.y)).toDouble())).toFloat() * this.scale * this.sWidth

            // Only the two lists this variant uses are grown.
            if (position >= this.pathLines.size) {
                for (i in 0..position) {
                    this.pathLines.add(Path())
                    this.pathArrows.add(Path())
                }
            }

            this.pathLines[position].reset()
            this.pathArrows[position].reset()

            // Midpoint of the head's base, joined to the jack centre.
            this.pathLines[position].moveTo((vCenterJack.x + vCenterJack.x + (1 - 3 * a) * (p1.x - vCenterJack.x) - a * (p1.y - vCenterJack.y) + (1 - 3 * a) * (p1.x - vCenterJack.x) + a * (p1.y - vCenterJack.y)) / 2, (vCenterJack.y + vCenterJack.y + (1 - 3 * a) * (p1.y - vCenterJack.y) + a * (p1.x - vCenterJack.x) + (1 - 3 * a) * (p1.y - vCenterJack.y) - a * (p1.x - vCenterJack.x)) / 2)
            this.pathLines[position].lineTo(vCenterJack.x, vCenterJack.y)
            this.pathLines[position].close()

            // Head tip at p1, base 3a of the p1-to-jack segment closer to the jack.
            this.pathArrows[position].moveTo(p1.x, p1.y)
            this.pathArrows[position].lineTo(vCenterJack.x + (1 - 3 * a) * (p1.x - vCenterJack.x) - a * (p1.y - vCenterJack.y), vCenterJack.y + (1 - 3 * a) * (p1.y - vCenterJack.y) + a * (p1.x - vCenterJack.x))
            this.pathArrows[position].lineTo(vCenterJack.x + (1 - 3 * a) * (p1.x - vCenterJack.x) + a * (p1.y - vCenterJack.y), vCenterJack.y + (1 - 3 * a) * (p1.y - vCenterJack.y) - a * (p1.x - vCenterJack.x))
            this.pathArrows[position].close()

            this.paint.strokeWidth = 0.00023f * this.scale * this.sWidth
            this.paintLine.strokeWidth = 0.007f * this.scale * this.sWidth

            canvas.drawPath(this.pathLines[position], this.paintLine)
            canvas.drawPath(this.pathArrows[position], this.paint)
            this.paintText1.textSize = this.scale * 1.1f * jackRadius
            this.paintText2.textSize = this.scale * 1.1f * jackRadius
            this.paintValueText.textSize = this.scale * 0.035f * sWidth

            if (position == 0) {
                if (this.firstOneArrow <= 30) { // the first ball's number blinks
                    canvas.drawText((position + 1).toString(), p2.x, p2.y + this.scale * 0.4f * jackRadius, this.paintText2)
                    canvas.drawText((position + 1).toString(), p2.x, p2.y + this.scale * 0.4f * jackRadius, this.paintText1)
                } else
                    if (this.firstOneArrow == 60)
                        this.firstOneArrow = 0
                this.firstOneArrow++
            } else {
                canvas.drawText((position + 1).toString(), p2.x, p2.y + this.scale * 0.4f * jackRadius, this.paintText2)
                canvas.drawText((position + 1).toString(), p2.x, p2.y + this.scale * 0.4f * jackRadius, this.paintText1)
            }

            // Source-pixel distance between calcRealCenter's point and the jack centre; 234.5 px
            // is shown as 23.45 after the × 10, round, / 100 step below.
            val dballtoJack = sqrt((c.x - sCenterJack.x).toDouble().pow(2.0) + (c.y - sCenterJack.y).toDouble().pow(2.0))
            if (p1.y < this.vCenterJack.y) { // boule haut ecran
                canvas.drawRoundRect(RectF(p2.x - 0.063f * this.sWidth * this.scale, p2.y - 0.063f * this.sWidth * this.scale - jackRadius * this.scale * 0.75f, p2.x + 0.063f * this.sWidth * this.scale, p2.y - 0.016f * this.sWidth * this.scale - jackRadius * this.scale * 0.75f), 0.01f * this.sWidth * this.scale, 0.01f * this.sWidth * this.scale, this.paintValueRect)
                canvas.drawText(((dballtoJack * 10.0f).roundToLong() / 100f).toString(), p2.x, p2.y - this.scale * 0.028f * this.sWidth - jackRadius * this.scale * 0.75f, this.paintValueText)
            } else { // boule bas écran
                canvas.drawRoundRect(RectF(p2.x - 0.063f * this.sWidth * this.scale, p2.y + 0.016f * this.sWidth * this.scale + jackRadius * this.scale * 0.75f, p2.x + 0.063f * this.sWidth * this.scale, p2.y + 0.063f * this.sWidth * this.scale + jackRadius * this.scale * 0.75f), 0.01f * this.sWidth * this.scale, 0.01f * this.sWidth * this.scale, this.paintValueRect)
                canvas.drawText(((dballtoJack * 10.0f).roundToLong() / 100f).toString(), p2.x, p2.y + this.scale * 0.052f * this.sWidth + jackRadius * this.scale * 0.75f, this.paintValueText)
            }
        }

    }


    /**
     * Handles taps itself only while canMove is true; every path ends in super.onTouchEvent, so
     * the image view still receives each event for panning and zooming.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // After a two-finger touch this view only pans and zooms; taps no longer open dialogs or
        // detect balls.
        if (!this.canMove)
            return super.onTouchEvent(event)
        var performClickC = false
        // Any event carrying two pointers switches off tap handling and opens ZoomScene with
        // isJack false; the event still reaches super at the end.
        if (event.pointerCount == 2) {
            this.canMove = false
            this.reticleTouch = 0f // annule evenement touche
            this.context.startActivity(Intent(this.context, ZoomScene::class.java).putExtra("isJack", false))
            (this.context as Activity).overridePendingTransition(0, 0)
        }
        // Finger distance from the jack in view pixels, compared below with the same hit radius
        // used for balls.
        val distJack = sqrt((event.x - vCenterJack.x).toDouble().pow(2.0) + (event.y - vCenterJack.y).toDouble().pow(2.0))
        // Only a single-finger down counts as a tap; moves and ups fall through to super.
        if (event.pointerCount == 1 && (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)) {
            timeTouched++
            performClickC = true
            this.reticleTouch = 50f // duration to display for click
            this.timeAlpha = 5
            rX = event.x
            rY = event.y


            // Hit radius is width × height / 25000 in integer division; a 1080 × 1920 view gives
            // 2073600 / 25000 = 82 px. The jack is tested before any ball, so a ball lying within
            // that radius of the jack cannot be picked here.
            if (distJack < (this.width * this.height) / 25000) {
                this.actualEventX = vCenterJack.x
                this.actualEventY = vCenterJack.y
                // With balls present the delete-jack choice is left out.
                if (ballsCenter.size > 0)
                    this.builderJack1.show()
                else
                    this.builderJack2.show()
            } else {
                var onBallPopUp = false
                // The first ball within the hit radius, in list order, wins; its view centre, not
                // the finger, is stored.
                for ((i, f) in ballsCenter.withIndex()) {
                    val p = PointF()
                    this.sourceToViewCoord(f, p)
                    if (sqrt((event.x - p.x).toDouble().pow(2.0) + (event.y - p.y).toDouble().pow(2.0)) < (this.width * this.height) / 25000) {
                        this.actualPosition = i
                        this.actualEventX = p.x
                        this.actualEventY = p.y
                        // Title shows the 1-based ball number, matching the number drawn on
                        // screen.
                        this.builderArrow.setTitle(this.context.getString(R.string.ballString) + " " + (i + 1) + " " + this.context.getString(R.string.touchString))
                        this.builderArrow.show()
                        onBallPopUp = true
                        break
                    }
                }
                if (!onBallPopUp) {
                    // ON CALCULE LA CROPPED BITMAP DU PIXEL PIXEL DANS LE CADRE
                    cropX = (event.x / this.scale - 250).toInt()
                    cropY = (event.y / this.scale - 250).toInt()
                    cropW = 500
                    cropH = 500
                    if (cropX < 0)
                        cropX = 0
                    // Keeps the crop inside the image width: with sWidth 3000, a centre at 2900
                    // gives cropX 2650, reset to 2500.
                    if (cropX + cropW > this.sWidth)
                        cropX = sWidth - cropW

                    if (cropY < 0)
                        cropY = 0

                    // Image height is taken as sWidth × 4 / 3 (4000 for 3000 wide); cropW stands
                    // in for the height since both are 500.
                    if (cropY + cropH > this.sWidth * 4 / 3)
                        cropY = sWidth * 4 / 3 - cropW

                    // 120 is the farthest a circle's centre may lie from the crop centre (250,
                    // 250) to be accepted.
                    distCentreTrouve = 120f
                    distCentreGreen = 120f
                    distCentreBlue = 120f
                    distCentreRed1 = 120f
                    distCentreRed2 = 120f
                    distCentreWhite = 120f
                    distCentreBlack = 120f
                    radiusTrouve = 0f


                    //******DETECT circle with OPENCV*******//

                    val bitmap = Bitmap.createBitmap(CameraXScene.bitmapOrigin!!, cropX, cropY, cropW, cropH)
                    // Crop centre; width is used for both coordinates because the crop is square.
                    val point = org.opencv.core.Point((bitmap.width / 2).toDouble(), (bitmap.width / 2).toDouble())

                    val src = Mat()
                    Utils.bitmapToMat(bitmap, src)
                    val dst = Mat()
                    val dstH = Mat()
                    val dstG = Mat()
                    val dstR = Mat()
                    // 9 × 9 Gaussian blur with sigma 2 reduces noise before masking and circle
                    // detection; the white and black passes reuse this blurred image.
                    Imgproc.GaussianBlur(src, dst, Size(9.0, 9.0), 2.0, 2.0)
                    // In HSV, OpenCV's 8-bit hue runs 0..180, so each colour below is a hue range
                    // with minimum saturation and value.
                    Imgproc.cvtColor(dst, dstH, Imgproc.COLOR_RGB2HSV)
                    // VERT
                    val maskGreen = Mat()
                    // Green: hue 45..75, saturation and value at least 76.
                    Core.inRange(
                            dstH,
                            Scalar(45.0, 76.0, 76.0),
                            Scalar(75.0, 255.0, 255.0),
                            maskGreen
                    )
                    val circlesGreen = Mat(500, 500, CvType.CV_8UC1)
                    // Same Hough settings for every mask: accumulator resolution 1.2, centres at
                    // least 100 px apart, Canny high threshold 400, accumulator threshold 20,
                    // radius 30..120 px.
                    Imgproc.HoughCircles(maskGreen, circlesGreen, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120)

                    // Only the first detected circle, at (0, 0), is considered.
                    if (circlesGreen.rows() == 1) {
                        val dataGreen: DoubleArray = circlesGreen.get(0, 0)
                        val xBallTest = dataGreen[0]
                        val yBallTest = dataGreen[1]
                        val rBallTest: Int = dataGreen[2].toInt()
                        distCentreGreen = sqrt(
                            (((xBallTest - point.x) * (xBallTest - point.x)).toFloat() + ((yBallTest - point.y) * (yBallTest - point.y)).toFloat()).toDouble()
                        ).toFloat()
                        // Accepted only if nearer the crop centre than the best so far, starting
                        // from 120; across colours the nearest wins, and ties keep the earlier
                        // colour.
                        if (distCentreGreen < distCentreTrouve) {
                            xCenterTrouve = xBallTest.toFloat()
                            yCenterTrouve = yBallTest.toFloat()
                            radiusTrouve = rBallTest.toFloat()
                            distCentreTrouve = distCentreGreen
                        }
                    }

                    // BLEU
                    val maskBlue = Mat()
                    Core.inRange(
                            dstH, // source
                            Scalar(95.0, 76.0, 76.0), // lower boundary values of the color to select (also  used to subsel a color according to a certain hue)
                            Scalar(125.0, 255.0, 255.0),
                            maskBlue
                    )
                    val circlesBlue = Mat(500, 500, CvType.CV_8UC1)
                    Imgproc.HoughCircles(maskBlue, circlesBlue, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120)

                    if (circlesBlue.rows() == 1) {
                        val dataBlue: DoubleArray = circlesBlue.get(0, 0)
                        val xBallTest = dataBlue[0]
                        val yBallTest = dataBlue[1]
                        val rBallTest: Int = dataBlue[2].toInt()
                        distCentreBlue = sqrt(
                            (((xBallTest - point.x) * (xBallTest - point.x)).toFloat() + ((yBallTest - point.y) * (yBallTest - point.y)).toFloat()).toDouble()
                        ).toFloat()
                        if (distCentreBlue < distCentreTrouve) {
                            xCenterTrouve = xBallTest.toFloat()
                            yCenterTrouve = yBallTest.toFloat()
                            radiusTrouve = rBallTest.toFloat()
                            distCentreTrouve = distCentreBlue
                        }
                    }

                    // ROUGE
                    val maskRed1 = Mat()
                    // Red wraps around hue 0, so it takes two ranges, 0..10 here and 170..180
                    // below, each tested as its own candidate.
                    Core.inRange(
                            dstH, // source
                            Scalar(0.0, 100.0, 50.0), // lower boundary values of the color to select (also  used to subsel a color according to a certain hue)
                            Scalar(10.0, 255.0, 255.0),
                            maskRed1
                    )
                    val circlesRed1 = Mat(500, 500, CvType.CV_8UC1)
                    Imgproc.HoughCircles(maskRed1, circlesRed1, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120)

                    if (circlesRed1.rows() == 1) {
                        val dataRed1: DoubleArray = circlesRed1.get(0, 0)
                        val xBallTest = dataRed1[0]
                        val yBallTest = dataRed1[1]
                        val rBallTest: Int = dataRed1[2].toInt()
                        distCentreRed1 = sqrt(
                            (((xBallTest - point.x) * (xBallTest - point.x)).toFloat() + ((yBallTest - point.y) * (yBallTest - point.y)).toFloat()).toDouble()
                        ).toFloat()
                        if (distCentreRed1 < distCentreTrouve) {
                            xCenterTrouve = xBallTest.toFloat()
                            yCenterTrouve = yBallTest.toFloat()
                            radiusTrouve = rBallTest.toFloat()
                            distCentreTrouve = distCentreRed1
                        }
                    }

                    val maskRed2 = Mat()
                    Core.inRange(
                            dstH, // source
                            Scalar(170.0, 100.0, 100.0), // lower boundary values of the color to select (also  used to subsel a color according to a certain hue)
                            Scalar(180.0, 255.0, 255.0),
                            maskRed2
                    )
                    val circlesRed2 = Mat(500, 500, CvType.CV_8UC1)
                    Imgproc.HoughCircles(maskRed2, circlesRed2, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120)

                    if (circlesRed2.rows() == 1) {
                        val dataRed2: DoubleArray = circlesRed2.get(0, 0)
                        val xBallTest = dataRed2[0]
                        val yBallTest = dataRed2[1]
                        val rBallTest: Int = dataRed2[2].toInt()
                        distCentreRed2 = sqrt(
                            (((xBallTest - point.x) * (xBallTest - point.x)).toFloat() + ((yBallTest - point.y) * (yBallTest - point.y)).toFloat()).toDouble()
                        ).toFloat()
                        if (distCentreRed2 < distCentreTrouve) {
                            xCenterTrouve = xBallTest.toFloat()
                            yCenterTrouve = yBallTest.toFloat()
                            radiusTrouve = rBallTest.toFloat()
                            distCentreTrouve = distCentreRed2
                        }
                    }


                    // BLANC
                    if (radiusTrouve <= 0) {
                        // White is tried only when no coloured circle was accepted: grey pixels
                        // above 220 become 255, the rest 0.
                        Imgproc.cvtColor(dst, dstG, Imgproc.COLOR_RGB2GRAY)
                        Imgproc.threshold(dstG, dstG, 220.0, 255.0, Imgproc.THRESH_BINARY)
                        val circlesBlanc = Mat(500, 500, CvType.CV_8UC1) // height x width
                        Imgproc.HoughCircles(dstG, circlesBlanc, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120) // last two parameters: min and max radius
                        if (circlesBlanc.rows() == 1) {
                            val dataBlanc: DoubleArray = circlesBlanc.get(0, 0)
                            val xBallTestB = dataBlanc[0]
                            val yBallTestB = dataBlanc[1]
                            val rBallTestB: Int = dataBlanc[2].toInt()
                            distCentreWhite = sqrt(
                                (((xBallTestB - point.x) * (xBallTestB - point.x)).toFloat() + ((yBallTestB - point.y) * (yBallTestB - point.y)).toFloat()).toDouble()
                            ).toFloat()
                            if (distCentreWhite < distCentreTrouve) {
                                xCenterTrouve = xBallTestB.toFloat()
                                yCenterTrouve = yBallTestB.toFloat()
                                radiusTrouve = rBallTestB.toFloat()
                                distCentreTrouve = distCentreWhite
                            }
                        }
                    }

                    // NOIR
                    if (radiusTrouve <= 0) {
                        // Black, likewise only without an earlier match: the threshold at 40 sets
                        // dark pixels to 0 and the rest to 255, so a dark ball shows as a black
                        // disc in a white field.
                        Imgproc.cvtColor(dst, dstR, Imgproc.COLOR_RGB2GRAY)
                        Imgproc.threshold(dstR, dstR, 40.0, 255.0, Imgproc.THRESH_BINARY)
                        val circlesBlack = Mat(500, 500, CvType.CV_8UC1) // height x width
                        Imgproc.HoughCircles(dstR, circlesBlack, Imgproc.CV_HOUGH_GRADIENT, 1.2, 100.0, 400.0, 20.0, 30, 120) // last two parameters: min and max radius
                        if (circlesBlack.rows() == 1) {
                            val dataBlack: DoubleArray = circlesBlack.get(0, 0)
                            val xBallTestN = dataBlack[0]
                            val yBallTestN = dataBlack[1]
                            val rBallTestN: Int = dataBlack[2].toInt()
                            distCentreBlack = sqrt(
                                (((xBallTestN - point.x) * (xBallTestN - point.x)).toFloat() + ((yBallTestN - point.y) * (yBallTestN - point.y)).toFloat()).toDouble()
                            ).toFloat()
                            if (distCentreBlack < distCentreTrouve) {
                                xCenterTrouve = xBallTestN.toFloat()
                                yCenterTrouve = yBallTestN.toFloat()
                                radiusTrouve = rBallTestN.toFloat()
                                distCentreTrouve = distCentreBlack
                            }
                        }
                    }
                    // The circle centre is in crop coordinates, so the crop origin is added to get
                    // source pixels; without a circle the touch divided by scale is used.
                    if (radiusTrouve > 0) {
                        SelectBall.eventBall = PointF(cropX + xCenterTrouve, cropY + yCenterTrouve)
                    } else
                        SelectBall.eventBall = PointF(event.x / this.scale, event.y / this.scale)
                    //*******************************************//

                    this.context.startActivity(Intent(this.context, AdjustBall::class.java))
                    (this.context as Activity).overridePendingTransition(0, 0)
                }
            }
            // Starts drawing the touch circle straight away.
            invalidate()
        }
        // A handled tap returns true even if the image view does not consume the event.
        return super.onTouchEvent(event) || performClickC
    }



}
