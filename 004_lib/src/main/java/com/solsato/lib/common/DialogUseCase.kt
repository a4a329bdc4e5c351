/*
 * Settings for a dialog: string resource ids, a default-button flag, a delay, and a success
 * callback.
 */
package com.solsato.lib.common

import androidx.annotation.StringRes

data class DialogUseCase(
    @StringRes val titleId: Int = 0,
    @StringRes val msgId: Int = 0,
    val hasDefaultBtn: Boolean,
    val delayTime: Long = 2000,
    val func: (isSuccess: Boolean) -> Unit
)
