/*
 * Upload image kinds, where each tag repeats its constant's name as text.
 */
package com.solsato.lib.ocr.data.api.response

enum class UploadImageType(val tag: String) {
    Recognition("Recognition"),
    Face("Face"),
    Manual("Manual"),
    Fraud("Fraud"),
    AttachImage("AttachImage"),
}
