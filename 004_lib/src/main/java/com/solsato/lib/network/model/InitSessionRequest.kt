/*
 * Holds an optional card type and the model list for a session request.
 */
package com.solsato.lib.network.model

internal class InitSessionRequest(val CardType: String? = null, val models: List<ModelItem>) {
}
