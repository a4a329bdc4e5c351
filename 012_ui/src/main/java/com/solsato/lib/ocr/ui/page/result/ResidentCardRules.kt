/*
 * Resident card rules behave the same as the passport rules. Dates are eight AD digits shown as
 * YYYY/MM/DD and checked by validateADDate, with the expiry flag derived from the field name.
 * Fields are not optional, and no ROC conversion or placeholder is applied.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.utils.formatADDateWithSlash
import com.solsato.lib.utils.validateADDate

class ResidentCardRules : FieldValidator {
    override fun getMaxLength(): Int = 8
    override fun getDatePattern(): String = "YYYY/MM/DD"

    override fun isOptional(): Boolean = false

    override fun isDateField(field: Field): Boolean = isDateLike(field)
    override fun isGenderField(field: Field): Boolean = isGenderLike(field)

    override fun toDisplayGender(value: String): String = genderLabel(value)
    /**
     * isExpiryKey decides from the field name alone whether the date is validated as an expiry
     * date.
     */
    override fun validateDate(digitsOnly: String, fieldName: String): Boolean {
        return validateADDate(digitsOnly, isExpiryKey(fieldName))
    }

    // Format to display: "YYYYMMDD" -> "YYYY/MM/DD"
    override fun formatDate(digitsOnly: String): String = formatADDateWithSlash(digitsOnly)

    // Already AD in field.value
    override fun normalizeValue(displayValue: String): String = displayValue

    // No placeholder for resident card
    override fun getPlaceholder(serverValue: String): String? = null
}
