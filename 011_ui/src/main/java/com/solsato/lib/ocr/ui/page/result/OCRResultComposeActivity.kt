/*
 * Shows the fields read by OCR from a card or passport so the user can review and edit them, then
 * returns the result to the caller through setResult. onCreate reads the extras, rewrites date and
 * gender values, removes duplicate field names, fills the view model's per-field validity maps
 * keyed by field order and starts the countdown, all before composing the screen. The screen
 * stacks a header, a list or two-column grid of editable items, and a bottom bar whose confirm
 * button follows the view model's isAllValid flow. Edits are written into the Field objects
 * themselves, and each item reports its validity back through validateField.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.extension.StringKeyMapID
import com.solsato.lib.ui.R
import com.solsato.lib.utils.formatROCDateWithSlash
import com.solsato.lib.utils.validateROCDate
import kotlinx.coroutines.launch

/**
 * The opt-in covers calculateWindowSizeClass, which the list and the bottom bar call with this
 * activity to choose between the compact layout and the wider ones.
 */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
class OCRResultComposeActivity : ComponentActivity() {

    /**
     * Every composable below shares this view model. OCRResultList and OCRResultItem read this
     * field directly instead of receiving it as a parameter.
     */
    private val viewModel: OcrResultViewModel by viewModels()
    lateinit var ocrResult: OCRResult

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge lets content draw under the system bars. That is why the header adds
        // status-bar padding and the bottom bar adds navigation-bar padding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Missing extras fall back to defaults: the countdown starts from the current time, the
        // scan type becomes TWN_IDCard (also used when the extra is not a ScanType), and both
        // flags become true.
        val sessionStartTime = intent.getLongExtra("R_T", System.currentTimeMillis())
        val scanType = intent.getSerializableExtra("R_V_S_T") as? ScanType
            ?: ScanType.TWN_IDCard
        val ocrResultIsNewCard = intent.getBooleanExtra("R_N_C", true)
        val ocrResultIsRecordEnabled = intent.getBooleanExtra("R_R_E", true)

        // Without DATA_RESULT there is nothing to show. The caller gets RESULT_CANCELED with
        // OCRFailed and the echoed request_code (0 if absent), and onCreate returns before the
        // view model or the UI is touched.
        val data = intent.getParcelableExtra<OCRResult>("DATA_RESULT") ?: run {
            val result = Intent()
            result.putExtra("VALUE_RESULT_DATA", AuthMeResult.OCRFailed)
            result.putExtra("request_code", intent.getIntExtra("request_code", 0))
            setResult(RESULT_CANCELED, result)
            finish()
            return
        }
        // May be null. When it carries a non-empty mapResult, the compact layout lists those
        // entries instead of the OCR fields.
        val pluginResult = intent.getParcelableExtra<PluginResult>("R_P_R")

        // 日期欄位改以斜線分隔，性別欄位轉成顯示文字
        val convertedFields = data.uiResultData?.map { field ->
            if (field.name?.contains("date") == true) {
                // The name check is case-sensitive, and the Field is changed in place. The objects
                // inside data therefore carry the converted value as well; for example, 112-01-05
                // becomes 112/01/05.
                field.value = field.value?.replace("-", "/")
            }
            if (field.name?.contains("gender") == true) {
                // Only the exact values male and female map to display text. Null and every other
                // value become the prompt string, which is also the placeholder used by selection
                // rows.
                field.value = when (field.value) {
                    null -> "請選擇"
                    "male" -> "男"
                    "female" -> "女"
                    else -> "請選擇"
                }
            }
            // Returns the same object, so convertedFields holds references to the Fields inside
            // data, not copies.
            field
        }

        // The list is sorted ascending, reversed, and then only the first field of each name is
        // kept. For every duplicated name, the field with the highest order survives, and the list
        // ends up in descending order. Example: A(1), B(2), A(3) becomes [A(3), B(2)]. Null orders
        // sort first, so after reversing they come last and lose to any ordered duplicate. Null
        // names count as one shared key. A null uiResultData gives an empty list.
        val fieldsResult = convertedFields
            ?.sortedBy { it.order }
            ?.asReversed()
            ?.distinctBy { it.name }
            ?: emptyList()

