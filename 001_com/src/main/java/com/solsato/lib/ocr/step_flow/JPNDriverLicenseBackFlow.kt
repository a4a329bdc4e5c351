/*
 * Points the base OCR step flow at the back of the JPN driver license, keeping the base start and
 * blur threshold.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNDriverLicenseBackFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.JPN_DriverLicense_Back
    /**
     * Also used by the front-side and NFC flows for this license.
     */
    override val scanType = ScanType.JPN_DriverLicense
    override val cardClass = Card.OCRRequestType.JPN_DriverLicense_Back
}
