package com.solsato.lib.model.repository

import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.ModelsResponse
import com.solsato.lib.utils.getLocalFile
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class ModelMockDataSource : IModelDataSource {

    /**
     * Reports AuthMe.customModelList instead of querying a server.
     */
    override suspend fun checkVersion(info: List<ModelVersion>): ModelsResponse {
        return ModelsResponse(AuthMe.getCustomModelList())
    }

    /**
     * Serves the model file the offline init copied into the cache, so its info gets recorded;
     * answers with HTTP 400 when that file is missing.
     */
    override suspend fun download(info: ModelResponse): Response<ResponseBody> {
        val file = getLocalFile("${info.name}_V${info.version}.authme")
        if (file.exists()) return Response.success(file.readBytes().toResponseBody())
        return Response.error(400, "".toResponseBody())
    }
}
