/*
 * Stand-in for OpenCV's Android-only classes (org.opencv.android, not in the served org.openpnp:opencv):
 * the bitmap copy that SelectView calls and the loader that App calls, which hands on to
 * org.openpnp's own loader of the native library.
 */
package org.opencv.android

import android.graphics.Bitmap

import nu.pattern.OpenCV

import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Copies the bitmap's pixels into mat as 8-bit RGBA, as Android's OpenCV does. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 4)
        for ((i, pixel) in pixels.withIndex()) {
            bytes[4 * i] = (pixel shr 16).toByte()
            bytes[4 * i + 1] = (pixel shr 8).toByte()
            bytes[4 * i + 2] = pixel.toByte()
            bytes[4 * i + 3] = (pixel ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }
}

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (e: Throwable) {
        false
    }
}
