/*
 * Supplies the request and scan types the base OCR step flow uses to read the back of the IND ID
 * card.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class INDIDCardBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.IND_IDCard_Back
    override val scanType = ScanType.IND_IDCard
    /**
     * Same value as cardType.
     */
    override val cardClass = Card.OCRRequestType.IND_IDCard_Back
}
