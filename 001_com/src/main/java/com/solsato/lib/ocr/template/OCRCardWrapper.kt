/*
 * Maps a scanned Card subtype and its current side to the engine's CardClass. Single-sided types
 * pass no back class, so they resolve to their front class on either side, and any subtype not
 * listed yields CardClass.None.
 */
package com.solsato.lib.ocr.template

import com.solsato.enginelib.engine.CardClass

const val CARD_MATCH_TH = 0.70f

fun Card.convertCardType(): CardClass {
    return when (this) {
        is TWID -> getCardClassByScanSide(currentSide, CardClass.TWN_IDCard_Front, CardClass.TWN_IDCard_Back)
        is TWDriverLicense -> getCardClassByScanSide(currentSide, CardClass.TWN_DriverLicense_Front, CardClass.TWN_DriverLicense_Back)
        is TWHealthCard -> getCardClassByScanSide(currentSide, CardClass.TWN_HealthCard_Front)
        is PassportCard -> getCardClassByScanSide(currentSide, CardClass.Passport)
        is ResidentCard -> getCardClassByScanSide(currentSide, CardClass.TWN_ResidentCard_Front, CardClass.TWN_ResidentCard_Back)
        else -> CardClass.None
    }
}

/**
 * Falls back to front whenever back is null, so a TWHealthCard being scanned on its back side
 * still gives TWN_HealthCard_Front.
 */
private fun getCardClassByScanSide(scanSide: Card.ScanSide, front: CardClass, back: CardClass? = null): CardClass {
    if (scanSide == Card.ScanSide.Front || back == null)
        return front
    return back
}
