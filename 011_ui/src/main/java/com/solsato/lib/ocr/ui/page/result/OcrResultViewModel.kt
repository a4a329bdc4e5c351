package com.solsato.lib.ocr.ui.page.result

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.utils.validateROCDate
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OcrResultViewModel : ViewModel(){

    val _uiState = MutableStateFlow(OCRResultUiState())
    val uiState: StateFlow<OCRResultUiState> = _uiState.asStateFlow()
    var countDownJob: Job? = null // To manage and cancel the countdown coroutine
    var countDownEndTime: Long = 0L // Store the absolute time when countdown should end

    val fieldValues = mutableStateMapOf<Int, String>()
    val rawFieldValues: Map<Int, String> = fieldValues

    val fieldValidity = mutableStateMapOf<Int, Boolean>()

    data class FieldValidation(
        val isValid: Boolean,
        val value: String
    )

    val fieldValidations = mutableStateMapOf<Int, FieldValidation>()
    val validationsView: Map<Int, FieldValidation> = fieldValidations

    private val _allValid = MutableStateFlow(false)
    val allValidState: StateFlow<Boolean> = _allValid.asStateFlow()

    var ocrResult: OCRResult? = null

    /**
     * The emit is launched, so allValidState may change after this returns; with no fields
     * recorded the result is true.
     */
    fun updateAllValid() {
        val all = fieldValidity.values.all { it }
        viewModelScope.launch { _allValid.emit(all) }
    }


    /**
     * Rewrites ROC dates in ocrResult.data in place for keys containing "date" or "birth", e.g.
     * "112/03/05" becomes "2023/03/05". Only values shaped exactly yyy/mm/dd change.
     */
    fun convertRocDates() {
        val data = ocrResult?.data ?: return

        data.entries.forEach { entry ->
            val foldKey = entry.key.lowercase()
            val isDateKey = foldKey.contains("date") || foldKey.contains("birth")
            if(!isDateKey) return@forEach
            val value = entry.value
            if(value !is String) return@forEach
            // skip invalid
            if(value.length != 9 || value[3] != '/' || value[6] != '/') return@forEach

            try {
                val parts = value.split("/")
                if (parts.size == 3) {
                    // convert Republic of China year 'yyy' to Gregorian year 'yyyy'
                    val year = parts[0].toInt() + 1911
                    val month = parts[1]
                    val day = parts[2]
                    // value convertion
                    data[entry.key] = "$year/$month/$day"
                }
            }
            catch (e: NumberFormatException){
                // A non-numeric part leaves the value unchanged.
                return@forEach
            }
        }
    }

    /**
     * A non-null validField overrides every check. Date fields keep digits only and need exactly
     * seven, e.g. "112/03/05" gives "1120305".
     */
    fun validateField(index: Int, field: Field, newValue:String, validField:Boolean?) {
        val required = field.required == true
        val trimmed = newValue.trim()
        val forceInvalid = validField

        val baseValid = when {
            forceInvalid != null -> forceInvalid
            // special handling for ROC date fields
            field.name?.lowercase()?.contains("date") == true -> {
                val raw = newValue.filter { it.isDigit() }

                when{
                    raw.length == 7 -> validateROCDate(raw)
                    raw.isNotEmpty() || required -> false
                    else -> true
                }
            }

            required && trimmed.isEmpty() -> false
            else -> {
                val pattern = field.regex
                // The pattern must match the whole untrimmed value; blank input or no pattern
                // passes.
                if(pattern.isNullOrEmpty() || trimmed.isEmpty()) true else newValue.matches(Regex(pattern))
            }
        }

        // Blank optional fields pass even when forced invalid; blank required fields always fail.
        val finalValid = if (required) baseValid && trimmed.isNotEmpty() else trimmed.isEmpty() || baseValid
        fieldValidity[index] = finalValid
        fieldValidations[index] = FieldValidation(finalValid, newValue)
        updateAllValid()
    }

    companion object{
        fun formatMinutesSeconds(viewModel: OcrResultViewModel, millis: Long): String {
            // E.g. 125000 ms gives "02:05"; minutes are not wrapped at 60.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes)
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }

        var activeCount = 0
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the countdown when the ViewModel is destroyed.
        countDownJob?.cancel()
    }
}
