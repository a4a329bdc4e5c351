/*
 * Each constant's tag string matches its constant name exactly.
 */
package com.solsato.lib.ocr.antispoofing.model

enum class UploadImageType(val tag: String) {
    Recognition("Recognition"),
    Manual("Manual"),
    Fraud("Fraud"),
}
