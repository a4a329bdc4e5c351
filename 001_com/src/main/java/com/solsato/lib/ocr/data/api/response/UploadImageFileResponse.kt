/*
 * Response holding only the fileId string of an uploaded image.
 */
package com.solsato.lib.ocr.data.api.response

data class UploadImageFileResponse(
    val fileId: String,
)
