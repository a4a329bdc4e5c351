/*
 * Retrofit POST declarations for the ID-recognition flow: initialising a scan and a scan document
 * (plain or base64 resource), uploading frames, recognising, finishing and confirming. Each plain
 * endpoint has an encrypted twin under the same path plus /encrypted, and every twin takes an
 * EncryptBody in place of the typed request. The later request bodies carry a scanDocumentId or
 * scanId, so each call needs an id from an earlier step. Some methods return Response<T> and
 * others return the body directly, and callers handle failures differently for each kind.
 */
package com.solsato.lib.ocr

import com.solsato.lib.network.RemoteApiService
import com.solsato.lib.ocr.data.api.request.ConfirmScanBody
import com.solsato.lib.ocr.data.api.request.EncryptBody
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.RecognizeBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.request.UploadImageBody
import com.solsato.lib.ocr.data.api.response.FinishScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResourceResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanResponse
import com.solsato.lib.ocr.data.api.response.UploadImageFileResponse
import com.solsato.lib.ocr.repository.ConfirmScanResponse
import com.solsato.lib.ocr.repository.RecognizeResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Methods that return Response<T> hand back non-2xx replies for the caller to inspect, and the
 * body may be null. Suspend methods that return the body type directly make Retrofit throw
 * HttpException on a non-2xx status.
 */
internal interface OCRService : RemoteApiService {

    /**
     * 初始化扫描会话
     */
    @POST("/api/identity-verification/id-recognition/v3/init-scan")
    suspend fun initScan(
        @Body scan: InitScanBody
    ): Response<InitScanResponse>

    /**
     * 初始化扫描任务
     */
    @POST("/api/identity-verification/id-recognition/v3/init-scan-doc")
    suspend fun initScanDocument(
        @Body scanDocBody: ScanDocBody
    ): InitScanDocResponse

    /**
     * 初始化扫描任务(encrypted)
     */
    @POST("/api/identity-verification/id-recognition/v3/init-scan-doc/encrypted")
    suspend fun initScanDocumentEncrypted(
        @Body encryptBody: EncryptBody,
    ): InitScanDocResponse

    /**
     * 初始化扫描任务(resource)
     */
    @POST("/api/identity-verification/id-recognition/v3/init-scan-doc/resource/base64")
    suspend fun initScanDocumentResource(
        @Body scanDocBody: ScanDocResourceBody
    ): InitScanDocResourceResponse

    /**
     * 初始化扫描任务(resource encrypted)
     */
    @POST("/api/identity-verification/id-recognition/v3/init-scan-doc/resource/base64/encrypted")
    suspend fun initScanDocumentResourceEncrypted(
        @Body encryptBody: EncryptBody,
    ): InitScanDocResourceResponse

    /**
     * 上传卡证照片
     */
    @POST("/api/identity-verification/id-recognition/v3/upload-frame-base64")
    suspend fun uploadImage(
        @Body request: UploadImageBody
    ): Response<UploadImageFileResponse>

    /**
     * 上传卡证照片(encrypted)
     */
    @POST("/api/identity-verification/id-recognition/v3/upload-frame-base64/encrypted")
    suspend fun uploadImageEncrypted(
        @Body encryptBody: EncryptBody,
    ): Response<UploadImageFileResponse>

    /**
     * OCR 卡证识别
     */
    @POST("/api/identity-verification/id-recognition/v3/recognize-base64")
    suspend fun recognize(
        @Body body: RecognizeBody
    ): Response<RecognizeResponse>

    /**
     * OCR 卡证识别(encrypted)
     */
    @POST("/api/identity-verification/id-recognition/v3/recognize-base64/encrypted")
    suspend fun recognizeEncrypted(
        @Body encryptBody: EncryptBody,
    ): Response<RecognizeResponse>

    /**
     * 完成扫描
     */
    @POST("/api/identity-verification/id-recognition/v3/finish-scan-doc")
    suspend fun finishScanDocument(
        @Body finishScanDocBody: FinishScanDocBody
    ): FinishScanDocResponse

    /**
     * 完成扫描(encrypted)
     */
    @POST("/api/identity-verification/id-recognition/v3/finish-scan-doc/encrypted")
    suspend fun finishScanDocumentEncrypted(
        @Body encryptBody: EncryptBody,
    ): FinishScanDocResponse

    /**
     * Returns ConfirmScanResponse directly, so an error status arrives as an exception, not a
     * value. The body sends the scanId together with untyped details.
     */
    @POST("/api/identity-verification/id-recognition/v3/confirm-scan")
    suspend fun confirmScan(
        @Body confirmScanBody: ConfirmScanBody
    ): ConfirmScanResponse

    /**
     * Encrypted twin of confirmScan; EncryptBody writes the scan id under the JSON key "id".
     */
    @POST("/api/identity-verification/id-recognition/v3/confirm-scan/encrypted")
    suspend fun confirmScanEncrypted(
        @Body encryptBody: EncryptBody,
    ): ConfirmScanResponse
}
