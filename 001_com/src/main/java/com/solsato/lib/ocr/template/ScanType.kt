/*
 * Lists the scannable documents as country-code and document-type pairs, looks them up by those
 * strings, and builds Card templates for a few of them. Only TWN_IDCard, TWN_HealthCard, Passport
 * and TWN_ResidentCard get their own Card from docType, and all other entries, TWN_DriverLicense
 * among them, get UnknownCard.
 */
package com.solsato.lib.ocr.template

import java.util.Locale

// Top level, as the entries cannot read their own enum's companion while it is uninitialized.
const val KEY_ID_CARD = "IDCard"
const val KEY_DRIVER_LICENSE = "DriverLicense"
const val KEY_PASSPORT = "Passport"
const val KEY_HEALTH_CARD = "HealthCard"
const val KEY_RESIDENT_CARD = "ResidentCard"

enum class ScanType(
    val countryCode: String,
    val documentType: String
){
    /**
     * Passport is stored under "ALL" rather than under a country, so typesByCountry("TWN") does
     * not include it and fromCountryAndDocument finds it only with "ALL".
     */
    Passport("ALL", KEY_PASSPORT),

    TWN_IDCard("TWN", KEY_ID_CARD),
    TWN_DriverLicense("TWN", KEY_DRIVER_LICENSE),
    TWN_HealthCard("TWN", KEY_HEALTH_CARD),
    TWN_ResidentCard("TWN", KEY_RESIDENT_CARD),
    TWN_ExitEntryPermit("TWN", "ExitEntryPermit"),

    JPN_IDCard("JPN", KEY_ID_CARD),
    JPN_DriverLicense("JPN",KEY_DRIVER_LICENSE),
    JPN_ResidentCard("JPN", KEY_RESIDENT_CARD),

    USA_IDCard("USA", KEY_ID_CARD),
    USA_DriverLicense("USA", KEY_DRIVER_LICENSE),
    IDN_IDCard("IDN", KEY_ID_CARD),
    IDN_DriverLicense("IDN", KEY_DRIVER_LICENSE),
    IND_IDCard("IND", KEY_ID_CARD),
    IND_DriverLicense("IND", KEY_DRIVER_LICENSE),
    MYS_IDCard("MYS", KEY_ID_CARD),
    MYS_DriverLicense("MYS", KEY_DRIVER_LICENSE),
    HKG_IDCard("HKG", KEY_ID_CARD),
    HKG_DriverLicense("HKG", KEY_DRIVER_LICENSE),
    GBR_IDCard("GBR", KEY_ID_CARD),
    GBR_DriverLicense("GBR", KEY_DRIVER_LICENSE),
    EGY_IDCard("EGY", KEY_ID_CARD),
    EGY_DriverLicense("EGY",KEY_DRIVER_LICENSE),
    SAU_IDCard("SAU", KEY_ID_CARD),
    SAU_DriverLicense("SAU",KEY_DRIVER_LICENSE),
    NLD_IDCard("NLD", KEY_ID_CARD),
    NLD_DriverLicense("NLD",KEY_DRIVER_LICENSE),
    SGP_IDCard("SGP", KEY_ID_CARD),
    SGP_DriverLicense("SGP",KEY_DRIVER_LICENSE),


    ;

    fun docType(): Card{
        return when{
            this == TWN_IDCard -> TWID()
            this == TWN_HealthCard -> TWHealthCard()
            this == Passport -> PassportCard()
            this == TWN_ResidentCard -> ResidentCard()

            else -> UnknownCard()
        }
    }

    companion object{


        /**
         * Each country and document pair appears only once in the list, so at most one entry can
         * match. For example, ("TWN", "IDCard") gives TWN_IDCard, while ("TWN", "Passport") gives
         * null.
         */
        fun fromCountryAndDocument(countryCode: String, documentType: String): ScanType? {
            return ScanType.entries
                .firstOrNull {
                    it.countryCode == countryCode && it.documentType == documentType
                }
        }

        /**
         * Keeps declaration order, so "JPN" gives JPN_IDCard, JPN_DriverLicense and
         * JPN_ResidentCard, and an unknown code gives an empty list.
         */
        fun typesByCountry(countryCode: String): List<ScanType> {
            return ScanType.entries
                .filter { it.countryCode == countryCode }
        }
    }

    /**
     * For country entries this matches the entry name, for example "TWN_IDCard", but Passport
     * gives "ALL_Passport".
     */
    fun getFullName() = countryCode + "_" + documentType

    /**
     * Returns the first available locale whose three-letter country equals countryCode, so "TWN"
     * can give any language's locale for that country, depending on the order in which the
     * platform lists its locales. If nothing matches, it uses the default locale.
     */
    fun getLocale(): Locale{
        var result: Locale? = null
        for (locale in Locale.getAvailableLocales()) {
            if (locale.isO3Country == countryCode) {
                result = locale
                break
            }
        }
        if (result == null) {
            result = Locale.getDefault()
        }
        return result
    }
}
