/*
 * Pairs an ID number with a name, both required and never null.
 */
package com.solsato.lib.ocr.antispoofing

data class Details (
    val idNumber: String,
    val name: String
)
