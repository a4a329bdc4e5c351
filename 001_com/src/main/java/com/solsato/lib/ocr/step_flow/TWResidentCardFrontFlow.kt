/*
 * Gives BaseOCRStepFlow the TWN_ResidentCard_Front request type and the TWN_ResidentCard scan
 * type, passing the repository, model factory and analyzer through unchanged.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class TWResidentCardFrontFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.TWN_ResidentCard_Front
    override val scanType = ScanType.TWN_ResidentCard
    /**
     * Same value as cardType; the back flow uses TWN_ResidentCard_Back here instead.
     */
    override val cardClass = Card.OCRRequestType.TWN_ResidentCard_Front
}
