// Stand-in for the maker's engine library: the face anti-spoofing (FAS) service, as the model factory creates it.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.FASModelsInfo

class FASService(lock: Any) : CoreService(lock) {

    companion object {
        /**
         * The models this service reads, in modelPath order.
         */
        private val MODELS = arrayOf("face00", "face01", "face02")

        /**
         * Fills info with the names and major versions of the models this service needs.
         */
        @JvmStatic
        fun jniGetVersion(info: FASModelsInfo) {
            info.names = MODELS.copyOf()
            info.versions = Array(MODELS.size) { MODEL_MAJOR_VERSION }
        }
    }
}
