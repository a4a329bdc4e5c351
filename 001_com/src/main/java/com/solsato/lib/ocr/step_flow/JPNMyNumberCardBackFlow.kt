/*
 * Configures the base OCR step flow for the back of the card scanned as ScanType.JPN_IDCard; only
 * the three card values are overridden.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNMyNumberCardBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.JPN_IDCard_Back
    override val scanType = ScanType.JPN_IDCard
    /**
     * Same value as cardType.
     */
    override val cardClass = Card.OCRRequestType.JPN_IDCard_Back
}
