/*
 * Holds an optional map of string results and an optional vote status.
 */
package com.solsato.lib.network.model

class RecognitionUploadResponse(val result: Map<String, String>? = null, val voteStatus: VoteStatus? = null) {
}
