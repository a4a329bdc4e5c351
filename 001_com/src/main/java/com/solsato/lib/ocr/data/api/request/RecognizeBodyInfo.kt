/*
 * Request payload holding one optional report string, null by default.
 */
package com.solsato.lib.ocr.data.api.request

internal data class RecognizeBodyInfo(
    val report: String? = null
)
