package com.solsato.lib.utils

import android.graphics.RectF
import android.util.Size

/**
 * Returns a rect of the given size around the same centre. For example, (0, 0, 200, 100) resized
 * to Size(170, 85) gives (15, 7.5, 185, 92.5).
 */
internal fun RectF.resize(size: Size): RectF {
    val halfWidth = size.width / 2f
    val halfHeight = size.height / 2f
    return RectF(centerX() - halfWidth, centerY() - halfHeight, centerX() + halfWidth, centerY() + halfHeight)
}
