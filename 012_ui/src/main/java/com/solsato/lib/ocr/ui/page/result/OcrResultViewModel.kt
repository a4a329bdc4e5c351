package com.solsato.lib.ocr.ui.page.result

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.extension.toLiveData
import com.solsato.lib.ui.common.CommonViewModel

/**
 * Simple ViewModel holding the OCR result text shown on screen
 */
class OcrResultViewModel : CommonViewModel() {

    /**
     * Companion state is shared by every instance of this ViewModel, not kept per screen.
     */
    companion object {
        private var instanceCounter = 0
    }

    // Simple state for current displayed text
    /**
     * Written with postValue from background coroutines; observers read displayedText.
     */
    val countDownText = MutableLiveData("")
    /**
     * Observers read the text through this read-only view, and it starts as an empty string.
     */
    val displayedText = countDownText.toLiveData()
    
    val resultText: LiveData<String> = MutableLiveData("").toLiveData()


    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() by TimeoutWatcher.
     */
    var endTime: Long = 0L
    var startTime: Long = 0L

    var isLoading = false

    /** The countdown stops once the deadline has passed. */
    val isCountdownStopped: Boolean
        get() = isTimeout.value == true

}
