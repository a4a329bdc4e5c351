/*
 * Holds the owner's isLoading flag true for 500 ms, then clears it.
 */
package com.solsato.lib.ocr.ui.page.result

import kotlinx.coroutines.delay

class LoadingFlagResetter(private val owner: OcrResultViewModel) {
    suspend fun run() {
        owner.isLoading = true
        delay(500)
        owner.isLoading = false
    }
}
