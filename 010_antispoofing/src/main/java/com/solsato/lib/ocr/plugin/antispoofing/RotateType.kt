/*
 * None and Normal leave the point unrotated in getRotatePoint.
 */
package com.solsato.lib.ocr.plugin.antispoofing

// Rotating types
enum class RotateType {
    None, Normal, Left, Right, Top, Bottom
}
