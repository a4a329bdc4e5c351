/*
 * Holds three optional counts, concurrent, vote and exception, which all default to null.
 */
package com.solsato.lib.network.model

class VoteStatus(
    val currentConcurrentCount: Int? = null,
    val voteCount: Int? = null,
    val exceptionCount: Int? = null,
) {}
