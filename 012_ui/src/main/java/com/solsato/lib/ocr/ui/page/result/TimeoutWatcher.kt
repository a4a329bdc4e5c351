/*
 * Polls OcrResultViewModel's deadline every 200 ms. When endTime has passed, it tracks a Timeout
 * event with the time elapsed since startTime, posts true to the timeout flag and stops. Otherwise
 * it posts the formatted remaining time to countDownText. It uses postValue because it runs on
 * Dispatchers.IO.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.lifecycle.viewModelScope
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.ocr.ui.extension.DurationFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimeoutWatcher(private val owner: OcrResultViewModel) {

    suspend fun run() {

        val endTime = owner.endTime
        if (endTime - System.currentTimeMillis() <= 0) {
            AuthmeEventTrackManager.trackDescription(
                AuthmeEventTracker.Description.Timeout,
                System.currentTimeMillis() - owner.startTime
            )
            owner._isTimeout.postValue(true)
            return
        } else {
            val endTime = owner.endTime
            val timeDiff: Long = (if (endTime - System.currentTimeMillis() <= 0) 0
            else endTime - System.currentTimeMillis())
            owner.countDownText.postValue(DurationFormatter.formatDuration(timeDiff))
        }
        delay(200)
        // Starts a fresh watcher in viewModelScope, so polling ends at timeout or when the scope
        // is cancelled.
        owner.viewModelScope.launch(Dispatchers.IO) {
            TimeoutWatcher(owner).run()
        }
    }
}
