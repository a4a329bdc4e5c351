// Stand-in for the maker's common library: its geometry helper.
package com.solsato.common

import android.graphics.Point
import android.graphics.Rect

/**
 * The centre of rect, rounded down like Rect.centerX and Rect.centerY.
 */
fun centerPoint(rect: Rect): Point = Point(rect.centerX(), rect.centerY())
