package com.solsato.lib.nfc

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult
import com.solsato.lib.common.IOCRDetect
import com.solsato.lib.common.OCRDetectResult
import com.solsato.lib.nfc.presentation.NFCScanActivity
import com.solsato.lib.ocr.utils.IActivityController
import com.solsato.lib.ocr.utils.IOCRViewInfo
import java.lang.ref.WeakReference

/**
 * The NFC plugin a host hands to OCRFactory.preparePlugin. The scan screen gives it its activity and
 * request code (initActivity); an NFC step's onFinish(map + "nfcType") opens NFCScanActivity from
 * that activity, and its PluginResult comes back to the activity's onActivityResult.
 */
class NFCFlow : IActivityController, IOCRDetect {

    /** The kinds NFCScanActivity reads, keyed as the OCR NFC steps send "nfcType". */
    enum class NfcType(val key: String) {
        Passport("passport"),
        JP_DRIVER_LICENSE("jp_driver_license"),
        JP_MY_NUMBER_CARD("jp_myna"),
        JP_RESIDENT_CARD("jp_resident"),
    }

    private var activity: WeakReference<AppCompatActivity>? = null
    private var requestCode: Int = 0

    override fun initActivity(activity: AppCompatActivity?, requestCode: Int) {
        this.activity = activity?.let { WeakReference(it) }
        this.requestCode = requestCode
    }

    override fun bindOCRView(info: IOCRViewInfo?) {}

    override fun reset() {
        activity = null
    }

    override var onFinish: (text: Map<String, String>) -> Unit = { map ->
        activity?.get()?.let { NFCScanActivity.start(it, map, requestCode) }
    }
    override var onPluginStart: () -> Unit = {}

    override fun getInfo(): String? = null
    override fun getFraud(): Boolean? = null
    override fun getRoi(): FloatArray? = null
    override val isRotating: Boolean = false
    override var isFlipGuideShown: Boolean = false
    override val isRunning: Boolean = false

    override suspend fun create(): Boolean? = null
    override suspend fun startPlugin() {}
    override suspend fun release() {}
    override suspend fun detect(bitmap: Bitmap): IDCardAntiFraudServiceResult? = null
    override suspend fun getResult(): OCRDetectResult? = null
    override fun stop() {}
    override fun pause() {}
    override fun resume() {}
    override suspend fun getJsonReport(): String? = null
}
