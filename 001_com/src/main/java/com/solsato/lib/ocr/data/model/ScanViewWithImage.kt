/*
 * Pairs an optional outline scan view with optional image content held as a string.
 */
package com.solsato.lib.ocr.data.model

import com.solsato.lib.ocr.data.api.response.OutlineScanView

data class ScanViewWithImage(val scanView: OutlineScanView?, val imageContent: String?)
