/*
 * Renders the accept label inside a row, taking its color, size and weight from the major-button
 * options, and picking the color by the enabled flag. The chosen color string goes through
 * android.graphics.Color.parseColor, which throws on a string it cannot parse.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.solsato.lib.AuthMe
import com.solsato.lib.ui.R

class AcceptButtonLabel(
    private val enabled: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = stringResource(id = R.string.sdk_general_accept),
            color = Color(
                android.graphics.Color.parseColor(
                    if (enabled) {
                        AuthMe.uiOption.majorButton.textColor
                    } else {
                        // A null disabled color falls back to a fixed ARGB string.
                        AuthMe.uiOption.majorButton.disabledTextColor ?: "#FF888888"
                    }
                )
            ),
            fontSize = AuthMe.uiOption.majorButton.fontSize.sp,
            fontWeight = toFontWeight(AuthMe.uiOption.majorButton.textWeight)
        )
    }
}
