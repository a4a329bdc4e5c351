package com.solsato.lib.model.repository

import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.ModelsResponse
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class ModelMockDataSource : IModelDataSource {

    /**
     * Reports AuthMe.customModelList instead of querying a server.
     */
    override suspend fun checkVersion(info: List<ModelVersion>): ModelsResponse {
        return ModelsResponse(AuthMe.customModelList)
    }

    /**
     * Always answers with HTTP 400, so no model file is obtained here.
     */
    override suspend fun download(info: ModelResponse): Response<ResponseBody> {
        return Response.error(400, "".toResponseBody())
    }
}
