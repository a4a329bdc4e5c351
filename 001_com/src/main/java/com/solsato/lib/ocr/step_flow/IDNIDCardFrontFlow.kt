/*
 * Configures the base OCR step flow for the front of the IDN ID card; start is not overridden, so
 * no extra blur threshold is set.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class IDNIDCardFrontFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.IDN_IDCard_Front
    override val scanType = ScanType.IDN_IDCard
    /**
     * Same value as cardType.
     */
    override val cardClass = Card.OCRRequestType.IDN_IDCard_Front
}
