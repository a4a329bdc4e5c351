/*
 * Turns CameraX analysis frames into rotated Bitmaps published through the image LiveData. Each
 * analyze call returns early while paused or when the frame comes too soon after the last
 * processed one. Otherwise it converts the frame with toBitmap and rotates it by the angle fixed
 * in the constructor's matrix. pause and resume only toggle a flag that is read for each frame,
 * and lastProcessTime is the only timing state.
 */
package com.solsato.lib.ui.common

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.graphics.rotationMatrix
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.extension.toLiveData
import java.io.ByteArrayOutputStream

open class CommonAnalyzer(
    angle: Float = 270f,
    private val maxFps: Int = 30
) : ImageAnalysis.Analyzer {

    /**
     * postValue hands the bitmap to the main thread; if several arrive before it runs, observers
     * see only the latest.
     */
    private var _image = MutableLiveData<Bitmap>()
    val image: LiveData<Bitmap> = _image.toLiveData()

    private var stopAnalysis: Boolean = false

    private var lastProcessTime: Long = 0
    private var matrix = Matrix()

    init {
        matrix.postRotate(angle)
    }

    private fun Bitmap.rotateBitmap(): Bitmap = Bitmap.createBitmap(
        this, 0, 0, this.width, this.height, matrix, true
    )

    fun pause() {
        stopAnalysis = true
    }

    fun resume() {
        stopAnalysis = false
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        image.use {
            if (stopAnalysis) return

            // With the default maxFps of 30 the gap is 1000 / 30 = 33 ms in integer math, so a
            // frame 20 ms after the last kept one is dropped; a maxFps of 0 throws on the
            // division.
            val currentTs = System.currentTimeMillis()

            // Drop frames arriving faster than maxFps
            if (currentTs - lastProcessTime < 1000 / maxFps) {
                image.close()
                return
            } else
                lastProcessTime = currentTs

            val bitmap = image.toBitmap().rotateBitmap()
            _image.postValue(bitmap)

            image.close()
        }
    }

}

/**
 * The RGBA width is rowStride / pixelStride, e.g. 2560 / 4 = 640, so any row padding becomes extra
 * columns.
 */
private fun ImageProxy.toBitmap(rotate: Int = 0): Bitmap = if (format == PixelFormat.RGBA_8888) {
    val buffer = planes[0].buffer
    val bitmap = Bitmap.createBitmap(
        planes[0].rowStride / planes[0].pixelStride,
        height,
        Bitmap.Config.ARGB_8888
    )
    bitmap.copyPixelsFromBuffer(buffer)
    bitmap
} else {
    // Pack the Y, U and V planes into one NV21 buffer and decode it through JPEG
    val yBuffer = planes[0].buffer
    val uBuffer = planes[1].buffer
    val vBuffer = planes[2].buffer

    val yLen = yBuffer.remaining()
    val uLen = uBuffer.remaining()
    val vLen = vBuffer.remaining()

    val nv21 = ByteArray(yLen + uLen + vLen)

    yBuffer.get(nv21, 0, yLen)
    uBuffer.get(nv21, yLen, uLen)
    vBuffer.get(nv21, yLen + uLen, vLen)

    val yuvImage = YuvImage(
        nv21,
        ImageFormat.NV21,
        planes[0].rowStride / planes[0].pixelStride,
        height,
        null
    )
    val bos = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 100, bos)
    val jpegBytes = bos.toByteArray()

    val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)


    // analyze calls this with the default rotate of 0, so rotation happens afterwards in
    // rotateBitmap instead.
    if (rotate != 0) {
        val matrix: Matrix =
            rotationMatrix(
                rotate.toFloat(),
                0.0f,
                0.0f
            )
        Bitmap.createBitmap(
            bitmap,
            0,
            0,
            width,
            height,
            matrix,
            true
        )
    } else
        bitmap
}
