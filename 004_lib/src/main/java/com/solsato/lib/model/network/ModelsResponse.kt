/*
 * Wraps the list of model descriptions returned as one response.
 */
package com.solsato.lib.model.network

data class ModelsResponse(
    val models: List<ModelResponse>,
)
