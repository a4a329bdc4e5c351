/*
 * Sole entry of Country.fraud, using the Taiwan fraud type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object TaiwanFraud : Country(
    R.array.taiwan_ocr_fraud_types,
    R.array.taiwan_ocr_fraud_drawables
)
