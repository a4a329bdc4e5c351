/*
 * Holds process-wide OCR state in a companion object. init builds the preferences helper and the
 * model repo helper, then starts a model update check whose errors are only logged. getModelRepo
 * hands that helper out afterwards.
 */
package com.solsato.lib.ocr

import android.content.Context
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeModelRepo
import com.solsato.lib.ocr.preferences.DefaultOCRPreferencesHelper
import com.solsato.lib.ocr.preferences.OCRPreferenceHelper
import com.solsato.lib.ocr.repository.OCRRepository
import timber.log.Timber

class AuthMeOCR {
    companion object {
        /**
         * Built once, when the companion is first used, and shared by every later init call.
         */
        private val ocrRepo = OCRRepository(AuthMe.api)
        private lateinit var prefs: OCRPreferenceHelper
        private var modelHelper: AuthMeModelRepo? = null

        /**
         * init model helper and check for model updates
         */
        @JvmStatic
        fun init(context: Context) {
            prefs = DefaultOCRPreferencesHelper(context)
            // Calling init again replaces the helper and starts another update check.
            modelHelper = OCRModelRepoHelper(ocrRepo, prefs).apply {
                checkUpdateModels {
                    Timber.e(it)
                }
            }
        }

        /**
         * get model helper in AuthMeOCR, or null if not initialized
         */
        fun getModelRepo(): AuthMeModelRepo? {
            // Stays null until init has run, so every caller must handle a null result.
            if (modelHelper == null) {
                Timber.w("AuthMeOCR is not initialized, if you want to initialize first when access OCR page, please call init function to initialize.")
                return null
            }
            return modelHelper
        }
    }
}
