/*
 * Lists every step kind a scan can run. Names follow the pattern country code, document, then side
 * or mode. The first segment is an ISO 3166 alpha-3 code, except in the Passport entries.
 */
package com.solsato.lib.ocr.flow

enum class OCRStepType {
    /**
     * TWN_IDCard is the only document with an AntiFraud step.
     */
    TWN_IDCard_AntiFraud,
    TWN_IDCard_Front,
    TWN_IDCard_Back,
    TWN_DriverLicense_Front,
    TWN_DriverLicense_Back,
    TWN_HealthCard_Front,
    Passport_Front,
    TWN_ResidentCard_Front,
    TWN_ResidentCard_Back,
    /**
     * Passport and the three JPN documents are the only entries with an NFC step.
     */
    Passport_NFC,

    JPN_MyNumberCard_Front,
    JPN_MyNumberCard_Back,
    /**
     * Thickness steps exist only for the three JPN documents.
     */
    JPN_MyNumberCard_Thickness,
    JPN_MyNumberCard_NFC,

    JPN_DriverLicense_Front,
    JPN_DriverLicense_Back,
    JPN_DriverLicense_NFC,
    JPN_DriverLicense_Thickness,

    JPN_ResidentCard_Front,
    JPN_ResidentCard_Back,
    JPN_ResidentCard_NFC,
    JPN_ResidentCard_Thickness,

    /**
     * USA and HKG documents have Front entries only, with no Back.
     */
    USA_IDCard_Front,
    USA_DriverLicense_Front,

    IND_IDCard_Front,
    IND_IDCard_Back,
    IND_DriverLicense_Front,
    IND_DriverLicense_Back,

    MYS_IDCard_Front,
    MYS_IDCard_Back,
    MYS_DriverLicense_Front,
    MYS_DriverLicense_Back,

    IDN_IDCard_Front,
    IDN_IDCard_Back,
    IDN_DriverLicense_Front,
    IDN_DriverLicense_Back,

    HKG_IDCard_Front,
    HKG_DriverLicense_Front,

    GBR_IDCard_Front,
    GBR_IDCard_Back,
    GBR_DriverLicense_Front,
    GBR_DriverLicense_Back,

    EGY_IDCard_Front,
    EGY_IDCard_Back,
    EGY_DriverLicense_Front,
    EGY_DriverLicense_Back,

    SAU_IDCard_Front,
    SAU_IDCard_Back,
    SAU_DriverLicense_Front,
    SAU_DriverLicense_Back,

    NLD_IDCard_Front,
    NLD_IDCard_Back,
    NLD_DriverLicense_Front,
    NLD_DriverLicense_Back,

    SGP_IDCard_Front,
    SGP_IDCard_Back,
    SGP_DriverLicense_Front,
    SGP_DriverLicense_Back,

    TWN_ExitEntryPermit_Front,
    /**
     * Manual appears as a suffix only here.
     */
    TWN_ExitEntryPermit_Manual
}
