/*
 * Holds a scan document id and an image string; when omitted, info defaults to null and fileType
 * to "OriginImage".
 */
package com.solsato.lib.ocr.antispoofing

data class RecognizeBody (
    val scanDocumentId:String,
    val image:String,
    val info: RecognizeBodyInfo? = null,
    val fileType:String = "OriginImage",
)
