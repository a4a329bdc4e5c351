// Stand-in for the maker's engine library: the MRZ service, as the model factory creates it.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.MRZModelsInfo
import com.solsato.enginelib.model.MrzType

class MRZService(lock: Any) : CoreService(lock) {

    companion object {
        /**
         * The models this service reads for a TD3 (passport) zone, in modelPath order.
         */
        private val TD3_MODELS = arrayOf("ocr00", "ocr01", "ocr01fb", "ocr03", "mrz00", "mrz01")

        /**
         * Fills info with the names and major versions of the models needed for this MRZ type.
         */
        @JvmStatic
        fun jniGetVersion(info: MRZModelsInfo, type: MrzType) {
            val models = when (type) {
                MrzType.TD3 -> TD3_MODELS
            }
            info.names = models.copyOf()
            info.versions = Array(models.size) { MODEL_MAJOR_VERSION }
        }
    }
}
