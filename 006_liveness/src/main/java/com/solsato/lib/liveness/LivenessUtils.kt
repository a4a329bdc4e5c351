package com.solsato.lib.liveness

class LivenessUtils {
    companion object {
        /**
         * A single LivenessUseCase is shared, created when LivenessUtils is first initialized.
         */
        private val useCase = LivenessUseCase()

    }

}
