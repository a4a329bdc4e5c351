/*
 * Draws a centered timeout notice inside a parent column, made of a title, an explanatory message
 * and one full-width confirm button. The button only forwards to the onClick passed in, so
 * retrying or leaving the page is up to the caller. Content is an extension on ColumnScope, so it
 * can only be called from within a Column's content lambda.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsato.lib.ocr.ui.R

internal class TimeoutCardContent(
    private val onClick: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title and message are fixed literals, while the button label comes from a string
            // resource, so only the button text follows the app's locale.
            Text(
                text = "連線逾時",
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color(0xFF262626),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            // With fillMaxWidth, TextAlign.Center centers each wrapped line of the message across
            // the whole card, and the 24.sp line height keeps those lines evenly spaced.
            Text(
                text = "很抱歉，因已超過時限，請重新辨識",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                color = Color(0xFF5C5C5C),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )
            // Only the container color is overridden, so the content color and the disabled colors
            // keep their Material 3 defaults.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF404040)
                )
            ) {
                Text(text = stringResource(R.string.sdk_general_confirm))
            }
        }
    }
}
