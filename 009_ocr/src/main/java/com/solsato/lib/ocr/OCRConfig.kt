/*
 * Declares the card model type names and the model paths. Each path is prepared lazily, on its
 * first read only.
 */
package com.solsato.lib.ocr

import com.solsato.engine.ModelObject
import com.solsato.lib.common.prepareModels

const val TYPE_CARD_DETECTION = "CARD_DETECTION"
const val TYPE_CARD_CLASSIFIER = "CARD_CLASSIFIER"

val mrzDetPath by lazy { prepareModels("mrzdet_20210316_fp32.mnn") }
val mrzRegPath by lazy { prepareModels("mrzreg_20210316_fp32.mnn") }
val reflectionDetectOrtModelPath by lazy { prepareModels("reflection_segmentation_20220317_int8_0.15.1.authme") }

/**
 * Reading the lazy path here prepares the reflection model on first use.
 */
fun ModelObject.setReflectionModelPath() {
    setPath(reflectionDetectOrtModelPath)
}
