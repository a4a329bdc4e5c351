/*
 * Declares what an anti-fraud detector exposes: setup through the ROI and an initialization check,
 * bitmap detection as suspend calls, lifecycle control, and the result and report.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Bitmap

import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult

interface Detection {
    var result: IDCardAntiFraudServiceResult
    fun validColor(): Boolean
    fun initRoi(roi: FloatArray)
    fun pause()
    fun resume()
    suspend fun stop()
    suspend fun checkInit()
    suspend fun detect(bitmap: Bitmap)
    fun release()
    val info: String
    fun getJsonReport(): String?
}
