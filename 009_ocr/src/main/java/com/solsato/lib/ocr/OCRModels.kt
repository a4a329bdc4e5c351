/*
 * Loads four MNN networks (an encoder, a classifier, an MRZ detector and an MRZ recognizer) and
 * runs inference on one Bitmap at a time. The required call order is initModel, then start, then
 * the process functions, then destroy. Each process function writes the bitmap into its session's
 * input tensor as BGR with bilinear filtering, runs the session and reads the output. The encoder
 * and classifier scale the bitmap by their AuthMeItem input shape, the recognizer rescales it to
 * 704x32, and the detector leaves it unscaled.
 */
package com.solsato.lib.ocr

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Size

import com.solsato.lib.common.AuthMeItem
import com.solsato.lib.network.model.ModelList
import com.mnn.MNNForwardType
import com.mnn.MNNImageProcess
import com.mnn.MNNNetInstance

import org.opencv.core.CvType
import org.opencv.core.Mat

import timber.log.Timber

class OCRModels {

    var encodeModel: MNNNetInstance? = null
    var encodeSession: MNNNetInstance.Session? = null

    var encodeModelInfo: AuthMeItem? = null

    var classifierModel: MNNNetInstance? = null
    var classifierSession: MNNNetInstance.Session? = null

    var classifierModelInfo: AuthMeItem? = null

    var mrzDetModel: MNNNetInstance? = null
    var mrzDetSession: MNNNetInstance.Session? = null

    var mrzRegModel: MNNNetInstance? = null
    var mrzRegSession: MNNNetInstance.Session? = null

    var modelList: ModelList? = null

    /**
     * Loads the two AuthMeItem nets from their paths and the two MRZ nets from mrzDetPath and
     * mrzRegPath. It creates no sessions, so start must run after it.
     */
    fun initModel(
        encodeModel: AuthMeItem,
        classifierModel: AuthMeItem,
        list: ModelList
    ) {
        // Releases the nets of an earlier load first.
        destroy()
        this.modelList = list
        this.encodeModel = MNNNetInstance.createFromFile(encodeModel.path)
        this.classifierModel = MNNNetInstance.createFromFile(classifierModel.path)
        this.mrzDetModel = MNNNetInstance.createFromFile(mrzDetPath)
        this.mrzRegModel = MNNNetInstance.createFromFile(mrzRegPath)
        this.encodeModelInfo = encodeModel
        this.classifierModelInfo = classifierModel
    }

    fun start() {
        val config = MNNNetInstance.Config()
        // All four sessions share this config, which uses four threads and lets MNN pick the
        // backend automatically.
        config.numThread = 4
        config.forwardType = MNNForwardType.FORWARD_AUTO.type
        this.encodeSession = encodeModel?.createSession(config)

        this.classifierSession = classifierModel?.createSession(config)

        this.mrzDetSession = mrzDetModel?.createSession(config)
        this.mrzRegSession = mrzRegModel?.createSession(config)
    }

    fun pause() {
    }

    /**
     * Releases and nulls the sessions and the model instances, so initModel must run again before
     * start.
     */
    fun destroy() {

        // Each session is released and nulled before the nets themselves are released.
        encodeSession?.release()
        encodeSession = null

        classifierSession?.release()
        classifierSession = null

        mrzDetSession?.release()
        mrzDetSession = null

        mrzRegSession?.release()
        mrzRegSession = null

        listOf(encodeModel, classifierModel, mrzDetModel, mrzRegModel).forEach { it?.release() }
        encodeModel = null
        classifierModel = null
        mrzDetModel = null
        mrzRegModel = null
    }

    val encodeSize: Size
        get() {
            // Index 0 of inputShape is the width and index 1 is the height, and each falls back to
            // 1 without model info. For example, shape [224, 112] gives Size(224, 112).
            val w = encodeModelInfo?.item?.inputShape?.get(0) ?: 1
            val h = encodeModelInfo?.item?.inputShape?.get(1) ?: 1
            return Size(w, h)
        }

    val classifierInputSize: Size
        get() {
            val w = classifierModelInfo?.item?.inputShape?.get(0) ?: 1
            val h = classifierModelInfo?.item?.inputShape?.get(1) ?: 1
            return Size(w, h)
        }

