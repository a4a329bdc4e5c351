/*
 * Shows the fields read from a scanned card so the user can check and edit them, then either hands
 * the result back or finishes the activity with a failure. onCreate reads the intent extras and
 * picks a FieldValidator from the ScanType. It then normalises, sorts and de-duplicates the fields
 * and seeds ResultViewModel's validity maps before setting the Compose content. Each row is drawn
 * by OCRResultItem through OCRResultListItem or OCRResultGridItem, which write edits to the view
 * model's fieldInputs, its ocrResult data and the Field itself, and report validity through
 * validateField. OK runs confirmAndReturn, while a countdown reaching 00:00 opens a dialog that
 * finishes with OCRTimeout.
 */
package com.solsato.lib.ocr.ui.page.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewModelScope
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpDriverLicenseLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpMyNumberCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.jpResidentCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.passportLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.residentCardLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twDriverLicenseLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twHealthLabels
import com.solsato.lib.ocr.ui.extension.OcrLabelMaps.twIdLabels
import com.solsato.lib.ui.R
import kotlinx.coroutines.launch

/**
 * Because its composables are members, they reach viewModel, the intent and finish() directly, and
 * the adapter classes below call back into it through an activity reference.
 */
class OCRResultComposeActivity : ComponentActivity() {

    /**
     * Shared with OCRResultListItem and OCRResultGridItem, which read it through the activity on
     * every access. As a viewModels() instance it outlives a configuration change, so onCreate can
     * run again against the same state.
     */
    internal val viewModel: ResultViewModel by viewModels()
    /**
     * Stays null until confirmAndReturn copies the view model's result into it; onCreate stores
     * the parsed result on the view model instead.
     */
    var ocrResult: OCRResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing places content under the system bars, which is why the header adds
        // the status-bar height and the bottom bar receives navigation-bar padding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Countdown deadline handed to the view model; when the extra is absent the current time
        // is used.
        val endTime = intent.getLongExtra("R_T", System.currentTimeMillis())
        // A missing extra, or one that is not a ScanType, falls back to TWN_IDCard.
        val scanType = intent.getSerializableExtra("R_V_S_T") as? ScanType ?: ScanType.TWN_IDCard
        // The three Taiwan cards share IdCardRules, and every type without its own branch, the
        // Japanese cards included, uses ADDateFormatRules. The choice decides which fields count
        // as dates or genders and how dates are checked and formatted.
        val fieldConfig: FieldValidator = when (scanType) {
            ScanType.TWN_IDCard,
            ScanType.TWN_DriverLicense,
            ScanType.TWN_HealthCard -> IdCardRules()
            ScanType.Passport -> PassportRules()
            ScanType.TWN_ResidentCard -> ResidentCardRules()
            else -> ADDateFormatRules()
        }
        // Defaults to true; inside OCRResultScreen it reaches each row as allowEdit, so false
        // makes every text box read-only.
        val requireReview = intent.getBooleanExtra("R_R_E", true)
        // Defaults to true; OCRResultScreen passes it to confirmAndReturn as allowSubmit, so false
        // skips set and confirm entirely.
        val enableRecognition = intent.getBooleanExtra("R_N_C", true)
        val result =
            intent.getParcelableExtra<OCRResult>("DATA_RESULT")
        // Without a parsed result there is nothing to review. The activity ends cancelled with
        // OCRFailed and echoes the caller's request_code, or 0 when absent, the same shape
        // finishWithFailure builds.
        if (result == null) {
            val intent = Intent().apply {
                putExtra("VALUE_RESULT_DATA", AuthMeResult.OCRFailed)
                putExtra("request_code", getIntent().getIntExtra("request_code", 0))
            }
            setResult(RESULT_CANCELED, intent)
            finish()
            return
        }

        // Optional; when its mapResult has entries, the compact layout lists those entries instead
        // of the OCR fields.
        val pluginResult = intent.getParcelableExtra<PluginResult>("R_P_R")

        // Normalises values in place. A date field's dashes become slashes, so 2024-01-05 becomes
        // 2024/01/05. A gender field gets its display text, or the 請選擇 placeholder when it has no
        // value. A null uiResultData yields an empty list.
        val resultList = result.uiResultData?.onEach{
            if(fieldConfig.isDateField(it)){
                it.value = it.value?.replace("-", "/")
            }
            if(fieldConfig.isGenderField(it)){
                it.value = it.value?.let { value ->
                    fieldConfig.toDisplayGender(value)
                } ?: "請選擇"
            }
        }?.sortedBy { it.order }?.asReversed()?.distinctBy { it.name }?.apply {
            // At this point the list runs from highest order down with null orders last, because
            // sortedBy puts null keys first and asReversed flips that. distinctBy keeps the first
            // field per name, so for a repeated name the higher-ordered one survives, and all
            // nameless fields collapse into one. A field without an order takes its position here:
            // orders 1, 3 and null become 3, 1, null, and the null field gets 2.
            forEachIndexed { index, item ->
                if(item.order == null) {
                    item.order = index
                }
            }
        }?: emptyList()

