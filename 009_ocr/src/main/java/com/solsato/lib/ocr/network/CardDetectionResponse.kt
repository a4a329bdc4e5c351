/*
 * Holds either a detected card polygon or an error. cardRect puts the first four corners into a
 * fixed starting order, and boundingRect turns that order into a box.
 */
package com.solsato.lib.ocr.network

import android.graphics.RectF
import android.util.Size

import com.solsato.lib.utils.resize

import kotlin.math.max
import kotlin.math.min

class CardDetectionResponse(
    val polygon: List<List<Float>>? = null,
    val error: CommonError? = null
) {
    /**
     * Returns null for a missing polygon, fewer than four points, or a first point with under two
     * coordinates. Otherwise it rotates the first four points so the one nearest the origin comes
     * first, keeping their cyclic order: nearest at index 2 gives order 2, 3, 0, 1.
     */
    fun cardRect(): List<List<Float>>? {
        polygon?.let {
            if (it.size < 4 || it[0].size < 2) return null
            // Of the first four points, the one nearest the origin is taken as the top-left one
            val leftTopIndex = it.take(4).minByOrNull { p -> p[0] * p[0] + p[1] * p[1] }!!
                .let { p -> it.indexOf(p) }

            return (0..3).map {
                it + leftTopIndex
            }.map { i -> it[i % 4] }
        }
        return null
    }

    fun boundingRect(): RectF {
        // Throws when cardRect is null. X bounds come from corners 0 and 3 versus 1 and 2, and y
        // bounds from corners 0 and 1 versus 2 and 3.
        val rect = cardRect()!!
        val minx = min(rect[0][0], rect[3][0])
        val miny = min(rect[0][1], rect[1][1])
        val maxx = max(rect[1][0], rect[2][0])
        val maxy = max(rect[2][1], rect[3][1])
        // A box spanning x from 0 to 200 gives w = 170, which is truncated to Int and passed with
        // h to resize.
        val w = (maxx - minx) * 0.85
        val h = (maxy - miny) * 0.85
        return RectF(minx, miny, maxx, maxy).resize(Size(w.toInt(), h.toInt()))
    }
}
