/*
 * Name-based matchers that the FieldValidator rules share to spot expiry, date and gender fields
 * and to map gender codes to labels.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field

internal val expiryKeys = setOf(
    "expirydate", "expiry", "dateofexpiry"
)

/**
 * Matches the whole lowercased name, so "DateOfExpiry" matches but "ExpiryDateTo" does not.
 */
internal fun isExpiryKey(name: String): Boolean =
    expiryKeys.contains(name.lowercase())

internal fun genderLabel(serverValue: String): String =
    when (serverValue.lowercase()) {
        "male", "m" -> "男"
        "female", "f" -> "女"
        else -> "請選擇"
    }

internal fun isDateLike(field: Field): Boolean =
    field.dateFormat != null || field.name?.lowercase()?.let {
        it.contains("date") || it.contains("birth") || it == "expiry"
    } ?: false

internal fun isGenderLike(field: Field): Boolean =
    field.name?.lowercase()?.let { it.contains("gender") || it.contains("sex") } ?: false
