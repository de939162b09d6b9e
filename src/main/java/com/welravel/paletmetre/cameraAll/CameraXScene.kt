/*
 * Runs a full-screen camera activity that takes a photo on its own once the device is held level.
 * Orientation readings come into onOrientationChanged, which counts how many readings in a row
 * stay within the sensitivity window, draws the bubble view and calls takePicture after enough
 * level readings. startCamera and changeFlashMode bind a CameraX preview and an ImageCapture to
 * this lifecycle, and takePicture reads the ImageCapture field they set. The captured bitmap is
 * rotated and brightened, then stored in companion fields before ScreenshotScene starts. Screen
 * size decides how the header, banner and footer are laid out.
 */
package com.welravel.paletmetre.cameraAll

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Rational
import android.util.Size
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.camera.core.FlashMode
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.menu.HomeScreen
import com.welravel.paletmetre.menu.SplashScreen
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolBright
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolImageHD
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolNiveauClassic
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolSensi
import com.welravel.paletmetre.menu.SplashScreen.Companion.boolface
import com.welravel.paletmetre.menu.SplashScreen.Companion.rewardNb
import com.welravel.paletmetre.menu.SplashScreen.Companion.rewardStatus

import kotlinx.android.synthetic.main.activity_camerax.*

import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.floor

/**
 * Activity that acts as the Orientation.Listener and as the lifecycle owner that CameraX binds its
 * use cases to.
 */
class CameraXScene : AppCompatActivity(), Orientation.Listener, LifecycleOwner {
    private lateinit var app: App
    lateinit var canvas: CanvasRotation
    private var imageCapture: ImageCapture? = null
    private lateinit var mOrientation: Orientation
    /**
     * Set on the first successful capture so that a later success callback does nothing.
     */
    private var photoAllreadyCaptured=false
    /**
     * Number of orientation callbacks in a row whose scaled pitch and roll both stayed inside
     * ±sensi.
     */
    private var rotateTimer=0
    /**
     * Stays false for the first second, so readings taken while the screen opens are never counted
     * as level.
     */
    private var startTime=false
    /**
     * Uses the opposite of boolface: BACK when boolface is FRONT, and FRONT in every other case.
     */
    private var lensFacing= if (boolface== CameraX.LensFacing.FRONT) CameraX.LensFacing.BACK else CameraX.LensFacing.FRONT
    /**
     * Threshold that is compared with ten times the pitch and roll, so 15 accepts readings between
     * -1.5 and 1.5, and 30 accepts readings between -3 and 3.
     */
    private var sensi=if(boolSensi) 15 else 30
    private var boolTmpSensi=boolSensi

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The timer task runs on the Timer's own thread one second after onCreate and only sets
        // startTime.
        Timer("SettingUp", false).schedule(1000) {
            startTime=true
        }
        // The !! throws if the theme provides no action bar.
        this.supportActionBar!!.hide()
        setContentView(R.layout.activity_camerax)

        //Progress bar loading
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        progressBar.progressDrawable = drawable

