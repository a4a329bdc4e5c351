/*
 * Holds the state of an OCR scan screen and turns a document scan type into an ordered list of
 * capture steps. The option list, progress and error are MutableStateFlow values, so collectors
 * see each new value. currentStep is a plain field and emits nothing. The feature lists are fixed
 * groupings of AuthMeFeature values. buildSteps picks steps from the ScanType, the chosen
 * AuthMeFeature and whether OCRFactory.detector is non-null at the moment of the call, so the same
 * type can give different steps depending on when it is called.
 */
package com.solsato.lib.ocr.ui.page.other

import androidx.lifecycle.ViewModel
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.data.model.OCROption
import com.solsato.lib.ui.AuthMeFeature
import kotlinx.coroutines.flow.MutableStateFlow

internal class OcrScanViewModel : ViewModel() {
    private val _optionList = MutableStateFlow<List<OCROption>>(emptyList())
    /**
     * Typed as MutableStateFlow rather than StateFlow, so code outside the class can assign new
     * values as well as collect them.
     */
    val optionList = _optionList
    /**
     * Plain Int starting at 0 and not a flow, so changing it does not notify any collector.
     */
    var currentStep = 0
    /**
     * Null means no progress value has been set yet; any Int written here is emitted to
     * collectors.
     */
    val progress = MutableStateFlow<Int?>(null)
    /**
     * Null means no error; once a Throwable is stored it stays until something sets this back to
     * null.
     */
    val error = MutableStateFlow<Throwable?>(null)

