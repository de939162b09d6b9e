/*
 * Stand-in for the camera device: the members of the old CameraX API (1.0.0 alphas, not served)
 * that CameraXScene calls. There is no camera here: a capture delivers the JPEG file named by the
 * system property camera.picture, and with none it reports an error.
 */
package androidx.camera.core

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.Size

import androidx.lifecycle.LifecycleOwner

import java.io.File
import java.nio.ByteBuffer

object CameraX {
    enum class LensFacing { FRONT, BACK }

    /** The device's torch, as the bound preview last set it. */
    var torchOn = false
        internal set

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase?) {
        // This stub calls each use case's onBind at once and ignores lifecycleOwner; real CameraX
        // ties the use cases to that owner's lifecycle.
        for (useCase in useCases) useCase?.onBind()
    }

    /**
     * This stub only turns the torch flag off; real CameraX unbindAll also detaches every bound
     * use case, which this stub does not track.
     */
    fun unbindAll() {
        torchOn = false
    }
}

abstract class UseCase {
    internal open fun onBind() {}
}

enum class FlashMode { AUTO, ON, OFF }

class Preview(val config: PreviewConfig) : UseCase() {

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    var onPreviewOutputUpdateListener: OnPreviewOutputUpdateListener? = null

    override fun onBind() {
        onPreviewOutputUpdateListener?.onUpdated(PreviewOutput(SurfaceTexture(0)))
    }

    fun enableTorch(torch: Boolean) {
        CameraX.torchOn = torch
    }
}

class PreviewConfig(val lensFacing: CameraX.LensFacing?, val targetAspectRatio: Rational?, val targetResolution: Size?) {
    class Builder {
        private var facing: CameraX.LensFacing? = null
        private var ratio: Rational? = null
        private var resolution: Size? = null

        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { facing = lensFacing }
        fun setTargetAspectRatio(aspectRatio: Rational) = apply { ratio = aspectRatio }
        fun setTargetResolution(targetResolution: Size) = apply { resolution = targetResolution }
        fun build() = PreviewConfig(facing, ratio, resolution)
    }
}

class ImageCaptureConfig(val lensFacing: CameraX.LensFacing?, val targetAspectRatio: Rational?,
                         val captureMode: ImageCapture.CaptureMode?, val flashMode: FlashMode?) {
    class Builder {
        private var facing: CameraX.LensFacing? = null
        private var ratio: Rational? = null
        private var mode: ImageCapture.CaptureMode? = null
        private var flash: FlashMode? = null

        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { facing = lensFacing }
        fun setTargetAspectRatio(aspectRatio: Rational) = apply { ratio = aspectRatio }
        fun setCaptureMode(captureMode: ImageCapture.CaptureMode) = apply { mode = captureMode }
        fun setFlashMode(flashMode: FlashMode) = apply { flash = flashMode }
        fun build() = ImageCaptureConfig(facing, ratio, mode, flash)
    }
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
    }

    val planes: Array<PlaneProxy>
}

class ImageCapture(val config: ImageCaptureConfig) : UseCase() {
    enum class CaptureMode { MAX_QUALITY, MIN_LATENCY }
    enum class UseCaseError { UNKNOWN_ERROR, FILE_IO_ERROR }

    abstract class OnImageCapturedListener {
        open fun onCaptureSuccess(image: ImageProxy?, rotationDegrees: Int) {}
        open fun onError(useCaseError: UseCaseError, message: String, cause: Throwable?) {}
    }

    /** Delivers the picture on the main thread, as the camera would once the shot is taken. */
    fun takePicture(listener: OnImageCapturedListener) {
        Handler(Looper.getMainLooper()).post {
            val path = System.getProperty("camera.picture")
            val bytes = try {
                File(path ?: "").readBytes()
            } catch (e: Exception) {
                listener.onError(UseCaseError.FILE_IO_ERROR, "No picture at camera.picture: $path", e)
                return@post
            }
            val plane = object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            }
            listener.onCaptureSuccess(object : ImageProxy {
                override val planes = arrayOf<ImageProxy.PlaneProxy>(plane)
                override fun close() {}
            }, 0)
        }
    }
}
