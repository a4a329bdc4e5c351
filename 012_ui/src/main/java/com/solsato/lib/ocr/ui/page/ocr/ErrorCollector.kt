package com.solsato.lib.ocr.ui.page.ocr

/**
 * 엔진 콜백 에러 수신 시: flow 에러를 errorState 로 전달.
 */
class ErrorCollector(private val owner: OCRViewModel) {
    fun collect(error: Throwable) {
        // Overwrites the previous value, so only the latest error remains observable.
        owner.errorState.value = error
    }
}
