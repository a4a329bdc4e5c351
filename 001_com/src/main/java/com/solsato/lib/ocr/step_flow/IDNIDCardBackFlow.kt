/*
 * Supplies the three values the base OCR step flow needs to scan the back of the IDN ID card.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class IDNIDCardBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.IDN_IDCard_Back
    /**
     * Shared with IDNIDCardFrontFlow, so both sides use one scan type.
     */
    override val scanType = ScanType.IDN_IDCard
    override val cardClass = Card.OCRRequestType.IDN_IDCard_Back
}
