/*
 * Wraps the four kinds of engine output (card OCR, MRZ, NFC result code and anti-fraud) in one
 * sealed type, so a when over it must cover each case.
 */
package com.solsato.lib.ocr.flow

import com.solsato.enginelib.engine.CardOCRResult
import com.solsato.enginelib.engine.IDCardAntiFraudResult
import com.solsato.enginelib.engine.MRZResult

sealed class EngineServiceResult {
    class CardOCR(val result: CardOCRResult): EngineServiceResult()
    class MRZ(val result: MRZResult, val confirmed: Boolean): EngineServiceResult()
    class NFC(val resultCode: Int): EngineServiceResult()
    class AntiFraud(val result: IDCardAntiFraudResult): EngineServiceResult()
}
