/*
 * Receives CameraX frames, turns each into a bitmap rotated 90 degrees, and publishes it on
 * bitmapFlow for collectors. Each analyze call launches its own coroutine on an IO scope. While
 * running is false, the frame is closed without conversion. start and stop only flip the running
 * flag, and each coroutine reads that flag when it starts.
 */
package com.solsato.lib.ocr.ui

import android.graphics.Bitmap
import android.graphics.Matrix

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ImageAnalyzer : ImageAnalysis.Analyzer, com.solsato.lib.ocr.flow.ImageAnalyzer {

    /**
     * With no replay or buffer, emit waits until every current collector takes the bitmap; with no
     * collectors the bitmap is simply discarded.
     */
    private val _bitmapFlow = MutableSharedFlow<Bitmap>()
    internal val scope = CoroutineScope(Job() + Dispatchers.IO)
    private val rotationMatrix = Matrix()

    @JvmField
    var running = false

    init {
        // Turns every frame by a quarter turn, so a 640x480 frame becomes a 480x640 bitmap.
        rotationMatrix.postRotate(90f)
    }

    override val bitmapFlow: SharedFlow<Bitmap> = _bitmapFlow.asSharedFlow()

    override fun analyze(image: ImageProxy) {
        scope.launch {

            // Frames arriving while stopped are dropped
            if (!running) {
                image.close()
                return@launch
            }

            val bitmap = image.toBitmap()

            val correctBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                rotationMatrix,
                true
            )

            _bitmapFlow.emit(correctBitmap)

            // The frame stays open until emission finishes, because a slow collector delays this
            // close.
            image.close()
        }
    }

    override fun start() {
        running = true
    }

    override fun stop() {
        running = false
    }

}
