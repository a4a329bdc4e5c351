/*
 * Carries an optional error code, used as CardDetectionResponse's error field.
 */
package com.solsato.lib.ocr.network

class CommonError(
    val code: String? = null,
)
