/*
 * Validates one field's text and reports the result to the view model, but only when no submission
 * runs and the hasFocus gate is true. Date fields are cut to digits and, once complete and valid,
 * rewritten in the validator's format. Trim-only fields are trimmed and checked against
 * field.regex, and other fields get only a required-empty check. Edited text goes to both
 * onValueChange and field.value, so the UI and the model hold the same string.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solsato.lib.ocr.data.api.response.Field

internal class FieldValidationEffect(
  private val onFieldChanged: (Field, String) -> Unit,
  private val field: Field,
  private val value: String,
  private val isDate: Boolean,
  private val validator: FieldValidator,
  private val onValueChange: (String) -> Unit,
  private val activity: OCRResultComposeActivity,
  private val required: Boolean,
  private val trimOnly: Boolean,
  private val isSubmitting: State<Boolean>,
  private val hasFocus: MutableState<Boolean>,
  private val isValid: MutableState<Boolean>
) {
  suspend operator fun invoke() {
    if (!isSubmitting.value && hasFocus.value) {
      onFieldChanged(field, value)
      // バリデーション処理
      val viewModel = activity.viewModel
      val order = field.order ?: 0

      if (isDate) {
        // Keep digits only
        val newText = value.filter { it.isDigit() }
        // A partial date is reported as invalid with its digits. An empty one is reported as an
        // invalid "" only when the field is required, and otherwise nothing is sent.
        if (newText.length == validator.getMaxLength()) {
          isValid.value = validator.validateDate(newText, field.name ?: "")
          var updatedValue = newText // デフォルトは生文字列
          // Auto format for valid date
          if (isValid.value) {
            val formatted = validator.formatDate(newText)
            if (formatted != value) {
              onValueChange(formatted)
              field.value = formatted
            }
            updatedValue = validator.formatDate(newText)
          }
          viewModel.validateField(order, field, updatedValue, isValid.value)
        } else if (newText.isNotEmpty()) {
          // Incomplete date
          viewModel.validateField(order, field, newText, false)
        } else if (required) {
          viewModel.validateField(order, field, "", false)
        }
      } else if (trimOnly) {
        val trimmed = value.trim()
        // Drop surrounding whitespace
        if (trimmed != value) {
          onValueChange(trimmed)
          field.value = trimmed
        }
        val regexValid = when {
          // A value of only spaces trims to empty, so it passes when the field is optional and
          // fails when it is required, before any regex is tried.
          trimmed.isEmpty() -> !required
          field.regex.isNullOrEmpty() -> true
          else -> Regex(field.regex!!).matches(trimmed)
        }
        viewModel.validateField(order, field, trimmed, regexValid)
      } else if (required && value.trim().isEmpty()) {
        // 必須字段取消选择时 (進行未入力判定)
        viewModel.validateField(order, field, value, false)
      }
    }
    // Remember the current state for the next run
    hasFocus.value = isSubmitting.value
  }
}
