/*
 * Runs a document-scanning session: it opens a scan on the server, sets up on-device recognition
 * engines, feeds camera frames to them, and sends images and results back through the repository.
 * create() builds a card OCR engine, an MRZ engine, or both, depending on scanType. init() stores
 * scanId, expiry and parameters, then sets running, which runOCR and runMRZ check before using an
 * engine. initScanDoc must come before recognize, finishScanDocument and the uploads, since they
 * all send the scanDocId it stores. Once pubKey has arrived, uploads are encrypted with it instead
 * of being sent as plain Base64.
 */
package com.solsato.lib.ocr

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.common.SizeHelper
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.enginelib.engine.AuthorizationService
import com.solsato.enginelib.engine.CardClass
import com.solsato.enginelib.engine.CardOCRResult
import com.solsato.enginelib.engine.CardOCRService
import com.solsato.enginelib.engine.MRZField
import com.solsato.enginelib.engine.PassportService
import com.solsato.enginelib.engine.PassportServiceResult
import com.solsato.enginelib.model.EngineReturnCode
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.enginelib.model.Size
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.common.retryIO
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType
import com.solsato.lib.ocr.antispoofing.FinishScanDocBody
import com.solsato.lib.ocr.antispoofing.InitScanBody
import com.solsato.lib.ocr.antispoofing.ScanDocBody
import com.solsato.lib.ocr.antispoofing.model.InitScanParameter
import com.solsato.lib.ocr.antispoofing.model.InitScanResponse
import com.solsato.lib.ocr.antispoofing.model.UploadImageFileResponse
import com.solsato.lib.ocr.antispoofing.model.UploadImageType
import com.solsato.lib.ocr.repository.OCRRepository
import com.solsato.lib.ocr.repository.RecognizeResponse
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.template.TWID
import com.solsato.lib.ocr.template.convertCardType
import com.solsato.lib.utils.toBase64
import com.solsato.lib.utils.toBytes

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import retrofit2.Response

import timber.log.Timber

/**
 * Blocks wrapped in withContext run on a dispatcher made from the supplied executor; create,
 * toBackSide and both upload methods run on the caller's context.
 */
