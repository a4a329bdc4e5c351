/*
 * Lays out the bottom of the result page as a padded column: an optional countdown line, then one
 * button whose colors and corner radius come from AuthMe.uiOption.majorButton and whose label is
 * drawn by AcceptButtonLabel. The window width class picks the layout: the button fills the width
 * on compact windows and is centered at a fixed width on medium and expanded ones. The button is
 * enabled only when the caller allows it and the page is not submitting.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solsato.lib.AuthMe

/** Content of the bottom actions card: optional countdown and the main button sized by window width. */
internal class BottomActionsContent(
  private val paddingValues: PaddingValues,
  private val showCountdown: Boolean,
  private val activity: OCRResultComposeActivity,
  private val page: UiState,
  private val allowed: Boolean,
  private val widthSizeClass: WindowSizeClass,
  private val onClick: () -> Unit
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // The bottom padding adds the bottom inset from paddingValues to the base 16dp, so an inset of
    // 24dp gives 40dp below the button.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(
          start = 16.dp,
          top = 16.dp,
          end = 16.dp,
          bottom = 16.dp + paddingValues.calculateBottomPadding()
        )
    ) {
      if (showCountdown) {
        activity.CountdownText(page)
        Spacer(Modifier.height(16.dp))
      }

      // With allowed true but page.isSubmitting true, this is false, so the button stops taking
      // taps while a submission runs.
      val enabled = allowed && !page.isSubmitting
      val majorButton = AuthMe.uiOption.majorButton
      // parseColor throws IllegalArgumentException for strings it cannot parse, so both
      // majorButton color values must be valid color strings; the disabled content color stays the
      // Material default.
      val colors = ButtonDefaults.buttonColors(
        containerColor = Color(android.graphics.Color.parseColor(majorButton.backgroundColor)),
        contentColor = Color(android.graphics.Color.parseColor(majorButton.textColor)),
        disabledContainerColor = Color(android.graphics.Color.parseColor("#F4F4F4"))
      )

      // Both branches share onClick, enabled, shape and colors, and differ only in width, so a
      // change to the button must be made in both.
      when (widthSizeClass.widthSizeClass) {
        WindowWidthSizeClass.Compact -> {
          Button(
            onClick = onClick,
            modifier = Modifier
              .fillMaxWidth()
              .height(50.dp),
            enabled = enabled,
            shape = RoundedCornerShape(majorButton.cornerRadius.dp),
            colors = colors,
            content = { with(AcceptButtonLabel(enabled)) { Content() } }
          )
        }

        WindowWidthSizeClass.Medium,
        WindowWidthSizeClass.Expanded -> {
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
          ) {
            // A fixed 374dp width, centered by the Row, keeps the button from stretching across
            // wide windows.
            Button(
              onClick = onClick,
              modifier = Modifier
                .width(374.dp)
                .height(50.dp),
              enabled = enabled,
              shape = RoundedCornerShape(majorButton.cornerRadius.dp),
              colors = colors,
              content = { with(AcceptButtonLabel(enabled)) { Content() } }
            )
          }
        }
      }
    }
  }
}
