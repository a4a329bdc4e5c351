package com.solsato.lib.ocr.repository

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * The colour resource this id names, as "#AARRGGBB" for Color.parseColor.
 */
fun Int.toHexColor(context: Context): String = String.format("#%08X", ContextCompat.getColor(context, this))
