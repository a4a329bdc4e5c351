package com.solsato.lib.ui

/**
 * Authme feature means the specific document scanning function
 */
enum class AuthMeFeature {
    /**
     * Passed to the callbacks to choose a token per feature.
     */
    IDCardFraud,
    IDCard,
    Passport,
    DriverLicense,
    HealthCard,
    ResidentCard,
    NFCPassport,
    MyNumberCard,
    MyNumberCardNFC,
    DriverLicenseNFC,
    ResidentCardNFC,
    ExitEntryPermit,
}
