/*
 * Holds the session identifier returned when a session is initialised.
 */
package com.solsato.lib.network.model

internal class InitSessionResponse(val sessionId: String) {}
