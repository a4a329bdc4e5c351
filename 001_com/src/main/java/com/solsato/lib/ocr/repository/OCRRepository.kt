/*
 * Maps each repository call to one OCRService request. Typed bodies go through unchanged, and
 * every *Encrypted call wraps its scan id and sealed string in an EncryptBody. The service is
 * built from the Retrofit instance the caller passes in; OCRFrameworkMode.Online takes that
 * instance from AuthMe.api.
 */
package com.solsato.lib.ocr.repository

import com.solsato.lib.ocr.OCRService
import com.solsato.lib.ocr.data.api.request.ConfirmScanBody
import com.solsato.lib.ocr.data.api.request.EncryptBody
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.RecognizeBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.request.UploadImageBody
import com.solsato.lib.ocr.data.api.response.UploadImageType
import retrofit2.Retrofit

/**
 * The online repository: every call goes to OCRService. Uploads and recognition give null when
 * the server answers with an error; the other calls throw HttpException.
 */
internal class OCRRepository(retrofit: Retrofit) : IOCRRepository {

    /**
     * retrofit.create builds the service proxy once for each repository, and every call below
     * reuses it.
     */
    private val service = retrofit.create(OCRService::class.java)

    /**
     * Hands back the raw Response without checking it, so the caller must look at isSuccessful and
     * the body itself.
     */
    override suspend fun initScan(scanBody: InitScanBody) = service.initScan(scanBody)

    override suspend fun initScanDocument(scanDocBody: ScanDocBody) = service.initScanDocument(scanDocBody)

    override suspend fun initScanDocumentEncrypted(scanId: String, encryptedBase64String: String) =
        service.initScanDocumentEncrypted(EncryptBody(scanId, encryptedBase64String))

    override suspend fun initScanDocumentResource(scanDocBody: ScanDocResourceBody) =
        service.initScanDocumentResource(scanDocBody)

    override suspend fun initScanDocumentResourceEncrypted(scanId: String, encryptedBase64String: String) =
        service.initScanDocumentResourceEncrypted(EncryptBody(scanId, encryptedBase64String))

    override suspend fun finishScanDocument(finishScanDocBody: FinishScanDocBody) =
        service.finishScanDocument(finishScanDocBody)

    override suspend fun finishScanDocumentEncrypted(scanId: String, encryptedBase64String: String) =
        service.finishScanDocumentEncrypted(EncryptBody(scanId, encryptedBase64String))

    /**
     * The UploadImageType is sent as its tag string, and info goes through as given, null
     * included.
     */
    override suspend fun uploadImage(
        scanDocumentId: String,
        uploadImageType: UploadImageType,
        imageBase64: String,
        info: Map<String, Any?>?
    ) = service.uploadImage(UploadImageBody(scanDocumentId, imageBase64, uploadImageType.tag, info)).body()

    override suspend fun uploadImageEncrypted(scanId: String, encryptedBase64String: String) =
        service.uploadImageEncrypted(EncryptBody(scanId, encryptedBase64String)).body()

    /**
     * The plain call always sends null as the third field and "FlatImage" as the fourth; only the
     * document id and the image vary.
     */
    override suspend fun recognize(scanDocumentId: String, imageBase64: String) =
        service.recognize(RecognizeBody(scanDocumentId, imageBase64, null, "FlatImage")).body()

    override suspend fun recognizeEncrypted(scanId: String, encryptedBase64String: String) =
        service.recognizeEncrypted(EncryptBody(scanId, encryptedBase64String)).body()

    override suspend fun confirmScan(confirmScanBody: ConfirmScanBody) = service.confirmScan(confirmScanBody)

    override suspend fun confirmScanEncrypted(scanId: String, encryptedBase64String: String) =
        service.confirmScanEncrypted(EncryptBody(scanId, encryptedBase64String))
}
