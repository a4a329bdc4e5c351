package com.solsato.lib.ocr.ui.page.result

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.extension.toLiveData
import com.solsato.lib.ui.common.CommonViewModel

/**
 * Simple ViewModel holding the OCR result text shown on screen
 */
class OcrResultViewModel2 : CommonViewModel() {

    /**
     * Companion state is shared by every instance of this ViewModel, not kept per screen.
     */
    companion object {
        private var instanceCounter = 0
    }

    // Simple state for current displayed text
    private val _resultText = MutableLiveData("")
    /**
     * Observers read the text through this read-only view, and it starts as an empty string.
     */
    val displayedText = _resultText.toLiveData()
    
    val resultText: LiveData<String> = MutableLiveData("").toLiveData()


    private var lastUpdateMillis: Long = 0L
    private var startMillis: Long = 0L

    private var isBusy = false

}
