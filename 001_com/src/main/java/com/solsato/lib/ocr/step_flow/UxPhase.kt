package com.solsato.lib.ocr.step_flow

/**
 * The anti-fraud step's UX phases, in their forward order: before start, align the card, flip it,
 * read it, show the result.
 */
enum class UxPhase {
    P0_PRE,
    P1_1_ALIGN,
    P1_2_FLIP,
    P2_OCR,
    P3_RESULT
}
