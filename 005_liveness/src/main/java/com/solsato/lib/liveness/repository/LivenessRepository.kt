package com.solsato.lib.liveness.repository

import android.graphics.Bitmap

import com.solsato.engine.FASServiceResult
import com.solsato.lib.AuthMe
import com.solsato.lib.CompareResult
import com.solsato.lib.FaceImageComparable
import com.solsato.lib.extension.executeCall
import com.solsato.lib.liveness.repository.models.InitRequestModel
import com.solsato.lib.liveness.repository.models.InitResponseModel
import com.solsato.lib.liveness.repository.models.LivenessDetectRequestModel
import com.solsato.lib.liveness.repository.models.VerifyResultResponseModel
import com.solsato.lib.utils.saveToFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import timber.log.Timber

internal class LivenessRepository(
    private val apiService: LivenessCommonApiService
) {

    suspend fun init(requestModel: InitRequestModel? = null): Result<InitResponseModel> =
        withContext(Dispatchers.IO) {
            // The init endpoint expects a body even when no request model is given
            apiService.init(
                requestModel ?: Any()
            ).executeCall()
        }

    suspend fun detect(request: LivenessDetectRequestModel): Result<ResponseBody> =
        withContext(Dispatchers.IO) {
            Timber.d("719: detect")

            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addPart(MultipartBody.Part.createFormData("id", request.id))
            // Every frame shares the "frames" field, named by position as 0.png, 1.png, and so on.
            request.frames.forEachIndexed { index, file ->
                builder.addPart(
                    MultipartBody.Part.createFormData(
                        "frames",
                        "${index}.png",
                        file.asRequestBody("image/*".toMediaType())
                    )
                )
            }
            builder.addPart(
                MultipartBody.Part.createFormData(
                    "isLiveness",
                    request.isLiveness.toString()
                )
            )
            builder.addPart(
                MultipartBody.Part.createFormData(
                    "score",
                    request.score.toString()
                )
            )
            // Each result becomes two indexed fields, such as results[0][status] and
            // results[0][stage], holding the enum names.
            request.results.forEachIndexed { index, fasServiceResult: FASServiceResult ->
                builder.addPart(
                    MultipartBody.Part.createFormData(
                        "results[$index][status]",
                        fasServiceResult.status.name
                    )
                )
                builder.addPart(
                    MultipartBody.Part.createFormData(
                        "results[$index][stage]",
                        fasServiceResult.stage.name
                    )
                )
            }

            apiService.detect(
                builder.build()
            ).executeCall()
        }

    /**
     * The cast is unchecked and outside any try, so an apiService that is not a
     * LivenessDetectApiService throws ClassCastException to the caller.
     */
    suspend fun getVerifyResult(id: String): Result<VerifyResultResponseModel> =
        withContext(Dispatchers.IO) {
            (apiService as LivenessDetectApiService).getVerifyResult(id).executeCall()
        }

    /** Remove in server, we will remove this in future. */
    @Deprecated("Remove in server, we will remove this in future.")
    fun faceCompare(bitmap1: Bitmap, bitmap2: Bitmap): CompareResult {
        try {
            // A null context throws here and is caught, returning CompareResult.empty.
            val dirPath = AuthMe.context!!.filesDir!!.absolutePath
            // Fixed names mean every call overwrites the same two files in filesDir.
            val image1 = File("$dirPath/" + "image1")
            val image2 = File("$dirPath/" + "image2")
            image1.saveToFile(bitmap1)
            image2.saveToFile(bitmap2)

            val call1 = (apiService as LivenessApiService).compareFaceImage(
                image1.asRequestBody("image/jpeg".toMediaType()),
                image2.asRequestBody("image/jpeg".toMediaType()),
            )
            // execute() blocks, so callers must stay off the main thread.
            val response = call1.execute()
            // A missing body, as on an error response, or unparsable JSON gives
            // CompareResult.empty. Absent keys fall back to "" and 0.0.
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

            // Both ids go under the same "FileIds" field as a repeated part, image1 first.
            builder.addFormDataPart("FileIds", image1.fileID())
            builder.addFormDataPart("FileIds", image2.fileID())

            // A failed cast lands in the catch below and yields CompareResult.empty.
            val call1 = (apiService as LivenessApiService).compareFace(
                builder.build(),
            )
            val response = call1.execute()
            return response.body()?.string()?.let {
                val jsonObject = JSONObject(it)
                // This endpoint reports "similarity", not "debugSimilarity" as the bitmap overload
                // reads.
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
