/*
 * Charges each cached string by whole 1024-character blocks, so 5000 characters count as 4.
 */
package com.solsato.lib.ocr

import android.util.LruCache

internal class SizedLruCache(maxSize: Int) : LruCache<OCRImageCacheType, String>(maxSize) {
    override fun sizeOf(key: OCRImageCacheType, value: String): Int {
        return value.length / 1024
    }
}
