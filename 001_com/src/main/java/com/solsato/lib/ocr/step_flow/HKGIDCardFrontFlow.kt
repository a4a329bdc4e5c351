package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

/**
 * Front side of the HKG ID card. It keeps the base flow but applies its own blur threshold once
 * the engine is started.
 */
class HKGIDCardFrontFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.HKG_IDCard_Front
    override val scanType = ScanType.HKG_IDCard
    override val cardClass = Card.OCRRequestType.HKG_IDCard_Front

    /**
     * Calls super.start first, so this flow's threshold replaces the base one the engine was
     * started with.
     */
    override suspend fun start() {
        super.start()
        setBlurTh(1600.0f)
    }
}
