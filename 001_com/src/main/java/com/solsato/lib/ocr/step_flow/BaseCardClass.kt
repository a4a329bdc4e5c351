/*
 * Names the card kinds the OCR step flow can recognise, gives English display labels to passports
 * and the Taiwanese documents, and maps an engine ordinal back to a CardClass entry, falling back
 * to None.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.enginelib.engine.CardClass

enum class BaseCardClass {
    Invalid,

    UnknownCard,

    Passport,

    TWN_IDCard_Front,

    TWN_IDCard_Back,

    TWN_DriverLicense_Front,

    TWN_DriverLicense_Back,

    TWN_ResidentCard_Front,

    TWN_ResidentCard_Back,

    TWN_HealthCard_Front,

    TWN_VehiclesLicense_Front,

    JPN_IDCard_Front,

    JPN_IDCard_Back,

    JPN_ResidentCard_Front,

    JPN_ResidentCard_Back,

    JPN_DriverLicense_Front,

    JPN_DriverLicense_Back,

    USA_IDCard_Front,

    None;

    /**
     * Entries without a label here, such as Invalid, the JPN and USA kinds and None, print their
     * enum name, so JPN_IDCard_Front prints as JPN_IDCard_Front.
     */
    override fun toString(): String {
        return when (this) {
            UnknownCard -> "Unknown card"
            Passport -> "Passport"
            TWN_IDCard_Front -> "ID card front" // "國民身分證正面"
            TWN_IDCard_Back -> "ID card back" // "國民身分證背面"
            TWN_DriverLicense_Front -> "Driver license front" // "駕駛執照正面"
            TWN_DriverLicense_Back -> "Driver license back" // "駕駛執照背面"
            TWN_ResidentCard_Front -> "Resident front" // "居留證正面"
            TWN_ResidentCard_Back -> "Resident back" // "居留證反面"
            TWN_HealthCard_Front -> "Health card front" // "健保卡正面"
            TWN_VehiclesLicense_Front -> "vehicles license front" // "行車執照正面"
            else -> name
        }
    }

    companion object {
        /**
         * Returns the [CardClass] whose ordinal equals [value], or [None] if there is none.
         */
        fun fromInt(value: Int): Enum<*> {
            // The result is a CardClass entry, not a BaseCardClass one, unless no ordinal matches;
            // for example, -1 yields BaseCardClass.None.
            return CardClass.entries.firstOrNull { it.ordinal == value } ?: None
        }
    }
}
