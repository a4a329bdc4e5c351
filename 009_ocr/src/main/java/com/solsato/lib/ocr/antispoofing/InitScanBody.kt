package com.solsato.lib.ocr.antispoofing

/**
 * En
 * Scan request submission content
 *
 * @param cardTypes Types of cards that need to be scanned
 * @param needConfirm Whether human confirmation information is required after scanning
 * @param scanType Scan type
 * @param encrypt Whether to encrypt the information transmitted
 *
 * Zh
 * 扫描请求提交内容
 * @param cardTypes 需要扫描的卡类型
 * @param needConfirm 扫描后是否需要人工确认信息
 * @param scanType 扫描类型
 * @param encrypt 传输信息是否需要加密
 */
data class InitScanBody(
    val cardTypes: List<String>,
    val needConfirm: Boolean,
    val scanType: String,
    val encrypt: Boolean
)
