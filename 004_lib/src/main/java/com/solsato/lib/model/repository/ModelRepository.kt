/*
 * Keeps on-device model files in step with the versions a remote source reports. A single
 * repository is cached in the companion and handed out by both factory methods. prepare asks the
 * remote source about the requested models and reuses local files when the stored list matches and
 * the files exist. Otherwise it downloads each model and saves it through the local source, after
 * which callers can fetch file paths.
 */
package com.solsato.lib.model.repository

import android.content.Context
import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ModelRepository(
    private val localDataSource: ModelLocalDataSource,
    private val remoteDataSource: IModelDataSource = ModelRemoteDataSource(),
) {

    companion object {
        /**
         * Shared by both factory methods: once one of them builds a repository, later calls to
         * either return that same instance.
         */
        private var repository: ModelRepository? = null

        /**
         * Returns the cached instance when present; otherwise it needs a context and builds one
         * with the default remote source.
         */
        fun getRepository(appContext: Context?): Result<ModelRepository> {
            return repository?.let {
                Result.success(it)
            } ?: run {
                // A null context fails only when nothing is cached yet, with UnInitialized.
                val context = appContext ?: return Result.failure(AuthMeResult.UnInitialized)
                val tempRepo = ModelRepository(
                    ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context))
                )
                repository = tempRepo
                Result.success(tempRepo)
            }

        }

        // Builds a repository backed by ModelMockDataSource; an already cached repository is returned as is.
        fun getOfflineRepository(appContext: Context?): Result<ModelRepository> {
            return repository?.let {
                Result.success(it)
            } ?: run {

                val context = appContext ?: return Result.failure(AuthMeResult.UnInitialized)

                val tempRepo = ModelRepository(
                    ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context)),
                    ModelMockDataSource()
                )
                repository = tempRepo
                Result.success(tempRepo)
            }
        }
    }

    /**
     * Runs on the IO dispatcher and returns the remote models as ModelInfo, in the remote response
     * order. It throws DownloadModelException when the remote list is empty or any download is
     * unsuccessful.
     */
    suspend fun prepare(models: List<ModelVersion>): List<ModelInfo> =
        withContext(Dispatchers.IO) {
            val remoteModels = remoteDataSource.checkVersion(models)
            if(remoteModels.models.isEmpty()) {
                Timber.e("Remote models response is empty, unable to proceed with model preparation")
                throw AuthMeResult.DownloadModelException
            }
            val remoteModelInfos = remoteModels.models.map {
                ModelInfo(it.name, it.majorVersion, it.minorVersion)
            }
            // getOrNull turns a failed local lookup into null, which skips the reuse check and
            // leads to a download.
            val localModels = localDataSource.getModelList(models).getOrNull()

            // List equality is order sensitive, so the same models stored in another order do not
            // match and are downloaded again.
            if (localModels != null && remoteModelInfos == localModels) {
                val exist = localDataSource.checkLocalModels(localModels)
                // The stored info claims current models but the files are missing, so the info is
                // cleared and control falls through to a full download.
                if (!exist) {
                    Timber.e("get models file error, clear sharedPreference")
                    localDataSource.clearInfo()
                } else {
                    return@withContext remoteModelInfos
                }
            }
            // remoteModelInfos was mapped from this same list, so the index pairs each response
            // with its ModelInfo.
            remoteModels.models.forEachIndexed { index, remoteModelResponse ->
                val modelInfo = remoteModelInfos[index]

                val response = remoteDataSource.download(remoteModelResponse)
                if (!response.isSuccessful) {
                    Timber.e("Model download is failed.")
                    throw AuthMeResult.DownloadModelException
                }
                // A successful response with a null body saves nothing for that model.
                response.body()?.let { body ->
                    localDataSource.saveModelToLocal(body, modelInfo)
                }
            }
            return@withContext remoteModelInfos
        }

    fun getModelPathList(models: List<ModelInfo>): List<String> =
        localDataSource.getModelPathList(models)

    fun clearModel() {
        localDataSource.clearModel()
    }
}
