// Stand-in for the maker's common library: its upload and timing statistics, kept in memory only.
package com.solsato.common.stats

object AuthmeUploadStats {

    private val frames = HashMap<String, Pair<Int, Double>>()

    /** Counts one analysed frame under [label] and adds its time in milliseconds. */
    @JvmStatic
    fun frame(label: String, ms: Number) {
        synchronized(frames) {
            val (count, total) = frames[label] ?: (0 to 0.0)
            frames[label] = count + 1 to total + ms.toDouble()
        }
    }
}
