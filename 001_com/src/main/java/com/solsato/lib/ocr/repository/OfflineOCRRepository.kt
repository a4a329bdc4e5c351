package com.solsato.lib.ocr.repository

import com.solsato.common.R
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.data.api.request.ConfirmScanBody
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.request.ScanDocResourceBody
import com.solsato.lib.ocr.data.api.response.FinishScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResourceResponse
import com.solsato.lib.ocr.data.api.response.InitScanDocResponse
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.InitScanResponse
import com.solsato.lib.ocr.data.api.response.OutlineBorder
import com.solsato.lib.ocr.data.api.response.OutlineGradient
import com.solsato.lib.ocr.data.api.response.OutlineLine
import com.solsato.lib.ocr.data.api.response.OutlineScanView
import com.solsato.lib.ocr.data.api.response.OutlineSuccess
import com.solsato.lib.ocr.data.api.response.UploadImageFileResponse
import com.solsato.lib.ocr.data.api.response.UploadImageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * An offline implementation of [IOCRRepository] that does not call any backend.
 * It returns fixed local responses, including a default OCR scan view.
 */
class OfflineOCRRepository : IOCRRepository {

    /**
     * Initializes a new document scan session locally.
     *
     * @param scanBody The request body containing parameters for the scan initialization.
     * @return A [Response] containing the [InitScanResponse] on success.
     *         This response includes a scan ID and default scan parameters.
     */
    override suspend fun initScan(scanBody: InitScanBody): Response<InitScanResponse> {
        // Like the other implemented methods here, this builds its result on Dispatchers.IO; it
        // suspends only for the dispatcher switch, since no network call is made.
        return withContext(Dispatchers.IO) {
            // Response.success wraps the body as a successful HTTP 200 response, so callers
            // checking isSuccessful or body() take the normal path. The scan ID and expiry are
            // fixed constants, so every session shares the same ID.
            Response.success(
                InitScanResponse(
                    scanId = "offline_scan_id",
                    expiredIn = 3600,
                    parameters = InitScanParameter()
                )
            )
        }
    }

    /**
     * Initializes a new document scan session with a default scan view configuration.
     *
     * @param scanDocBody The request body containing parameters for the document scan.
     * @return An [InitScanDocResponse] containing the document initialization details and scan view configuration.
     */
    override suspend fun initScanDocument(scanDocBody: ScanDocBody): InitScanDocResponse {
        return withContext(Dispatchers.IO) {
            // Every color is read through AuthMe.context, so the context must be set before this
            // call; the `!!` throws NullPointerException otherwise. Colors come from the resource
            // IDs at call time and are passed to toHexColor, so resource overrides in the host app
            // apply here.
            InitScanDocResponse(
                scanDocumentId = "offline_doc_id",
                scanView = OutlineScanView(
                    border = OutlineBorder(
                        color = R.color.authme_frame_highlight_color.toHexColor(AuthMe.context!!),
                        enable = true,
                        opacity = 1.0f,
                        type = "cornered"
                    ),
                    content = listOf(),
                    documentType = "",
                    lineConfig = OutlineLine(
                        color = R.color.authme_scanner_color.toHexColor(AuthMe.context!!),
                        enable = true,
                        gradient = OutlineGradient(
                            color = R.color.authme_scanner_color.toHexColor(AuthMe.context!!),
                            enable = true,
                            opacity = 1.0f,
                        )
                    ),
                    successConfig = OutlineSuccess(
                        R.color.authme_action_hint_color.toHexColor(AuthMe.context!!),
                        enable = true,
                        opacity = 1.0f,
                    )
                )
            )
        }
    }

