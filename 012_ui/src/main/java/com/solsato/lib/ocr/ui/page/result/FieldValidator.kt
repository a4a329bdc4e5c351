/*
 * Contract for one format's field rules, which a result page consults to decide how a field is
 * detected, limited, checked, formatted and shown.
 */
package com.solsato.lib.ocr.ui.page.result

import com.solsato.lib.ocr.data.api.response.Field

interface FieldValidator {
    /** 欄位最大長度 */
    fun getMaxLength(): Int

    /** 日期格式（顯示用，如 YYYY/MM/DD） */
    fun getDatePattern(): String

    /** 判斷 field 是否為日期欄位 */
    fun isDateField(field: Field): Boolean

    /** 判斷 field 是否為性別欄位 */
    fun isGenderField(field: Field): Boolean

    /** 伺服器值 → 顯示值 */
    fun toDisplayGender(value: String): String

    /** 日期驗證（依欄位名稱判斷是否為到期日） */
    fun validateDate(digitsOnly: String, fieldName: String): Boolean

    /** 日期格式化 */
    fun formatDate(digitsOnly: String): String

    /** 是否為選填欄位 */
    fun isOptional(): Boolean

    /**
     * Maps an edited display value back to the stored form; ADDateFormatRules returns it
     * unchanged.
     */
    fun normalizeValue(displayValue: String): String

    /**
     * Nullable result; ADDateFormatRules always returns null, so callers must handle a missing
     * placeholder.
     */
    fun getPlaceholder(serverValue: String): String?
}
