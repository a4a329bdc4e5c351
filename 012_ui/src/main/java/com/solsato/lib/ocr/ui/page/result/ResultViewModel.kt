/*
 * Holds the result page's state: a UiState flow that CountdownTicker updates, per-field validation
 * in Compose state maps keyed by field index, and an allValid flag derived from them.
 * validateField decides one field's validity, stores it in fieldValidity and fieldValidations, and
 * then recomputes allValid. fieldConfig is lateinit and must be assigned before validateField or
 * maskDateFields runs. maskDateFields rewrites date-like string entries of ocrResult.data in
 * place. onCleared cancels timerJob.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.TimeUnit

class ResultViewModel : ViewModel() {

    data class FieldValidation(
        val value: String,
        val isValid: Boolean,

        )

    val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()
    /**
     * Collected eagerly from creation, so it follows uiState.isSubmitting even with no subscriber,
     * starting at false.
     */
    val isSubmitting: StateFlow<Boolean> =
        uiState.map { it.isSubmitting }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    var timerJob: Job? = null
    var endTime: Long = 0L

    // Dynamic maps to track field inputs and validity
    private val fieldTexts = mutableStateMapOf<Int, String>()
    /**
     * Refers to the same map as fieldTexts, not a copy, and likewise validationResults to
     * fieldValidations.
     */
    val fieldInputs = fieldTexts
    val fieldValidity = mutableStateMapOf<Int, Boolean>()
    val fieldValidations = mutableStateMapOf<Int, FieldValidation>()
    val validationResults: Map<Int, FieldValidation> = fieldValidations


    private val _allValid = MutableStateFlow(false)
    val allValid: StateFlow<Boolean> = _allValid.asStateFlow()

    var ocrResult: OCRResult? = null
    lateinit var fieldConfig: FieldValidator

    public fun validateField(
        idx: Int,
        field: Field,
        newValue: String,
        isBackspace: Boolean?
    ) {
        val isRequired = field.required == true
        val trimmed = newValue.trim()

        // Precedence: a non-null isBackspace is taken outright. Date fields pass only with exactly
        // getMaxLength digits accepted by validateDate, or with no digits when optional. Other
        // fields fail when required and blank, and otherwise must match their regex when one is
        // set.
        val isValid =
            if (isBackspace != null) {
                isBackspace
            } else
                if (fieldConfig.isDateField(field)) {
                    val digits = newValue.filter { it.isDigit() }
                    when {
                        digits.length == fieldConfig.getMaxLength() ->
                            fieldConfig.validateDate(digits, field.name ?: "")

                        // allow empty for optional
                        digits.isEmpty() && !isRequired -> true
                        else -> false
                    }
                } else if (isRequired && trimmed.isEmpty()) {
                    false
                } else {
                    val regex = field.regex
                    if (!regex.isNullOrEmpty() && trimmed.isNotEmpty()) {
                        // The regex must match the untrimmed value, so " 12" fails a pattern like
                        // \d+ that "12" would pass.
                        Regex(regex).matches(newValue)
                    } else true
                }

        // If empty and optional  always valid
        val finalValidity =
            if (isRequired) {
                // Required fields also need non-blank text, so isBackspace = true still gives
                // false for "  ".
                isValid && trimmed.isNotEmpty()
            } else {
                // A blank optional field is valid even when isBackspace is false.
                if (trimmed.isEmpty()) true else isValid
            }

        fieldValidity[idx] = finalValidity

        // Save validation state
        fieldValidations[idx] =
            FieldValidation(
                isValid = finalValidity,
                value = newValue
            )

        updateAllValid()
    }


    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
    }

    companion object {
        var count = 0

        /**
         * Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
         */
        internal fun formatCountdown(millis: Long): String {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
            val seconds =
                (TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes))
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }


    fun maskDateFields() {
        val map = ocrResult?.data ?: return
        if (fieldConfig.isOptional()) {
            map.forEach { (key, raw) ->
                val lower = key.lowercase(Locale.ROOT)
                // Matches keys case-insensitively that contain "date" or "birth" or equal
                // "expiry", and only String values.
                if ((lower.contains("date") || lower.contains("birth") || lower == "expiry") && raw is String) {
                    val formatted = fieldConfig.normalizeValue(raw)
                    if (formatted != raw) {
                        map[key] = formatted
                    }
                }
            }
        }
    }


    fun updateAllValid() {
        val isValid = fieldValidity.values.all { it }
        // Emitted in a coroutine, so allValid changes after this returns. An empty fieldValidity
        // yields true.
        viewModelScope.launch { _allValid.emit(isValid) }
    }
}
