package com.solsato.lib.ocr.step_flow

import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.request.UploadImageBody
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.OutlineScanView
import com.solsato.lib.ocr.data.api.response.UploadImageFileResponse
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.ScanType
import com.google.gson.Gson

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

abstract class StepFlow(private val repository: IOCRRepository) {
    open var scanViewData: OutlineScanView? = null
        protected set
    open val forceManualCapture: Boolean = false


    var scanDocId: String? = null
        private set
    private var imageId: String? = null
    open var imageContent: String? = null
        protected set

    var imageIndex = 0

    var jsonReport: String? = null

    var isRunning = false

    abstract val cardType: Card.OCRRequestType
    abstract val scanType: ScanType
    // Setting the public key also updates the thickness flow key
    var pubKey: String? = null
        set(value) {
            field = value
            thicknessFlowKey = value
        }
    abstract val animationState: Flow<AnimationState>?
    abstract val cardMatchRoi: FloatArray?
    abstract var fps: Int


    var thicknessFlowKey: String? = null
    private lateinit var scanId: String
    var finishScanDocList: ArrayList<Field> = arrayListOf()
    abstract suspend fun prepareEngine()
    abstract suspend fun init(remoteParams: InitScanParameter)
    abstract suspend fun start()
    abstract suspend fun resume()
    abstract fun run(): Flow<EngineRunResult>
    abstract suspend fun pause()
    abstract suspend fun stop(): String

    var isLast: Boolean = false

    open suspend fun setup(scanId: String) {
        // Stored before any request because the encrypted calls in setup, finish and uploadImage
        // use scanId. Reading it before setup runs throws UninitializedPropertyAccessException.
        this.scanId = scanId

        val body = ScanDocBody(cardType.key, scanId)
        // The encrypted path needs pubKey to be set beforehand; a null key throws here.
        if (AuthMeCrypt.ocrShouldEncrypt) {
            val response = repository.initScanDocumentEncrypted(
                scanId,
                AuthMeCrypt().encrypt(pubKey!!, Gson().toJson(body).toByteArray())
            )
            scanDocId = response.scanDocumentId
            scanViewData = response.scanView
        } else {
            val response = repository.initScanDocument(body)
            scanDocId = response.scanDocumentId
            scanViewData = response.scanView
        }

        //Handling Guide card
        //Extract SVG data from response
        val resourceSvg = scanViewData?.content?.firstOrNull { it.type == "svg" }

        //If SVG exists, call initScanDocumentResource
        if (resourceSvg != null) {
            // scanDocId was assigned by the init call above. Only the first content entry of type
            // "svg" is sent; with none, imageId and imageContent keep their earlier values.
            val bodyResource = ScanDocResourceBody(scanDocId!!, resourceSvg.content)
            if (AuthMeCrypt.ocrShouldEncrypt) {
                val response = repository.initScanDocumentResourceEncrypted(
                    scanId,
                    AuthMeCrypt().encrypt(pubKey!!, Gson().toJson(bodyResource).toByteArray())
                )
                imageId = response.fileId
                imageContent = response.base64Content
            } else {
                val response = repository.initScanDocumentResource(bodyResource)
                imageId = response.fileId
                imageContent = response.base64Content
            }
        }
    }

    open suspend fun finish(fraud: Boolean? = null, details: Map<String, String>,bitmapBase64:String? = null) {
        // If setup never got a document id, no finish request is sent and finishScanDocList is
        // left unchanged.
        if (scanDocId == null) {
            Timber.e("scanDocId is null")
            return
        }

        val body = FinishScanDocBody(scanDocId = scanDocId!!, fraud = fraud, details = details)

        val response = if (AuthMeCrypt.ocrShouldEncrypt) {
            repository.finishScanDocumentEncrypted(
                scanId,
                AuthMeCrypt().encrypt(pubKey!!, Gson().toJson(body).toByteArray())
            )
        } else {
            repository.finishScanDocument(body)
        }

        // Fields are appended, not replaced. reset does not clear this list, so repeated finishes
        // accumulate.
        response.fields?.let {
            finishScanDocList.addAll(it)
        }
    }

    open suspend fun reset() {
        // Only per-image state is cleared; scanDocId, imageId and finish results are kept.
        imageIndex = 0
        jsonReport = null
    }

    open suspend fun cancel(){
        this.isLast = true
    }

    private fun createInfo(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // A null or empty report is left out, but index is always sent. For example, with no
        // report and imageIndex 2 the result is {"index": 2}.
        if (jsonReport?.isNotEmpty() == true) {
            map["report"] = jsonReport!!
        }
        map["index"] = imageIndex
        return map
    }
    suspend fun uploadFinalImage(){
        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingStart)
        var fullImageTime = System.currentTimeMillis()
        // Any side other than Front reads the BACK cache entry.
        var cacheType = if(scanType.docType().currentSide == Card.ScanSide.Front) OCRImageCacheType.FRONT else OCRImageCacheType.BACK
        val base64Image = OCRImageCache.get(cacheType)
        // With nothing cached, no upload happens, but the end event is still tracked with the
        // elapsed milliseconds.
        base64Image?.let {
            uploadImage(
                uploadImageType = UploadImageType.Recognition,
                imageBase64 = it,
            )
        }
        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingEnd,(System.currentTimeMillis() -fullImageTime))
    }

    suspend fun uploadImage(
        uploadImageType: UploadImageType,
        imageBase64: String,
        customInfo: Map<String, Any>? = null,
    ): UploadImageFileResponse {

        // The encrypted path encrypts the whole JSON body, including the image. The plain path
        // below encrypts only the decoded image bytes, and only when pubKey is set. A customInfo
        // argument replaces the default info entirely.
        if (AuthMeCrypt.ocrShouldEncrypt) {

            val body = UploadImageBody(
                scanDocId = scanDocId ?: throw Exception("scanDocId is null"),
                type = uploadImageType.tag,
                base64Content = imageBase64,
                info = customInfo ?: createInfo()
            )

            val mappedInfo = Gson().toJson(body)

            val encryptedData = AuthMeCrypt().encrypt(mappedInfo)
            return repository.uploadImageEncrypted(scanId, encryptedData)
        } else {
            return repository.uploadImage(
                scanDocId ?: throw Exception("scanDocId is null"),
                uploadImageType,
                pubKey?.let { AuthMeCrypt().encrypt(it, Base64.decode(imageBase64, Base64.DEFAULT)) }
                    ?: imageBase64,
                customInfo ?: createInfo(),
            )
        }
    }


}
