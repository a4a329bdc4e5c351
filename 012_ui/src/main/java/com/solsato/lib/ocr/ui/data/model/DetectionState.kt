package com.solsato.lib.ocr.ui.data.model

/**
 * What the scan overlay shows: DetectCard shows the frame, ShowCard hides it,
 * IDCardFlashLightEffect draws the flash.
 */
enum class DetectionState {
    None,
    DetectCard,
    ShowCard,
    IDCardFlashLightEffect,
}
