/*
 * Shows the captured photo in a SelectView, orders the detected balls by distance to the jack, and
 * sizes its bars and banner to fit the screen. On creation it replaces the shared
 * CameraXScene.ballsCenter and arrowsCenter lists with sorted copies. It picks the bright or the
 * original bitmap from the shared SplashScreen.boolBright flag, then loads an interstitial ad and
 * a banner ad. Going to the camera or home screen either shows the interstitial first, with
 * runCamera and runHome recording where onAdClosed should go next, or navigates at once. Every
 * route to camera or home clears the shared lists and hides the jack before starting the next
 * activity.
 */
package com.welravel.paletmetre.cameraAll.adjust

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.davemorrissey.labs.subscaleview.ImageSource
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.welravel.paletmetre.R
import com.welravel.paletmetre.addMob.App
import com.welravel.paletmetre.cameraAll.CameraXScene
import com.welravel.paletmetre.cameraAll.ZoomScene
import com.welravel.paletmetre.cameraAll.views.SelectView
import com.welravel.paletmetre.menu.HomeScreen
import com.welravel.paletmetre.menu.SplashScreen
import kotlin.math.floor

class SelectBall : AppCompatActivity(){

    companion object{
        /**
         * Destination flags set just before the interstitial is shown and read in onAdClosed;
         * runCameraScene and runHomeScreen always set them to opposite values, so only one
         * activity is started.
         */
        var runCamera = false
        var runHome = false
        var eventBall = PointF()
        /**
         * Kept in the companion so the loaded ad outlives a single instance; it is created anew in
         * each onCreate.
         */
        var interstitialAd: InterstitialAd? = null
    }

