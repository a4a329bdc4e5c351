/*
 * Returns a fixed default theme as a GetOptionResponse whose every field is a literal, with
 * nothing read from input, storage or the network. It fills style groups for the result countdown,
 * title, close and info buttons, four button variants, two speech bubbles, progress and popup
 * buttons, the scan frame, line and hint, fraud-scan hints, popups, page text styles and the fraud
 * loading page. Colors are "#RRGGBB" strings, weights are words such as "medium" or "regular", and
 * most sizes are plain numbers.
 */
package com.solsato.lib.model.network

/**
 * Takes no arguments and builds a new GetOptionResponse with new nested objects on each call, so a
 * caller that changes its copy does not affect later calls. Editing a literal here changes the
 * default that every caller of this function gets. The argument names, including the spelling
 * speachBubbleOption, must match the GetOptionResponse constructor, or the code will not compile.
 */
fun cathayCLIMobileThemeResponse(): GetOptionResponse {
    // Arguments are named, so their order does not matter. An omitted field, such as direction on
    // speachBubbleOption2 or position, empty and tips on most TextStyle entries, takes the
    // constructor's own default value. Some colors are repeated across groups instead of shared:
    // #29A86F is used for progressLow, the popup button and the processing title. #FF7B42 is used
    // for the countdown timer, the cancel button and the warning title. #4AD396 is used for both
    // scan sync colors and the face-recognition frame. A palette change means editing every copy.
    // Button variants 2 and 4 differ only in borderWidth (24 vs 15) and disableBackgroundSize (18
    // vs 16). fraudScanHintText gives width and height as "px" strings, not numbers.
    return GetOptionResponse(
                success = false,
                resultPageCountdown = ResultPageCountdown(
                    countdownTextColor = "#404040",
                    countdownTextWeight = "medium",
                    countdownTextSize = 16,
                    timerColor = "#FF7B42",
                    timerTextWeight = "medium",
                    timerTextSize = 16,
                    tapCountdown = true,
                ),
                titleStyle = TextStyle(
                    textColor = "#212121",
                    fontWeight = "medium",
                    fontSize = 18,
                ),
                closeButtonStyle = CloseButtonStyle(
                    closeButtonColor = "#424242",
                    closeButtonOpacity = 1f,
                ),
                infoButtonStyle = ButtonStyle(
                    textColor = "#ffffff",
                    textOpacity = 1f,
                    buttonColor = "#000000",
                    buttonOpacity = 0.2f,
                ),
                buttonConfiguration1 = ButtonConfig(
                    borderWidth = 12,
                    textColor = "#404040",
                    borderColor = "#F4F4F4",
                    borderOpacity = 1f,
                    buttonColor = "#000000",
                    buttonBackgroundImageColor = "#F4F4F4",
                    buttonOpacity = 1f,
                    buttonCornerRadius = 0,
                    disableTextColor = "#ffffff",
                    disableBackgroundColor = "#BDBDBD",
                    disableBackgroundWeight = "medium",
                    disableBackgroundSize = 18,
                ),
                buttonConfiguration2 = ButtonConfig(
                    borderWidth = 24,
                    textColor = "#ffffff",
                    borderColor = "#FFFFFF",
                    borderOpacity = 1f,
                    buttonColor = "#00c1b6",
                    buttonBackgroundImageColor = "#BDBDBD",
                    buttonOpacity = 1f,
                    buttonCornerRadius = 0,
                    disableTextColor = "#262626",
                    disableBackgroundColor = "#BDBDBD",
                    disableBackgroundWeight = "medium",
                    disableBackgroundSize = 18,
                ),
                buttonConfiguration3 = ButtonConfig(
                    borderWidth = 15,
                    textColor = "#404040",
                    borderColor = "#E0E0E0",
                    borderOpacity = 1f,
                    buttonColor = "#000000",
                    buttonBackgroundImageColor = "#E0E0E0",
                    buttonOpacity = 1f,
                    buttonCornerRadius = 0,
                    disableTextColor = "#ffffff",
                    disableBackgroundColor = "#FFFFFF",
                    disableBackgroundWeight = "medium",
                    disableBackgroundSize = 16,
                ),
                buttonConfiguration4 = ButtonConfig(
                    borderWidth = 15,
                    textColor = "#ffffff",
                    borderColor = "#FFFFFF",
                    borderOpacity = 1f,
                    buttonColor = "#00c1b6",
                    buttonBackgroundImageColor = "#BDBDBD",
                    buttonOpacity = 1f,
                    buttonCornerRadius = 0,
                    disableTextColor = "#262626",
                    disableBackgroundColor = "#BDBDBD",
                    disableBackgroundWeight = "medium",
                    disableBackgroundSize = 16,
                ),
                speachBubbleOption1 = HintConfig(
                    borderWidth = 8,
                    borderColor = "#262626",
                    borderOpacity = 1f,
                    backgroundColor = "#ffffff",
                    fontWeight = "medium",
                    fontSize = 20,
                    direction = "top"
                ),
                speachBubbleOption2 = HintConfig(
                    borderWidth = 15,
                    borderColor = "#25608A",
                    borderOpacity = 1f,
                    backgroundColor = "#ffffff",
                    fontWeight = "medium",
                    fontSize = 14,
                ),
                pageProgressAndPopUpButton = ButtonStyle(
                    textColor = "#ffffff",
                    textOpacity = 1f,
                    buttonColor = "#29A86F",
                    buttonOpacity = 1f,
                ),
                pageProgressAndPopUpCancelButton = ButtonStyle(
                    textColor = "#ffffff",
                    textOpacity = 1f,
                    buttonColor = "#FF7B42",
                    buttonOpacity = 1f,
                ),
                progressLow = "#29A86F",
                scanFrameOption = ScanFrameConfig(
                    scanFrameVisibility = true,
                    scanFrameType = "bordered",
                    scanFrameWidth = 6,
                    scanFrameOpacity = 1f,
                    scanFrameColor = "#ffffff",
                    scanFrameColorSync = "#4AD396",
                ),
                scanLineOption = ScanLineConfig(
                    scanLineVisibility = true,
                    scanLineColorSync = "#4AD396",
                ),
                scanHintOption = ScanHintConfig(
                    scanHintVisibility = true,
                    scanHintType = "image",
                    scanHintTextColor = "#ffffff",
                    scanHintBackgroundOpacity = 0.7f,
                    scanHintTextFontWeight = "medium",
                    scanHintCornerRadius = 60f,
                ),
                fraudScanHintOption = FraudScanHint(
                    fraudScanHintVisibility = true,
                    fraudScanHintType = "animation",
                    fraudScanHintBackgroundColor = "#000000",
                    fraudScanHintBackgroundOpacity = 0.7f,
                ),
                fraudScanHintText = FraudScanHintText(
                    backgroundColor = "#000000",
                    backgroundOpacity = 0.7f,
                    cornerRadius = 28,
                    width = "153px",
                    height = "56px",
                    textColor = "#FFFFFF",
                    textWeight = "medium",
                    fontSize = 18,
                    leftText = "向左翻轉",
                    rightText = "向右翻轉",
                    upText = "向上翻轉",
                    downText = "向下翻轉",
                ),
                popupViewOption = PopupViewConfig(
                    backgroundOpacity = 0.85f,
                    cornerRadius = 12,
                    backgroundColor = "#ffffff",
                ),
                scanFramePopupBackground = ScanFrame(
                    scanFrameColor = "#F7453F",
                    scanFrameOpacity = 1f,
                    scanFrameCornerRadius = 10,
                ),
                scanFramePopupFaceRecognition = ScanFrame(
                    scanFrameColor = "#4AD396",
                    scanFrameOpacity = 1f,
                    scanFrameCornerRadius = 10,
                ),
                isHideDocNFCDetail = false,
                isHideProgressIcon = true,
                isHideProgressIconText = false,
                progressStyleDoneGradientColor = "#00C1B6",
                LargeTextPage07_UploadGuideTitle1 = TextStyle(
                    textColor = "#262626",
                    fontWeight = "medium",
                    fontSize = 20,
                    empty = "確認身分證「正面」清楚無反光",
                    tips = "確認身分證「背面」清楚無反光",
                ),
                LargeTextPage07_UploadGuideDescription = TextStyle(
                    textColor = "#262626",
                    fontWeight = "medium",
                    fontSize = 20,
                ),
                SmallTextPage07_UploadGuideEyeMascot = TextStyle(
                    textColor = "#262626",
                    fontWeight = "regular",
                    fontSize = 18,
                    position = "bottom",
                ),
                InstructionsTextPage_MainDescription = TextStyle(
                    textColor = "#5C5C5C",
                    fontWeight = "regular",
                    fontSize = 18,
                ),
                InstructionsTextPage_Description = TextStyle(
                    textColor = "#5C5C5C",
                    fontWeight = "regular",
                    fontSize = 14,
                ),
                SmallTextPage07_UploadGuide_Watermark = TextStyle(
                    textColor = "#262626",
                    fontWeight = "regular",
                    fontSize = 12,
                ),
                LargeTextPage_WhiteTypes = TextStyle(
                    textColor = "#ffffff",
                    fontWeight = "medium",
                    fontSize = 18,
                    position = "bottom",
                ),
                MediumTextCloseCamera = TextStyle(
                    textColor = "#ffffff",
                    fontWeight = "medium",
                    fontSize = 18,
                ),
                SmallTextCloseCamera = TextStyle(
                    textColor = "#ffffff",
                    fontWeight = "regular",
                    fontSize = 14,
                ),
                SmallTextPage_WhiteTypes = TextStyle(
                    textColor = "#E0E0E0",
                    fontWeight = "regular",
                    fontSize = 12,
                    position = "bottom",
                ),
                LargeTextPage08_ProcessingTitle = TextStyle(
                    textColor = "#29A86F",
                    fontWeight = "medium",
                    fontSize = 22,
                ),
                MediumTextPage08_ProcessingDescription = TextStyle(
                    textColor = "#5C5C5C",
                    fontWeight = "regular",
                    fontSize = 14,
                ),
                LargeTextPage08_ProcessingWarningTitle = TextStyle(
                    textColor = "#FF7B42",
                    fontWeight = "medium",
                    fontSize = 16,
                ),
                InfoTextPage_ButtonAtBottom = ResultButtonStyleData(
                    borderWidth = 12,
                    textColor = "#29A86F",
                    borderColor = "#BBE8CF",
                    borderOpacity = 1f,
                    buttonColor = "#000000",
                    buttonBackgroundImageColor = "#E0E0E0",
                    buttonOpacity = 1f,
                    buttonCornerRadius = 0,
                    disableTextColor = "#ffffff",
                    disableBackgroundColor = "#FFFFFF",
                    disableBackgroundWeight = "medium",
                    disableBackgroundSize = 18,
                ),
                FraudAnimationLoadingPage = FraudAnimationLoadingPage(
                    backgroundOpacity = 1f,
                    timerTime = 5,
                    hideTimer = false,
                ),
                scanFrameConfidenceLevel = 0.7f,
            )
}