class OCRUseCase(
    val scanType: ScanType,
    private val needConfirm: Boolean,
    sizeHelper: SizeHelper,
    private val repository: OCRRepository,
    private val modelFactory: ModelFactory,
    executor: ExecutorService
) {
    /**
     * The current side of card decides which engine startEngine and stop address, and which cache
     * slots pass fills.
     */
    var card: Card = scanType.docType()
    /**
     * Derived from card by convertCardType, so it must be recomputed whenever card or its side
     * changes, as updateCard and toBackSide do.
     */
    private var cardClass: CardClass = CardClass.None
    /**
     * Counts back-side TWID frames that pass rejected because the ID number was missing.
     */
    private val failedIdAttempts = AtomicInteger(0)
    /**
     * Frames are ignored while false; start sets it and stop clears it.
     */
    private var running = false

    /**
     * Session lifetime in seconds; it stays 10 until init replaces it with the server value.
     */
    private var expiredIn: Int = 10
    /**
     * Empty means no scan has been opened yet; init checks this to avoid opening a second one.
     */
    var scanId: String = ""
    var scanDocId: String = ""

    var ocrParameter: InitScanParameter = InitScanParameter()

    var expiredTimestamp: Long = 0L

    /**
     * When non-null, both upload methods encrypt image bytes with this key instead of sending
     * plain Base64.
     */
    var pubKey: String? = null

    private var cardOcrService: CardOCRService? = null
    private var passportService: PassportService? = null

    private val dispatcher = executor.asCoroutineDispatcher()

    init {
        cardClass = convertCardType(card)
    }

    /**
     * Throws IOException if the engine does not report Success on start, so create fails before
     * any frame is processed.
     */
    private suspend fun startMrz() {
        createPassportService()
        passportService?.also { service ->
            service.enable(true)
            service.setUIParams(
                ServiceUIParams(
                    1,
                    IMAGE_CAPTURE_SIZE.let { Size(it.width, it.height) },
                    RectF(0f, 0f, 1f, 1f)
                )
            )
            // The changed params object is assigned back so that the property setter receives the
            // new position threshold of 0.5.
            service.params = service.params.also { param -> param.positionMatchTh = 0.5f }
            service.matchROI = card.cardRoi
            val code = service.start()
            if (code != EngineReturnCode.Success) throw IOException("Start MRZ service failed: $code")
        }
    }

    private suspend fun createPassportService() {
        // Passport scans use the MRZ model; the resident-card back uses MRZResidentCard.
        val modelType =
            if (scanType == ScanType.Passport) ServiceModelType.MRZ else ServiceModelType.MRZResidentCard
        val modelPath = modelFactory.prepare(modelType)
        // The cast throws if the factory returns some other engine type.
        passportService = modelFactory.createModel(modelType, modelPath) as PassportService
    }

    private suspend fun startCardOcr() {
        val modelPath = modelFactory.prepare(ServiceModelType.OCR)
        val service = modelFactory.createModel(ServiceModelType.OCR, modelPath) as CardOCRService
        cardOcrService = service
        service.enable(true)
        // Targets the current cardClass with a match threshold of 0.7, the same values toBackSide
        // applies later.
        service.params = service.params.also { it.targetCardType = cardClass; it.cardMatchTh = 0.7f }
        service.setUIParams(
            ServiceUIParams(
                0,
                IMAGE_CAPTURE_SIZE.let { Size(it.width, it.height) },
                RectF(0f, 0f, 1f, 1f)
            )
        )

        service.setCardMatchNormalizedROI(card.cardRoi)

        val code = cardOcrService?.start()
        // A null code, meaning no service, also fails this check and throws.
        if (code != EngineReturnCode.Success) throw IOException("Start ocr service failed: $code")
    }

    /**
     * Only the stored state changes here; a running card engine picks up the new cardClass when
     * startCardOcr or toBackSide runs.
     */
    fun updateCard(card: Card) {
        this.card = card
        cardClass = convertCardType(card)
    }

    /**
     * Repeat calls return a success Response built from the cached scanId, expiredIn and
     * ocrParameter, with no network call.
     */
    suspend fun init() = withContext(dispatcher) {
        if (scanId.isNotEmpty()) return@withContext Response.success(
            InitScanResponse(
                scanId,
                expiredIn,
                ocrParameter
            )
        )

        val response = repository.initScan(
            InitScanBody(
                card.cardTypes(),
                needConfirm,
                scanType.name,
                true
            )
        )

        // running is switched on for any successful response, even one with an empty body.
        if (response.isSuccessful) {
            response.body()?.also {
                AuthmeEventTrackManager.startSession(it.scanId)
                scanId = it.scanId
                expiredIn = it.expiredIn
                ocrParameter = it.parameters
                // For example, expiredIn 10 gives an expiry 10000 ms after the current time.
                expiredTimestamp = System.currentTimeMillis() + (expiredIn * 1000)

                // The key is handed to AuthorizationService and also kept for encrypting uploads.
                it.parameters.pubKey?.let { pk ->
                    AuthorizationService.setPublicKeyForJson(
                        pk
                    )
                    pubKey = pk
                }
            }

            start()
        }

        return@withContext response
    }

    /**
     * Suspends for the session lifetime, 10 s by default, then returns true; cancelling the
     * coroutine ends it without a result.
     */
    suspend fun startTimeoutDetection() = withContext(dispatcher) {
        delay(expiredIn * 1000L)
        return@withContext true
    }

    fun start() {
        running = true
    }

    fun startEngine() {
        // && binds tighter than ||, so the side check applies only to resident cards. A passport
        // always uses the MRZ engine, a resident-card back also uses it, and every other case uses
        // the card engine.
        if (scanType == ScanType.Passport || scanType == ScanType.TWN_ResidentCard && card.currentSide == Card.ScanSide.Back) {
            passportService?.start()
        } else cardOcrService?.start()
    }

    /**
     * Uses the same engine choice as startEngine, so it must be called before the side changes if
     * the engine just used is the one to stop.
     */
    suspend fun stop() {
        withContext(dispatcher) {
            if (scanType == ScanType.Passport || scanType == ScanType.TWN_ResidentCard && card.currentSide == Card.ScanSide.Back) {
                passportService?.stop()
            } else {
                cardOcrService?.stop()
            }
            running = false
        }
    }

    /**
     * Valid only after create has built the MRZ engine; otherwise the !! throws.
     */
    val mrzFinalResult: MRZField
        get() = passportService!!.getFinalResult()

    fun mrzFinalResultToJson(result: MRZField): String? {
        return PassportService.toJson(result)
    }

    suspend fun create() {
        // A resident card needs both engines, because its front is read by card OCR and its back
        // by MRZ.
        when (scanType) {
            ScanType.TWN_ResidentCard -> {
                startCardOcr()
                startMrz()
            }

            ScanType.Passport -> {
                startMrz()
            }

            else -> {
                startCardOcr()
            }
        }
    }

    /**
     * Only disables the engines; the references stay, and running is not cleared.
     */
    suspend fun destroy() = withContext(dispatcher) {
        cardOcrService?.enable(false)
        passportService?.enable(false)
    }

    /**
     * Returns null when scanning is not running or no card engine exists.
     */
    suspend fun runOCR(bitmap: Bitmap): CardOCRResult? = withContext(dispatcher) {
        if (!running) return@withContext null
        val bmp = Bitmap.createScaledBitmap(bitmap,
            (bitmap.width * 1.0).toInt(), (bitmap.height * 1.0).toInt(), true)
        return@withContext cardOcrService?.run(bmp)
    }

    suspend fun runMRZ(bitmap: Bitmap): PassportServiceResult? = withContext(dispatcher) {
        if (!running) return@withContext null
        return@withContext passportService?.run(bitmap)
    }

    /**
     * Sends the current side's card type together with scanId. On failure, onError receives the
     * exception and scanDocId keeps its previous value.
     */
    suspend fun initScanDoc(
        onError: (Throwable) -> Unit = {}
    ) = withContext(dispatcher) {
        kotlin.runCatching {
            val body = ScanDocBody(
                card.getCardType(card.currentSide).name,
                scanId
            )
            val response = repository.initScanDocument(body)
            scanDocId = response.scanDocumentId
        }.onFailure(onError)
    }

    /**
     * Unlike the neighbouring calls, repository errors propagate to the caller.
     */
    suspend fun recognize(imageCaptureId: String): RecognizeResponse = withContext(dispatcher) {
        return@withContext repository.recognize(scanDocId, imageCaptureId)
    }

    /**
     * Returns true only when the request completed without throwing; failures are printed and
     * reported as false.
     */
    suspend fun finishScanDocument(payloadValid: Boolean? = null, recognizeData: Any): Boolean {
        return withContext(dispatcher) {
            runCatching {
                val body = FinishScanDocBody(
                    scanDocId,
                    payloadValid,
                    recognizeData
                )

                repository.finishScanDocument(body)
            }.onFailure { it.printStackTrace() }.isSuccess
        }
    }

    /**
     * byteArray is Base64 text. With a pubKey it is decoded and the raw bytes are encrypted;
     * otherwise the text is sent unchanged.
     */
    suspend fun retryUploadImage(
        uploadImageType: UploadImageType = UploadImageType.Recognition,
        byteArray: String,
        params: Map<String, Any> = mapOf(),
        report: String? = null
    ): UploadImageFileResponse? {
        return try {
            // The block is rerun through retryIO with a count of 2; if it still throws, the catch
            // returns null.
            retryIO(2, error = { e -> e.printStackTrace() }) {
                val finalBytes = pubKey?.let {
                    AuthMeCrypt().encrypt(it, Base64.decode(byteArray, Base64.DEFAULT))
                } ?: byteArray

                val mutableParams = params.toMutableMap()

                // An explicit report wins, then a non-empty engine jsonReport; either one
                // overwrites any report key already in params.
                if (report != null) {
                    mutableParams["report"] = report
                } else {
                    cardOcrService?.jsonReport?.let {
                        if (it.isNotEmpty()) {
                            mutableParams["report"] = it
                        }
                    }
                }

                return@retryIO repository.uploadImage(
                    scanDocId,
                    uploadImageType,
                    finalBytes,
                    mutableParams
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Makes a single attempt; any failure is printed and swallowed, so callers cannot tell whether
     * the upload succeeded.
     */
    suspend fun uploadImage(
        uploadImageType: UploadImageType = UploadImageType.Recognition,
        bitmap: Bitmap
    ) {
        try {
            val finalBytes = pubKey?.let {
                AuthMeCrypt().encrypt(it, bitmap.toBytes())
            } ?: bitmap.toBase64()

            repository.uploadImage(scanDocId, uploadImageType, finalBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Recomputes cardClass for the back side and pushes it into the card engine. startEngine then
     * starts the engine for the back: MRZ for a resident card, the card engine otherwise.
     */
    suspend fun toBackSide() {
        card.currentSide = Card.ScanSide.Back
        cardClass = convertCardType(card)
        cardOcrService?.params?.let { params ->
            params.targetCardType = cardClass
            params.cardMatchTh = 0.7f
            cardOcrService?.params = params
        }
        startEngine()
        start()
    }

    /**
     * Returns false to reject the frame, and true once the images have been stored.
     */
    fun pass(bitmap: Bitmap, cropImage: Bitmap, idNumberNotFound: Boolean): Boolean {
        // The back of a TWID gets up to 10 frames to find the ID number before it is accepted
        if (card is TWID && card.currentSide == Card.ScanSide.Back) {
            // Trace with idNumberNotFound true on each frame: frames 1 to 10 raise the counter to
            // 10 and are rejected; on frame 11, get() is 10, so the frame is accepted.
            if (failedIdAttempts.get() < 10 && idNumberNotFound) {
                failedIdAttempts.incrementAndGet()
                Timber.w("DFU errorOCR ID Number not found. ${failedIdAttempts.get()}")
                return false
            }
        }
        // The Base64 images are stored on card and cached under the slots for the current side.
        this.card.fullImage64 = bitmap.toBase64()
        this.card.cropImage64 = cropImage.toBase64()

        if (this.card.currentSide == Card.ScanSide.Front) {
            OCRImageCache.put(OCRImageCacheType.FRONT, this.card.fullImage64)
            OCRImageCache.put(OCRImageCacheType.FRONT_CROP, this.card.cropImage64)
        } else {
            OCRImageCache.put(OCRImageCacheType.BACK, this.card.fullImage64)
            OCRImageCache.put(OCRImageCacheType.BACK_CROP, this.card.cropImage64)
        }

        return true
    }
}
