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
