package com.solsato.lib.ocr.data.api.request

import com.solsato.common.data.model.ClientInfo

/**
 * customParameters is one string, null unless given; cardTypes holds names as strings.
 * needWatermarkImage asks for the images marked with fullName.
 */
data class InitScanBody(
    val cardTypes: List<String>,
    val needConfirm: Boolean = false,
    val scanType: String = "",
    val clientInfo: ClientInfo,
    val customParameters: String? = null,
    val needWatermarkImage: Boolean = false,
    val fullName: String? = null
)