    /**
     * Initializes a new document scan session with an encrypted payload.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted, Base64-encoded string containing scan initialization data.
     * @return An [InitScanDocResponse] containing the document's scan configuration.
     * @throws NotImplementedError This method is a placeholder and does not have a functional implementation yet.
     */
    override suspend fun initScanDocumentEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): InitScanDocResponse {
        TODO("Not yet implemented")
    }

    /**
     * Initializes a scan for a specific document resource.
     *
     * @param scanDocBody The request body containing parameters for the resource scan.
     * @return An [InitScanDocResourceResponse] with placeholder initialization details for the resource.
     */
    override suspend fun initScanDocumentResource(scanDocBody: ScanDocResourceBody): InitScanDocResourceResponse {
        return withContext(Dispatchers.IO) {
            // The image and file ID are fixed placeholder strings, returned unchanged whatever
            // scanDocBody asks for.
            InitScanDocResourceResponse(
                base64Content = "fake_base64_content",
                fileId = "offline_file_id"
            )
        }
    }

    /**
     * Initializes a scan for a specific document resource with an encrypted payload.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted, Base64-encoded string containing resource initialization data.
     * @return An [InitScanDocResourceResponse] with details about the scanned resource.
     * @throws NotImplementedError This method is a placeholder and does not have a functional implementation yet.
     */
    override suspend fun initScanDocumentResourceEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): InitScanDocResourceResponse {
        TODO("Not yet implemented")
    }

    /**
     * Finalizes the document scanning process.
     *
     * @param finishScanDocBody The request body containing final data from the scanning process.
     * @return A default [FinishScanDocResponse].
     */
    override suspend fun finishScanDocument(finishScanDocBody: FinishScanDocBody): FinishScanDocResponse {
        return withContext(Dispatchers.IO) {
            // Every field of the response keeps its constructor default, and finishScanDocBody is
            // not read.
            FinishScanDocResponse()
        }
    }

    /**
     * Finalizes the document scanning process with an encrypted payload.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted final data from the scanning process,
     *        Base64 encoded.
     * @return A default [FinishScanDocResponse].
     */
    override suspend fun finishScanDocumentEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): FinishScanDocResponse {
        // The encrypted payload is never decrypted and scanId is not checked; the result matches
        // finishScanDocument for any input.
        return withContext(Dispatchers.IO) {
            FinishScanDocResponse()
        }
    }

    /**
     * Handles an image related to the document scan; nothing is uploaded offline.
     *
     * @param scanDocumentId The unique identifier of the document the image belongs to.
     * @param uploadImageType The type of image, as specified in [UploadImageType].
     * @param imageBase64 The base64-encoded string of the image.
     * @param info Additional information about the image.
     * @return Always `null`.
     */
    override suspend fun uploadImage(
        scanDocumentId: String,
        uploadImageType: UploadImageType,
        imageBase64: String,
        info: Map<String, Any?>?
    ): UploadImageFileResponse? {
        // Returns null instead of throwing, so callers must accept a missing upload result. The
        // image, its type and info are ignored and never leave the device.
        return withContext(Dispatchers.IO) {
            null
        }
    }

    /**
     * Handles an encrypted image related to the document scan.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted image data, Base64 encoded.
     * @return An [UploadImageFileResponse] containing details about the image file.
     * @throws NotImplementedError This method is a placeholder and does not have a functional implementation yet.
     */
    override suspend fun uploadImageEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): UploadImageFileResponse {
        TODO("Not yet implemented")
    }

    /**
     * Document recognition; no recognition is performed offline.
     *
     * @param scanDocumentId The unique identifier of the document being processed.
     * @param imageBase64 The base64-encoded string of the image to be recognized.
     * @return Always `null`.
     */
    override suspend fun recognize(
        scanDocumentId: String,
        imageBase64: String
    ): RecognizeResponse? {
        // No recognition happens offline; null tells callers there is no result. The image
        // argument is discarded.
        return withContext(Dispatchers.IO) {
            null
        }
    }

    /**
     * Document recognition on an encrypted image.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted, Base64-encoded image data.
     * @return A [RecognizeResponse] containing recognized data from the image.
     * @throws NotImplementedError This method is a placeholder and does not have a functional implementation yet.
     */
    override suspend fun recognizeEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): RecognizeResponse {
        TODO("Not yet implemented")
    }

    /**
     * Confirms the completion of a scan.
     *
     * @param confirmScanBody The request body containing data to confirm the scan.
     * @return A default [ConfirmScanResponse].
     */
    override suspend fun confirmScan(confirmScanBody: ConfirmScanBody): ConfirmScanResponse {
        // Every field keeps its constructor default, and confirmScanBody is not read, so
        // confirmation always gives the same result.
        return withContext(Dispatchers.IO) {
            ConfirmScanResponse()
        }
    }

    /**
     * Confirms the completion of a scan with an encrypted payload.
     *
     * @param scanId The unique identifier of the ongoing scan session.
     * @param encryptedBase64String The encrypted, Base64-encoded confirmation data.
     * @return A default [ConfirmScanResponse].
     */
    override suspend fun confirmScanEncrypted(
        scanId: String,
        encryptedBase64String: String
    ): ConfirmScanResponse {
        // Same result as confirmScan; the encrypted payload and scanId are ignored, and no
        // decryption is attempted.
        return withContext(Dispatchers.IO) {
            ConfirmScanResponse()
        }
    }
}
