// Stand-in for the maker's engine library: a raw image as its services take and give it.
package com.solsato.enginelib.model

import android.graphics.Bitmap

/**
 * data holds the pixels row by row in the layout of type, e.g. 4 bytes a pixel for ARGB_8888.
 */
class ImageInfo(
    val width: Int,
    val height: Int,
    val type: Bitmap.Config,
    val data: ByteArray
)
