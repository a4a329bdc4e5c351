/*
 * Repositions the liveness info panel and the tips text once, just before viewLivenessInfo is
 * first drawn, when view sizes are known. The activity's currentDirection, compared
 * case-insensitively, picks the layout. For "bottom", the tips go to the bottom and the panel near
 * the top; otherwise both go to the top, with the panel ending spacing pixels above offset. Each
 * view's vertical anchors are reset to the parent with a bias, then it is laid out again.
 */
package com.solsato.lib.liveness.ui

import androidx.constraintlayout.widget.ConstraintLayout
import android.view.ViewTreeObserver
import kotlin.math.max

class LivenessPreDrawListener( private val activity: LivenessActivity,
  private val offset: Int,
  private val margin: Int,
  private val padding: Int,
  private val spacing: Int) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    // Removed first so the repositioning runs once; otherwise each requestLayout below would bring
    // another pre-draw pass and redo it.
    activity.viewLivenessInfo.viewTreeObserver.removeOnPreDrawListener(this)
    when (activity.currentDirection.lowercase()) {
      "bottom" -> {
        // E.g. drawView height 1000, offset 600 and margin 20 give 420.
        val bottomMargin = activity.drawView.height - offset + margin
        activity.textTips.apply {
          (layoutParams as ConstraintLayout.LayoutParams).apply {
            // Old anchors are cleared so only the two parent anchors remain; with bias 1 the view
            // hugs its bottom margin.
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = 0
            this.bottomMargin = bottomMargin
            verticalBias = 1f
          }.also {
            layoutParams = it
          }
          requestLayout()
        }

        val topMargin = padding + spacing
        activity.viewLivenessInfo.apply {
          (layoutParams as ConstraintLayout.LayoutParams).apply {
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            this.topMargin = topMargin
            this.bottomMargin = 0
            verticalBias = 0f
          }.also {
            layoutParams = it
          }
          requestLayout()
        }
      }
      else -> {
        // Height is 0 until the panel is measured; in that case this step is skipped and the panel
        // keeps its current place.
        if (activity.viewLivenessInfo.height > 0) {
          // E.g. offset 600, spacing 30 and height 100 give 470, so the panel ends at 570, 30
          // pixels above offset; it is clamped to 0 if the panel is taller than that room.
          val topPadding = max(0, offset - spacing - activity.viewLivenessInfo.height)
          activity.viewLivenessInfo.apply {
            (layoutParams as ConstraintLayout.LayoutParams).apply {
              bottomToBottom = ConstraintLayout.LayoutParams.UNSET
              topToBottom = ConstraintLayout.LayoutParams.UNSET
              bottomToTop = ConstraintLayout.LayoutParams.UNSET
              topToTop = ConstraintLayout.LayoutParams.PARENT_ID
              topMargin = topPadding
              bottomMargin = 0
              verticalBias = 0f
            }.also {
              layoutParams = it
            }
            requestLayout()
          }
        }
        activity.textTips.apply {
          val tipsTopMargin = padding + margin
          (layoutParams as ConstraintLayout.LayoutParams).apply {
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = tipsTopMargin
            bottomMargin = 0
            verticalBias = 0f
          }.also {
            layoutParams = it
          }
          requestLayout()
        }
      }
    }
    // Returning true lets the current frame go on drawing.
    return true
  }

}