        // 初始化 ViewModel 的狀態
        viewModel.fieldConfig = fieldConfig
        viewModel.endTime = endTime
        // Any ticker left from an earlier onCreate on the same view model is cancelled first, so
        // one countdown job runs. The new job lives in viewModelScope and stops when
        // confirmAndReturn cancels it or the view model is cleared.
        viewModel.timerJob?.cancel()
        viewModel.timerJob = viewModel.viewModelScope.launch { CountdownTicker(viewModel).tick() }

        // Seeds per-field validity before any UI draws, keyed by order with the list index as
        // fallback. An optional field starts valid. A required field is valid only when its value
        // is not blank and, if it has a regex, the whole untrimmed value matches: with \d{4}, 1234
        // passes and a whitespace-only value fails. Values are already normalised, so date regexes
        // see slashes. Fields sharing an order share one entry, and the later one wins.
        resultList.forEachIndexed { index, field ->
            val order = field.order ?: index
            val initialValue = field.value.orEmpty()
            val isRequired = field.required == true
            val regex = field.regex
            val isValid = if (isRequired) {
                initialValue.trim().isNotEmpty() && (regex.isNullOrEmpty() || Regex(
                    regex
                ).matches(initialValue))
            } else {
                true
            }
            viewModel.fieldValidity[order] = isValid
            viewModel.fieldValidations[order] = ResultViewModel.FieldValidation(initialValue, isValid)
        }
        // Called once every entry is seeded; the allValid flow it feeds is what the bottom bar
        // uses to enable OK.
        viewModel.updateAllValid()
        // This is the object saveValue writes edits into and confirmAndReturn submits.
        viewModel.ocrResult = result

