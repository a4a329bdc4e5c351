/*
 * Fills in the card request type, scan type and NFC plugin key for the shared NFC step flow it
 * extends, for the JPN resident card.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType

class JPNResidentNFCFlow(repository: IOCRRepository)
  : BaseNFCStepFlow(repository) {

  override val cardType: Card.OCRRequestType =
    Card.OCRRequestType.JPN_ResidentCard_NFC

  override val scanType: ScanType = ScanType.JPN_ResidentCard

  override val NFCPluginType: String
    get() = "jp_resident"
}
