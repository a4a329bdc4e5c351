package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field

/**
 * Keep entries lower-case, because isExpiryKey lowercases the name before the lookup.
 */
internal val expiryKeys = setOf(
    "expirydate", "expiry", "dateofexpiry"
)

internal val String.isExpiryKey: Boolean
    get() = expiryKeys.contains(lowercase())

/**
 * Any other value, including an empty string, gets the prompt label.
 */
internal fun genderLabel(serverValue: String): String =
    when (serverValue.lowercase()) {
        "male", "m" -> "男"
        "female", "f" -> "女"
        else -> "請選擇"
    }

internal val Field.isDateLike: Boolean
    get() = dateFormat != null || name?.lowercase()?.let {
        // "expiry" must match the whole name, while the other words match anywhere in it.
        it.contains("date") || it.contains("birth") || it == "expiry"
    } ?: false

internal val Field.isGenderLike: Boolean
    get() = name?.lowercase()?.let { it.contains("gender") || it.contains("sex") } ?: false
