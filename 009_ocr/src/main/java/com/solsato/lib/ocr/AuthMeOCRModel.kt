/*
 * Wraps a single OCRModels instance and forwards each call to it. initModel loads the encode and
 * classifier models with their list, start, pause and destroy pass the lifecycle through, and the
 * process methods run inference on bitmaps.
 */
package com.solsato.lib.ocr

import android.graphics.Bitmap
import android.util.Size
import com.solsato.lib.common.AuthMeItem
import com.solsato.lib.network.model.ModelList
import org.opencv.core.Mat

class AuthMeOCRModel {
    private val ocrModels: OCRModels = OCRModels()

    fun getModelList(): ModelList? = ocrModels.modelList

    fun initModel(encodeModel: AuthMeItem, classifierModel: AuthMeItem, list: ModelList) {
        ocrModels.initModel(encodeModel, classifierModel, list)
    }

    fun start() {
        ocrModels.start()
    }

    fun pause() {
        ocrModels.pause()
    }

    fun destroy() {
        ocrModels.destroy()
    }

    fun processMRZDetection(bitmap: Bitmap): Mat = ocrModels.processMRZDetection(bitmap)

    fun getEncodeSize(): Size = ocrModels.encodeSize

    fun getClassifierInputSize(): Size = ocrModels.classifierInputSize

    fun processGetEncodeData(bitmap: Bitmap): FloatArray = ocrModels.processGetEncodeData(bitmap)

    fun processClassifier(bitmap: Bitmap): Float = ocrModels.processClassifier(bitmap)

    fun processMRZRecognition(bitmap: Bitmap): String =
        ocrModels.processMRZRecognition(bitmap)

    /**
     * True only when OCRModels holds an encode model. The classifier model is not checked here.
     */
    fun canBeStart(): Boolean = ocrModels.encodeModel != null
}
