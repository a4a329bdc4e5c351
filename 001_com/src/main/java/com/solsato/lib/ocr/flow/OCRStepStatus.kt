package com.solsato.lib.ocr.flow

/**
 * Three-state step status, exposed as OCRFlow.status.
 */
enum class OCRStepStatus {
    Idle, Processing, Done
}
