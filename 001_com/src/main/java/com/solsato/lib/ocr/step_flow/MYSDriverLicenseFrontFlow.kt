/*
 * Binds the shared OCR step flow to the front side of the MYS driver licence, passing the
 * repository, model factory and image analyzer through unchanged and adding no behaviour.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class MYSDriverLicenseFrontFlow(
  repository: IOCRRepository,
  modelFactory: ModelFactory,
  analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
  repository,
  modelFactory,
  analyzer
) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.MYS_DriverLicense_Front

  override val scanType: ScanType = ScanType.MYS_DriverLicense
  /**
   * cardClass mirrors cardType, giving the front-side request type.
   */
  override val cardClass: Card.OCRRequestType = cardType

}