        if(boolNiveauClassic) this.instruction.text=this.applicationContext.getString(R.string.detailCameraTextClassic)
        else instruction.text=this.applicationContext.getString(R.string.detailCameraText)
        sensiSwitch.isChecked=boolTmpSensi
        flashSwitch.isChecked=false
        // Deferred with post so that texture is attached and has a display by the time startCamera
        // reads texture.display.
        texture.post { startCamera() }
        // Every time the view-source changes, apply the transformations again
        texture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTransform() }
        mOrientation = Orientation(this)
        val mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // With no rotation-vector sensor there is no auto-trigger, so tapping the level view takes
        // the picture by hand.
        if (mGyroscope == null) {
            this.sensiSwitch.visibility=View.INVISIBLE
            this.sensiLevel.visibility=View.INVISIBLE
            this.instruction.text=this.applicationContext.getString(R.string.no_gyro_instruction)
            this.findViewById<FrameLayout>(R.id.viewRotation).setOnClickListener {
                takePicture()
            }
            val dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme_AlertDialogTheme))
                .setMessage(getString(R.string.no_gyro_popup))
                .setPositiveButton("OK") { _, _ ->
                }.create()
            dialog.setOnShowListener {
                // The button exists only once the dialog is shown, which is why it is styled
                // inside the show listener.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1499ff"))
                val buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                buttonPositive.textSize = 20f
            }
            dialog.show()
        } else {
            mOrientation.startListening(this)
        }
        // The XOR mode makes the two circles of the non-classic view erase each other where they
        // overlap; the apply block also resets the shared companion jackRadius to 0.
        var paint=Paint().apply {
            jackRadius=0f
            color = Color.parseColor("#1499ff")
            style = Paint.Style.FILL // default: FILL
            xfermode = PorterDuffXfermode(PorterDuff.Mode.XOR)
        }
        canvas = CanvasRotation(this, paint) // instantiate a new level view
        findViewById<FrameLayout>(R.id.viewRotation).addView(canvas) // attach the level view
        // rewardIcons is indexed directly by the remaining reward count.
        rewardIcon.setImageResource(SplashScreen.rewardIcons[rewardNb])

        val pointSize= Point()
        val manager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.defaultDisplay.getRealSize(pointSize)
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // xdpi divided by 160 gives a scale factor, for example 480 / 160 = 3.0.
        val xPpi = displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        // With a scale of 3.0 this gives 1 + floor(150) = 151 px, used for the bar, the exit
        // button and the title heights.
        val statusBarheight =1 + floor((50f * xPpi).toDouble()).toInt()
        linearLayout2.layoutParams.height = statusBarheight
        exitButton.layoutParams.height = statusBarheight
        exitButton.layoutParams.width = statusBarheight

        val dp90Pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, displayMetrics).toInt()
        val dp50Pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, displayMetrics).toInt()
        // With a scale of 3.0 this gives 169 px, and the next line replaces the 151 px height set
        // a few lines above.
        val statusBarheightSmall = 1 + floor((56f * xPpi).toDouble()).toInt()
        linearLayout2.layoutParams.height = statusBarheightSmall

        // Lay out the header and footer depending on the screen ratio
        if(pointSize.y/pointSize.x<2){
            // The title block holds a 50 dp banner plus a bar-height row.
            constrainTitle.layoutParams.height=dp50Pixel+statusBarheight
            titleBooble.layoutParams.height = statusBarheight
            bannerView.layoutParams.height = dp50Pixel
            instruction.layoutParams.height = statusBarheight
            instruction.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            (bannerView.layoutParams as ConstraintLayout.LayoutParams).apply {
                // UNSET clears the old constraint so the banner is pinned to the top of
                // constrainTitle.
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = constrainTitle.id
            }
            bannerView.requestLayout()
            // When rewards remain, the banner stays in the layout but is hidden.
            if(rewardNb>0) bannerView.visibility= View.INVISIBLE
        }
        else{
            titleBooble.layoutParams.height = statusBarheight
            // This counts in the height check below; with a scale of 3.0 it is 157 px.
            val statusBarheightTextViewSmall = 1 + floor((52f * xPpi).toDouble()).toInt()

            // Use the large banner if the remaining space allows it
            if(pointSize.y-(2*statusBarheight+pointSize.x*4/3+statusBarheightTextViewSmall+statusBarheightSmall)>dp90Pixel)
                bannerView.layoutParams.height = dp90Pixel
            else bannerView.layoutParams.height = dp50Pixel

            instruction.layoutParams.height = statusBarheight
            (linearLayout2.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                topToBottom = constrainTexture.id
            }
            linearLayout2.requestLayout()
        }
        // The icon is hidden once no rewards remain, and the banner is left visible.
        if(rewardNb==0) rewardIcon.visibility=View.INVISIBLE
        app  = getApplication() as App
        // An ad is loaded here and again in onResume, which follows onCreate.
        app.loadAd(bannerView)
    }

    override fun onResume() {
        // Called before super.onResume, so every return to the screen requests a new banner ad.
        app.loadAd(bannerView)
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Listens again after onStop released the sensor.
        mOrientation.startListening(this)
    }

    override fun onStop() {
        super.onStop()
        // Releases the sensor while the activity is not visible.
        mOrientation.stopListening()
    }

    // Calls from orientation listener
    override fun onOrientationChanged(pitch: Float, roll: Float) {
        // Folds a roll near ±180 back toward zero, so holding the device upside down also counts
        // as level. For example, 175 becomes -5 and -178 becomes 2.
        val proll = if (roll > 100) roll - 180 else if (roll < -100) roll + 180 else roll

        // Check if it needed to take the picture
        val ppitch=10*pitch
        // Example with sensi 15: a pitch of 1.2 scales to 12 and passes the check, while 1.6
        // scales to 16 and resets the counter.
        val proll2=10*proll
        // A single reading outside the window sets the counter back to 0, so only an unbroken
        // level run counts.
        if(ppitch<sensi && ppitch>-sensi && proll2<sensi && proll2>-sensi && startTime) rotateTimer++ else rotateTimer=0
        // Twenty level callbacks in a row trigger the shot, and only once startCamera or
        // changeFlashMode has set imageCapture.
        if(rotateTimer>=20 &&  this.imageCapture!=null){
            rotateTimer=0
            takePicture()
            // Listening stops so no further shots are triggered while the capture is running;
            // onError starts it again.
            mOrientation.stopListening()
        }
        // The scaled values become pixel offsets of the bubble in the level view.
        canvas.setAttitude(ppitch,proll2)
    }

    /**
     * Updates the threshold, the shared boolSensi and the stored preference under key "boolSensi"
     * together; apply() writes the preference in the background.
     */
    fun changeSensiLevel(view: View) {
        if(sensiSwitch.isChecked) sensi=15 else sensi=30
        boolTmpSensi=sensiSwitch.isChecked
        boolSensi=boolTmpSensi
        val sharedPreferences = this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("boolSensi", boolSensi)
        editor.apply()
    }

    /**
     * Rebuilds the whole camera binding, because only the Preview use case can turn the torch on
     * or off.
     */
    fun changeFlashMode(view: View) {
        if(flashSwitch.isChecked){
            // All use cases are unbound first, so the new preview and capture can be bound in
            // their place.
            CameraX.unbindAll()
            val metrics = android.util.DisplayMetrics()
            texture.display.getRealMetrics(metrics)
            // The target is 3:4 at the display width, for example 1080 x 1440.
            val screenSize = Size(metrics.widthPixels, metrics.widthPixels*4/3)
            val screenAspectRatio = Rational(3, 4)
            val previewConfig = PreviewConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(screenAspectRatio)
                setTargetResolution(screenSize)
            }.build()
            val preview = Preview(previewConfig)
            preview.onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener {
                // The TextureView is removed while its SurfaceTexture is replaced, and it is added
                // back at index 0 so it stays behind the other children.
                val parent = texture.parent as ViewGroup
                parent.removeView(texture)
                texture.surfaceTexture = it.surfaceTexture
                parent.addView(texture, 0)
                updateTransform()
            }

            // Replaces the ImageCapture instance that takePicture uses, since the old one was
            // unbound.
            imageCapture = ImageCapture(ImageCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(screenAspectRatio)
                setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
                setFlashMode(FlashMode.AUTO)
            }.build())

            CameraX.bindToLifecycle(this, preview, imageCapture)
            // Turns the torch on here, while the else branch binds the same setup with the torch
            // off.
            preview.enableTorch(true)
        }
        else{
            CameraX.unbindAll()
            val metrics = android.util.DisplayMetrics()
            this.texture.display.getRealMetrics(metrics)
            val screenSize = Size(metrics.widthPixels, metrics.widthPixels*4/3)
            val screenAspectRatio = Rational(3, 4)
            val previewConfig = PreviewConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(screenAspectRatio)
                setTargetResolution(screenSize)
            }.build()
            val preview = Preview(previewConfig)
            preview.onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener {
                val parent = texture.parent as ViewGroup
                parent.removeView(texture)
                texture.surfaceTexture = it.surfaceTexture
                parent.addView(texture, 0)
                updateTransform()
            }

            imageCapture = ImageCapture(ImageCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(screenAspectRatio)
                setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
                setFlashMode(FlashMode.AUTO)
            }.build())

            CameraX.bindToLifecycle(this, preview, imageCapture)
            preview.enableTorch(false)
        }
    }

    /**
     * Opens HomeScreen without calling super, so the back key does not finish this activity
     * itself.
     */
    override fun onBackPressed() {
        startActivity(Intent(this,HomeScreen::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    fun runHomeScreen(view: View) {
        startActivity(Intent(this,HomeScreen::class.java))
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
    }

    // Binds the preview and the image capture to the lifecycle
    private fun startCamera() {
        val metrics = android.util.DisplayMetrics()
        texture.display.getRealMetrics(metrics)
        val screenSize = Size(metrics.widthPixels, metrics.widthPixels*4/3)
        val screenAspectRatio = Rational(3, 4)
        val previewConfig = PreviewConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetAspectRatio(screenAspectRatio)
            setTargetResolution(screenSize)
        }.build()
        val preview = Preview(previewConfig)
        // Each new preview output swaps the SurfaceTexture into texture and then applies the
        // rotation again.
        preview.onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener {
            val parent = texture.parent as ViewGroup
            parent.removeView(texture)
            texture.surfaceTexture = it.surfaceTexture
            parent.addView(texture, 0)
            updateTransform()
        }

        imageCapture = ImageCapture(ImageCaptureConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetAspectRatio(screenAspectRatio)
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            setFlashMode(FlashMode.AUTO)
        }.build())

        // The binding follows this activity's lifecycle, so CameraX starts and stops the camera
        // along with it.
        CameraX.bindToLifecycle(this, preview, imageCapture)
        preview.enableTorch(false)
    }

    /**
     * Rotates the preview opposite to the display rotation around the view's center; for
     * ROTATION_90 the matrix rotates by -90 degrees.
     */
    private fun updateTransform() {
        val matrix = Matrix()

        // Compute the center of the view finder
        val centerX = texture.width / 2f
        val centerY = texture.height / 2f

        // Correct preview output to account for display rotation
        val rotationDegrees = when(texture.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        texture.setTransform(matrix)
    }

    /**
     * Shows the spinner, then captures in the background; the result comes back through the
     * listener below.
     */
    private fun takePicture() {
        progressBar.visibility=View.VISIBLE
        imageCapture!!.takePicture(object : ImageCapture.OnImageCapturedListener() {
            override fun onCaptureSuccess(imageProxy: ImageProxy?,rotationDegrees: Int) {
                // A second success callback closes its image and returns early, so ScreenshotScene
                // is not started twice.
                if(photoAllreadyCaptured) { imageProxy?.close(); return }
                val intent= Intent(this@CameraXScene, ScreenshotScene::class.java)
                // use() closes the ImageProxy when the block ends, whichever path it takes.
                imageProxy.use {
                    if (it == null) return@use
                    var bitmap = imageProxyToBitmap(it)
                    // Set before the heavy bitmap work so that any success callback after this one
                    // returns at once.
                    photoAllreadyCaptured=true
                    if(boolImageHD){
                        val matrix = Matrix().apply {
                            // Rotates by -90 degrees unless boolface is FRONT, in which case it
                            // rotates by 90 degrees.
                            postRotate(if(boolface!= CameraX.LensFacing.FRONT) -90f else 90f)
                        }
                        // In HD mode the full decoded image is rotated at its native size.
                        bitmapOrigin=Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }
                    else {
                        // Compress the picture to avoid memory problem
                        bitmapResize=Bitmap.createScaledBitmap(bitmap, 3280, 2460, false)
                        val matrix = Matrix().apply {
                            postRotate(if(boolface!= CameraX.LensFacing.FRONT) -90f else 90f)
                        }
                        bitmapOrigin= Bitmap.createBitmap(bitmapResize!!, 0, 0, 3280, 2460, matrix, true)
                    }
                    //update reward
                    if(rewardNb>0){
                        // Uses up one reward per photo and saves the new count under "intReward".
                        rewardNb=rewardNb-1
                        val sharedPreferences = this@CameraXScene.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putInt("intReward", rewardNb)
                        editor.apply()
                        // Tells ScreenshotScene that this photo used the last reward.
                        if(rewardNb==0) intent.putExtra("lastPicture", true)
                    }
                    if(rewardNb==0) rewardStatus=false

                    // Adds 50 to each of R, G and B and leaves alpha as it is, with results capped
                    // at 255; for example (100, 200, 230) becomes (150, 250, 255).
                    var cm = ColorMatrix(floatArrayOf(
                        1f, 0f, 0f, 0f, 50f, // R
                        0f, 1f, 0f, 0f, 50f, // G
                        0f, 0f, 1f, 0f, 50f, // B
                        0f, 0f, 0f, 1f, 0f  // A
                    ))
                    // The new bitmap has the same size and config as bitmapOrigin, so the filtered
                    // draw at 0,0 covers it exactly.
                    var result = Bitmap.createBitmap(bitmapOrigin!!.width, bitmapOrigin!!.height, bitmapOrigin!!.config)
                    val canvas = Canvas(result)
                    val paint = Paint()
                    paint.colorFilter = ColorMatrixColorFilter(cm)
                    canvas.drawBitmap(bitmapOrigin!!, 0f, 0f, paint)
                    // The brightened copy is stored alongside bitmapOrigin, and boolBright is
                    // reset to false.
                    bitmapBright = result
                    boolBright=false
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    // The activity finishes, so returning from ScreenshotScene does not come back
                    // to this camera.
                    this@CameraXScene.finish()
                }
            }
            override fun onError(
                useCaseError: ImageCapture.UseCaseError,
                message: String,
                cause: Throwable?
            ) {
                // Hides the spinner and listens again, so the level can retry the picture.
                progressBar.visibility=View.INVISIBLE
                // Listening again lets the level counter build up and retry the shot.
                mOrientation.startListening(this@CameraXScene)
            }
        })
    }

    /**
     * Copies the remaining bytes of the first plane and decodes them as one compressed image.
     */
    private fun imageProxyToBitmap(image: ImageProxy):Bitmap{
            var buffer = image.planes[0].buffer
            var bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            // convert byte array to bitmap
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })
    }

    // custom view class, i.e. extending a view
    inner class CanvasRotation(context: Context,private var paint:Paint) : View(context) {

        private var pitch = 0f // x
        private var roll = 0f // y
        private val paintClean = Paint()
        private val size = Point(0,0)
        private val paintCercle=Paint()
        private val paintBulle=Paint()
        /**
         * Both are created lazily on the first draw at the view's size and reused afterwards.
         */
        private var timeCanvas : Canvas?=null
        private var timeBitmap : Bitmap?=null


        // override onDraw
        override fun onDraw(canvas: Canvas) {
            // Both modes clear the off-screen bitmap, draw the circles into it, copy it to the
            // screen and call invalidate, so the view keeps redrawing every frame.
            super.onDraw(canvas)
            if(boolNiveauClassic){
                if(timeCanvas==null){
                    // ARGB_8888 keeps alpha, which the transparent clear and the XOR circles need.
                    timeBitmap = Bitmap.createBitmap(this.width,this.height, Bitmap.Config.ARGB_8888)
                    timeCanvas = Canvas(timeBitmap!!)
                    timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
                else timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)//Clean the canvas
                paintBulle.color = Color.parseColor("#1499ff")
                paintBulle.style = Paint.Style.FILL
                paintCercle.color = Color.parseColor("#FEC409")
                // The stroke scales with screen width, for example 8.64 px at 1080 px; on the
                // first frame size.x is still 0, so the stroke is 0 until the next draw.
                paintCercle.strokeWidth=8f*(size.x/1000f)
                paintCercle.style = Paint.Style.STROKE
                // Fills size once with the real display size, and the radii are based on it.
                if(size.x==0){
                    val manager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    manager.defaultDisplay.getRealSize(size)
                }
                // The filled bubble moves by roll horizontally and by pitch vertically, and its
                // radius is width/8 inside a fixed ring of radius width/6.
                timeCanvas!!.drawCircle( (width / 2.0f)+roll, (height / 2.0f)+pitch, size.x/8f, paintBulle) //Draw the jack
                timeCanvas!!.drawCircle( (width / 2.0f), (height / 2.0f), size.x/6f, paintCercle)
                canvas.drawBitmap(timeBitmap!!, 0f, 0f, paintClean)
                invalidate()
            }
            else {
                if(timeCanvas==null){
                    timeBitmap = Bitmap.createBitmap(this.width,this.height, Bitmap.Config.ARGB_8888)
                    timeCanvas = Canvas(timeBitmap!!)
                    timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
                else timeCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)//Clean the canvas
                if(size.x==0){
                    val manager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    manager.defaultDisplay.getRealSize(size)
                }
                // The two circles are mirrored about the center; when pitch and roll are 0 they
                // match exactly, and XOR erases them both, leaving nothing drawn.
                timeCanvas!!.drawCircle((width / 2.0f)+roll, (height / 2.0f)+pitch, size.x/3.5f, paint) //Draw the jack
                timeCanvas!!.drawCircle((width / 2.0f)-roll, (height / 2.0f)-pitch, size.x/3.5f, paint) //Draw the ball
                canvas.drawBitmap(timeBitmap!!, 0f, 0f, paintClean)
                invalidate()
            }
        }

        /**
         * Stores the offsets that the next onDraw uses.
         */
        fun setAttitude(newPitch: Float, newRoll: Float) {
            pitch=newPitch
            roll=newRoll
            // Requests a redraw; onDraw also calls invalidate, so frames continue after this.
            invalidate() // redraw this view
        }

    }

    /**
     * Static storage that outlives this activity; takePicture writes the bitmaps and the point
     * fields are there for other activities to read.
     */
    companion object {
        public var bitmapOrigin: Bitmap? = null
        public var bitmapBright: Bitmap? = null
        public var bitmapResize: Bitmap? = null
        public var jackCenter = PointF()//Shared between activities
        public var jackRadius = 0f
        public var ballsCenter = ArrayList<PointF>()//Shared between activities
        public var arrowsCenter = ArrayList<PointF>() //Shared between activities, tip of Arrows
    }
}
