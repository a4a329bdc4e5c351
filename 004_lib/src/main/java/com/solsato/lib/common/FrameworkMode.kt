/*
 * Marker hierarchy for online and offline operation, parcelable so it can be passed between
 * components.
 */
package com.solsato.lib.common

import android.os.Parcelable

/**
 * 運作模式：線上或離線
 */
interface FrameworkMode : Parcelable {
    interface Online : FrameworkMode
    interface Offline : FrameworkMode
}
