package com.solsato.lib.liveness

import android.graphics.Bitmap
import java.util.Random

/** Camera frames for the liveness tests, drawn pixel by pixel (no Canvas rendering under Robolectric). */
object LivenessFaces {

    /**
     * A portrait frame with a skin-toned oval face on grey, its skin varied by up to ±texture in
     * brightness (0: a flat picture), and a dark mouth when open.
     */
    fun face(mouthOpen: Boolean, texture: Int): Bitmap {
        val w = 180
        val h = 320
        val random = Random(7)
        val pixels = IntArray(w * h) { i ->
            val x = (i % w - 90) / 50.0
            val y = (i / w - 160) / 65.0
            val mx = (i % w - 90) / 18.0
            val my = (i / w - 192) / 14.0
            val n = if (texture == 0) 0 else random.nextInt(2 * texture + 1) - texture
            when {
                mouthOpen && mx * mx + my * my <= 1 -> 0xFF201010.toInt()
                x * x + y * y <= 1 -> (0xFF shl 24) or ((224 + n) shl 16) or ((172 + n) shl 8) or (140 + n)
                else -> 0xFF808080.toInt()
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    /** The stand-in server's default stages are OpenMouth then CloseMouth: two frames for each. */
    fun living() = listOf(true, true, false, false).map { face(mouthOpen = it, texture = 25) }

    fun flat() = listOf(true, true, false, false).map { face(mouthOpen = it, texture = 0) }
}
