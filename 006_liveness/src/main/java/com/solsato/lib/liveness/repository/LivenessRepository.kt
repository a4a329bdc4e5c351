/*
 * Wraps the liveness API service for a face-liveness flow: it starts a session, submits detection
 * results with frames, uploads single frames and metadata, fetches the final result and compares
 * two faces. The suspend methods move work onto Dispatchers.IO. They turn each service call into a
 * Result with executeCall, or into a Boolean with executeByHttpCode. Frame and metadata uploads
 * read the shared flag AuthMeCrypt.livenessShouldEncrypt on every call and choose between an
 * encrypted JSON envelope and a plain request. The faceCompare overloads run synchronously on the
 * caller's thread and turn any failure into CompareResult.empty.
 */
package com.solsato.lib.liveness.repository

import android.graphics.Bitmap
import android.util.Base64
import com.solsato.common.AuthMeCrypt
import com.solsato.common.data.model.ClientInfo
import com.solsato.lib.AuthMe
import com.solsato.lib.CompareResult
import com.solsato.lib.FaceImageComparable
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
import com.solsato.lib.utils.saveToFile
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

class LivenessRepository(
    private val apiService: LivenessApiService,
    private val clientInfo: ClientInfo
) {
    /**
     * Sends the injected clientInfo together with AuthMe.customParameters, which is read when the
     * call is made, so values set after construction are still sent.
     */
    suspend fun init(): Result<InitResponseModel> = withContext(Dispatchers.IO) {
        apiService.init(
            LivenessInitRequest(clientInfo, customParameters = AuthMe.customParameters)
        ).executeCall()
    }

    suspend fun detect(request: LivenessDetectRequestModel): Result<ResponseBody> =
        withContext(Dispatchers.IO) {
            // The parts go in this order: id, then every frame, then isLiveness and score, then
            // the flattened results.
            val idPart = MultipartBody.Part.createFormData("id", request.id)
            val isLivenessPart =
                MultipartBody.Part.createFormData("isLiveness", request.isLiveness.toString())
            val scorePart = MultipartBody.Part.createFormData("score", request.score.toString())
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addPart(idPart)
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
            builder.addPart(scorePart)
            // Nested results are flattened into bracketed field names using enum names, so the
            // second entry becomes results[1][status] and results[1][stage].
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
            // The flag is checked on each upload, so changing it affects the next frame sent.
            if (AuthMeCrypt.livenessShouldEncrypt) {
                val id = request.id
                // Base64.DEFAULT wraps the output with line breaks, and those breaks end up inside
                // the JSON that is encrypted.
                val dataBase64 = Base64.encodeToString(request.data, Base64.DEFAULT)
                val body = LivenessFrameFileEncryptRequest(
                    id = id,
                    imgBase64 = dataBase64,
                    index = request.index,
                )
                // Only the JSON of body is encrypted, while scanId goes in clear next to the
                // ciphertext.
                val livenessEncryptBody = LivenessEncryptBody(
                    scanId = request.id,
                    encryptedBase64String = AuthMeCrypt().encrypt(Gson().toJson(body))
                )
                apiService.uploadFrameFileEncrypt(livenessEncryptBody).executeCall()
            } else {
                // The plain path sends the raw bytes as the "data" part, named after the index, so
                // index 3 becomes 3.png.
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
     * Unlike the other uploads, this returns only a Boolean decided by executeByHttpCode. The
     * encrypted branch serializes the whole request, id included.
     */
    suspend fun uploadMetaData(request: LivenessMetaDataRequest): Boolean =
        withContext(Dispatchers.IO) {
            if (AuthMeCrypt.livenessShouldEncrypt) {
                val livenessEncryptBody = LivenessEncryptBody(
                    scanId = request.id,
                    encryptedBase64String = AuthMeCrypt().encrypt(Gson().toJson(request))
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

    /** Remove in server, we will remove this in future. */
    @Deprecated("Remove in server, we will remove this in future.")
    fun faceCompare(bitmap1: Bitmap, bitmap2: Bitmap): CompareResult {
        try {
            // If AuthMe.context or filesDir is null, the non-null assertions throw; the catch
            // below turns that into CompareResult.empty. The two files have fixed names, so each
            // call overwrites the previous images.
            val dirPath = AuthMe.context!!.filesDir!!.absolutePath
            val image1 = File("$dirPath/" + "image1")
            val image2 = File("$dirPath/" + "image2")
            image1.saveToFile(bitmap1)
            image2.saveToFile(bitmap2)

            // Both files are labelled image/jpeg whatever format saveToFile wrote.
            val call1 = apiService.compareFaceImage(
                image1.asRequestBody("image/jpeg".toMediaType()),
                image2.asRequestBody("image/jpeg".toMediaType()),
            )
            // execute() blocks, and this method is not suspend and does not switch dispatcher, so
            // callers must keep it off the main thread.
            val response = call1.execute()
            // A null body gives CompareResult.empty. A body that is not JSON throws and also ends
            // as empty. A missing "level" passes "" to fromString, and a missing "debugSimilarity"
            // becomes 0.0. The HTTP status is not checked before parsing.
            return response.body()?.string()?.let {
                val jsonObject = JSONObject(it)
                CompareResult(
                    CompareResult.Similarity.fromString(jsonObject.optString("level", "")),
                    jsonObject.optDouble("debugSimilarity", 0.0)
                )
            } ?: CompareResult.empty
        } catch (e: Exception) {
            e.printStackTrace()
            return CompareResult.empty
        }
    }

    fun faceCompare(image1: FaceImageComparable, image2: FaceImageComparable): CompareResult {
        try {
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)

            // Both IDs use the same field name "FileIds", so they are sent as a repeated field in
            // argument order.
            builder.addFormDataPart("FileIds", image1.fileID())
            builder.addFormDataPart("FileIds", image2.fileID())

            val call1 = apiService.compareFace(
                builder.build(),
            )
            val response = call1.execute()
            // This overload reads "similarity" rather than "debugSimilarity". Otherwise its
            // fallbacks match the bitmap version: a null body or any exception gives
            // CompareResult.empty.
            return response.body()?.string()?.let {
                val jsonObject = JSONObject(it)
                CompareResult(
                    CompareResult.Similarity.fromString(jsonObject.optString("level", "")),
                    jsonObject.optDouble("similarity", 0.0)
                )
            } ?: CompareResult.empty
        } catch (e: Exception) {
            e.printStackTrace()
            return CompareResult.empty
        }
    }
}
