/*
 * Declares the calls a scan needs: starting a scan, setting up a document and its resource,
 * uploading and recognising images, finishing a document and confirming the result.
 * OCRFrameworkMode chooses the implementation, OCRRepository when online and OfflineOCRRepository
 * when offline.
 */
package com.solsato.lib.ocr.repository

import com.solsato.lib.ocr.data.api.request.ConfirmScanBody
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.response.FinishScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResourceResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanResponse
import com.solsato.lib.ocr.data.api.response.UploadImageFileResponse
import com.solsato.lib.ocr.data.api.response.UploadImageType
import retrofit2.Response

/**
 * The OCR scan calls. Each *Encrypted form takes the scan id and the sealed JSON of the plain
 * form's body.
 */
interface IOCRRepository {
    /**
     * The only call here with no Encrypted form, and the only one returning Retrofit's Response,
     * so the caller reads the HTTP status itself.
     */
    suspend fun initScan(scanBody: InitScanBody): Response<InitScanResponse>
    suspend fun initScanDocument(scanDocBody: ScanDocBody): InitScanDocResponse
    suspend fun initScanDocumentEncrypted(scanId: String, encryptedBase64String: String): InitScanDocResponse
    suspend fun initScanDocumentResource(scanDocBody: ScanDocResourceBody): InitScanDocResourceResponse
    suspend fun initScanDocumentResourceEncrypted(scanId: String, encryptedBase64String: String): InitScanDocResourceResponse
    suspend fun finishScanDocument(finishScanDocBody: FinishScanDocBody): FinishScanDocResponse
    suspend fun finishScanDocumentEncrypted(scanId: String, encryptedBase64String: String): FinishScanDocResponse
    /**
     * The result is nullable, and OCRRepository gives null on an error response, so callers must
     * handle it; info may itself be null.
     */
    suspend fun uploadImage(
        scanDocumentId: String,
        uploadImageType: UploadImageType,
        imageBase64: String,
        info: Map<String, Any?>?
    ): UploadImageFileResponse?
    suspend fun uploadImageEncrypted(scanId: String, encryptedBase64String: String): UploadImageFileResponse?
    suspend fun recognize(scanDocumentId: String, imageBase64: String): RecognizeResponse?
    suspend fun recognizeEncrypted(scanId: String, encryptedBase64String: String): RecognizeResponse?
    suspend fun confirmScan(confirmScanBody: ConfirmScanBody): ConfirmScanResponse
    /**
     * Never null as a whole, but its modifiedData may be null as well as empty.
     */
    suspend fun confirmScanEncrypted(scanId: String, encryptedBase64String: String): ConfirmScanResponse
}
