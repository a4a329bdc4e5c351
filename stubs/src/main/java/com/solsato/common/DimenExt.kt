// Stand-in for the maker's common library: its dp-to-pixel helper.
package com.solsato.common

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * This many dp in pixels, at the screen density of the system resources.
 */
fun Int.getDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
