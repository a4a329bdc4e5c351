/*
 * Configures the shared OCR step flow for the back side of the NLD ID card, handing the
 * repository, model factory and image analyzer to the base unchanged.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class NLDIDCardBackFlow(
  repository: IOCRRepository,
  modelFactory: ModelFactory,
  analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
  repository,
  modelFactory,
  analyzer
) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.NLD_IDCard_Back

  override val scanType: ScanType = ScanType.NLD_IDCard
  /**
   * cardClass is the same value as cardType, the back-side request type.
   */
  override val cardClass: Card.OCRRequestType = cardType

}
