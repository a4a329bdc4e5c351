package com.solsato.lib.ui.common

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.extension.toLiveData

/**
 * Every frame is rotated by angle, and maxFps limits how often frames become bitmaps.
 */
open class CommonAnalyzer(
    angle: Float = 270f,
    private val maxFps: Int = 30
) : ImageAnalysis.Analyzer {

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

            val currentTs = System.currentTimeMillis()

            // Drop frames arriving faster than maxFps
            if (currentTs - lastProcessTime < 1000 / maxFps) {
                image.close()
                return
            } else
                lastProcessTime = currentTs

            val bitmap = image.toBitmap().rotateBitmap()
            // postValue lets the analyzer thread publish, and observers may see only the latest of
            // several quickly posted frames.
            _image.postValue(bitmap)

            image.close()
        }
    }

}
