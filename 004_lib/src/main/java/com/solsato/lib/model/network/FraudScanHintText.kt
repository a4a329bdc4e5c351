/*
 * Describes the styling and wording of a fraud-scan hint label as it arrives in JSON and is parsed
 * by Gson through the serialized names. Every field is nullable and defaults to null, so a key
 * missing from the payload leaves that field null, and callers must supply their own fallback.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * Width and height are strings, while corner radius and font size are integers. The four
 * directional text fields are deprecated, and the annotation names a rotate-card key to use in
 * their place.
 */
data class FraudScanHintText(
    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,
    @SerializedName("backgroundOpacity")
    val backgroundOpacity: Float? = null,
    @SerializedName("cornerRadius")
    val cornerRadius: Int? = null,
    @SerializedName("width")
    val width: String? = null,
    @SerializedName("height")
    val height: String? = null,
    @SerializedName("textColor")
    val textColor: String? = null,
    @SerializedName("textWeight")
    val textWeight: String? = null,
    @SerializedName("fontSize")
    val fontSize: Int? = null,
    @Deprecated(
        "v1.5 起合體翻轉動畫已棄用方向性 hint，請改用 sdk.ocr.verify.fraud.rotateCard",
    )
    @SerializedName("leftText")
    val leftText: String? = null,
    @Deprecated(
        "v1.5 起合體翻轉動畫已棄用方向性 hint，請改用 sdk.ocr.verify.fraud.rotateCard",
    )
    @SerializedName("rightText")
    val rightText: String? = null,
    @Deprecated(
        "v1.5 起合體翻轉動畫已棄用方向性 hint，請改用 sdk.ocr.verify.fraud.rotateCard",
    )
    @SerializedName("upText")
    val upText: String? = null,
    @Deprecated(
        "v1.5 起合體翻轉動畫已棄用方向性 hint，請改用 sdk.ocr.verify.fraud.rotateCard",
    )
    @SerializedName("downText")
    val downText: String? = null,
)
