/*
 * Passport dates stay in the AD calendar. They are eight digits formatted as YYYY/MM/DD and
 * validated with an expiry flag derived from the field name. Values pass through normalizeValue
 * unchanged and get no placeholder. Unlike the ID-card rules, fields are reported as not optional.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.utils.formatADDateWithSlash
import com.solsato.lib.utils.validateADDate

class PassportRules : FieldValidator {
    /**
     * Eight digits are a four-digit AD year plus month and day, YYYYMMDD.
     */
    override fun getMaxLength(): Int = 8
    override fun getDatePattern(): String = "YYYY/MM/DD"

    override fun isOptional(): Boolean = false

    override fun isDateField(field: Field): Boolean = isDateLike(field)
    override fun isGenderField(field: Field): Boolean = isGenderLike(field)

    override fun toDisplayGender(value: String): String = genderLabel(value)
    override fun validateDate(digitsOnly: String, fieldName: String): Boolean {
        return validateADDate(digitsOnly, isExpiryKey(fieldName))
    }

    override fun formatDate(digitsOnly: String): String = formatADDateWithSlash(digitsOnly)
    override fun normalizeValue(displayValue: String): String = displayValue
    override fun getPlaceholder(serverValue: String): String? = null
}
