// Stand-in for the maker's engine library: the models, parameters, debug settings and results of its MRZ service.
package com.solsato.enginelib.engine

import android.os.Parcelable
import com.solsato.enginelib.model.AuthmeImg
import kotlinx.parcelize.Parcelize

class MRZModelsPath {
    var ocr00: String = ""
    var ocr01: String = ""
    var ocr01fb: String = ""
    var ocr03: String = ""
    var mrz00: String = ""
    var mrz01: String = ""
}

/** The service's thresholds; a fresh one holds the engine's defaults. */
class MRZParams {
    var imageReflectiveMaskTh: Float = 0.05f
    var imageReflectiveTriggerTh: Float = 0.1f
    var imageBlurTh: Float = 300f
    var positionMatchTh: Float = 0.3f

    internal fun copyFrom(other: MRZParams) {
        imageReflectiveMaskTh = other.imageReflectiveMaskTh
        imageReflectiveTriggerTh = other.imageReflectiveTriggerTh
        imageBlurTh = other.imageBlurTh
        positionMatchTh = other.positionMatchTh
    }
}

class MRZDebugInfoSetting {
    var outputParams: Boolean = false
    var outputCardImage: Boolean = false
    var cardImage: AuthmeImg = AuthmeImg()
}

class MRZDebugInfo {
    val params = MRZParams()
}

enum class MRZStatus {
    MRZ_NotAligned,
    MRZ_Reflective,
    MRZ_Blur,
    MRZ_WrongCardType,
    MRZ_Success,
    MRZ_NoCard,
    MRZ_NoDocument,
    MRZ_Error,
    MRZ_Failed
}

enum class MRZRecogStatus {
    MRZ_Recog_Fail,
    MRZ_Recog_Success
}

/** The fields of a zone, as read: names with '<' as spaces, dates as YYMMDD. */
@Parcelize
class MRZField(
    var surname: String = "",
    var givenName: String = "",
    var birthDate: String = "",
    var expiryDate: String = "",
    var country: String = "",
    var documentNumber: String = "",
    var documentType: String = "",
    var sex: String = "",
    var nationality: String = "",
    var personalNumber: String = "",
    var documentNumberCheckDigit: String = "",
    var birthDateCheckDigit: String = "",
    var expiryDateCheckDigit: String = "",
    var optionalDataCheckDigit: String = "",
    var overallCheckDigit: String = "",
    var recogStatus: MRZRecogStatus = MRZRecogStatus.MRZ_Recog_Fail
) : Parcelable

class MRZResult {
    var status: MRZStatus = MRZStatus.MRZ_NoDocument
    var info: MRZField = MRZField()

    /** The fields read, the same object as [info]. */
    val field: MRZField get() = info
}
