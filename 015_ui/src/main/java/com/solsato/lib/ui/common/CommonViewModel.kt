/*
 * Holds LiveData state shared by the UI's view models: a retry dialog request, a timeout flag, a
 * progress pair starting at false to 0, and the final AuthMeResult. The timeout, progress and
 * result backing fields are public, so outside code can set them.
 */
package com.solsato.lib.ui.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.DialogUseCase
import com.solsato.lib.extension.toLiveData

abstract class CommonViewModel : ViewModel() {

    private val _showRetryDialog = MutableLiveData<DialogUseCase>()
    val showRetryDialog = _showRetryDialog as LiveData<DialogUseCase>

    val _isTimeout = MutableLiveData(false)
    val isTimeout = _isTimeout as LiveData<Boolean>

    val _showProgress = MutableLiveData<Pair<Boolean, Int>>(false to 0)
    val showProgress = _showProgress.toLiveData()

    val _finished = MutableLiveData<AuthMeResult>()
    val finished: LiveData<AuthMeResult> = _finished.toLiveData()

}
