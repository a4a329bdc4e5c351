package com.solsato.lib.ocr

/**
 * OCR 图片缓存是给 OCR 识别流程使用的，用来临时存储 OCR 流程中各阶段使用到的证件图片，
 * 基于 LruCache 缓存策略。
 */
internal object OCRImageCache {

    private val lruCache by lazy {
        // Units match SizedLruCache.sizeOf (length / 1024): 5 types × 5120 = 25600 units, about 26
        // million characters in total.
        SizedLruCache(OCRImageCacheType.entries.size * 5 * 1024) // 每种 Type 分配 5 * 1024 的容量
    }

    /**
     * Save the image to the cache.
     * @param type image type
     * @param value the image data
     */
    fun put(type: OCRImageCacheType, value: String?) {
        // LruCache.put throws NullPointerException on a null value; a new value for the same type
        // replaces the old one.
        lruCache.put(type, value)
    }

    /**
     * Get the image from the cache with given type.
     */
    operator fun get(type: OCRImageCacheType): String? {
        return lruCache[type]
    }

    fun clear() {
        lruCache.evictAll()
    }
}
