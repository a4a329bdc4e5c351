/*
 * Declares the two suspend steps a model source provides: asking which models apply to the given
 * versions, and downloading one reported model as a raw HTTP response.
 */
package com.solsato.lib.model.repository

import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.ModelsResponse
import okhttp3.ResponseBody
import retrofit2.Response

interface IModelDataSource {

    suspend fun checkVersion(info: List<ModelVersion>): ModelsResponse

    suspend fun download(info: ModelResponse): Response<ResponseBody>
}
