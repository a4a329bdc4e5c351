/*
 * Builds a new step-flow object for each OCR step, chosen only by step.type. Every flow built here
 * shares the one repository, model factory and image analyzer given to the factory. Swapping the
 * repository, online or offline as OCRFrameworkMode decides, therefore changes where every step
 * sends its calls. Camera steps get all three dependencies, and the NFC steps get the repository
 * alone. The when has no else branch, so it must cover every OCRStepType value, and the build
 * fails when a new value is added without a flow here.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.repository.IOCRRepository

/**
 * One step flow per step type; the NFC steps need only the repository. The scan id reaches a
 * step when it is set up.
 */
internal class OCRStepFlowFactoryImpl(
    private val repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val imageAnalyzer: ImageAnalyzer,
) : OCRStepFlowFactory {

    /**
     * Creates a fresh instance on each call, so no flow object is shared between two steps or two
     * runs of the same step. Only step.type is read, so other properties of the step never change
     * which class is built. Example: a step of type SAU_IDCard_Back yields a new SAUIDCardBackFlow
     * holding this factory's repository, model factory and analyzer.
     */
    override fun createStepFlow(step: OCRStep, scanId: String): StepFlow = when (step.type) {
        // The anti-fraud step gets the same three dependencies as the document-reading steps.
        OCRStepType.TWN_IDCard_AntiFraud -> AntiFraudFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_IDCard_Front -> TWNIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_IDCard_Back -> TWNIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_DriverLicense_Front -> TWNDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_DriverLicense_Back -> TWNDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_HealthCard_Front -> TWNHealthCardFrontFlow(repository, modelFactory, imageAnalyzer)
        // Passport_Front maps to PassportFlow, which extends BaseMRZStepFlow rather than
        // BaseOCRStepFlow.
        OCRStepType.Passport_Front -> PassportFlow(repository, modelFactory, imageAnalyzer)
        // The TW-prefixed classes serve the TWN_ResidentCard types, so match on the type value,
        // not the class prefix, when adding resident-card steps.
        OCRStepType.TWN_ResidentCard_Front -> TWResidentCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_ResidentCard_Back -> TWResidentCardBackFlow(repository, modelFactory, imageAnalyzer)
        // PassportNFCFlow extends BaseNFCStepFlow, whose constructor takes only the repository;
        // the other NFC branches below are built the same way.
        OCRStepType.Passport_NFC -> PassportNFCFlow(repository)
        OCRStepType.JPN_MyNumberCard_Front -> JPNMyNumberCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_MyNumberCard_Back -> JPNMyNumberCardBackFlow(repository, modelFactory, imageAnalyzer)
        // Thickness steps are built like the front and back steps, with all three dependencies.
        OCRStepType.JPN_MyNumberCard_Thickness -> JPNMyNumberCardThicknessFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_MyNumberCard_NFC -> JPNMyNumberCardNFCFlow(repository)
        OCRStepType.JPN_DriverLicense_Front -> JPNDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_DriverLicense_Back -> JPNDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_DriverLicense_NFC -> JPNDriverLicenseNFCFlow(repository)
        OCRStepType.JPN_DriverLicense_Thickness -> JPNDriverLicenseThicknessFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_ResidentCard_Front -> JPNResidentFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_ResidentCard_Back -> JPNResidentBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.JPN_ResidentCard_NFC -> JPNResidentNFCFlow(repository)
        OCRStepType.JPN_ResidentCard_Thickness -> JPNResidentThicknessFlow(repository, modelFactory, imageAnalyzer)
        // Only front steps are mapped for USA; there is no back type for either document.
        OCRStepType.USA_IDCard_Front -> USAIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.USA_DriverLicense_Front -> USADriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IND_IDCard_Front -> INDIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IND_IDCard_Back -> INDIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IND_DriverLicense_Front -> INDDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IND_DriverLicense_Back -> INDDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.MYS_IDCard_Front -> MYSIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.MYS_IDCard_Back -> MYSIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.MYS_DriverLicense_Front -> MYSDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.MYS_DriverLicense_Back -> MYSDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IDN_IDCard_Front -> IDNIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IDN_IDCard_Back -> IDNIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IDN_DriverLicense_Front -> IDNDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.IDN_DriverLicense_Back -> IDNDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        // HKG has front steps only, both built with all three dependencies.
        OCRStepType.HKG_IDCard_Front -> HKGIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.HKG_DriverLicense_Front -> HKGDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.GBR_IDCard_Front -> GBRIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.GBR_IDCard_Back -> GBRIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.GBR_DriverLicense_Front -> GBRDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.GBR_DriverLicense_Back -> GBRDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.EGY_IDCard_Front -> EGYIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.EGY_IDCard_Back -> EGYIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.EGY_DriverLicense_Front -> EGYDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.EGY_DriverLicense_Back -> EGYDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SAU_IDCard_Front -> SAUIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SAU_IDCard_Back -> SAUIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SAU_DriverLicense_Front -> SAUDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SAU_DriverLicense_Back -> SAUDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.NLD_IDCard_Front -> NLDIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.NLD_IDCard_Back -> NLDIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.NLD_DriverLicense_Front -> NLDDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.NLD_DriverLicense_Back -> NLDDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SGP_IDCard_Front -> SGPIDCardFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SGP_IDCard_Back -> SGPIDCardBackFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SGP_DriverLicense_Front -> SGPDriverLicenseFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.SGP_DriverLicense_Back -> SGPDriverLicenseBackFlow(repository, modelFactory, imageAnalyzer)
        // The Front and Manual exit-entry steps build separate classes that share
        // ScanType.TWN_ExitEntryPermit; the Manual class also forces manual capture.
        OCRStepType.TWN_ExitEntryPermit_Front -> TWNExitEntryPermitFrontFlow(repository, modelFactory, imageAnalyzer)
        OCRStepType.TWN_ExitEntryPermit_Manual -> TWNExitEntryPermitManualFlow(repository, modelFactory, imageAnalyzer)
    }
}
