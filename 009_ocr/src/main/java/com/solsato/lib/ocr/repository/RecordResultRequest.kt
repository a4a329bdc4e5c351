/*
 * Bundles a scan type, extracted field values, a front image file and an optional back file, with
 * isFrontManual and isBackManual flags.
 */
package com.solsato.lib.ocr.repository

import com.solsato.lib.ocr.template.ScanType

import java.io.File

class RecordResultRequest(
    val cardType: ScanType,
    val result: Map<String, String>,
    val frontImage: File,
    val isFrontManual: Boolean,
    val backImage: File?,
    val isBackManual: Boolean
) {
}
