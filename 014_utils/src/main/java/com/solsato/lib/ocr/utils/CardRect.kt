/*
 * Top-level constants for card geometry: a ratio, a width fraction and a scale.
 */
package com.solsato.lib.ocr.utils

const val RATIO_TW_ID_CARD = 0.6352941176470588
/**
 * Float, unlike the Double ratio above.
 */
const val CARD_WIDTH_RATIO = 0.9f

const val CARD_SCALE = 4f
