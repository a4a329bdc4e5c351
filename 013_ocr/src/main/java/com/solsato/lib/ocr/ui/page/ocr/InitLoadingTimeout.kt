/*
 * Fallback for OCRActivity's initial loading indicator that waits once and then hides it.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.view.View
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * 初始化超時保底：3 秒後若 initLoading 仍顯示，只隱藏 initLoading，掃描畫面照常。
 */
internal class InitLoadingTimeout(
    private val activity: OCRActivity,
) {
    suspend fun observe() {
        // The 3000 ms delay suspends the caller, so cancelling that coroutine first skips the
        // check.
        delay(3000)
        if (activity.initLoading.visibility == View.VISIBLE) {
            Timber.w("備用方案：超時後隱藏 initLoading（不掀開掃描畫面）")
            activity.initLoading.visibility = View.GONE
        }
    }
}
