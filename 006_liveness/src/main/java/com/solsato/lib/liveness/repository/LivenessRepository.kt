package com.solsato.lib.liveness.repository

import android.util.Base64
import com.solsato.common.AuthMeCrypt
import com.solsato.common.data.model.ClientInfo
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.extension.executeByHttpCode
import com.solsato.lib.extension.executeCall
import com.solsato.lib.liveness.model.LivenessEncryptBody
import com.solsato.lib.liveness.model.LivenessFrameFileEncryptRequest
import com.solsato.lib.liveness.model.LivenessFrameFileRequest
import com.solsato.lib.liveness.model.LivenessInitRequest
import com.solsato.lib.liveness.model.LivenessMetaDataRequest
import com.solsato.lib.liveness.repository.models.InitResponseModel
import com.solsato.lib.liveness.repository.models.LivenessDetectRequestModel
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class LivenessRepository(
    private val apiService: LivenessApiService,
    private val clientInfo: ClientInfo
) {
    suspend fun init(): Result<InitResponseModel> = withContext(Dispatchers.IO) {
        apiService.init(
            LivenessInitRequest(clientInfo, customParameters = AuthMe.customParameters)
        ).executeCall()
    }

    /**
     * Builds the multipart form in a fixed order: id, frames, isLiveness, score, then results.
     */
    suspend fun detect(request: LivenessDetectRequestModel): Result<ResponseBody> =
        withContext(Dispatchers.IO) {
            val idPart = MultipartBody.Part.createFormData("id", request.id)
            val isLivenessPart =
                MultipartBody.Part.createFormData("isLiveness", request.isLiveness.toString())
            val isScorePart = MultipartBody.Part.createFormData("score", request.score.toString())
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addPart(idPart)
            // All frames share the field name "frames" and are told apart by filename, so frame 2
            // goes as "2.png". With an empty list, no frame parts are added.
            request.frames.forEachIndexed { index, file ->
                builder.addPart(
                    MultipartBody.Part.createFormData(
                        "frames",
                        "$index.png",
                        file.asRequestBody("image/*".toMediaType())
                    )
                )
            }
            builder.addPart(isLivenessPart)
            builder.addPart(isScorePart)
            // Each result becomes two indexed form fields, so the first result sends
            // "results[0][status]" and "results[0][stage]". These carry the enum constant names.
            // With no results, no such fields are sent.
            request.results.forEachIndexed { resultsIndex, result ->
                val statusPart = MultipartBody.Part.createFormData(
                    name = "results[$resultsIndex][status]",
                    result.status.name
                )
                val stagePart = MultipartBody.Part.createFormData(
                    name = "results[$resultsIndex][stage]",
                    result.stage.name
                )
                builder.addPart(statusPart)
                builder.addPart(stagePart)
            }
            apiService.detect(builder.build()).executeCall()
        }

    suspend fun uploadFrameFile(request: LivenessFrameFileRequest): Result<ResponseBody> =
        withContext(Dispatchers.IO) {
            // The flag is read on every call, so each upload uses whatever setting is current when
            // it starts.
            if (AuthMeCrypt.livenessShouldEncrypt) {
                val id = request.id
                // Base64.DEFAULT wraps the output with line breaks, and this text is what gets put
                // into the encrypted JSON.
                val dataInt = Base64.encodeToString(request.data, Base64.DEFAULT)
                val body = LivenessFrameFileEncryptRequest(
                    id = id,
                    data = dataInt,
                    index = request.index,
                )
                // The id is sent both inside the encrypted payload and alongside it in the clear.
                val livenessEncryptBody = LivenessEncryptBody(
                    id = request.id,
                    data = AuthMeCrypt().encrypt(Gson().toJson(body))
                )
                apiService.uploadFrameFileEncrypt(livenessEncryptBody).executeCall()
            } else {
                val requestBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(
                        MultipartBody.Part.createFormData("id", request.id)
                    )
                    .addPart(
                        MultipartBody.Part.createFormData("index", request.index.toString())
                    )
                    .addPart(
                        MultipartBody.Part.createFormData(
                            name = "data",
                            "${request.index}.png",
                            request.data.toRequestBody("image/*".toMediaType())
                        )
                    )
                apiService.uploadFrameFile(requestBuilder.build()).executeCall()
            }
        }

    /**
     * Returns only a pass/fail derived from the HTTP code rather than a parsed body.
     */
    suspend fun uploadMetaData(request: LivenessMetaDataRequest): Boolean =
        withContext(Dispatchers.IO) {
            if (AuthMeCrypt.livenessShouldEncrypt) {
                // The whole request, including its id, is serialized and encrypted.
                val livenessEncryptBody = LivenessEncryptBody(
                    id = request.id,
                    data = AuthMeCrypt().encrypt(Gson().toJson(request))
                )
                apiService.uploadMetaDataEncrypt(livenessEncryptBody).executeByHttpCode()
            } else {
                apiService.uploadMetaData(request).executeByHttpCode()
            }
        }

    suspend fun getResult(id: String): Result<AuthMeResult.LivenessResponse> =
        withContext(Dispatchers.IO) {
            apiService.getResult(id).executeCall()
        }
}
