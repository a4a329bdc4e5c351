/*
 * Tracks a Show action on the Confirm view for each non-null pass result, but only while the
 * activity has result checking enabled.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import kotlinx.coroutines.flow.FlowCollector

class ConfirmTrackCollector(private val activity: OCRActivity): FlowCollector<OCRPassResult?> {
    override suspend fun emit(value: OCRPassResult?) {
        if (value != null) {
            if (!activity.checkResultEnable)
                return

            AuthmeEventTrackManager.setCurrentView(AuthmeEventTracker.View.Confirm)
            AuthmeEventTrackManager.trackAction(AuthmeEventTracker.Action.Show)
        }
    }
}
