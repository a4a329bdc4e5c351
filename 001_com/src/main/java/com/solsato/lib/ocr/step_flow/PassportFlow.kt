/*
 * Gives BaseMRZStepFlow the Passport request type and scan type; the factory builds this flow for
 * Passport_Front.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

/**
 * The passport's data page, read from its machine-readable zone.
 */
class PassportFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseMRZStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.Passport
    /**
     * PassportNFCFlow uses the same ScanType.Passport, so both passport steps share one scan type.
     */
    override val scanType = ScanType.Passport
}