        setContent {
            MaterialTheme {
                ResultScreenContent(this, result, requireReview, enableRecognition, pluginResult, scanType, resultList).Content()
            }
        }
    }

    /**
     * Stacks a weighted column holding the header and the list above a bottom action card, so the
     * list takes the height left over and the buttons stay pinned at the bottom. OK launches the
     * suspending confirmAndReturn in a composition-bound scope, so leaving the composition cancels
     * a confirmation still in progress.
     */
    @Composable
    fun OCRResultScreen(
        viewModel: ResultViewModel,
        ocrResult: OCRResult,
        requireReview: Boolean,
        enableRecognition: Boolean,
        pluginResult: PluginResult?,
        scanType: ScanType,
        onDone: (OCRResult) -> Unit,
        onExit: () -> Unit,
        onCancel: () -> Unit,
        fields: List<Field> = emptyList()
    ) {
        val coroutineScope = rememberCoroutineScope()
        val uiState = viewModel.uiState.collectAsState()
        val showTimeoutDialog = remember { mutableStateOf(false) }
        val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()

        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                ) {
                    OCRResultHeader(scanType, onCancel)
                    OCRResultList(fields, ocrResult, pluginResult, requireReview, Modifier.weight(1f))
                }
                val isSubmitting = viewModel.isSubmitting.collectAsState().value
                val allValid = viewModel.allValid.collectAsState().value
                // Whether the countdown is shown comes from the global AuthMe.uiOption, not from
                // an intent extra.
                val resultPageCountdown = AuthMe.uiOption.resultPageCountdownData.isEnabled
                BottomActionsContainer(
                    uiState = uiState.value,
                    isSubmitting = isSubmitting,
                    allValid = allValid,
                    resultPageCountdown = resultPageCountdown,
                    navigationBarPadding = navigationBarPadding,
                    onConfirm = {
                        coroutineScope.launch {
                            // onDone gets ocrResult itself. Edits are written into the same
                            // Field objects that onCreate read from result.uiResultData, because
                            // onEach, sortedBy and distinctBy copy lists but not elements.
                            // Duplicates dropped by distinctBy keep their original values.
                            confirmAndReturn(viewModel, enableRecognition, onDone, ocrResult)
                        }
                    },
                    onExit = onExit
                )
            }
        }
    }


    /**
     * Only onConfirm can close it: back presses, outside taps and the empty onDismissRequest all
     * do nothing. With usePlatformDefaultWidth off, the card's own width fraction applies instead
     * of the platform dialog width.
     */
    @Composable
    fun TimeoutDialog(
        showState: Boolean,
        onConfirm: () -> Unit
    ) {
        if(showState) {
            Dialog(
                onDismissRequest = { },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false
                )
            ) {
                TimeoutDialogContent(onConfirm).Content()
            }
        }

    }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    @Composable
    fun BottomActionsContainer(
        uiState: UiState,
        isSubmitting: Boolean,
        allValid: Boolean,
        resultPageCountdown: Boolean,
        navigationBarPadding: PaddingValues,
        onConfirm: () -> Unit,
        onExit: () -> Unit
    ) {
        val coroutineScope = rememberCoroutineScope()
        // Measured from the activity window and handed to BottomActionsContent.
        val windowSizeClass = calculateWindowSizeClass(this)
        // Local to this bar and set only by the effect below, so that effect is the sole way the
        // timeout dialog opens.
        val showState = remember { mutableStateOf(false) }
        // Opens the dialog only when the countdown is enabled and its text is exactly 00:00.
        // confirmAndReturn clears countDown to an empty string, so a confirmation in progress
        // cannot trigger it. Keying the effect on countDown keeps it from relaunching while the
        // text stays at 00:00.
        if (resultPageCountdown && uiState.countDown == "00:00") {
            LaunchedEffect(uiState.countDown) {
                SetStateTrueEffect(showState)()
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(0.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // OK is enabled only while allValid is true and no submission is running.
            with(
                BottomActionsContent(
                    navigationBarPadding, resultPageCountdown, this@OCRResultComposeActivity, uiState,
                    allValid && !isSubmitting, windowSizeClass, onConfirm
                )
            ) { invoke() }
        }
        // Closing the timeout dialog hides it, sets RESULT_CANCELED with OCRTimeout and finishes,
        // then runs onExit.
        TimeoutDialog(showState.value) {
            showState.value = false
            finishWithFailure(AuthMeResult.OCRTimeout)
            onExit()
        }
    }

    /**
     * Builds one centred line from three spans: the remaining time in the resultTime style between
     * two fixed phrases in the titleThree style, with colours parsed from uiOption strings. The
     * localised prompt in the resultBody style follows. A countDown of 01:30 reads 請在 01:30 內完成確認.
     */
    @Composable
    fun CountdownText(uiState: UiState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
        ) {
            val uiOption = AuthMe.uiOption
            val annotatedString = buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        color = Color(android.graphics.Color.parseColor(uiOption.titleThree.textColor)),
                        fontSize = uiOption.titleThree.fontSize.sp,
                        fontWeight = toFontWeight(uiOption.titleThree.textWeight)
                    )
                ) { append("請在 ") }
                withStyle(
                    style = SpanStyle(
                        color = Color(android.graphics.Color.parseColor(uiOption.resultTime.textColor)),
                        fontSize = uiOption.resultTime.fontSize.sp,
                        fontWeight = toFontWeight(uiOption.resultTime.textWeight)
                    )
                ) { append(uiState.countDown) }
                withStyle(
                    style = SpanStyle(
                        color = Color(android.graphics.Color.parseColor(uiOption.titleThree.textColor)),
                        fontSize = uiOption.titleThree.fontSize.sp,
                        fontWeight = toFontWeight(uiOption.titleThree.textWeight)
                    )
                ) { append(" 內完成確認") }
            }
            Text(
                text = annotatedString,
                modifier = Modifier.padding(bottom = 4.dp).fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(R.string.sdk_ocr_verify_countdown_promptText),
                modifier = Modifier.fillMaxWidth(),
                color = Color(android.graphics.Color.parseColor(uiOption.resultBody.textColor)),
                fontSize = uiOption.resultBody.fontSize.sp,
                fontWeight = toFontWeight(uiOption.resultBody.textWeight),
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Lists option names only; back or an outside tap calls onDismiss, and SelectionDialogContent
     * receives both callbacks.
     */
    @Composable
    fun SelectionDialog(
        list: List<String> = emptyList(),
        onDismiss: () -> Unit,
        onSelect: (String) -> Unit
    ) {
        // The dialog is at most 70% of the screen height and scrolls beyond that. For example, an
        // 800 dp screen gives at most 560 dp.
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        val maxHeight = screenHeight * 0.7f
        Dialog(onDismissRequest = onDismiss) {
            // The height cap keeps a long selection list within maxHeight.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 10.dp)
                    .heightIn(max = maxHeight),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                content = {
                    SelectionDialogContent(
                        items = list,
                        onSelect = onSelect,
                        onDismiss = onDismiss
                    ).Content()
                }
            )
        }
    }

    /**
     * The title is 請確認 followed by a card_type entry picked by scan type: health card 1, either
     * driver licence 2, passport 3, either resident card 4, and anything else, both ID cards
     * included, 0. The array therefore needs at least five entries. The status-bar spacer keeps
     * the title clear of the bar under edge-to-edge drawing, and the close button only calls
     * onCancel.
     */
    @Composable
    fun OCRResultHeader(scanType: ScanType, onCancel: () -> Unit) {
        val list = stringArrayResource(com.solsato.lib.ocr.ui.R.array.card_type)
        val index = when (scanType) {
            ScanType.TWN_HealthCard
                -> 1
            ScanType.TWN_DriverLicense,
            ScanType.JPN_DriverLicense
                -> 2
            ScanType.Passport
                -> 3
            ScanType.TWN_ResidentCard,
            ScanType.JPN_ResidentCard
                -> 4
            else
                -> 0
        }
        val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val uiOption = AuthMe.uiOption
        Column(modifier = Modifier.fillMaxWidth()) {
            Spacer(
                modifier = Modifier.height(topPadding)
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "請確認" + list[index],
                    modifier = Modifier.weight(1f),
                    color = Color(android.graphics.Color.parseColor(uiOption.resultTitle.textColor)),
                    fontSize = uiOption.resultTitle.fontSize.sp,
                    fontWeight = toFontWeight(uiOption.resultTitle.textWeight),
                    style = MaterialTheme.typography.headlineMedium
                )
                IconButton(onClick = { onCancel() }, modifier = Modifier.size(44.dp)) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            Text(
                text = "若資料有錯誤，可點擊內容進行修改",
                color = Color(android.graphics.Color.parseColor(uiOption.resultBody.textColor)),
                fontSize = uiOption.resultBody.fontSize.sp,
                fontWeight = toFontWeight(uiOption.resultBody.textWeight),
                style = MaterialTheme.typography.headlineMedium
            )

        }
    }

    /**
     * Shows only fields whose hidden is exactly false, so a null hidden hides a field too, ordered
     * by FieldOrderComparator. Plugin entries become Fields built from just a name and a value.
     */
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    @Composable
    fun OCRResultList(
        uiData: List<Field>, ocrResult: OCRResult,
        result: PluginResult?,
        requireReview: Boolean, modifier: Modifier = Modifier
    ) {
        val context = LocalContext.current
        val sortedFields = uiData
            .filter { it.hidden == false }
            .sortedWith(FieldOrderComparator())
        val pluginFields = result?.mapResult?.map { (key, value) ->
            Field(name = key, value = value)
        } ?: emptyList()
        val windowSizeClass = calculateWindowSizeClass(this)
        val focusManager = LocalFocusManager.current
        // Compact width gives one column, where plugin entries replace the OCR fields whenever
        // there are any. Medium and expanded widths give a two-column grid that shows the OCR
        // fields and ignores plugin entries. Any other width class renders no list.
        when (windowSizeClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> {
                LazyColumn(
                    modifier = modifier,
                    contentPadding = PaddingValues(bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Plugin results take the place of the OCR fields when present
                    val shownFields = pluginFields.ifEmpty { sortedFields }
                    // A new adapter is built for each item, bound to the whole shownFields list
                    // and reading the field at its index.
                    items(shownFields.size) { index ->
                        with(OCRResultListItem(shownFields, this@OCRResultComposeActivity, ocrResult, context, requireReview, focusManager)) {
                            listItem(index)
                        }
                    }
                }
            }

            WindowWidthSizeClass.Medium,
            WindowWidthSizeClass.Expanded -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = modifier,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(sortedFields.size) { index ->
                        with(OCRResultGridItem(sortedFields, this@OCRResultComposeActivity, ocrResult, context, requireReview, focusManager)) {
                            gridItem(index)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Looks the key up in the scan type's label map and resolves the string resource it holds. An
     * unknown key, or a type without a map, gives an empty label rather than the raw key.
     */
    internal fun getFieldLabel(context: Context, scanType: ScanType, key: String): String {
        val mapLabels = when (scanType) {
            ScanType.TWN_IDCard -> twIdLabels
            ScanType.TWN_DriverLicense -> twDriverLicenseLabels
            ScanType.TWN_HealthCard -> twHealthLabels
            ScanType.Passport -> passportLabels
            ScanType.TWN_ResidentCard -> residentCardLabels
            ScanType.JPN_ResidentCard -> jpResidentCardLabels
            ScanType.JPN_DriverLicense -> jpDriverLicenseLabels
            ScanType.JPN_IDCard -> jpMyNumberCardLabels
            else -> emptyMap()
        }
        return mapLabels[key]?.let { context.getString(it) }.orEmpty()
    }

    /**
     * Renders one field as a labelled text box, or as a tap-to-choose box when isSelection is set.
     * It keeps three pieces of state: whether it was ever focused, whether the last checked date
     * was valid, and the unfocused border colour. Edits flow out through onValueChange and also
     * into field.value. Validity reaches the view model through validateField, either directly or
     * through the focus-loss and date effects.
     */
    @Composable
    fun OCRResultItem(
        label: String,
        allowEdit: Boolean = true,
        isSelection: Boolean = false,
        field: Field,
        editedValue: String,
        onValueChange: (String) -> Unit,
        focusManager: FocusManager,
        validateOnFocusLost: (Field, String) -> Unit
    ) {
        // A colour string that parseColor rejects falls back to a fixed colour instead of failing.
        val focusedBorderColor = try {
            Color(android.graphics.Color.parseColor(AuthMe.uiOption.uploadCompleteView.backgroundColor))
        } catch (e: Exception) {
            Color(0xFF00C1B6)
        }
        val fieldConfig = viewModel.fieldConfig
        val isDateField = fieldConfig.isDateField(field)
        val nameKeys = setOf(
            "name", "fullname", "surname", "firstname", "lastname", "chinesename", "englishname"
        )
        // Compared after lowercasing, so FullName matches but full_name or a null name does not.
        // Name fields are trimmed and regex-checked on Done, and their error state comes from the
        // view model's stored result.
        val isNameField = field.name?.lowercase() in nameKeys
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()
        // hasFocused records whether the box was ever focused; isDateValid starts true so an
        // untouched date shows no error.
        val hasFocused = remember { mutableStateOf(false) }
        val isDateValid = remember { mutableStateOf(true) }

        val digits = editedValue.filter { it.isDigit() }
        // Flags a date that has some digits but fewer than the validator's maximum. With a maximum
        // of 8, 2024/01 gives the six digits 202401 and is incomplete, while an empty value is
        // not.
        val isIncompleteDate = isDateField && digits.isNotEmpty() && digits.length < fieldConfig.getMaxLength()
        val isRequired = field.required == true
        val isBlank = editedValue.trim().isEmpty()
        // Whitespace-only counts as blank, so a required field holding only spaces shows the
        // error.
        val showRequiredError = isRequired && isBlank
        if (!isBlank) {
            val optionNames = field.selections?.map { it.name } ?: emptyList()
            val optionValues = field.selections?.map { it.value } ?: emptyList()
            val isOption = optionNames.contains(editedValue) || optionValues.contains(editedValue)
        }

        val isSubmitting = viewModel.isSubmitting.collectAsState()
        // Runs on each focus change and once on first composition, where isFocused is false, so
        // FieldValidationEffect also runs as each row first appears. Gaining focus only marks
        // hasFocused. Losing it, including through the clearFocus at the end of Done, hands the
        // current value to FieldValidationEffect.
        LaunchedEffect(isFocused) {
            if (isFocused) {
                hasFocused.value = true
            } else {
                FieldValidationEffect(
                    validateOnFocusLost, field, editedValue, isDateField, fieldConfig, onValueChange,
                    this@OCRResultComposeActivity, isRequired, isNameField, isSubmitting, hasFocused, isDateValid
                )()
            }
        }
        // Re-runs on every value change. After DateFieldEffect, a date whose digits reach the
        // maximum length is re-checked with validateDate; shorter input leaves isDateValid as it
        // was.
        LaunchedEffect(editedValue) {
            DateFieldEffect(isDateField, editedValue, fieldConfig, onValueChange, field, this@OCRResultComposeActivity, isDateValid)()
            if (isDateField) {
                val numericValue = editedValue.filter { it.isDigit() }
                if (numericValue.length == fieldConfig.getMaxLength()) {
                    isDateValid.value = fieldConfig.validateDate(numericValue, field.name ?: "")
                }
            }
        }

        val showSelectionDialog = remember { mutableStateOf(false) }
        val borderColor = remember { mutableStateOf(Color(0xFFBDBDBD)) }
        // A selection field shows the name of the option whose value equals the stored value, and
        // anything else shows the stored text unchanged: an option named N with value V displays N
        // when the value is V.
        val displayValue = field.selections
            ?.takeIf { it.isNotEmpty() }
            ?.firstOrNull { it.value == editedValue }
            ?.name ?: editedValue
        val optionNames = field.selections?.map { it.name } ?: emptyList()
        val regex = field.regex ?: ""
        // The regex is tested against the trimmed display value. Date fields skip it and use
        // validateDate instead.
        val matches = if (!isDateField && regex.isNotEmpty()) {
            Regex(regex).matches(displayValue.trim())
        } else {
            true
        }

        // Shown only for fields with options. A chosen name is mapped back to its option value,
        // falling back to the name itself. The value is stored through onValueChange and
        // field.value, then revalidated with a null validity so the view model applies its own
        // rules. A field without an order is validated under key 0.
        if (showSelectionDialog.value && optionNames.isNotEmpty()) {
            SelectionDialog(
                list = optionNames,
                onDismiss = { showSelectionDialog.value = false },
                onSelect = { selection ->
                    val selectedValue = field.selections?.firstOrNull { it.name == selection }?.value ?: selection
                    onValueChange(selectedValue)
                    showSelectionDialog.value = false
                    field.value = selectedValue
                    viewModel.validateField(field.order ?: 0, field, selectedValue, null)
                }
            )
        }

        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)) {
            Text(
                text = label,
                color = Color(0xFF262626),
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                modifier = Modifier.padding(bottom = 4.dp),
                style = MaterialTheme.typography.headlineMedium
            )
            // Selection boxes turn red only for a required field left blank; their regex is not
            // checked here.
            if (isSelection) {
                val arrowBorder = if (showRequiredError) Color(0xFFF7453F) else Color(0xFFBDBDBD)
                ArrowItem(
                    info = displayValue,
                    border = arrowBorder,
                    onClick = { showSelectionDialog.value = true }
                )
                if (showRequiredError) {
                    Text(
                        text = label + "格式不符",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFF7453F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            } else {
                // The box shows displayValue, so after a date edit it holds bare digits until Done
                // formats them.
                OutlinedTextField(
                    value = displayValue,
                    onValueChange = { newValue ->
                        if (isDateField) {
                            // Date input keeps digits only and drops any edit that would exceed
                            // the maximum: with a maximum of 8, a ninth digit is ignored and the
                            // old value stays. A full-length value is checked with validateDate. A
                            // shorter one counts as valid only when empty, so partial dates are
                            // reported invalid right away.
                            val numericValue = newValue.filter { it.isDigit() }
                            if (numericValue.length <= fieldConfig.getMaxLength()) {
                                onValueChange(numericValue)
                                field.value = numericValue
                                isDateValid.value = if (numericValue.length == fieldConfig.getMaxLength()) {
                                    fieldConfig.validateDate(numericValue, field.name ?: "")
                                } else {
                                    numericValue.isEmpty()
                                }
                                viewModel.validateField(field.order ?: 0, field, numericValue, isDateValid.value)
                            }
                        } else {
                            // Other fields are stored without validation here; they are checked on
                            // focus loss, which Done also triggers.
                            onValueChange(newValue)
                            field.value = newValue  // ★ 也同步更新 Field.value
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                    readOnly = !allowEdit,
                    textStyle = TextStyle(color = Color(0xFF404040), fontSize = 16.sp),
                    placeholder = {
                        ItemTextContent(allowEdit && isDateField, displayValue, fieldConfig, label).render()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isDateField) KeyboardType.Number else KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (isDateField) {
                            // Done reads editedValue from this composition. A complete, valid date
                            // is replaced by formatDate's output, while a complete but invalid
                            // date only updates isDateValid. A partial date is reported invalid,
                            // and an empty one is reported invalid only when required.
                            val numericValue = editedValue.filter { it.isDigit() }
                            if (numericValue.length == fieldConfig.getMaxLength()) {
                                isDateValid.value = fieldConfig.validateDate(numericValue, field.name ?: "")
                                if (isDateValid.value) {
                                    val formatted = fieldConfig.formatDate(numericValue)
                                    onValueChange(formatted)
                                    field.value = formatted
                                    viewModel.validateField(field.order ?: 0, field, formatted, isDateValid.value)
                                }
                            } else if (numericValue.isNotEmpty()) {
                                viewModel.validateField(field.order ?: 0, field, numericValue, false)
                            } else if (isRequired) {
                                viewModel.validateField(field.order ?: 0, field, "", false)
                            }
                        } else if (isNameField) {
                            // Name fields are trimmed on Done and stored again only if trimming
                            // changed them. An empty name is valid unless required. Otherwise a
                            // regex, when present, must match the trimmed text: ' Ann ' is stored
                            // and checked as 'Ann'.
                            val trimmed = editedValue.trim()
                            if (trimmed != editedValue) {
                                onValueChange(trimmed)
                                field.value = trimmed
                            }
                            val isValid = if (trimmed.isEmpty()) {
                                !isRequired
                            } else if (!field.regex.isNullOrEmpty()) {
                                Regex(field.regex!!).matches(trimmed)
                            } else {
                                true
                            }
                            viewModel.validateField(field.order ?: 0, field, trimmed, isValid)
                        }
                        focusManager.clearFocus()
                    }),
                    interactionSource = interactionSource,
                    shape = RoundedCornerShape(12.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = borderColor.value,
                        focusedIndicatorColor = focusedBorderColor,
                        unfocusedIndicatorColor = borderColor.value,
                        disabledIndicatorColor = borderColor.value
                    )
                )
                // Picks the unfocused border and error line in priority order, starting with a
                // blank required field. Then, for fields with a regex and for date fields, three
                // checks apply. Name fields follow the view model's stored validation and show it
                // only while unfocused. Date fields flag invalid or incomplete input that has
                // digits. Other fields flag a non-empty value that fails the regex. Fields with
                // neither a regex nor a date rule stay grey unless they are required and blank.
                val newBorderColor: Color
                if (showRequiredError) {
                    Text(
                        text = label + "格式不符",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFF7453F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                    newBorderColor = Color(0xFFF7453F)
                } else if (!field.regex.isNullOrEmpty() || isDateField) {
                    if (isNameField) {
                        val validation = viewModel.validationResults[field.order ?: 0]
                        if (validation != null && !validation.isValid && !isFocused) {
                            Text(
                                text = label + "格式不符",
                                modifier = Modifier.padding(top = 4.dp),
                                color = Color(0xFFF7453F),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            )
                            newBorderColor = Color(0xFFF7453F)
                        } else {
                            newBorderColor = Color(0xFFBDBDBD)
                        }
                    } else if (isDateField && (!isDateValid.value || isIncompleteDate) && digits.isNotEmpty()) {
                        Text(
                            text = label + "格式不符",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFFF7453F),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal
                        )
                        newBorderColor = Color(0xFFF7453F)
                    } else if (!field.regex.isNullOrEmpty() && displayValue.isNotEmpty() && !matches) {
                        Text(
                            text = label + "格式不符",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFFF7453F),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal
                        )
                        newBorderColor = Color(0xFFF7453F)
                    } else {
                        newBorderColor = Color(0xFFBDBDBD)
                    }
                } else {
                    newBorderColor = Color(0xFFBDBDBD)
                }
                // borderColor was already read for the text field colours above, so a changed
                // colour shows on the recomposition that this write triggers.
                borderColor.value = newBorderColor
            }
        }
    }

    /**
     * Draws a selection as a bordered, disabled text field with a down arrow. Being disabled, the
     * text field takes no focus or keyboard, and taps on the box or row call onClick. Empty info
     * shows the 請選擇 placeholder.
     */
    @Composable
    fun ArrowItem(
        info: String,
        modifier: Modifier = Modifier,
        textColor: Color = Color(0xFF404040),
        fontSize: TextUnit = 16.sp,
        iconTint: Color = Color(0xFF404040),
        border: Color = Color(0xFFBDBDBD),
        onClick: () -> Unit
    ) {
        var value by remember { mutableStateOf("") }
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .border(1.dp, border, RoundedCornerShape(12.dp))
        ) {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(end = 16.dp)
                    .clickable { onClick() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextField(
                    value = info,
                    onValueChange = { value = it },
                    modifier = Modifier.weight(1f),
                    enabled = false,
                    textStyle = TextStyle(
                        color = if (info.isEmpty()) Color(0xFFBDBDBD) else Color(0xFF000000),
                        fontSize = 16.sp
                    ),
                    placeholder = {
                        Text(text = "請選擇")
                    },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    )
                )
                Icon(
                    painter = painterResource(com.solsato.lib.ocr.ui.R.drawable.ic_arrow_down),
                    contentDescription = "Dropdown Arrow",
                    modifier = Modifier.size(24.dp),
                    tint = iconTint
                )
            }
        }
    }

    /**
     * Cancels the countdown, marks the state as submitting and runs maskDateFields before reading
     * the view model's result. When allowSubmit is false, or the view model holds no result,
     * nothing is confirmed. onResult still receives the result, falling back to the one passed in.
     */
    suspend fun confirmAndReturn(
        viewModel: ResultViewModel,
        allowSubmit: Boolean,
        onResult: (OCRResult) -> Unit,
        result: OCRResult
    ) {
        viewModel.timerJob?.cancel()
        // Clearing countDown stops the UI from showing a countdown that no longer runs, and
        // isSubmitting keeps OK disabled while the result is confirmed.
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(countDown = "", isSubmitting = true)
        viewModel.maskDateFields()
        val latest = viewModel.ocrResult
        ocrResult = latest
        // The result is confirmed only when submitting is allowed and the view model holds a
        // result; a confirmation that fails finishes with OCRFailed.
        if (allowSubmit && latest != null) {
            // confirm() sends what set() wrote, so values edited or masked in data go through it.
            latest.data.filter { (key, value) -> latest.confirmMap[key] != value }.forEach { (key, value) -> latest.set(key, value) }
            // Any exception from confirm ends the activity with OCRFailed and skips onResult.
            if (runCatching { latest.confirm() }.isFailure) return finishWithFailure(AuthMeResult.OCRFailed)
        }
        onResult(ocrResult ?: result)
    }

    /**
     * Ends the activity as cancelled with the given failure, echoing request_code from the
     * launching intent, or 0 if it had none. The timeout dialog and a failed confirmation both end
     * here.
     */
    fun finishWithFailure(failed: AuthMeResult.Failed) {
        val intent = Intent().apply {
            putExtra("VALUE_RESULT_DATA", failed)
            putExtra("request_code", getIntent().getIntExtra("request_code", 0))
        }
        setResult(RESULT_CANCELED, intent)
        finish()
    }
}

/**
 * Placeholder text: an editable, empty date field shows the validator's date pattern, and every
 * other case shows 請輸入 followed by the label, in half-transparent grey.
 */
private class ItemTextContent(
    private val isEditable: Boolean,
    private val displayValue: String,
    private val fieldConfig: FieldValidator,
    private val title: String
) {
    @Composable
    fun render() {
        Text(
            text = if (isEditable && displayValue.isEmpty()) fieldConfig.getDatePattern()
                   else "請輸入$title",
            color = Color.Gray.copy(alpha = 0.5f))
    }
}

/**
 * Takes a fixed fraction of the dialog window width, which TimeoutDialog allows by turning off the
 * platform width. The body and its close action are delegated to TimeoutCardContent.
 */
private class TimeoutDialogContent(
    private val onClose: () -> Unit
) {
    @Composable
    fun Content() {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            with(TimeoutCardContent(onClose)) { Content() }
        }
    }
}

