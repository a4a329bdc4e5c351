package com.solsato.lib.ocr.ui.page.result

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult

internal class OCRResultComposeActivity {
    suspend fun confirmAndReturn(
        viewModel: ResultViewModel,
        allowSubmit: Boolean,
        onResult: (OCRResult) -> Unit,
        result: OCRResult
    ) {
        // Stop the countdown before confirming so it cannot fire its timeout after the result has
        // been handed back.
        viewModel.timerJob?.cancel()
        // Clearing countDown stops the UI from showing a countdown that no longer runs.
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(countDown = null)
        // Date fields are masked before the result is read, so the returned result carries the
        // masked values.
        viewModel.maskDateFields()
        val latest = viewModel.ocrResult
        ocrResult = latest
        // The result is confirmed only when submitting is allowed and the view model holds a
        // result.
        if (allowSubmit && latest != null) {
            latest.confirm()
        }
        // If the view model had no result, the caller's original result is returned unchanged.
        onResult(ocrResult ?: result)
    }
}

private class ItemTextContent(
    private val isEditable: Boolean,
    private val displayValue: String,
    private val fieldConfig: FieldConfig,
    private val title: String
) {
    @Composable
    fun render() {
        // An editable empty field shows the expected date pattern. Every other case shows the
        // input prompt built from the title.
        Text(
            text = if (isEditable && displayValue.isEmpty()) fieldConfig.getDatePattern()
                   else "請輸入$title",
            color = Color.Gray.copy(alpha = 0.5f))
    }
}

private class TimeoutDialogContent(
    private val onClose: () -> Unit
) {
    @Composable
    fun Content() {
        // The card takes 88% of the available width and is only as tall as its content.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            TimeoutCardContent(onClose)
        }
    }
}

private class SelectionDialogContent(
    private val dialogMaxHeight: Dp,
    private val selections: List<String>,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        // The height cap keeps a long selection list within dialogMaxHeight.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 10.dp)
                .heightIn(max = dialogMaxHeight),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            content = {
                SelectionCardContent(
                    selections = selections,
                    onSelect = onSelect,
                    onDismiss = onDismiss
                )
            }
        )
    }
}

private class OCRResultListItem(
    private val fields: List<Field>,
    private val activity: OCRResultComposeActivity,
    private val result: OCRResult,
    private val context: Context,
    private val isEditable: Boolean,
    private val focusManager: FocusManager
) {
    private val viewModel: ResultViewModel
        get() = activity.viewModel

    private fun saveValue(field: Field, newValue: String) {
        // A field with no order is stored under key 0, so all such fields share one slot.
        viewModel.editedValues[field.order ?: 0] = newValue
        // The result data is updated only when the field has a name and a result exists. Otherwise
        // only editedValues changes.
        field.name?.let { viewModel.ocrResult?.data?.put(it, newValue) }
    }

    // Only date fields are validated: the digits must fill the expected length and form a valid date
    private fun applyDigitInput(field: Field, value: String) {
        val config = viewModel.getFieldConfig()
        if (config.isDateField(field)) {
            // For example, if the max length is 8, "1990/01/02" filters to "19900102" and passes
            // the length check.
            val cleanText = value.filter { it.isDigit() }
            // Input with no digits skips validation, so the field's previous validation state
            // stays.
            if (cleanText.isNotEmpty()) {
                val isValid = (cleanText.length == config.getMaxLength() && config.validateDate(cleanText, field.name?:""))
                // The raw text, separators included, is recorded, not the digits-only form.
                viewModel.validateField(field.order ?: 0, field, value, isValid)
            }
        }
    }

    @Composable
    fun LazyItemScope.listItem(index: Int) {
        val field = fields[index]
        with(field) {
            activity.resultItem(
                title = activity.getCardTypeLabel(context, result.type, name),
                isEditable = isEditable,
                showSelectionMenu = !selections.isNullOrEmpty(),
                field = this,
                displayValue = viewModel.fieldInputs[this.order] ?: this.value ?: "",
                onValueChange = { newValue ->
                    saveValue(field, newValue)
                },
                focusManager = focusManager,
                onImeAction = { self, text ->
                    applyDigitInput(self, text)
                })
        }
    }
}

/**
 * Same behaviour as OCRResultListItem, used for grid layouts.
 */
private class OCRResultGridItem(
    private val fields: List<Field>,
    private val activity: OCRResultComposeActivity,
    private val result: OCRResult,
    private val context: Context,
    private val isEditable: Boolean,
    private val focusManager: FocusManager
) {
    private val viewModel: ResultViewModel
        get() = activity.viewModel

    private fun saveValue(field: Field, newValue: String) {
        viewModel.editedValues[field.order ?: 0] = newValue
        field.name?.let { viewModel.ocrResult?.data?.put(it, newValue) }
    }

    // Only date fields are validated: the digits must fill the expected length and form a valid date
    private fun applyDigitInput(field: Field, value: String) {
        val config = viewModel.getFieldConfig()
        if (config.isDateField(field)) {
            val cleanText = value.filter { it.isDigit() }
            if (cleanText.isNotEmpty()) {
                val isValid = (cleanText.length == config.getMaxLength() && config.validateDate(cleanText, field.name?:""))
                viewModel.validateField(field.order ?: 0, field, value, isValid)
            }
        }
    }

    @Composable
    fun LazyGridItemScope.gridItem(index: Int) {
        val field = fields[index]
        with(field) {
            activity.resultItem(
                title = activity.getCardTypeLabel(context, result.type, name),
                isEditable = isEditable,
                showSelectionMenu = !selections.isNullOrEmpty(),
                field = this,
                displayValue = viewModel.fieldInputs[this.order] ?: this.value ?: "",
                onValueChange = { newValue ->
                    saveValue(field, newValue)
                },
                focusManager = focusManager,
                onImeAction = { self, text ->
                    applyDigitInput(self, text)
                })
        }
    }
}

private class FieldOrderComparator : Comparator<Field> {
    /**
     * compareValues sorts a null order before any non-null order.
     */
    override fun compare(o1: Field, o2: Field): Int = compareValues(o1.order, o2.order)
}
