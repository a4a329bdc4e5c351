package com.solsato.lib.ocr.ui.page.result

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.extension.toLiveData
import com.solsato.lib.ui.common.CommonViewModel

class TimeoutViewModel : CommonViewModel() {
    init {
        MutableLiveData("").toLiveData()
    }

    /**
     * Written with postValue from background coroutines; observers read countDownLiveText.
     */
    val countDownText: MutableLiveData<String> = MutableLiveData("")
    val countDownLiveText: LiveData<String> = countDownText.toLiveData()

    var isFlashing = false
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() by countDownWatcher.
     */
    var endTimeMillis: Long = 0
    var startTimeMillis: Long = 0

    companion object{
        var instanceCount = 0
    }
}
