/*
 * When the field is a date whose value already has the YYYY/MM/DD shape, the validator is asked
 * for a replacement string. Only if it differs is that string pushed to the caller, the Field
 * model and the view model, together with a new validity result.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.runtime.MutableState
import com.solsato.lib.ocr.data.api.response.Field

/**
 * Rewrites a YYYY/MM/DD value through the validator and re-validates it when it changed.
 */
internal class DateFieldEffect(
  private val isDate: Boolean,
  private val value: String,
  private val validator: FieldValidator,
  private val onValueChange: (String) -> Unit,
  private val field: Field,
  private val activity: OCRResultComposeActivity,
  private val isValid: MutableState<Boolean>
) {
  suspend operator fun invoke() {
    val newValue = if (isDate && value.length == 10 && value[4] == '/' && value[7] == '/') {
      validator.getPlaceholder(value)
    } else null

    if (newValue != null && newValue != value) {
      onValueChange(newValue)
      field.value = newValue
      // The slashes are stripped so that validateDate gets digits only, the same input that
      // FieldValidationEffect gives it.
      val cleanDate = newValue.filter { it.isDigit() }
      isValid.value = validator.validateDate(cleanDate, field.name ?: "")

      val viewModel = activity.viewModel
      val order = field.order ?: 0
      viewModel.validateField(order, field, newValue, isValid.value)
    }
  }
}