/**
 * Adapts a field list to OCRResultItem rows in a LazyColumn. It resolves the label and uses the
 * selection style when the field has options. Edits are routed to saveValue and focus-loss checks
 * to applyDigitInput. The value shown is the view model's pending input for the field's order,
 * then the field's own value, then empty.
 */
private class OCRResultListItem(
    private val fields: List<Field>,
    private val activity: OCRResultComposeActivity,
    private val result: OCRResult,
    private val context: Context,
    private val isEditable: Boolean,
    private val focusManager: FocusManager
) {
    /**
     * Read through the activity on each access rather than stored.
     */
    private val viewModel: ResultViewModel
        get() = activity.viewModel

    private fun saveValue(field: Field, newValue: String) {
        // Inputs are keyed by order; a field without one is stored under key 0.
        viewModel.fieldInputs[field.order ?: 0] = newValue
        // The result data is updated only when the field has a name and a result exists. Otherwise
        // only fieldInputs changes.
        field.name?.let { viewModel.ocrResult?.data?.put(it, newValue) }
    }

    // Date fields: the digits must fill the expected length and form a valid date. Other fields
    // go through the view model's own rules (required, regex).
    private fun applyDigitInput(field: Field, value: String) {
        val config = viewModel.fieldConfig
        if (config.isDateField(field)) {
            val cleanText = value.filter { it.isDigit() }
            // A date with no digits skips validation here.
            if (cleanText.isNotEmpty()) {
                // Valid only at full length and when validateDate accepts it, while the raw value,
                // slashes included, is what gets passed on. With a maximum of 8, 2024/01/05
                // reduces to 20240105 and is checked, and 2024/01 is reported invalid.
                val isValid = (cleanText.length == config.getMaxLength() && config.validateDate(cleanText, field.name?:""))
                viewModel.validateField(field.order ?: 0, field, value, isValid)
            }
        } else {
            viewModel.validateField(field.order ?: 0, field, value, null)
        }
    }

    @Composable
    fun LazyItemScope.listItem(index: Int) {
        val field = fields[index]
        with(field) {
            // Labels use the type stored on the OCR result, not the scanType extra read in
            // onCreate.
            activity.OCRResultItem(
                label = activity.getFieldLabel(context, result.type, name.orEmpty()),
                allowEdit = isEditable,
                isSelection = !selections.isNullOrEmpty(),
                field = this,
                editedValue = viewModel.fieldInputs[this.order] ?: this.value ?: "",
                onValueChange = { newValue ->
                    saveValue(field, newValue)
                },
                focusManager = focusManager,
                validateOnFocusLost = { self, text ->
                    applyDigitInput(self, text)
                })
        }
    }
}

