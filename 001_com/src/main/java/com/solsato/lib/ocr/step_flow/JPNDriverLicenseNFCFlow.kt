/*
 * Binds the base NFC step flow to the JPN driver license, taking only a repository, unlike the OCR
 * flows that also need a model factory and analyzer.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNDriverLicenseNFCFlow(repository: IOCRRepository) : BaseNFCStepFlow(repository) {

    override val cardType = Card.OCRRequestType.JPN_DriverLicense_NFC
    override val scanType = ScanType.JPN_DriverLicense
    override val NFCPluginType = "jp_driver_license"
}
