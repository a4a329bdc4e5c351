// Stand-in for the maker's engine library: the models, stages, parameters, debug settings and results of its ID card anti-fraud service.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.AuthmeQuadrilateral

/**
 * Plain holders for the ID card anti-fraud service's model paths, stages, statuses, result,
 * thresholds (copied whole by copyFrom) and debug settings and output; each field starts at a
 * fixed value.
 */
class IDCardAntiFraudModelsPath {
    var ocr00: String = ""
    var ocr01: String = ""
    var ocr01fb: String = ""
    var idcardantifraud00: String = ""
    var ocr03: String = ""
}

enum class IDCardAntiFraudStage {
    Frontal, Left, Right, Up, Down, Done
}

class IDCardAntiFraudStageSetting {
    var stageNum: Int = 0
    var stages: List<IDCardAntiFraudStage> = emptyList()
}

enum class IDCardAntiFraudStatus {
    IDCardFraud_NoCard,
    IDCardFraud_NeedDeformationFrontal,
    IDCardFraud_NeedDeformationLeft,
    IDCardFraud_NeedDeformationRight,
    IDCardFraud_NeedDeformationUp,
    IDCardFraud_NeedDeformationDown,
    IDCardFraud_StagePass,
    IDCardFraud_Pass
}

class IDCardAntiFraudResult {
    var stage: IDCardAntiFraudStage = IDCardAntiFraudStage.Frontal
    var status: IDCardAntiFraudStatus = IDCardAntiFraudStatus.IDCardFraud_NoCard
    var isKeyFrame: Boolean = false
}

/** The service's thresholds; a fresh one holds the engine's defaults. */
class IDCardAntiFraudParams {
    var timeoutSec: Int = 30
    var imageThicknessTh: Float = 0.8f
    var cardMatchTh: Float = 0.5f
    var cardDeformationTh: Float = 10f

    internal fun copyFrom(other: IDCardAntiFraudParams) {
        timeoutSec = other.timeoutSec
        imageThicknessTh = other.imageThicknessTh
        cardMatchTh = other.cardMatchTh
        cardDeformationTh = other.cardDeformationTh
    }
}

class IDCardAntiFraudDebugInfoSetting {
    var outputParams: Boolean = false
    var outputAnalysisRoi: Boolean = false
    var outputCardMatchRoi: Boolean = false
}

class IDCardAntiFraudDebugInfo {
    val params = IDCardAntiFraudParams()
    val cardMatchRoi = AuthmeQuadrilateral()
}

enum class IDCardAntiFraudServiceStatus {
    NoCard, Pass
}
