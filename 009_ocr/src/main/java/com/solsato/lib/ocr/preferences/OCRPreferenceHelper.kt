/*
 * Declares read-write, nullable access to the two card model identifiers.
 */
package com.solsato.lib.ocr.preferences

interface OCRPreferenceHelper {

    var cardDetectionEncodeId: String?

    var cardClassifierId: String?
}
