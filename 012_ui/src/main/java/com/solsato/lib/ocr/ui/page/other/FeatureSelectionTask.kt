/*
 * Turns the selection screen's current page and progress position into a chosen feature and a scan
 * type, then asks the view model for OCR steps and hands both to the callback. execute drives the
 * path: getPageFeatures picks the page's list by pageIndex, getSelectedFeature and getScanType
 * each index into it, and buildSteps runs only once both lookups succeed. Each helper reads
 * pageIndex and progress from the shared view model again, so the results only match if those
 * values stay put while execute runs. Failures are stored in the view model's error value instead
 * of reaching the caller.
 */
package com.solsato.lib.ocr.ui.page.other

import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.template.countryCodeList
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ui.AuthMeFeature
import com.solsato.lib.ui.AuthmeUI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The callback is called at most once per execute, only after every lookup and buildSteps have
 * succeeded.
 */
internal class FeatureSelectionTask(
    private val viewModel: DocumentSelectionViewModel,
    private val callback: (ScanType, List<OCRStep>) -> Unit
) {
    
    /**
     * Any failure in the steps below, including a null progress value or an out-of-range index,
     * goes to error and the callback is never called.
     */
    suspend fun execute() {
        try {
            val pageFeatures = getPageFeatures()
            val selectedFeature = getSelectedFeature(pageFeatures)
            // getScanType looks the feature up again in the page's list rather than using
            // selectedFeature, so with a detector the scan type follows the page's own list while
            // the selected feature can be IDCardFraud.
            val scanType = getScanType()
            
            // Runs only after both lookups succeed, so a lookup failure leaves the global
            // selection untouched, while a failure in buildSteps happens after it has already been
            // set.
            AuthmeUI.selectFeature(selectedFeature)

            val steps = viewModel.buildSteps(scanType, selectedFeature)
            
            // Switches to the main dispatcher for the callback, whatever dispatcher execute was
            // called on.
            withContext(Dispatchers.Main) {
                callback(scanType, steps)
            }

        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine still cancels it, rather than the general
            // catch below storing it as an error.
            throw e
        } catch (e: Exception) {
            viewModel.error.value = e
        }
    }
    
    /**
     * Pages 0 to 10 each have their own list. Any other index, including a negative one, falls
     * back to documentFeatures.
     */
    private fun getPageFeatures(): List<AuthMeFeature> = when (viewModel.pageIndex) {
        0 -> viewModel.idCardFeatures
        1 -> viewModel.nfcFeatures
        2 -> viewModel.frontFeatures
        3 -> viewModel.passportFeatures
        4 -> viewModel.doubleFrontFeatures
        5 -> viewModel.licenseSideFeatures
        6 -> viewModel.driverFeatures
        7 -> viewModel.idCardBackFeatures
        8 -> viewModel.idCardExtraFeatures
        9 -> viewModel.passportBackFeatures
        10 -> viewModel.idCardSideFeatures
        else -> viewModel.documentFeatures
    }
    
    private fun getSelectedFeature(features: List<AuthMeFeature>): AuthMeFeature {

        // Without a detector the feature comes straight from the current page's list
        if(OCRFactory.detector == null){
            // progress.value is used directly as an index into the page's list. A null value
            // or one past the list's end throws.
            return features[viewModel.progress.value!!]
        }

        // With a detector, page 0 indexes fraudCheckFeatures with the same progress value, so
        // progress must be in range for both that list and idCardFeatures. Every other page
        // ignores progress here and always yields IDCardFraud.
        return when (viewModel.pageIndex) {
            0 -> viewModel.fraudCheckFeatures[viewModel.progress.value!!]
            else -> AuthMeFeature.IDCardFraud
        }
    }
    
    private fun getScanType(): ScanType {
        // Uses the same progress index as getSelectedFeature, so both must see the same value for
        // the scan type to match the selected feature.
        val pageFeature = getPageFeatures()[viewModel.progress.value!!]
        
        return when (viewModel.pageIndex) {
            // Page 0 maps both the plain and the fraud ID card features to one scan type and never
            // consults countryCodeList.
            0 -> when (pageFeature) {
                AuthMeFeature.IDCard, AuthMeFeature.IDCardFraud -> ScanType.TWN_IDCard
                AuthMeFeature.DriverLicense -> ScanType.TWN_DriverLicense
                AuthMeFeature.HealthCard -> ScanType.TWN_HealthCard
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                AuthMeFeature.ResidentCard -> ScanType.TWN_ResidentCard
                else -> throw IllegalArgumentException("Invalid feature for Taiwan")
            }
            
            // Each NFC variant on page 1 maps to the same scan type as its plain counterpart. Page
            // 1 also never reaches getScanTypeForCountry.
            1 -> when (pageFeature) {
                AuthMeFeature.DriverLicense -> ScanType.JPN_DriverLicense
                AuthMeFeature.Passport -> ScanType.Passport
                AuthMeFeature.ResidentCard -> ScanType.JPN_ResidentCard
                AuthMeFeature.MyNumberCard -> ScanType.JPN_IDCard
                AuthMeFeature.MyNumberCardNFC -> ScanType.JPN_IDCard
                AuthMeFeature.DriverLicenseNFC -> ScanType.JPN_DriverLicense
                AuthMeFeature.ResidentCardNFC -> ScanType.JPN_ResidentCard
                else -> throw IllegalArgumentException("Invalid feature for Japan")
            }
            
            2 -> when (pageFeature) {
                // Example: pageIndex 2 with IDCard calls fromCountryAndDocument with
                // countryCodeList[2] and "IDCard".
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for India")
            }
            
            3 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Indonesia")
            }
            
            4 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Malaysia")
            }
            
            5 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Hong Kong")
            }
            
            // Page 6 has no IDCard case, so an IDCard feature on this page throws.
            6 -> when (pageFeature) {
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for United Kingdom")
            }
            
            7 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Egypt")
            }
            
            8 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Saudi Arabia")
            }
            
            9 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Netherlands")
            }
            
            10 -> when (pageFeature) {
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport, AuthMeFeature.NFCPassport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Singapore")
            }
            
            else -> when (pageFeature) {
                // This fallback branch covers every pageIndex above 10 or below 0. Unlike pages 2
                // to 10, it rejects NFCPassport.
                AuthMeFeature.IDCard -> getScanTypeForCountry("IDCard")
                AuthMeFeature.DriverLicense -> getScanTypeForCountry("DriverLicense")
                AuthMeFeature.Passport -> ScanType.Passport
                else -> throw IllegalArgumentException("Invalid feature for Other")
            }
        }
    }
    
    /**
     * getScanType only ever passes "IDCard" or "DriverLicense". The country comes from pageIndex
     * rather than from the feature, so a feature placed on the wrong page's list yields that
     * page's country.
     */
    private fun getScanTypeForCountry(documentType: String): ScanType {
        // countryCodeList must have an entry at every pageIndex that reaches here, including the
        // fallback pages. A country and document pair with no ScanType throws here and ends up in
        // error.
        return ScanType.fromCountryAndDocument(countryCodeList[viewModel.pageIndex], documentType)!!
    }
}
