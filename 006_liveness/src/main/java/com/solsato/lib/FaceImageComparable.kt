package com.solsato.lib

/**
 * A face image the server holds, named by the file id it gave for it.
 */
interface FaceImageComparable {
    fun fileID(): String
}
