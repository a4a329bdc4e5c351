/*
 * Resolves paths under the app's cache or files directory through AuthMe.context and writes
 * bitmaps or bytes to files. The saveToFile overloads delete the target instead of writing when
 * given a null bitmap or an empty array, and removeFile swallows deletion errors.
 */
package com.solsato.lib.utils

import android.graphics.Bitmap
import com.solsato.lib.AuthMe
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

internal fun getLocalFile(path: String, isCache: Boolean = true): File {
    // Because isCache defaults to true, paths land under cacheDir unless false is passed.
    return if (isCache) {
        File(getCachePath(path))
    } else {
        File("${AuthMe.context?.filesDir?.absolutePath}/$path")
    }
}

internal fun getCachePath(path: String): String {
    return "${AuthMe.context?.cacheDir?.absolutePath}/$path"
}

internal fun File?.saveToFile(bitmap: Bitmap?, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) {
    val file = this
    // A null bitmap deletes an existing file, and a null receiver makes this a no-op.
    if (file == null || bitmap == null) {
        file.removeFile()
    } else {
        val bytes = ByteArrayOutputStream()
        // Quality is fixed at 90, and it is ignored for lossless formats such as PNG.
        bitmap.compress(format, 90, bytes)
        // FileOutputStream truncates any existing file, and use closes the stream even if write
        // throws.
        FileOutputStream(file).use {
            it.write(bytes.toByteArray())
            it.flush()
        }
    }
}

internal fun File?.saveToFile(byteArray: ByteArray) {
    val file = this
    // An empty array deletes the file rather than leaving a zero-length one.
    if (file == null || byteArray.isEmpty()) {
        file.removeFile()
    } else {
        FileOutputStream(file).use {
            it.write(byteArray)
            it.flush()
        }
    }
}

internal fun File?.removeFile() {
    val file = this
    try {
        // File.delete reports failure by returning false, which is ignored here, so only
        // exceptions such as SecurityException reach the catch.
        file?.delete()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
