/*
 * Binds the shared OCR step flow to the back side of the NLD driver licence, passing the
 * repository, model factory and image analyzer through unchanged and adding no behaviour.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class NLDDriverLicenseBackFlow(
  repository: IOCRRepository,
  modelFactory: ModelFactory,
  analyzer: ImageAnalyzer
) : BaseOCRStepFlow(
  repository,
  modelFactory,
  analyzer
) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.NLD_DriverLicense_Back

  override val scanType: ScanType = ScanType.NLD_DriverLicense
  /**
   * cardClass mirrors cardType, giving the back-side request type.
   */
  override val cardClass: Card.OCRRequestType = cardType

}
