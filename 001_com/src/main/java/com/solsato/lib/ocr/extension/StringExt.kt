/*
 * Computes MRZ check digits in the ICAO 9303 style: characters map to values, are weighted 7, 3, 1
 * in turn, and the sum is taken modulo 10.
 */
package com.solsato.lib.ocr.extension

/**
 * All four properties run the same calculation; they differ only in name.
 */
val String.checkDigitDocumentNumber: Int
    get() = calculateCheckDigit(this)

val String.checkDigitDateOfBirth: Int
    get() = calculateCheckDigit(this)

val String.checkDigitDateOfExpiry: Int
    get() = calculateCheckDigit(this)

val String.checkDigitAdditional: Int
    get() = calculateCheckDigit(this)

/**
 * For example, "123" gives 1*7 + 2*3 + 3*1 = 16, so the digit is 6.
 */
private fun calculateCheckDigit(input: String): Int {
    val weights = listOf(7, 3, 1)
    val asciiLetters = input.map { charValue(it) }
    val products = asciiLetters.mapIndexed { i, ascii -> weights[i % 3] * ascii }
    val sum = products.sum()
    return sum % 10
}

/**
 * Values already longer than requiredLength are kept whole, not truncated.
 */
private fun calculateCheckDigitAndPad(value: String, requiredLength: Int): String {
    val paddedValue = value.padEnd(requiredLength, '<')
    return paddedValue + calculateCheckDigit(paddedValue)
}

fun calculateCompositeCheckDigit(
    documentNumber: String,
    birthDate: String,
    expiryDate: String,
    personalNumber: String
): Int {
    // With short inputs, the composite string is 10 + 7 + 7 + 15 = 39 characters, each field
    // followed by its own check digit.
    val doc = calculateCheckDigitAndPad(documentNumber, 9)
    val birth = calculateCheckDigitAndPad(birthDate, 6)
    val expiry = calculateCheckDigitAndPad(expiryDate, 6)
    val personal = calculateCheckDigitAndPad(personalNumber, 14)
    val compositeString = doc + birth + expiry + personal
    return calculateCheckDigit(compositeString)
}

/**
 * Letters A to Z map to 10 to 35 and '<' maps to 0. Lowercase letters and any other character
 * throw.
 */
private fun charValue(c: Char): Int {
    return when {
        c in '0'..'9' -> c - '0'
        c in 'A'..'Z' -> c - 'A' + 10
        c == '<' -> 0
        else -> throw IllegalArgumentException("Invalid character: $c")
    }
}
