/*
 * Holds a flat set of display options in one mutable value object: boolean switches that turn
 * optional pages on or off, nested style objects for text, buttons, scan frames, hints and popups,
 * colors kept as plain strings, and a float screen brightness level.
 */
package com.solsato.lib.model.network

/**
 * Every property is var, so a holder can change options in place after construction. Only
 * fraudAnimationLoadingPage is nullable with a default of null, so it is the one argument a caller
 * may omit. The generated equals, hashCode, copy and toString cover all parameters.
 */
data class GetOptionData(
    var isStatementEnabled: Boolean,
    var resultPageCountdownData: ResultPageCountdownData,
    var headerTitle: TextStyleData,
    var nonEkycCloseButton: CloseButtonStyleData,
    var ekycCloseButton: ButtonStyleData,
    var majorButton: ButtonConfigData,
    var minorButton: ButtonConfigData,
    var smallerMajorButton: ButtonConfigData,
    var smallerMinorButton: ButtonConfigData,
    var hint: HintConfigData,
    var fraudIntroStepTitle: HintConfigData,
    var uploadCompleteView: ButtonStyleData,
    var uploadIncompleteView: ButtonStyleData,
    var loadingViewContentColor: String,
    var scanFrame: ScanFrameConfigData,
    var scanLine: ScanLineConfigData,
    var scanHint: ScanHintConfigData,
    var fraudScanHint: FraudScanHintData,
    var popupView: PopupViewConfigData,
    var livenessErrorScanFrame: ScanFrameData,
    var livenessSuccessScanFrame: ScanFrameData,
    var isFraudScanIntroPageEnabled: Boolean,
    var isFraudAnimationLoadingPageEnabled: Boolean,
    var isLivenessIntroPageEnabled: Boolean,
    var pageDotColor: String,
    var titleOne: TextStyleData,
    var titleTwo: TextStyleData,
    var titleThree: TextStyleData,
    var bodyOne: TextStyleData,
    var bodyTwo: TextStyleData,
    var bodyThree: TextStyleData,
    var titleOneDarkMode: TextStyleData,
    var titleTwoDarkMode: TextStyleData,
    var bodyTwoDarkMode: TextStyleData,
    var bodyThreeDarkMode: TextStyleData,
    var resultTitle: TextStyleData,
    var resultBody: TextStyleData,
    var resultTime: TextStyleData,
    var fraudInfoButton: ResultButtonStyleData,
    var fraudAnimationLoadingPage: FraudAnimationLoadingPageData? = null,
    var livenessScreenBrightness: Float
)
