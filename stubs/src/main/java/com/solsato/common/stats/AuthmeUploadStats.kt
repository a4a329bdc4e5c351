// Stand-in for the maker's common library: its upload and timing statistics, kept in memory only.
package com.solsato.common.stats

object AuthmeUploadStats {

    enum class Category {
        OCR_IMAGE_BASE64,
        ANTIFRAUD_FULLFRAME
    }

    /** Per category: the uploads counted and the Base64 characters they carried. */
    class Count(val uploads: Int, val characters: Long, val encrypted: Int)

    private val counts = mutableMapOf<Category, Count>()
    private val frames = HashMap<String, Pair<Int, Double>>()

    @Synchronized
    fun bumpBase64(statsCategory: Category, base64: String, encrypt: Boolean) {
        val c = counts[statsCategory] ?: Count(0, 0, 0)
        counts[statsCategory] = Count(c.uploads + 1, c.characters + base64.length, c.encrypted + if (encrypt) 1 else 0)
    }

    /** Counts one analysed frame under [label] and adds its time in milliseconds. */
    @JvmStatic
    @Synchronized
    fun frame(label: String, ms: Number) {
        val (count, total) = frames[label] ?: (0 to 0.0)
        frames[label] = count + 1 to total + ms.toDouble()
    }
}
