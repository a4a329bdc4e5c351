/*
 * Configures the shared OCR step flow for the front side of a JPN resident card, passing the
 * repository, model factory and image analyzer on unchanged and adding no behaviour.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNResidentFrontFlow(
    repository: IOCRRepository,
    modelFactory: ModelFactory,
    analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
    repository,
    modelFactory,
    analyzer
) {

    override val cardType: Card.OCRRequestType =
        Card.OCRRequestType.JPN_ResidentCard_Front

    override val scanType: ScanType = ScanType.JPN_ResidentCard
    /**
     * cardClass reuses cardType, so both name the front-side request type.
     */
    override val cardClass: Card.OCRRequestType = cardType

}
