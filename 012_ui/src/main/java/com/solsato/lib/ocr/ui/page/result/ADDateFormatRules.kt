/*
 * Supplies the FieldValidator rules for Gregorian YYYY/MM/DD dates. Date and gender detection and
 * gender labels come from the shared FieldMatch helpers, while checking and slash formatting go to
 * validateADDate and formatADDateWithSlash. Values pass through unchanged, and no placeholder is
 * given.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.utils.formatADDateWithSlash
import com.solsato.lib.utils.validateADDate

/** 西元陽曆（YYYY/MM/DD） */
class ADDateFormatRules : FieldValidator {
    override fun getMaxLength(): Int = 8

    override fun getDatePattern(): String = "YYYY/MM/DD"

    override fun isDateField(field: Field): Boolean = isDateLike(field)

    override fun isGenderField(field: Field): Boolean = isGenderLike(field)

    override fun toDisplayGender(value: String): String = genderLabel(value)

    /**
     * isExpiryKey lowercases the name, so "ExpiryDate" and "expirydate" both mark the date as an
     * expiry date.
     */
    override fun validateDate(digitsOnly: String, fieldName: String): Boolean =
        validateADDate(digitsOnly, isExpiryKey(fieldName))

    override fun formatDate(digitsOnly: String): String = formatADDateWithSlash(digitsOnly)

    override fun isOptional(): Boolean = false

    override fun normalizeValue(displayValue: String): String = displayValue

    override fun getPlaceholder(serverValue: String): String? = null
}
