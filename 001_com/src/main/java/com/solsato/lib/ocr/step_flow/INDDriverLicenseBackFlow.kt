/*
 * Points the base OCR step flow at the back of the IND driver license, passing its three
 * constructor arguments straight through.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class INDDriverLicenseBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.IND_DriverLicense_Back
    /**
     * Shared with the front-side flow of this license.
     */
    override val scanType = ScanType.IND_DriverLicense
    override val cardClass = Card.OCRRequestType.IND_DriverLicense_Back
}
