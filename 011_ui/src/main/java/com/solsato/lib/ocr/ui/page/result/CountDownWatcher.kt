package com.solsato.lib.ocr.ui.page.result

import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.ocr.ui.extension.formatCountDown
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Re-launches itself on IO every 200 ms rather than looping. Once the end time passes, it tracks
 * the time elapsed since startTimeMillis, posts timeout and stops.
 */
suspend fun countDownWatcher(viewModel: TimeoutViewModel) {

    if (viewModel.endTimeMillis - System.currentTimeMillis() <= 0) {
        AuthmeEventTrackManager.trackDescription(
            AuthmeEventTracker.Description.Timeout,
            System.currentTimeMillis() - viewModel.startTimeMillis
        )
        viewModel._isTimeout.postValue(true)
        return
    }

    // Time has moved on since the check above, so the remainder is clamped to zero.
    val timeRemain = if (viewModel.endTimeMillis - System.currentTimeMillis() <= 0) 0L else viewModel.endTimeMillis - System.currentTimeMillis()
    val formatTime = formatCountDown(timeRemain)
    viewModel.countDownText.postValue(formatTime)
    delay(200)
    viewModel.viewModelScope.launch( Dispatchers.IO) {
        countDownWatcher(viewModel)
    }
}
