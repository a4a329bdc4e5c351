/*
 * Validates and reformats date strings in two shapes: seven-digit ROC dates (three-digit year,
 * two-digit month, two-digit day) and eight-digit AD dates. The ROC path runs validateROCDate,
 * then parseROCDate (a shape check by isValidInput, then fixed-position slicing), then
 * isValidDate, which adds 1911 to the year and lets a strict Calendar reject impossible days. The
 * AD validator and both slash formatters first strip every non-digit, so separators in the input
 * do no harm. No state is shared, and each call builds its own Calendar.
 */
package com.solsato.lib.utils

import java.util.Calendar

fun isValidInput(input: String): Boolean {
    // Accepts exactly seven digits and nothing else, so "1130229" passes while "113/02/29" or an
    // eight-digit AD date fails.
    return input.matches(Regex("^\\d{7}$"))
}

fun parseROCDate(input: String): ROCDate? {
    if (!isValidInput(input)) return null
    return ROCDate(
        rocYear = input.substring(0, 3).toInt(),
        month = input.substring(3, 5).toInt(),
        day = input.substring(5, 7).toInt()
    )
}

fun rocToAD(rocYear: Int): Int = rocYear + 1911
fun adToROC(adYear: Int): Int = adYear - 1911

fun isValidDate(rocDate: ROCDate, allowFuture: Boolean = false): Boolean {
    val adYear = rocToAD(rocDate.rocYear)
    val month = rocDate.month
    val day = rocDate.day

    if (month !in 1..12 || day !in 1..31) return false

    val cal = Calendar.getInstance()
    cal.isLenient = false

    return try {
        // With leniency off, Calendar.getTime throws for an impossible day such as 1130230
        // (2024-02-30), and the catch turns that into false; the 1..31 range check above only
        // screens out obviously bad values.
        cal.set(adYear, month - 1, day)
        cal.time // 觸發實際驗證
        // The time-of-day fields stay those of the moment cal was created, so today's date counts
        // as not in the future.
        allowFuture || !cal.after(Calendar.getInstance())
    } catch (e: Exception) {
        false
    }
}

fun validateROCDate(input: String, allowFuture: Boolean = false): Boolean {
    val rocDate = parseROCDate(input) ?: return false
    return isValidDate(rocDate, allowFuture)
}

fun adDateStringToRoc(input: String): String? {
    // 輸入格式假設是 "yyyy/MM/dd"
    val parts = input.split("/")
    if (parts.size != 3) return null
    val yearAD = parts[0].toIntOrNull() ?: return null
    val rocYear = adToROC(yearAD)
    val month = parts[1]
    val day = parts[2]
    return String.format("%03d%s%s", rocYear, month, day)
}

fun formatROCDateWithSlash(input: String): String {
    val digitsOnly = input.filter { it.isDigit() }
    // Input that does not reduce to exactly seven digits is handed back unchanged rather than
    // formatted.
    if (digitsOnly.length != 7) return input // fallback
    val yearPart = digitsOnly.substring(0, 3)
    val monthPart = digitsOnly.substring(3, 5)
    val dayPart = digitsOnly.substring(5, 7)
    return "$yearPart/$monthPart/$dayPart"
}

fun validateADDate(input: String, allowFuture: Boolean = false): Boolean {
    val digitsOnly = input.filter { it.isDigit() }
    if (digitsOnly.length != 8) return false

    val yearPart = digitsOnly.substring(0, 4).toIntOrNull() ?: return false
    val monthPart = digitsOnly.substring(4, 6).toIntOrNull() ?: return false
    val dayPart = digitsOnly.substring(6, 8).toIntOrNull() ?: return false

    if (monthPart !in 1..12 || dayPart !in 1..31) return false

    val cal = Calendar.getInstance()
    cal.isLenient = false
    return try {
        cal.set(yearPart, monthPart - 1, dayPart)
        cal.time
        allowFuture || !cal.after(Calendar.getInstance())
    } catch (e: Exception) {
        false
    }
}

fun formatADDateWithSlash(input: String): String {
    val digitsOnly = input.filter { it.isDigit() }
    if (digitsOnly.length != 8) return input
    val yearPart = digitsOnly.substring(0, 4)
    val monthPart = digitsOnly.substring(4, 6)
    val dayPart = digitsOnly.substring(6, 8)
    return "$yearPart/$monthPart/$dayPart"
}