    private lateinit var app: App

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_select_ball)

        val ballCenter : SelectView = findViewById(R.id.pictureBall)
        // The !! means a null bitmap for the chosen brightness throws here, so CameraXScene must
        // have filled both bitmaps before this screen opens.
        ballCenter.setImage(
            ImageSource.cachedBitmap(
                if (SplashScreen.boolBright) CameraXScene.bitmapBright!!
                else CameraXScene.bitmapOrigin!!))

        findViewById<ImageButton>(R.id.brightButton1).setImageResource(
            if (SplashScreen.boolBright) R.drawable.lightblackround else R.drawable.lightwhiteround)
        findViewById<ImageButton>(R.id.brightButton1).setBackgroundResource(
            if (SplashScreen.boolBright) R.drawable.border_home_pressed else R.drawable.border_home)

        // Runs before anything reads the lists, so later views see the balls already sorted
        // nearest-first.
        orderBalls()

        // rewardNb is used directly as an index, so it must stay within the bounds of rewardIcons.
        findViewById<ImageView>(R.id.rewardIcon).setImageResource(SplashScreen.rewardIcons[SplashScreen.rewardNb])

        //Interstitial ad
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd!!.loadAd(AdRequest.Builder().build())
        interstitialAd!!.adListener = object: AdListener() {

            // Navigation is deferred to here because show() returns at once. A fresh ad is
            // requested so the next exit has one ready.
            override fun onAdClosed() {
                super.onAdClosed()

                interstitialAd!!.loadAd(AdRequest.Builder().build())
                CameraXScene.ballsCenter.clear()
                CameraXScene.arrowsCenter.clear()
                findViewById<SelectView>(R.id.pictureBall).showJack = false
                var i : Intent
                if (runCamera) {
                    i = Intent(this@SelectBall, CameraXScene::class.java)
                    startActivity(i)
                    overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
                }
                if (runHome) {
                    i = Intent(this@SelectBall, HomeScreen::class.java)
                    startActivity(i)
                    overridePendingTransition(R.anim.from_middle, R.anim.to_middle)
                }

            }
        }

        // getRealSize includes the system bars, so the layout maths below uses the full physical
        // screen in pixels.
        val size = Point()
        (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealSize(size)

        val metrics = resources.displayMetrics
        // DENSITY_DEFAULT is 160, so with xdpi 420 this is 2.625.
        val ldpi = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        // Converts 50 units to pixels with floor plus one: 50 × 2.625 = 131.25, floor gives 131,
        // and adding one gives 132 px.
        val buttonHeight = floor((50.0f*ldpi).toDouble()).toInt()+1
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = buttonHeight
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.height = buttonHeight
        findViewById<ImageButton>(R.id.optionButton2).layoutParams.width = buttonHeight
        findViewById<ImageButton>(R.id.brightButton1).layoutParams.height = buttonHeight
        findViewById<ImageButton>(R.id.brightButton1).layoutParams.width = buttonHeight
        findViewById<ImageButton>(R.id.infoButton).layoutParams.height = buttonHeight
        findViewById<ImageButton>(R.id.infoButton).layoutParams.width = buttonHeight
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.height = buttonHeight
        findViewById<ImageButton>(R.id.rotationButton).layoutParams.width = buttonHeight
        val bottomHeight= 90
        val mediumBottomHeight= 50
        val topHeight = 56

        val titleHeightNormal= floor((topHeight*ldpi).toDouble()).toInt()+1
        findViewById<LinearLayout>(R.id.linearLayout).layoutParams.height = titleHeightNormal
        // Integer division: 1080×1920 gives 1, which takes this branch, while 1080×2340 gives 2,
        // which takes the else branch. So only screens at least twice as tall as they are wide
        // skip it.
        if ((size.y/size.x) < 2) {
            // On shorter screens the title area holds the button row plus a 50dp banner strip.
            findViewById<ConstraintLayout>(R.id.constrainTitle).layoutParams.height = buttonHeight+
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        mediumBottomHeight.toFloat(),
                        resources.displayMetrics
                    ).toInt()
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = buttonHeight
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    mediumBottomHeight.toFloat(),
                    resources.displayMetrics
                ).toInt()
            findViewById<TextView>(R.id.instruction).layoutParams.height = buttonHeight
            findViewById<TextView>(R.id.instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            val constraint : ConstraintLayout.LayoutParams =
                findViewById<LinearLayout>(R.id.bannerView).layoutParams as ConstraintLayout.LayoutParams
            // UNSET clears the topToBottom constraint so that topToTop alone pins the banner to the
            // top of constrainTitle.
            constraint.topToBottom = ConstraintLayout.LayoutParams.UNSET
            constraint.topToTop = findViewById<ConstraintLayout>(R.id.constrainTitle).id
            findViewById<LinearLayout>(R.id.bannerView).requestLayout()
            // Here a positive rewardNb hides the banner but keeps its space, because INVISIBLE,
            // unlike GONE, still takes part in layout.
            if (SplashScreen.rewardNb > 0) findViewById<LinearLayout>(R.id.bannerView).visibility = View.INVISIBLE
        }else {
            findViewById<TextView>(R.id.titleBooble).layoutParams.height = buttonHeight
            // Same floor-plus-one conversion as buttonHeight, applied to 52 units.
            val instructionHeight = floor((52.0f*ldpi).toDouble()).toInt()+1
            // Space left is the screen height minus two button rows, a 4:3 image at full width,
            // the instruction row and the title. Example at 1080×2340 with ldpi and density 2.625:
            // 2340 − (264 + 1440 + 137 + 148) = 351, which exceeds 90dp (236 px), so the banner
            // gets 236 px; otherwise it falls back to 50dp.
            findViewById<LinearLayout>(R.id.bannerView).layoutParams.height =
                if (size.y-(buttonHeight*2+size.x*4/3+instructionHeight+titleHeightNormal)
                    > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomHeight.toFloat(), resources.displayMetrics).toInt()
                ) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomHeight.toFloat(), resources.displayMetrics).toInt()
                else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mediumBottomHeight.toFloat(), resources.displayMetrics).toInt()

            findViewById<TextView>(R.id.instruction).layoutParams.height = buttonHeight
            val constraint : ConstraintLayout.LayoutParams =
                findViewById<LinearLayout>(R.id.linearLayout).layoutParams as ConstraintLayout.LayoutParams
            // Releases the bottom pin so the button bar sits directly under the picture instead of
            // at the screen bottom.
            constraint.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            constraint.topToBottom = findViewById<SelectView>(R.id.pictureBall).id
            findViewById<LinearLayout>(R.id.linearLayout).requestLayout()

        }
        // With no reward earned the icon is hidden but still takes up its space.
        if (SplashScreen.rewardNb == 0) findViewById<ImageView>(R.id.rewardIcon).visibility = View.INVISIBLE


        //AddMob
        app = application as App
        // Runs after all height changes so the banner is loaded into its final container size.
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))

    }

    //ordering the balls in order of closer to the jack
    private fun orderBalls(){
        var minPosition: Int
        var minDistance: Double
        var allOrderedBalls = ArrayList<PointF>()
        var allOrderedArrows = ArrayList<PointF>()
        while (CameraXScene.ballsCenter.size > 0){
            minPosition=0
            minDistance=0.0
            for ((index, ball) in CameraXScene.ballsCenter.withIndex()){
                val distance = Math.sqrt(
                    Math.pow((CameraXScene.jackCenter.x - ball.x).toDouble(), 2.0)
                            + Math.pow((CameraXScene.jackCenter.y - ball.y).toDouble(), 2.0))
                // index==0 seeds the minimum, so the placeholder 0.0 is never compared. On equal
                // distances the earlier ball wins, because the comparison is strict.
                if ((index==0)||(distance < minDistance)) {
                    minDistance = distance
                    minPosition = index
                }
            }

            allOrderedBalls.add(CameraXScene.ballsCenter[minPosition])
            allOrderedArrows.add(CameraXScene.arrowsCenter[minPosition])
            // remove(element) deletes the first entry equal to that value, as compared by PointF
            // equality.
            CameraXScene.ballsCenter.remove(CameraXScene.ballsCenter[minPosition])
            CameraXScene.arrowsCenter.remove(CameraXScene.arrowsCenter[minPosition])
        }
        // Replaces the shared references with the new lists; the old ones are empty by now.
        CameraXScene.ballsCenter = allOrderedBalls
        CameraXScene.arrowsCenter = allOrderedArrows
    }

    /**
     * Requests the banner again each time the screen returns to the foreground.
     */
    public override fun onResume() {
        //AddMob
        app.loadAd(findViewById<LinearLayout>(R.id.bannerView))

        super.onResume()
    }

    public override fun onStart() {
        super.onStart()
    }

    fun runCameraScene(view: View){
        // The interstitial is shown only when no reward is active and an ad exists. If the ad has
        // not finished loading, the user is sent straight on instead of waiting.
        if(!SplashScreen.rewardStatus && interstitialAd!=null){
            if (interstitialAd!!.isLoaded) {
                runCamera = true
                runHome = false
                interstitialAd!!.show()
            }
            else {
                CameraXScene.ballsCenter.clear()
                CameraXScene.arrowsCenter.clear()
                findViewById<SelectView>(R.id.pictureBall).showJack = false
                val intent = Intent(this, CameraXScene::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
            }
        }
        else {
            CameraXScene.ballsCenter.clear()
            CameraXScene.arrowsCenter.clear()
            findViewById<SelectView>(R.id.pictureBall).showJack = false
            val intent = Intent(this, CameraXScene::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
        }
    }

    fun runHomeScreen(view: View){
        if(!SplashScreen.rewardStatus && interstitialAd!=null) {

            if (interstitialAd!!.isLoaded) {
                runCamera = false
                runHome = true
                interstitialAd!!.show()
            } else {
                CameraXScene.ballsCenter.clear()
                CameraXScene.arrowsCenter.clear()
                findViewById<SelectView>(R.id.pictureBall).showJack = false
                val intent = Intent(this, HomeScreen::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
            }
        }
        else {
                CameraXScene.ballsCenter.clear()
                CameraXScene.arrowsCenter.clear()
            findViewById<SelectView>(R.id.pictureBall).showJack = false
                val intent = Intent(this, HomeScreen::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.from_middle,R.anim.to_middle)
        }
    }
    fun upBrightness(view: View){

        // The if expression's last value becomes the new flag. Because the flag is shared,
        // onCreate restores the same image and button look the next time this screen opens.
        SplashScreen.boolBright = if (!SplashScreen.boolBright) {
            findViewById<ImageButton>(R.id.brightButton1)
                .setImageResource(R.drawable.lightblackround)
            findViewById<ImageButton>(R.id.brightButton1)
                .setBackgroundResource(R.drawable.border_home_pressed)
            findViewById<SelectView>(R.id.pictureBall).setImage(
                    ImageSource.cachedBitmap(CameraXScene.bitmapBright!!))
            true
        } else {
            findViewById<ImageButton>(R.id.brightButton1)
                .setImageResource(R.drawable.lightwhiteround)
            findViewById<ImageButton>(R.id.brightButton1)
                .setBackgroundResource(R.drawable.border_home)
            findViewById<SelectView>(R.id.pictureBall).setImage(
                    ImageSource.cachedBitmap(CameraXScene.bitmapOrigin!!))
            false
        }

    }

    fun runZoomScreen(view: View){
        val i =  Intent(this, ZoomScene::class.java)
        // Passing false tells ZoomScene that the zoom is for ball selection rather than the jack.
        i.putExtra("isJack", false)
        startActivity(i)
        finish()
        // Zero animation ids switch activities with no transition, unlike the middle-out animation
        // used for camera and home.
        overridePendingTransition(0,0)
    }
    public override fun onBackPressed() {
        // Back returns to the jack adjustment step and finishes this screen rather than popping
        // the back stack.
        val intent = Intent(this, AdjustJack::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(0,0)
    }
}
