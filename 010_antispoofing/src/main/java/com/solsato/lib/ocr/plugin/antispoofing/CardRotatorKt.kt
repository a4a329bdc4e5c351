package com.solsato.lib.ocr.plugin.antispoofing

/**
 * Depth added to every z before the divide, so a flat card projects at one quarter scale.
 */
internal const val CARD_OFFSET_D = 4.0f
