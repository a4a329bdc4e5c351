/*
 * Declares an empty interface with no members to implement.
 */
package com.solsato.lib.network

interface RemoteApiService
