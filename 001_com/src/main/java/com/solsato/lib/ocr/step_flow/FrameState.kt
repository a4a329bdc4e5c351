/*
 * Two-state enum, UNDETECTED or DETECTED, with no other values.
 */
package com.solsato.lib.ocr.step_flow

enum class FrameState {
    UNDETECTED,
    DETECTED,
}
