// Stand-in for the maker's engine library: the models, parameters, debug settings and results of its card OCR service.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.AuthmeImg

class CardOCRModelsPath {
    var ocr00: String = ""
    var ocr01: String = ""
    var ocr01fb: String = ""
    var ocr03: String = ""
}

/** The service's thresholds; a fresh one holds the engine's defaults. */
class CardOCRParams {
    var idCardColorTh: Float = 20f
    var imageBlurTh: Float = 300f
    var imageReflectiveMaskTh: Float = 0.05f
    var imageReflectiveTriggerTh: Float = 0.1f
    var cardMatchTh: Float = 0.5f
    var cardClassificationTh: Float = 0.5f

    internal fun copyFrom(other: CardOCRParams) {
        idCardColorTh = other.idCardColorTh
        imageBlurTh = other.imageBlurTh
        imageReflectiveMaskTh = other.imageReflectiveMaskTh
        imageReflectiveTriggerTh = other.imageReflectiveTriggerTh
        cardMatchTh = other.cardMatchTh
        cardClassificationTh = other.cardClassificationTh
    }
}

class CardOCRDebugInfoSetting {
    var outputParams: Boolean = false
    var outputCardImage: Boolean = false
    var cardImage: AuthmeImg = AuthmeImg()
}

class CardOCRDebugInfo {
    val params = CardOCRParams()
}

enum class CardOCRStatus {
    CardOCR_NoCard,
    CardOCR_Error,
    CardOCR_WrongCardType,
    CardOCR_Blur,
    CardOCR_Reflective,
    CardOCR_PositionNotMatch,
    CardOCR_Motion,
    CardOCR_Pass,
    CardOCR_Gray
}

class CardOCRResult {
    var status: CardOCRStatus = CardOCRStatus.CardOCR_NoCard
}

/** The card classes the engine knows, by ordinal. */
enum class CardClass {
    None,
    Passport,
    TWN_IDCard_Front,
    TWN_IDCard_Back,
    TWN_DriverLicense_Front,
    TWN_DriverLicense_Back,
    TWN_HealthCard_Front,
    TWN_ResidentCard_Front,
    TWN_ResidentCard_Back
}
