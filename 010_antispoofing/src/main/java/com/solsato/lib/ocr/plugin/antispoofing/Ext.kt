/*
 * Converts between Android PointF lists and Point lists: z becomes zero going in and is dropped
 * coming out.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.PointF

fun getPointList(list: List<PointF>) : List<Point> =
    list.map { Point(it.x.toDouble(), it.y.toDouble(), 0.0) }

fun getPointFList(list: List<Point>) : List<PointF> =
    list.map { PointF(it.x.toFloat(), it.y.toFloat()) }
