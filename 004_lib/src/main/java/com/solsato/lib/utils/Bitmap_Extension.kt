/*
 * Bitmap helpers for JPEG encoding, Base64 conversion, cropping, scaling and loading asset images.
 * The crop helpers catch the exception Bitmap.createBitmap throws for out-of-bounds regions and
 * return null, and toBase64 falls back to an empty string. Asset loading reads through
 * AuthMe.context and throws when the asset is absent.
 */
package com.solsato.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Base64
import com.solsato.common.centerPoint
import com.solsato.lib.AuthMe
import java.io.ByteArrayOutputStream
import kotlin.math.min
import timber.log.Timber

@JvmOverloads
internal fun Bitmap.toBytes(quality: Int = 100): ByteArray {
    val stream = ByteArrayOutputStream()
    // Quality runs from 0 to 100, and the default of 100 keeps the most detail at the largest
    // size.
    compress(Bitmap.CompressFormat.JPEG, quality, stream)
    return stream.toByteArray()
}

@JvmOverloads
internal fun Bitmap.toBase64(quality: Int = 100): String {
    return try {
        Base64.encodeToString(toBytes(quality), Base64.DEFAULT)
    } catch (e: Exception) {
        // On any encoding failure the caller gets an empty string instead of an exception.
        Timber.e("Bitmap toBase64 failed: $e")
        ""
    }
}

internal fun Bitmap.cropSquareRect(rect: Rect): Bitmap? {
    return try {
        // Width and height are clamped to the bitmap edge, so on a 100-wide bitmap, left 80 with
        // width 40 crops 20 wide; a negative left or top still throws and yields null.
        Bitmap.createBitmap(
            this,
            rect.left,
            rect.top,
            min(rect.width(), width - rect.left),
            min(rect.height(), height - rect.top)
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Corner coordinates run as x,y pairs clockwise from the top-left, so a 4x3 bitmap gives
 * (0,0),(3,0),(3,2),(0,2).
 */
internal fun Bitmap.vertices() = intArrayOf(0, 0, width - 1, 0, width - 1, height - 1, 0, height - 1)

internal fun Bitmap.cropFace(rect: Rect) : Bitmap? {
    // The square's side is 1.2 times the rect's shorter side, so a 100x80 rect gives radius 48 and
    // a 96x96 crop around its center; if that square leaves the bitmap, createBitmap throws and
    // null is returned.
    val radius: Int = (min(rect.height(), rect.width()) * 1.2 / 2).toInt()
    val center: Point = centerPoint(rect)
    return try {
        Bitmap.createBitmap(this, center.x - radius, center.y - radius, radius * 2, radius * 2)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

internal fun Bitmap.scaleTo(w: Int, h:Int) : Bitmap {
    // With filter set to false, scaling skips bilinear smoothing.
    return Bitmap.createScaledBitmap(this, w, h, false)
}

internal fun Bitmap.cropRect(rect: Rect): Bitmap? {
    return try {
        Bitmap.createBitmap(this, rect.left, rect.top, rect.width(), rect.height())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

internal fun getAssetBitmap(name: String): Bitmap {
    // Throws if the asset is missing or the stream can't be decoded; the stream is closed after.
    return AuthMe.context?.assets?.open(name).use { inputStream ->
        BitmapFactory.decodeStream(
            inputStream, null,
            BitmapFactory.Options().apply { inPreferQualityOverSpeed = true })!!
    }
}
