/*
 * Non-null form of PopupViewConfig's width, corner radius and background color.
 */
package com.solsato.lib.model.network

data class PopupViewConfigData(
    val width: Float,
    val cornerRadius: Int,
    val backgroundColor: String
)
