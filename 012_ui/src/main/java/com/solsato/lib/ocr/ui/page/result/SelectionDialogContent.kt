/*
 * Lays out a dialog body with a scrollable list of the given strings and a full-width dismiss
 * button beneath it. Tapping a row passes that row's string to onSelect, and the button calls
 * onDismiss. The class holds no state, so closing the dialog after a choice is left to the
 * callbacks the caller supplies.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsato.lib.ocr.ui.R

internal class SelectionDialogContent(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp, horizontal = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f, fill = false) lets the list shrink to fit its content but grow no further
            // than the space left in the column. When the column's height is bounded, a long list
            // therefore scrolls while the dismiss button below stays visible.
            LazyColumn(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(vertical = 8.dp, horizontal = 0.dp)
            ) {
                // clickable comes before padding in the modifier chain, so the touch area includes
                // the padding. Duplicate strings give separate rows that pass equal values to
                // onSelect.
                items(items) { item ->
                    Text(
                        text = item,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(item) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        color = Color.Black,
                        fontSize = 16.sp
                    )
                    // A divider follows every item, including the last one, so one also sits just
                    // above the dismiss button.
                    Divider(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = Color(0xFFEAEAEA)
                    )
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
            ) {
                Text(text = stringResource(R.string.sdk_ocr_verify_result_dismiss))
            }
        }
    }
}
