/*
 * Holds one non-null fileId string, which is its only field.
 */
package com.solsato.lib.ocr.antispoofing.model

data class UploadImageFileResponse(
    val fileId: String,
)
