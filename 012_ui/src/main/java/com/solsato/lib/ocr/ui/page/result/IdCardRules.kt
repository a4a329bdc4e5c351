/*
 * Applies Republic of China (ROC) calendar date rules to result fields. Dates are entered as seven
 * digits and shown as YYY/MM/DD, and they are validated with an expiry flag taken from the field
 * name. Values are normalized to AD by adding 1911 to the year, and AD server dates are turned
 * into ROC placeholders. Date and gender detection and gender labels come from shared helpers.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.utils.adDateStringToRoc
import com.solsato.lib.utils.formatROCDateWithSlash
import com.solsato.lib.utils.validateROCDate

class IdCardRules : FieldValidator {
    /**
     * Seven digits are a three-digit ROC year plus month and day, YYYMMDD.
     */
    override fun getMaxLength(): Int = 7
    override fun getDatePattern(): String = "YYY/MM/DD"

    override fun isOptional(): Boolean = true

    override fun isDateField(field: Field): Boolean = isDateLike(field)
    override fun isGenderField(field: Field): Boolean = isGenderLike(field)

    override fun toDisplayGender(value: String): String = genderLabel(value)

    override fun validateDate(digitsOnly: String, fieldName: String): Boolean {
        return validateROCDate(digitsOnly, isExpiryKey(fieldName))
    }

    // Format ROC: "YYYMMDD" -> "YYY/MM/DD"
    override fun formatDate(digitsOnly: String): String = formatROCDateWithSlash(digitsOnly)

    // Convert ROC field value to AD for input: "084/06/28" -> "1995/06/28"
    override fun normalizeValue(displayValue: String): String {
        val parts = displayValue.split("/")
        if (parts.size == 3) {
            val year = parts[0].toIntOrNull()
            if (year != null) {
                // For example, "113/01/05" becomes "2024/01/05". A value without three parts, or
                // with a non-numeric year, is returned unchanged.
                val adYear = year + 1911
                return "$adYear/${parts[1]}/${parts[2]}"
            }
        }
        return displayValue
    }

    // Get placeholder in ROC format from AD value
    override fun getPlaceholder(serverValue: String): String? {
        // Only 10-character strings with slashes at index 4 and 7 are converted, such as
        // "2024/01/05". Anything else, or a failed conversion, gives no placeholder.
        if (serverValue.length == 10 && serverValue[4] == '/' && serverValue[7] == '/') {
            val rocDate = adDateStringToRoc(serverValue)
            if (rocDate != null) {
                return formatROCDateWithSlash(rocDate)
            }
        }
        return null
    }
}
