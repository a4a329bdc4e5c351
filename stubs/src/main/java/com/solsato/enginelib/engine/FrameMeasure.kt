// Stand-in for the maker's engine library: the pixel measures its services read a frame with.
package com.solsato.enginelib.engine

import android.graphics.Bitmap
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.solsato.enginelib.model.AuthmeImg
import com.solsato.enginelib.model.ServiceROI

/**
 * A card is the bright part of a frame (luma above [CARD_LUMA]) over a dark background: its box
 * spans the rows and columns in which at least 5% of the pixels are bright. Sharpness is the
 * variance of the Laplacian of the luma inside the box; colour the mean spread between the
 * strongest and weakest RGB channel there; the card's edge is a band of middle luma (between
 * [BACKGROUND_LUMA] and [CARD_LUMA]) at least [EDGE_ROWS] rows deep right under the box.
 */
internal class FrameMeasure(private val bitmap: Bitmap) {

    private val width = bitmap.width
    private val height = bitmap.height
    private val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    private val luma = IntArray(pixels.size) { i ->
        val c = pixels[i]
        ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
    }

    /** The card's box in pixels, or null when no part of the frame is bright. */
    val cardBox: android.graphics.Rect? = run {
        val rows = (0 until height).filter { y -> (0 until width).count { x -> luma[y * width + x] > CARD_LUMA } * 20 >= width }
        val cols = (0 until width).filter { x -> (0 until height).count { y -> luma[y * width + x] > CARD_LUMA } * 20 >= height }
        if (rows.isEmpty() || cols.isEmpty()) null
        else android.graphics.Rect(cols.first(), rows.first(), cols.last() + 1, rows.last() + 1)
    }

    /** Intersection over union of the card's box and the region, both normalised to the frame. */
    fun match(roi: RectF): Float {
        val box = cardBox ?: return 0f
        val card = RectF(box.left / width.toFloat(), box.top / height.toFloat(), box.right / width.toFloat(), box.bottom / height.toFloat())
        val inter = RectF()
        if (!inter.setIntersect(card, roi)) return 0f
        val i = inter.width() * inter.height()
        return i / (card.width() * card.height() + roi.width() * roi.height() - i)
    }

    /** Variance of the 4-neighbour Laplacian inside the card's box; 0 without a card. */
    val sharpness: Float by lazy {
        val box = cardBox ?: return@lazy 0f
        var n = 0
        var sum = 0.0
        var sumSq = 0.0
        for (y in maxOf(box.top, 1) until minOf(box.bottom, height - 1)) for (x in maxOf(box.left, 1) until minOf(box.right, width - 1)) {
            val i = y * width + x
            val lap = (luma[i - 1] + luma[i + 1] + luma[i - width] + luma[i + width] - 4 * luma[i]).toDouble()
            sum += lap
            sumSq += lap * lap
            n++
        }
        if (n == 0) 0f else (sumSq / n - (sum / n) * (sum / n)).toFloat()
    }

    /** Mean difference between the strongest and the weakest channel inside the card's box (0-255). */
    val colour: Float by lazy {
        val box = cardBox ?: return@lazy 0f
        var sum = 0L
        for (y in box.top until box.bottom) for (x in box.left until box.right) {
            val c = pixels[y * width + x]
            val r = c shr 16 and 0xFF
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            sum += maxOf(r, g, b) - minOf(r, g, b)
        }
        sum.toFloat() / (box.width() * box.height())
    }

    /** Share of the box's columns under which the card's edge shows (0-1). */
    val edge: Float by lazy {
        val box = cardBox ?: return@lazy 0f
        val shown = (box.left until box.right).count { x ->
            (0 until EDGE_ROWS).all { d ->
                val y = box.bottom + d
                y < height && luma[y * width + x] in (BACKGROUND_LUMA + 1)..CARD_LUMA
            }
        }
        shown.toFloat() / box.width()
    }

    /** The text of a QR code anywhere in the frame, or null. */
    val qrText: String? by lazy {
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source))).firstNotNullOfOrNull {
            try {
                MultiFormatReader().decode(it, hints).text
            } catch (e: ReaderException) {
                null
            }
        }
    }

    /** Writes the card's box (or the whole frame without a card) into img as packed B, G, R bytes. */
    fun cropInto(img: AuthmeImg) {
        val box = cardBox ?: android.graphics.Rect(0, 0, width, height)
        val data = ByteArray(box.width() * box.height() * 3)
        var o = 0
        for (y in box.top until box.bottom) for (x in box.left until box.right) {
            val c = pixels[y * width + x]
            data[o++] = (c and 0xFF).toByte()
            data[o++] = (c shr 8 and 0xFF).toByte()
            data[o++] = (c shr 16 and 0xFF).toByte()
        }
        img.data = data
        img.width = box.width()
        img.height = box.height()
    }

    companion object {
        const val CARD_LUMA = 170
        const val BACKGROUND_LUMA = 60
        const val EDGE_ROWS = 3

        /** The bounding rectangle of the region's points. */
        fun bounds(roi: ServiceROI): RectF {
            val points = roi.points.take(roi.pointNumber.coerceIn(0, roi.points.size))
            if (points.isEmpty()) return RectF(0f, 0f, 1f, 1f)
            return RectF(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
        }
    }
}
