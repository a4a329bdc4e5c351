/*
 * Supplies the passport chip step's request type, scan type and plugin name; it needs no model
 * factory or image analyzer.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

/**
 * The passport's chip, read by the NFC plugin.
 */
class PassportNFCFlow(repository: IOCRRepository)
  : BaseNFCStepFlow(repository) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.Passport_NFC

  override val scanType: ScanType = ScanType.Passport

  /**
   * A getter, so the fixed string is returned anew on each read.
   */
  override val NFCPluginType: String
    get() = "passport"
}
