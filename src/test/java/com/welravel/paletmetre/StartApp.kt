/*
 * Robolectric test that starts the app the way a launcher would and saves a PNG of each screen it
 * reaches. Each pass builds the activity named by the current intent, idles the main looper, and
 * draws the window's decor view into a bitmap. It then advances the clock 4000 ms and takes the
 * activity that screen started as the next intent. The loop stops after two screens, or earlier if
 * no activity was started.
 */
package com.welravel.paletmetre

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper



import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the manifest's launcher activity, lets the splash delay pass,
 * starts the activity the splash started, and writes a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException if the manifest declares no launcher activity.
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The names only label the output files; the screen drawn is whatever activity the intent
        // names.
        for (name in listOf("splash", "home")) {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            // Runs tasks already posted to the main looper so the first frame is complete before
            // the screenshot.
            shadowOf(Looper.getMainLooper()).idle()
            screenshot(activity, File("target/$name.png"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
            // nextStartedActivity is null when nothing was started, which ends the loop early.
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The decor view's size comes from the layout under the configured qualifiers. A zero
        // width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if target/
        // does not exist.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: ${file.absolutePath}")
    }
}
