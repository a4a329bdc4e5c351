package com.solsato.lib.ocr.ui

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solsato.lib.ocr.flow.ImageAnalyzer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Frames for the scan tests, 720×1280 as the camera analyzer hands them on upright. */
object ScanFrames {
    private const val W = 720
    private const val H = 1280

    /**
     * A white card over a dark background in the scan region (x 5-95 %, y 36-64 %), optionally
     * carrying a QR code of the fields the server reads from it (or of [text], such as a passport's
     * zone); [small] makes a card too small to fill the region, so the card engine finds no card there.
     */
    fun card(fields: Map<String, String>?, small: Boolean = false, text: String? = fields?.let { Gson().toJson(it) }): Bitmap {
        val scene = IntArray(W * H) { 0xFF101010.toInt() }
        val box = if (small) Rect(260, 540, 460, 740) else Rect(40, 470, 680, 810)
        for (y in box.top until box.bottom) for (x in box.left until box.right) scene[y * W + x] = 0xFFF5F5F5.toInt()
        text?.let {
            val size = box.height() - 20
            val qr = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size)
            val left = box.centerX() - size / 2
            val top = box.top + 10
            for (y in 0 until size) for (x in 0 until size) if (qr[x, y]) scene[(top + y) * W + left + x] = 0xFF000000.toInt()
        }
        return Bitmap.createBitmap(scene, W, H, Bitmap.Config.ARGB_8888)
    }

    /**
     * The analyzer side of the camera: while started it hands on the frames shown to it. (The
     * screen's CameraX analyzer turns each camera frame upright with a matrix, which Robolectric's
     * default graphics do not draw.)
     */
    class Feed : ImageAnalyzer {
        private val frames = MutableSharedFlow<Bitmap>()
        override val bitmapFlow = frames.asSharedFlow()

        @Volatile
        var running = false

        override fun start() { running = true }

        override fun stop() { running = false }

        suspend fun show(frame: Bitmap) {
            if (running) frames.emit(frame)
        }
    }
}
