/*
 * Holds the consent flag and URL sent as the body of the personal-information request.
 */
package com.solsato.lib.repository

class PersonalInformationRequest(
    val consent: Boolean,
    val url: String
)
