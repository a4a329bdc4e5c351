/*
 * OCR outcome: an optional Base64 tag image and info, plus an engine result that defaults to a new
 * instance.
 */
package com.solsato.lib.common

import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult

data class OCRDetectResult(
    val tagImageBase64: String? = null,
    val info: String? = null,
    val engineResult: IDCardAntiFraudServiceResult = IDCardAntiFraudServiceResult()
)
