/*
 * Fixed three-letter country code lists: the full accepted set and a one-entry fraud list.
 */
package com.solsato.lib.ocr.template

/**
 * The allowed country code list
 */
val countryCodeList = listOf(
    "TWN",
    "JPN",
    "USA",
    "IND",
    "MYS",
    "IDN",
    "HKG",
    "GBR",
    "EGY",
    "SAU",
    "NLD",
    "SGP"
)

val fraudCountryCodeList = listOf("TWN")
