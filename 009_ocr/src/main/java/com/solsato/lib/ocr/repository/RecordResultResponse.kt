/*
 * Pairs a fileID with a requestID, both non-null strings.
 */
package com.solsato.lib.ocr.repository

class RecordResultResponse(
    val fileID: String,
    val requestID: String
) {
}
