package com.solsato.lib.ocr.ui.data.model

/**
 * What the scan overlay shows. OCRView.onDraw dispatches on the ordinal, so the order is fixed:
 * DetectCard (1) shows the frame, ShowCard (2) hides it, IDCardFlashLightEffect (3) draws the flash.
 */
enum class DetectionState {
    None,
    DetectCard,
    ShowCard,
    IDCardFlashLightEffect,
}