/**
 * Binds fields to OCRResultItem cells in the two-column grid with the same saving and validation
 * as OCRResultListItem, so a rule changed in one adapter needs the same change in the other.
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
        // Same keying as the list adapter: a field without an order is stored under key 0, and
        // data changes only for named fields when the view model holds a result.
        viewModel.fieldInputs[field.order ?: 0] = newValue
        field.name?.let { viewModel.ocrResult?.data?.put(it, newValue) }
    }

    // Date fields: the digits must fill the expected length and form a valid date. Other fields
    // go through the view model's own rules (required, regex).
    private fun applyDigitInput(field: Field, value: String) {
        val config = viewModel.fieldConfig
        if (config.isDateField(field)) {
            val cleanText = value.filter { it.isDigit() }
            if (cleanText.isNotEmpty()) {
                // A full-length date accepted by validateDate is valid; with a maximum of 8, a
                // value with six digits is reported invalid.
                val isValid = (cleanText.length == config.getMaxLength() && config.validateDate(cleanText, field.name?:""))
                viewModel.validateField(field.order ?: 0, field, value, isValid)
            }
        } else {
            viewModel.validateField(field.order ?: 0, field, value, null)
        }
    }

    @Composable
    fun LazyGridItemScope.gridItem(index: Int) {
        val field = fields[index]
        with(field) {
            activity.OCRResultItem(
                label = activity.getFieldLabel(context, result.type, name.orEmpty()),
                allowEdit = isEditable,
                isSelection = !selections.isNullOrEmpty(),
                field = this,
                editedValue = viewModel.fieldInputs[this.order] ?: this.value ?: "",
                onValueChange = { newValue ->
                    saveValue(field, newValue)
                },
                focusManager = focusManager,
                validateOnFocusLost = { self, text ->
                    applyDigitInput(self, text)
                })
        }
    }
}
