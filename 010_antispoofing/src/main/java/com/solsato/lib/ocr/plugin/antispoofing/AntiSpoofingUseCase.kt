/*
 * Forwards each frame to a Detection. When the detection's status is Pass, it stores the frame as
 * Base64 in result and sets fraud. Any other status leaves both at their earlier values.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Bitmap

import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult
import com.solsato.enginelib.engine.IDCardAntiFraudServiceStatus
import com.solsato.lib.common.OCRDetectResult
import com.solsato.lib.utils.toBase64

class AntiSpoofingUseCase(private val antiSpoofingDetection: Detection) {

    var result = OCRDetectResult()

    var detectEnable: Boolean = false
    var fraud: Boolean? = false

    suspend fun detect(bitmap: Bitmap): IDCardAntiFraudServiceResult {
        antiSpoofingDetection.detect(bitmap)
        // Reads the result after detect, so a paused or uninitialized detection reports its
        // previous status again.
        if (antiSpoofingDetection.result.status == IDCardAntiFraudServiceStatus.Pass) {
            result = OCRDetectResult(bitmap.toBase64())
            fraud = true
        }
        return antiSpoofingDetection.result
    }

    val info: String
        get() = antiSpoofingDetection.info

    fun release() {
        antiSpoofingDetection.release()
    }
}
