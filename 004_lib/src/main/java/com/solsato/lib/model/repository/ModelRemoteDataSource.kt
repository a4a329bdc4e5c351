/*
 * Asks the model service, over the network, which models match the given versions, and then
 * fetches a reported model by its code. The versions are first flattened into request strings.
 */
package com.solsato.lib.model.repository

import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.ModelsResponse
import com.solsato.lib.network.ModelManagementApiService
import okhttp3.ResponseBody
import retrofit2.Response

class ModelRemoteDataSource(
    private val service: ModelManagementApiService = AuthMe.api.create(ModelManagementApiService::class.java)
) : IModelDataSource {

    override suspend fun checkVersion(info: List<ModelVersion>): ModelsResponse {
        return service.getModels(info.toModelRequest())
    }

    override suspend fun download(info: ModelResponse): Response<ResponseBody> {
        return service.downloadModel(info.code)
    }
}

/**
 * Name "face" with major 2 becomes "face[2]"; the minor version is not sent.
 */
private fun List<ModelVersion>.toModelRequest() = map { "${it.name}[${it.majorVersion}]" }
