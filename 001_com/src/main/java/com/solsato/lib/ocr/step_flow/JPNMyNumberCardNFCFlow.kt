/*
 * Fills in the card request type, scan type and NFC plugin key for the shared NFC step flow it
 * extends, for the JPN My Number card.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNMyNumberCardNFCFlow(repository: IOCRRepository)
  : BaseNFCStepFlow(repository) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.JPN_IDCard_NFC

  override val scanType: ScanType = ScanType.JPN_IDCard

  override val NFCPluginType: String
    get() = "jp_myna"
}
