/*
 * Internal pairing of a network model item with a path string.
 */
package com.solsato.lib.common

import com.solsato.lib.network.model.ModelItem

internal data class AuthMeItem(
    val item: ModelItem,
    val path: String
)
