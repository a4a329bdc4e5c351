/*
 * Runs the shared OCR step flow for the back side of a JPN resident card and, once the base start
 * has run, zeroes one engine parameter.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.enginelib.engine.CardOCRParams
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNResidentBackFlow(
  repository: IOCRRepository,
  modelFactory: ModelFactory,
  analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
  repository,
  modelFactory,
  analyzer
) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.JPN_ResidentCard_Back

  override val scanType: ScanType = ScanType.JPN_ResidentCard
  /**
   * cardClass reuses cardType, so both report the back-side request type.
   */
  override val cardClass: Card.OCRRequestType = cardType

  override suspend fun start() {
    super.start()

    // Turn off the ID card colour threshold for the resident card back side
    engineService?.let { engine ->
      CardOCRParams().also {
        // With a null engineService nothing here runs; otherwise the current params are read in
        // first, so setParam writes them back with only idCardColorTh changed.
        engine.getParam(it)

        it.idCardColorTh = 0f

        engine.setParam(it)
      }
    }
  }

}
