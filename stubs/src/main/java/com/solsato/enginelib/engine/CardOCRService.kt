// Stand-in for the maker's engine library: the card OCR service, as the model factory creates it.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.CardOCRModelsInfo

class CardOCRService(lock: Any) : CoreService(lock) {

    companion object {
        /**
         * The models this service reads, in modelPath order.
         */
        private val MODELS = arrayOf("ocr00", "ocr01", "ocr01fb", "ocr03")

        /**
         * Fills info with the names and major versions of the models this service needs.
         */
        @JvmStatic
        fun jniGetVersion(info: CardOCRModelsInfo) {
            info.names = MODELS.copyOf()
            info.versions = Array(MODELS.size) { MODEL_MAJOR_VERSION }
        }
    }
}
