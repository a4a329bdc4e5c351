package com.solsato.lib.ocr.ui.page.ocr

import android.view.View

import kotlinx.coroutines.delay

import timber.log.Timber

/**
 * 負責處理初始化載入超時的類別
 */
class InitLoadingTimeout(
    private val activity: OCRActivity
) {

    /**
     * 等待 3 秒後，若初始化載入提示仍顯示，
     * 則隱藏它並顯示 ocrView 與 previewView。
     */
    suspend fun hideInitLoadingAfterDelay() {
        // delay is cancellable, so cancelling the caller earlier skips the fallback entirely.
        delay(3000)

        // The fallback acts only if loading is still visible after 3000 ms. If normal startup
        // already hid it, nothing changes.
        if (activity.initLoading.visibility == View.VISIBLE) {
            Timber.w("備用方案：超時後隱藏 initLoading")
            activity.initLoading.visibility = View.GONE
            activity.ocrView.visibility = View.VISIBLE
            activity.previewView.visibility = View.VISIBLE
        }
    }
}