    /**
     * Each list keeps its declaration order. Repeated entries stay in the list, so size and index
     * positions count every repeat.
     */
    val allFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.HealthCard, // 健康证
        AuthMeFeature.ResidentCard, // 居住证
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val fraudFeatures = listOf(
        AuthMeFeature.IDCardFraud, // 身份证（反欺诈）
    )
    val extendedFeatures = listOf(
        AuthMeFeature.MyNumberCard, // 个人编号卡
        AuthMeFeature.MyNumberCardNFC, // 个人编号卡NFC
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.DriverLicenseNFC, // 驾驶证NFC
        AuthMeFeature.ResidentCard, // 居住证
        AuthMeFeature.ResidentCardNFC // 居住证NFC
    )
    /**
     * Five entries with IDCard at indices 0 and 1, so a lookup such as indexOf(DriverLicense)
     * gives 2, not 1.
     */
    val idCardFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    /**
     * Six entries, with IDCard and DriverLicense each listed twice, so Passport sits at index 4.
     */
    val idCardFeaturesWide = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val licenseFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    /**
     * DriverLicense fills indices 0 and 1 and IDCard is absent, so this list has four entries.
     */
    val licenseFeaturesWide = listOf(
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val passportFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val passportFeaturesWide = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport // NFC护照
    )
    val residentFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val nfcFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val nfcLicenseFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )
    val basicFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.DriverLicense, // 驾驶证
    )

    // Steps to scan for a document type; with a detector present, NFC or anti-fraud steps are used.
    private fun buildSteps(
        type: ScanType,
        feature: AuthMeFeature
    ): List<OCRStep> {
        // Every OCRStep here is built with true as its second argument, and the order of each list
        // is the order the steps appear in. Any ScanType without a branch falls to the else case
        // and gets no steps.
        return when (type) {
            ScanType.TWN_IDCard -> {
                // The detector is read fresh on each call. When it is set, the anti-fraud step
                // comes first, giving three steps. When it is null, only front and back remain,
                // giving two.
                if (OCRFactory.detector != null) {
                    listOf(
                        OCRStep(OCRStepType.TWN_IDCard_AntiFraud, true),
                        OCRStep(OCRStepType.TWN_IDCard_Front, true),
                        OCRStep(OCRStepType.TWN_IDCard_Back, true)
                    )
                } else {
                    listOf(
                        OCRStep(OCRStepType.TWN_IDCard_Front, true),
                        OCRStep(OCRStepType.TWN_IDCard_Back, true)
                    )
                }
            }

            ScanType.TWN_DriverLicense -> {
                listOf(
                    OCRStep(OCRStepType.TWN_DriverLicense_Front, true),
                    OCRStep(OCRStepType.TWN_DriverLicense_Back, true)
                )
            }

            ScanType.TWN_ResidentCard -> {
                listOf(
                    OCRStep(OCRStepType.TWN_ResidentCard_Front, true),
                    OCRStep(OCRStepType.TWN_ResidentCard_Back, true)
                )
            }

            ScanType.TWN_HealthCard -> {
                listOf(
                    OCRStep(OCRStepType.TWN_HealthCard_Front, true)
                )
            }

            // Front is always the first step. The NFC step is appended after it only when a
            // detector is present, giving one or two steps with NFC last.
            ScanType.Passport -> {
                listOf(
                    OCRStep(OCRStepType.Passport_Front, true),
                ) + if (OCRFactory.detector != null)
                    listOf(OCRStep(OCRStepType.Passport_NFC, true)) else emptyList()
            }

            // With a detector, the single NFC step replaces all three camera steps rather than
            // being added to them. Without one, the order is front, thickness, back.
            ScanType.JPN_IDCard -> {
                if (OCRFactory.detector != null) {
                    listOf(
                        OCRStep(OCRStepType.JPN_MyNumberCard_NFC, true),
                    )
                } else {
                    listOf(
                        OCRStep(OCRStepType.JPN_MyNumberCard_Front, true),
                        OCRStep(OCRStepType.JPN_MyNumberCard_Thickness, true),
                        OCRStep(OCRStepType.JPN_MyNumberCard_Back, true)
                    )
                }
            }

            // Same choice as the My Number card branch: either one NFC step or front, thickness
            // and back, never both.
            ScanType.JPN_DriverLicense -> {
                if (OCRFactory.detector != null) {
                    listOf(
                        OCRStep(OCRStepType.JPN_DriverLicense_NFC, true),
                    )
                } else {
                    listOf(
                        OCRStep(OCRStepType.JPN_DriverLicense_Front, true),
                        OCRStep(OCRStepType.JPN_DriverLicense_Thickness, true),
                        OCRStep(OCRStepType.JPN_DriverLicense_Back, true)
                    )
                }
            }

            // Same detector rule again: one NFC step when a detector exists, otherwise three
            // camera steps.
            ScanType.JPN_ResidentCard -> {
                if (OCRFactory.detector != null) {
                    listOf(
                        OCRStep(OCRStepType.JPN_ResidentCard_NFC, true),
                    )
                } else {
                    listOf(
                        OCRStep(OCRStepType.JPN_ResidentCard_Front, true),
                        OCRStep(OCRStepType.JPN_ResidentCard_Thickness, true),
                        OCRStep(OCRStepType.JPN_ResidentCard_Back, true)
                    )
                }
            }

            // Only an exact match with AuthMeFeature.IDCard gives the single front step. Any other
            // feature passed in, for example IDCardFraud, gives front then back.
            ScanType.IDN_IDCard -> {
                if (feature == AuthMeFeature.IDCard)
                    listOf(OCRStep(OCRStepType.IDN_IDCard_Front, true))
                else listOf(
                    OCRStep(OCRStepType.IDN_IDCard_Front, true),
                    OCRStep(OCRStepType.IDN_IDCard_Back, true)
                )
            }

            // The check is against DriverLicense, so DriverLicenseNFC or any other feature adds
            // the back step, giving two steps.
            ScanType.IDN_DriverLicense -> {
                if (feature == AuthMeFeature.DriverLicense)
                    listOf(OCRStep(OCRStepType.IDN_DriverLicense_Front, true))
                else listOf(
                    OCRStep(OCRStepType.IDN_DriverLicense_Front, true),
                    OCRStep(OCRStepType.IDN_DriverLicense_Back, true)
                )
            }

            // Same feature rule as the IDN ID card: IDCard gives one step, and anything else gives
            // front and back.
            ScanType.IND_IDCard -> {
                if (feature == AuthMeFeature.IDCard)
                    listOf(OCRStep(OCRStepType.IND_IDCard_Front, true))
                else listOf(
                    OCRStep(OCRStepType.IND_IDCard_Front, true),
                    OCRStep(OCRStepType.IND_IDCard_Back, true)
                )
            }

            // One front step whatever the feature is and whether or not a detector exists.
            ScanType.IND_DriverLicense -> {
                listOf(OCRStep(OCRStepType.IND_DriverLicense_Front, true))
            }

            ScanType.MYS_IDCard -> {
                listOf(OCRStep(OCRStepType.MYS_IDCard_Front, true))
            }

            ScanType.MYS_DriverLicense -> {
                listOf(OCRStep(OCRStepType.MYS_DriverLicense_Front, true))
            }

            ScanType.HKG_IDCard -> {
                listOf(OCRStep(OCRStepType.HKG_IDCard_Front, true))
            }

            ScanType.HKG_DriverLicense -> {
                listOf(OCRStep(OCRStepType.HKG_DriverLicense_Front, true))
            }

            // Always front then back, because the feature is not consulted in this branch.
            ScanType.GBR_IDCard -> {
                listOf(
                    OCRStep(OCRStepType.GBR_IDCard_Front, true),
                    OCRStep(OCRStepType.GBR_IDCard_Back, true)
                )
            }

            // A DriverLicense feature gives the front step only. Any other feature gives two
            // steps.
            ScanType.GBR_DriverLicense -> {
                if (feature == AuthMeFeature.DriverLicense)
                    listOf(OCRStep(OCRStepType.GBR_DriverLicense_Front, true))
                else listOf(
                    OCRStep(OCRStepType.GBR_DriverLicense_Front, true),
                    OCRStep(OCRStepType.GBR_DriverLicense_Back, true)
                )
            }

            // IDCard gives the front step only. Any other feature adds the back step after it.
            ScanType.EGY_IDCard -> {
                if (feature == AuthMeFeature.IDCard)
                    listOf(OCRStep(OCRStepType.EGY_IDCard_Front, true))
                else listOf(
                    OCRStep(OCRStepType.EGY_IDCard_Front, true),
                    OCRStep(OCRStepType.EGY_IDCard_Back, true)
                )
            }

            ScanType.EGY_DriverLicense -> {
                listOf(OCRStep(OCRStepType.EGY_DriverLicense_Front, true))
            }

            // Same IDCard rule: one step for IDCard, front and back for anything else.
            ScanType.SAU_IDCard -> {
                if (feature == AuthMeFeature.IDCard)
                    listOf(OCRStep(OCRStepType.SAU_IDCard_Front, true))
                else listOf(
                    OCRStep(OCRStepType.SAU_IDCard_Front, true),
                    OCRStep(OCRStepType.SAU_IDCard_Back, true)
                )
            }

            ScanType.SAU_DriverLicense -> {
                listOf(OCRStep(OCRStepType.SAU_DriverLicense_Front, true))
            }

            ScanType.NLD_IDCard -> {
                listOf(OCRStep(OCRStepType.NLD_IDCard_Front, true))
            }

            ScanType.NLD_DriverLicense -> {
                listOf(OCRStep(OCRStepType.NLD_DriverLicense_Front, true))
            }

            // IDCard gives the front step only. Any other feature gives front and then back.
            ScanType.SGP_IDCard -> {
                if (feature == AuthMeFeature.IDCard)
                    listOf(OCRStep(OCRStepType.SGP_IDCard_Front, true))
                else listOf(
                    OCRStep(OCRStepType.SGP_IDCard_Front, true),
                    OCRStep(OCRStepType.SGP_IDCard_Back, true)
                )
            }

            ScanType.SGP_DriverLicense -> {
                listOf(OCRStep(OCRStepType.SGP_DriverLicense_Front, true))
            }

            else -> {
                // An empty list means the caller receives zero steps for this type rather than an
                // exception.
                emptyList()
            }
        }
    }
}
