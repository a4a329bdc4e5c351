/*
 * Wraps one optional report string, which is null unless given, so the class can be built with no
 * arguments.
 */
package com.solsato.lib.ocr.antispoofing

data class RecognizeBodyInfo (
    val report:String? = null
)
