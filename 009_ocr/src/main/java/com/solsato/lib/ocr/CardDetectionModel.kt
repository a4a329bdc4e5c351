/*
 * Wraps card detection for the engine. The first lambda loads the model from its prepared path,
 * and the second passes its argument to releaseModel.
 */
package com.solsato.lib.ocr

import com.solsato.lib.common.prepareModels
import com.mv.engine.EngineModelWrapper
import com.mv.engine.InferenceEngine

@Deprecated("Instead with Engine v3 about models.cardDetect: cardOrtModelPath")
class CardDetectionModel : EngineModelWrapper(
    { InferenceEngine.iniCardDetectModel(prepareModels("card_detection_20220317_int8_0.15.1.authme")) },
    { InferenceEngine.releaseModel(it) }
)
