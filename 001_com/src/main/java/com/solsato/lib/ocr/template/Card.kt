/*
 * Defines the base for scannable card templates and the catalogue of OCR request types. Each
 * subclass fixes a country code, an aspect ratio and a region of interest, and maps every ScanSide
 * to one OCRRequestType. cardTypes walks the sides a card has and turns those mappings into a list
 * of names. The two image fields are mutable, start null and are filled in by whatever code runs
 * the scan.
 */
package com.solsato.lib.ocr.template

abstract class Card(
    val isDoubleSide: Boolean = false,
) {
    var fullImage64: String? = null
    var cropImage64: String? = null

    @Deprecated("Use getCardType instead")
    var currentSide: ScanSide = ScanSide.Front

    enum class ScanSide {
        Front,
        Back,
    }

    /**
     * The templates here implement this as a when over ScanSide with no else branch, so adding a
     * side to ScanSide breaks each of them until it handles the new side.
     */
    abstract fun getCardType(side: ScanSide): OCRRequestType

    abstract val countryCode: String
    abstract val ratio: Double // image height / image width
    /**
     * Eight floats read as four corner points in the order left-top, right-top, right-bottom,
     * left-bottom, as the JPN templates build them.
     */
    abstract val cardRoi: FloatArray
    /**
     * Uses the enum constant name, not its key, so a card typed Passport would yield "Passport"
     * rather than "ALL_PASSPORT_MRZ". A double-sided card gives two entries, front first; a
     * single-sided one gives only the front, and its Back mapping is never consulted here.
     */
    fun cardTypes(): List<String> {
        return if (isDoubleSide) {
            listOf(getCardType(ScanSide.Front).name, getCardType(ScanSide.Back).name)
        } else {
            listOf(getCardType(ScanSide.Front).name)
        }
    }

    /**
     * The key differs from the constant name in some entries, for example Passport carries
     * ALL_PASSPORT_MRZ and TWN_ExitEntryPermit_Front an upper-case key, so name and key are not
     * interchangeable.
     */
    enum class OCRRequestType(val key: String) {
        TWN_IDCard_Front("TWN_IDCard_Front"),
        TWN_IDCard_Back("TWN_IDCard_Back"),
        TWN_DriverLicense_Front("TWN_DriverLicense_Front"),
        TWN_DriverLicense_Back("TWN_DriverLicense_Back"),
        TWN_HealthCard_Front("TWN_HealthCard_Front"),
        Passport("ALL_PASSPORT_MRZ"),
        Passport_NFC("ALL_PASSPORT_NFC"),
        TWN_ResidentCard_Front("TWN_ResidentCard_Front"),
        TWN_ResidentCard_Back("TWN_ResidentCard_Back"),
        TWN_ExitEntryPermit_Front("TWN_EXITENTRYPERMIT_FRONT"),
        TWN_ExitEntryPermit_Manual("TWN_EXITENTRYPERMIT_MANUAL"),
        JPN_IDCard_NFC("JPN_IDCard_NFC"),
        JPN_IDCard_Front("JPN_IDCard_Front"),
        JPN_IDCard_Back("JPN_IDCard_Back"),
        JPN_IDCard_Thickness("JPN_IDCard_Thickness"),
        JPN_DriverLicense_NFC("JPN_DriverLicense_NFC"),
        JPN_DriverLicense_Front("JPN_DriverLicense_Front"),
        JPN_DriverLicense_Back("JPN_DriverLicense_Back"),
        JPN_DriverLicense_Thickness("JPN_DriverLicense_Thickness"),
        JPN_ResidentCard_NFC("JPN_ResidentCard_OCRNFC"),
        JPN_ResidentCard_Front("JPN_ResidentCard_Front"),
        JPN_ResidentCard_Back("JPN_ResidentCard_Back"),
        JPN_ResidentCard_Thickness("JPN_ResidentCard_Thickness"),
        USA_IDCard_Front("USA_IDCard_Front"),
        USA_DriverLicense_Front("USA_DriverLicense_Front"),
        IDN_IDCard_Front("IDN_IDCard_Front"),
        IDN_IDCard_Back("IDN_IDCard_Back"),
        IDN_DriverLicense_Front("IDN_DriverLicense_Front"),
        IDN_DriverLicense_Back("IDN_DriverLicense_Back"),
        IND_IDCard_Front("IND_IDCard_Front"),
        IND_IDCard_Back("IND_IDCard_Back"),
        IND_DriverLicense_Front("IND_DriverLicense_Front"),
        IND_DriverLicense_Back("IND_DriverLicense_Back"),
        MYS_IDCard_Front("MYS_IDCard_Front"),
        MYS_IDCard_Back("MYS_IDCard_Back"),
        MYS_DriverLicense_Front("MYS_DriverLicense_Front"),
        MYS_DriverLicense_Back("MYS_DriverLicense_Back"),
        GBR_IDCard_Front("GBR_IDCard_Front"),
        GBR_IDCard_Back("GBR_IDCard_Back"),
        GBR_DriverLicense_Front("GBR_DriverLicense_Front"),
        GBR_DriverLicense_Back("GBR_DriverLicense_Back"),
        HKG_IDCard_Front("HKG_IDCard_Front"),
        HKG_DriverLicense_Front("HKG_DriverLicense_Front"),
        EGY_IDCard_Front("EGY_IDCard_Front"),
        EGY_IDCard_Back("EGY_IDCard_Back"),
        EGY_DriverLicense_Front("EGY_DriverLicense_Front"),
        EGY_DriverLicense_Back("EGY_DriverLicense_Back"),
        SAU_IDCard_Front("SAU_IDCard_Front"),
        SAU_IDCard_Back("SAU_IDCard_Back"),
        SAU_DriverLicense_Front("SAU_DriverLicense_Front"),
        SAU_DriverLicense_Back("SAU_DriverLicense_Back"),
        NLD_IDCard_Front("NLD_IDCard_Front"),
        NLD_IDCard_Back("NLD_IDCard_Back"),
        NLD_DriverLicense_Front("NLD_DriverLicense_Front"),
        NLD_DriverLicense_Back("NLD_DriverLicense_Back"),
        SGP_IDCard_Front("SGP_IDCard_Front"),
        SGP_IDCard_Back("SGP_IDCard_Back"),
        SGP_DriverLicense_Front("SGP_DriverLicense_Front"),
        SGP_DriverLicense_Back("SGP_DriverLicense_Back"),
        UnknownCard("UnknownCard"),
    }
}
