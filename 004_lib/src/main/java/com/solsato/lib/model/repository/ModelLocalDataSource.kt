/*
 * Keeps model files on local storage and each model's ModelInfo as a JSON preference record.
 * saveModelToLocal writes the record under toVersion()'s string key, then streams the body to a
 * file named from name and both versions. getModelList reads the records back keyed by each
 * ModelVersion's toString. checkLocalModels and getModelPathList then map those records to file
 * checks and paths. clearModel wipes records and files, while clearInfo wipes only the records.
 */
package com.solsato.lib.model.repository

import android.widget.Toast
import com.solsato.common.AuthMeModelPreferenceHelper
import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.AuthMe
import com.solsato.lib.utils.getCachePath
import com.solsato.lib.utils.getLocalFile
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class ModelLocalDataSource(
    private val preference: AuthMeModelPreferenceHelper
) {

    /**
     * Name "face", major 2, minor 1 gives "face_V2.1.authme"; a null minor gives
     * "face_V2.null.authme".
     */
    private fun getModelFile(info: ModelInfo) = getLocalFile("${info.name}_V${info.majorVersion}.${info.minorVersion}.authme")

    private fun getModelFilePath(info: ModelInfo) = getCachePath("${info.name}_V${info.majorVersion}.${info.minorVersion}.authme")

    private fun clearAuthMeFiles() {
        val path: String? = AuthMe.context?.cacheDir?.absolutePath
        if (path != null) {
            val directory = File(path)
            // Only names with the .authme suffix used for model files are deleted; a null listing
            // skips the loop.
            val modelFiles = directory.listFiles { dir, name -> name.endsWith(".authme") }
            modelFiles?.forEachIndexed { idx, file ->
                val isDeleted = file.delete()
                if (isDeleted) {
                    Timber.d("Delete Model $idx success")
                } else {
                    Timber.d("DDelete failed")
                }
            }
        } else {
            AuthMe.context?.let { Toast.makeText(it, "Delete failed", Toast.LENGTH_SHORT).show() }
        }
    }

    fun getModelList(info: List<ModelVersion>): Result<List<ModelInfo>> {
        // One missing or unparsable record fails the whole result, with no partial list.
        return runCatching {
            info.map {
                val jsonStr = preference.getString(it.toString(), "")
                ModelInfo.fromString(jsonStr)
            }
        }
    }

    /**
     * An empty list yields true, since all() holds vacuously.
     */
    fun checkLocalModels(list : List<ModelInfo>) = list.all { getModelFile(it).exists() }

    fun getModelPathList(list : List<ModelInfo>) = list.map { getModelFilePath(it) }

    suspend fun saveModelToLocal(body: ResponseBody, info: ModelInfo) {
        withContext(Dispatchers.IO) {
            // Info is recorded before the file copy; a copy that fails deletes its partial file, so
            // checkLocalModels no longer finds the model.
            preference.putString(info.toVersion().toString(), Gson().toJson(info))

            val path = getModelFilePath(info)

            var inputStream: InputStream? = null
            try {
                inputStream = body.byteStream()

                // Copies in 4096-byte chunks until read returns -1; use closes the output even
                // when a write throws.
                FileOutputStream(path).use { outputStream ->
                    val bytes = ByteArray(4096)
                    while (true) {
                        val read = inputStream.read(bytes)
                        if (read == -1) break
                        outputStream.write(bytes, 0, read)
                    }
                    outputStream.flush()
                }
            } catch (e : Exception) {
                Timber.e("saveModelToLocal failed $e")
                File(path).delete()
            } finally {
                // Closes the input on both success and failure paths.
                inputStream?.close()
            }
        }
    }

    /**
     * Model files stay on disk, so checkLocalModels may still find them while getModelList fails.
     */
    fun clearInfo() {
        preference.clearAll()
    }

    fun clearModel() {
        preference.clearAll()
        clearAuthMeFiles()
    }
}