        // Runs before the UI is set. It uses the start time supplied by the caller, not the moment
        // this screen opened.
        viewModel.startCountDown(sessionStartTime)

        // Fields without an order are skipped, because order is the key of both view-model maps.
        fieldsResult.forEach { f ->
            f.order?.let { key ->
                val value = f.value ?: ""
                // Optional fields are always valid. A required field is invalid when it is blank
                // after trimming. Otherwise it must fully match its regex when one is given, and
                // the regex is tested on the untrimmed value. Example: required with regex [0-9]+,
                // the value 12 is valid but " 12" is not.
                val isValid = if (f.required == true) {
                    if (value.trim().isEmpty()) {
                        false
                    } else {
                        f.regex?.takeIf { it.isNotEmpty() }
                            ?.let { Regex(it).matches(value) } ?: true
                    }
                } else true
                // Two fields that share an order overwrite each other's entries here.
                viewModel.fieldValidity[key] = isValid
                viewModel.fieldValidations[key] = OcrResultViewModel.FieldValidation(value, isValid)
            }
        }
        // Called once, after every entry has been written, so it sees the complete set of seeded
        // values.
        viewModel.validateAll()

        // Gives the view model the same OCRResult object that the confirm callback later returns
        // to the caller.
        viewModel.setResult(data)

