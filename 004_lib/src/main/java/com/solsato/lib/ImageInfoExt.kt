/*
 * Turns an engine ImageInfo into a Bitmap by allocating one of its width, height and config, then
 * copying its raw bytes in unchanged.
 */
package com.solsato.lib

import android.graphics.Bitmap
import com.solsato.enginelib.model.ImageInfo
import java.nio.ByteBuffer

// ImageInfo.createBitmap
fun ImageInfo.createBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(this.width, this.height, this.type)
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(this.data))
    return bitmap
}
