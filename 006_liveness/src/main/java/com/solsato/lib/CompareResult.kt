package com.solsato.lib

/**
 * The answer of a face compare: the server's level and similarity. A failed compare gives
 * [empty].
 */
data class CompareResult(
    val level: Similarity,
    val similarity: Double
) {
    enum class Similarity {
        High,
        Medium,
        Low,
        Unknown;

        companion object {
            /**
             * The level the server names; any other text is Unknown.
             */
            @JvmStatic
            fun fromString(level: String): Similarity =
                values().firstOrNull { it.name.equals(level, ignoreCase = true) } ?: Unknown
        }
    }

    companion object {
        @JvmField
        val empty = CompareResult(Similarity.Unknown, 0.0)
    }
}
