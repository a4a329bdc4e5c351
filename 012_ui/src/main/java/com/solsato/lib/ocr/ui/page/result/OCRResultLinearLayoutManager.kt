/*
 * Vertical list layout whose scrolling can be switched off by clearing verticalScrollEnabled;
 * scrolling also still needs LinearLayoutManager's own check to allow it.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class OCRResultLinearLayoutManager(context: OCRResultActivity) :
    LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
    var verticalScrollEnabled: Boolean = true

    override fun canScrollVertically() = verticalScrollEnabled && super.canScrollVertically()
}
