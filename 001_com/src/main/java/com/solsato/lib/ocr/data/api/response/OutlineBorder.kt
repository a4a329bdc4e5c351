/*
 * Describes outline border appearance, turning its raw type string into a style.
 */
package com.solsato.lib.ocr.data.api.response

data class OutlineBorder(
    val color: String,
    val enable: Boolean,
    val opacity: Float,
    val type: String
) {
    enum class OutlineStyle(val type: String) {
        Border("bordered"),
        Corner("cornered")
    }

    /**
     * Recomputed on each read; "cornered" yields Corner, and any unrecognised string throws.
     */
    val style
        get() = when (type) {
            OutlineStyle.Border.type -> OutlineStyle.Border
            OutlineStyle.Corner.type -> OutlineStyle.Corner
            else -> throw IllegalArgumentException("Unknown outline style: $type, please update the SDK to the latest version.")
        }
}
