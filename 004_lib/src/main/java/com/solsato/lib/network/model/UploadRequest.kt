/*
 * Holds upload session ID, frame number, type and a time that defaults to construction.
 */
package com.solsato.lib.network.model

import java.util.Date

class UploadRequest(val SessionId: String, val frameNo: Int, val date: Date = Date(), val Type: String = "") {
}
