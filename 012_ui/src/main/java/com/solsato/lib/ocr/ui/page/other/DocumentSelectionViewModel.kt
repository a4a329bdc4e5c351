/*
 * Holds the state of a document selection screen and turns a scan type into the ordered OCR steps
 * to run. Options are written through optionsRaw and read through options, which is the same flow
 * typed read-only. progress and error start as null, while pageIndex is a bare field that emits
 * nothing when it changes. The feature lists are fixed at construction. buildSteps branches on
 * ScanType and, for some types, on the chosen feature or on whether OCRFactory.detector is set,
 * which it reads anew on every call.
 */
package com.solsato.lib.ocr.ui.page.other

import androidx.lifecycle.ViewModel
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.data.model.OCROption
import com.solsato.lib.ui.AuthMeFeature
import com.solsato.lib.ui.AuthMeFeature.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DocumentSelectionViewModel : ViewModel() {
    /**
     * Public and mutable, so any holder may emit; options below is this same instance exposed as
     * StateFlow, which offers no emit.
     */
    val optionsRaw = MutableStateFlow<List<OCROption>>(emptyList())
    val options: StateFlow<List<OCROption>> = optionsRaw

    /**
     * A plain var, so changes are not observable and readers have to read it directly.
     */
    var pageIndex = 0

    val progress = MutableStateFlow<Int?>(null)
    /**
     * A failure is held here as state rather than thrown; null means no error is set.
     */
    val error = MutableStateFlow<Throwable?>(null)

    val fraudCheckFeatures = listOf(AuthMeFeature.IDCardFraud)
    val licenseSideFeatures = listOf(IDCard, DriverLicense, Passport, NFCPassport)
    val passportBackFeatures = listOf(IDCard, DriverLicense, Passport, NFCPassport)
    val baseFeatures = listOf(IDCard, DriverLicense, Passport, NFCPassport)
    /**
     * Several lists repeat an entry: idCardSideFeatures has five items, with IDCard at indexes 0
     * and 1, so size and position lookups count the repeat.
     */
    val idCardSideFeatures = listOf(IDCard, IDCard, DriverLicense, Passport, NFCPassport)
    val documentFeatures = listOf(IDCard, Passport, DriverLicense)
    val idCardExtraFeatures = listOf(IDCard, IDCard, DriverLicense, Passport, NFCPassport)
    val driverFeatures = listOf(DriverLicense, DriverLicense, Passport, NFCPassport)
    /**
     * Six entries, with IDCard and DriverLicense each listed twice.
     */
    val doubleFrontFeatures = listOf(IDCard, IDCard, DriverLicense, DriverLicense, Passport, NFCPassport)
    val frontFeatures = listOf(IDCard, IDCard, DriverLicense, Passport, NFCPassport)
    /**
     * Seven entries; the only list here holding MyNumberCard, MyNumberCardNFC, DriverLicenseNFC or
     * ResidentCardNFC.
     */
    val nfcFeatures = listOf(
        MyNumberCard, MyNumberCardNFC, Passport, DriverLicense,
        DriverLicenseNFC, ResidentCard, ResidentCardNFC
    )
    val idCardFeatures = listOf(IDCard, DriverLicense, HealthCard, ResidentCard, Passport, NFCPassport)
    val idCardBackFeatures = listOf(IDCard, IDCard, DriverLicense, Passport, NFCPassport)
    /**
     * Holds the same five entries in the same order as frontFeatures, idCardSideFeatures,
     * idCardExtraFeatures and idCardBackFeatures.
     */
    val passportFeatures = listOf(
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.IDCard, // 身份证
        AuthMeFeature.DriverLicense, // 驾驶证
        AuthMeFeature.Passport, // 护照
        AuthMeFeature.NFCPassport, // NFC护照
    )

    /** Builds the OCR steps for a scan type; NFC and anti-fraud steps depend on an available detector. */
    fun buildSteps(scanType: ScanType, feature: AuthMeFeature): List<OCRStep> = when (scanType) {
        // With a detector, the anti-fraud step comes first, giving three steps: AntiFraud, Front,
        // Back. With detector null, only Front and Back remain.
        ScanType.TWN_IDCard -> {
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

        // This branch and the next two ignore both feature and detector.
        ScanType.TWN_DriverLicense -> listOf(
            OCRStep(OCRStepType.TWN_DriverLicense_Front, true),
            OCRStep(OCRStepType.TWN_DriverLicense_Back, true)
        )

        ScanType.TWN_ResidentCard -> listOf(
            OCRStep(OCRStepType.TWN_ResidentCard_Front, true),
            OCRStep(OCRStepType.TWN_ResidentCard_Back, true)
        )

        ScanType.TWN_HealthCard -> listOf(
            OCRStep(OCRStepType.TWN_HealthCard_Front, true)
        )

        // listOfNotNull drops the null entry, so a missing detector yields just Passport_Front;
        // with one, Passport_NFC follows it as a second step.
        ScanType.Passport -> listOfNotNull(
            OCRStep(OCRStepType.Passport_Front, true),
            if (OCRFactory.detector != null)
                OCRStep(OCRStepType.Passport_NFC, true)
            else null
        )

        // Unlike Passport, a detector here replaces the camera steps, giving one NFC step instead
        // of Front, Thickness and Back. The two JPN branches below follow the same rule.
        ScanType.JPN_IDCard -> {
            if (OCRFactory.detector != null)
                listOf(OCRStep(OCRStepType.JPN_MyNumberCard_NFC, true))
            else
                listOf(
                    OCRStep(OCRStepType.JPN_MyNumberCard_Front, true),
                    OCRStep(OCRStepType.JPN_MyNumberCard_Thickness, true),
                    OCRStep(OCRStepType.JPN_MyNumberCard_Back, true)
                )
        }

        ScanType.JPN_DriverLicense -> {
            if (OCRFactory.detector != null)
                listOf(OCRStep(OCRStepType.JPN_DriverLicense_NFC, true))
            else
                listOf(
                    OCRStep(OCRStepType.JPN_DriverLicense_Front, true),
                    OCRStep(OCRStepType.JPN_DriverLicense_Thickness, true),
                    OCRStep(OCRStepType.JPN_DriverLicense_Back, true)
                )
        }

        ScanType.JPN_ResidentCard -> {
            if (OCRFactory.detector != null)
                listOf(OCRStep(OCRStepType.JPN_ResidentCard_NFC, true))
            else
                listOf(
                    OCRStep(OCRStepType.JPN_ResidentCard_Front, true),
                    OCRStep(OCRStepType.JPN_ResidentCard_Thickness, true),
                    OCRStep(OCRStepType.JPN_ResidentCard_Back, true)
                )
        }

        // Only an IDCard feature shortens this to the front side; any other value, e.g.
        // DriverLicense, gives Front then Back.
        ScanType.IDN_IDCard -> when (feature) {
            IDCard -> listOf(OCRStep(OCRStepType.IDN_IDCard_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.IDN_IDCard_Front, true),
                OCRStep(OCRStepType.IDN_IDCard_Back, true)
            )
        }

        // Same pattern, but the single-step case is keyed on DriverLicense.
        ScanType.IDN_DriverLicense -> when (feature) {
            DriverLicense -> listOf(OCRStep(OCRStepType.IDN_DriverLicense_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.IDN_DriverLicense_Front, true),
                OCRStep(OCRStepType.IDN_DriverLicense_Back, true)
            )
        }

        ScanType.IND_IDCard -> when (feature) {
            IDCard -> listOf(OCRStep(OCRStepType.IND_IDCard_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.IND_IDCard_Front, true),
                OCRStep(OCRStepType.IND_IDCard_Back, true)
            )
        }
        // Here and for MYS and HKG, the list is one front step whatever the feature.
        ScanType.IND_DriverLicense -> listOf(
            OCRStep(OCRStepType.IND_DriverLicense_Front, true)
        )
        ScanType.MYS_IDCard -> listOf(
            OCRStep(OCRStepType.MYS_IDCard_Front, true)
        )
        ScanType.MYS_DriverLicense -> listOf(
            OCRStep(OCRStepType.MYS_DriverLicense_Front, true)
        )
        ScanType.HKG_IDCard -> listOf(
            OCRStep(OCRStepType.HKG_IDCard_Front, true)
        )
        ScanType.HKG_DriverLicense -> listOf(
            OCRStep(OCRStepType.HKG_DriverLicense_Front, true)
        )
        // Unlike the IDN, IND, EGY, SAU and SGP ID card branches, which check feature, GBR_IDCard
        // always yields Front and Back.
        ScanType.GBR_IDCard -> listOf(
            OCRStep(OCRStepType.GBR_IDCard_Front, true),
            OCRStep(OCRStepType.GBR_IDCard_Back, true)
        )
        // Front only when feature is DriverLicense; otherwise Front and Back.
        ScanType.GBR_DriverLicense -> when (feature) {
            DriverLicense -> listOf(OCRStep(OCRStepType.GBR_DriverLicense_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.GBR_DriverLicense_Front, true),
                OCRStep(OCRStepType.GBR_DriverLicense_Back, true)
            )
        }
        ScanType.EGY_IDCard -> when (feature) {
            IDCard -> listOf(OCRStep(OCRStepType.EGY_IDCard_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.EGY_IDCard_Front, true),
                OCRStep(OCRStepType.EGY_IDCard_Back, true)
            )
        }
        ScanType.EGY_DriverLicense -> listOf(
            OCRStep(OCRStepType.EGY_DriverLicense_Front, true)
        )
        ScanType.SAU_IDCard -> when (feature) {
            IDCard -> listOf(OCRStep(OCRStepType.SAU_IDCard_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.SAU_IDCard_Front, true),
                OCRStep(OCRStepType.SAU_IDCard_Back, true)
            )
        }
        // SAU and NLD driver licenses and NLD ID cards each map to a single front step, regardless
        // of feature.
        ScanType.SAU_DriverLicense -> listOf(OCRStep(OCRStepType.SAU_DriverLicense_Front, true))
        ScanType.NLD_IDCard -> listOf(OCRStep(OCRStepType.NLD_IDCard_Front, true))
        ScanType.NLD_DriverLicense -> listOf(OCRStep(OCRStepType.NLD_DriverLicense_Front, true))
        ScanType.SGP_IDCard -> when (feature) {
            IDCard -> listOf(OCRStep(OCRStepType.SGP_IDCard_Front, true))
            else -> listOf(
                OCRStep(OCRStepType.SGP_IDCard_Front, true),
                OCRStep(OCRStepType.SGP_IDCard_Back, true)
            )
        }
        ScanType.SGP_DriverLicense -> listOf(
            OCRStep(OCRStepType.SGP_DriverLicense_Front, true)
        )
        ScanType.USA_IDCard -> listOf(OCRStep(OCRStepType.USA_IDCard_Front, true))
        // Any ScanType not listed above falls to the else case and gets an empty list, not an
        // exception, so a caller receives zero steps.
        ScanType.USA_DriverLicense -> listOf(OCRStep(OCRStepType.USA_DriverLicense_Front, true))

        else -> listOf()
    }
}
