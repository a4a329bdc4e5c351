/*
 * Builds engine services from model files: prepare asks the engine which model names and versions
 * a service type needs and passes them to the repository, which returns model info, and
 * createModel turns that info into paths on a fresh service. The OCR, MRZ and anti-fraud prepare
 * methods run both steps once and keep the service in a field, returning it on later calls until
 * releaseServices frees and clears them.
 */
package com.solsato.lib.model.domain

import com.solsato.enginelib.engine.CardOCRService
import com.solsato.enginelib.engine.CoreService
import com.solsato.enginelib.engine.FASService
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.MRZService
import com.solsato.enginelib.model.CardOCRModelsInfo
import com.solsato.enginelib.model.FASModelsInfo
import com.solsato.enginelib.model.IDCardAntiFraudModelsInfo
import com.solsato.enginelib.model.MRZModelsInfo
import com.solsato.enginelib.model.MrzType
import com.solsato.enginelib.engine.ModelVersion
import com.solsato.lib.model.repository.ModelInfo
import com.solsato.lib.model.repository.ModelRepository

internal class ModelFactoryImpl(private val modelRepository: ModelRepository) : ModelFactory {

    /**
     * Cached services, set by the matching prepare methods and reset to null by releaseServices.
     */
    private var ocrService: CardOCRService? = null
    private var mrzService: MRZService? = null
    private var antiFraudService: IDCardAntiFraudService? = null

    /**
     * Fills an engine-specific info object through its JNI version call and pairs its names with
     * versions; the MRZ branch always queries TD3, and NONE returns the versions the type already
     * carries.
     */
    private fun getVersions(type: ServiceModelType): List<ModelVersion> = when (type) {
        is ServiceModelType.FAS -> {
            val modelsInfo = FASModelsInfo()
            FASService.jniGetVersion(modelsInfo)
            createModelsInfoList(modelsInfo.names.toList(), modelsInfo.versions.toList())
        }

        is ServiceModelType.OCR -> {
            val modelsInfo = CardOCRModelsInfo()
            CardOCRService.jniGetVersion(modelsInfo)
            createModelsInfoList(modelsInfo.names.toList(), modelsInfo.versions.toList())
        }

        is ServiceModelType.IdCardAntiFraud -> {
            val modelsInfo = IDCardAntiFraudModelsInfo()
            IDCardAntiFraudService.jniGetVersion(modelsInfo)
            createModelsInfoList(modelsInfo.names.toList(), modelsInfo.versions.toList())
        }

        is ServiceModelType.MRZ -> {
            val modelsInfo = MRZModelsInfo()
            MRZService.jniGetVersion(modelsInfo, MrzType.TD3)
            createModelsInfoList(modelsInfo.names.toList(), modelsInfo.versions.toList())
        }

        is ServiceModelType.NONE -> type.list
    }

    /**
     * Pairs names and versions by index, sized by names, so versions needs at least as many
     * entries; a non-numeric version becomes 0, e.g. "3" gives 3 and "v3" gives 0.
     */
    private fun createModelsInfoList(
        names: List<String>,
        versions: List<String>,
    ): MutableList<ModelVersion> =
        MutableList(names.size) { index ->
            ModelVersion(names[index], versions[index].toIntOrNull() ?: 0)
        }

    /**
     * Creates an empty service of the class matching the type; NONE yields a CardOCRService.
     */
    private fun getModel(type: ServiceModelType): CoreService = when (type) {
        is ServiceModelType.FAS -> FASService(Any())
        is ServiceModelType.OCR -> CardOCRService(Any())
        is ServiceModelType.IdCardAntiFraud -> IDCardAntiFraudService(Any())
        is ServiceModelType.MRZ -> MRZService(Any())
        is ServiceModelType.NONE -> CardOCRService(Any())
    }

    private fun pathMap(): (List<String>) -> List<String> = { files ->
        files
    }

    override suspend fun prepare(type: ServiceModelType): List<ModelInfo> {
        val versions = getVersions(type)
        return modelRepository.prepare(versions)
    }

    /**
     * Resolves the model info to file paths through the repository and appends them to the new
     * service's modelPath.
     */
    override fun createModel(type: ServiceModelType, modelInfoList: List<ModelInfo>): CoreService {
        val pathList = modelRepository.getModelPathList(modelInfoList)
        return getModel(type).apply { modelPath.addAll(pathList) }
    }

    /**
     * Prepares and builds only when nothing is cached; if the result is not a CardOCRService, null
     * is stored and the next call tries again.
     */
    override suspend fun prepareOCR(): CardOCRService? = ocrService ?: createModel(
        ServiceModelType.OCR, prepare(ServiceModelType.OCR)
    ).let { it as? CardOCRService }.also { ocrService = it }

    /**
     * The cached MRZ service is returned whatever modelType is passed, so another type takes
     * effect only after releaseServices.
     */
    override suspend fun prepareMRZ(modelType: ServiceModelType): MRZService? = mrzService ?: createModel(
        modelType, prepare(modelType)
    ).let { it as? MRZService }.also { mrzService = it }

    override suspend fun prepareAntiFraud(): IDCardAntiFraudService? = antiFraudService ?: createModel(
        ServiceModelType.IdCardAntiFraud, prepare(ServiceModelType.IdCardAntiFraud)
    ).let { it as? IDCardAntiFraudService }.also { antiFraudService = it }

    /**
     * Frees every cached service before clearing the fields, so later prepare calls build new
     * instances.
     */
    override suspend fun releaseServices() {
        ocrService?.free()
        mrzService?.free()
        antiFraudService?.free()

        ocrService = null
        mrzService = null
        antiFraudService = null
    }
}
