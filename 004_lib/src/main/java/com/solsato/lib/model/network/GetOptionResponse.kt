/*
 * Turns the nullable option settings that Gson reads from the network into a `GetOptionData` value
 * in which every mapped setting has a concrete value. `GetOptionResponse` holds the raw fields,
 * each defaulting to null, so a key that is absent or null in the JSON leaves its property null.
 * `toGetOptionData` then fills the gaps at two levels: a missing nested object is replaced by a
 * whole fallback instance, and a present object with missing fields gets a default per field. The
 * mapping is a pure function of the response, needs no call order, and holds no shared state.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class GetOptionResponse(
    @SerializedName("isStatementEnabled")
    val isStatementEnabled: Boolean? = null,

    @SerializedName("resultPageCountdown")
    val resultPageCountdown: ResultPageCountdown? = null,

    @SerializedName("headerTitle")
    val headerTitle: TextStyle? = null,

    @SerializedName("nonEkycCloseButton")
    val nonEkycCloseButton: CloseButtonStyle? = null,

    @SerializedName("ekycCloseButton")
    val ekycCloseButton: ButtonStyle? = null,

    @SerializedName("majorButton")
    val majorButton: ButtonConfig? = null,

    @SerializedName("minorButton")
    val minorButton: ButtonConfig? = null,

    @SerializedName("smallerMajorButton")
    val smallerMajorButton: ButtonConfig? = null,

    @SerializedName("smallerMinorButton")
    val smallerMinorButton: ButtonConfig? = null,

    @SerializedName("hint")
    val hint: HintConfig? = null,

    @SerializedName("fraudIntroStepTitle")
    val fraudIntroStepTitle: HintConfig? = null,

    @SerializedName("uploadCompleteView")
    val uploadCompleteView: ButtonStyle? = null,

    @SerializedName("uploadIncompleteView")
    val uploadIncompleteView: ButtonStyle? = null,

    @SerializedName("loadingViewContentColor")
    val loadingViewContentColor: String? = null,

    @SerializedName("scanFrame")
    val scanFrame: ScanFrameConfig? = null,

    @SerializedName("scanLine")
    val scanLine: ScanLineConfig? = null,

    @SerializedName("scanHint")
    val scanHint: ScanHintConfig? = null,

    @SerializedName("fraudScanHint")
    val fraudScanHint: FraudScanHint? = null,

    @SerializedName("fraudScanHintText")
    val fraudScanHintText: FraudScanHintText? = null,

    @SerializedName("popupView")
    val popupView: PopupViewConfig? = null,

    @SerializedName("livenessErrorScanFrame")
    val livenessErrorScanFrame: ScanFrame? = null,

    @SerializedName("livenessSuccessScanFrame")
    val livenessSuccessScanFrame: ScanFrame? = null,

    @SerializedName("isFraudScanIntroPageEnabled")
    val isFraudScanIntroPageEnabled: Boolean? = null,

    @SerializedName("isFraudAnimationLoadingPageEnabled")
    val isFraudAnimationLoadingPageEnabled: Boolean? = null,

    @SerializedName("isLivenessIntroPageEnabled")
    val isLivenessIntroPageEnabled: Boolean? = null,

    @SerializedName("pageDotColor")
    val pageDotColor: String? = null,

    @SerializedName("titleOne")
    val titleOne: TextStyle? = null,

    @SerializedName("titleTwo")
    val titleTwo: TextStyle? = null,

    @SerializedName("titleThree")
    val titleThree: TextStyle? = null,

    @SerializedName("bodyOne")
    val bodyOne: TextStyle? = null,

    @SerializedName("bodyTwo")
    val bodyTwo: TextStyle? = null,

    @SerializedName("bodyThree")
    val bodyThree: TextStyle? = null,

    @SerializedName("titleOneDarkMode")
    val titleOneDarkMode: TextStyle? = null,

    @SerializedName("titleTwoDarkMode")
    val titleTwoDarkMode: TextStyle? = null,

    @SerializedName("bodyTwoDarkMode")
    val bodyTwoDarkMode: TextStyle? = null,

    @SerializedName("bodyThreeDarkMode")
    val bodyThreeDarkMode: TextStyle? = null,

    @SerializedName("resultTitle")
    val resultTitle: TextStyle? = null,

    @SerializedName("resultBody")
    val resultBody: TextStyle? = null,

    @SerializedName("resultTime")
    val resultTime: TextStyle? = null,

    @SerializedName("fraudInfoButton")
    val fraudInfoButton: ResultButtonStyleData? = null,

    @SerializedName("fraudAnimationLoadingPage")
    val fraudAnimationLoadingPage: FraudAnimationLoadingPage? = null,

    @SerializedName("livenessScreenBrightness")
    val livenessScreenBrightness: Float? = null,

    @SerializedName("engineAnalysisText")
    val engineAnalysisText: EngineAnalysisText? = null
)

// --- Extension Function for Mapping ---

fun GetOptionResponse.toGetOptionData(): GetOptionData = GetOptionData(
    isStatementEnabled = isStatementEnabled ?: true,
    resultPageCountdownData = resultPageCountdown?.let {
        // Each field falls back on its own, so a partial object keeps what it sends. For example
        // `{"fontSize":18}` yields text color `#212121`, weight `regular`, size 18, time color
        // `#FF3B30`, time weight `regular`, time size 14 and enabled true. The positional fallback
        // after `?:` is used only when the whole `resultPageCountdown` object is absent, and its
        // values match the per-field defaults one for one.
        ResultPageCountdownData(
            textColor = it.textColor ?: "#212121",
            textWeight = it.textWeight ?: "regular",
            fontSize = it.fontSize ?: 14,
            timeTextColor = it.timeTextColor ?: "#FF3B30",
            timeTextWeight = it.timeTextWeight ?: "regular",
            timeFontSize = it.timeFontSize ?: 14,
            isEnabled = it.isEnabled ?: true
        )
    } ?: ResultPageCountdownData("#212121", "regular", 14, "#FF3B30", "regular", 14, true),
    headerTitle = headerTitle?.let {
        // Same two-level pattern as the countdown block. A header object carrying only `textWeight
        // = "regular"` maps to `TextStyleData("#212121", "regular", 18)`, while a missing header
        // maps to the positional fallback with weight `medium`.
        TextStyleData(
            textColor = it.textColor ?: "#212121",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 18
        )
    } ?: TextStyleData("#212121", "medium", 18),
    nonEkycCloseButton = nonEkycCloseButton?.let {
        // The close button for the non-eKYC flow carries only a content color and opacity and has
        // no background pair, which is why it uses `CloseButtonStyleData` rather than the
        // four-field `ButtonStyleData` used by the eKYC variant below.
        CloseButtonStyleData(
            contentColor = it.contentColor ?: "#424242",
            contentOpacity = it.contentOpacity ?: 1.0f
        )
    } ?: CloseButtonStyleData("#424242", 1.0f),
    ekycCloseButton = ekycCloseButton?.let {
        // The eKYC close button has a content color and a background color with separate
        // opacities. With no overrides it maps to `("#ffffff", 1.0f, "#000000", 0.2f)`, so only
        // the background is drawn at partial opacity.
        ButtonStyleData(
            contentColor = it.contentColor ?: "#ffffff",
            contentOpacity = it.contentOpacity ?: 1.0f,
            backgroundColor = it.backgroundColor ?: "#000000",
            backgroundOpacity = it.backgroundOpacity ?: 0.2f
        )
    } ?: ButtonStyleData("#ffffff", 1.0f, "#000000", 0.2f),
    majorButton = majorButton?.let {
        // Builds the full `ButtonConfigData` for the main button, including the three
        // disabled-state colors, each defaulting to `#FF888888`. If the JSON sets `cornerRadius`
        // to 8 and nothing else, the result keeps radius 8 and takes every other value from the
        // defaults on these lines.
        ButtonConfigData(
            cornerRadius = it.cornerRadius ?: 24,
            backgroundColor = it.backgroundColor ?: "#00c1b6",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f,
            borderColor = it.borderColor ?: "-",
            borderOpacity = it.borderOpacity ?: 0.0f,
            borderWidth = it.borderWidth ?: 0,
            textColor = it.textColor ?: "#ffffff",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 16,
            disabledTextColor = it.disabledTextColor ?: "#FF888888",
            disabledBackgroundColor = it.disabledBackgroundColor ?: "#FF888888",
            disabledBorderColor = it.disabledBorderColor ?: "#FF888888"
        )
    } ?: ButtonConfigData(24, "#00c1b6", 1.0f, "-", 1.0f, 0, "#ffffff", "medium", 16),
    minorButton = minorButton?.let {
        // The minor button's defaults are the major button's colors swapped: a white background
        // with a 1-unit `#00c1b6` border and text in the same color. The positional fallback
        // passes nine arguments, so any further `ButtonConfigData` parameters take the
        // constructor's own defaults.
        ButtonConfigData(
            cornerRadius = it.cornerRadius ?: 24,
            backgroundColor = it.backgroundColor ?: "#ffffff",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f,
            borderColor = it.borderColor ?: "#00c1b6",
            borderOpacity = it.borderOpacity ?: 1.0f,
            borderWidth = it.borderWidth ?: 1,
            textColor = it.textColor ?: "#00c1b6",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 16
        )
    } ?: ButtonConfigData(24, "#ffffff", 1.0f, "#00c1b6", 1.0f, 1, "#00c1b6", "medium", 16),
    smallerMajorButton = smallerMajorButton?.let {
        // The smaller major button differs from the major one in its defaults: radius 15 instead
        // of 24, font size 14 instead of 16, and border color `#000000`. Its border width defaults
        // to 0.
        ButtonConfigData(
            cornerRadius = it.cornerRadius ?: 15,
            backgroundColor = it.backgroundColor ?: "#00c1b6",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f,
            borderColor = it.borderColor ?: "#000000",
            borderOpacity = it.borderOpacity ?: 1.0f,
            borderWidth = it.borderWidth ?: 0,
            textColor = it.textColor ?: "#ffffff",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 14
        )
    } ?: ButtonConfigData(15, "#00c1b6", 1.0f, "#000000", 1.0f, 0, "#ffffff", "medium", 14),
    smallerMinorButton = smallerMinorButton?.let {
        // The smaller minor button uses the same defaults as `minorButton`. Only values present in
        // the JSON make the two differ.
        ButtonConfigData(
            cornerRadius = it.cornerRadius ?: 24,
            backgroundColor = it.backgroundColor ?: "#ffffff",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f,
            borderColor = it.borderColor ?: "#00c1b6",
            borderOpacity = it.borderOpacity ?: 1.0f,
            borderWidth = it.borderWidth ?: 1,
            textColor = it.textColor ?: "#00c1b6",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 16
        )
    } ?: ButtonConfigData(24, "#ffffff", 1.0f, "#00c1b6", 1.0f, 1, "#00c1b6", "medium", 16),
    hint = hint?.let {
        // `hint` and `fraudIntroStepTitle` share `HintConfigData` and differ only in their
        // defaults. A hint with no overrides is radius 8, `#000000` background at opacity 0.4, and
        // white regular text at size 14.
        HintConfigData(
            cornerRadius = it.cornerRadius ?: 8,
            backgroundColor = it.backgroundColor ?: "#000000",
            opacity = it.opacity ?: 0.4f,
            textColor = it.textColor ?: "#ffffff",
            textWeight = it.textWeight ?: "regular",
            fontSize = it.fontSize ?: 14
        )
    } ?: HintConfigData(8, "#000000", 0.4f, "#ffffff", "regular", 14),
    fraudIntroStepTitle = fraudIntroStepTitle?.let {
        // Defaults for the fraud intro step title: radius 15, `#25608A` background at full
        // opacity, and white medium text at size 14.
        HintConfigData(
            cornerRadius = it.cornerRadius ?: 15,
            backgroundColor = it.backgroundColor ?: "#25608A",
            opacity = it.opacity ?: 1.0f,
            textColor = it.textColor ?: "#ffffff",
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 14
        )
    } ?: HintConfigData(15, "#25608A", 1.0f, "#ffffff", "medium", 14),
    uploadCompleteView = uploadCompleteView?.let {
        // The two upload views share `ButtonStyleData` with white content at full opacity. Only
        // the default background separates them: `#00c1b6` for the complete state here and
        // `#FF3B30` for the incomplete state below.
        ButtonStyleData(
            contentColor = it.contentColor ?: "#ffffff",
            contentOpacity = it.contentOpacity ?: 1.0f,
            backgroundColor = it.backgroundColor ?: "#00c1b6",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f
        )
    } ?: ButtonStyleData("#ffffff", 1.0f, "#00c1b6", 1.0f),
    uploadIncompleteView = uploadIncompleteView?.let {
        // An incomplete view that overrides only `contentOpacity` to 0.5 maps to `("#ffffff",
        // 0.5f, "#FF3B30", 1.0f)`.
        ButtonStyleData(
            contentColor = it.contentColor ?: "#ffffff",
            contentOpacity = it.contentOpacity ?: 1.0f,
            backgroundColor = it.backgroundColor ?: "#FF3B30",
            backgroundOpacity = it.backgroundOpacity ?: 1.0f
        )
    } ?: ButtonStyleData("#ffffff", 1.0f, "#FF3B30", 1.0f),
    loadingViewContentColor = loadingViewContentColor ?: "#00c1b6",
    scanFrame = scanFrame?.let {
        // Holds two frame looks, an undetected color at `width` and a detected color at
        // `detectedWidth`. By default these are `#ffffff` at width 2 and `#7CFFF9` at width 4.
        // `style` is passed on as a string with default `cornered`, and this mapper does not check
        // its value.
        ScanFrameConfigData(
            isEnabled = it.isEnabled ?: true,
            style = it.style ?: "cornered",
            width = it.width ?: 2,
            opacity = it.opacity ?: 1.0f,
            undetectedColor = it.undetectedColor ?: "#ffffff",
            detectedColor = it.detectedColor ?: "#7CFFF9",
            detectedWidth = it.detectedWidth ?: 4
        )
    } ?: ScanFrameConfigData(true, "cornered", 2, 1.0f, "#ffffff", "#7CFFF9", 4),
    scanLine = scanLine?.let {
        // Maps the enable flag and color of the scan line.
        ScanLineConfigData(
            isEnabled = it.isEnabled ?: false,
            color = it.color ?: "#00c1b6"
        )
    } ?: ScanLineConfigData(true, "#00c1b6"),
    scanHint = scanHint?.let {
        // `fontSize` is a Float here, defaulting to `60f`, unlike the Int font sizes in the text
        // and button blocks. `style` defaults to `image` and is passed through unchecked.
        ScanHintConfigData(
            isEnabled = it.isEnabled ?: true,
            style = it.style ?: "image",
            color = it.color ?: "#ffffff",
            opacity = it.opacity ?: 0.7f,
            textWeight = it.textWeight ?: "medium",
            fontSize = it.fontSize ?: 60f
        )
    } ?: ScanHintConfigData(true, "image", "#ffffff", 0.7f, "medium", 60f),
    fraudScanHint = fraudScanHint?.let {
        // Carries the enable flag, style, color and opacity of the fraud scan hint. The string
        // defaults `animation` and `-` are copied as they are, without interpretation here.
        FraudScanHintData(
            isEnabled = it.isEnabled ?: true,
            style = it.style ?: "animation",
            color = it.color ?: "-",
            opacity = it.opacity ?: 0.7f
        )
    } ?: FraudScanHintData(true, "animation", "-", 0.7f),
    popupView = popupView?.let {
        // `width` is a Float defaulting to 0.75, while `cornerRadius` is an Int defaulting to 12.
        // Both are passed on unchanged, and the mapper enforces no range on either.
        PopupViewConfigData(
            width = it.width ?: 0.75f,
            cornerRadius = it.cornerRadius ?: 12,
            backgroundColor = it.backgroundColor ?: "#ffffff"
        )
    } ?: PopupViewConfigData(0.75f, 12, "#ffffff"),
    livenessErrorScanFrame = livenessErrorScanFrame?.let {
        // The error and success liveness frames share `ScanFrameData` and the same opacity 1.0 and
        // border width 6. They differ only in their default colors, `#FF3B30` for error and
        // `#00C1B6` for success.
        ScanFrameData(
            color = it.color ?: "#FF3B30",
            opacity = it.opacity ?: 1.0f,
            borderWidth = it.borderWidth ?: 6
        )
    } ?: ScanFrameData("#FF3B30", 1.0f, 6),
    livenessSuccessScanFrame = livenessSuccessScanFrame?.let {
        // Success frame. A JSON object holding only `borderWidth: 4` gives
        // `ScanFrameData("#00C1B6", 1.0f, 4)`.
        ScanFrameData(
            color = it.color ?: "#00C1B6",
            opacity = it.opacity ?: 1.0f,
            borderWidth = it.borderWidth ?: 6
        )
    } ?: ScanFrameData("#00C1B6", 1.0f, 6),
    isFraudScanIntroPageEnabled = isFraudScanIntroPageEnabled ?: false,
    isFraudAnimationLoadingPageEnabled = isFraudAnimationLoadingPageEnabled ?: true,
    isLivenessIntroPageEnabled = isLivenessIntroPageEnabled ?: true,
    pageDotColor = pageDotColor ?: "#00C1B6",
    titleOne = titleOne?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "medium", it.fontSize ?: 20) } ?: TextStyleData("#212121", "medium", 20),
    titleTwo = titleTwo?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "medium", it.fontSize ?: 18) } ?: TextStyleData("#212121", "medium", 18),
    titleThree = titleThree?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "medium", it.fontSize ?: 16) } ?: TextStyleData("#212121", "medium", 16),
    bodyOne = bodyOne?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "regular", it.fontSize ?: 16) } ?: TextStyleData("#212121", "regular", 16),
    bodyTwo = bodyTwo?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "regular", it.fontSize ?: 14) } ?: TextStyleData("#212121", "regular", 14),
    bodyThree = bodyThree?.let { TextStyleData(it.textColor ?: "#212121", it.textWeight ?: "regular", it.fontSize ?: 12) } ?: TextStyleData("#212121", "regular", 12),
    titleOneDarkMode = titleOneDarkMode?.let { TextStyleData(it.textColor ?: "#ffffff", it.textWeight ?: "medium", it.fontSize ?: 20, direction = it.direction, text = it.text) } ?: TextStyleData("#ffffff", "medium", 20, null, null),
    titleTwoDarkMode = titleTwoDarkMode?.let { TextStyleData(it.textColor ?: "#ffffff", it.textWeight ?: "medium", it.fontSize ?: 18) } ?: TextStyleData("#ffffff", "medium", 18),
    bodyTwoDarkMode = bodyTwoDarkMode?.let { TextStyleData(it.textColor ?: "#E0E0E0", it.textWeight ?: "regular", it.fontSize ?: 14) } ?: TextStyleData("#ffffff", "regular", 14),
    bodyThreeDarkMode = bodyThreeDarkMode?.let { TextStyleData(it.textColor ?: "#E0E0E0", it.textWeight ?: "regular", it.fontSize ?: 12) } ?: TextStyleData("#E0E0E0", "regular", 12),
    resultTitle = resultTitle?.let { TextStyleData(it.textColor ?: "#25608A", it.textWeight ?: "medium", it.fontSize ?: 22) } ?: TextStyleData("#25608A", "medium", 22),
    resultBody = resultBody?.let { TextStyleData(it.textColor ?: "#757575", it.textWeight ?: "regular", it.fontSize ?: 14) } ?: TextStyleData("#757575", "regular", 14),
    resultTime = resultTime?.let { TextStyleData(it.textColor ?: "#FF3B30", it.textWeight ?: "medium", it.fontSize ?: 16) } ?: TextStyleData("#FF3B30", "medium", 16),
    fraudInfoButton = fraudInfoButton?.let {
        // Unlike the other blocks, a present `fraudInfoButton` is rebuilt field by field with no
        // `?:` defaults, so each value is copied exactly as deserialized. The fixed
        // twelve-argument fallback applies only when the whole object is missing from the JSON.
        ResultButtonStyleData(
            cornerRadius = it.cornerRadius,
            backgroundColor = it.backgroundColor,
            disabledBackgroundColor = it.disabledBackgroundColor,
            backgroundOpacity = it.backgroundOpacity,
            borderColor = it.borderColor,
            disabledBorderColor = it.disabledBorderColor,
            borderOpacity = it.borderOpacity,
            borderWidth = it.borderWidth,
            textColor = it.textColor,
            disabledTextColor = it.disabledTextColor,
            textWeight = it.textWeight,
            fontSize = it.fontSize
        )
    } ?: ResultButtonStyleData(24, "#00c1b6", "#E0E0E0", 1.0f, "-", "-", 0.0f, 0, "#FFFFFF", "#FFFFFF", "medium", 16),
    fraudAnimationLoadingPage = fraudAnimationLoadingPage?.let {
        // This block has no `?:` fallback after `let`. A response without
        // `fraudAnimationLoadingPage` therefore yields a null field, and readers of
        // `GetOptionData` must handle that case. When the object is present, each missing field
        // defaults on its own, so `{"countdownTime":5}` gives opacity 0.65, countdown 5 and
        // auto-tap true.
        FraudAnimationLoadingPageData(
            backgroundOpacity = it.backgroundOpacity ?: 0.65f,
            countdownTime = it.countdownTime ?: 3,
            isAutoTapEnabled = it.isAutoTapEnabled ?: true
        )
    },
    livenessScreenBrightness = livenessScreenBrightness ?: 1.0f
)