        // The callbacks map each way out to an activity result. Confirm returns RESULT_OK with the
        // OCR data and Successful. Close returns RESULT_CANCELED with Failed.Dropout. onExit only
        // finishes, which leaves whatever result was set before it.
        setContent {
            MaterialTheme {
                OCRResultScreen(
                    viewModel = viewModel,
                    ocrResult = data,
                    isNewCard = ocrResultIsNewCard,
                    isRecordEnabled = ocrResultIsRecordEnabled,
                    result = pluginResult,
                    scanType = scanType,
                    onDone = { dataResult ->
                        val result = Intent()
                        result.putExtra("DATA_RESULT", dataResult)
                        result.putExtra("VALUE_RESULT_DATA", AuthMeResult.Successful)
                        result.putExtra("request_code", intent.getIntExtra("request_code", 0))
                        setResult(RESULT_OK, result)
                        finish()
                    },
                    onExit = {
                        finish()
                    },
                    onCancel = {
                        val result = Intent()
                        result.putExtra("VALUE_RESULT_DATA", AuthMeResult.Failed.Dropout)
                        result.putExtra("request_code", intent.getIntExtra("request_code", 0))
                        setResult(RESULT_CANCELED, result)
                        finish()
                    },
                    fields = fieldsResult,
                )
            }
        }
    }

    /**
     * Lays out an upper column with the header and the field list, above a bottom bar that stays
     * at the foot of the screen. The upper column and the list each take weight 1, so the list
     * scrolls inside the space left over by the header and the bar. isNewCard becomes the list's
     * isEnabled flag, which decides whether items are editable or read-only.
     */
    @Composable
    fun OCRResultScreen(
        viewModel: OcrResultViewModel,
        ocrResult: OCRResult,
        isNewCard: Boolean,
        isRecordEnabled: Boolean,
        result: PluginResult?,
        scanType: ScanType,
        onDone: (OCRResult) -> Unit,
        onExit: () -> Unit,
        onCancel: () -> Unit,
        fields: List<Field> = emptyList(),
    ) {
        val coroutineScope = rememberCoroutineScope()
        // uiState supplies the countdown text and the 00:00 value that opens the timeout dialog.
        val uiState by viewModel.uiState.collectAsState()
        val isResultData = remember {
            mutableStateOf(false)
        }
        // Passed down so the bottom bar's content clears the navigation bar, since the activity
        // draws edge to edge.
        val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.White,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                ) {
                    OCRResultHeader(
                        scanType = scanType,
                        onCancel = onCancel
                    )
                    OCRResultList(
                        uiData = fields,
                        ocrResult = ocrResult,
                        result = result,
                        isEnabled = isNewCard,
                        modifier = Modifier.weight(1f)
                    )
                }

                // The bottom bar recomposes whenever the view model's isAllValid changes, and the
                // confirm button is enabled only while it is true.
                val isAllValid by viewModel.isAllValid.collectAsState()
                BottomActionsContainer(
                    uiState = uiState,
                    isConfirmEnabled = isAllValid,
                    isCountdownEnabled = AuthMe.uiOption.resultPageCountdownData.isEnabled,
                    navigationBarPadding = navigationBarPadding,
                    onConfirm = {
                        coroutineScope.launch {
                            // Returns the same OCRResult that came in. Edits reach it only through
                            // the shared Field objects that the items write into.
                            onDone(ocrResult)
                        }
                    },
                    onExit = onExit
                )
            }
        }
    }

    /**
     * Renders only while visible is true. Back presses, outside taps and onDismissRequest are all
     * ignored, so the OK button is the only way out. Turning off the platform default width lets
     * the card size itself to its content.
     */
    @Composable
    fun TimeoutDialog(
        visible: Boolean,
        onConfirm: () -> Unit,
    ) {
        if (!visible) return
        Dialog(
            onDismissRequest = { /* disabled */ },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            Card {
                TextButton(onClick = onConfirm) {
                    Text(text = "OK")
                }
            }
        }
    }

    /**
     * Owns the timeout flag. It turns the countdown reaching 00:00 into the dialog, and the
     * dialog's OK into a failed activity result.
     */
    @Composable
    fun BottomActionsContainer(
        uiState: OcrResultUiState,
        isConfirmEnabled: Boolean,
        isCountdownEnabled: Boolean,
        navigationBarPadding: PaddingValues,
        onConfirm: () -> Unit,
        onExit: () -> Unit,
    ) {
        rememberCoroutineScope()
        val windowSizeClass = calculateWindowSizeClass(this)
        val showDialog = remember {
            mutableStateOf(false)
        }

        // 倒數結束時顯示逾時對話框
        if (isCountdownEnabled && uiState.countDown == "00:00") {
            // The effect is keyed on the countdown text, so the flag is set when 00:00 appears,
            // not on every recomposition. With the countdown disabled, the dialog never opens.
            LaunchedEffect(uiState.countDown) {
                showDialog.value = true
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            // The navigation-bar inset is applied first, then 16dp on every side, so the button
            // sits above the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = navigationBarPadding.calculateBottomPadding())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (isCountdownEnabled) {
                    CountdownText(uiState = uiState)
                }
                Button(
                    onClick = onConfirm,
                    enabled = isConfirmEnabled,
                    modifier = if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier.fillMaxWidth(0.5f)
                    }
                ) {
                    Text(text = "確認")
                }
            }
        }

        // OK sets RESULT_CANCELED with OCRTimeout through finishWithFailure, which also finishes.
        // onExit then calls finish again. The result is already set by then, so the caller sees
        // the timeout.
        TimeoutDialog(
            visible = showDialog.value,
            onConfirm = {
                showDialog.value = false
                finishWithFailure(AuthMeResult.OCRTimeout)
                onExit()
            }
        )
    }

    /**
     * Builds one centered line from three spans: the text before and after the countdown uses the
     * titleThree style, and the countdown uses the resultTime style. A fixed prompt string in the
     * resultBody style follows below. Colors come from parseColor on the configured strings, which
     * throws on a string it cannot parse.
     */
    @Composable
    fun CountdownText(uiState: OcrResultUiState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
        ) {
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            fontWeight = toFontWeight(AuthMe.uiOption.titleThree.textWeight),
                            color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.titleThree.textColor)),
                            fontSize = AuthMe.uiOption.titleThree.fontSize.sp,
                        )
                    ) {
                        append("請在 ")
                    }
                    withStyle(
                        SpanStyle(
                            fontWeight = toFontWeight(AuthMe.uiOption.resultTime.textWeight),
                            color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.resultTime.textColor)),
                            fontSize = AuthMe.uiOption.resultTime.fontSize.sp,
                        )
                    ) {
                        append(uiState.countDown)
                    }
                    withStyle(
                        SpanStyle(
                            fontWeight = toFontWeight(AuthMe.uiOption.titleThree.textWeight),
                            color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.titleThree.textColor)),
                            fontSize = AuthMe.uiOption.titleThree.fontSize.sp,
                        )
                    ) {
                        append(" 內完成確認")
                    }
                },
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.sdk_ocr_verify_countdown_promptText),
                modifier = Modifier.fillMaxWidth(),
                fontWeight = toFontWeight(AuthMe.uiOption.resultBody.textWeight),
                color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.resultBody.textColor)),
                fontSize = AuthMe.uiOption.resultBody.fontSize.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * Lists the given names in a scrolling column capped at 70% of the screen height, for example
     * 560dp on an 800dp-tall screen. A tap passes the name to onSelect and then calls onDismiss. A
     * null entry is shown and selected as an empty string.
     */
    @Composable
    fun SelectionDialog(
        list: List<String?> = emptyList(),
        onDismiss: () -> Unit,
        onSelect: (String) -> Unit,
    ) {
        val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.7f
        Dialog(onDismissRequest = onDismiss) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
            ) {
                LazyColumn(modifier = Modifier.heightIn(max = maxHeight)) {
                    items(list) { item ->
                        Text(
                            text = item.orEmpty(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onSelect(item.orEmpty())
                                    onDismiss()
                                }
                                .padding(16.dp)
                        )
                    }
                }
            }
        }
    }

    @Composable
    fun OCRResultHeader(
        scanType: ScanType,
        onCancel: () -> Unit,
    ) {
        // The title is a prompt followed by a card-type name from this array. Index 0 covers ID
        // cards and any other type, 1 the health card, 2 either driver license, 3 the passport and
        // 4 either resident card, so the array needs at least five entries.
        val cardTypes = stringArrayResource(id = com.solsato.lib.ocr.ui.R.array.card_type)
        val cardTypeIndex = when (scanType) {
            ScanType.TWN_DriverLicense, ScanType.JPN_DriverLicense -> 2
            ScanType.TWN_HealthCard -> 1
            ScanType.Passport -> 3
            ScanType.TWN_ResidentCard, ScanType.JPN_ResidentCard -> 4
            else -> 0
        }
        val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        Column(modifier = Modifier.fillMaxWidth()) {
            // Status-bar height, because edge-to-edge drawing would otherwise put the title under
            // the status bar.
            Spacer(Modifier.height(top))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "請確認" + cardTypes[cardTypeIndex],
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = toFontWeight(AuthMe.uiOption.resultTitle.textWeight),
                    color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.resultTitle.textColor)),
                    fontSize = AuthMe.uiOption.resultTitle.fontSize.sp,
                )
                // Closing goes through onCancel, which the activity turns into a Failed.Dropout
                // result.
                IconButton(
                    onClick = { onCancel() },
                    modifier = Modifier.size(44.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null
                    )
                }
            }
            Text(
                text = "若資料有錯誤，可點擊內容進行修改",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = toFontWeight(AuthMe.uiOption.resultBody.textWeight),
                color = Color(android.graphics.Color.parseColor(AuthMe.uiOption.resultBody.textColor)),
                fontSize = AuthMe.uiOption.resultBody.fontSize.sp,
            )
        }
    }

    /**
     * Shows a single-column list on compact widths and a two-column grid on medium and expanded
     * widths. Each row keeps its own edited-text state and reports focus-loss validation to the
     * activity's view model.
     */
    @Composable
    fun OCRResultList(
        uiData: List<Field>,
        ocrResult: OCRResult,
        result: PluginResult?,
        isEnabled: Boolean,
        modifier: Modifier = Modifier,
    ) {
        val context = LocalContext.current
        // Only fields whose hidden is exactly false are shown, so a null hidden also hides the
        // field. Sorting by order puts the descending list from onCreate back into ascending
        // order.
        val fullDataUIResult = uiData.filter { it.hidden == false }.sortedBy { it.order }

        // Each plugin map entry becomes a Field with only a name and a value, so it has no order,
        // regex, required flag or selections.
        val fullPluginUIResult =
            result?.mapResult?.map { pluginMap -> Field(name = pluginMap.key, value = pluginMap.value) }
                .orEmpty()
        val windowSizeClass = calculateWindowSizeClass(this)
        val focusManager = LocalFocusManager.current
        when (windowSizeClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> {
                LazyColumn(
                    modifier = modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 120.dp),
                ) {
                    // Plugin entries replace the OCR fields whenever any exist. Edits to those
                    // rows change these new Field objects, not the OCRResult returned on confirm.
                    val displayList = fullPluginUIResult.ifEmpty { fullDataUIResult }
                    items(displayList.size) { index ->
                        val uiResult = displayList[index]
                        // Keyed on the Field object, so the text resets only when the row starts
                        // showing a different Field. Fields without an order report to the view
                        // model under index 0.
                        var editedValue by remember(uiResult) { mutableStateOf(uiResult.value.orEmpty()) }
                        OCRResultItem(
                            label = getFieldLabel(context, ocrResult.scanType, uiResult.name.orEmpty()),
                            isEditable = isEnabled,
                            isSelection = !uiResult.selections.isNullOrEmpty(),
                            field = uiResult,
                            editedValue = editedValue,
                            onValueChange = { editedValue = it },
                            focusManager = focusManager,
                            validateOnFocusLost = { field, value ->
                                viewModel.validateField(
                                    fieldIndex = field.order ?: 0,
                                    field = field,
                                    currentValue = value
                                )
                            },
                        )
                    }
                }
            }

            WindowWidthSizeClass.Medium, WindowWidthSizeClass.Expanded -> {
                // The grid always shows the OCR fields and ignores any plugin entries.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = modifier,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(fullDataUIResult.size) { index ->
                        val uiResult = fullDataUIResult[index]
                        var editedValue by remember(uiResult) { mutableStateOf(uiResult.value.orEmpty()) }
                        OCRResultItem(
                            label = getFieldLabel(context, ocrResult.scanType, uiResult.name.orEmpty()),
                            isEditable = isEnabled,
                            isSelection = !uiResult.selections.isNullOrEmpty(),
                            field = uiResult,
                            editedValue = editedValue,
                            onValueChange = { editedValue = it },
                            focusManager = focusManager,
                            validateOnFocusLost = { field, value ->
                                viewModel.validateField(
                                    fieldIndex = field.order ?: 0,
                                    field = field,
                                    currentValue = value
                                )
                            },
                        )
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Renders one labeled field as either a selection row or an outlined text field, and keeps the
     * local edit text and the Field's value in step. Validity is reported to the view model on
     * date edits, on Done, on selection and on focus loss. The error message and the border color
     * are decided together at the end of the text-field branch.
     */
    @Composable
    fun OCRResultItem(
        label: String,
        isEditable: Boolean = true,
        isSelection: Boolean = false,
        field: Field,
        editedValue: String,
        onValueChange: (String) -> Unit,
        focusManager: FocusManager,
        validateOnFocusLost: (Field, String) -> Unit,
    ) {
        // parseColor throws on an unparseable string, so a fixed fallback color is used in that
        // case.
        val focusedBorderColor = try {
            Color(android.graphics.Color.parseColor(AuthMe.uiOption.uploadCompleteView.backgroundColor))
        } catch (e: Exception) {
            Color(0xFF00C1B6)
        }
        // A field counts as a date when its name, ignoring case, contains date anywhere.
        val dateFieldNames = setOf("birthDate", "issueDate", "dateOfBirth").map { it.lowercase() }
        val isDate = dateFieldNames.contains(field.name?.lowercase()) ||
            field.name?.lowercase()?.contains("date") == true
        val nameFieldNames = setOf(
            "name", "fullname", "surname", "firstname", "lastname",
            "chinesename", "englishname"
        )
        // Name fields need an exact match, ignoring case. Only they are trimmed on Done, and only
        // they take their error state from the view model's stored results.
        val isName = nameFieldNames.contains(field.name?.lowercase())

        val interactionSource = remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()
        // Stays false until the field gains focus once, which keeps the first unfocused run of the
        // focus effect from validating a field the user never touched.
        val hasFocused = remember { mutableStateOf(false) }
        val isDateValid = remember { mutableStateOf(true) }

        // Counts the digits whatever separators there are. For example, 11201 has five digits and
        // is incomplete, while 112/01/05 still has seven and is not.
        val digits = editedValue.filter { it.isDigit() }
        val isIncompleteDate = isDate && digits.isNotEmpty() && digits.length < 7
        val isRequired = field.required == true
        val isBlank = editedValue.trim().isEmpty()
        val showRequiredError = isRequired && isBlank
        if (!isBlank) {
            val knownNames = field.selections?.map { it.name } ?: emptyList()
            val knownValues = field.selections?.map { it.value } ?: emptyList()
            knownNames.contains(editedValue) || knownValues.contains(editedValue)
        }

        // 失去焦點時進行驗證
        LaunchedEffect(isFocused) {
            // The first focus sets hasFocused. Every later loss of focus reports the current text.
            if (isFocused) {
                hasFocused.value = true
            } else if (hasFocused.value) {
                validateOnFocusLost(field, editedValue)
            }
        }

        LaunchedEffect(editedValue) {
            if (isDate) {
                val currentDigits = editedValue.filter { it.isDigit() }
                // Recomputed on every text change. Seven digits go to validateROCDate, an empty
                // value counts as valid, and any other length is invalid. Example: 1120105 is
                // checked, 11201 is invalid, and an empty value is valid.
                isDateValid.value = if (currentDigits.length == 7) {
                    validateROCDate(currentDigits)
                } else currentDigits.isEmpty()
            }
        }

        val showSelectionDialog = remember { mutableStateOf(false) }
        // The text field colors read this value before it is reassigned at the end of this
        // function. Each composition therefore starts with the previous pass's color, and the
        // write there brings it up to date on the next composition.
        val borderColor = remember { mutableStateOf(Color(0xFFBDBDBD)) }

        // 選項欄位顯示選項名稱，否則顯示原值
        val displayValue = if (!field.selections.isNullOrEmpty()) {
            // When a selection's value equals the stored text, its name is shown. Otherwise the
            // raw text is shown, such as the prompt string set in onCreate.
            field.selections?.firstOrNull { it.value == editedValue }?.name ?: editedValue
        } else {
            editedValue
        }
        val selectionNames = field.selections?.map { it.name } ?: emptyList()
        val regex = field.regex ?: ""
        // Date fields skip the regex. Other fields test the trimmed display value, so surrounding
        // spaces never cause a mismatch here.
        val matches = if (!isDate && regex.isNotEmpty()) {
            Regex(regex).matches(displayValue.trim())
        } else true

        // Opens only when the field has selections, so a tap on a row without options does
        // nothing.
        if (showSelectionDialog.value && selectionNames.isNotEmpty()) {
            // The chosen name is mapped back to its value, falling back to the name itself when no
            // selection carries it. The value is then written to the edit state and the Field
            // before validating.
            SelectionDialog(
                list = selectionNames,
                onDismiss = { showSelectionDialog.value = false },
                onSelect = { selection ->
                    val actual = field.selections?.find { it.name == selection }?.value ?: selection
                    onValueChange(actual)
                    showSelectionDialog.value = false
                    field.value = actual
                    viewModel.validateField(
                        fieldIndex = field.order ?: 0,
                        field = field,
                        currentValue = actual
                    )
                },
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(bottom = 4.dp),
                color = Color(0xFF262626),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )

            if (isSelection) {
                // Selection rows show an error only when they are required and blank. They have no
                // regex or date check.
                val arrowBorderColor = if (showRequiredError) Color(0xFFF7453F) else Color(0xFFBDBDBD)
                ArrowItem(
                    info = displayValue,
                    borderColor = arrowBorderColor,
                    onClick = { showSelectionDialog.value = true },
                )
                if (showRequiredError) {
                    Text(
                        text = label + "格式不符",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFF7453F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                    )
                }
            } else {
                val textStyle = TextStyle(color = Color(0xFF404040), fontSize = 16.sp)
                val shape = RoundedCornerShape(12.dp)
                // The focused indicator uses the configured color. The unfocused and disabled
                // indicators and the cursor follow borderColor.
                val colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    cursorColor = borderColor.value,
                    focusedIndicatorColor = focusedBorderColor,
                    unfocusedIndicatorColor = borderColor.value,
                    disabledIndicatorColor = borderColor.value,
                )
                // enabled stays true, so a non-editable field can still be focused and shows its
                // value normally. readOnly only blocks typing.
                OutlinedTextField(
                    value = displayValue,
                    onValueChange = { newValue ->
                        if (isDate) {
                            // 日期欄位：僅保留數字，最多 7 碼，滿 7 碼時驗證民國日期
                            val digitsOnly = newValue.filter { it.isDigit() }
                            // A change that would go past seven digits is dropped entirely, and
                            // the field keeps its previous text. Pasting 112-01-05 gives 1120105
                            // and is accepted, but typing an eighth digit is ignored.
                            if (digitsOnly.length <= 7) {
                                onValueChange(digitsOnly)
                                field.value = digitsOnly
                                // Uses the same rule as the editedValue effect, but computes it
                                // right away so that validateField receives the fresh result with
                                // this edit.
                                isDateValid.value = if (digitsOnly.length == 7) {
                                    validateROCDate(digitsOnly)
                                } else digitsOnly.isEmpty()
                                viewModel.validateField(
                                    fieldIndex = field.order ?: 0,
                                    field = field,
                                    currentValue = digitsOnly,
                                    isValid = isDateValid.value
                                )
                            }
                        } else {
                            // Non-date edits are written through without validation. Their check
                            // happens on Done or on focus loss.
                            onValueChange(newValue)
                            field.value = newValue
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                    readOnly = !isEditable,
                    textStyle = textStyle,
                    placeholder = {
                        if (displayValue.isEmpty()) {
                            // Dates show the seven-digit pattern as a hint. Other fields repeat
                            // their label.
                            Text(text = if (isDate) "YYYMMDD" else label)
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isDate) KeyboardType.Number else KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (isDate) {
                                // A 7-digit date is shown with slashes only after it passes
                                // validateROCDate. An invalid 7-digit value was already reported
                                // as invalid while it was typed, so only the local flag changes
                                // here. The clearFocus call after these branches also triggers the
                                // focus-loss validation.
                                val dateDigits = editedValue.filter { it.isDigit() }
                                if (dateDigits.length == 7) {
                                    isDateValid.value = validateROCDate(dateDigits)
                                    if (isDateValid.value) {
                                        val formatted = formatROCDateWithSlash(dateDigits)
                                        onValueChange(formatted)
                                        field.value = formatted
                                        viewModel.validateField(
                                            fieldIndex = field.order ?: 0,
                                            field = field,
                                            currentValue = formatted,
                                            isValid = isDateValid.value
                                        )
                                    }
                                } else if (dateDigits.isNotEmpty()) {
                                    // 長度不為 7 碼 → 視為錯誤
                                    viewModel.validateField(
                                        fieldIndex = field.order ?: 0,
                                        field = field,
                                        currentValue = dateDigits,
                                        isValid = false
                                    )
                                } else if (isRequired) {
                                    // A blank required date is reported as invalid. A blank
                                    // optional date reports nothing here.
                                    viewModel.validateField(
                                        fieldIndex = field.order ?: 0,
                                        field = field,
                                        currentValue = "",
                                        isValid = false
                                    )
                                }
                            } else if (isName) {
                                // Surrounding spaces are removed before validating; for example, "
                                // abc " becomes abc. A blank name is valid only when it is
                                // optional, and a non-blank one must fully match its regex if it
                                // has one.
                                val trimmed = editedValue.trim()
                                if (trimmed != editedValue) {
                                    onValueChange(trimmed)
                                    field.value = trimmed
                                }
                                val valid = if (trimmed.isEmpty()) {
                                    !isRequired
                                } else if (!field.regex.isNullOrEmpty()) {
                                    Regex(field.regex!!).matches(trimmed)
                                } else true
                                viewModel.validateField(
                                    fieldIndex = field.order ?: 0,
                                    field = field,
                                    currentValue = trimmed,
                                    isValid = valid
                                )
                            }
                            focusManager.clearFocus()
                        }
                    ),
                    interactionSource = interactionSource,
                    shape = shape,
                    colors = colors,
                )

                // The message Text is emitted while the color is chosen, so each branch that
                // yields the error color also draws the message below the field. A required blank
                // field takes priority over every format check.
                val newBorderColor = if (showRequiredError) {
                    Text(
                        text = label + "格式不符",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFF7453F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    Color(0xFFF7453F)
                } else if (!field.regex.isNullOrEmpty() || isDate) {
                    if (isName) {
                        // Name fields show the view model's stored result, and only while
                        // unfocused, so the error appears after Done or after focus leaves.
                        val validation = viewModel.validationResults[field.order ?: 0]
                        if (validation != null && !validation.isValid && !isFocused) {
                            Text(
                                text = label + "格式不符",
                                modifier = Modifier.padding(top = 4.dp),
                                color = Color(0xFFF7453F),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            )
                            Color(0xFFF7453F)
                        } else {
                            Color(0xFFBDBDBD)
                        }
                    } else if (isDate && (!isDateValid.value || isIncompleteDate) && digits.isNotEmpty()) {
                        // A date error needs at least one digit, so an empty optional date never
                        // shows one.
                        Text(
                            text = label + "格式不符",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFFF7453F),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                        )
                        Color(0xFFF7453F)
                    } else if (!field.regex.isNullOrEmpty() && displayValue.isNotEmpty() && !matches) {
                        // A regex mismatch counts only for a non-empty display value, so an empty
                        // optional field stays neutral.
                        Text(
                            text = label + "格式不符",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFFF7453F),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                        )
                        Color(0xFFF7453F)
                    } else {
                        Color(0xFFBDBDBD)
                    }
                } else {
                    Color(0xFFBDBDBD)
                }
                borderColor.value = newBorderColor
            }
        }
    }

    /**
     * A read-only selection row. The inner TextField is disabled, so it takes no input, and taps
     * reach the clickable Box and Row, which call onClick. The border color is the row's only
     * error signal, and the prompt placeholder appears when info is empty.
     */
    @Composable
    fun ArrowItem(
        info: String,
        modifier: Modifier = Modifier,
        textColor: Color = Color(0xFF404040),
        fontSize: TextUnit = 16.sp,
        iconColor: Color = Color(0xFF404040),
        borderColor: Color = Color(0xFFBDBDBD),
        onClick: () -> Unit,
    ) {
        var text by remember { mutableStateOf("") }
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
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
                    onValueChange = { text = it },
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
                        disabledIndicatorColor = Color.Transparent,
                    ),
                )
                // Only a visual hint. The click handling sits on the Box and the Row around it.
                Icon(
                    painter = painterResource(id = com.solsato.lib.ocr.ui.R.drawable.ic_arrow_down),
                    contentDescription = "Dropdown Arrow",
                    modifier = Modifier.size(24.dp),
                    tint = iconColor,
                )
            }
        }
    }

    /**
     * Sets RESULT_CANCELED with the given failure and the echoed request_code (0 if absent), then
     * finishes. The timeout dialog is the caller shown here.
     */
    fun finishWithFailure(failed: AuthMeResult.Failed) {
        val result = Intent()
        result.putExtra("VALUE_RESULT_DATA", failed)
        result.putExtra("request_code", intent.getIntExtra("request_code", 0))
        setResult(RESULT_CANCELED, result)
        finish()
    }

    // 依證件類型取得欄位名稱的字串資源
    fun getFieldLabel(context: Context, scanType: ScanType, key: String): String {
        // Scan types without a map, and keys missing from the chosen map, both give an empty label
        // instead of an error.
        val labelIds: Map<String, Int> = when (scanType) {
            ScanType.TWN_IDCard -> StringKeyMapID.twnIdCard
            ScanType.TWN_DriverLicense -> StringKeyMapID.twnDriverLicense
            ScanType.TWN_HealthCard -> StringKeyMapID.twnHealthCard
            ScanType.Passport -> StringKeyMapID.passport
            ScanType.TWN_ResidentCard -> StringKeyMapID.twnResidentCard
            ScanType.JPN_ResidentCard -> StringKeyMapID.jpnResidentCard
            ScanType.JPN_DriverLicense -> StringKeyMapID.jpnDriverLicense
            ScanType.JPN_IDCard -> StringKeyMapID.jpnIdCard
            else -> emptyMap()
        }
        val resId = labelIds[key] ?: return ""
        return context.getString(resId)
    }
}
