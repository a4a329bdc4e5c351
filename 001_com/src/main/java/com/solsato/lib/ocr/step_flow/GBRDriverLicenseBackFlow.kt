/*
 * Binds the shared OCR step flow to the GBR_DriverLicense_Back request type under the
 * GBR_DriverLicense scan type, passing its dependencies straight to BaseOCRStepFlow.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class GBRDriverLicenseBackFlow(
    repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
    repository, modelFactory, analyzer
) {
    override val cardType = Card.OCRRequestType.GBR_DriverLicense_Back
    override val scanType = ScanType.GBR_DriverLicense
    /**
     * cardClass reuses cardType, so both report the same request type.
     */
    override val cardClass: Card.OCRRequestType = cardType
}
