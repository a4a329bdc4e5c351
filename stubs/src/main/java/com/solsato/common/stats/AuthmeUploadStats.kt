// Stand-in for the maker's common library: counters of the images uploaded, kept in memory.
package com.solsato.common.stats

object AuthmeUploadStats {

    enum class Category {
        OCR_IMAGE_BASE64,
        ANTIFRAUD_FULLFRAME
    }

    /** Per category: the uploads counted and the Base64 characters they carried. */
    class Count(val uploads: Int, val characters: Long, val encrypted: Int)

    private val counts = mutableMapOf<Category, Count>()

    @Synchronized
    fun bumpBase64(statsCategory: Category, base64: String, encrypt: Boolean) {
        val c = counts[statsCategory] ?: Count(0, 0, 0)
        counts[statsCategory] = Count(c.uploads + 1, c.characters + base64.length, c.encrypted + if (encrypt) 1 else 0)
    }
}