    /**
     * encode image
     * @param bitmap image
     * @return encode data
     */
    internal fun processGetEncodeData(bitmap: Bitmap): FloatArray {
        val matrix = Matrix()
        // Int divided by Float gives a float ratio. For example, a 448-pixel-wide bitmap with an
        // input width of 224 gives scaleX 0.5.
        val scaleX = encodeSize.width / bitmap.width.toFloat()
        val scaleY = encodeSize.height / bitmap.height.toFloat()
        matrix.postScale(scaleX, scaleY)
        val config = MNNImageProcess.Config()
        config.dest = MNNImageProcess.Format.BGR
        config.filter = MNNImageProcess.Filter.BILINEAL
        val inputTensor = encodeSession?.getInput(null)
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix)
        // The output handle is taken before run, and its floatData is read after run. Without a
        // session the function returns an empty array.
        val outputTensor = encodeSession?.getOutput(null)
        encodeSession?.run()
        return outputTensor?.floatData ?: FloatArray(0)
    }

    internal fun processClassifier(bitmap: Bitmap): Float {
        val matrix = Matrix()
        val scaleX = classifierInputSize.width / bitmap.width.toFloat()
        val scaleY = classifierInputSize.height / bitmap.height.toFloat()
        matrix.postScale(scaleX, scaleY)
        val config = MNNImageProcess.Config()
        config.dest = MNNImageProcess.Format.BGR
        config.filter = MNNImageProcess.Filter.BILINEAL

        val inputTensor = classifierSession?.getInput(null)
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix)
        val outputTensor = classifierSession?.getOutput(null)
        classifierSession?.run()
        // Only the first output value is returned, or 0 when there is no value or no session.
        return outputTensor?.floatData?.getOrNull(0) ?: 0f
    }

    internal fun processMRZDetection(bitmap: Bitmap): Mat {
        val config = MNNImageProcess.Config()
        config.dest = MNNImageProcess.Format.BGR
        config.filter = MNNImageProcess.Filter.BILINEAL

        val inputTensor = mrzDetSession?.getInput(null)
        // The identity matrix applies no scaling, so the bitmap is converted at its own size.
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, Matrix())
        val outputTensor = mrzDetSession?.getOutput(null)
        mrzDetSession?.run()
        Timber.d("mrz det data : size:${outputTensor?.floatData?.size}")

        // The output floats are copied row by row into a 768x768 single-channel float Mat.
        val det = Mat(768, 768, CvType.CV_32FC1)
        det.put(0, 0, outputTensor?.floatData)
        return det
    }


    internal fun processMRZRecognition(bitmap: Bitmap): String {
        val resize = Bitmap.createScaledBitmap(bitmap, 704, 32, true)
        val config = MNNImageProcess.Config()
        config.dest = MNNImageProcess.Format.BGR
        config.filter = MNNImageProcess.Filter.BILINEAL

        val inputTensor = mrzRegSession?.getInput(null)

        MNNImageProcess.convertBitmap(resize, inputTensor, config, Matrix())
        val outputTensor = mrzRegSession?.getOutput(null)
        mrzRegSession?.run()

        // Output indices 0..9 become '0'..'9' by adding 48, and 36 becomes '<'. Other values
        // become letters, so 12 gives 12 - 10 + 65 = 67, which is 'C'.
        val list = outputTensor?.intData?.map {
            when {
                it == 10 + 26 -> '<'.code // <
                it <= 9 -> it + 48 // 0..9
                else -> it - 10 + 65 // A..Z
            }
        } ?: emptyList()

        val data = list.map { it.toChar() }.joinToString("")
        val mrzData = StringBuilder()
        // The first 44 characters form line one and the rest form line two, so fewer than 44
        // decoded characters make substring throw.
        mrzData.append(data.substring(0, 44))
        mrzData.append('\n')
        mrzData.append(data.substring(44, data.length))

        Timber.d("mrz reg data : size:${outputTensor?.floatData?.size} mrz string: $mrzData")
        return mrzData.toString()
    }


}
