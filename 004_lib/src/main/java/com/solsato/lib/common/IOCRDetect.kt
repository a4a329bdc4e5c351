package com.solsato.lib.common

import android.graphics.Bitmap

import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult

/**
 * OCR detector contract: create builds the OCR object, startPlugin starts the plugin, detect
 * handles bitmaps, and release deletes the object. stop, pause and resume do not suspend.
 */
interface IOCRDetect {
    /**
     * 回傳 OCR 結果
     */
    var onFinish: (text: Map<String, String>) -> Unit

    /**
     * OCR 開始偵測
     */
    var onPluginStart: () -> Unit

    /**
     * 取得 AuthMeOcr 偵測資訊
     */
    fun getInfo(): String?

    /**
     * 是否為假證件
     */
    fun getFraud(): Boolean?

    /**
     * 最後偵測到的 ROI 區域座標
     */
    fun getRoi(): FloatArray?

    /**
     * 是否需要翻轉
     */
    val isRotating: Boolean

    /**
     * 是否已顯示翻轉引導
     */
    var isFlipGuideShown: Boolean

    val isRunning: Boolean

    /**
     * 建立 OCR 物件。
     */
    suspend fun create(): Boolean?

    /**
     * 啟動插件
     */
    suspend fun startPlugin()

    /**
     * 刪除 OCR 物件，釋放資源
     */
    suspend fun release()

    /**
     * 偵測畫面。
     */
    suspend fun detect(bitmap: Bitmap): IDCardAntiFraudServiceResult?

    /**
     * 取得 OCR 結果。
     */
    suspend fun getResult(): OCRDetectResult?

    /**
     * 終止 OCR
     */
    fun stop()

    /**
     * 暫停 OCR
     */
    fun pause()

    /**
     * 繼續 OCR
     */
    fun resume()

    /**
     * 取得 OCR Json 報告
     */
    suspend fun getJsonReport(): String?
}
