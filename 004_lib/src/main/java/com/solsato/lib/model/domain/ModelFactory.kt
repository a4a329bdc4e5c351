/*
 * Declares how engine models are prepared and turned into services, how cached OCR, MRZ and
 * anti-fraud services are obtained, and how those cached services are released.
 */
package com.solsato.lib.model.domain

import com.solsato.enginelib.engine.CardOCRService
import com.solsato.enginelib.engine.CoreService
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.MRZService
import com.solsato.lib.model.repository.ModelInfo

interface ModelFactory {
    suspend fun prepare(type: ServiceModelType): List<ModelInfo>
    fun createModel(type: ServiceModelType, modelInfoList: List<ModelInfo>): CoreService
    suspend fun prepareOCR(): CardOCRService?
    suspend fun prepareMRZ(modelType: ServiceModelType): MRZService?
    suspend fun prepareAntiFraud(): IDCardAntiFraudService?
    suspend fun releaseServices()
}
