// Stand-in for the maker's engine library: the MRZ service, as the model factory creates it and the passport step runs it.
package com.solsato.enginelib.engine

import android.graphics.Bitmap
import com.solsato.enginelib.model.MRZModelsInfo
import com.solsato.enginelib.model.MrzType
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the machine-readable zone from a QR code in the frame whose text is the zone's two TD3
 * lines (44 characters each, one line break between them). A zone read succeeds when its check
 * digits all hold; its dates are given in full, as yyyy-MM-dd.
 */
class MRZService(lock: Any) : CoreService(lock) {

    private val params = MRZParams()

    fun init(models: MRZModelsPath, uiParams: ServiceUIParams, roi: ServiceROI): Int {
        params.copyFrom(MRZParams())
        return begin(listOf(models.ocr00, models.ocr01, models.ocr01fb, models.ocr03, models.mrz00, models.mrz01))
    }

    fun exec(bitmap: Bitmap, result: MRZResult): Int {
        if (!started) return NOT_STARTED
        val frame = FrameMeasure(bitmap)
        frame.cropInto(debugImgCard)
        frames++
        val field = frame.qrText?.let { Td3.parse(it) }
        if (field == null) {
            result.status = MRZStatus.MRZ_NoDocument
        } else {
            result.status = MRZStatus.MRZ_Success
            result.info = field
            if (field.recogStatus == MRZRecogStatus.MRZ_Recog_Success) passed++
        }
        return 0
    }

    fun getParam(out: MRZParams) = out.copyFrom(params)

    fun setParam(value: MRZParams) = params.copyFrom(value)

    fun getDebugInfo(setting: MRZDebugInfoSetting, info: MRZDebugInfo) {
        if (setting.outputParams) info.params.copyFrom(params)
        if (setting.outputCardImage) copyCardImage(setting.cardImage)
    }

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

/** The TD3 layout: line 1 type, issuer and names; line 2 number, nationality, dates, sex and personal number. */
internal object Td3 {

    fun parse(text: String): MRZField? {
        val lines = text.trim().lines().map { it.trim() }
        if (lines.size != 2 || lines.any { it.length != 44 }) return null
        val (l1, l2) = lines
        if (!(l1 + l2).all { it in 'A'..'Z' || it in '0'..'9' || it == '<' }) return null
        val names = l1.substring(5).split("<<", limit = 2)
        val field = MRZField().apply {
            documentType = l1.substring(0, 2).clean()
            country = l1.substring(2, 5).clean()
            surname = names[0].clean()
            givenName = names.getOrElse(1) { "" }.clean()
            documentNumber = l2.substring(0, 9).clean()
            documentNumberCheckDigit = l2.substring(9, 10)
            nationality = l2.substring(10, 13).clean()
            birthDate = fullDate(l2.substring(13, 19), birth = true)
            birthDateCheckDigit = l2.substring(19, 20)
            sex = l2.substring(20, 21).clean()
            expiryDate = fullDate(l2.substring(21, 27), birth = false)
            expiryDateCheckDigit = l2.substring(27, 28)
            personalNumber = l2.substring(28, 42).clean()
            optionalDataCheckDigit = l2.substring(42, 43)
            overallCheckDigit = l2.substring(43, 44)
        }
        val digits = listOf(
            l2.substring(0, 9) to l2[9], l2.substring(13, 19) to l2[19], l2.substring(21, 27) to l2[27],
            l2.substring(28, 42) to l2[42],
            l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43) to l2[43]
        )
        field.recogStatus = if (digits.all { (value, digit) -> checkDigit(value) == digit.digitOrZero() })
            MRZRecogStatus.MRZ_Recog_Success else MRZRecogStatus.MRZ_Recog_Fail
        return field
    }

    /**
     * A zone's YYMMDD as yyyy-MM-dd: a birth date in the hundred years up to today, an expiry date
     * from the current century on. Anything but six digits stays as read.
     */
    private fun fullDate(yymmdd: String, birth: Boolean): String {
        if (yymmdd.length != 6 || !yymmdd.all { it in '0'..'9' }) return yymmdd
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        var year = today.take(2).toInt() * 100 + yymmdd.take(2).toInt()
        if (birth && "$year${yymmdd.drop(2)}" > today) year -= 100
        return "$year-${yymmdd.substring(2, 4)}-${yymmdd.substring(4)}"
    }

    /** Weights 7, 3, 1 over digit values, A-Z as 10-35 and '<' as 0, modulo 10. */
    fun checkDigit(value: String): Int = value.mapIndexed { i, c ->
        val v = when (c) {
            in '0'..'9' -> c - '0'
            in 'A'..'Z' -> c - 'A' + 10
            else -> 0
        }
        v * intArrayOf(7, 3, 1)[i % 3]
    }.sum() % 10

    private fun Char.digitOrZero() = if (this == '<') 0 else this - '0'

    private fun String.clean() = replace('<', ' ').trim().replace(Regex(" +"), " ")
}
