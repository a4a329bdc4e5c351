/*
 * Configures the shared OCR step flow for the back side of the MYS ID card, handing the
 * repository, model factory and image analyzer to the base unchanged.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class MYSIDCardBackFlow(
  repository: IOCRRepository,
  modelFactory: ModelFactory,
  analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
  repository,
  modelFactory,
  analyzer
) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.MYS_IDCard_Back

  override val scanType: ScanType = ScanType.MYS_IDCard
  /**
   * cardClass is the same value as cardType, the back-side request type.
   */
  override val cardClass: Card.OCRRequestType = cardType

}
