/*
 * Carries an HTTP failure's status code and optional error body text.
 */
package com.solsato.lib.network

class HttpErrorException(message: String, val code: Int, val errorBody: String? = null) : Exception(message)
