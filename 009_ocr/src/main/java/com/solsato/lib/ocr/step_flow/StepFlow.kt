/*
 * Runs one OCR scan step against the repository. setup registers a scan document and may fetch an
 * outline resource, uploadImage sends captured images, and finish closes the document and collects
 * the returned fields. setup must run first, because it stores the scanId and scanDocId that
 * finish and uploadImage rely on. When ocrShouldEncrypt is set, each request goes through an
 * encrypted repository call with a JSON body; otherwise the body object is sent as is. Subclasses
 * supply the card and scan types and the engine lifecycle of init, start, run, pause and stop.
 */
package com.solsato.lib.ocr.step_flow

import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.common.AuthMeCrypt.Companion.ocrShouldEncrypt
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.common.stats.AuthmeUploadStats
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.request.UploadImageBody
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.OutlineContent
import com.solsato.lib.ocr.data.api.response.OutlineScanView
import com.solsato.lib.ocr.data.api.response.UploadImageFileResponse
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.ScanType
import com.google.gson.Gson

import kotlin.system.measureTimeMillis

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

abstract class StepFlow(private val repository: IOCRRepository) {

    /**
     * Set to true by cancel.
     */
    var isLast: Boolean = false

    abstract val cardType: Card.OCRRequestType

    abstract val scanType: ScanType

    /**
     * Taken from the init response in setup and null until then; while it is null, finish logs and
     * returns and uploadImage throws.
     */
    var scanDocId: String? = null
        private set

    /**
     * The outline view from the init response; an "svg" entry in its content triggers the resource
     * request in setup.
     */
    open var scanViewData: OutlineScanView? = null
        protected set

    private var imageId: String? = null

    /**
     * Sent as "index" in the default upload info built by createInfo; reset sets it back to 0.
     */
    var imageIndex: Int = 0

    open val forceManualCapture: Boolean = false

    /**
     * Base64 content returned by the resource request, stored only when the scan view has an svg
     * entry.
     */
    open var imageContent: String? = null
        protected set

    abstract var fps: Int

    abstract val animationState: Flow<AnimationState>?

    var jsonReport: String? = null

    var isRunning: Boolean = false

    // Setting the public key also updates the thickness flow key
    var pubKey: String? = null
        set(pubKey) {
            field = pubKey
            thicknessFlowKey = pubKey
        }

    /**
     * This can be assigned on its own after pubKey is set, so the two values can differ.
     */
    var thicknessFlowKey: String? = null

    abstract val cardMatchRoi: FloatArray?

    private lateinit var scanId: String

    /**
     * Each finish call appends the returned fields; reset does not clear this list, so repeated
     * finishes accumulate.
     */
    var finishScanDocList = arrayListOf<Field>()

    abstract suspend fun init(remoteParams: InitScanParameter)

    abstract suspend fun start()

    abstract suspend fun resume()

    abstract fun run(): Flow<EngineRunResult>

    abstract suspend fun pause()

    abstract suspend fun stop(): String?

    abstract suspend fun prepareEngine()

    /**
     * The init body carries the card type key and scanId. Under encryption it is serialized to
     * JSON bytes and encrypted with pubKey, so pubKey must already be set or the non-null
     * assertion throws.
     */
    open suspend fun setup(scanId: String) {
        this.scanId = scanId
        val initScanBody = ScanDocBody(cardType.key, scanId)
        if (ocrShouldEncrypt) {
            val res = repository.initScanDocumentEncrypted(scanId,
                AuthMeCrypt().encrypt(
                    pubKey!!,
                    Gson().toJson(initScanBody).toByteArray()
                )
            )
            scanDocId = res.scanDocumentId
            scanViewData = res.scanView
        } else {
            val res = repository.initScanDocument(initScanBody)
            scanDocId = res.scanDocumentId
            scanViewData = res.scanView
        }
        // Only the first content entry with type "svg" is used; without one, imageId and
        // imageContent keep their earlier values.
        val scanDocResourceContent: OutlineContent? =
            scanViewData?.content?.find { it.type == "svg" }
        if (scanDocResourceContent != null) {
            // This relies on the init response having supplied a document id.
            val initScanResourceBody = ScanDocResourceBody(
                scanDocId!!,
                scanDocResourceContent.content
            )
            if (ocrShouldEncrypt) {
                val res = repository.initScanDocumentResourceEncrypted(scanId, AuthMeCrypt().encrypt(
                    pubKey!!,
                    Gson().toJson(initScanResourceBody).toByteArray()
                ))
                this.imageId = res.fileId
                this.imageContent = res.base64Content
            } else {
                val res = repository.initScanDocumentResource(initScanResourceBody)
                this.imageId = res.fileId
                this.imageContent = res.base64Content
            }
        }
    }

