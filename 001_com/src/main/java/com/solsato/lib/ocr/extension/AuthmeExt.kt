/*
 * Extends the AuthMe companion with OCR setup, model repository selection and verification-state
 * polling. init assigns the framework mode, copies the listed model assets into the cache
 * directory and registers model descriptors parsed from their file names, then runs the core init.
 * getConnectionMode decides which model repository getModelRepository and clearModel use.
 * getCustomerState polls the verification-state repository until it gets a final decision or runs
 * out of retries. It turns failures into VerificationStateException, with an ApiError parsed from
 * the HTTP error body where possible.
 */
package com.solsato.lib.ocr.extension

import android.content.Context

import com.solsato.lib.AuthMe
import com.solsato.lib.common.FrameworkMode
import com.solsato.lib.model.network.ApiError
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.VerificationState
import com.solsato.lib.model.network.VerificationStateEnum
import com.solsato.lib.model.network.VerificationStateException
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.lib.model.repository.VerificationStateRepositoryImpl
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import retrofit2.HttpException

import timber.log.Timber

/**
 * T must be a Kotlin object, since the !! throws when it has no objectInstance. The mode and the
 * custom model list are set before init(context) runs, and the companion is returned so calls can
 * be chained.
 */
inline fun <reified T : FrameworkMode> AuthMe.Companion.init(
    context: Context,
    modelFilePathList: List<String>,
): AuthMe.Companion {
    assignMode(T::class.objectInstance!!)
    copyAssetsToModelDirectory(context, modelFilePathList)
    setCustomModelList(convertFileNamesToModelResponses(modelFilePathList))
    init(context)
    return this
}

/**
 * An OCRFrameworkMode is returned as it is, FrameworkMode.Online maps to OCRFrameworkMode.Online,
 * and every other mode falls back to Offline.
 */
fun AuthMe.Companion.getConnectionMode(): OCRFrameworkMode {
    return when (connectionMode) {
        is OCRFrameworkMode -> {
            connectionMode as OCRFrameworkMode
        }

        is FrameworkMode.Online -> {
            OCRFrameworkMode.Online
        }

        else -> {
            OCRFrameworkMode.Offline
        }
    }
}

/**
 * getOrThrow rethrows the repository's creation failure instead of returning null.
 */
internal fun AuthMe.Companion.getModelRepository(): ModelRepository {
    return when (getConnectionMode()) {
        OCRFrameworkMode.Online -> {
            ModelRepository.getRepository(context).getOrThrow()
        }

        OCRFrameworkMode.Offline -> {
            ModelRepository.getOfflineRepository(context).getOrThrow()
        }
    }
}

fun AuthMe.Companion.clearModel() {
    AuthMe.getModelRepository().clearModel()
}

/**
 * Makes one initial call plus up to retryTimes more, each after waitingTime seconds. With the
 * defaults 3 and 2, that is at most 3 calls and 6000 ms of waiting. It returns early on APPROVED
 * or REJECTED, and otherwise returns the last response.
 */
suspend fun AuthMe.Companion.getCustomerState(waitingTime: Int = 3, retryTimes: Int = 2): VerificationState {
    try {
        val delayTime = waitingTime * 1000L
        val repository = VerificationStateRepositoryImpl()
        
        // 初回実行
        var currentResponse = repository.getVerificationState()
        var currentState = VerificationStateEnum.fromState(currentResponse.state)
        
        // A retry count of zero or less returns the first response without checking its state.
        if (retryTimes <= 0) {
            return currentResponse
        }
        
        // ポーリングループ: retryTimes の回数だけ検証状態を監視する
        for (i in 0 until retryTimes) {
            // 審査結果（APPROVED または REJECTED）が出たら即座に返す
            if (currentState == VerificationStateEnum.APPROVED || 
                currentState == VerificationStateEnum.REJECTED) {
                return currentResponse
            }
            
            // 待機時間（delayTime）の後に再度 API をコールする
            delay(delayTime)
            currentResponse = repository.getVerificationState()
            currentState = VerificationStateEnum.fromState(currentResponse.state)
        }
        
        // retryTimes 回実行し終えても終了状態にならなかった場合
        return currentResponse
    } catch (e: HttpException) {
        // HTTP failures carry the parsed error body; a cancellation goes on as it is, and any other
        // exception is wrapped with a null ApiError.
        val errorBody = e.response()?.errorBody()?.string() ?: ""
        // An empty body reaches Gson as an empty string, for which fromJson returns null, so
        // apiError is then null.
        val apiError = parseApiError(errorBody)

        throw VerificationStateException(
            apiError,
            "HTTP ${e.code()} ${e.message()}"
        )
    } catch (e: CancellationException) {
        // This catch must stay ahead of the generic Exception catch, or cancellation would be
        // wrapped.
        throw e
    } catch (e: Exception) {
        throw VerificationStateException(
            null,
            e.localizedMessage
        )
    }
}

/**
 * Parse API error from response body JSON string.
 * @param errorBody Response body containing structured error JSON
 * @return ApiError if JSON parsing succeeds, null otherwise
 */
private fun parseApiError(errorBody: String?): ApiError? {
    if (errorBody == null) return null

    // Malformed JSON is swallowed and yields null, so a bad error body never hides the HTTP
    // failure itself.
    return try {
        val gson = Gson()
        val type = object : TypeToken<ApiError>() {}.type
        gson.fromJson<ApiError>(errorBody, type)
    } catch (e: Exception) {
        null
    }
}

/**
 * For example, "ocr_V1.2.authme" gives name "ocr" and version "1.2". Without "_V", both substring
 * calls return the whole name, so the version becomes the name with ".authme" and what follows it
 * cut off.
 */
fun convertFileNamesToModelResponses(fileNames: List<String>): List<ModelResponse> {
    return fileNames.map { fileName ->
        val modelName = fileName.substringBefore("_V")
        val versionWithExtension = fileName.substringAfter("_V")
        val modelVersion = versionWithExtension.substringBefore(".authme")
        ModelResponse(modelName, modelVersion, "offline")
    }
}

/**
 * Each asset is written to cacheDir/assetPath. A failure to open an asset (outer runCatching) or
 * to copy it (inner catch) is only logged, and the loop goes on with the next path.
 */
fun copyAssetsToModelDirectory(context: Context, assetPaths: List<String>) {
    val assetManager = context.assets
    assetPaths.forEach { assetPath ->
        val outFile = File(context.cacheDir?.absolutePath + "/" + assetPath)
        runCatching {
            assetManager.open(assetPath).use { inputStream ->
                try {
                    val outputStream = FileOutputStream(outFile)
                    copyFile(inputStream, outputStream)
                } catch (e: Exception) {
                    Timber.e("Failed to copy asset file $assetPath to $outFile: $e")
                }
            }
        }.onFailure {
            Timber.e("Failed to run open asset file $assetPath")
        }
    }
}

/**
 * Both streams are closed when the copy ends, even when it throws.
 */
private fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
    inputStream.use { input ->
        outputStream.use { output ->
            input.copyTo(output)
        }
    }
}
