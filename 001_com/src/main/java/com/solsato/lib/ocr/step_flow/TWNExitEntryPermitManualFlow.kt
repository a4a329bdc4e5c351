/*
 * Reads the same TWN_ExitEntryPermit scan type as the front flow, but under its own Manual request
 * type and with capture left to the user.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

/**
 * The permit page read by manual capture: the capture button shows at once.
 */
class TWNExitEntryPermitManualFlow(repository: IOCRRepository, modelFactory: ModelFactory, analyzer: ImageAnalyzer) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType = Card.OCRRequestType.TWN_ExitEntryPermit_Manual
    override val scanType = ScanType.TWN_ExitEntryPermit
    override val cardClass = Card.OCRRequestType.TWN_ExitEntryPermit_Manual
    /**
     * The only flow among these that overrides forceManualCapture; the others shown here leave it
     * unset.
     */
    override val forceManualCapture = true
}