    /**
     * The body carries scanDocId, the optional fraud flag and details; bitmapBase64 is not sent.
     */
    open suspend fun finish(
        fraud: Boolean? = null,
        details: Map<String, String>,
        bitmapBase64: String? = null
    ) {
        if (scanDocId == null) {
            Timber.e("scanDocId is null")
            return
        }
        val finishScanBody = FinishScanDocBody(scanDocId!!, fraud, details)
        if (ocrShouldEncrypt) {
            val res = repository.finishScanDocumentEncrypted(scanId, AuthMeCrypt().encrypt(
                pubKey!!,
                Gson().toJson(finishScanBody).toByteArray()
            ))
            res.fields?.let { finishScanDocList.addAll(it) }
        } else {
           val res =  repository.finishScanDocument(finishScanBody)
            res.fields?.let { finishScanDocList.addAll(it) }
        }
    }

    /**
     * Only the index and report are cleared; scanDocId, collected fields and image content
     * survive.
     */
    open suspend fun reset() {
        imageIndex = 0
        jsonReport = null
    }

    open suspend fun cancel() {
        isLast = true
    }

    /**
     * The report is added only when it is non-empty. For example, jsonReport "" with imageIndex 2
     * gives {"index": 2}.
     */
    private fun createInfo(): Map<String, Any> {
        val customInfo = mutableMapOf<String, Any>()
        if (jsonReport?.isNotEmpty() == true) customInfo["report"] = jsonReport!!
        customInfo["index"] = imageIndex
        return customInfo
    }

    suspend fun uploadFinalImage() {

        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingStart)
        // The measured time covers the cache lookup and the upload.
        val pairTime = measureTimeMillis {
            // The front or back cache is chosen by the side being scanned now, read from the card
            // type as OCRFlowImpl files the images. With nothing cached, no upload happens, but
            // UploadingEnd is still tracked with the elapsed time.
            val cacheType =
                if (cardType.key.endsWith("Front", ignoreCase = true)) OCRImageCacheType.FRONT else OCRImageCacheType.BACK
            val imageBase64 = OCRImageCache.get(cacheType)
            imageBase64?.let {
                uploadImage(
                    uploadImageType = UploadImageType.Recognition,
                    imageBase64 = it,
                    statsCategory = AuthmeUploadStats.Category.OCR_IMAGE_BASE64
                )
            }
        }
        AuthmeEventTrackManager.trackDescription(
            AuthmeEventTracker.Description.UploadingEnd,
            pairTime
        )
    }

    /**
     * Throws when setup has not stored a scanDocId, whereas finish only logs and returns in that
     * case. A repository without an answer (offline) gives null.
     */
    suspend fun uploadImage(
        uploadImageType: UploadImageType,
        imageBase64: String,
        customInfo: Map<String, Any>? = null,
        statsCategory: AuthmeUploadStats.Category? = null
    ): UploadImageFileResponse? =
        (scanDocId ?: throw Exception("scanDocId is null")).let {
            // An explicit statsCategory wins; otherwise AttachImage counts as OCR_IMAGE_BASE64 and
            // every other type as ANTIFRAUD_FULLFRAME.
            AuthmeUploadStats.bumpBase64(
                statsCategory = statsCategory ?: if (uploadImageType == UploadImageType.AttachImage) AuthmeUploadStats.Category.OCR_IMAGE_BASE64 else AuthmeUploadStats.Category.ANTIFRAUD_FULLFRAME,
                base64 = imageBase64,
                encrypt = ocrShouldEncrypt
            )
            // The whole body, including the image, is serialized to JSON, encrypted without
            // passing pubKey, and sent under scanId instead of scanDocId.
            if (ocrShouldEncrypt) {
                val payload = UploadImageBody(
                    scanDocumentId = scanDocId!!,
                    image = imageBase64,
                    type = uploadImageType.tag,
                    info = customInfo ?: createInfo()
                )
                val payloadJson = Gson().toJson(payload)

                val encryptedPayload = AuthMeCrypt().encrypt(payloadJson)
                repository.uploadImageEncrypted(scanId, encryptedPayload)
            } else {
                // When pubKey is set, the image is decoded from base64 to raw bytes and encrypted
                // with that key; otherwise the base64 string is sent unchanged. The info is
                // customInfo, or createInfo when customInfo is null.
                repository.uploadImage(
                    scanDocId!!,
                    uploadImageType,
                    if (pubKey != null)
                        AuthMeCrypt().encrypt(pubKey!!, Base64.decode(imageBase64, Base64.DEFAULT))
                    else imageBase64,
                    customInfo ?: createInfo()
                )
            }
        }
}
