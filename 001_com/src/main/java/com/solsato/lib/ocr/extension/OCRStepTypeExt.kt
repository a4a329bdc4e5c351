/*
 * Maps a step type to a scan type by its enum name: any name containing "Passport" or
 * "MyNumberCard" is matched first. Otherwise, a name such as "ABCD_Card_Front" yields country
 * "ABC" and document "Card". A name without an underscore returns null.
 */
package com.solsato.lib.ocr.extension

import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.ScanType

fun OCRStepType.toScanType(): ScanType? {
    if (name.contains("Passport")) {
        return ScanType.Passport
    }
    if (name.contains("MyNumberCard")) {
        return ScanType.JPN_IDCard
    }
    val nameParts = name.split('_')
    val country = nameParts.getOrNull(0)?.take(3)
    val document = nameParts.getOrNull(1)
    return if (country == null || document == null) {
        null
    } else {
        ScanType.fromCountryAndDocument(country, document)
    }
}
