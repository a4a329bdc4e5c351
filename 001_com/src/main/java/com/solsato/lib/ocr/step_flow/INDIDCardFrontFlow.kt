/*
 * Configures the base OCR step flow for the front of the IND ID card; unlike the HKG front flow,
 * it sets no blur threshold of its own.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class INDIDCardFrontFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.IND_IDCard_Front
    override val scanType = ScanType.IND_IDCard
    override val cardClass = Card.OCRRequestType.IND_IDCard_Front
}
