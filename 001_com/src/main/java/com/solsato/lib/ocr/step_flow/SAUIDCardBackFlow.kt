/*
 * Gives BaseOCRStepFlow the SAU_IDCard_Back request type and the SAU_IDCard scan type, passing the
 * repository, model factory and analyzer through unchanged.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class SAUIDCardBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.SAU_IDCard_Back
    /**
     * Shared with SAUIDCardFrontFlow; only the request type tells the two sides apart.
     */
    override val scanType = ScanType.SAU_IDCard
    override val cardClass = Card.OCRRequestType.SAU_IDCard_Back
}
